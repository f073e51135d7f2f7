/*
 * Checks /class/checkClassLoad through the check helper, which sends serverName and className and
 * returns the reply as a string: an empty map when the class is found, and a failMessage naming
 * the class when it is not.
 */
package argo.node.agent.server.handler;

import static argo.node.agent.server.TestHome.call;
import static argo.node.agent.server.TestHome.map;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * /class/checkClassLoad looks a class up in the server's lib/*.jar (was01 has sample-lib.jar) and the JDK.
 */
public class ClassHandlerTest {

	private static String check(String server, String className) throws Exception {
		return call("/class/checkClassLoad", map("serverName", server, "className", className)).toString();
	}

	@Test
	public void classesOfTheServerLibrariesAreFound() throws Exception {
		assertEquals("{}", check("was01", "com.example.Greeting"));
		assertEquals("{}", check("was01", "java.lang.String"));
		assertEquals("{failMessage=Fail to find class com.example.Missing}", check("was01", "com.example.Missing"));
		// ee01 does not have sample-lib.jar, so a class that was01 finds is missing there.
		assertEquals("{failMessage=Fail to find class com.example.Greeting}", check("ee01", "com.example.Greeting"));
	}
}
