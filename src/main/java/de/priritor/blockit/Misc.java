package de.priritor.blockit;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods.
 */
public class Misc {
	/**
	 * Both ends of the port range are included.
	 */
	static final int SERVERSOCKETS_START = 60000;
	static final int SERVERSOCKETS_END = 64999;
	static final int SERVERSOCKETS_TRIES = 100;

	/**
	 * Generator for all randomness.
	 *
	 */
	private static final Random randomGenerator;
	static {
		// One java.util.Random serves every helper here; its methods may be called from several
		// threads.
		randomGenerator = new Random();
	}

	/**
	 * Return a random bit-pattern-integer.
	 *
	 * @return a random integer
	 */
	public static int randomInt() {
		return randomGenerator.nextInt();
	}

	/**
	 * Generates a random float value.
	 * 
	 * @return random float value, between 0 (inclusive) and 1 (exclusive)
	 */
	public static float randomFloat() {
		return randomGenerator.nextFloat();
	}

	/**
	 * Returns a pseudorandom value between zero and n-1.
	 *
	 * @param n maximum return value (not inclusive)
	 * @return pseudorandom int value from 0 to n-1
	 */
	public static int randomInt(int n) {
		// n must be positive; Random.nextInt(n) throws IllegalArgumentException otherwise.
		return randomGenerator.nextInt(n);
	}

	/**
	 * Fill a byte[] with random bytes.
	 *
	 * @param b the byte[] to fill
	 */
	public static void nextRandomBytes(byte[] b) {
		randomGenerator.nextBytes(b);
	}

	/**
	 * Generate a random word.
	 * 
	 * @param minchars minimum length of the word
	 * @param maxchars maximum length of the word
	 * @param capitalize a boolean value indicating if the word should be start with a capital letter
	 * @return generated word
	 */
	public static String randomWord(int minchars, int maxchars, boolean capitalize) {
		StringBuilder sb = new StringBuilder(maxchars);
		int chars = minchars;
		if (maxchars > minchars) {
			// Masking the sign bit keeps % non-negative, so the length is never below minchars.
			chars += (randomGenerator.nextInt() & 0x7fffffff) % (maxchars - minchars);
		}
		for (; chars > 0; chars--) {
			// The same mask keeps the letter within 'a'..'z'.
			char c = (char) (((randomGenerator.nextInt() & 0x7fffffff) % 26) + 'a');
			if (capitalize) {
				c = Character.toUpperCase(c);
				// Only the first letter is capitalized.
				capitalize = false;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Removes leading whitespace from a string. Characters removed are those that
	 * <code>{@link Character#isWhitespace(char)}</code> considers whitespace.
	 * <p>
	 * <code>
	 * <pre>
	 *   assert("foo bar  ".equals(
	 *       removeLeadingWhitespace("  \t\nfoo bar  "))
	 * ;
	 * </pre>
	 * </code>
	 * 
	 * @param s given string
	 * @return string with whitespace cut off
	 * @see Character#isWhitespace(char)
	 */
	public static String removeLeadingWhitespace(String s) {
		int l = s.length();
		int i;
		for (i = 0; i < l; i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				break;
			}
		}
		// s itself is returned when nothing was removed. An all-whitespace string gives "".
		return i>0 ? s.substring(i) : s;
	}

	/**
	 * Removes trailing whitespace from a string. Characters removed are those that
	 * <code>{@link Character#isWhitespace(char)}</code>
	 * considers whitespace.
	 * <p>
	 * <code>
	 * <pre>
	 *   assert("  \t\n foo bar".equals(
	 *       removeTrailingWhitespace("  \t\n foo bar  "))
	 * ;
	 * </pre>
	 * </code>
	 *
	 * @param s given string
	 * @return string with whitespace cut off
	 * @see Character#isWhitespace(char)
	 */
	public static String removeTrailingWhitespace(String s) {
		int l = s.length();
		int i;
		for (i = l-1; i>=0; i--) {
			if (!Character.isWhitespace(s.charAt(i))) {
				break;
			}
		}
		// For an all-whitespace string i ends at -1, giving "".
		return i<l-1 ? s.substring(0,i+1) : s;
	}

	/**
	 * Removes whitespace from both ends of the string.
	 * @param s given string
	 * @return string with whitespace cut off
	 */
	public static String removeFramingWhitespace(String s) {
		return removeTrailingWhitespace(removeLeadingWhitespace(s));
	}

	/**
	 * Split a string into components separated by whitespace. Like the regex-based
	 * {@link #StringSplit(String,String) StringSplit} below, sequences of multiple whitespace are considered
	 * to be a single separator.
	 *
	 * @param s the string to split
	 * @param limit the maximum number of result strings
	 * @return a String[] containing the resulting parts
	 * @see #StringSplit(String, String)
	 * @see #StringSplitWhitespace(String)
	 */
	public static String[] StringSplitWhitespace(String s, int limit) {
		// Counts one part plus one per whitespace run that is followed by more text. Trailing
		// whitespace adds no part, so "a  b c " gives 3. Leading whitespace yields an empty first
		// part.
		int count = 1;
		int len = s.length();
		int pos=0;
		for (pos=0; pos<len; pos++) {
			if (Character.isWhitespace(s.charAt(pos))) {
				pos++;
				while (pos<len && Character.isWhitespace(s.charAt(pos))) {
					pos++;
				}
				if (pos<len) {
					count++;
				}
			}
		}
		// A limit of 0 means no limit. When the limit cuts, the last part keeps the rest including
		// inner whitespace: "a b  c" with limit 2 gives "a" and "b  c".
		if (limit!=0 && count>limit) {
			count = limit;
		}
		String[] result = new String[count];

		pos = 0;
		for (int i=0; i<count; i++) {
			int lastpos = pos;
			if (i==count-1) {
				// The last part only has its trailing whitespace trimmed. An empty string gives a
				// single empty part.
				for (pos=len-1; pos>lastpos && Character.isWhitespace(s.charAt(pos)); pos--)
				{}
				result[i] = s.substring(lastpos,pos+1);
			} else {
				while (pos<len && !Character.isWhitespace(s.charAt(pos))) {
					pos++;
				}
				result[i] = s.substring(lastpos, pos);
				while (pos<len && Character.isWhitespace(s.charAt(pos))) {
					pos++;
				}
			}
		}
		return result;
	}

	/**
	 * Split a string into components separated by whitespace. Like the regex-based
	 * {@link #StringSplit(String,String) StringSplit} below, sequences of multiple whitespace are considered
	 * to be a single separator.
	 *
	 * @param s the string to split
	 * @return a String[] containing the resulting parts
	 * @see #StringSplit(String, String)
	 * @see #StringSplitWhitespace(String, int)
	 */
	public static String[] StringSplitWhitespace(String s) {
		return StringSplitWhitespace(s, 0);
	}

	/**
	 * Splits a string into components at the given delimiters. Up to <code>limit</code> components are
	 * extracted; all except the last component can contain no further delimiters, but the remainder
	 * of the string is put into the last element of the result.
	 *
	 * @param s the string to split
	 * @param c the delimiter
	 * @param limit the maximum number of elements to extract
	 * @return a String[] of the extracted elements
	 */
	public static String[] StringSplit(String s, char c, int limit) {
		String[] result;
		int count = 1;

		// A null string gives a null array.
		if (s==null) {
			result = null;
		} else {
			int len = s.length();
			int pos=0;
			// Every delimiter counts, so empty parts are kept: "a,,b," gives "a", "", "b", "".
			for (pos=0; pos<len; pos++) {
				if (s.charAt(pos) == c) {
					count++;
				}
			}
			// A limit of 0 means no limit. "a,b,c" with limit 2 gives "a" and "b,c".
			if (limit!=0 && count>limit) {
				count = limit;
			}
			result = new String[count];

			pos = -1;	// of the delimiter
			for (int i=0; i<count; i++) {
				// Starting pos at -1 makes the first part begin at index 0.
				int lastpos = pos+1;
				if (i==count-1) {
					result[i] = s.substring(lastpos);
				} else {
					pos = s.indexOf(c, lastpos);
					result[i] = s.substring(lastpos, pos);
				}
			}
		}
		return result;
	}

	/**
	 * Splits a string into components at the given delimiters. (Literal version of this function without
	 * handling of <code>limit</code>.)
	 *
	 * @param s the string to split
	 * @param c the delimiter
	 * @return a String[] of the extracted elements
	 */
	public static String[] StringSplit(String s, char c) {
		return StringSplit(s, c, 0);
	}

	/**
	 * Splits a string into components at delimiters defined by a regular expression. Up to <code>limit</code>
	 * components are extracted, and a maximum of <code>limit</code>-1 components can contain further delimiters;
	 * any remaining parts of the string go into the last element.
	 *
	 * @param s the string to split
	 * @param limit the maximum number of elements to extract
	 * @return a String[] of the extracted elements
	 * @see String#split(String, int)
	 */
	public static String[] StringSplit(String s, String regex, int limit) {
		// The pattern is compiled on every call. With limit 0, Pattern.split drops trailing empty
		// strings, unlike the char version.
		return Pattern.compile(regex).split(s, limit);
	}

	/**
	 * Splits a string into components at delimiters defined by a regular expression. Unlimited
	 * version of {@link #StringSplit(String,String,int)}.
	 *
	 * @param s the string to split
	 * @return a String[] of the extracted elements
	 * @see String#split(String)
	 */
	public static String[] StringSplit(String s, String regex) {
		return StringSplit(s, regex, 0);
	}

	/**
	 * Replaces all linefeeds in a string with blanks, but will use only one blank when encountering a
	 * sequence of linefeeds.
	 *
	 * <pre>
	 *   assert("foo bar ".equals(
	 *       StringRemoveLinefeeds("\nfoo\n\n\nbar\n"))
	 * ;
	 * </pre>
	 *
	 * @param str the string to remove linefeeds from
	 * @return the result string
	 */
	public static String StringRemoveLinefeeds(String str) {
		if (str!=null) {
			int len = str.length();
			StringBuilder sb = new StringBuilder(len);
			int pos = 0;
			for (;;) {
				int lf = str.indexOf('\n', pos);
				if (lf<0) {
					sb.append(str.substring(pos));
					break;
				} else {
					sb.append(str.substring(pos, lf));
					// A blank is added only when the text before the linefeed run does not end in
					// whitespace, and never for a run at index 0. So "a \nb" gives "a b". A '\r'
					// is left alone: "a\r\nb" gives "a\rb".
					if (lf>0 && !Character.isWhitespace(str.charAt(lf-1))) {
						sb.append(' ');
					}
					while (lf<len && str.charAt(lf)=='\n') {
						lf++;
					}
					pos = lf;
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Remove html-tags from text. It is the caller's problem if their html-text contained less-than or more-than
	 * characters which weren't on a textual level.
	 *
	 * @param str the string to remove tags from
	 * @return the result string
	 */
	public static String StringRemoveHTMLTags(String str) {
		String result;
		if (str==null) {
			result = null;
		} else {
			int len = str.length();
			StringBuilder sb = new StringBuilder(len);
			int pos = 0;
			for (;;) {
				int tag = str.indexOf('<', pos);
				if (tag<0) {
					sb.append(str.substring(pos));
					break;
				}
				sb.append(str.substring(pos, tag));
				int tagend = str.indexOf('>', tag);
				// A '<' with no later '>' drops the rest of the string: "a<b" gives "a". A lone
				// '>' outside a tag is kept.
				if (tagend<0) {
					break;
				}
				pos = tagend+1;
			}
			result = sb.toString();
		}
		return result;
	}

	// --- number extraction ------------------------------------------------------------

	/**
	 * Extract an integer value from a string, starting at <code>offs</code>, discarding trailing garbage.
	 * Only characters before <code>eoffs</code> are taken into consideration.
	 *
	 * @param s the string to extract an number from
	 * @param offs the offset of the first important character
	 * @param eoffs the offset of the character after the last important
	 * @return the extracted value
	 */
	public static int extractInt(String s, int offs, int eoffs) {
		int result = 0;
		boolean neg = false;
		char c;

		// Null, an offset at or past the end, and text that does not start with a digit all give
		// 0, which cannot be told apart from "0". Example: "12ab" gives 12. Digits are accumulated
		// without a range check, so values beyond the int range wrap around.
		if (s!=null && s.length() > offs) {
			c = s.charAt(offs);
			if (c=='-') {
				neg = true;
				if (++offs < eoffs) {
					c = s.charAt(offs);
				}
			}
			while (offs < eoffs  &&  c>='0'  &&  c<='9') {
				result *= 10;
				result += c-'0';
				// When offs reaches eoffs, c keeps its last value; the loop test on offs ends the
				// scan.
				if (++offs < eoffs) {
					c = s.charAt(offs);
				}
			}
			if (neg) {
				result = -result;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Extract an integer value from a string, starting at <code>offs</code>, discarding trailing garbage.
	 * This is the literal version of <code>extractInt(String, int, int)</code> which will use the string's length.
	 *
	 * @param s the string to extract an number from
	 * @param offs the offset of the first important character
	 * @return the extracted value
	 */
	public static int extractInt(String s, int offs) {
		return extractInt(s, offs, s.length());
	}

	/**
	 * Extract an integer value from a string, starting at its beginning, discarding trailing garbage.
	 * This is the literal version of <code>extractInt(String, int)</code> which will start at index 0.
	 *
	 * @param s the string to extract an number from
	 * @return the extracted value
	 */
	public static int extractInt(String s) {
		return extractInt(s, 0);
	}

	/**
	 * Extract an integer value from an ascii-encoded byte array, starting at <code>toffs</code>.
	 *
	 * @param b the byte[] to extract an number from
	 * @param toffs the start offset
	 * @param epos the offset of the first not-interesting character
	 * @return the extracted value
	 */
	public static int extractInt(byte[] b, int toffs, int epos) {
		int result = 0;
		boolean neg = false;
		char c;

		// There is no null or bounds check: b[toffs] must exist.
		c = (char) b[toffs];
		if (c=='-') {
			neg = true;
			if (++toffs < epos) {
				c = (char) b[toffs];
			}
		}
		while (toffs<epos && c>='0' && c<='9') {
			result *= 10;
			result += c-'0';
			if (++toffs < epos) {
				c = (char) b[toffs];
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	/**
	 * Try to extract an integer number from a string in hexadecimal form. The parser stops at the first non-hexdigit.
	 *
	 * @param hex the string to parse as a hexadecimal number
	 * @return the resulting int value
	 */
	public static int extractIntFromHex(String hex) {
		int i = 0;
		int l = hex.length();
		// Parsing stops at the first non-hex digit. Shifting left keeps only the last eight
		// digits: "123456789" gives 0x23456789. An empty string gives 0.
		for (int p=0; p<l; p++) {
			byte b = unhex(hex.charAt(p));
			if (b<0) {
				break;
			}
			i = (i<<4) | b;
		}
		return i;
	}

	/**
	 * Extract a long value from a string, starting at its beginning, discarding trailing garbage.
	 *
	 * @param s the string to extract an number from
	 * @return the extracted value
	 */
	public static long extractLong(String s) {
		return extractLong(s, 0);
	}

	/**
	 * Extract a long value from a string, starting at <code>offs</code>, discarding trailing garbage.
	 *
	 * @param s the string to extract an number from
	 * @param offs the start offset in the string
	 * @return the extracted value
	 */
	public static long extractLong(String s, int offs) {
		return extractLong(s, offs, s.length());
	}

	/**
	 * Extract an long value from a string, starting at <code>offs</code>, discarding trailing garbage.
	 * Only characters before <code>len</code> are taken into consideration.
	 *
	 * @param s the string to extract an number from
	 * @param offs the start offset in the string
	 * @param len the first character not to handle
	 * @return the extracted value
	 */
	public static long extractLong(String s, int offs, int len) {
		long result = 0;
		boolean neg = false;
		char c;

		// Unlike extractInt(String, int, int) there is no null or length guard. s must have a
		// character at offs, so an empty string throws.
		c = s.charAt(offs);
		if (c=='-') {
			neg = true;
			if (++offs < len) {
				c = s.charAt(offs);
			}
		}
		while (offs<len && c>='0' && c<='9') {
			result *= 10;
			result += (c-'0');
			if (++offs < len) {
				c = s.charAt(offs);
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	/**
	 * Extract a long value from an ascii-encoded byte array, starting at <code>toffs</code>.
	 *
	 * @param b the byte[] to extract an number from
	 * @param toffs the start offset in the array
	 * @param len the first character not to handle
	 * @return the extracted value
	 */
	public static long extractLong(byte[] b, int toffs, int len) {
		long result = 0;
		boolean neg = false;
		char c;

		c = (char) b[toffs];
		if (c=='-') {
			neg = true;
			if (++toffs < len) {
				c = (char) b[toffs];
			}
		}
		while (toffs<len && c>='0' && c<='9') {
			result *= 10;
			result += (c-'0');
			if (++toffs < len) {
				c = (char) b[toffs];
			}
		}
		if (neg) {
			result = -result;
		}
		return result;
	}

	/**
	 * Extracts a float value from a string, starting at its beginning, discards trailing garbage.
	 *
	 * @param s the string to extract an number from
	 * @return the extracted value
	 */
	public static float extractFloat(String s) {
		return extractFloat(s, 0);
	}

	/**
	 * Extracts a float value from a string, discards trailing garbage.
	 *
	 * @param s the string to extract an number from
	 * @param offset the string start offset
	 * @return the extracted value
	 */
	public static float extractFloat(String s, int offset) {
		return extractFloat(s, offset, s.length());
	}

	/**
	 * Extracts a float value from a string, discards trailing garbage.
	 *
	 * @param s the string to extract an number from
	 * @param offset the string start offset
	 * @param len the position in the string to end handling
	 * @return the extracted value
	 */
	public static float extractFloat(String s, int offset, int len) {
		return (float)extractDouble(s,offset,len);
	}

	/**
	 * Extracts a double value from a string, starting at its beginning, discards trailing garbage.
	 *
	 * @param s the string to extract a double number from
	 * @return the extracted value
	 */
	public static double extractDouble(String s) {
		return extractDouble(s, 0);
	}

	/**
	 * Extracts a double value from a string, starting at <code>offset</code>, discards trailing garbage.
	 *
	 * @param s the string to extract an double number from
	 * @param offset the string start offset
	 * @return the extracted value
	 */
	public static double extractDouble(String s, int offset) {
		return extractDouble(s,offset,s.length());
	}

	/**
	 * Extracts a double value from a string, discards trailing garbage.
	 *
	 * @param s the string to extract an number from
	 * @param offset the string start offset
	 * @param len the position in the string to end handling
	 * @return the extracted value
	 */
	public static double extractDouble(String s, int offset, int len) {
		char c;
		int pos;
		boolean dot,exp,exps;

		// skip the whitespace
		for (; offset<len; offset++) {
			c = s.charAt(offset);
			// Only blanks and tabs count as leading whitespace here.
			if (!(c==' ' || c=='\t')) {
				break;
			}
		}
		// An empty or blank-only range gives 0.0.
		if (offset>=len) {
			return 0.0;
		}
		// skip possible sign
		pos = offset;
		c = s.charAt(pos);
		if (c=='-' || c=='+') {
			pos++;
		}

		dot=exp=exps=false;
		while (pos < len) {
			c = s.charAt(pos);
			if (c>='0' && c<='9') {
				pos++;
			} else if (c=='.' && !dot) {
				dot = true;
				pos++;
			} else if ((c=='e' || c=='E') && !exp) {
				exp = true;
				pos++;
			} else if ((c=='-' || c=='+') && exp && !exps) {
				exps = true;
				pos++;
			} else {
				break;
			}
		}
		// When the number spans the whole string from index 0, s itself is parsed without a
		// substring. If the first non-blank characters form no number, as in "x1" or "-",
		// Double.parseDouble throws NumberFormatException.
		return Double.parseDouble(offset!=0 || pos<s.length() ? s.substring(offset,pos) : s);
	}

	/**
	 * Extracts a boolean value from a string, starting at its beginning, discards trailing garbage.
	 *
	 * @param s the string to extract a boolean from
	 * @return the extracted value
	 */
	public static boolean extractBoolean(String s) {
		return extractBoolean(s,0);
	}

	/**
	 * Extracts a boolean value from a string, starting at offset, discards trailing garbage.
	 *
	 * @param s the string to extract a boolean from
	 * @param offset starting at offset
	 * @return the extracted value
	 */
	public static boolean extractBoolean(String s, int offset) {
		return extractBoolean(s,offset,s.length());
	}

	/**
	 * Extracts a boolean value from a string, starting at <code>offset</code>, discards trailing garbage.
	 *
	 * @param s the string to extract a boolean from
	 * @param offset starting at offset
	 * @param length extracting until length
	 * @return the extracted value
	 */
	public static boolean extractBoolean(String s, int offset, int length) {
		// An empty range (length <= offset) yields false.
		String str = length>offset ? (length<s.length() || offset!=0 ? s.substring(offset,length) : s) : "";
		// This is a case-sensitive substring test. "untrue" and "true!" give true; "TRUE" and
		// "yes" give false.
		return str.indexOf("true") >= 0;
	}

	// join several Strings to one, inserting a separator

	/**
	 * Joins several strings to one, inserting separators.
	 *
	 * @param sep separator string
	 * @param string strings to join
	 * @return resulting string
	 */
	public static String join(String sep, String[] string) {
		return join(sep,string,0);
	}

	/**
	 * Joins several strings to one, inserting separators.
	 *
	 * @param sep separator string
	 * @param string strings to join
	 * @param start join string starting at index 'start'
	 * @return resulting string
	 */
	public static String join(String sep, String[] string,int start) {
		String s;
		// A null array gives the text "(null)". A start at or past the end gives "".
		if (string==null) {
			s = "(null)";
		} else if (string.length<=start) {
			s = "";
		} else {
			int l=0;
			for (int i=start; i<string.length; i++) {
				l += string[i].length();
			}
			// Capacity estimate. Example: sep "," with {"ab","c"} gives 3 + 1 = 4. A sum past
			// Integer.MAX_VALUE turns negative and falls back to 16.
			l += sep.length()*(string.length-1-start);
			if (l<0) {
				l=16;
			}
			StringBuilder sb = new StringBuilder(l);
			for (int i=start; i<string.length; i++) {
				if (i>start) {
					sb.append(sep);
				}
				sb.append(string[i]);
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Joins several strings to one, inserting separators.
	 *
	 * @param sep separator strings for inserting
	 * @param v a list containing the strings to join
	 * @return resulting string
	 */
	public static String join(String sep, List<String> v) {
		int l;
		String s;

		if (v==null) {
			s = "(null)";
		} else if (v.isEmpty()) {
			s = "";
		} else {
			l=0;
			for (int i=0; i<v.size(); i++) {
				String _s = v.get(i);
				l += _s.length();
			}
			// Same capacity estimate as the array version, including the fallback to 16 for a
			// negative sum.
			l += sep.length()*(v.size()-1);
			if (l<0) {
				l=16;
			}
			StringBuilder sb = new StringBuilder(l);
			for (int i=0; i<v.size(); i++) {
				if (i>0) {
					sb.append(sep);
				}
				String _s = v.get(i);
				sb.append(_s);
			}
			s = sb.toString();
		}
		return s;
	}

	// count character occurrences

	/**
	 * Counts the occurrences of <code>needle</code> in <code>hay</code>.
	 *
	 * @param hay haystack - the string to search in
	 * @param needle needle - the char to search for
	 * @return number of occurrences
	 */
	public static int count(String hay, char needle) {
		int cnt;
		// A null string has no occurrences.
		if (hay==null) {
			cnt = 0;
		} else {
			cnt=0;
			int l=hay.length();
			for (int i=0; i<l; i++) {
				if (hay.charAt(i)==needle) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	/**
	 * Checks if the String contains non-ascii characters. Considers all characters below
	 * space (0x20) and above tilde (0x7e) non-ascii.
	 * @param s the string to check
	 * @return false if all characters are ascii. True otherwise.
	 */
	public static boolean containsNonASCII(String s) {
		boolean result;
		int l = s.length();
		for (int i=0; i<l; i++) {
			char c = s.charAt(i);
			// Tab, CR and LF also count, since only 0x20..0x7e pass. s must not be null.
			if (c<0x20 || c>0x7e) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Checks if a character is an latin alphabetic character from A to Z.
	 *
	 * @param c character to look at
	 * @return boolean
	 */
	public static boolean isASCIILetter(byte c) {
		return (c>='a' && c<='z') || (c>='A' && c<='Z');
	}

	// fold a String to several lines of same length

	/**
	 * Folds a String into several lines with length length.
	 *
	 * @param string the string to fold
	 * @param lineLen new line length
	 * @param indent indentation of folded lines
	 * @return result string
	 */
	public static String foldLines(
		String string,
		int lineLen,
		int indent
	) {
		int l = string.length();
		StringBuilder sb = new StringBuilder(l+32);
		int pos = 0;
		// lineLen must be positive, otherwise pos never advances. Example: ("abcdefg", 3, 2) gives
		// "abc", then a line separator and two blanks before "def", and the same again before "g".
		while (pos<l) {
			if (pos!=0) {
				sb.append(System.getProperty("line.separator"));
				for (int i=0; i<indent; i++) {
					sb.append(' ');
				}
			}
			sb.append(string.substring(pos, Math.min(pos+lineLen,l)));
			pos += lineLen;
		}
		return sb.toString();
	}

	// --- network related ----------------------------------------------------------------------

	/**
	 * Tests if a String <b>may</b> denote an IPv4address. The method is not strict, it only
	 * checks for four dot-separated groups of one to three digits.
	 * @param s String containing the address to check
	 * @return a flag indicating if the String appears to contain an IP address
	 */
	public static boolean looksLikeIP(String s) {
		boolean result = false;
		if (s!=null) {
			// A limit of 5 is enough to tell four parts from more. "1.2.3.4.5" and "1.2.3.4.x.y"
			// both give five parts and are rejected.
			String[] ip = StringSplit(s,'.',5);
			if (ip.length == 4) {
				for (int i=0; i<4; i++) {
					String x = ip[i];
					int l = x.length();
					// Empty groups fail here, so "1..2.3" is rejected.
					if (l<1 || l>3 || (l==3 && x.charAt(0)>'2')) {
						return result;
					}
					for (int j=0; j<l; j++) {
						char c = x.charAt(j);
						if (c<'0' || c>'9') {
							return result;
						}
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Extracts an int value from a dotted dezimal IP address.
	 * @param s the String containing the IP address
	 * @return extracted 32bit value
	 */
	public static int extractIP(String s) {
		if (s!=null) {
			int ip = 0;
			int pos = 0;
			int count = 4;
			int len = s.length();
			while (count>0 && pos<len) {
				int part = extractInt(s, pos, len);
				if (part<0 || part>255) {
					return 0;
				}
				ip = (ip<<8) | (part & 0xff);
				if (--count>0) {
					// Text after the number inside a group is skipped up to the next dot, so
					// "1a.2.3.4" gives 0x01020304.
					while (pos<len && s.charAt(pos)!='.') {
						pos++;
					}
					pos++;
				}
			}
			return ip;
		}
		return 0;
	}

	/**
	 * Converts an int value to an IP address in dotted dezimal form.
	 * @param i the int value
	 * @return the IP address
	 */
	public static String intToIP(int i) {
		StringBuilder sb = new StringBuilder(16);
		for (int idx=24; idx>=0; idx-=8) {
			int m = 0xff<<idx;
			int p = ((i&m)>>idx) & 0xff;
			sb.append(p);
			if (idx>0) {
				sb.append('.');
			}
		}
		return sb.toString();
	}

	/**
	 * Converts an IP address to an int value.
	 * @param ip
	 * @return int value of the address
	 */
	public static int IPToInt(String ip) {
		String[] x = StringSplit(ip,'.');
		// Anything but exactly four dot-separated parts, or a part outside 0..255, gives 0.
		if (x.length==4) {
			int value = 0;
			for (int i=0; i<4;i++) {
				value = value<<8;
				int d = extractInt(x[i]);
				if (d<0 || d>255) {
					return 0;
				}
				value |= d&0xff;
			}
			return value;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the netmask for a VLSM (like /24, /16).
	 * @param vlsm the VLSM to use
	 * @return the mask in dotted dezimal form
	 */
	public static String VLSMToMask(int vlsm) {
		String s;
		// A prefix length outside 0..32 gives null.
		if (vlsm<0 || vlsm>32) {
			s = null;
		} else {
			long ip = 0xffffffffL<<(32-vlsm) & 0xffffffffL;
			s = intToIP((int)ip);
		}
		return s;
	}

	/**
	 * Extracts up to 4 bytes from a dotted dezimal string. Can be used for IP addresses.
	 * @param string the string containing the dotted dezimal number
	 * @param toffs the offset in b
	 * @param b the array to put the extracted bytes into
	 * @return a flag indicating success
	 */
	public static boolean extractQuadrupel(String string, byte[] b, int toffs) {
		int pos;
		int part;
		boolean result;

		result = false;
		if (string!=null) {
			int count,len;
			for (pos=0,count=4,len=string.length(); count>0 && pos<len; toffs++) {
				part = extractInt(string,pos,len);
				// There is no range check; the low byte of each part is stored, so 256 becomes 0.
				// Bytes are written as they are parsed, so b may be partly filled when false is
				// returned.
				b[toffs] = (byte)part;
				if (--count>0) {
					while (pos<len && string.charAt(pos)!='.') {
						pos++;
					}
					pos++;
				}
			}
			// Succeeds only if four groups were read. "1.2.3" leaves count at 1.
			if (count==0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Converts an IP address in dotted dezimal form to a byte[].
	 * @param dotted the address in dotted dezimal form
	 * @return upon success the resulting byte array; <code>null</code> if invalid
	 */
	public static byte[] IPDottedToBytes(String dotted) {
		byte[] b;
		if (dotted==null) {
			b = null;
		} else {
			b = new byte[4];
			if (!extractQuadrupel(dotted,b,0)) {
				b = null;
			}
		}
		return b;
	}

	/**
	 * Converts an IP address in dotted dezimal form into a given byte array at <code>offset</code>.
	 * @param dotted the address in dotted dezimal form
	 * @param b the array to put the address into
	 * @param offset the start position in the array
	 * @return a flag indicating success
	 */
	public static boolean IPDottedToBytes(String dotted, byte[] b, int offset) {
		return dotted!=null && extractQuadrupel(dotted,b,offset);
	}

	/**
	 * Converts a byte[] to a dotted dezimal IP address.
	 * @param b the byte[] that should contain at least 4 bytes of the IP address
	 * @return the IP address in dotted dezimal form
	 */
	public static String IPBytesToDotted(byte[] b) {
		return IPBytesToDotted(b, 0);
	}

	/**
	 * Converts a byte[] to a dotted dezimal IP address at <code>offset</code>
	 * @param b the byte[] that should contain at least 4 bytes of the IP address
	 * @param offset the starting position in the array
	 * @return the IP address in dotted dezimal form, null if the array was too short
	 */
	public static String IPBytesToDotted(byte[] b, int offset) {
		String result;
		// Fewer than four bytes from offset give null.
		if (b.length-offset < 4) {
			result = null;
		} else {
			StringBuilder dotted = new StringBuilder(15);		// max possible length
			// Adding 256 and masking maps signed bytes to 0..255: (byte)0xC0 is -64 and prints as
			// 192.
			dotted.append((b[offset+0]+256)&0xff);
			dotted.append('.');
			dotted.append((b[offset+1]+256)&0xff);
			dotted.append('.');
			dotted.append((b[offset+2]+256)&0xff);
			dotted.append('.');
			dotted.append((b[offset+3]+256)&0xff);
			result = dotted.toString();
		}
		return result;
	}

	/**
	 * Converts an IP address represented by an int to a byte[].
	 * @param i the address in an integer
	 * @return the byte[] containing the address
	 */
	public static byte[] IPIntToBytes(int i) {
		int idx = 24;
		byte[] b = new byte[4];
		for (int j=0; idx>=0; idx-=8) {
			int m = 0xff<<idx;
			int p = ((i&m)>>idx) & 0xff;
			b[j++] = (byte) p;
		}
		return b;
	}

	/**
	 * Tries to tell if a string looks like a hostname.
	 * @param host the string to be tested
	 * @return true = it looks like a hostname; false = you can't belive in hostnames
	 */
	public static boolean looksLikeHostName(String host) {
		boolean result = false;

		// length is 255 octets max; labels are max 63
		if (host!=null && host.length()<=255) {
			String[] labels = StringSplit(host,'.');
			// A label is either one alphanumeric char, or alphanumerics with hyphens only inside.
			// "a-b" passes; "-ab" and "ab-" fail.
			Pattern labelPattern = Pattern.compile("[a-zA-Z0-9][-a-zA-Z0-9]*[a-zA-Z0-9]");
			Pattern singlePattern = Pattern.compile("[a-zA-Z0-9]");
			for (int i=0; i<labels.length; i++) {
				int l = labels[i].length();
				// An empty label, from ".." or a trailing dot, fails the length check.
				if (l<1 || l>63) {
					return result;
				}
				Matcher m = labelPattern.matcher(labels[i]);
				if (m.matches() || singlePattern.matcher(labels[i]).matches()) {
					// ok
				} else {
					return result;
				}
			}
			// TLD letters only
			Pattern lett = Pattern.compile("[a-zA-Z]*");
			// An all-digit last label fails, so dotted IPv4 addresses are not taken for host
			// names. Single-label names like "localhost" pass.
			Matcher m = lett.matcher(labels[labels.length-1]);
			if (m.matches()) {
				result = true;
			}
		}
		return result;
	}

	// --- long/int/short conversions ----------------------------------------------------

	/**
	 * Converts a long value to a byte[].
	 *
	 * @param l Long value to convert
	 * @return byte[]
	 */
	public static byte[] longToBytes(long l) {
		byte[] lb = new byte[8];
		longToBytes(l, lb, 0);
		return lb;
	}

	/**
	 * Converts a long value to network order (big endian) and writes it into the given array at <code>offset</code>.
	 * Needs 8 bytes at <code>b[offset...]</code>.
	 *
	 * @param l long value to convert
	 * @param b array to write the long value into
	 * @param offset offset position for the long value
	 */
	public static void longToBytes(long l, byte[] b, int offset) {
		b[offset+0] = (byte) ((l>>56)&0xff);
		b[offset+1] = (byte) ((l>>48)&0xff);
		b[offset+2] = (byte) ((l>>40)&0xff);
		b[offset+3] = (byte) ((l>>32)&0xff);
		b[offset+4] = (byte) ((l>>24)&0xff);
		b[offset+5] = (byte) ((l>>16)&0xff);
		b[offset+6] = (byte) ((l>> 8)&0xff);
		b[offset+7] = (byte)  (l     &0xff);
	}

	/**
	 * Converts a byte[] to a long value assuming network order (big endian).
	 * Needs 8 bytes at <code>b[offset...]</code>.
	 *
	 * @param b byte[] containing the long value in network order
	 * @return long value
	 */
	public static long bytesToLong(byte[] b) {
		return bytesToLong(b, 0);
	}

	/**
	 * Converts a byte[] to a long value assuming network order (big endian) starting at <code>offset</code>.
	 *
	 * @param b byte[] containing the long value in network order
	 * @param offset position for the long value
	 * @return long value
	 */
	public static long bytesToLong(byte[] b, int offset) {
		// Each byte is masked with 0xffL before shifting. A sign-extended byte would set all
		// higher bits, so without the mask 0x80 in the last position would make the whole value
		// negative.
		return	(b[offset+0]&0xffL)<<56 |
			(b[offset+1]&0xffL)<<48 |
			(b[offset+2]&0xffL)<<40 |
			(b[offset+3]&0xffL)<<32 |
			(b[offset+4]&0xffL)<<24	|
			(b[offset+5]&0xffL)<<16	|
			(b[offset+6]&0xffL)<<8	|
			 b[offset+7]&0xffL;
	}

	/**
	 * Converts an int value to a byte[] in network order (big endian).
	 *
	 * @param integer Integer value
	 * @return result byte[]
	 */
	public static byte[] intToBytes(int integer) {
		byte[] b = {
			(byte)((integer>>24)&0xff), (byte)((integer>>16)&0xff),
			(byte)((integer>>8)&0xff),  (byte)( integer&0xff)
		};
		return b;
	}

	/**
	 * Converts an int value to a byte[] in network order (big endian) at <code>offset</code>.
	 *
	 * @param integer int Value
	 * @param b byte[]
	 * @param offset
	 */
	public static void intToBytes(int integer, byte[] b, int offset) {
		b[offset+0] =(byte)((integer>>24)&0xff);
		b[offset+1] =(byte)((integer>>16)&0xff);
		b[offset+2] =(byte)((integer>>8)&0xff);
		b[offset+3] =(byte)(integer&0xff);
		return;
	}

	/**
	 * Converts a byte[] in network order (big endian) to an integer.
	 *
	 * @param b byte[] to convert
	 * @return int value
	 */
	public static int bytesToInt(byte[] b) {
		return bytesToInt(b, 0);
	}

	/**
	 * Converts a byte[] in network order (big endian) to an integer starting at <code>offset</code>.
	 *
	 * @param b byte[] to convert
	 * @param offset position
	 * @return int value
	 */
	public static int bytesToInt(byte[] b, int offset) {
		// The & 0xff stops sign extension from spilling into the higher bytes, e.g. for
		// {0x00,0x00,0x00,(byte)0x80} the result is 128, not -128.
		return ((b[offset+0]&0xff)<<24) |
			   ((b[offset+1]&0xff)<<16) |
			   ((b[offset+2]&0xff)<<8)  |
			   ((b[offset+3]&0xff));
	}

	/**
	 * Converts a short value to a byte[] in network order (big endian).
	 *
	 * @param s short value to convert
	 * @return resulting byte[] value
	 */
	public static byte[] shortToBytes(short s) {
		byte[] b = { (byte)((s>>8)&0xff), (byte)(s&0xff) };
		return b;
	}

	/**
	 * Converts a short value to a byte[] in network order (big endian) at <code>offset<code>.
	 *
	 * @param s short value to convert
	 * @param b byte[] to put result into
	 * @param offset offset position for short value
	 */
	public static void shortToBytes(short s, byte[] b, int offset) {
		b[offset+0] = (byte)((s>>8)&0xff);
		b[offset+1] = (byte)(s&0xff);
		return;
	}

	/**
	 * Converts a byte[] in network order (big endian) to a short value.
	 *
	 * @param b byte[] to convert
	 * @return short value
	 */
	public static short bytesToShort(byte[] b) {
		return bytesToShort(b, 0);
	}

	/**
	 * Converts a byte[] in network order (big endian) to a short value starting at <code>offset</code>.
	 *
	 * @param b byte[] to convert
	 * @param offset position for conversion
	 * @return short value
	 */
	public static short bytesToShort(byte[] b, int offset) {
		// The masks keep a negative low byte from setting the high byte: {0x01,(byte)0xff} gives
		// 0x01ff.
		return (short)
			( (((short)b[offset+0])&0xff)<<8	|
			  (((short)b[offset+1])&0xff)		);
	}

	// --- formatting for display --------------------------------------------------------

	/**
	 * Formats a double value for display. Will return a string of the requested length, or as long
	 * as possible, without digits after the decimal point.
	 * @param number the double value to format
	 * @param size the requested length
	 * @param decimals the number of decimals
	 * @return formatted string
	 */
	public static String numberformatter(double number, int size, int decimals) {
		int dpos,ta;
		String s = Double.toString(number);
		dpos = s.indexOf('.');
		if (dpos>=0  &&  decimals>0  &&  dpos+decimals<s.length()) {
			s = s.substring(0,dpos+decimals+1);
		}
		if (size>0 && s.length()>size) {
			ta = size;
			// The integer digits are never cut: 12345.678 with size 3 stays "12345".
			if (ta < dpos) {
				ta = dpos;
			}
			s = s.substring(0,ta);
		}
		return s;
	}

	/**
	 * Formats a string to exactly <code>size</code> characters. Cut or space-padded.
	 *
	 * @param string the string to format
	 * @param size the target string length
	 * @return formatted string
	 */
	public static String stringformatter(String string, int size) {
		// A null string is shown as "(null)". ("abc", 5) gives "abc  "; ("abcdef", 3) gives "abc".
		String out = string==null ? "(null)" : string;
		if (out.length()>size) {
			out = out.substring(0,size);
		} else if (out.length()<size) {
			StringBuilder sb = new StringBuilder(size);
			for (sb.append(out); sb.length()<size; ) {
				sb.append(' ');
			}
			out = sb.toString();
		}
		return out;
	}

	/**
	 * Formats a double value to a Strings of fixed length, rounded to the given number of digits after
	 * the decimal point.
	 * @param f value to format
	 * @param len length of the target string
	 * @param prec number of digits after the decimal point
	 * @return formatted string
	 */
	public static String floatformatter(double f, int len, int prec) {
		StringBuilder sb;
		String s;
		long l;
		int i;
		int pp=1;

		if (prec>0) {
			pp = 10;
		}
		for (i=prec-1; i>0; i--) {
			pp *= 10;
		}
		// pp is 10^prec, and Math.round rounds halves up, negative values too. Example: 3.14159
		// with prec 2 gives 314, printed "3.14", and with len 6 " 3.14"; -3.14159 gives "-3.14".
		// No trailing zeros are added: 2.5 with prec 2 prints "2.5".
		l = Math.round(pp * f);
		s = (Double.valueOf(l / (double)pp)).toString();
		sb = new StringBuilder(s);
		while (sb.length()<len) {
			sb.insert(0,' ');
		}
		// A result longer than len is cut on the right, so the last digits go first.
		if (sb.length()>len) {
			sb.setLength(len);
		}
		return sb.toString();
	}

	// --- for debug ------------------------------------------------------------------------

	/**
	 * Dumps the contents of a byte array bytewise to stdout, 24 bytes per line.
	 *
	 * @param ident
	 * @param data the array to dump
	 */
	public static void hexdump(String ident, byte[] data) {
		hexdump(ident, data, data!=null ? data.length : 0);
	}

	/**
	 * Dumps the contents of a byte array bytewise to stdout, 24 bytes per line.
	 *
	 * @param ident
	 * @param data the array to dump
	 * @param length the length to print
	 */
	public static void hexdump(String ident, byte[] data, int length) {
		hexdump(ident, data, 0, length);
	}

	/**
	 * Dumps the contents of a byte array bytewise to stdout, 24 bytes per line.
	 *
	 * @param ident
	 * @param data the array to dump
	 * @param offset the start offset into data
	 * @param length the length to print
	 */
	public static synchronized void hexdump(String ident, byte[] data, int offset, int length) {
		int i;

		// The method is synchronized, so lines from concurrent hexdump calls do not interleave.
		// Other writes to System.out are not held off.
		if (ident!=null) {
			System.out.println("-- "+ident);
		}
		if (data==null) {
			System.out.println("no data");
		} else {
			StringBuilder sb = new StringBuilder(128);
			for (i=0; i<length; i+=24) {
				// The address column shows i, counted from offset, not the array index. The last
				// line ends at offset+length.
				appendHexDumpLine(sb, data, i, offset+i, i+24 < length ? offset+i+24 : offset+length, null);
				System.out.print(sb.toString());
				sb.setLength(0);
			}
			System.out.flush();
		}
	}

	/**
	 * Translation table for hex digits.
	 */
	static char[] hexchar = {
		'0','1','2','3',
		'4','5','6','7',
		'8','9','a','b',
		'c','d','e','f'
	};

	/**
	 * Append eight hex chars ("0123456789abcdef") for an int.
	 *
	 * @param sb the StringBuilder to append to
	 * @param b
	 */
	public static void appendHexInt(StringBuilder sb, int b) {
		// Each short cast keeps 16 bits, the high half first.
		appendHexShort(sb, (short)(b>>16));
		appendHexShort(sb, (short)(b&0xffff));
	}

	/**
	 * Append four hex chars ("0123456789abcdef") for a short. Used by appendHexDumpLine.
	 *
	 * @param sb the StringBuilder to append to
	 * @param b
	 */
	public static void appendHexShort(StringBuilder sb, short b) {
		appendHexByte(sb, (byte)(b>>8));
		appendHexByte(sb, (byte)(b&0xff));
	}

	/**
	 * Append two hex chars ("0123456789abcdef") for a byte. Used by appendHexDumpLine.
	 *
	 * @param sb the StringBuilder to append to
	 * @param b
	 */
	public static void appendHexByte(StringBuilder sb, byte b) {
		// A byte sign-extends when shifted, so the high nibble needs the mask. (byte)0xa5 >> 4 is
		// -6, which masked is 10 and prints as 'a'.
		sb.append(hexchar[(b>>4)&0x0f]);
		sb.append(hexchar[b&0x0f]);
	}

	/**
	 * Appends the hexdump of a buffer to a StringBuilder.
	 *
	 * @param sb the StringBuilder to add the result to
	 * @param data the buffer to dump
	 * @param prefix an optional prefix for every line, used f.ex. for indentation
	 */
	public static void appendHexDump(StringBuilder sb, byte[] data, String prefix) {
		appendHexDump(sb, data, 0, data!=null ? data.length : 0, prefix);
	}

	/**
	 * Appends the hexdump of <code>length</code> bytes of a buffer,
	 * starting at <code>offset</code>, to a StringBuilder.
	 *
	 * @param sb the StringBuilder to add the result to
	 * @param data the buffer to dump
	 * @param offset the start offset into data
	 * @param length the maximum number of bytes to dump
	 * @param prefix an optional prefix for every line, used f.ex. for indentation
	 */
	public static void appendHexDump(StringBuilder sb, byte[] data, int offset, int length, String prefix) {
		int i;

		if (data==null) {
			sb.append("(null)\n");
		} else {
			for (i=0; i<length; i+=24) {
				appendHexDumpLine(sb, data, i, offset+i, i+24 < length ? offset+i+24 : offset+length, prefix);
			}
		}
	}

	/**
	 * Appends the hexdump of a buffer to a StringBuilder.
	 *
	 * @param sb the StringBuilder to add the result to
	 * @param data the buffer to dump
	 * @param offset the start offset into data
	 * @param length the maximum number of bytes to dump
	 */
	public static void appendHexString(StringBuilder sb, byte[] data, int offset, int length) {
		if (data==null) {
			sb.append("(null)");
		} else {
			for (int i=offset; i<offset+length; i++) {
				appendHexByte(sb, data[i]);
			}
		}
	}

	/**
	 * Used by {@link #appendHexDump} and {@link #hexdump}. Appends one line of up to 24 bytes to a StringBuilder, ended by '\n'.
	 *
	 * @param sb the StringBuilder to add the result to
	 * @param data the buffer to dump
	 * @param where index into the output buffer, used only to display the address
	 * @param start start of data to be dumped, in data array
	 * @param end end of data to be dumped, in data array
	 * @param prefix an optional prefix for the line
	 */
	static void appendHexDumpLine(StringBuilder sb, byte[] data, int where, int start, int end, String prefix) {
		int i;

		if (prefix!=null) {
			sb.append(prefix);
		}
		// Only the low 16 bits of where are printed, so addresses repeat after 65536 bytes.
		appendHexShort(sb, (short)(where&0xffff));
		for (i=0; i<24; i++) {
			// Groups of eight bytes are separated by a blank. Missing bytes are padded with two
			// blanks each, so the character column of a short last line stays aligned.
			if (i%8==0) {
				sb.append(' ');
			}
			if (i+start < end) {
				byte b = data[i+start];
				appendHexByte(sb, b);
			} else {
				sb.append(' ');
				sb.append(' ');
			}
		}
		sb.append(' ');
		for (i=0; i<24; i++) {
			if (i+start < end) {
				// Bytes from 0x80 sign-extend to chars 0xff80 and up, which fail the test and
				// print as '.'.
				char b = (char)data[i+start];
				if (b<0x20 || b>0x7e) {
					sb.append('.');
				} else {
					sb.append(b);
				}
			}
		}
		sb.append('\n');
	}

	// --- string to bytes to conversions, byte array manipulation etc. ---------------------

	/**
	 * Create a nibble from a hex-character
	 * @param ch character '0'-'f'
	 * @return resulting nibble, -1 if ch is no hex digit
	 */
	public static byte unhex(char ch) {
		int b;

		if (ch>='0' && ch<='9') {
			// The digits '0'..'9' are 0x30..0x39, so their low nibble already is the value.
			b = ch & 0xf;
		} else if (ch>='A' && ch<='F') {
			b = ((ch - 'A') + 10) & 0xf;
		} else if (ch>='a' && ch<='f') {
			b = ((ch - 'a') + 10) & 0xf;
		} else {
			b = -1;
		}
		return (byte) b;
	}

	/**
	 * Creates a byte from two two hex-character
	 *
	 * @param hi most significant char
	 * @param lo least significant char
	 * @return resulting byte
	 */
	public static byte unhex(char hi, char lo) {
		// unhex(char) returns -1 for a non-hex digit, which sets every bit in the OR. Any bad
		// digit therefore gives (byte)0xff rather than an error.
		return (byte) ((unhex(hi)<<4) | unhex(lo));
	}

	/**
	 * Create a byte[] from an hex-string. String length needs bo be even.
	 *
	 * @param hex the string with the given bytes in hex
	 * @return resulting byte array
	 */
	public static byte[] unhexString(String hex) {
		byte[] b;
		int len;

		// An odd trailing character is ignored: "abc" yields the single byte 0xab.
		len = hex.length()/2;
		b = new byte[len];
		for (int i=0; i<len; i++) {
			b[i] = unhex(hex.charAt(i*2),hex.charAt(i*2+1));
		}
		return b;
	}

	/**
	 * Short to hex-String
	 * @param b
	 * @return hexadecimal representation of b
	 */
	public static String hex(short b) {
		StringBuilder sb = new StringBuilder(8);
		appendHexByte(sb,(byte)(b>>8));
		appendHexByte(sb,(byte)b);
		return sb.toString();
	}

	/**
	 * Int to hex-String
	 * @param b
	 * @return hexadecimal representation of b
	 */
	public static String hex(int b) {
		StringBuilder sb = new StringBuilder(8);
		appendHexByte(sb,(byte)(b>>24));
		appendHexByte(sb,(byte)(b>>16));
		appendHexByte(sb,(byte)(b>>8));
		appendHexByte(sb,(byte)b);
		return sb.toString();
	}

	/**
	 * Long to hex-String
	 * @param b long value
	 * @return hexadecimal representation of b
	 */
	public static String hex(long b) {
		StringBuilder sb = new StringBuilder(8);
		appendHexByte(sb,(byte)(b>>56));
		appendHexByte(sb,(byte)(b>>48));
		appendHexByte(sb,(byte)(b>>40));
		appendHexByte(sb,(byte)(b>>32));
		appendHexByte(sb,(byte)(b>>24));
		appendHexByte(sb,(byte)(b>>16));
		appendHexByte(sb,(byte)(b>>8));
		appendHexByte(sb,(byte)b);
		return sb.toString();
	}

	/**
	 * Byte to hex-String
	 * @param b byte
	 * @return hexadecimal representation of b
	 */
	public static String hex(byte b) {
		StringBuilder sb = new StringBuilder(2);
		appendHexByte(sb,b);
		return sb.toString();
	}

	/**
	 * byte[] to hex-String
	 * @param b the byte[] to print
	 * @return hexadecimal representation of b
	 */
	public static String hex(byte[] b) {
		return hex(b, b.length);
	}

	/**
	 * byte[] to hex-String
	 * @param b the byte[] to print
	 * @param length number of bytes
	 * @return hexadecimal representation of b
	 */
	public static String hex(byte[] b, int length) {
		return hex(b, 0, length);
	}

	/**
	 * byte[] to hex-String
	 * @param b the byte[] to print
	 * @param offset the offset to start with
	 * @param length number of bytes
	 * @return hexadecimal string representation of b
	 */
	public static String hex(byte[] b, int offset, int length) {
		int i;
		// Two hex chars per byte.
		StringBuilder result = new StringBuilder(length*2);

		for (i=0; i<length; i++) {
			result.append(hex(b[i+offset]));
		}
		return result.toString();
	}

	/**
	 * Find index of needle in haystack
	 * @param hay the array to search in
	 * @param hayend end of the array to search in
	 * @param needle the array to search for
	 * @return offset in hay-array
	 */
	public static int find_bytes(byte[] hay, int haystart, int hayend, byte[] needle) {
		return find_bytes(hay, haystart, hayend, needle, needle.length);
	}

	/**
	 * Find index of needle in haystack
	 * @param hay the array to search in
	 * @param hayend end of the array to search in
	 * @param needle the array to search for
	 * @param ignorecase boolean ignore lower and uppercase
	 * @return offset in hay-array
	 */
	public static int find_bytes(byte[] hay, int haystart, int hayend, byte[] needle, boolean ignorecase) {
		return find_bytes(hay, haystart, hayend, needle, needle.length, ignorecase);
	}

	/**
	 * Find index of needle (using the first <tt>needlelen</tt> bytes of <tt>needle</tt>) in haystack
	 * @param hay the array to search in
	 * @param hayend end of the array to search in
	 * @param needle the array to search for
	 * @param needlelen number of bytes in the array to search
	 * @return offset in hay-array
	 */
	public static int find_bytes(byte[] hay, int haystart, int hayend, byte[] needle, int needlelen) {
		return find_bytes(hay, haystart, hayend, needle, 0, needlelen);
	}

	/**
	 * Find index of needle (using the first <tt>needlelen</tt> bytes of <tt>needle</tt>) in haystack,
	 * optionally ignoring upper and lowercase
	 *
	 * @param hay the array to search in
	 * @param hayend end of the array to search in
	 * @param needle the array to search for
	 * @param needlelen the number of bytes in the array to search
	 * @param ignorecase
	 * @return offset in hay-array
	 */
	public static int find_bytes(byte[] hay, int haystart, int hayend, byte[] needle, int needlelen, boolean ignorecase) {
		return find_bytes(hay, haystart, hayend, needle, 0, needlelen, ignorecase);
	}

	/**
	 * Only ASCII 'A'..'Z' are folded; all other bytes pass unchanged.
	 */
	private static byte lc(byte b) {
		return  (byte)( (b>='A' && b<='Z') ? b + ('a'-'A') : b);
	}

	/**
	 * Find index of needle (using the bytes from <tt>needlestart</tt> to <tt>needleend</tt>) in haystack
	 *
	 * @param hay the array to search in
	 * @param hayend end of the array to search in
	 * @param needle needlearray the array to search for
	 * @return offset in hay-array
	 */
	public static int find_bytes(byte[] hay, int haystart, int hayend, byte[] needle, int needlestart, int needleend) {
		return find_bytes(hay, haystart, hayend, needle, needlestart, needleend, false);
	}

	/**
	 * Find index of needle (using the bytes from <tt>needlestart</tt> to <tt>needleend</tt>) in haystack,
	 * optionally ignoring upper and lowercase. When ignoring case, the needle is expected in lowercase.
	 *
	 * @param hay the array to search in
	 * @param hayend end of the array to search in
	 * @param needle the array to search for
	 * @param ignorecase boolean
	 * @return offset in hay-array
	 */
	public static int find_bytes(byte[] hay, int haystart, int hayend, byte[] needle, int needlestart, int needleend, boolean ignorecase) {
		int hp,np;					// pointer into hay and needle
		int i;
		int pos = -1;
		int hpstart;
		// This is the last start position that leaves room for the whole needle. With hayend 10
		// and a 3-byte needle, i is 8, and starts 0 to 7 are tried.
		i=hayend-(needleend-needlestart-1);
		for(hp=haystart; hp<i; hp=hpstart+1) {
			// hp advances inside the match loop, so the start is saved; after a mismatch the
			// search resumes one byte after it.
			hpstart = hp;
			for (np=needlestart; np<needleend; hp++,np++) {
				// Only the hay bytes are lowercased, so with ignorecase the needle must already be
				// lowercase ASCII.
				if ( ignorecase && !(lc(hay[hp])==needle[np])) break;
				if (!ignorecase && !(hay[hp]==needle[np])) break;	// increment hp in for-loop if bytes are equal
			}
			// An empty needle range matches at once, returning haystart whenever haystart <=
			// hayend. Otherwise -1 means no match.
			if (np==needleend) {
				pos = hpstart;
				break;
			}
		}
		return pos;
	}

	/**
	 * Match two arrays for their length.
	 *
	 * @param match match
	 * @param array array
	 * @param length length
	 * @return true on match
	 */
	public static boolean match_bytes(byte[] match, byte[] array, int length) {
		boolean result;

		result = false;
		// Only the first length bytes are compared. If either array is shorter, the index
		// exception is caught and false returned. A length of 0 gives true.
		try { // no need to test for array lengths, we catch it :-)
			for (int i=0; i<length; i++) {
				if (match[i]!=array[i]) {
					return result;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return result;
		}
		result = true;
		return result;
	}

	/**
	 * Match two arrays for their full length.
	 *
	 * @param match match
	 * @param array array
	 * @return true on match
	 */
	public static boolean match_bytes(byte[] match, byte[] array) {
		return match_bytes(match, array, match.length);
	}

	private static final HashMap<String, byte[]> hex2byte_cache = new HashMap<>();

	/**
	 * Convert a hex string to a byte. The string's length needs to be even.
	 *
	 * @param hex string to convert
	 * @return byte[]
	 * @throws IllegalArgumentException if string contains uneven characters
	 */
	public static byte[] hex2byte(String hex) throws IllegalArgumentException {
		byte[] b;
		if (hex == null) {
			b = null;
		} else {
			int l = hex.length();
			// Throws IllegalArgumentException for an odd length. A null string gives null.
			if ((l & 1) != 0) {
				throw new IllegalArgumentException("string length needs to be an even numer");
			}
			b = new byte[l / 2];
			for (int i = 0,j = 0; i < l; i += 2,j++) {
				char c1 = hex.charAt(i);
				char c2 = hex.charAt(i + 1);
				b[j] = unhex(c1, c2);
			}
		}
		return b;
	}

	/**
	 * Checks if there is a match between a byte[] and a hexadecimal string representation.
	 *
	 * @param b byte[] to compare hex against
	 * @param hex string hexadecimal representation to compare b against
	 * @return true on success, otherwise false
	 */
	public static boolean hexMatchByte(byte[] b, String hex) {
		boolean result;
		byte[] bhex;
		// Decoded patterns are cached per string under the map's lock, and entries are never
		// removed. An odd-length string throws IllegalArgumentException before anything is cached.
		synchronized (hex2byte_cache) {
			bhex = hex2byte_cache.get(hex);
			if (bhex == null) {
				bhex = hex2byte(hex);
				hex2byte_cache.put(hex, bhex);
			}
		}
		int bhex_len = bhex.length;
		int i;
		result = false;
		// This is a prefix test; b may be longer than the pattern. "01ff" matches
		// {0x01,(byte)0xff,0x00}, while a shorter b gives false.
		if (bhex_len <= b.length) {
			for (i = 0; i < bhex_len; i++) {
				if (bhex[i] != b[i]) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	// --- server socket -----------------------------------------------------------------

	/**
	 * Tries to open a server socket on a random port between SERVERSOCKETS_START and SERVERSOCKETS_END.
	 * @param ia the InetAddress to listen on
	 * @param queue the length of the request queue
	 * @return a ServerSocket, or null if none could be opened
	 */
	public static ServerSocket getServerSocket(InetAddress ia, int queue) {
		int tries = SERVERSOCKETS_TRIES;
		ServerSocket ss = null;
		while (tries-->0) {
			// pick a new random port for every attempt
			int port = randomInt(SERVERSOCKETS_END-SERVERSOCKETS_START+1)+SERVERSOCKETS_START;
			try {
				ss = new ServerSocket(port, queue, ia);
				return ss;
			} catch (IOException e) {
				continue;
			}
		}
		return ss;
	}

	// --------------------------------------------------------------------------

	/**
	 * Removes all percent escapes from a string. For example converts <code>"ab%3dc%5d%7B"</code> to
	 * <code>"ab=c]{"</code>.
	 *
	 * @param src the string to unescape
	 * @return the unescaped string, or null if an escape sequence is incomplete
	 */
	public static String removeURLPercentEscapes(String src) {
		int i,len;

		len = src.length();
		StringBuilder sb = new StringBuilder(len);
		i=0;
		for (i=0; i<len; ) {
			char c = src.charAt(i++);
			if (c=='%') {
				// An escape with fewer than two characters after '%' returns null: "ab%3" gives
				// null.
				if (len-i<2) {
					return null;
				}
				char c1 = src.charAt(i++);
				char c2 = src.charAt(i++);
				// Non-hex digits are not rejected here. unhex(char, char) then yields (byte)0xff,
				// so "%zz" becomes U+00FF.
				byte x = unhex(c1,c2);
				// The mask keeps bytes from 0x80 upward in 0x80..0xff instead of 0xff80 and up.
				// Each escape becomes one char with no UTF-8 decoding, so "%c3%a4" gives U+00C3
				// followed by U+00A4. A '+' is copied unchanged.
				sb.append((char)(((char)x)&0xff));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// --------------------------------------------------------------------------

	/**
	 * Tries to detect IPv6 notation of addresses in <tt>addr</tt>;
	 * may generate false hits nd misses. Should work for most simple cases.
	 * @param	addr	
	 * 			string to check for IPv6 notation
	 * @return	true if the string seems to contain ipv6
	 */
	public static boolean smellsLikeIPv6(String addr) {
		boolean result;

		result = false;
		if (addr==null || addr.length()==0) {
			return result;
		}
		if (addr.charAt(0)=='[') {
			int p = addr.indexOf(']');
			if (p>=0) {
				String q = addr.substring(1,p);
				// In bracketed form only the text inside the first "[...]" is checked; anything
				// after ']', such as a port, is ignored.
				result = smellsLikeIPv6(q);
			}
		} else {
			// ::1 is the minimum
			String[] s = StringSplit(addr,':');
			// At least one colon is needed. Empty groups are allowed, so "::1" passes.
			if (s.length>=2) {
				for (int i=0; i<s.length; i++) {
					int ll = s[i].length();
					if (ll>4) {
						return result;
					}
					String q = s[i].toLowerCase();
					for (int j=0; j<ll; j++) {
						char c = q.charAt(j);
						// After lowercasing, only 0-9 and a-f pass.
						if (!(c>='0' && c<='f') || (c>'9' && c<'a')) {
							return result;
						}
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Extracts up to 16 bytes (8 groups of 2 bytes) from a coloned string. Can be used for IPv6 addresses.
	 * A "::" after the first group is expanded to the missing zero groups before the groups are extracted.
	 *
	 * @param coloned1 the IPv6 address
	 * @return 16 bytes containing the IPv6 address, or <code>null</code> if not 8 groups were found
	 */
	public static byte[] extractIP6(String coloned1)
	{
		byte x[] = null;
		String coloned = null;
		String[] parts;
		int l1 = 0;
		int i = 0;

		if (coloned1 == null) {
			coloned = null;
		} else {
			l1 = coloned1.length();
			if (l1 < 2) {
				coloned = null;
			} else {
				coloned = coloned1;
				if (coloned1.charAt(0) == '[' && coloned1.charAt(l1 - 1) == ']')
					coloned = coloned1.substring(1, l1 - 1);
				// Expands "::" into explicit zero groups so that the split below always sees eight
				// parts. Example: in "2001:db8::1" there is one colon before the gap and none
				// after it, so 6-1-0 = 5 groups of "0:" are inserted, giving
				// "2001:db8:0:0:0:0:0:1".
				int cc = coloned.indexOf("::");
				if (cc > 0) {
					// an address starting with "::" is not expanded
					int count_before = 0;
					for (int pos = 0; pos < cc; pos++)
						if (coloned.charAt(pos) == ':')
							count_before++;
					int count_after = 0;
					for (int pos = cc + 2, l = coloned.length(); pos < l; pos++)
						if (coloned.charAt(pos) == ':')
							count_after++;
					StringBuilder sb = new StringBuilder();
					sb.append(coloned.substring(0, cc + 1));
					// The gap is sized so that eight groups result. That is (count_before+1)
					// groups before the gap, the inserted zeros, and (count_after+1) groups after
					// it, hence 6 minus both counts.
					for (i = 0, l1 = 6 - count_before - count_after; i < l1; i++)
						sb.append("0:");
					String remainder = coloned.substring(cc + 2);
					// A trailing "::" leaves nothing after the gap, so a final "0" group is
					// appended: "fe80::" becomes "fe80:0:0:0:0:0:0:0".
					if (remainder.length() > 0)
						sb.append(coloned.substring(cc + 2));
					else
						sb.append("0");
					coloned = sb.toString();
				}
				// Anything but exactly eight colon-separated groups yields null. A leading "::" is
				// left unexpanded, so "::1" splits into three parts and gives null.
				parts = StringSplit(coloned, ':');
				if (parts.length != 8) {
					x = null;
				} else {
					x = new byte[16];
					for (i = 0; i < parts.length; i++) {
						// Group i fills bytes 2i and 2i+1. Short groups are left-padded, so "db8"
						// becomes 0x0d, 0xb8.
						extractHexBytes(parts[i], x, 2, i << 1);
					}
				}
			}
		}
		return x;
	}

	/**
	 * Converts a byte[] to a IPv6-address coloned form. No shortening of parts.
	 *
	 * @param b the byte[] to convert
	 * @param offset position to start

	 * @return the coloned representation
	 */
	public static String IPv6BytesToColoned(byte[] b, int offset)
	{
		StringBuilder sb = new StringBuilder(40);
		for (int i = 0; i < 16; i += 2) {
			if (i != 0) {
				sb.append(':');
			}
			// Each group is four hex digits with leading zeros, e.g. "2001:0db8:0000:...". The
			// method needs 16 bytes from offset.
			sb.append(hex(b, offset + i, 2));
		}
		return sb.toString();
	}

	/**
	 * Convert a hex string to an array of bytes. Assumes the array is allocated and large enough to hold
	 * <code>numbytes</code> bytes at <code>offset</code>. The string is left-padded with zeros.
	 *
	 * @param string string containing the hex representation
	 * @param b array to store extraced bytes
	 * @param numbytes number of bytes to extract
	 * @param offset start offset
	 * @return success of conversion
	 */
	public static boolean extractHexBytes(String string, byte[] b, int numbytes, int offset) {
		boolean result = false;
		int sl,x;
		char c;
		String s;

		s = string.toLowerCase();
		sl = s.length();
		// A string longer than numbytes bytes gives false and writes nothing.
		if (sl / 2 <= numbytes) {
			// Left-pads with '0' until the string holds numbytes bytes: "db8" with numbytes 2
			// becomes "0db8".
			while (sl / 2 < numbytes) {
				s = "0" + s;
				sl++;
			}
			for (int i = 0; i < sl;) {
				c = s.charAt(i++);
				if (c < '0' || c > 'f')
					return result;
				else if (c <= '9')
					x = c - '0';
				else if (c < 'a')
					return result;
				else
					x = c - 'a' + 10;
				x <<= 4;
				c = s.charAt(i++);
				if (c < '0' || c > 'f')
					return result;
				else if (c <= '9')
					x |= c - '0';
				else if (c < 'a')
					return result;
				else
					x |= c - 'a' + 10;
				// Bytes already written stay in b when a later character is rejected and false is
				// returned.
				b[offset++] = (byte) x;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Compresses IPv6 addresses in coloned form.
	 *
	 * @param old the IPv6 address as a coloned string
	 * @return a compressed coloned string
	 */
	public static String compressIPv6(String old) {
		String c;

		// Runs of five zero groups are tried down to one, so a longer run wins over a shorter
		// earlier one: "1:0:0:2:0:0:0:3" becomes "1:0:0:2::3". Each pattern needs colons on both
		// sides, so a leading or trailing zero group is never compressed. Only groups written as a
		// single "0" match, so the four-digit groups produced by IPv6BytesToColoned are returned
		// unchanged.
		c = compressIPv6( old, ":0:0:0:0:0:");
		if (c!=null) {
			return c;
		}
		c = compressIPv6( old, ":0:0:0:0:");
		if (c!=null) {
			return c;
		}
		c = compressIPv6( old, ":0:0:0:");
		if (c!=null) {
			return c;
		}
		c = compressIPv6( old, ":0:0:");
		if (c!=null) {
			return c;
		}
		c = compressIPv6( old, ":0:");
		if (c!=null) {
			return c;
		}
		return old;
	}

	/**
	 * Replaces the first occurrence of <code>repl</code> by a '::'.
	 *
	 * @param old the IPv6 address as a coloned string
	 * @param repl the sequence of zero blocks to replace
	 * @return a compressed coloned string, or null if <code>repl</code> was not found
	 */
	private static String compressIPv6(String old, String repl) {
		int pos;

		pos = old.indexOf(repl);
		if (pos>=0) {
			// Only the first occurrence is replaced, so at most one "::" appears in the result.
			return old.substring(0,pos)+"::"+old.substring(pos+repl.length());
		} else {
			return null;
		}
	}

	/**
	 * Returns a list of all global IPv6 addresses on this machine.
	 *
	 * @return a list of IPv6 addresses
	 */
	public static List<String> getLocalIPs6() {
		ArrayList<String> v;
		v = new ArrayList<String>();
		Enumeration<NetworkInterface> nis;
		Enumeration<InetAddress> addrs;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			// Returns null rather than an empty list when the interfaces cannot be listed. If no
			// address qualifies, the list is empty.
			return null;
		}
		if (nis==null) {
			v = null;
		} else {
			for (;nis.hasMoreElements();) {
				NetworkInterface ni = nis.nextElement();
				addrs = ni.getInetAddresses();
				for (;addrs.hasMoreElements();) {
					InetAddress ia = addrs.nextElement();
					if (ia instanceof Inet6Address) {
						Inet6Address ia6 = (Inet6Address) ia;
						if (
							!ia6.isLoopbackAddress() &&
							!ia6.isLinkLocalAddress() &&
							!ia6.isSiteLocalAddress()
						) {
							String addr = ia.getHostAddress();
							// getHostAddress may append a "%" scope suffix to the address. It is
							// cut off before compression.
							int pos = addr.indexOf('%');
							if (pos>=0) {
								addr = addr.substring(0,pos);
							}
							addr = compressIPv6(addr);
							v.add(addr);
						}
					}
				}
			}
		}
		return v;
	}

}
