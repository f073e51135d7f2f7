package argo.agent.common.protocol.aggregate;

import argo.agent.common.protocol.AMPObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One decoded request: the command and its parameters in the order they were sent.
 */
public class AMPRequest {

	private final String requestCommand;
	private final List<AMPObject> ampObjects = new ArrayList<AMPObject>();

	public AMPRequest(String requestCommand) {
		this.requestCommand = requestCommand;
	}

	public String getRequestCommand() {
		return requestCommand;
	}

	public List<AMPObject> getAmpObjects() {
		return ampObjects;
	}
}
