/*
 * Checks Shell.sendShellCommand on real processes. Its result gives stderr lines before stdout
 * lines, each after a newline. Large output on both streams must finish within the 10 s timeout,
 * and a command that cannot start gives ERROR.
 */
package mohammad.adib.asnap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellTest {
	@Test
	public void returnsStderrThenStdoutLines() {
		assertEquals("\nerr\nout1\nout2", Shell.sendShellCommand(new String[] { "sh", "-c", "echo out1; echo out2; echo err >&2" }));
	}

	@Test(timeout = 10000)
	public void outputLargerThanThePipeDoesNotHang() {
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 20000; i++)
			lines.append("\n").append(i);
		// seq 20000 writes about 109 KB to each stream, so both must be read while the process
		// still runs.
		assertEquals(lines.toString() + lines, Shell.sendShellCommand(new String[] { "sh", "-c", "seq 20000; seq 20000 >&2" }));
	}

	@Test
	public void commandThatCannotStartGivesError() {
		assertEquals("ERROR", Shell.sendShellCommand(new String[] { "no-such-command" }));
	}
}
