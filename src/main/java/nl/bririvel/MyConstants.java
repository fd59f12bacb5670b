package nl.bririvel;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Patterns are fixed: changing a server pattern breaks parsing of what the backend sends.
 */
public class MyConstants {

	public enum USERTYPE {
		NORMAL, COOK
	}

	/**
	 * Used only by the two display formatters. The server formats use Locale.US, so their digits
	 * and parsing do not depend on the device locale.
	 */
	private static final Locale DUTCH = new Locale("nl", "NL");

	/**
	 * Date-times as the server sends them, e.g. 2014-03-12 17:30:00.
	 */
	public static final SimpleDateFormat INCOMMING_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Dates as the server sends and takes them, e.g. 2014-03-12.
	 */
	public static final SimpleDateFormat SHORT_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Display forms, e.g. 12-03-2014 and 12 maart 2014.
	 */
	public static final SimpleDateFormat DUTCH_SHORT_DATE_FORMATTER = new SimpleDateFormat("dd-MM-yyyy", DUTCH);
	public static final SimpleDateFormat NICE_DATE_FORMATTER = new SimpleDateFormat("d MMMM yyyy", DUTCH);
}
