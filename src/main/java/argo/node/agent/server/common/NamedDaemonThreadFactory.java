package argo.node.agent.server.common;

import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Makes daemon threads named after a pool, such as "scheduler-1-1".
 */
public class NamedDaemonThreadFactory extends DefaultThreadFactory {

	public NamedDaemonThreadFactory(String name) {
		super(name, true);
	}
}
