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
			BufferedReader STDOUT = new BufferedReader(new InputStreamReader(process.getInputStream()));
			BufferedReader STDERR = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			try
			{
				// Output is read only after the process exits; an interrupt is logged and reading
				// continues.
				process.waitFor();
			}
			catch (InterruptedException ex)
			{
				Logger.getLogger(Shell.class.getName()).log(Level.SEVERE, null, ex);
			}
			while ((s = STDERR.readLine()) != null)
			{
				AllText = AllText + "\n" + s;
			}
			while ((s = STDOUT.readLine()) != null)
			{
				AllText = AllText + "\n" + s;
				while ((s = STDERR.readLine()) != null)
				{
					AllText = AllText + "\n" + s;
				}
			}
		}
		catch (IOException e)
		{
			AllText = "ERROR";
		}
		return AllText;
	}
}
