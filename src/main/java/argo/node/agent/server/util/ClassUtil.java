package argo.node.agent.server.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ClassUtil {

	/**
	 * Looks the class up in the server's libraries ({@code <catalinaHome>/lib/*.jar}) and the JDK,
	 * not in the agent's own classpath. The class is not initialised.
	 * 
	 * @throws ClassNotFoundException when no library holds the class
	 */
	public static Class<?> getArgoLibClass(String className, String catalinaHome) throws Exception {
		File[] jars = new File(catalinaHome, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
		List<URL> urls = new ArrayList<URL>();
		for (File jar : jars == null ? new File[0] : jars) {
			urls.add(jar.toURI().toURL());
		}
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			return Class.forName(className, false, loader);
		}
	}

}
