/*
 * For each lena-web server whose process status is NORMAL_RUNNING, sends an ObjectPack naming it
 * by host, id and service port to the shared queue; servers in any other state send nothing on
 * that call.
 */
package argo.node.agent.server.counter.executor;

import argo.agent.common.env.Environment;
import argo.agent.common.util.HashUtil;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.Pack;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ArgoServerUtil;

import java.util.List;
import java.util.concurrent.BlockingQueue;

public class WebServerHeartBeatCounterExecutor implements CounterExecutor{

	public WebServerHeartBeatCounterExecutor(BlockingQueue<Pack> queue){
		this.queue = queue;
	}

	private final BlockingQueue<Pack> queue;

	@Override
	public void run() {
		List<ArgoServer> argoServerList = ArgoServerUtil.getArgoServerList("lena-web");
		for(ArgoServer argoServer : argoServerList) {
			ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(argoServer.getId());
			if(processStatus.getStatus() == Status.NORMAL_RUNNING) {
				String port = ArgoServerUtil.getEnvInfo(argoServer.getId(),argoServer.getPath()).getServicePort();
				
				ObjectPack objPack = new ObjectPack();
				objPack.objType = "web";
				// Gives the "/host/id/port" form, also used by WebServerPerfCounterExecutor for
				// its PerfCounterPack, and objHash is derived from this string, so equal names
				// give equal hashes.
				objPack.objName = "/"+ Environment.getHostName() + "/" + argoServer.getId() + "/" + port;
				// node.agent.address overrides the detected host address, and the service port is
				// appended after a colon.
				objPack.address = Environment.getProperty("node.agent.address", Environment.getHostAddress())+":"+port;
				objPack.objHash = HashUtil.hash(objPack.objName);
				objPack.userName = Environment.getProperty("node.user.name", System.getProperty("user.name"));
				objPack.version = argoServer.getVersion();
				queue.add(objPack);
			}
		}
	}

	@Override
	public void destroy() {}
}
