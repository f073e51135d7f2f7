/*
 * Answers /class/checkClassLoad by resolving the named class with ClassUtil against the named
 * server's path, replying with an empty map when found or a failMessage when the result is null or
 * the lookup throws.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.ClassUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassHandler.class);

	@RequestHandler("/class/checkClassLoad")
	public MessageMap checkClassLoad(MessageMap param) {
		MessageMap returnPack = new MessageMap();

		String className = param.getString("className");
		// This server lookup sits outside the try, so an exception here reaches the caller instead
		// of becoming a failMessage.
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			Class<?> c = ClassUtil.getArgoLibClass(className, catalinaHome);

			if (c == null) {
				returnPack.putString("failMessage", "Fail to find class " + className);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			returnPack.putString("failMessage", "Fail to find class " + className);
		}
		return returnPack;
	}

}
