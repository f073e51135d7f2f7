/*
 * Holds string constants for the node agent: reply texts for command results, status words, a
 * separator with label prefixes, and phrases to look for in server logs.
 */
package argo.node.agent.server.common;

public interface CommonMessage {
	
	//명령어 수행시 공통 메시지
	public static final String NOT_ALLOWED_COMMAND 					= "Not allowed command. Check again.";

	//명령어 허용되지 않은 클라이언트일경우 STOP 명령어 수행시 메시지
	public static final String NOT_STOP_COMMAND_ALLOWED_IP			= "Node Agent can't be allowed to shutdown by not allowed IP.";
	
	//명령어 수행시 공통 메시지
	public static final String SERVER_ALREADY_RUNNING 				= "Server is already started.";
	public static final String SERVER_ALREADY_STOPPED 				= "Server is already stopped.";
	public static final String SERVER_STATUS_STARTED 				= "Started";
	public static final String SERVER_STATUS_STOPPED 				= "Stopped";
	
	//명령어 수행시 공통 메시지
	public static final String MACHINE_AGENT_STATUS_STARTED 		= "Started";
	public static final String MACHINE_AGENT_STATUS_STOPPED 		= "Stopped";
	
	public static final String SEPARATOR = ";";
	public static final String CPU_RATE = "CPU_RATE:";
	public static final String MEMORY_RATE = "MEMORY_RATE:";
	public static final String START_TIME = "START_TIME:";
	
	/**
	 * These are fragments of a line, so they can only be matched as substrings.
	 */
	public static final String SERVER_STARTED_LOG_MESSAGE		="Server startup in";
	public static final String DEPLOY_FINISHED_LOG_MESSAGE		="has finished in";
}
