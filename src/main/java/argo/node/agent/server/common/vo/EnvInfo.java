/*
 * Mutable bean holding one server's environment: ports, home, document, install and log paths,
 * server id, run user, a last-modified time, a file size and module settings. Each field has a
 * plain getter and setter with no validation, so null and any text are accepted.
 */
package argo.node.agent.server.common.vo;

public class EnvInfo {

	/**
	 * Ports are kept as strings, so any parsing or range checks fall to the caller.
	 */
	private String servicePort;

	private String httpPort;

	private String ajpPort;

	private String httpsPort;
	
	private String shutdownPort;
	
	private String jvmRoute;

	/**
	 * The name is spelled lastModifed. Under JavaBeans rules the getter and setter names make the
	 * property lastModifed too, so renaming them changes it for any bean-based mapping.
	 */
	private long lastModifed;

	/**
	 * Both long fields default to 0 until a setter is called, while every String field starts as
	 * null.
	 */
	private long lastFileSize;
	
	private String engnHome;
	
	private String docRoot;
	
	private String installPath;
	
	private String logHome;
	
	private String serverId;
	
	private String runUser;
	
	/**
	 * This is separate from httpsPort; the two are set and read independently.
	 */
	private String httpsServicePort;

	private String stagingServicePort;
	
	private String stagingHttpsServicePort;

	/**
	 * Stored as a string rather than a boolean, so no value is interpreted here.
	 */
	private String velaEnabled;
	
	private String mpmType;
	
	/**
	 * Held as one string; any splitting into separate module names is left to callers.
	 */
	private String extModuleNames;

	public String getServicePort() {
		return servicePort;
	}

	public void setServicePort(String servicePort) {
		this.servicePort = servicePort;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getAjpPort() {
		return ajpPort;
	}

	public void setAjpPort(String ajpPort) {
		this.ajpPort = ajpPort;
	}

	public String getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(String httpsPort) {
		this.httpsPort = httpsPort;
	}

	public String getShutdownPort() {
		return shutdownPort;
	}

	public void setShutdownPort(String shutdownPort) {
		this.shutdownPort = shutdownPort;
	}
	
	public String getJvmRoute() {
		return jvmRoute;
	}

	public void setJvmRoute(String jvmRoute) {
		this.jvmRoute = jvmRoute;
	}

	public long getLastModifed() {
		return lastModifed;
	}

	/**
	 * Stores the value as given; nothing here ties it to a real file's timestamp.
	 */
	public void setLastModifed(long lastModifed) {
		this.lastModifed = lastModifed;
	}

	public long getLastFileSize() {
		return lastFileSize;
	}

	public void setLastFileSize(long lastFileSize) {
		this.lastFileSize = lastFileSize;
	}

	public String getEngnHome() {
		return engnHome;
	}

	public void setEngnHome(String engnHome) {
		this.engnHome = engnHome;
	}

	public String getDocRoot() {
		return docRoot;
	}

	public void setDocRoot(String docRoot) {
		this.docRoot = docRoot;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public String getLogHome() {
		return logHome;
	}

	public void setLogHome(String logHome) {
		this.logHome = logHome;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getRunUser() {
		return runUser;
	}

	public void setRunUser(String runUser) {
		this.runUser = runUser;
	}

	public String getHttpsServicePort() {
		return httpsServicePort;
	}

	public void setHttpsServicePort(String httpsServicePort) {
		this.httpsServicePort = httpsServicePort;
	}
	
	public String getVelaEnabled() {
		return velaEnabled;
	}

	public void setVelaEnabled(String velaEnabled) {
		this.velaEnabled = velaEnabled;
	}

	public String getStagingServicePort() {
		return stagingServicePort;
	}

	public void setStagingServicePort(String stagingServicePort) {
		this.stagingServicePort = stagingServicePort;
	}

	public String getStagingHttpsServicePort() {
		return stagingHttpsServicePort;
	}

	public void setStagingHttpsServicePort(String stagingHttpsServicePort) {
		this.stagingHttpsServicePort = stagingHttpsServicePort;
	}

	public String getMpmType() {
		return mpmType;
	}

	public void setMpmType(String mpmType) {
		this.mpmType = mpmType;
	}

	public String getExtModuleNames() {
		return extModuleNames;
	}

	/**
	 * No field is derived from another, so related ports must be kept consistent by whoever sets
	 * them.
	 */
	public void setExtModuleNames(String extModuleNames) {
		this.extModuleNames = extModuleNames;
	}

}
