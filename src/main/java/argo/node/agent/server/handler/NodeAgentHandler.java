/*
 * Answers health and identity queries about the agent process and its host. It reports liveness,
 * JVM heap and uptime, host CPU and memory usage, the number of registered handlers, the process
 * id through Sigar, a hash of the node.uuid property, the version and the OS name. Two handlers
 * start and stop the scheduled timer held as static state in NodeAgentServer. Those two echo the
 * request map back, while every other handler builds a new map.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;
import argo.agent.common.util.HashUtil;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.NodeAgentServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

import org.hyperic.sigar.Sigar;

public class NodeAgentHandler {

    @RequestHandler("/agent/alive")
    public MessageMap isAgentAlive(MessageMap param){
        MessageMap result = new MessageMap();

        // The value is always true; a reply at all shows the agent is reachable.
        result.putBoolean("agentAlive",true);

        return result;
    }

    @RequestHandler("/agent/agentStatus")
    public MessageMap getStatus(MessageMap param){

        MessageMap result = new MessageMap();
        // Heap figures are in bytes for the agent's own JVM; by the MemoryUsage contract, init and
        // max are -1 when undefined.
        MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        RuntimeMXBean rmxb = ManagementFactory.getRuntimeMXBean();

        result.putLong("heapInit",memoryUsage.getInit());
        result.putLong("heapMax", memoryUsage.getMax());
        result.putLong("heapCommitted", memoryUsage.getCommitted());
        result.putLong("heapUsed", memoryUsage.getUsed());

        // Uptime is in milliseconds since the JVM started; startTime is milliseconds since the
        // epoch.
        result.putLong("uptime",rmxb.getUptime());
        result.putLong("startTime",rmxb.getStartTime());

        return result;
    }

    @RequestHandler("/agent/nodeStatus")
    public MessageMap getNodeStatus(MessageMap param){
        MessageMap result = new MessageMap();

        result.putDouble("cpuUsage", SystemUtil.getCpuUsage());
        result.putDouble("memmoryUsage", SystemUtil.getMemoryUsage());

        return result;
    }

    @RequestHandler("/agent/handlerSize")
    public MessageMap getHandlerCount(MessageMap param){
        MessageMap result = new MessageMap();
        int size= RequestHandlerProxy.getHandlerSize();

        result.putInt("handlerSize",size);

        return result;
    }

    @RequestHandler("/agent/pid")
    public MessageMap getProcessID(MessageMap param){
        MessageMap result = new MessageMap();
        // Sigar
        Sigar sigar = null;
        try {
            // A new Sigar instance is made on each call and closed in finally to release its
            // native resources. When an Exception occurs, the stack trace text is returned under
            // failMessage and no pid is set.
            sigar = new Sigar();
            long pid = sigar.getPid();
            result.putLong("pid", pid);
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            result.putString("failMessage", errors.toString());
        } finally {
            if (sigar != null) {
                sigar.close();
            }
        }
        return result;
    }

    @RequestHandler("/agent/nodeHash")
    public MessageMap getNodeHash(MessageMap param){
        MessageMap result = new MessageMap();

        // This hash is the same value that retrieveNodeInfo reports as objHash, since both hash
        // the same system property.
        result.putInt("objHash", HashUtil.hash(System.getProperty("node.uuid")));

        return result;
    }

    @RequestHandler("/agent/startTimer")
    public MessageMap startTimer(MessageMap param){
        NodeAgentServer.startTimer();
        // The request map is returned unchanged as the acknowledgement.
        return param;
    }

    @RequestHandler("/agent/stopTimer")
    public MessageMap stopTimer(MessageMap param){
        // The null check makes a repeated stop a no-op. Setting the shared static field to null
        // lets later code see that no manager is running.
        if(NodeAgentServer.scheduledExecutorManager != null){
            NodeAgentServer.scheduledExecutorManager.stop();
            NodeAgentServer.scheduledExecutorManager =null;
        }
        return param;
    }

    @RequestHandler("/agent/retrieveNodeInfo")
    public MessageMap retrieveNodeInfo(MessageMap param) throws IOException {
        MessageMap result = new MessageMap();

        result.putInt("objHash", HashUtil.hash(System.getProperty("node.uuid")));
        result.putString("version", Environment.getVersion());
        result.putString("osName", System.getProperty("os.name"));
        // These values come from the license library's SystemUtil, named in full to keep it apart
        // from the imported agent SystemUtil used by getNodeStatus.
        result.putInt("cpuCore", lena.license.common.util.SystemUtil.getCpuCore());
        result.putBoolean("hyperthreadingEnabled", lena.license.common.util.SystemUtil.isHyperthreadingEnabled());
        result.putString("nodeUUID", lena.license.common.util.SystemUtil.getNodeUUID());

        return result;
    }

    @RequestHandler("/agent/version")
    public MessageMap getVersion(MessageMap param){
        MessageMap result = new MessageMap();

        result.putString("version", Environment.getVersion());

        return result;

    }

    @RequestHandler("/nodeAgent/retrieveOsName")
    public MessageMap retrieveOsName(MessageMap param){
        MessageMap result = new MessageMap();
        result.putString("osName", System.getProperty("os.name"));
        return result;
    }
}
