/*
 * Writes one comma-separated INFO line per event, under the logger named for ProcessStatusManager.
 * VALIDATE lines record status transitions, and RECOVERY lines add the recovery count and last run
 * time. A line is built only when INFO is enabled.
 */
package argo.node.agent.server.status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessStatusLogger {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessStatusManager.class);
	
	/**
	 * Called by ProcessStatus.setStatus on each change. Example output:
	 * "VALIDATE,web01,apache,UNDEFINED,NORMAL_RUNNING,<lastModified>," with linkId last, which is
	 * empty for non-vela entries.
	 */
	public static void logValidation(ProcessStatus processStatus){
		if (LOGGER.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("VALIDATE");
			sb.append(",").append(processStatus.getId());
			sb.append(",").append(processStatus.getType());
			sb.append(",").append(processStatus.getPreviousStatus());
			sb.append(",").append(processStatus.getStatus());
			sb.append(",").append(processStatus.getLastModified());
			sb.append(",").append(processStatus.getLinkId());
			LOGGER.info(sb.toString());
		}
 	}

	public static void logRecovery(ProcessStatus processStatus){
		if (LOGGER.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("RECOVERY");
			sb.append(",").append(processStatus.getId());
			sb.append(",").append(processStatus.getType());
			sb.append(",").append(processStatus.getPreviousStatus());
			sb.append(",").append(processStatus.getStatus());
			sb.append(",").append(processStatus.getLastModified());
			sb.append(",").append(processStatus.getLinkId());
			sb.append(",").append(processStatus.getRecoveryCount());
			sb.append(",").append(processStatus.getRecoveryLastRun());
			LOGGER.info(sb.toString());
		}
	}

}
