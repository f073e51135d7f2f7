/*
 * Stand-in for a business library in the server's lib folder (made into lib/sample-lib.jar by make-home.sh),
 * whose class the agent's /class/checkClassLoad looks up.
 */
package com.example;

public class Greeting {
	public static String greet(String name) {
		return "Hello, " + name;
	}
}
