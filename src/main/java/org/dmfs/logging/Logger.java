package org.dmfs.logging;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;


/**
 * The app's logger. Messages go to the Android log and, while file logging is on, to a log file in the app's files folder, so that a setup log can be
 * sent with a bug report.
 */
public final class Logger
{
	private static int sLevel = Log.INFO;
	private static Writer sFile;
	private static boolean sFileLogging;


	private Logger()
	{
	}


	/**
	 * Opens the log file {@code name + ".log"} in the files folder of the given {@link Context}.
	 */
	public static synchronized void openLogFile(Context context, String name, boolean append) throws IOException
	{
		closeLogFile();
		sFile = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(name + ".log", append ? Context.MODE_APPEND : Context.MODE_PRIVATE), "UTF-8"));
	}


	/**
	 * Starts writing to the open log file.
	 */
	public static synchronized void enableFileLogging()
	{
		sFileLogging = sFile != null;
	}


	public static synchronized void setLogLevel(int level)
	{
		sLevel = level;
	}


	/**
	 * Stops file logging and closes the log file.
	 */
	public static synchronized void closeLogFile() throws IOException
	{
		sFileLogging = false;
		if (sFile != null)
		{
			try
			{
				sFile.close();
			}
			finally
			{
				sFile = null;
			}
		}
	}


	/**
	 * Returns an {@link InputStream} of the log file with the given file name in the files folder of the given {@link Context}.
	 */
	public static synchronized InputStream openLogStream(Context context, String fileName) throws IOException
	{
		if (sFile != null)
		{
			sFile.flush();
		}
		return new FileInputStream(context.getFileStreamPath(fileName));
	}


	public static void verbose(String tag, String message)
	{
		write(Log.VERBOSE, tag, message, null);
	}


	public static void verbose(String tag, String message, Throwable t)
	{
		write(Log.VERBOSE, tag, message, t);
	}


	public static void debug(String tag, String message)
	{
		write(Log.DEBUG, tag, message, null);
	}


	public static void debug(String tag, String message, Throwable t)
	{
		write(Log.DEBUG, tag, message, t);
	}


	public static void info(String tag, String message)
	{
		write(Log.INFO, tag, message, null);
	}


	public static void info(String tag, String message, Throwable t)
	{
		write(Log.INFO, tag, message, t);
	}


	public static void warn(String tag, String message)
	{
		write(Log.WARN, tag, message, null);
	}


	public static void warn(String tag, String message, Throwable t)
	{
		write(Log.WARN, tag, message, t);
	}


	public static void error(String tag, String message)
	{
		write(Log.ERROR, tag, message, null);
	}


	public static void error(String tag, String message, Throwable t)
	{
		write(Log.ERROR, tag, message, t);
	}


	public static void logException(String tag, String message, Throwable t)
	{
		write(Log.ERROR, tag, message, t);
	}


	private static synchronized void write(int level, String tag, String message, Throwable t)
	{
		if (level < sLevel)
		{
			return;
		}
		Log.println(level, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
		if (sFileLogging)
		{
			try
			{
				sFile.write(tag + ": " + message + "\n");
				if (t != null)
				{
					StringWriter trace = new StringWriter();
					t.printStackTrace(new PrintWriter(trace));
					sFile.write(trace.toString());
				}
			}
			catch (IOException e)
			{
				sFileLogging = false;
			}
		}
	}
}
