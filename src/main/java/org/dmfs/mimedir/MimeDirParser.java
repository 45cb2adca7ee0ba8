package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads the unfolded content lines of a MIME-DIR stream. CRLF, LF and CR line ends are accepted;
 * a line that starts with a space or a tab continues the previous one; blank lines are skipped.
 */
public class MimeDirParser
{
	private final Charset charset;
	private BufferedReader reader;
	private String pending;


	/**
	 * @param flags
	 *            parser options of the callers; parsing is always lenient.
	 */
	public MimeDirParser(InputStream in, String charset, int flags) throws UnsupportedEncodingException
	{
		try
		{
			this.charset = Charset.forName(charset);
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(charset);
		}
		reader = new BufferedReader(new InputStreamReader(in, this.charset));
	}


	/**
	 * Continues with another stream, so one parser can be used for several resources.
	 */
	public void setInput(InputStream in) throws IOException
	{
		reader = new BufferedReader(new InputStreamReader(in, charset));
		pending = null;
	}


	/**
	 * Returns the next unfolded content line, or null at the end of the stream.
	 */
	String nextLine() throws IOException
	{
		String line = pending != null ? pending : reader.readLine();
		pending = null;
		while (line != null && line.trim().length() == 0)
		{
			line = reader.readLine();
		}
		if (line == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(line);
		while ((pending = reader.readLine()) != null && pending.length() > 0 && (pending.charAt(0) == ' ' || pending.charAt(0) == '\t'))
		{
			result.append(pending, 1, pending.length());
		}
		return result.toString();
	}
}
