/*
 * Static helpers that turn raw logger and CAN values into display units and text, parse setting
 * lines and time strings, build GPS text sentences, and map channel indices to ValueType constants
 * and back. GenericDataConverter is the central dispatch: it picks a conversion per ValueType and
 * delegates to the unit, analog, gear, tire-sensor and multi-channel helpers here. Many methods
 * read the DanasDataStructure singleton, either for the user's unit choices or for per-session
 * settings, so results depend on that shared state at call time. getValueType and getPositionType
 * must stay exact inverses, including the contiguous CAN range from 66 to 193 and the DDS slot at
 * 194.
 */
package i2m.DataStructure.danasUtils;

import i2m.DanasPreferences;
import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants;
import i2m.DataStructure.danasDataStructure.DanasDataStructureConstants.ValueType;
import i2m.DataStructure.danasDataStructure.DanasSession;
import i2m.DataStructure.danasDataStructure.DanasValueData;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Has no instance state; every member is static and the only field is the channel count below.
 */
public class MeasuresUtil {

	/**
	 * Read only through getNumeroCurve; 194 is also the index that getValueType and
	 * getPositionType reserve for DDS, and the exclusive upper bound of their CAN range.
	 */
	private static int NUM_CURVE = 194;

	public static int getNumeroCurve() {

		return NUM_CURVE;
	}

	/**
	 * Returns true only when every byte has been copied; any FileNotFoundException or other
	 * IOException gives false and may leave a partly written out file, since the target is opened
	 * for overwrite before reading starts.
	 */
	public static boolean copy(File in, File out) {
		try (FileInputStream input = new FileInputStream(in);
				FileOutputStream output = new FileOutputStream(out)) {

			byte[] buf = new byte[1024];
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// never returns 0, so the > 0 test covers only the end-of-stream case.
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}

			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {

			return false;
		}
	}

	/**
	 * Accepts "SS", "MM:SS" or "HH:MM:SS", each optionally with a ".fraction" and a leading "-",
	 * and returns milliseconds; for example "-1:02.5" gives 2 s + 60 s + 500 ms, returned as
	 * -62500.
	 */
	public static long parseHumanTime(String text) throws Exception {

		// Try to parse it
		boolean negative = false;
		// Trimming first lets the sign and the fraction be found at the ends of the string.
		text = text.trim();
		if (text.startsWith("-")) {
			negative = true;
			text = text.substring(1);
		}

		// Convert fraction
		long time = 0; // Time in milliseconds
		// indexOf returns -1 when there is no dot, so pos is 0 and the fraction branch is skipped.
		int pos = text.indexOf(".") + 1;
		if (pos > 0) {
			String ms_str = text.substring(pos);
			// Fraction digits are weighted 100, 10, 1 ms; a fourth digit or later gets weight 0
			// from integer division, so ".1239" counts as 123 ms, though every digit must still
			// parse or Integer.parseInt throws NumberFormatException.
			int scale = 100;
			for (int i = 0; i < ms_str.length(); i++) {
				int digit = Integer.parseInt(ms_str.charAt(i) + "");
				time += scale * digit;
				scale /= 10;
			}
			// Drops the dot and fraction so that only the colon-separated part is tokenized below.
			text = text.substring(0, pos - 1);
		}

		// Use the token counts to see how to interpret it
		int count = 0;
		// Holds at most three fields; a fourth token makes tokens[count++] throw
		// ArrayIndexOutOfBoundsException.
		int[] tokens = new int[3];
		for (StringTokenizer tokenizer = new StringTokenizer(text, ":"); tokenizer
				.hasMoreTokens();)
			tokens[count++] = Integer.parseInt(tokenizer.nextToken());
		// With no tokens (input was only a fraction such as ".5"), count is 0 and only the
		// fraction is returned, here 500.
		if (count == 1) {
			// SS
			time += tokens[0] * 1000;
		} else if (count == 2) {
			// MM:SS
			time += tokens[1] * 1000;
			time += tokens[0] * 60000;
		} else if (count == 3) {
			// HH:MM:SS
			time += tokens[2] * 1000;
			time += tokens[1] * 60000;
			time += tokens[0] * 60 * 60000;
		}

		// Return value
		if (negative)
			return -time;
		return time;
	}

	/**
	 * Returns 11 values: the first ten are parsed from comma-separated tokens after a fixed
	 * 9-character prefix, and the last is set to 0 once all ten parse.
	 */
	public static double[] estraiParametriFrizione(String line) {

		double[] parametri = new double[11];

		try {
			// A line of 9 characters or fewer is tokenized whole, with no prefix removed.
			if (line.length() > 9) {
				line = line.substring(9);
			}
			// Preloads 1 to 11 so that, if a token is not a number, the slots not yet parsed keep
			// these defaults and slot 10 stays 11 instead of 0.
			for (int i = 0; i < 11; i++) {
				parametri[i] = i + 1;
			}
			StringTokenizer st = new StringTokenizer(line, ",");
			// Ten tokens are needed after the prefix. With fewer,
			// the tokenizer throws NoSuchElementException, which is not caught here.
			for (int i = 0; i < 10; i++) {
				String t = st.nextToken();
				parametri[i] = Double.valueOf(t);
			}
			// Slot 10 is reached only when all ten tokens parse, so a 0 here means the whole line
			// was read.
			parametri[10] = 0;
		} catch (NumberFormatException e) {
		}

		return parametri;
	}

	// this method puts a float into an array of 4 bytes.
	public static byte[] float2Bytes(float value) {
		// floatToIntBits gives the IEEE 754 single-precision bit pattern, with NaN collapsed to
		// one canonical pattern.
		int bits = Float.floatToIntBits(value);

		byte[] bytes = new byte[4];

		// Writes the least significant byte first, so 1.0f (0x3F800000) becomes {0x00, 0x00, 0x80,
		// 0x3F}.
		bytes[0] = (byte) (bits & 0x000000FF);
		bytes[1] = (byte) ((bits >> 8) & 0x000000FF);
		bytes[2] = (byte) ((bits >> 16) & 0x000000FF);
		bytes[3] = (byte) ((bits >> 24) & 0x000000FF);

		return bytes;
	}

	public static float fromByteArray(byte[] bytes) {
		// ByteBuffer reads big-endian by default, treating bytes[0] as the most significant; at
		// least four bytes are needed, or BufferUnderflowException is thrown.
		return ByteBuffer.wrap(bytes).getFloat();
	}

	/**
	 * Reads two channel names after a fixed prefix of 7 characters, or 13 when brake is true, and
	 * returns their numeric codes in slots 0 and 1; slot 2 is 1 when either code is 0.
	 */
	public static int[] estraiParametriTaglioBrake(String line, boolean brake) {

		int[] parametri = new int[3];
		try {
			if (brake == false) {
				if (line.length() > 7) {
					line = line.substring(7);
				}
			} else {
				if (line.length() > 13) {
					line = line.substring(13);
				}
			}
			// Codes default to 0, which marks a name that was missing or not recognised.
			parametri[0] = 0;
			parametri[1] = 0;
			parametri[2] = 0;

			StringTokenizer st = new StringTokenizer(line, ",");

			// Each recognised name sets its slot; An1..An8 give 1..8, mu1..mu10 give 9..18,
			// Ext1..Ext4 give 19..22, and anything else leaves 0.
			for (int i = 0; i < 2; i++) {
				String t = st.nextToken();

				if (t.equals("An1"))
					parametri[i] = 1;
				if (t.equals("An2"))
					parametri[i] = 2;
				if (t.equals("An3"))
					parametri[i] = 3;
				if (t.equals("An4"))
					parametri[i] = 4;
				if (t.equals("An5"))
					parametri[i] = 5;
				if (t.equals("An6"))
					parametri[i] = 6;
				if (t.equals("An7"))
					parametri[i] = 7;
				if (t.equals("An8"))
					parametri[i] = 8;
				if (t.equals("mu1"))
					parametri[i] = 9;
				if (t.equals("mu2"))
					parametri[i] = 10;
				if (t.equals("mu3"))
					parametri[i] = 11;
				if (t.equals("mu4"))
					parametri[i] = 12;
				if (t.equals("mu5"))
					parametri[i] = 13;
				if (t.equals("mu6"))
					parametri[i] = 14;
				if (t.equals("mu7"))
					parametri[i] = 15;
				if (t.equals("mu8"))
					parametri[i] = 16;
				if (t.equals("mu9"))
					parametri[i] = 17;
				if (t.equals("mu10"))
					parametri[i] = 18;
				if (t.equals("Ext1"))
					parametri[i] = 19;
				if (t.equals("Ext2"))
					parametri[i] = 20;
				if (t.equals("Ext3"))
					parametri[i] = 21;
				if (t.equals("Ext4"))
					parametri[i] = 22;
				// A "can" name must have exactly three digits after the prefix: "can005" gives 22
				// + 5 = 27, while "can5" makes substring throw, and the catch below leaves that
				// slot at 0.
				if (t.startsWith("can")) {
					String numero = t.substring(3, 6);
					parametri[i] = 22 + Integer.valueOf(numero).intValue();
				}
			}
		} catch (Exception e) {

		}
		// Runs after the catch, so a missing second token or a failed parse still sets the flag
		// for that slot's 0.
		if ((parametri[0] == 0) || (parametri[1] == 0)) {
			parametri[2] = 1;
		}
		return parametri;

	}

	/**
	 * Maps a key name to its java.awt KeyEvent virtual key code; matching is case-sensitive, so
	 * only lowercase letters, digits, "+", "-", ",", ".", F1 to F20 and the names Space, Enter,
	 * Right, Left, Up and Down are recognised.
	 */
	public static int getKeyStroke(String key) {

		if (key.equals("a"))
			return KeyEvent.VK_A;
		if (key.equals("b"))
			return KeyEvent.VK_B;
		if (key.equals("c"))
			return KeyEvent.VK_C;
		if (key.equals("d"))
			return KeyEvent.VK_D;
		if (key.equals("e"))
			return KeyEvent.VK_E;
		if (key.equals("f"))
			return KeyEvent.VK_F;
		if (key.equals("g"))
			return KeyEvent.VK_G;
		if (key.equals("h"))
			return KeyEvent.VK_H;
		if (key.equals("i"))
			return KeyEvent.VK_I;
		if (key.equals("l"))
			return KeyEvent.VK_L;
		if (key.equals("m"))
			return KeyEvent.VK_M;
		if (key.equals("n"))
			return KeyEvent.VK_N;
		if (key.equals("o"))
			return KeyEvent.VK_O;
		if (key.equals("p"))
			return KeyEvent.VK_P;
		if (key.equals("q"))
			return KeyEvent.VK_Q;
		if (key.equals("r"))
			return KeyEvent.VK_R;
		if (key.equals("s"))
			return KeyEvent.VK_S;
		if (key.equals("t"))
			return KeyEvent.VK_T;
		if (key.equals("u"))
			return KeyEvent.VK_U;
		if (key.equals("v"))
			return KeyEvent.VK_V;
		if (key.equals("z"))
			return KeyEvent.VK_Z;
		if (key.equals("y"))
			return KeyEvent.VK_Y;
		if (key.equals("x"))
			return KeyEvent.VK_X;
		if (key.equals("w"))
			return KeyEvent.VK_W;
		if (key.equals("j"))
			return KeyEvent.VK_J;
		if (key.equals("k"))
			return KeyEvent.VK_K;
		if (key.equals("1"))
			return KeyEvent.VK_1;
		if (key.equals("2"))
			return KeyEvent.VK_2;
		if (key.equals("3"))
			return KeyEvent.VK_3;
		if (key.equals("4"))
			return KeyEvent.VK_4;
		if (key.equals("5"))
			return KeyEvent.VK_5;
		if (key.equals("6"))
			return KeyEvent.VK_6;
		if (key.equals("7"))
			return KeyEvent.VK_7;
		if (key.equals("8"))
			return KeyEvent.VK_8;
		if (key.equals("9"))
			return KeyEvent.VK_9;
		if (key.equals("0"))
			return KeyEvent.VK_0;

		if (key.equals("+"))
			return KeyEvent.VK_PLUS;
		if (key.equals("-"))
			return KeyEvent.VK_MINUS;
		if (key.equals("F1"))
			return KeyEvent.VK_F1;
		if (key.equals("F2"))
			return KeyEvent.VK_F2;
		if (key.equals("F3"))
			return KeyEvent.VK_F3;
		if (key.equals("F4"))
			return KeyEvent.VK_F4;
		if (key.equals("F5"))
			return KeyEvent.VK_F5;
		if (key.equals("F6"))
			return KeyEvent.VK_F6;
		if (key.equals("F7"))
			return KeyEvent.VK_F7;
		if (key.equals("F8"))
			return KeyEvent.VK_F8;
		if (key.equals("F9"))
			return KeyEvent.VK_F9;
		if (key.equals("F10"))
			return KeyEvent.VK_F10;
		if (key.equals("F11"))
			return KeyEvent.VK_F11;
		if (key.equals("F12"))
			return KeyEvent.VK_F12;
		if (key.equals("F13"))
			return KeyEvent.VK_F13;
		if (key.equals("F14"))
			return KeyEvent.VK_F14;
		if (key.equals("F15"))
			return KeyEvent.VK_F15;
		if (key.equals("F16"))
			return KeyEvent.VK_F16;
		if (key.equals("F17"))
			return KeyEvent.VK_F17;
		if (key.equals("F18"))
			return KeyEvent.VK_F18;
		if (key.equals("F19"))
			return KeyEvent.VK_F19;
		if (key.equals("F20"))
			return KeyEvent.VK_F20;
		if (key.equals(","))
			return KeyEvent.VK_COMMA;
		if (key.equals("."))
			return KeyEvent.VK_PERIOD;
		if (key.equals("Space"))
			return KeyEvent.VK_SPACE;
		if (key.equals("Enter"))
			return KeyEvent.VK_ENTER;
		if (key.equals("Right"))
			return KeyEvent.VK_RIGHT;
		if (key.equals("Left"))
			return KeyEvent.VK_LEFT;
		if (key.equals("Up"))
			return KeyEvent.VK_UP;
		if (key.equals("Down"))
			return KeyEvent.VK_DOWN;

		// Any other string, including an uppercase letter, gives 0, which callers can treat as no
		// key.
		return 0;

	}

	/**
	 * Formats a duration as zero-padded HH:MM:SS, dropping the milliseconds; for example 3723456
	 * ms is 3723 s, then 62 min, then 1 h, giving "01:02:03".
	 */
	public static String timeToHumanHours(long millis) {
		// Allow negative numbers
		boolean neg = false;
		// The sign is removed before the arithmetic and put back as a "-" prefix, so negative
		// durations format the same way as positive ones.
		if (millis < 0) {
			neg = true;
			millis = -millis;
		}

		long longtime = millis;
		long seconds = longtime / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		// Subtract out higher units of time
		seconds -= minutes * 60;
		// Seconds and minutes are reduced to their remainders, while hours are never capped, so
		// 100 hours prints as "100:00:00".
		minutes -= hours * 60;

		// Turn the values into strings
		String secs_str = "" + seconds;
		String mins_str = "" + minutes;
		String hours_str = "" + hours;

		// Fix format of the string
		while (secs_str.length() < 2)
			secs_str = "0" + secs_str;
		while (mins_str.length() < 2)
			mins_str = "0" + mins_str;
		// Padding only adds digits, so the hours field is at least two characters wide but may be
		// wider.
		while (hours_str.length() < 2)
			hours_str = "0" + hours_str;

		String out = "";
		// Finally, build output
		if (neg) {
			out = new String("-" + hours_str + ":" + mins_str + ":" + secs_str);
		} else {

			out = new String(hours_str + ":" + mins_str + ":" + secs_str);
		}

		return out;
	}

	/**
	 * Formats a value with a number of decimals taken from the preferences for its type and the
	 * main frame's current mode; 0 to 3 are honoured, and any other count falls back to two.
	 */
	public static String getValorePulito(ValueType vt, Double valore) {

		int modo = DanasDataStructure.getInstance().getMainFrame()
				.getModoAttuale();
		// Needs the singleton's main frame to exist, because the mode is read from it on every
		// call.
		int decimali = DanasPreferences.getDecimali(vt, modo);

		switch (decimali) {
		case 0:
			// String.format uses the default locale here, so the decimal separator can be a comma
			// on some systems.
			return String.format("%.0f", valore);
		case 1:
			return String.format("%.1f", valore);
		case 2:
			return String.format("%.2f", valore);
		case 3:
			return String.format("%.3f", valore);
		}
		return String.format("%.2f", valore);

	}

	/**
	 * Formats a duration as M:SS.mmm, or H:MM:SS.mmm once it reaches an hour; for example 3723456
	 * gives "1:02:03.456" and 62500 gives "1:02.500".
	 */
	public static String timeToHumanReadable(long millis) {
		// Allow negative numbers
		boolean neg = false;
		if (millis < 0) {
			neg = true;
			millis = -millis;
		}

		long longtime = millis;
		long seconds = longtime / 1000;
		// This is the sub-second remainder in the range 0 to 999.
		long milliseconds = longtime - (seconds * 1000);
		long minutes = seconds / 60;
		long hours = minutes / 60;

		// Subtract out higher units of time
		seconds -= minutes * 60;
		minutes -= hours * 60;

		// Turn the values into strings
		String millis_str = "" + milliseconds / 1000.0;
		// Double.toString of the remainder / 1000.0 always begins with "0.", so the fraction
		// digits start at index 2: 456 gives "0.456", then "456", and 50 gives "0.05", then "05",
		// which the loop below pads to "050".
		String secs_str = "" + seconds;
		String mins_str = "" + minutes;

		// Fix format of the string
		millis_str = millis_str.substring(2,
				Math.min(millis_str.length(), 5));
		// Padding goes on the right because these are fraction digits; a zero remainder prints
		// "0.0", which becomes "0" and then "000".
		while (millis_str.length() < 3)
			millis_str += "0";

		while (secs_str.length() < 2)
			secs_str = "0" + secs_str;

		// Minutes are padded only when an hours field precedes them, so durations under an hour
		// start with one digit, as in "1:02.500".
		while (mins_str.length() < 2 && hours > 0)
			mins_str = "0" + mins_str;

		String out = "";
		// Finally, build output
		if (hours > 0) {
			if (neg) {
				out = new String("-" + hours + ":" + mins_str + ":" + secs_str
						+ "." + millis_str);
			} else {

				out = new String(hours + ":" + mins_str + ":" + secs_str + "."
						+ millis_str);
			}
		} else {
			if (neg) {
				out = new String("-" + mins_str + ":" + secs_str + "."
						+ millis_str);
			} else {

				out = new String(mins_str + ":" + secs_str + "."
						+ millis_str);
			}
		}

		return out;
	}

	/**
	 * Same layout as timeToHumanReadable but keeps only two fraction digits, truncated rather than
	 * rounded: 456 ms gives "45", so 62456 prints "1:02.45".
	 */
	public static String timeToHumanReadableCompact(long millis) {
		// Allow negative numbers
		boolean neg = false;
		if (millis < 0) {
			neg = true;
			millis = -millis;
		}

		long longtime = millis;
		long seconds = longtime / 1000;
		long milliseconds = longtime - (seconds * 1000);
		long minutes = seconds / 60;
		long hours = minutes / 60;

		// Subtract out higher units of time
		seconds -= minutes * 60;
		minutes -= hours * 60;

		// Turn the values into strings
		String millis_str = "" + milliseconds / 1000.0;
		String secs_str = "" + seconds;
		String mins_str = "" + minutes;

		// Fix format of the string
		millis_str = millis_str.substring(2,
				Math.min(millis_str.length(), 4));
		// A single fraction digit, such as "5" from 0.5, is padded to "50".
		while (millis_str.length() < 2)
			millis_str += "0";

		while (secs_str.length() < 2)
			secs_str = "0" + secs_str;

		while (mins_str.length() < 2 && hours > 0)
			mins_str = "0" + mins_str;

		String out = "";
		// Finally, build output
		if (hours > 0) {
			if (neg) {
				out = new String("-" + hours + ":" + mins_str + ":" + secs_str
						+ "." + millis_str);
			} else {

				out = new String(hours + ":" + mins_str + ":" + secs_str + "."
						+ millis_str);
			}
		} else {
			if (neg) {
				out = new String("-" + mins_str + ":" + secs_str + "."
						+ millis_str);
			} else {

				out = new String(mins_str + ":" + secs_str + "."
						+ millis_str);
			}
		}

		return out;
	}

	/**
	 * Input is always in Celsius; the result is converted with the standard ×1.8 + 32 Fahrenheit
	 * formula unless the singleton's Celsius flag is set, so 20 °C gives 68.
	 */
	public static double getTemperatura(double celsiusValue) {
		if (DanasDataStructure.getInstance().isTemperaturaCelsius()) {
			return celsiusValue;
		} else {

			return (celsiusValue * 1.8) + 32.00;
		}
	}

	/**
	 * Input is in bar and is returned unchanged when the bar flag is set; otherwise it is
	 * multiplied by 14.5038, so 2 bar gives about 29.0.
	 */
	public static double getPressione(double barValue) {
		if (DanasDataStructure.getInstance().isPressioneBar()) {
			return barValue;
		} else {

			return barValue * 14.5038;
		}
	}

	/**
	 * Input is in km/h and is multiplied by 0.621371 when the km/h flag is off, so 100 gives
	 * 62.1371.
	 */
	public static double getVelocita(double kmhValue) {
		if (DanasDataStructure.getInstance().isVelocitakmh()) {
			return kmhValue;
		} else {

			return kmhValue * 0.621371;
		}
	}

	/**
	 * Uses the same km/h flag and factor as getVelocita, so a ratio is rescaled by exactly the
	 * factor applied to the speed it relates to.
	 */
	public static double getRapportoPulito(double rapporto) {
		if (DanasDataStructure.getInstance().isVelocitakmh()) {
			return rapporto;
		} else {

			return rapporto * 0.621371;
		}
	}

	public static double degreesToMeters(double degrees) {

		// The constant equals 6378137.0 × π, the divisor in metersToDegrees, so the two methods
		// undo each other apart from rounding; 180 degrees gives the constant itself.
		double mtrs = 20037508.342789244 * degrees / 180.0;
		return mtrs;
	}

	public static double metersToDegrees(double meters) {

		// Linear in meters; 0 gives 0 and the sign is kept.
		double degs = 180 * meters / (6378137.0 * Math.PI);
		return degs;
	}

	/**
	 * Index 0 or 2 takes the pressure formula and index 1 or 3 the temperature formula; any other
	 * index gives 0.
	 */
	public static double getValoreTpms(double val, int indice) {
		switch (indice) {
		case 0:
		case 2:
			// Pressione

			return getPressione((1.376 * val + 98.624) / 100.0 - 1);
		// A raw 80 gives 25 °C before any Fahrenheit conversion.
		case 1:
		case 3:
			// Temperatura
			return getTemperatura(val - 55);

		default:
			return 0;
		}
	}

	/**
	 * Rounds half up to the given number of decimals and returns its text: 3.14159 with 2 decimals
	 * becomes 314, then "3.14", while 2.5 with 2 decimals prints "2.5", because trailing zeros are
	 * not kept.
	 */
	public static String valueToHumanReadable(double value, int decimals) {

		if (decimals == 0) {
			return "" + Math.round(value);

		}
		// Decimals must not be negative: Math.pow then returns a fraction, the int cast makes fact
		// 0, and the division yields Infinity or NaN.
		int fact = (int) Math.pow(10, decimals);
		// Math.round saturates at the long limits, so a value × fact outside the long range comes
		// back clamped.
		long rounded = Math.round(value * fact);
		return "" + (rounded / (double) fact);
	}

	/**
	 * Same rounding as valueToHumanReadable, but returns the number rather than its text.
	 */
	public static double valueToHumanReadableDouble(double value, int decimals) {

		if (decimals == 0) {
			return Math.round(value);

		}
		int fact = (int) Math.pow(10, decimals);
		long rounded = Math.round(value * fact);
		return (rounded / (double) fact);
	}

	/**
	 * Splits the absolute value into whole units of 10000, then into a /60 quotient and remainder,
	 * plus the last four digits: 27123456 gives 2712, so 45 and 12 with 3456 left over, which
	 * formats as "4512.3456,N,".
	 */
	public static String valueToLatitude(double value) {

		String result = "";
		double valore = Math.abs(value);
		int parziale = (int) (valore / 10000);
		int gradi = parziale / 60;
		int secondi = parziale - (gradi * 60);
		// The cast truncates any fraction of the input before the remainder is taken.
		int millesimi = (int) valore - (parziale * 10000);

		// Only the sign picks the hemisphere letter; the digits always come from the absolute
		// value.
		String verso = "N";
		if (value < 0) {
			verso = "S";
		}
		// Output ends with a comma so it can be appended straight into a sentence; a leading count
		// above 99 is printed wider, not cut.
		result = String.format("%02d%02d.%04d,%s,", gradi, secondi, millesimi,
				verso);

		return result;
	}

	/**
	 * Same arithmetic as valueToLatitude, with a three-digit leading field and E or W chosen by
	 * sign.
	 */
	public static String valueToLongitudine(double value) {

		String result = "";
		double valore = Math.abs(value);
		int parziale = (int) (valore / 10000);
		int gradi = parziale / 60;
		int secondi = parziale - (gradi * 60);
		int millesimi = (int) valore - (parziale * 10000);

		String verso = "E";
		if (value < 0) {
			verso = "W";
		}
		result = String.format("%03d%02d.%04d,%s,", gradi, secondi, millesimi,
				verso);

		return result;
	}

	/**
	 * Takes hundredths of a second, truncated to a whole count, and prints "HHMMSS.mmm,": 4512345
	 * becomes 45123450 ms, then 12 h 32 min 3 s and 450 ms, so "123203.450,".
	 */
	public static String timeToGpsTime(double centesimi) {

		// The fraction of a hundredth is dropped, so the millisecond field always ends in 0.
		long longtime = ((long) centesimi) * 10;

		long seconds = longtime / 1000;
		long milliseconds = longtime - (seconds * 1000);

		long minutes = seconds / 60;
		long hours = minutes / 60;

		// Subtract out higher units of time
		seconds -= minutes * 60;
		minutes -= hours * 60;

		// Turn the values into strings
		String result = String.format("%02d%02d%02d.%03d,", hours, minutes,
				seconds, milliseconds);
		// Hours are not wrapped at 24, so a count beyond a day prints a larger hour field.
		return result;

	}

	/**
	 * Builds a "$GPS" sentence in which every field ends with a comma, including the last. Speed
	 * and altitude are printed as given, with two decimals and a decimal point.
	 */
	public static String getFraseGps(double lat, double lon, double speed,
			double gpsTime, double altitudine, double tempo) {

		// The leading counter is right-aligned in seven characters and truncated toward zero by
		// the cast.
		String frase = String.format("$GPS,%7d,A,", (int) tempo);
		frase += valueToLatitude(lat);
		frase += valueToLongitudine(lon);
		frase += String.format(Locale.ROOT, "%.02f,", speed);
		frase += timeToGpsTime(gpsTime);
		frase += String.format(Locale.ROOT, "%.02f,", altitudine);

		return frase;
	}

	/**
	 * Parses exactly ten characters as HHMMSS plus a separator and three fraction digits, giving
	 * milliseconds since midnight; "123203.450" gives 45123 × 1000 + 450 = 45123450.
	 */
	public static long parseGPStime(String gps_time) {

		long result = -1;
		// Any other length returns -1; the character at index 6 is never examined, and a non-digit
		// in a numeric field makes Integer.parseInt throw NumberFormatException.
		if (!gps_time.equals("") && (gps_time.length() == 10)) {
			int length = gps_time.length();
			int hours = Integer.parseInt(gps_time.charAt(0) + ""
					+ gps_time.charAt(1));
			int minutes = Integer.parseInt(gps_time.charAt(2) + ""
					+ gps_time.charAt(3));
			int seconds = Integer.parseInt(gps_time.charAt(4) + ""
					+ gps_time.charAt(5));
			// trovo le cifre da dare ai millisecondi
			int numdigits = length - 7 > 3 ? 3 : length - 7;
			// With the fixed length of 10, numdigits is always 3 and the multiplier is 1, so the
			// three digits are read directly as milliseconds.
			int cifra = (int) Math.pow(10, 3 - numdigits);
			String ms = gps_time.substring(7, 7 + numdigits);
			int val = Integer.parseInt(ms);
			int milliseconds = val * cifra;

			result = (((hours * 3600) + (minutes * 60) + seconds) * 1000 + milliseconds);

			return result;
		}
		return -1;

	}

	public static double nauticNodesToMetersPerSeconds(double val) {

		double mps = val * DanasDataStructureConstants.nauticNodesToMetersPerSecond;
		return mps;
	}

	/**
	 * 1 m/s is 3.6 km/h; KphtoMps divides by the same factor.
	 */
	public static double MpsToKph(double mps) {

		return mps * 3.6;
	}

	public static double KphtoMps(double kph) {
		return kph / 3.6;

	}

	/**
	 * The raw value is a count whose reciprocal scales to revolutions per minute: a larger count
	 * gives a lower speed.
	 */
	public static double doubleToRPM(double value) {
		// 65535 marks an empty reading and is shown as 0; a raw 0 does not throw but gives
		// Infinity through double division.
		if (value == 65535) {
			return 0;
		} else {
			double rpm = 60000.00000 * 1000 / (value * DanasDataStructureConstants.rpmFactor);
			return rpm;
		}
	}

	/**
	 * Speed on wheel channel 1 from the session's pinion, circumference and gear teeth for that
	 * channel; like doubleToRPM, it is inversely proportional to the raw count and maps 65535 to
	 * 0.
	 */
	public static double doubleToVel1(double value, int sessionID) {
		if (value == 65535) {
			return 0;
		} else {

			// The session is looked up three times by ID, so getSession must return the same
			// session on each call.
			double vel1 = 3.6000
					* (DanasDataStructure.getInstance().getSession(sessionID)
							.getSessionSettings().getPinion(1) * DanasDataStructure
							.getInstance().getSession(sessionID)
							.getSessionSettings().getCircumference(1)
					/ (value * DanasDataStructureConstants.velFactor * DanasDataStructure.getInstance()
							.getSession(sessionID).getSessionSettings()
							.getGearTeeth(1) * 1000));
			return vel1;
		}
	}

	/**
	 * Same formula as the ID overload with the session passed in directly; the two overloads must
	 * be changed together.
	 */
	public static double doubleToVel1(double value, DanasSession session) {
		if (value == 65535) {
			return 0;
		} else {

			double vel1 = 3.6000
					* (session.getSessionSettings().getPinion(1) * session
							.getSessionSettings().getCircumference(1)
					/ (value * DanasDataStructureConstants.velFactor * session.getSessionSettings()
							.getGearTeeth(1) * 1000));
			return vel1;
		}
	}

	/**
	 * Channel-2 counterpart of doubleToVel1, reading index 2 of the same session settings.
	 */
	public static double doubleToVel2(double value, int sessionID) {
		if (value == 65535) {
			return 0;
		} else {

			double vel2 = 3.6000
					* (DanasDataStructure.getInstance().getSession(sessionID)
							.getSessionSettings().getPinion(2) * DanasDataStructure
							.getInstance().getSession(sessionID)
							.getSessionSettings().getCircumference(2)
					/ (value * DanasDataStructureConstants.velFactor * DanasDataStructure.getInstance()
							.getSession(sessionID).getSessionSettings()
							.getGearTeeth(2) * 1000));
			return vel2;
		}
	}

	/**
	 * Same formula as the ID overload of doubleToVel2; keep the two in step.
	 */
	public static double doubleToVel2(double value, DanasSession session) {
		if (value == 65535) {
			return 0;
		} else {

			double vel2 = 3.6000
					* (session.getSessionSettings().getPinion(2) * session
							.getSessionSettings().getCircumference(2)
					/ (value * DanasDataStructureConstants.velFactor * session.getSessionSettings()
							.getGearTeeth(2) * 1000));
			return vel2;
		}
	}

	/**
	 * Converts a real RPM into the vehicle's CAN units; types 2, 3, 6 and 7 multiply by 4, 16
	 * divides by 5, 17 scales by 2.5641025641025643, and every other type passes the value through
	 * unchanged.
	 */
	public static int convertiRealtoCanRpm(int valore, int moto) {
		int realRpm = valore;
		// scale factor depends on the vehicle type
		switch (moto) {
		case 2:
		case 3:
		case 6:
		case 7:
			realRpm = valore * 4;
			break;
		case 16:
			// Integer division truncates, so 4999 becomes 999; reversing it with
			// convertiCantoRealRpm gives 4995.
			realRpm = valore / 5;
			break;
		case 17:
			realRpm = (int) (valore * 2.5641025641025643);
		}

		return realRpm;
	}

	/**
	 * Reverses convertiRealtoCanRpm type by type; the integer division means 4001 becomes 1000 and
	 * converts back to 4000, not 4001.
	 */
	public static int convertiCantoRealRpm(int valore, int moto) {
		int realRpm = valore;
		// scale factor depends on the vehicle type
		switch (moto) {
		case 2:
		case 3:
		case 6:
		case 7:
			realRpm = valore / 4;

			break;
		case 16:
			realRpm = valore * 5;
			break;
		case 17:
			realRpm = (int) (valore / 2.5641025641025643);
		}

		return realRpm;
	}

	/**
	 * Scales a real speed into CAN units per vehicle type, truncating toward zero; for example 100
	 * with type 2 gives 1600.
	 */
	public static int convertiRealToCanSpeed(int valore, int moto) {

		double parziale = 0;

		// scale factor depends on the vehicle type
		switch (moto) {

		case 1:
			// The divisor is a float literal widened to double, so it is not exactly 0.877 and the
			// result can differ in the last unit.
			parziale = (double) valore / 0.877f;
			break;

		case 2:
		case 3:
		case 6:
		case 7:
			parziale = valore * 16.0;
			break;

		case 4:
		case 5:
			parziale = valore * 64.0;
			break;
		case 8:
			parziale = valore * 85.0;
			break;
		case 10:
		case 13:
		case 14:
			parziale = valore * 16.0;
			break;
		case 15:
			parziale = valore * 96.0;
			break;
		case 16:
			parziale = valore * 8.0;
			break;
		// Types 17 and 18 share the factor 96 here.
		case 17:
		case 18:
			parziale = valore * 96.0;
			break;
		default:

			// Unknown types, including 0, pass through unchanged.
			parziale = valore;

		}
		return (int) parziale;

	}

	/**
	 * Divides by the same per-type factors that convertiRealToCanSpeed multiplies by; 1600 with
	 * type 2 gives back 100.
	 */
	public static int convertiCanToRealSpeed(int valore, int moto) {

		double parziale = 0;

		// scale factor depends on the vehicle type
		switch (moto) {

		case 1:
			parziale = (double) valore * 0.877f;
			break;

		case 2:
		case 3:
		case 6:
		case 7:
			parziale = valore / 16.0;
			break;

		case 4:
		case 5:
			parziale = valore / 64.0;
			break;
		case 8:
			parziale = valore / 85.0;
			break;
		case 10:
		case 13:
		case 14:
			parziale = valore / 16.0;
			break;
		case 15:
			parziale = valore / 96.0;
			break;
		case 16:
			parziale = valore / 8.0;
			break;
		// Type 18 has no case here, so it falls to the default and passes through unscaled.
		case 17:
			parziale = valore / 96.0;
			break;
		default:

			parziale = valore;

		}
		return (int) parziale;

	}

	/**
	 * First scales the CAN speed to a real speed as convertiCanToRealSpeed does, then turns that
	 * speed into a clamped 16-bit period count for the wheel, where the circumference is picked by
	 * the speed channel.
	 */
	public static int convertiValoreSpeedCan(int valore, int speed, int moto) {

		// 65535 is the same value that doubleToRPM and doubleToVel1/2 map to zero, so returning it
		// means no speed.
		int finale = 65535;

		double parziale = 0;

		// scale factor depends on the vehicle type
		switch (moto) {

		// Unlike convertiCanToRealSpeed, type 1 multiplies here without truncating to an int, so
		// the fraction reaches the period formula.
		case 1:
			parziale = valore * 0.877f;
			break;

		case 2:
		case 3:
		case 6:
		case 7:
			parziale = (double) valore / 16.0;
			break;

		case 4:
		case 5:
			parziale = (double) valore / 64.0;
			break;
		case 8:
			parziale = (double) valore / 85.0;
			break;
		case 10:
		case 13:
		case 14:
			parziale = (double) valore / 16.0;
			break;
		case 15:
			parziale = (double) valore / 96.0;
			break;
		case 16:
			parziale = (double) valore / 8.0;
			break;
		case 17:
			parziale = (double) valore / 96.0;
			break;
		default:

			parziale = valore; // Rimandiamo lo stesso

		}

		// Type 0 and channel 2 on types 4 or 5 return the raw input unchanged, with no period
		// conversion.
		if (moto == 0) {
			return valore;

		} else if ((moto == 4) || (moto == 5)) {
			if (speed == 2) {
				return valore;
			}
		}

		double circonferenza = 0;

		// Speed channel 1 uses 1980 and every other channel uses 1950.
		if (speed == 1) {
			circonferenza = 1980.0;
		} else {
			circonferenza = 1950.0;
		}

		// The speed is capped at 350 before the period is computed, which puts a lower bound on
		// the returned count.
		if (parziale > 350.0) {
			parziale = 350.0;
		}
		// A speed below 1 truncates to 0 and is sent as 65535 instead of dividing by zero.
		if ((int) parziale == 0) {
			return 65535;
		} else {

			// The period is inversely proportional to the speed: type 2, channel 1, raw 1600 gives
			// 100, then 100000 / 1980 / 3.6 ≈ 14.029, and 1 / 14.029 / 0.0000256 ≈ 2784.
			double calcolo = (1.0 / ((parziale * 1000.0 / circonferenza / 3.6f)) / 0.0000256f);
			finale = (int) calcolo;
			// Clamping keeps the result within the unsigned 16-bit range 0 to 65535.
			if (finale > 65535)
				finale = 65535;
			if (finale < 0)
				finale = 0;

			return finale;
		}

	}

	/**
	 * Converts a CAN RPM to a real RPM, using the same factors as convertiCantoRealRpm but
	 * rounding through double, then turns it into a clamped 16-bit period count; type 0 returns
	 * the unscaled input.
	 */
	public static int convertiValoreRpmCan(int valore, int moto) {

		int realRpm = valore; // Nel caso di default, quello originale

		// scale factor depends on the vehicle type
		switch (moto) {

		case 2:
		case 3:
		case 6:
		case 7:
			realRpm = (int) (valore / 4.0);
			break;

		case 16:
			realRpm = (int) (valore * 5.0);
			break;
		case 17:
			realRpm = (int) (valore / 2.5641025641025643);
			break;

		default:

			realRpm = valore;

		}

		if (moto == 0) {
			return realRpm;
		} else if (realRpm == 0) {
			// A zero RPM is sent as 65535, the empty-reading value, instead of dividing by zero.
			return 65535;
		} else {

			// Revolutions per second are inverted and scaled: 6000 rpm is 100 rev/s, so 0.01 /
			// 0.0000016 = 6250.
			double calcolo = (1.0 / ((double) realRpm / 60.0) / 0.0000016f);
			int canValue = (int) calcolo;
			if (canValue > 65535)
				canValue = 65535;
			if (canValue < 0)
				canValue = 0;

			return canValue;
		}

	}

	/**
	 * Returns false for a fixed list of computed or GPS-derived types and for every type from
	 * dVEL_GPS through dANALOG8 inclusive, and true for every other type.
	 */
	public static boolean isTipoDaSalvare(ValueType vt) {
		// The range test uses ordinals, so it depends on the declaration order of ValueType;
		// reordering those constants changes which types count as in range.
		if ((vt != ValueType.GEARS) && (vt != ValueType.R_GEARS)
				&& (vt != ValueType.SIM1) && (vt != ValueType.SIM2)
				&& (vt != ValueType.ANGLE_GPS) && (vt != ValueType.ACC_LAT)
				&& (vt != ValueType.DELAY) && (vt != ValueType.SLIP)
				&& (vt != ValueType.dEXT1) && (vt != ValueType.dEXT2)
				&& (vt != ValueType.dEXT3) && (vt != ValueType.dEXT4)
				&& (vt != ValueType.DDS)
				&& ((vt != ValueType.LAT) && (vt != ValueType.LONG))
				&& (vt != ValueType.GPS_TIME) && (vt != ValueType.VEL_GPS)
				&& (vt != ValueType.ALTITUDE)
				&& ((vt.ordinal() < ValueType.dVEL_GPS.ordinal()) || (vt
						.ordinal() > ValueType.dANALOG8.ordinal()))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps a raw reading linearly onto [min, max] by dividing by 1023; a derivative (derivata
	 * true) is only scaled by the span, never offset.
	 */
	public static double fitAnalog(double analog, double min, double max,
			boolean derivata) {

		double real_analog;

		if (min < max) {

			if (derivata == true) {
				real_analog = (analog * (max - min) / 1023.0);
			} else {

				// With min 0 and max 5, a raw 512 gives 512 × 5 / 1023 ≈ 2.5024.
				real_analog = ((analog) * (max - min) / 1023.0 + min);
			}
		} else {
			if (derivata == true) {
				real_analog = analog * (max - min) / 1023.0;
			} else {

				// Expanding this gives min + analog × (max − min) / 1023, the same line as the
				// branch above, so swapped limits still put raw 0 at min: min 5, max 0, raw 0
				// gives 5.
				real_analog = (1023 - analog) * (min - max) / 1023.0 + max;
			}
		}
		return real_analog;
	}

	/**
	 * Estimates the engine-to-wheel ratio by dividing engine revolutions per second by the speed-1
	 * value, which is taken as the reciprocal of the raw count; it returns 0 when the ratio
	 * exceeds 20, and otherwise the ratio negated.
	 */
	public static double GearRatio(DanasValueData data, int sessionID) {

		// GEAR: engine revolutions per wheel speed unit

		double vel = 0;

		vel = (1 / (data.getSpeed1() * DanasDataStructureConstants.velFactor));
		if (vel == 0) {
			return 0.0;
		}

		// The RPM goes through doubleToRPM, so an empty 65535 reading gives rps 0 and a ratio of
		// 0.
		double rps = (doubleToRPM(data.getRPM())) / 60.0;
		double gear = rps / vel;
		if (gear > 20) {
			return 0.0;
		}
		// The sign is flipped here, and GenericDataConverter flips it back before matching a gear
		// for GEARS.
		return -gear;

	}

	/**
	 * Picks the 1-based index of the configured gear ratio nearest to the given ratio, skipping
	 * ratios of 0; ratios 12, 9, 7.5 with input 8 give differences 4, 1 and 0.5, so it returns 3.
	 */
	public static int InsertedGear(double gear, int sessionID) {

		float[] gears = new float[6];
		gears = DanasDataStructure.getInstance().getSession(sessionID)
				.getSessionSettings().getGears();
		double diff = -1;
		int best = -1;
		for (int i = 0; i < gears.length; i++) {

			// Zero entries mark unused gears; if all entries are 0, best stays -1 and the method
			// returns 0.
			if (gears[i] != 0) {
				if (diff < 0) {
					diff = Math.abs(gear - gears[i]);
					best = i;
				} else {
					double dtmp = Math.abs(gear - gears[i]);
					// The strict comparison keeps the earlier gear when two are equally near.
					if (diff > dtmp) {
						diff = dtmp;
						best = i;
					}
				}
			}
		}

		return best + 1;

	}

	/**
	 * Uses the session's own channel name when the session exists, and the ValueType constant name
	 * otherwise.
	 */
	public static String getNomeCanale(int numCanale, int sessioneID) {

		DanasSession sess = DanasDataStructure.getInstance().getSession(
				sessioneID);
		if (sess != null) {

			return sess.getSessionSettings()
					.getNome(getValueType(numCanale));
		} else {
			return getValueType(numCanale).toString();
		}
	}

	/**
	 * Same as the overload above, but uses the default session.
	 */
	public static String getNomeCanale(int numCanale) {

		if (DanasDataStructure.getInstance().getDefaultSession() != null) {

			return DanasDataStructure.getInstance().getDefaultSession()
					.getSessionSettings().getNome(getValueType(numCanale));
		} else {
			return getValueType(numCanale).toString();
		}
	}

	/**
	 * Inverse of getPositionType: indices 0 to 65 are listed one by one, 66 to 193 are computed as
	 * CAN channels, 194 is DDS, and any index above 194 gives ANALOG1.
	 */
	public static ValueType getValueType(int index) {

		switch (index) {
		case 0:
			return ValueType.VEL_GPS;
		case 1:
			return ValueType.RPM;
		case 2:
			return ValueType.SPEED1;
		case 3:
			return ValueType.SPEED2;
		case 4:
			return ValueType.ANALOG1;
		case 5:
			return ValueType.ANALOG2;
		case 6:
			return ValueType.ANALOG3;
		case 7:
			return ValueType.ANALOG4;
		case 8:
			return ValueType.ANALOG5;
		case 9:
			return ValueType.ANALOG6;
		case 10:
			return ValueType.ANALOG7;
		case 11:
			return ValueType.ANALOG8;
		case 12:
			return ValueType.EXT1;
		case 13:
			return ValueType.EXT2;
		case 14:
			return ValueType.EXT3;
		case 15:
			return ValueType.EXT4;
		case 16:
			return ValueType.dVEL_GPS;
		case 17:
			return ValueType.dRPM;
		case 18:
			return ValueType.dSPEED1;
		case 19:
			return ValueType.dSPEED2;
		case 20:
			return ValueType.dANALOG1;
		case 21:
			return ValueType.dANALOG2;
		case 22:
			return ValueType.dANALOG3;
		case 23:
			return ValueType.dANALOG4;
		case 24:
			return ValueType.dANALOG5;
		case 25:
			return ValueType.dANALOG6;
		case 26:
			return ValueType.dANALOG7;
		case 27:
			return ValueType.dANALOG8;
		case 28:
			return ValueType.dEXT1;
		case 29:
			return ValueType.dEXT2;
		case 30:
			return ValueType.dEXT3;
		case 31:
			return ValueType.dEXT4;
		case 32:
			return ValueType.GEARS;
		case 33:
			return ValueType.R_GEARS;
		case 34:
			return ValueType.SIM1;
		case 35:
			return ValueType.SIM2;
		case 36:
			return ValueType.MULTI;
		case 37:
			return ValueType.MULTI2;
		case 38:
			return ValueType.MULTI3;
		case 39:
			return ValueType.MULTI4;
		case 40:
			return ValueType.MULTI5;
		case 41:
			return ValueType.MULTI6;
		case 42:
			return ValueType.MULTI7;
		case 43:
			return ValueType.MULTI8;
		case 44:
			return ValueType.MULTI9;
		case 45:
			return ValueType.MULTI10;
		case 46:
			return ValueType.ANGLE_GPS;
		case 47:
			return ValueType.ACC_LAT;
		case 48:
			return ValueType.ALTITUDE;
		case 49:
			return ValueType.DELAY;
		case 50:
			return ValueType.SLIP;
		case 51:
			return ValueType.MATH_1;
		case 52:
			return ValueType.MATH_2;
		case 53:
			return ValueType.MATH_3;
		case 54:
			return ValueType.MATH_4;
		case 55:
			return ValueType.MATH_5;
		case 56:
			return ValueType.MATH_6;
		case 57:
			return ValueType.MATH_7;
		case 58:
			return ValueType.MATH_8;
		case 59:
			return ValueType.MATH_9;
		case 60:
			return ValueType.MATH_10;
		case 61:
			return ValueType.HEART;
		case 62:
			return ValueType.P_ANT;
		case 63:
			return ValueType.T_ANT;
		case 64:
			return ValueType.P_POST;
		case 65:
			return ValueType.T_POST;

		case 194:
			return ValueType.DDS;

		default:
			// Eseguiamo parserizzazione automatica per l'intervallo
			// Canali CAN
			if (index < 194) {
				// Assumes the CAN constants are declared one after another from CAN1, so index 66
				// gives CAN1 and 193 gives CAN128; a negative index also reaches this line and
				// picks a constant by the same offset, or throws ArrayIndexOutOfBoundsException
				// when the offset is below zero.
				return ValueType.values()[ValueType.CAN1.ordinal() + index - 66];
			}

		}

		return ValueType.ANALOG1;
	}

	/**
	 * Inverse of getValueType, returning each type's channel index; any type not listed and
	 * outside the CAN range gives 0, the same index as VEL_GPS.
	 */
	public static int getPositionType(ValueType type) {

		int posizione = 0;

		switch (type) {

		case VEL_GPS:
			posizione = 0;
			break;
		case RPM:
			posizione = 1;
			break;
		case SPEED1:
			posizione = 2;
			break;
		case SPEED2:
			posizione = 3;
			break;
		case ANALOG1:
			posizione = 4;
			break;
		case ANALOG2:
			posizione = 5;
			break;
		case ANALOG3:
			posizione = 6;
			break;
		case ANALOG4:
			posizione = 7;
			break;
		case ANALOG5:
			posizione = 8;
			break;
		case ANALOG6:
			posizione = 9;
			break;
		case ANALOG7:
			posizione = 10;
			break;

		case ANALOG8:
			posizione = 11;
			break;

		case EXT1:
			posizione = 12;
			break;

		case EXT2:
			posizione = 13;
			break;

		case EXT3:
			posizione = 14;
			break;

		case EXT4:
			posizione = 15;
			break;

		case dVEL_GPS:
			posizione = 16;
			break;
		case dRPM:
			posizione = 17;
			break;
		case dSPEED1:
			posizione = 18;
			break;
		case dSPEED2:
			posizione = 19;
			break;
		case dANALOG1:
			posizione = 20;
			break;
		case dANALOG2:
			posizione = 21;
			break;
		case dANALOG3:
			posizione = 22;
			break;
		case dANALOG4:
			posizione = 23;
			break;
		case dANALOG5:
			posizione = 24;
			break;
		case dANALOG6:
			posizione = 25;
			break;
		case dANALOG7:
			posizione = 26;
			break;

		case dANALOG8:
			posizione = 27;
			break;

		case dEXT1:
			posizione = 28;
			break;

		case dEXT2:
			posizione = 29;
			break;

		case dEXT3:
			posizione = 30;
			break;

		case dEXT4:
			posizione = 31;
			break;

		case GEARS:
			posizione = 32;
			break;
		case R_GEARS:
			posizione = 33;
			break;
		case SIM1:
			posizione = 34;
			break;
		case SIM2:
			posizione = 35;
			break;

		case MULTI:
			posizione = 36;
			break;
		case MULTI2:
			posizione = 37;
			break;
		case MULTI3:
			posizione = 38;
			break;
		case MULTI4:
			posizione = 39;
			break;
		case MULTI5:
			posizione = 40;
			break;
		case MULTI6:
			posizione = 41;
			break;
		case MULTI7:
			posizione = 42;
			break;
		case MULTI8:
			posizione = 43;
			break;
		case MULTI9:
			posizione = 44;
			break;
		case MULTI10:
			posizione = 45;
			break;

		case ANGLE_GPS:
			posizione = 46;
			break;
		case ACC_LAT:
			posizione = 47;
			break;
		case ALTITUDE:
			posizione = 48;
			break;
		case DELAY:
			posizione = 49;
			break;
		case SLIP:
			posizione = 50;
			break;
		case MATH_1:
			posizione = 51;
			break;
		case MATH_2:
			posizione = 52;
			break;
		case MATH_3:
			posizione = 53;
			break;
		case MATH_4:
			posizione = 54;
			break;
		case MATH_5:
			posizione = 55;
			break;
		case MATH_6:
			posizione = 56;
			break;
		case MATH_7:
			posizione = 57;
			break;
		case MATH_8:
			posizione = 58;
			break;
		case MATH_9:
			posizione = 59;
			break;
		case MATH_10:
			posizione = 60;
			break;
		case HEART:
			posizione = 61;
			break;
		case P_ANT:
			posizione = 62;
			break;
		case T_ANT:
			posizione = 63;
			break;
		case P_POST:
			posizione = 64;
			break;
		case T_POST:
			posizione = 65;
			break;

		case DDS:
			posizione = 194;
			break;

		default:
			// Eseguiamo parserizzazione automatica per l'intervallo
			// Canali CAN
			if ((type.ordinal() >= ValueType.CAN1.ordinal())
					&& (type.ordinal() <= ValueType.CAN128.ordinal())) {
				// CAN1 to CAN128 map to 66 to 193, matching the offset that getValueType
				// subtracts.
				return type.ordinal() - ValueType.CAN1.ordinal() + 66;
			}
			break;
		}

		return posizione;

	}

	/**
	 * Turns a filter label into its list index 0 to 6; matching is exact and case-sensitive, and
	 * any unknown label gives 0, the same as "--".
	 */
	public static int getIndiceFiltro(String filtro) {

		if (filtro.equals("--")) {
			return 0;
		} else if (filtro.equals("20Hz")) {
			return 1;
		} else if (filtro.equals("10Hz")) {

			return 2;
		} else if (filtro.equals("7Hz")) {

			return 3;
		} else if (filtro.equals("5Hz")) {

			return 4;
		} else if (filtro.equals("2Hz")) {

			return 5;
		} else if (filtro.equals("1Hz")) {

			return 6;
		} else {

			return 0;
		}

	}
	
	/**
	 * Inverse of getIndiceFiltro; an index outside 0 to 6 gives "--".
	 */
	public static String getFiltroDaIndice(int indice){
		
		switch(indice){
			case 0:
				return "--";
			case 1:
				return "20Hz";
			case 2:
				return "10Hz";
			case 3:
				return "7Hz";
			case 4:
				return "5Hz";
			case 5: 
				return "2Hz";
			case 6:
				return "1Hz";
			default:
				return "--";
				
		}
	}

	/**
	 * Converts one stored raw sample into the value shown for its type, using the session's
	 * settings and the user's unit choices; types with no case and outside the CAN range, such as
	 * SIM1, SIM2 and DDS, come back unchanged.
	 */
	public static double GenericDataConverter(final double val,
			final ValueType type, DanasSession session) {
	
		
		// NaN is returned before the switch, so a missing sample is never converted and no session
		// lookup happens for it.
		if (Double.isNaN(val)) {
			// value is NaN, it returns a NaN
			return Double.NaN;
		}
		
		
		switch (type) {
		// GPS speed in knots goes to m/s, then km/h, then the user's speed unit.
		case VEL_GPS:
			return getVelocita(MpsToKph(nauticNodesToMetersPerSeconds(val)));

		case RPM:
			return doubleToRPM(val);

		case SPEED1:
			return getVelocita(doubleToVel1(val, session));

		case SPEED2:
			return getVelocita(doubleToVel2(val, session));

		// The session must not be null for any type whose conversion reads settings; the
		// pass-through types further down never touch it.
		case ANALOG1:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG1), session.getSessionSettings().getMassimo(
					ValueType.ANALOG1), false);

		case ANALOG2:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG2), session.getSessionSettings().getMassimo(
					ValueType.ANALOG2), false);

		case ANALOG3:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG3), session.getSessionSettings().getMassimo(
					ValueType.ANALOG3), false);

		case ANALOG4:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG4), session.getSessionSettings().getMassimo(
					ValueType.ANALOG4), false);

		case ANALOG5:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG5), session.getSessionSettings().getMassimo(
					ValueType.ANALOG5), false);

		case ANALOG6:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG6), session.getSessionSettings().getMassimo(
					ValueType.ANALOG6), false);

		case ANALOG7:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG7), session.getSessionSettings().getMassimo(
					ValueType.ANALOG7), false);

		case ANALOG8:
			return fitAnalog(val, session.getSessionSettings().getMinimo(
					ValueType.ANALOG8), session.getSessionSettings().getMassimo(
					ValueType.ANALOG8), false);

		case EXT1:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT1),
					session.getSessionSettings().getMassimo(ValueType.EXT1),
					false);

		case EXT2:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT2),
					session.getSessionSettings().getMassimo(ValueType.EXT2),
					false);

		case EXT3:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT3),
					session.getSessionSettings().getMassimo(ValueType.EXT3),
					false);

		case EXT4:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT4),
					session.getSessionSettings().getMassimo(ValueType.EXT4),
					false);

		case dVEL_GPS:

			// The knot value is converted to m/s and divided by 9.81, standard gravity, giving a
			// result in multiples of g.
			return nauticNodesToMetersPerSeconds(val) / 9.81;

		// These types are already stored in their display units and come back as given.
		case dRPM:
		case dSPEED1:
		case dSPEED2:
		case R_GEARS:
		case ANGLE_GPS:
		case ACC_LAT:
		case ALTITUDE:
		case DELAY:
		case SLIP:
		case MATH_1:
		case MATH_2:
		case MATH_3:
		case MATH_4:
		case MATH_5:
		case MATH_6:
		case MATH_7:
		case MATH_8:
		case MATH_9:
		case MATH_10:
		case HEART:
			return (val);

		// Each derivative channel uses its base channel's min and max with derivata true, so only
		// the span scaling is applied.
		case dANALOG1:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG1),
					session.getSessionSettings().getMassimo(ValueType.ANALOG1),
					true);

		case dANALOG2:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG2),
					session.getSessionSettings().getMassimo(ValueType.ANALOG2),
					true);

		case dANALOG3:
			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG3),
					session.getSessionSettings().getMassimo(ValueType.ANALOG3),
					true);

		case dANALOG4:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG4),
					session.getSessionSettings().getMassimo(ValueType.ANALOG4),
					true);

		case dANALOG5:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG5),
					session.getSessionSettings().getMassimo(ValueType.ANALOG5),
					true);

		case dANALOG6:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG6),
					session.getSessionSettings().getMassimo(ValueType.ANALOG6),
					true);

		case dANALOG7:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG7),
					session.getSessionSettings().getMassimo(ValueType.ANALOG7),
					true);

		case dANALOG8:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.ANALOG8),
					session.getSessionSettings().getMassimo(ValueType.ANALOG8),
					true);

		case dEXT1:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT1),
					session.getSessionSettings().getMassimo(ValueType.EXT1),
					true);

		case dEXT2:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT2),
					session.getSessionSettings().getMassimo(ValueType.EXT2),
					true);

		case dEXT3:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT3),
					session.getSessionSettings().getMassimo(ValueType.EXT3),
					true);

		case dEXT4:

			return fitAnalog(val,
					session.getSessionSettings().getMinimo(ValueType.EXT4),
					session.getSessionSettings().getMassimo(ValueType.EXT4),
					true);

		case GEARS:

			// GearRatio stores the ratio negated, so negating it again gives a positive ratio for
			// the nearest-gear match.
			return InsertedGear(-val, session.getSessionID());

		// The ten MULTI types pass their slot index 0 to 9, the session's vehicle type and the raw
		// value to the singleton.
		case MULTI:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(0,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI2:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(1,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI3:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(2,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI4:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(3,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI5:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(4,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI6:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(5,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI7:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(6,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI8:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(7,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI9:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(8,
							session.getSessionSettings().getTipoMoto(), val);
		case MULTI10:
			return DanasDataStructure
					.getInstance()
					.getValoreCanaleMulti(9,
							session.getSessionSettings().getTipoMoto(), val);
		// The front and rear pressure and temperature types map to TPMS indices 0 to 3: even
		// indices are pressures and odd indices are temperatures.
		case P_ANT:
			return getValoreTpms(val, 0);

		case T_ANT:
			return getValoreTpms(val, 1);

		case P_POST:
			return getValoreTpms(val, 2);

		case T_POST:
			return getValoreTpms(val, 3);

		default:
			// VERIFICA SE E' UN VALORE CAN
			if ((type.ordinal() >= ValueType.CAN1.ordinal())
					&& (type.ordinal() <= ValueType.CAN128.ordinal())) {

				// Each CAN channel is scaled with its own min and max, like an absolute analog
				// input.
				return fitAnalog(val,
						session.getSessionSettings().getMinimo(type), session
								.getSessionSettings().getMassimo(type), false);

			}

		}

		return val;

	}

	public static double GenericDataConverter(final double val,
			final ValueType type, int sessionID) {

		// The looked-up session is passed on as it is; if the ID is unknown it may be null, and
		// only the pass-through types then convert without using it.
		DanasSession sess = DanasDataStructure.getInstance().getSession(sessionID);
		return GenericDataConverter(val,type,sess);
	}

}
