/*
 * Signals an integer outside the requested bounds; ConsoleUtil.readInt catches it and prompts
 * again.
 */
package lena.license.common.util;

class IntRangeException extends Exception{
	
	private static final long serialVersionUID = 1L;

	public IntRangeException(String string) {
		super(string);
	}
	
}
