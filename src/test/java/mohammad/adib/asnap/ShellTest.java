package mohammad.adib.asnap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellTest {
	@Test
	public void returnsStderrThenStdoutLines() {
		assertEquals("\nerr\nout1\nout2", Shell.sendShellCommand(new String[] { "sh", "-c", "echo out1; echo out2; echo err >&2" }));
	}

	@Test
	public void commandThatCannotStartGivesError() {
		assertEquals("ERROR", Shell.sendShellCommand(new String[] { "no-such-command" }));
	}
}
