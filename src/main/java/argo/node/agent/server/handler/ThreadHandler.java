/*
 * Serves two monitoring requests for a named server by opening a JMX connection to it and
 * returning what it reads in a MessageMap. The thread request reads each live thread of the remote
 * JVM through the platform Threading MXBean into parallel string lists keyed by field name. It
 * then joins those lists by thread id with the ActiveServiceList attribute of the Argo
 * ActiveService MBean to add transaction id, elapsed and service. The active-service request
 * copies each entry of that same attribute into its own MessageMap. Both open a connection per
 * call, close it in finally, and report problems under a "failMessage" key instead of throwing.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.jmx.JMXConnection;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadHandler {
	private static final Logger logger = LoggerFactory.getLogger(ThreadHandler.class);
	
	@RequestHandler("/monitoring/retrieveThreadList")
	public MessageMap retrieveThreadList(MessageMap param) throws IOException {
		// The request's "serverName" is resolved through ArgoServerUtil to a server id, and that
		// id selects the JMX connection.
		return getThreadList(ArgoServerUtil.getArgoServer(param.getString("serverName")).getId());
	}
	
	@RequestHandler("/monitoring/retrieveActiveServiceList")
	public MessageMap retrieveActiveServiceList(MessageMap param) throws IOException {
		return getActiveServiceList(ArgoServerUtil.getArgoServer(param.getString("serverName")).getId());
	}
	
	/**
	 * Index i of every list built here describes the same thread, in the order returned by
	 * getAllThreadIds.
	 */
	private MessageMap getThreadList(String id) {
		MessageMap result = new MessageMap();
		JMXConnector connector = null;
		
	    try {
	    	connector = JMXConnection.getConnection(id);

	      // A null connector returns at once with only failMessage set; finally still runs but has
	      // nothing to close.
	      if (connector == null) {
	    	  result.putString("failMessage", "Fail to get server connection.");
	    	  
	    	  return result;
	      }
	      MBeanServerConnection mbsc = connector.getMBeanServerConnection();
	      // The proxy forwards each ThreadMXBean call to the remote JVM, so every tmb call in the
	      // loop below is a separate remote request.
	      ThreadMXBean tmb = ManagementFactory.newPlatformMXBeanProxy(mbsc, "java.lang:type=Threading", ThreadMXBean.class);
	      // This is a snapshot, so threads started after this call are not reported.
	      long[] threadIds = tmb.getAllThreadIds();
	      List<String> threadId = new ArrayList<String>();
	      List<String> name = new ArrayList<String>();
	      List<String> stat = new ArrayList<String>();
	      List<String> cpu = new ArrayList<String>();
	      List<String> threadCpuTime = new ArrayList<String>();
	      List<String> threadUserTime = new ArrayList<String>();
	      List<String> blockedCount = new ArrayList<String>();
	      List<String> blockedTime = new ArrayList<String>();
	      List<String> waitedCount = new ArrayList<String>();
	      List<String> waitedTime = new ArrayList<String>();
	      List<String> lockOwnerId = new ArrayList<String>();
	      List<String> lockName = new ArrayList<String>();
	      List<String> lockOwnerName = new ArrayList<String>();
	      List<String> threadName = new ArrayList<String>();
	      List<String> stackTrace = new ArrayList<String>();
	      List<String> state = new ArrayList<String>();
	      
	      for (int i = 0; i < threadIds.length; i++)
	      {
	        ThreadInfo info = tmb.getThreadInfo(threadIds[i]);
	        // null for a thread that ended after getAllThreadIds; it is left out of every list
	        if (info == null) {
	          continue;
	        }
	        threadId.add(String.valueOf(info.getThreadId()));
	        name.add(info.getThreadName());
	        stat.add(info.getThreadState().toString());
	        // Thread CPU time is in nanoseconds and long division by 1,000,000 gives whole
	        // milliseconds, e.g. 2,750,000 ns becomes "2". The -1 returned when CPU time
	        // measurement is unsupported or disabled, or when the thread is no longer alive,
	        // becomes "0" because -1 / 1000000 is 0.
	        cpu.add(String.valueOf(tmb.getThreadCpuTime(threadIds[i]) / 1000000L));
	        // Read again from the remote JVM, so this value can differ slightly from the one in
	        // cpu.
	        threadCpuTime.add(String.valueOf(tmb.getThreadCpuTime(threadIds[i]) / 1000000L));
	        // Same millisecond conversion, but for time spent in user mode only.
	        threadUserTime.add(String.valueOf(tmb.getThreadUserTime(threadIds[i]) / 1000000L));
	        blockedCount.add(String.valueOf(info.getBlockedCount()));
	        // Blocked and waited times are -1 while thread contention monitoring is disabled on
	        // the remote JVM.
	        blockedTime.add(String.valueOf(info.getBlockedTime()));
	        waitedCount.add(String.valueOf(info.getWaitedCount()));
	        waitedTime.add(String.valueOf(info.getWaitedTime()));
	        // -1 when no thread owns the lock this thread is blocked on.
	        lockOwnerId.add(String.valueOf(info.getLockOwnerId()));
	        // Null lock and name values become empty strings, so these lists never hold null.
	        lockName.add(info.getLockName() != null ? info.getLockName():"");
	        lockOwnerName.add(info.getLockOwnerName() != null ? info.getLockOwnerName():"");
	        threadName.add(info.getThreadName() != null ? info.getThreadName():"");
	        // The one-argument getThreadInfo carries no stack trace, so a second call asks for up
	        // to 500 frames; it can return null if the thread ended between the two calls.
	        ThreadInfo stackInfo = tmb.getThreadInfo(threadIds[i],500);
	        stackTrace.add(stackInfo != null ? getStackTrace(stackInfo.getStackTrace()) : "");
	        state.add(info.getThreadState().toString() != null ? info.getThreadState().toString():"");
	      }
	      // The thread lists go into result before the active-service lookup, so if that lookup
	      // fails, result holds both these lists and failMessage.
	      result.putStringList("id", threadId);
	      result.putStringList("name", name);
	      result.putStringList("stat", stat);
	      result.putStringList("cpu", cpu);
	      result.putStringList("threadCpuTime", threadCpuTime);
	      result.putStringList("threadUserTime", threadUserTime);
	      result.putStringList("blockedCount", blockedCount);
	      result.putStringList("blockedTime", blockedTime);
	      result.putStringList("waitedCount", waitedCount);
	      result.putStringList("waitedTime", waitedTime);
	      result.putStringList("lockOwnerId", lockOwnerId);
	      result.putStringList("lockName", lockName);
	      result.putStringList("lockOwnerName", lockOwnerName);
	      result.putStringList("threadName", threadName);
	      result.putStringList("stackTrace", stackTrace);
	      result.putStringList("state", state);
	      
	      ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
	      // The attribute must be a List of Maps with String values under "id", "txid", "elapsed"
	      // and "service"; any other shape raises a ClassCastException that the catch below turns
	      // into failMessage.
	      List activeServiceList = (List)mbsc.getAttribute(mbeanName, "ActiveServiceList");
	      List<String> txid = new ArrayList<String>();
	      List<String> elapsed = new ArrayList<String>();
	      List<String> service = new ArrayList<String>();
	      
	      // Each thread is compared with every entry, threads times entries comparisons in all.
	      // The decimal thread id is matched against the entry's "id" ignoring case, and an entry
	      // without "id" never matches because equalsIgnoreCase(null) is false.
	      for(int i = 0; i < threadId.size(); i ++) {
	    	  boolean findFlag = false;
	    	  for(int j = 0; j < activeServiceList.size(); j ++) {
	    		  Map activeServiceMap = (Map)activeServiceList.get(j);
	    		  
	    		  if(threadId.get(i).equalsIgnoreCase((String)activeServiceMap.get("id"))) {
	    			  txid.add((String)activeServiceMap.get("txid"));
	    			  elapsed.add((String)activeServiceMap.get("elapsed"));
	    			  service.add((String)activeServiceMap.get("service"));
	    			  
	    			  findFlag = true;
	    		  }
	    	  }
	    	  
	    	  // A thread with no matching entry gets one empty string in each of txid, elapsed and
	    	  // service.
	    	  if(!findFlag) {
	    		  txid.add("");
	    		  elapsed.add("");
	    		  service.add("");
	    	  }
	      }
	      
	      result.putStringList("txid", txid);
	      result.putStringList("elapsed", elapsed);
	      result.putStringList("service", service);
	    } catch (Exception e) {
	    	// JMX, MBean lookup and cast failures all end here with one generic message; only the
	    	// exception's message is logged, not its stack trace.
	    	result.putString("failMessage", "Error while retrieving server data.");
	    	logger.error(e.getMessage());
	    } finally {
	    	// Runs after the early return, after success and after a caught exception alike.
	    	if(connector != null){
	    		try {
	    			connector.close(); 
	    		} catch (IOException e) {
	    			// A close failure replaces any earlier failMessage with the IOException's
	    			// message, and data already gathered stays in result.
	    			result.putString("failMessage", e.getMessage());
	    			logger.error(e.getMessage());
	    		}
	    	}
	    }
	    
	    return result;
	}

	/**
	 * Appends each non-null frame followed by the platform line separator, so the text ends with a
	 * separator; a null or empty array gives "".
	 */
	private String getStackTrace(StackTraceElement[] frames) {
		String lineSeparator = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		if (frames != null) {
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] != null) {
					sb.append(frames[i].toString()).append(lineSeparator);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Copies each ActiveServiceList entry into a new MessageMap under twelve fixed keys, keeping
	 * the attribute's order, and returns them as "serviceList".
	 */
	private MessageMap getActiveServiceList(String id) {
		MessageMap result = new MessageMap();
		JMXConnector connector = null;
		
	    try {
	    	connector = JMXConnection.getConnection(id);

	      if (connector == null) {
	    	  result.putString("failMessage", "Fail to get server connection.");
	    	  
	    	  return result;
	      }
	      
	      MBeanServerConnection mbsc = connector.getMBeanServerConnection();
	      ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
	      
	      List activeServiceList = (List)mbsc.getAttribute(mbeanName, "ActiveServiceList");
	      List<MessageMap> list = new ArrayList<MessageMap>();
	      
	      for(int i = 0; i < activeServiceList.size(); i ++) {
	    	  MessageMap activeService = new MessageMap();
	    	  // A cast failure here, or on any value below, is caught and reported as failMessage,
	    	  // and "serviceList" is then not set.
	    	  Map activeServiceMap = (Map)activeServiceList.get(i);
	    	  
	    	  activeService.putString("id", (String)activeServiceMap.get("id"));
	    	  activeService.putString("name", (String)activeServiceMap.get("name"));
	    	  activeService.putString("stat", (String)activeServiceMap.get("stat"));
	    	  activeService.putString("cpu", (String)activeServiceMap.get("cpu"));
	    	  activeService.putString("serverName", (String)activeServiceMap.get("serverName"));
	    	  activeService.putString("txid", (String)activeServiceMap.get("txid"));
	    	  activeService.putString("service", (String)activeServiceMap.get("service"));
	    	  activeService.putString("elapsed", (String)activeServiceMap.get("elapsed"));
	    	  activeService.putString("sql", (String)activeServiceMap.get("sql"));
	    	  activeService.putString("sqlCount", (String)activeServiceMap.get("sqlCount"));
	    	  activeService.putString("rsCount", (String)activeServiceMap.get("rsCount"));
	    	  activeService.putString("rsTotalCount", (String)activeServiceMap.get("rsTotalCount"));
	    	  
	    	  list.add(activeService);
	      }
	      
	      result.putMessageMapList("serviceList", list);
	    } catch (Exception e) {
	    	result.putString("failMessage", "Error while retrieving server data.");
	    	
	    	logger.error(e.getMessage());
	    } finally {
	    	if(connector != null){
	    		try {
	    			connector.close(); 
	    		} catch (IOException e) {
	    			// Unlike getThreadList, a close failure here sets failMessage but is not
	    			// logged.
	    			result.putString("failMessage", e.getMessage());
	    		}
	    	}
	    }
	    
	    return result;
	}

}
