/*
 * Prints a fixed version string to standard output.
 */
package air.com.sylvanplay.goog.wordlink;

public class GetVersionCode {

	public static void main(String[] args) {
        final String VERSION = "1.1";
        
		System.out.println(VERSION);
	}

}
