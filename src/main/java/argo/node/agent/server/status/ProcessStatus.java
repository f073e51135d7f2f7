/*
 * Holds the tracked state of one managed server process: its identity and paths, its pid, its
 * current and previous Status, its validation state and its recovery counters. setStatus is the
 * only code here that changes status. Each real change records the prior value, stamps
 * lastModified, may reset the recovery counters and writes a validation log line.
 */
package argo.node.agent.server.status;

import argo.node.agent.server.status.validator.ValidationStatus;

public class ProcessStatus implements Cloneable {

	private String id;

	private String type;

	private String path;

	private String pidFilePath;

	private long pidFileLastModified;

	/**
	 * Stays -1, as set by the constructor, until a pid is assigned.
	 */
	private long pid;

	private Status previousStatus = Status.UNDEFINED;

	private Status status = Status.UNDEFINED;

	/**
	 * Holds the creation time at first, then the time of the last actual status change made
	 * through setStatus.
	 */
	private long lastModified;

	/**
	 * For a vela entry this is the id of its web server. Entries built with the five-argument
	 * constructor get "".
	 */
	private String linkId;

	/**
	 * The pool does not queue a validation task for an entry while this is RUNNING.
	 */
	private ValidationStatus validationStatus = ValidationStatus.UNDEFINED;

	private boolean recovery;

	/**
	 * recoveryCount and recoveryLastRun both go back to zero whenever status changes to
	 * NORMAL_RUNNING or NORMAL_TERMINATED.
	 */
	private int recoveryCount;

	private long recoveryLastRun;

	public ProcessStatus(String id, String type, String path, String pidFilePath, String linkId, boolean recovery) {
		this.id = id;
		this.type = type;
		this.path = path;
		this.pidFilePath = pidFilePath;
		this.pid = -1;
		this.linkId = linkId;
		this.recovery = recovery;
		this.lastModified = System.currentTimeMillis();
		this.recoveryCount = 0;
	}

	public ProcessStatus(String id, String type, String path, String pidFilePath, boolean recovery) {
		this(id, type, path, pidFilePath, "", recovery);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPidFilePath() {
		return pidFilePath;
	}

	public void setPidFilePath(String pidFilePath) {
		this.pidFilePath = pidFilePath;
	}

	public long getPidFileLastModified() {
		return pidFileLastModified;
	}

	public void setPidFileLastModified(long pidFileLastModified) {
		this.pidFileLastModified = pidFileLastModified;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public Status getPreviousStatus() {
		return previousStatus;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Setting the current status again does nothing, so previousStatus, lastModified and the log
	 * reflect only transitions. For example, going from UNDEFINED to NORMAL_RUNNING records
	 * UNDEFINED as previous and logs one VALIDATE line.
	 */
	public void setStatus(Status status) {
		if (this.status != status) {
			this.previousStatus = this.status;
			this.lastModified = System.currentTimeMillis();
			this.status = status;

			if (status == Status.NORMAL_RUNNING || status == Status.NORMAL_TERMINATED) {
				recoveryCount = 0;
				recoveryLastRun = 0L;
			}

			// Logged after every field is updated, so the line shows the new status next to the
			// previous one.
			ProcessStatusLogger.logValidation(this);
		}
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public ValidationStatus getValidationStatus() {
		return validationStatus;
	}
	
	public void setValidationStatus(ValidationStatus validationStatus) {
		this.validationStatus = validationStatus;
	}

	public boolean isRecovery() {
		return recovery;
	}

	public void setRecovery(boolean recovery) {
		this.recovery = recovery;
	}

	public int getRecoveryCount() {
		return recoveryCount;
	}

	public void setRecoveryCount(int recoveryCount) {
		this.recoveryCount = recoveryCount;
	}

	public long getRecoveryLastRun() {
		return recoveryLastRun;
	}

	public void setRecoveryLastRun(long recoveryLastRun) {
		this.recoveryLastRun = recoveryLastRun;
	}
	
	@Override
	public ProcessStatus clone() throws CloneNotSupportedException {
		ProcessStatus processStatus = (ProcessStatus) super.clone();
		
		processStatus.id = this.id;
		processStatus.type = this.type;
		processStatus.path = this.path;
		processStatus.pidFilePath = this.pidFilePath;
		processStatus.pidFileLastModified = this.pidFileLastModified;
		processStatus.pid = this.pid;
		processStatus.previousStatus = this.previousStatus;
		processStatus.status = this.status;
		processStatus.lastModified = this.lastModified;
		processStatus.linkId = this.linkId;
		processStatus.validationStatus = this.validationStatus;
		processStatus.recovery = this.recovery;
		processStatus.recoveryCount = this.recoveryCount;
		processStatus.recoveryLastRun = this.recoveryLastRun;
		
		return processStatus;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("id").append(":").append(id);
		sb.append(", ");
		sb.append("type").append(":").append(type);
		sb.append(", ");
		sb.append("path").append(":").append(path);
		sb.append(", ");
		sb.append("pidFilePath").append(":").append(pidFilePath);
		sb.append(", ");
		sb.append("pidFileLastModified").append(":").append(pidFileLastModified);
		sb.append(", ");
		sb.append("pid").append(":").append(pid);
		sb.append(", ");
		sb.append("previousStatus").append(":").append(previousStatus);
		sb.append(", ");
		sb.append("status").append(":").append(status);
		sb.append(", ");
		sb.append("lastModified").append(":").append(lastModified);
		sb.append(", ");
		sb.append("linkId").append(":").append(linkId);
		sb.append(", ");
		sb.append("validationStatus").append(":").append(validationStatus);
		sb.append(", ");
		sb.append("recovery").append(":").append(recovery);
		sb.append(", ");
		sb.append("recoveryCount").append(":").append(recoveryCount);
		sb.append(", ");
		sb.append("recoveryLastRun").append(":").append(recoveryLastRun);
		sb.append("}");
		return sb.toString();
	}

}
