/*
 * Prompts for license parameters on standard input and loops until it gets an acceptable answer.
 * Each method opens a new Scanner on System.in. Typing "q" in any case ends the JVM with status 1.
 * A blank line returns the supplied default when there is one. Bad input prints a message and
 * prompts again rather than throwing.
 */
package lena.license.common.util;

import java.util.Scanner;

public class ConsoleUtil {

	public static String readString(String displayName) {
		// With a null default, blank input is never accepted and the prompt repeats until
		// something non-blank is typed.
		return readString(displayName, null);
	}
	
	public static String readString(String displayName, String defaultValue) {
		Scanner sc = new Scanner(System.in);
		
		String inputValue;
		do {
			System.out.println("Input "+displayName+" for License. (q:quit)");
			if ( defaultValue != null){
				System.out.println("Default value is '"+defaultValue+"'");
			}
			inputValue = sc.nextLine();
			
			if ("q".equalsIgnoreCase(inputValue)) {
				System.exit(1);
			}
			
			// Blank input returns the default only when one is given; otherwise the loop condition
			// sends control back to the prompt.
			if (StringUtil.isBlank(inputValue) && defaultValue != null){
				return defaultValue;
			}
		} while ( StringUtil.isBlank(inputValue) );
		
		return inputValue;
	}

	public static int readInt(String displayName){
		// Passing -1 for both min and max turns off both bounds, so any int is accepted.
		return  readInt(displayName, null, -1, -1);
	}
	
	
	public static int readInt(String displayName, Integer defaultValue, int min, int max) {
		Scanner sc = new Scanner(System.in);
		String inputValue;
		while (true) {
			System.out.println("Input "+displayName+" for License. (q:quit)");
			if ( defaultValue != null){
				System.out.println("Default value is '"+defaultValue+"'");
			}

			inputValue = sc.nextLine();
		
			if ("q".equalsIgnoreCase(inputValue)) {
				System.exit(1);
			}
			
			// Blank input with no default falls through to parseInt, which throws
			// NumberFormatException, so the user sees "not a number" and is asked again.
			if ( StringUtil.isBlank(inputValue)){
				if (defaultValue != null){
					return defaultValue;
				}
			}
			
			try {
				int returnValue = Integer.parseInt(inputValue);
				// -1 is the "no bound" marker, so -1 itself cannot serve as a real bound. With min
				// 1 and max 10, typing 11 throws IntRangeException, which prints "Invalid input
				// error." and re-prompts.
				if (min != -1 && returnValue < min) {
					throw new IntRangeException("Enter a number greater than or equal to "+min+".");
				}
				if (max != -1 && returnValue > max) {
					throw new IntRangeException("Enter a number below "+max+".");
				}
				return returnValue;
			} catch (NumberFormatException e) {
				System.out.println("Input value is not a number.");
			} catch (IntRangeException e) {
				System.out.println("Invalid input error.");
			} catch (Exception e){
				System.out.println("Invalid input error.");
			}
		}
	}
	
	/**
	 * Accepts y, yes, n or no in any case, and blank input returns defaultValue; any other answer
	 * repeats the prompt.
	 */
	public static boolean readConfirm(String messgae, boolean defaultValue) {
		Scanner sc = new Scanner(System.in);
		String inputValue;
		do {
			
			System.out.println(messgae);
			System.out.println("Default value is '"+ (defaultValue? "Y" : "N")+"'");
			inputValue = sc.nextLine();
			if ("q".equalsIgnoreCase(inputValue)) {
				System.exit(1);
			}	
			if ( StringUtil.isBlank(inputValue) ){
				return defaultValue;
			}
			if ( "y".equalsIgnoreCase(inputValue) || "yes".equalsIgnoreCase(inputValue)){
				return true;
			}
			if ( "n".equalsIgnoreCase(inputValue) || "no".equalsIgnoreCase(inputValue)){
				return false;
			}
		} while (true);
	
	}
}
