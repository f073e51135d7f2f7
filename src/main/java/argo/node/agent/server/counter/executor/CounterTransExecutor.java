/*
 * Drains the shared pack queue on each tick and sends every pack as one UDP datagram to the
 * advertiser address and port from the environment. Each pack is written as the NetCafe.JAVA
 * marker followed by the pack body.
 */
package argo.node.agent.server.counter.executor;

import argo.agent.common.env.Environment;
import argo.agent.net.client.datagram.UDPAgentManager;
import argo.common.data.pack.Pack;
import argo.common.io.DataOutputX;
import argo.tie.net.NetCafe;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterTransExecutor implements CounterExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(CounterTransExecutor.class);

	private final BlockingQueue<Pack> queue;

	public CounterTransExecutor(BlockingQueue<Pack> queue) {
		this.queue = queue;
	}

	@Override
	public void run() {
		// The loop ends as soon as the queue is seen empty, so one tick sends whatever was queued
		// up to that moment; a pack that fails is logged and the loop goes on with the next one.
		while (!queue.isEmpty()) {
			try {
				Pack pack = queue.take();
				DataOutputX dout = new DataOutputX();
				dout.write(NetCafe.JAVA);
				dout.writePack(pack);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Transfer Data : " + pack.toString());
				}
				// Address and port are read on every send. A missing or non-numeric port throws,
				// the catch logs it, and that pack is lost.
				UDPAgentManager.agentCall(Environment.getProperty("advertiser.server.address"), Integer.parseInt(Environment.getProperty("advertiser.server.port")), dout.toByteArray());
			} catch (Exception e) {
				LOGGER.error("Fail to transfer pack : " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void destroy() {
	}
}
