/*
 * Checks that GetVersionCode.main prints "1.1" by sending standard output to a buffer, then
 * restoring the real stream in a finally block so a failure can't leave it swapped.
 */
package air.com.sylvanplay.goog.wordlink;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {
	@Test
	public void printsTheVersionString() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1.1", printed.toString().trim());
	}
}
