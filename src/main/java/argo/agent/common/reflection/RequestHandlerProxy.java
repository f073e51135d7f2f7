package argo.agent.common.reflection;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.exception.RuntimeAgentException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the methods annotated with {@link RequestHandler} in the classes of a package and calls
 * the one registered for a request command. One instance of each handler class serves all calls.
 */
public class RequestHandlerProxy {
	private static final Logger LOGGER = LoggerFactory.getLogger(RequestHandlerProxy.class);

	private static final Map<String, Method> METHODS = new ConcurrentHashMap<String, Method>();
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Registers every handler method of the classes in the package (sub packages included), from
	 * class folders and jars alike.
	 */
	public static void load(String packageName) {
		String path = packageName.replace('.', '/');
		try {
			Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				List<String> classNames = new ArrayList<String>();
				if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (JarEntry entry : java.util.Collections.list(jar.entries())) {
						String name = entry.getName();
						if (name.startsWith(path + "/") && name.endsWith(".class")) {
							classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
						}
					}
				} else {
					collect(new File(URLDecoder.decode(url.getFile(), "UTF-8")), packageName, classNames);
				}
				for (String className : classNames) {
					register(className);
				}
			}
		} catch (Exception e) {
			throw new RuntimeAgentException("Fail to load request handlers of " + packageName, e);
		}
		LOGGER.info("Request handlers loaded : " + METHODS.size());
	}

	private static void collect(File dir, String packageName, List<String> classNames) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, packageName + "." + file.getName(), classNames);
			} else if (file.getName().endsWith(".class")) {
				classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
			}
		}
	}

	private static void register(String className) {
		try {
			Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			for (Method method : clazz.getMethods()) {
				RequestHandler annotation = method.getAnnotation(RequestHandler.class);
				if (annotation != null) {
					Method old = METHODS.put(annotation.value(), method);
					if (old != null && !old.equals(method)) {
						LOGGER.warn("Duplicated request handler : " + annotation.value());
					}
				}
			}
		} catch (Throwable e) {
			LOGGER.warn("Skip handler class " + className + " : " + e);
		}
	}

	/**
	 * Calls the handler of the command with the request's objects, by position. A handler that
	 * takes fewer parameters gets the first ones; missing ones are null.
	 *
	 * @throws java.lang.reflect.InvocationTargetException
	 *             wrapping what the handler threw
	 */
	public static Object execute(String command, Object[] args) throws Exception {
		Method method = METHODS.get(command);
		if (method == null) {
			throw new RuntimeAgentException("Unknown request command : " + command);
		}
		Object handler = INSTANCES.get(method.getDeclaringClass());
		if (handler == null) {
			handler = method.getDeclaringClass().getDeclaredConstructor().newInstance();
			INSTANCES.put(method.getDeclaringClass(), handler);
		}
		return method.invoke(handler, Arrays.copyOf(args, method.getParameterCount()));
	}

	public static int getHandlerSize() {
		return METHODS.size();
	}
}
