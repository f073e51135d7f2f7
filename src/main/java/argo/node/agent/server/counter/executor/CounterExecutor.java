package argo.node.agent.server.counter.executor;

/**
 * A task run periodically by ScheduledExecutorManager. destroy releases its resources when the
 * manager stops.
 */
public interface CounterExecutor extends Runnable {
	public void destroy();
}
