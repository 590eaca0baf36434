/*
 * Holds per-thread date and number formatters plus a helper that renders an hour count as days and
 * hours. Each formatter sits in a ThreadLocal, so every thread that calls get() receives its own
 * instance, built on first use by initialValue() through createFormat().
 */
package org.quavilia.taxi42.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

public class TextFormats
{
	/**
	 * SimpleDateFormat is not thread-safe, so sharing one instance across threads could corrupt
	 * results. The ThreadLocal gives each thread a private copy.
	 */
	public static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		}

		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat();
		}
	};
	public static final ThreadLocal<SimpleDateFormat> dateMinuteFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("dd.MM.yyyy HH:mm");
		}

		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat();
		}
	};
	public static final ThreadLocal<SimpleDateFormat> isoMinuteFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat createFormat()
		{
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		}

		@Override
		protected SimpleDateFormat initialValue()
		{
			return createFormat();
		}
	};
	/**
	 * The '.' separator is forced whatever the default locale. "0.##" keeps at most two fraction
	 * digits and drops trailing zeros, so 2.50 gives "2.5", 2.0 gives "2" and 3.456 gives "3.46".
	 */
	public static final ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>() {
		protected DecimalFormat createFormat()
		{
			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
			formatSymbols.setDecimalSeparator('.');
			return new DecimalFormat("0.##", formatSymbols);
		}

		@Override
		protected DecimalFormat initialValue()
		{
			return createFormat();
		}
	};
	public static final ThreadLocal<DecimalFormat> preciseDecimalFormat = new ThreadLocal<DecimalFormat>() {
		protected DecimalFormat createFormat()
		{
			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
			formatSymbols.setDecimalSeparator('.');
			return new DecimalFormat("0.#########", formatSymbols);
		}

		@Override
		protected DecimalFormat initialValue()
		{
			return createFormat();
		}
	};

	/**
	 * A negative input yields "". Only counts strictly above 24 are split into days, so 24 gives
	 * "24ч.", 48 gives "2дн." with no hour part, and 50 gives "2дн. 2ч.".
	 */
	public static String formatHours(int totalHours)
	{
		String res;
		if (totalHours < 0) {
			res = "";
		} else if (totalHours > 24) {
			int days = totalHours / 24;
			int hours = totalHours - (days * 24);
			res = days + "дн." + (hours > 0 ? " " + hours + "ч." : "");
		} else {
			res = totalHours + "ч.";
		}
		return res;
	}
}
