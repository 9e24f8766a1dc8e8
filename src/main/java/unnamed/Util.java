/*
 * Static helpers shared across the program. They cover lenient number and boolean parsing with
 * fallbacks, MD5 digests of strings and files as lowercase hex, date formatting with shared
 * SimpleDateFormat instances, and joining and splitting of comma-separated text.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util
{
	public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("E, dd MMM yyyy", Locale.US);
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm a z", Locale.US);
	public static final SimpleDateFormat dateStampFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	public static boolean parseBoolean(String value, boolean defaultValue)
	{
		if (value == null) return defaultValue;
		value = value.trim();
		// Only true, yes and on (any case, after trimming) give true. Any other non-null text
		// gives false, and defaultValue is used only for null.
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
	}

	/**
	 * This and the int and long versions return defaultValue when the text is null, not a number
	 * in the given radix, or out of range. For example, parseInt("12x", 10, 5) gives 5 and
	 * parseInt("ff", 16, 0) gives 255.
	 */
	public static short parseShort(String value, int radix, short defaultValue)
	{
		short l = 0;
		try
		{
			l = Short.parseShort(value, radix);
		}
		catch (NumberFormatException nfe)
		{
			l = defaultValue;
		}
		return l;
	}

	public static int parseInt(String value, int radix, int defaultValue)
	{
		int l = 0;
		try
		{
			l = Integer.parseInt(value, radix);
		}
		catch (NumberFormatException nfe)
		{
			l = defaultValue;
		}
		return l;
	}

	public static long parseLong(String value, int radix, long defaultValue)
	{
		long l = 0;
		try
		{
			l = Long.parseLong(value, radix);
		}
		catch (NumberFormatException nfe)
		{
			l = defaultValue;
		}
		return l;
	}

	public static boolean isNotBlank(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	public static String md5(String s)
	{
		if (s == null) return null;
		try
		{
			// Characters above U+00FF cannot be encoded in ISO-8859-1 and become '?' before
			// hashing. Any failure returns null.
			byte[] raw = s.getBytes("ISO-8859-1");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(raw);
			return toHex(md.digest());
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	/**
	 * Reads in 1024-byte chunks until end of stream. A missing or unreadable file gives null, and
	 * once opened the stream is closed on every path.
	 */
	public static String md5File(File file)
	{
		try
		{
			InputStream is = new FileInputStream(file);
			try
			{
				byte [] buffer = new byte[1024];
				MessageDigest md = MessageDigest.getInstance("MD5");
				int numRead;
				do
				{
					numRead = is.read(buffer);
					if (numRead > 0) md.update(buffer, 0, numRead);
				} while (numRead != -1);
				return toHex(md.digest());
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static int counter = 0;

	private static String toHex(byte[] raw)
	{
		StringBuffer hex = new StringBuffer(raw.length * 2);
		for (byte b : raw)
		{
			// pad single-digit values to two hex digits
			if ((b & 0xFF) < 0x10) hex.append("0");
			// b & 0xFF turns the signed byte into 0 to 255, so byte -1 becomes 255 and prints as
			// ff.
			hex.append(Long.toString(b & 0xFF, 0x10));
		}
		return hex.toString();
	}

	public static String todayStamp()
	{
		return dateStampFormat.format(new Date());
	}

	public static long nowMillis()
	{
		return System.currentTimeMillis();
	}

	public static String nowHttpDate()
	{
		// Gives the weekday, day, month and year only, with no time of day.
		return httpDateFormat.format(nowMillis());
	}

	/**
	 * Puts ", " between items with no trailing separator; null or empty input gives an empty
	 * string.
	 */
	public static String join(String[] array)
	{
		String s = "";
		if (array != null && array.length > 0)
		{
			for (int i = 0; i < array.length; i++)
			{
				s += array[i];
				if (i < array.length - 1) s += ", ";
			}
		}
		return s;
	}

	/**
	 * Same as the String version but with a bare comma, so {1,2,3} gives "1,2,3".
	 */
	public static String join(long[] array)
	{
		String s = "";
		if (array != null && array.length > 0)
		{
			for (int i = 0; i < array.length; i++)
			{
				s += array[i];
				if (i < array.length - 1) s += ",";
			}
		}
		return s;
	}

	public static String booleanToString(boolean b)
	{
		return b ? "true" : "false";
	}

	public static String intToString(int x)
	{
		return Integer.toString(x);
	}

	public static String longToString(long x)
	{
		return Long.toString(x);
	}

	/**
	 * Returns null rather than an empty array for null or empty input. String.split drops trailing
	 * empty items, so " a , b," gives ["a", "b"].
	 */
	public static String[] splitTrim(String value)
	{
		if (value == null || value.length() < 1) return null;
		String[] values = value.split(",");
		for (int i = 0; i < values.length; i++)
		{
			values[i] = values[i].trim();
		}
		return values;
	}

}
