/*
 * Stand-in for the application servers (lena-se, lena-ee: Tomcat-based) and the session server
 * (lena-session) that the node agent manages. One small program run with the JDK's source launcher by the
 * servers' start.sh (stubs/server/start.sh), with the flags the agent looks for:
 *   java -Dcatalina.home=PATH -Dport.http=... StandInServer.java ID PATH   (application server)
 *   java -Dzodiac.name=ID StandInServer.java ID PATH                       (session server)
 * It writes its pid to PATH/ID_<hostname>.pid (the file ProcessStatusUtil reads for lena-se/lena-ee, and the
 * one stop.sh ends), removes it on exit, and stays up until stop.sh ends it. As in any JVM, local JMX attach
 * by pid works.
 */
import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.management.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {
	public static void main(String[] args) throws Exception {
		String id = args[0];
		if (System.getProperty("zodiac.name") != null) new Zodiac(id, args[1]);
		if (System.getProperty("catalina.home") != null) new Catalina(System.getProperty("catalina.home"));
		if (System.getProperty("catalina.home") != null) Monitoring.register(id);
		if (System.getProperty("catalina.home") != null) ServiceControl.register(System.getProperty("catalina.home"));
		if (System.getProperty("catalina.home") != null && new File(args[1], "conf/enterprise.xml").isFile()) new Enterprise(args[1]);
		// The same host name as the agent's Environment.getHostName()
		Path pidFile = Path.of(args[1], id + "_" + InetAddress.getLocalHost().getHostName() + ".pid");
		Files.writeString(pidFile, ProcessHandle.current().pid() + "\n");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> pidFile.toFile().delete()));
		System.out.println(id + " started, pid file " + pidFile);
		Thread.currentThread().join();
	}

	/**
	 * Application-server role (-Dcatalina.home): the monitoring MBeans DumpHandler and ThreadHandler read, as
	 * read-only attributes computed at each read:
	 *   Argo:type=ActiveService  ActiveServiceList: one HashMap of Strings per live thread of this JVM (id, name, stat,
	 *                            cpu ms, serverName, service = top stack frame, elapsed = ms since first listed, ...)
	 *   Catalina:type=Executor,name=tomcatThreadPool  maxThreads, activeCount of a real thread pool (idle here)
	 *   Catalina:type=DataSource,...,name="NAME"  one per <Resource type="javax.sql.DataSource"> of conf/server.xml (global)
	 *                            and of the context files in conf/Catalina/localhost: maxActive the resource's pool size
	 *                            (maxActive or maxTotal, else 8), numActive and numIdle 0, as no connection is opened
	 */
	static class Monitoring implements DynamicMBean {
		final Map<String, Supplier<Object>> attrs;
		Monitoring(Map<String, Supplier<Object>> attrs) { this.attrs = attrs; }
		public Object getAttribute(String name) throws AttributeNotFoundException {
			if (!attrs.containsKey(name)) throw new AttributeNotFoundException(name);
			return attrs.get(name).get();
		}
		public void setAttribute(Attribute a) throws AttributeNotFoundException { throw new AttributeNotFoundException(a.getName()); }
		public AttributeList getAttributes(String[] names) {
			AttributeList list = new AttributeList();
			for (String n : names) if (attrs.containsKey(n)) list.add(new Attribute(n, attrs.get(n).get()));
			return list;
		}
		public AttributeList setAttributes(AttributeList list) { return new AttributeList(); }
		public Object invoke(String op, Object[] p, String[] s) throws ReflectionException { throw new ReflectionException(new NoSuchMethodException(op)); }
		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(getClass().getName(), "stand-in", attrs.keySet().stream().map(n -> new MBeanAttributeInfo(n,
					"java.lang.Object", n, true, false, false)).toArray(MBeanAttributeInfo[]::new), null, null, null);
		}

		static void register(String id) throws Exception {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ThreadMXBean threads = ManagementFactory.getThreadMXBean();
			Map<Long, Long> firstListed = new ConcurrentHashMap<>();
			server.registerMBean(new Monitoring(Map.<String, Supplier<Object>>of("ActiveServiceList", () -> {
				ArrayList<HashMap<String, String>> list = new ArrayList<>();
				long now = System.currentTimeMillis();
				for (ThreadInfo t : threads.getThreadInfo(threads.getAllThreadIds(), 1)) {
					if (t == null) continue;
					StackTraceElement[] top = t.getStackTrace();
					HashMap<String, String> m = new HashMap<>();
					m.put("id", String.valueOf(t.getThreadId()));
					m.put("name", t.getThreadName());
					m.put("stat", t.getThreadState().toString());
					m.put("cpu", String.valueOf(Math.max(0, threads.getThreadCpuTime(t.getThreadId())) / 1000000L));
					m.put("serverName", id);
					m.put("txid", "");
					m.put("service", top.length > 0 ? top[0].getClassName() + "." + top[0].getMethodName() : "");
					m.put("elapsed", String.valueOf(now - firstListed.computeIfAbsent(t.getThreadId(), k -> now)));
					m.put("sql", "");
					m.put("sqlCount", "0");
					m.put("rsCount", "0");
					m.put("rsTotalCount", "0");
					list.add(m);
				}
				return list;
			})), new ObjectName("Argo:type=ActiveService"));
			ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 10, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
			server.registerMBean(new Monitoring(Map.<String, Supplier<Object>>of("maxThreads", pool::getMaximumPoolSize,
					"activeCount", pool::getActiveCount)), new ObjectName("Catalina:type=Executor,name=tomcatThreadPool"));
			File conf = new File(System.getProperty("catalina.home"), "conf");
			List<File> files = new ArrayList<>(List.of(new File(conf, "server.xml")));
			File[] contexts = new File(conf, "Catalina/localhost").listFiles((dir, name) -> name.endsWith(".xml"));
			if (contexts != null) files.addAll(List.of(contexts));
			for (File file : files) {
				NodeList resources = Enterprise.parse(new FileInputStream(file)).getElementsByTagName("Resource");
				String context = file.getName().equals("server.xml") ? "" : ",host=localhost,context=/" + file.getName().replaceAll("(ROOT)?\\.xml$", "");
				for (int i = 0; i < resources.getLength(); i++) {
					Element resource = (Element) resources.item(i);
					if (!"javax.sql.DataSource".equals(resource.getAttribute("type"))) continue;
					int size = Integer.parseInt(resource.hasAttribute("maxActive") ? resource.getAttribute("maxActive")
							: resource.hasAttribute("maxTotal") ? resource.getAttribute("maxTotal") : "8");
					server.registerMBean(new Monitoring(Map.<String, Supplier<Object>>of("maxActive", () -> size, "numActive", () -> 0,
							"numIdle", () -> 0)), new ObjectName("Catalina:type=DataSource" + context + ",class=javax.sql.DataSource,name="
							+ ObjectName.quote(resource.getAttribute("name"))));
				}
			}
		}
	}

	/** A DynamicMBean whose operations, invoked by name with a null signature as the agent does, are one function. */
	static class Ops implements DynamicMBean {
		final BiFunction<String, Object[], Object> ops;
		Ops(BiFunction<String, Object[], Object> ops) { this.ops = ops; }
		public Object invoke(String op, Object[] params, String[] signature) { return ops.apply(op, params == null ? new Object[0] : params); }
		public Object getAttribute(String name) throws AttributeNotFoundException { throw new AttributeNotFoundException(name); }
		public void setAttribute(Attribute a) throws AttributeNotFoundException { throw new AttributeNotFoundException(a.getName()); }
		public AttributeList getAttributes(String[] names) { return new AttributeList(); }
		public AttributeList setAttributes(AttributeList list) { return new AttributeList(); }
		public MBeanInfo getMBeanInfo() { return new MBeanInfo(getClass().getName(), "stand-in", null, null, null, null); }
		static void register(String name, BiFunction<String, Object[], Object> ops) throws Exception {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new Ops(ops), new ObjectName(name));
		}
	}

	/** Monitoring's read-only attributes plus operations, invoked by name as one function; its exceptions reach the caller. */
	static class Managed extends Monitoring {
		interface Op { Object apply(String op, Object[] params) throws Exception; }
		final Op ops;
		Managed(Map<String, Supplier<Object>> attrs, Op ops) { super(attrs); this.ops = ops; }
		@Override public Object invoke(String op, Object[] p, String[] s) throws ReflectionException {
			try {
				return ops.apply(op, p == null ? new Object[0] : p);
			} catch (Exception e) {
				throw new ReflectionException(e, e.toString());
			}
		}
	}

	/**
	 * Session-server role (-Dzodiac.name): an in-memory session store that application servers reach on loopback
	 * at PATH/session.conf's primary.port, one request a line, answered "ok", the value or "error: ...":
	 *   hello NAME K=V,...         an application server announces itself (listed while connected)
	 *   put SID KEY=VALUE          stores an attribute of session SID (primary copy) for that server
	 *   backup PEER SID KEY=VALUE  a peer session server hands over its copy of SID (secondary copy)
	 *   get SID                    the attributes of SID
	 * and the Zodiac MBeans SessionServerHandler queries: Monitor getStatusString(), getSessionInfo(SID) (also on
	 * MainEntry), ServerQ tomcat getServerInfo(), search(SID), serverSync(NAME) (sends NAME "sync SID ..."),
	 * ServerQ secondary search(SID).
	 */
	@SuppressWarnings("unchecked")
	static class Zodiac {
		final long started = System.currentTimeMillis();
		final int port;
		final Map<String, Map<String, String>> primary = new ConcurrentHashMap<>();
		final Map<String, Map<String, Object>> secondary = new ConcurrentHashMap<>(), users = new ConcurrentHashMap<>();
		final Map<String, Map<String, String>> servers = new ConcurrentHashMap<>();
		final Map<String, PrintWriter> links = new ConcurrentHashMap<>();

		Zodiac(String id, String path) throws Exception {
			Properties conf = new Properties();
			try (Reader in = new FileReader(new File(path, "session.conf"))) { conf.load(in); }
			port = Integer.parseInt(conf.getProperty("primary.port").trim());
			ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			Thread accept = new Thread(() -> {
				try { for (;;) { Socket s = listener.accept(); new Thread(() -> serve(s)).start(); } } catch (IOException e) { }
			});
			accept.setDaemon(true);
			accept.start();
			Ops.register("Zodiac:type=Monitor,name=monitor", (op, a) -> op.equals("getStatusString") ? "name=" + id + ", port=" + port
					+ ", servers=" + servers.size() + ", sessions=" + primary.size() + ", secondary=" + secondary.size()
					+ ", uptime=" + (System.currentTimeMillis() - started) / 1000 + "s" : info(op, a));
			Ops.register("Zodiac:type=MainEntry,name=entry", this::info);
			Ops.register("Zodiac:type=ServerQ,name=secondary", (op, a) -> search(op, a, secondary));
			Ops.register("Zodiac:type=ServerQ,name=tomcat", (op, a) -> {
				if (op.equals("getServerInfo")) {
					List<String> list = new ArrayList<>();
					servers.forEach((name, m) -> list.add(name + "{" + String.join(",", m.values()) + ",{sessions="
							+ users.values().stream().filter(u -> u.containsKey(name)).count() + "}}"));
					return list.toArray(new String[0]);
				}
				if (!op.equals("serverSync") || a.length != 1) return search(op, a, users);
				PrintWriter out = links.get(String.valueOf(a[0]));
				if (out == null) return "server " + a[0] + " is not connected";
				out.println("sync " + String.join(" ", primary.keySet()));
				return "sync complete";
			});
		}

		Object info(String op, Object[] a) {
			if (!op.equals("getSessionInfo") || a.length != 1) throw new IllegalArgumentException("No such operation: " + op);
			return json(primary.getOrDefault(String.valueOf(a[0]), Map.of()));
		}

		Object search(String op, Object[] a, Map<String, Map<String, Object>> store) {
			if (!op.equals("search") || a.length != 1) throw new IllegalArgumentException("No such operation: " + op);
			return json(store.getOrDefault(String.valueOf(a[0]), Map.of()));
		}

		void serve(Socket socket) {
			String name = null;
			try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
				for (String line; (line = in.readLine()) != null;) {
					String[] w = line.trim().split(" ", line.startsWith("backup") ? 4 : 3);
					String[] kv = w[w.length - 1].split("=", 2);
					String now = new Date().toString();
					if (w[0].equals("hello") && w.length >= 2) {
						name = w[1];
						Map<String, String> m = new LinkedHashMap<>();
						m.put("address", "address=" + socket.getRemoteSocketAddress());
						for (String p : (w.length > 2 ? w[2] : "").split(",")) if (p.contains("=")) m.put(p, p);
						servers.put(name, m);
						links.put(name, out);
						out.println("ok");
					} else if (w[0].equals("put") && w.length == 3 && kv.length == 2 && name != null) {
						primary.computeIfAbsent(w[1], k -> new ConcurrentHashMap<>()).put(kv[0], kv[1]);
						users.computeIfAbsent(w[1], k -> new ConcurrentHashMap<>()).put(name, Map.of("lastAccess", now));
						out.println("ok");
					} else if (w[0].equals("backup") && w.length == 4 && kv.length == 2) {
						Map<String, Object> copies = secondary.computeIfAbsent(w[2], k -> new ConcurrentHashMap<>());
						((Map<String, String>) copies.computeIfAbsent(w[1], k -> new ConcurrentHashMap<String, String>())).put(kv[0], kv[1]);
						out.println("ok");
					} else if (w[0].equals("get") && w.length == 2) {
						out.println(json(primary.getOrDefault(w[1], Map.of())));
					} else {
						out.println(name == null && w[0].equals("put") ? "error: say hello first" : "error: bad request " + line);
					}
				}
			} catch (IOException e) {
			} finally {
				if (name != null) { servers.remove(name); links.remove(name); }
			}
		}

		static String json(Map<String, ?> map) {
			StringBuilder sb = new StringBuilder("{");
			map.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(quote(k)).append(':')
					.append(v instanceof Map ? json((Map<String, ?>) v) : quote(String.valueOf(v))));
			return sb.append('}').toString();
		}

		static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
	}

	/**
	 * Application-server role (-Dcatalina.home): the Catalina MBeans of the host "localhost" as Tomcat's host config
	 * sees its applications: a context file in conf/Catalina/localhost (the Deployer's configBaseName), or a folder
	 * or .war in webapps, and the web modules of the ears Enterprise deployed. The Host's children are their WebModule
	 * names, read anew at each look, with baseName, path and docBase.
	 */
	static class Catalina {
		final File configBase, appBase;
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		/** The web modules of the ears that Enterprise deployed: baseName -> docBase. */
		static final Map<String, String> EAR_MODULES = new ConcurrentHashMap<>();
		final Set<String> serviced = ConcurrentHashMap.newKeySet();

		Catalina(String home) throws Exception {
			configBase = new File(home, "conf/Catalina/localhost");
			appBase = new File(home, "webapps");
			server.registerMBean(new Managed(Map.<String, Supplier<Object>>of("configBaseName", configBase::getPath), this::deployer),
					new ObjectName("Catalina:type=Deployer,host=localhost"));
			server.registerMBean(new Monitoring(Map.<String, Supplier<Object>>of("children", this::children, "appBase", appBase::getName)),
					new ObjectName("Catalina:type=Host,host=localhost"));
		}

		synchronized ObjectName[] children() {
			Set<String> baseNames = new TreeSet<>();
			for (String f : Objects.requireNonNullElse(configBase.list(), new String[0])) if (f.endsWith(".xml")) baseNames.add(f.substring(0, f.length() - 4));
			for (String f : Objects.requireNonNullElse(appBase.list(), new String[0])) baseNames.add(f.replaceFirst("\\.war$", ""));
			baseNames.addAll(EAR_MODULES.keySet());
			try {
				Set<ObjectName> names = new LinkedHashSet<>();
				for (String baseName : baseNames) {
					String path = baseName.equals("ROOT") ? "" : "/" + baseName.replace('#', '/');
					ObjectName name = new ObjectName("Catalina:j2eeType=WebModule,name=//localhost" + (path.isEmpty() ? "/" : path) + ",J2EEApplication=none,J2EEServer=none");
					names.add(name);
					if (!server.isRegistered(name)) server.registerMBean(webModule(baseName, path), name);
				}
				for (ObjectName old : server.queryNames(new ObjectName("Catalina:j2eeType=WebModule,*"), null)) if (!names.contains(old)) server.unregisterMBean(old);
				return names.toArray(new ObjectName[0]);
			} catch (JMException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * A web module: baseName, path, docBase, originalDocBase (none, as nothing is unpacked) and stateName; start and
		 * reload give STARTED when its docBase exists, else STOPPED (as Tomcat ends a failed start); stop gives STOPPED.
		 */
		Managed webModule(String baseName, String path) {
			String[] state = { null };
			Supplier<String> start = () -> state[0] = new File(docBase(baseName)).exists() ? "STARTED" : "STOPPED";
			return new Managed(Map.<String, Supplier<Object>>of("baseName", () -> baseName, "path", () -> path, "docBase",
					() -> docBase(baseName), "originalDocBase", () -> null, "stateName", () -> state[0] != null ? state[0] : start.get()),
					(op, a) -> switch (op) {
						case "start", "reload" -> start.get();
						case "stop" -> state[0] = "STOPPED";
						case "addValve", "removeValve" -> ServiceControl.valve(path.isEmpty() ? "/" : path, op, a);
						default -> throw new NoSuchMethodException(op);
					});
		}

		/**
		 * The Deployer's operations on a context name ("/demo", "" or "/" for ROOT): isServiced, addServiced and
		 * removeServiced keep the names being worked on; check looks at the applications anew (deploying a new context
		 * file, forgetting a removed one); isDeployed tells whether the name is among the Host's children.
		 */
		Object deployer(String op, Object[] a) throws Exception {
			String name = "/".equals(a[0]) ? "" : (String) a[0];
			return switch (op) {
				case "isServiced" -> serviced.contains(name);
				case "addServiced" -> serviced.add(name);
				case "removeServiced" -> serviced.remove(name);
				case "check" -> children().length;
				case "isDeployed" -> Arrays.stream(children()).anyMatch(n -> n.getKeyProperty("name").equals("//localhost" + (name.isEmpty() ? "/" : name)));
				default -> throw new NoSuchMethodException(op);
			};
		}

		/** The docBase of a deployed ear's web module, else the context file's docBase, else the folder or .war in webapps. */
		String docBase(String baseName) {
			if (EAR_MODULES.containsKey(baseName)) return EAR_MODULES.get(baseName);
			File xml = new File(configBase, baseName + ".xml"), war = new File(appBase, baseName + ".war");
			String docBase = "";
			try {
				if (xml.isFile()) docBase = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getAttribute("docBase");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return !docBase.isEmpty() ? docBase : war.isFile() ? war.getPath() : new File(appBase, baseName).getPath();
		}
	}

	/**
	 * Enterprise role (a home with conf/enterprise.xml, lena-ee): the EE deployer ArgoJMXDeployer, with attribute
	 * deployedApplications (lower-case) and operations deploy(path) and undeploy(path). At start it loads
	 * conf/system.properties and deploys the Deployments of conf/enterprise.xml. An ejb jar is deployed as it is, an ear
	 * folder (META-INF/application.xml) too, and an ear file is first unpacked into ${enterprise.unpack.dir} (relative
	 * to the home) or beside it, the unpacked folder being deployed. Each bean of an EJB module (ejb-name of
	 * META-INF/ejb-jar.xml) gets an openejb.management Pool MBean named after the module's file; each web module of an
	 * ear becomes a WebModule of the Host.
	 */
	static class Enterprise {
		final String home;
		final List<String> deployed = new ArrayList<>();
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		Enterprise(String home) throws Exception {
			this.home = home;
			File props = new File(home, "conf/system.properties");
			if (props.isFile()) try (Reader in = new FileReader(props)) { System.getProperties().load(in); }
			server.registerMBean(new Managed(Map.<String, Supplier<Object>>of("deployedApplications", this::applications), (op, a) -> switch (op) {
				case "deploy" -> deploy((String) a[0]);
				case "undeploy" -> undeploy((String) a[0]);
				default -> throw new NoSuchMethodException(op);
			}), new ObjectName("openejb.user.mbeans:application=openejb,group=argo.enterprise.assembler.monitoring,name=ArgoJMXDeployer"));
			NodeList list = parse(new FileInputStream(new File(home, "conf/enterprise.xml"))).getElementsByTagName("Deployments");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				try {
					deploy(e.getAttribute(e.hasAttribute("dir") ? "dir" : "file"));
				} catch (Exception x) {
					System.out.println("Fail to deploy: " + x);
				}
			}
		}

		synchronized String[] applications() { return deployed.toArray(new String[0]); }

		synchronized String deploy(String path) throws Exception {
			File app = new File(path);
			if (path.endsWith(".ear") && app.isFile()) {
				String unpack = System.getProperty("enterprise.unpack.dir");
				File dir = new File(unpack == null ? app.getParentFile() : new File(home, unpack), app.getName().replaceFirst("\\.ear$", ""));
				try (ZipFile zip = new ZipFile(app)) {
					for (ZipEntry entry : Collections.list(zip.entries())) {
						File f = new File(dir, entry.getName());
						if (entry.isDirectory()) f.mkdirs();
						else { f.getParentFile().mkdirs(); Files.copy(zip.getInputStream(entry), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
					}
				}
				app = dir;
			}
			File descriptor = new File(app, "META-INF/application.xml");
			if (deployed.contains(app.getPath()) || !descriptor.isFile() && !(app.isFile() && path.endsWith(".jar"))) throw new IllegalArgumentException("Cannot deploy " + path);
			if (descriptor.isFile()) {
				NodeList modules = parse(new FileInputStream(descriptor)).getElementsByTagName("module");
				for (int i = 0; i < modules.getLength(); i++) {
					Element module = (Element) modules.item(i);
					NodeList ejb = module.getElementsByTagName("ejb"), web = module.getElementsByTagName("web-uri"), root = module.getElementsByTagName("context-root");
					if (ejb.getLength() > 0) pools(new File(app, ejb.item(0).getTextContent().trim()));
					if (web.getLength() > 0) Catalina.EAR_MODULES.put(root.getLength() > 0 && !root.item(0).getTextContent().trim().isEmpty()
							? root.item(0).getTextContent().trim().replace('/', '#') : "ROOT", new File(app, web.item(0).getTextContent().trim()).getPath());
				}
			} else {
				pools(app);
			}
			deployed.add(app.getPath());
			return app.getPath();
		}

		synchronized String undeploy(String path) throws Exception {
			if (!deployed.remove(path)) throw new IllegalArgumentException(path + " is not deployed");
			Catalina.EAR_MODULES.values().removeIf(docBase -> docBase.startsWith(path + File.separator));
			for (ObjectName pool : server.queryNames(new ObjectName("openejb.management:j2eeType=Pool,*"), null))
				if (pool.getKeyProperty("EJBModule").startsWith(module(new File(path)))) server.unregisterMBean(pool);
			return path;
		}

		/** One Pool MBean per bean of the EJB module jar. */
		void pools(File jar) throws Exception {
			try (ZipFile zip = new ZipFile(jar)) {
				ZipEntry entry = zip.getEntry("META-INF/ejb-jar.xml");
				NodeList beans = entry == null ? null : parse(zip.getInputStream(entry)).getElementsByTagName("ejb-name");
				for (int i = 0; beans != null && i < beans.getLength(); i++)
					server.registerMBean(new Monitoring(Map.of()), new ObjectName("openejb.management:J2EEServer=openejb,J2EEApplication=<empty>,EJBModule="
							+ module(jar) + ",j2eeType=Pool,name=" + beans.item(i).getTextContent().trim()));
			}
		}

		/** The EJBModule key of a module: its file URL, with ':' (not allowed there) as '_'. */
		static String module(File file) { return ("file:" + file.getPath()).replace(':', '_'); }

		static org.w3c.dom.Document parse(InputStream in) throws Exception {
			try (in) { return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in); }
		}
	}

	/**
	 * Application-server role: service control. Catalina:type=Engine (attribute baseDir = the home) and each web module
	 * take addValve(className) and removeValve(objectName) as Tomcat's containers do: addValve registers a valve named
	 * Catalina:type=Valve[,context=PATH,host=localhost][,seq=N],name=SimpleClassName (N = lowest free, none for the first
	 * of its kind) and returns that name; removeValve unregisters the container's valve of that name (nothing if none).
	 * A valve is STARTED and keeps any attribute set on it (null if never set). At start the Valve elements of
	 * conf/server.xml's Engine and of the context files in conf/Catalina/localhost are added, with their attributes.
	 * Argo:type=ArgoDiagnosticsConf keeps the diagnostics settings in memory: setServiceControlMap(uri, limit),
	 * setDiagnosticsRequestInfoMap(protocol, limit, releaseLimit), setDbconnControlThreshold(dbName, threshold, waitTime),
	 * clearAllAction() (forgets them all), and getServiceControlMap(), getDiagnosticsRequestInfoMap(),
	 * getDbconnControlThreshold() giving key -> the other values joined with ",".
	 */
	static class ServiceControl implements DynamicMBean {
		final Map<String, Object> attrs = new ConcurrentHashMap<>(Map.of("stateName", "STARTED"));
		public Object getAttribute(String name) { return attrs.get(name); }
		public void setAttribute(Attribute a) { if (a.getValue() == null) attrs.remove(a.getName()); else attrs.put(a.getName(), a.getValue()); }
		public AttributeList getAttributes(String[] names) {
			AttributeList list = new AttributeList();
			for (String n : names) list.add(new Attribute(n, attrs.get(n)));
			return list;
		}
		public AttributeList setAttributes(AttributeList list) { list.asList().forEach(this::setAttribute); return list; }
		public Object invoke(String op, Object[] p, String[] s) throws ReflectionException { throw new ReflectionException(new NoSuchMethodException(op)); }
		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(getClass().getName(), "stand-in valve", attrs.keySet().stream().map(n -> new MBeanAttributeInfo(n,
					"java.lang.Object", n, true, true, false)).toArray(MBeanAttributeInfo[]::new), null, null, null);
		}

		/** addValve or removeValve on the Engine (context null) or the web module of the context ("/" for ROOT). */
		static Object valve(String context, String op, Object[] a) throws Exception {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			if (op.equals("removeValve")) {
				ObjectName name = new ObjectName((String) a[0]);
				if (server.isRegistered(name) && Objects.equals(name.getKeyProperty("context"), context)) server.unregisterMBean(name);
				return null;
			}
			String type = "Catalina:type=Valve" + (context == null ? "" : ",context=" + context + ",host=localhost");
			for (int seq = 0;; seq++) {
				ObjectName name = new ObjectName(type + (seq > 0 ? ",seq=" + seq : "") + ",name=" + ((String) a[0]).replaceFirst(".*\\.", ""));
				if (!server.isRegistered(name)) return server.registerMBean(new ServiceControl(), name).getObjectName().toString();
			}
		}

		static void load(String context, File xml, String tag) throws Exception {
			NodeList list;
			try {
				list = Enterprise.parse(new FileInputStream(xml)).getElementsByTagName(tag);
			} catch (Exception e) {
				System.out.println("No valves from " + xml + ": " + e);
				return;
			}
			for (int i = 0; i < list.getLength(); i++) {
				NodeList valves = ((Element) list.item(i)).getElementsByTagName("Valve");
				for (int j = 0; j < valves.getLength(); j++) {
					org.w3c.dom.NamedNodeMap attributes = valves.item(j).getAttributes();
					ObjectName name = new ObjectName((String) valve(context, "addValve", new Object[] { ((Element) valves.item(j)).getAttribute("className") }));
					for (int k = 0; k < attributes.getLength(); k++) if (!attributes.item(k).getNodeName().equals("className"))
						ManagementFactory.getPlatformMBeanServer().setAttribute(name, new Attribute(attributes.item(k).getNodeName(), attributes.item(k).getNodeValue()));
				}
			}
		}

		static void register(String home) throws Exception {
			ManagementFactory.getPlatformMBeanServer().registerMBean(new Managed(Map.<String, Supplier<Object>>of("baseDir", () -> home),
					(op, a) -> valve(null, op, a)), new ObjectName("Catalina:type=Engine"));
			load(null, new File(home, "conf/server.xml"), "Engine");
			for (File f : Objects.requireNonNullElse(new File(home, "conf/Catalina/localhost").listFiles((d, n) -> n.endsWith(".xml")), new File[0])) {
				String base = f.getName().substring(0, f.getName().length() - 4);
				load(base.equals("ROOT") ? "/" : "/" + base.replace('#', '/'), f, "Context");
			}
			Map<String, Integer> arity = Map.of("ServiceControlMap", 2, "DiagnosticsRequestInfoMap", 3, "DbconnControlThreshold", 3);
			Map<String, Map<String, String>> conf = new ConcurrentHashMap<>();
			arity.keySet().forEach(k -> conf.put(k, new ConcurrentHashMap<>()));
			Ops.register("Argo:type=ArgoDiagnosticsConf", (op, a) -> {
				if (op.equals("clearAllAction") && a.length == 0) { conf.values().forEach(Map::clear); return null; }
				String key = op.substring(Math.min(3, op.length()));
				if (op.startsWith("get") && conf.containsKey(key) && a.length == 0) return new TreeMap<>(conf.get(key));
				if (!op.startsWith("set") || !conf.containsKey(key) || a.length != arity.get(key) || !(a[0] instanceof String)
						|| !Arrays.stream(a, 1, a.length).allMatch(Integer.class::isInstance)) throw new IllegalArgumentException("No such operation: " + op);
				conf.get(key).put((String) a[0], Arrays.stream(a, 1, a.length).map(String::valueOf).collect(java.util.stream.Collectors.joining(",")));
				return null;
			});
		}
	}
}
