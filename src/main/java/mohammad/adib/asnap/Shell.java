package mohammad.adib.asnap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Shell
{
	/**
	 * Returns stderr lines then stdout lines, each prefixed by "\n"; "" when there is no output,
	 * "ERROR" on IOException.
	 */
	public static String sendShellCommand(String[] commandToRunWithParams)
	{
		String AllText;
		try
		{
			AllText = "";
			String s = null;
			Process process = new ProcessBuilder(commandToRunWithParams).start();
			final BufferedReader STDOUT = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader STDERR = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			// stdout is drained on its own thread while stderr is read here, so neither pipe can
			// fill up and block the command.
			final StringBuffer out = new StringBuffer();
			final IOException[] outFailure = new IOException[1];
			Thread outReader = new Thread(new Runnable()
			{
				public void run()
				{
					String line;
					try
					{
						while ((line = STDOUT.readLine()) != null)
						{
							out.append("\n").append(line);
						}
					}
					catch (IOException e)
					{
						outFailure[0] = e;
					}
				}
			});
			outReader.start();
			while ((s = STDERR.readLine()) != null)
			{
				AllText = AllText + "\n" + s;
			}
			try
			{
				// An interrupt is logged and kept on the thread for the caller to see.
				outReader.join();
				process.waitFor();
			}
			catch (InterruptedException ex)
			{
				Logger.getLogger(Shell.class.getName()).log(Level.SEVERE, null, ex);
				Thread.currentThread().interrupt();
			}
			if (outFailure[0] != null)
				throw outFailure[0];
			AllText = AllText + out;
			STDOUT.close();
			STDERR.close();
			process.getOutputStream().close();
		}
		catch (IOException e)
		{
			AllText = "ERROR";
		}
		return AllText;
	}
}
