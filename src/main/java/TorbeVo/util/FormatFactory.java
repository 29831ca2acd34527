/*
 * Static byte and text helpers. They escape CR, LF, backslash and optionally dot into two-byte
 * backslash sequences and reverse them, copy part of a byte array into a shifted buffer, render
 * exception stack traces, split strings, and format the current time with a date format fixed at
 * UTC+3. Every escape method uses one table: CR becomes backslash-n, LF becomes backslash-r, and a
 * backslash is doubled. The two unescape methods invert that table, so data shielded here must be
 * unshielded here too. Beyond the constants, the only shared state is one static date format built
 * when the class loads.
 */
package TorbeVo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

public class FormatFactory
{
	private final static String newLine = System.getProperty("line.separator");
	/**
	 * ASCII byte values the escape and unescape tables are built from.
	 */
	private final static byte DOT = 0x2e;
	private final static byte LOWER_P = 0x70;
	private final static byte BACKSLASH = 0x5c;		// to escape backslash
	private final static byte CARRIAGE_RETURN = 0x0d;// to escape carriage return
	private final static byte LINE_FEED = 0x0a;
	private final static byte LOWER_N = 0x6e;
	private final static byte LOWER_R = 0x72;
	
	
	/**
	 * Returns the exception's toString, a newline, a label, then the full printed trace;
	 * printStackTrace also starts with toString, so that text appears twice.
	 */
	public static String convertExceptionStackTraceToString(Exception e)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		ps.flush();
		
		return e + newLine + "Stack trace: " + newLine + baos.toString() + newLine;
	}
	
	/** @return byte array from startFrom to startFrom+limitBytes (if out of range - till the end), placed in the result starting at index shift */
	public static byte[] extractBytesWithShift(byte[] data, int startFrom, int limitBytes, int shift)
	{
		// Clamps the count to the bytes left after startFrom: a 10-byte array with startFrom 8 and
		// limitBytes 5 gives 2.
		int bytesToTheEnd = (startFrom+limitBytes > data.length) ? (data.length-startFrom) : limitBytes;
		
		// A start at or past the end leaves zero or fewer bytes, so an empty array is returned and
		// the shift is not applied.
		if (bytesToTheEnd < 1)
			return new byte[0];
		
		// The first shift bytes of the result stay zero: in the example above, shift 3 gives a
		// 5-byte result with the data at indexes 3 and 4.
		byte[] out = new byte[bytesToTheEnd + shift];
		
		System.arraycopy(data, startFrom, out, shift, bytesToTheEnd);
		
		return out;
	}

	/**
	 * Terminators appended after escaping: CR LF for shieldData and a lone LF for shieldData_half;
	 * since each CR and LF inside the data was escaped, the terminator is the only raw line break
	 * in the output.
	 */
	private static final byte[] eof = new byte[]{0x0d, 0x0a};
	private static final byte[] eof_half = new byte[]{0x0a};
	/**
	 * Escapes the data and terminates it with CR LF; for example the bytes A, CR, backslash become
	 * A, backslash, n, backslash, backslash, CR, LF.
	 */
	public static byte[] shieldData(byte[] data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i=0; i<data.length;i++)
		{
			switch (data[i]) {
				case CARRIAGE_RETURN:
					baos.write(BACKSLASH);
					baos.write(LOWER_N);
					break;
				case LINE_FEED:
					baos.write(BACKSLASH);
					baos.write(LOWER_R);
					break;
				case BACKSLASH:
					baos.write(BACKSLASH);
					baos.write(BACKSLASH);
					break; 
				default:
					baos.write(data[i]);
			}
		}
		
		// ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
		// IOException, so the call has to sit in a try block to compile.
		try
		{
			baos.write(eof);
		}
		catch (Exception e)
		{
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Same escaping as shieldData, but terminated by a single LF.
	 */
	public static byte[] shieldData_half(byte[] data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i=0; i<data.length;i++)
		{
			switch (data[i]) {
				case CARRIAGE_RETURN:
					baos.write(BACKSLASH);
					baos.write(LOWER_N);
					break;
				case LINE_FEED:
					baos.write(BACKSLASH);
					baos.write(LOWER_R);
					break;
				case BACKSLASH:
					baos.write(BACKSLASH);
					baos.write(BACKSLASH);
					break; 
				default:
					baos.write(data[i]);
			}
		}
				
		try
		{
			baos.write(eof_half);
		}
		catch (Exception e)
		{
		}
		
		return baos.toByteArray();
	}	
	
	/**
	 * Escapes without appending a terminator; an empty input yields an empty array.
	 */
	public static byte[] simple_shieldData(byte[] data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i=0; i<data.length;i++)
		{
			switch (data[i]) {
				case CARRIAGE_RETURN:
					baos.write(BACKSLASH);
					baos.write(LOWER_N);
					break;
				case LINE_FEED:
					baos.write(BACKSLASH);
					baos.write(LOWER_R);
					break;
				case BACKSLASH:
					baos.write(BACKSLASH);
					baos.write(BACKSLASH);
					break; 
				default:
					baos.write(data[i]);
			}
		}
		
		return baos.toByteArray();
	}	
	
	/**
	 * Also escapes dot as backslash-p, so the output holds no raw dot; decode it with
	 * unShieldData_withPoint, since unShieldData turns backslash-p into a plain p.
	 */
	public static byte[] simple_shieldData_withPoint(byte[] data)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i=0; i<data.length;i++)
		{
			switch (data[i]) {
				case CARRIAGE_RETURN:
					baos.write(BACKSLASH);
					baos.write(LOWER_N);
					break;
				case LINE_FEED:
					baos.write(BACKSLASH);
					baos.write(LOWER_R);
					break;
				case DOT:
					baos.write(BACKSLASH);
					baos.write(LOWER_P);
					break; 
				case BACKSLASH:
					baos.write(BACKSLASH);
					baos.write(BACKSLASH);
					break; 
				default:
					baos.write(data[i]);
			}
		}
		
		return baos.toByteArray();
	}	

	/**
	 * Decodes in one pass, with slash remembering a pending backslash: a doubled backslash gives
	 * one backslash, \t gives tab, \n gives CR, \r gives LF and \p gives dot.
	 */
	public static byte[] unShieldData_withPoint(byte[] data)
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			int current = bais.read();
			boolean slash = false;
			while (current != -1)
			{
				switch (current) {
					case BACKSLASH:
						if (slash)
						{
							slash = false;
							baos.write(BACKSLASH);
						}
						else
						{
							slash = true;
						}
						break;
					case 0x74:
						if (slash) {
							slash = false;
							baos.write(0x09);
						}
						else
						{
							baos.write(0x74);
						}
						break;
					case LOWER_N:
						if (slash) {
							slash = false;
							baos.write(CARRIAGE_RETURN);
						}
						else
						{
							baos.write(LOWER_N);
						}
						break;
					case LOWER_R:
						if (slash) {
							slash = false;
							baos.write(LINE_FEED);
						}
						else
						{
							baos.write(LOWER_R);
						}
						break;
					case LOWER_P:
						if (slash) {
							slash = false;
							baos.write(DOT);
						}
						else
						{
							baos.write(LOWER_P);
						}
						break;
					// A backslash before any other byte is dropped and the byte is kept, so \x
					// decodes to x; a lone backslash at the very end is dropped too.
					default:
						slash = false;
						baos.write(current);
				}
				current = bais.read();
			}
			baos.close();
			bais.close();
			
			return baos.toByteArray();
		}
		catch (Exception e) {
		}
		// Reached only when the try block throws; the caller gets null rather than a partial
		// result.
		return null;
				
		
	}
	
	/**
	 * Each character of sep is a delimiter and runs of delimiters merge, so empty tokens vanish:
	 * splitting a,,b on a comma gives two elements.
	 */
	public static String[] split(String word, String sep)
	{
		StringTokenizer st = new StringTokenizer(word, sep);
		String[] ret = new String[st.countTokens()];
		
		for (int i=0; i<ret.length; i++)
		{
			ret[i] = st.nextToken();
		}
		
		return ret;
	}
	
	public static byte[] unShieldData(byte[] data)
	{
		return unShieldData(data, 0);
	}
	
	/**
	 * The first iSkipBytes bytes are discarded before decoding: the first read loads byte 0 and
	 * each skip reads one more, so iSkipBytes 2 starts decoding at byte 2.
	 */
	public static byte[] unShieldData(byte[] data, int iSkipBytes)
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			int current = bais.read();
			while (iSkipBytes-- != 0)
				current = bais.read();
			
			boolean slash = false;
			while (current != -1)
			{
				switch (current) {
					case BACKSLASH:
						if (slash)
						{
							slash = false;
							baos.write(BACKSLASH);
						}
						else
						{
							slash = true;
						}
						break;
					case 0x74:
						if (slash) {
							slash = false;
							baos.write(0x09);
						}
						else
						{
							baos.write(0x74);
						}
						break;
					case LOWER_N:
						if (slash) {
							slash = false;
							baos.write(CARRIAGE_RETURN);
						}
						else
						{
							baos.write(LOWER_N);
						}
						break;
					case LOWER_R:
						if (slash) {
							slash = false;
							baos.write(LINE_FEED);
						}
						else
						{
							baos.write(LOWER_R);
						}
						break;
					default:
						slash = false;
						baos.write(current);
				}
				current = bais.read();
			}
			baos.close();
			bais.close();
			
			return baos.toByteArray();
		}
		catch (Exception e) {
		}
		return null;
				
		
	}	
	
	/**
	 * Returns s followed by the current time as HHmmss at UTC+3, for example s093015 at 09:30:15
	 * there; each call reuses the one shared format instance.
	 */
	public static String getDailyTickSUpdateTime()
	{
		return "s" + dailyTickSDateFormatForOutput.format(new Date());
	}
	
	/**
	 * Create SimpleTimeZone MSK (+3) for SimpleDateFormat to convert date.getTime() into readable format (Date to visual)
	 * @return created SimpleTimeZone
	 */
	private static SimpleTimeZone createSimpleTimeZone()
	{
		// The offset is a fixed 3 hours (10,800,000 ms) with no daylight-saving rules; MSK is only
		// the id the zone carries.
		String useTzId = "MSK";
		return new SimpleTimeZone(+3*60*60*1000, useTzId);
	}
	
	
	/**
	 * Create SimpleDateFormat (according to pattern) (Date to visual)
	 * @param pattern for SimpleDateFormat
	 * @return SimpleDateFormat initialized with timeZone and pattern.
	 */
	public static SimpleDateFormat createDateFormat(String pattern)
	{
		// The calendar carries the UTC+3 zone, so formatted fields show that time whatever the JVM
		// default zone is.
		GregorianCalendar gc = new GregorianCalendar(createSimpleTimeZone());
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.setCalendar(gc);
		dateFormat.applyPattern(pattern);
		
		return dateFormat;
	}	 
	
	/**
	 * Static initializers run in declaration order; this one only calls createDateFormat, which
	 * reads no static field, so placing it last does no harm.
	 */
	private static SimpleDateFormat dailyTickSDateFormatForOutput = FormatFactory.createDateFormat("HHmmss");
}
