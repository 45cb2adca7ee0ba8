package external.android.provider;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 5545 DURATION value, for instance "PT1H30M", "-P15M" or "P2W".
 */
public class Duration
{
	private final static Pattern STRICT = Pattern.compile("([+-])?P(?:(\\d+)W|(?:(\\d+)D)?(?:T(?=\\d)(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?)");

	/**
	 * Also takes lower case, blanks and a missing T before the time part.
	 */
	private final static Pattern LENIENT = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

	private long millis;


	public void parse(String duration) throws ParseException
	{
		parse(duration, false);
	}


	public void parse(String duration, boolean lenient) throws ParseException
	{
		String s = lenient ? duration.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH) : duration;
		Matcher m = (lenient ? LENIENT : STRICT).matcher(s);
		if (!m.matches() || s.endsWith("P") || s.endsWith("T"))
		{
			throw new ParseException("invalid duration '" + duration + "'", 0);
		}
		long seconds = ((value(m, 2) * 7 + value(m, 3)) * 24 + value(m, 4)) * 3600 + value(m, 5) * 60 + value(m, 6);
		millis = ("-".equals(m.group(1)) ? -1000 : 1000) * seconds;
	}


	private static long value(Matcher m, int group)
	{
		return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
	}


	public long getMillis()
	{
		return millis;
	}


	public void setMillis(long millis)
	{
		this.millis = millis;
	}


	/**
	 * Returns the duration in whole days ("P2D") where it is one, else with a time part
	 * ("P1DT2H30M"); "PT0S" for zero.
	 */
	@Override
	public String toString()
	{
		long seconds = Math.abs(millis / 1000);
		StringBuilder result = new StringBuilder(millis < 0 ? "-P" : "P");
		long days = seconds / 86400;
		seconds %= 86400;
		if (days > 0)
		{
			result.append(days).append('D');
		}
		if (seconds > 0 || days == 0)
		{
			result.append('T');
			if (seconds / 3600 > 0)
			{
				result.append(seconds / 3600).append('H');
			}
			if (seconds % 3600 / 60 > 0)
			{
				result.append(seconds % 3600 / 60).append('M');
			}
			if (seconds % 60 > 0 || seconds == 0)
			{
				result.append(seconds % 60).append('S');
			}
		}
		return result.toString();
	}
}
