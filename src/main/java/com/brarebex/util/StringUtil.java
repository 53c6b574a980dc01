/*
 * Null-tolerant string helpers: splitting at the first separator, null-safe comparison, number and
 * date parsing with a fallback default, and a substring extractor. PickBetween builds on indexOf,
 * and HttpUtil uses it to read the charset out of a Content-Type header.
 */
package com.brarebex.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Splits at the first separator only and trims both halves: separate("a = b = c", "=") gives
	 * ["a", "b = c"]. With no separator the result has one element; empty input or an empty
	 * separator gives null.
	 */
	public static String[] separate(final String input, final String separator) {
		if ((isEmpty(input)) || (isEmpty(separator))) {
			return null;
		}
		String[] ss = null;
		final int pos = input.indexOf(separator);
		if (pos < 0) {
			ss = new String[] { input.trim() };
		} else {
			ss = new String[] {
					input.substring(0, pos).trim(),
					input.substring(pos + separator.length()).trim() };
		}
		return ss;
	}

	/**
	 * 判断字符串是否是空：null或者空串
	 * 
	 * @param s
	 *            要判断的字符串
	 * @return 如果是空返回true，否则返回false
	 */
	public static boolean isEmpty(final String s) {
		return ((s == null) || (s.length() == 0));
	}

	/**
	 * 判断两个字符串是否相等，考虑到null的情况
	 * 
	 * @param s1
	 *            字符串1
	 * @param s2
	 *            字符串2
	 * @return 如果相等返回true，否则返回false
	 */
	public static boolean equals(final String s1, final String s2) {
		return (s1 == null) ? s2 == null : s1.equals(s2);
	}

	public static boolean equalsIgnoreCase(final String s1, final String s2) {
		return (s1 == null) ? s2 == null : s1.equalsIgnoreCase(s2);
	}

	/**
	 * A leading "#", "0x" or "0X" selects base 16, and otherwise a leading "o" or "O" selects base
	 * 8. "0x1F" gives 31, "o17" gives 15, "42" gives 42. Empty or unparsable input returns defVal.
	 */
	public static int parseInt(String input, int defVal) {
		int radix = 10;
		if (!isEmpty(input)) {
			final String[] hexPrefixes = new String[]{"#", "0x", "0X"};
			for(int i=0; i<hexPrefixes.length; i++) {
				String prefix = hexPrefixes[i];
				if (input.startsWith(prefix)) {
					radix = 16;
					input = input.substring(prefix.length());
					break;
				}
			}
			if( (radix == 10) && 
				(input.startsWith("o") || 
				 input.startsWith("O")) ) {
				radix = 8;
				input = input.substring(1);
			}
			try {
				defVal = Integer.parseInt(input, radix);
			} catch (final Exception e) {
			}
		}
		return defVal;
	}

	public static float parseFloat(final String input, float defVal) {
		try {
			defVal = Float.parseFloat(input);
		} catch (final Exception e) {
		}
		return defVal;
	}

	/**
	 * Date.parse returns milliseconds since the epoch; any exception leaves defVal as the result.
	 */
	public static Long parseDate(final String input, Long defVal) {
		try {
			defVal = Date.parse(input);
		} catch (final Exception e) {
		}
		return defVal;
	}

	/**
	 * Returns the start of the first match at or after start, or -1.
	 */
	public static int indexOf(String text, String toFind, int start, boolean ignoreCase) {
		int i;
		if (ignoreCase) {
			// toFind is matched literally, as on the case-sensitive path.
			final Pattern p = Pattern.compile(Pattern.quote(toFind), Pattern.CASE_INSENSITIVE);
			final Matcher m = p.matcher(text);
			if(m.find(start)) {
				i = m.start();
			} else {
				i = -1;
			}
		} else {
			i = text.indexOf(toFind, start);
		}
		return i;
	}
	
	/**
	 * 提取两个字串中间的文本
	 * @param text 源字符串
	 * @param beg 开始的字符
	 * @param end 结束字符
	 * @param offset 开始查找的位置
	 * @param ignoreCase 是否ignoreCase
	 * @return 两个字串中间的文本，如果没找到beg则返回null
	 */
	public static String PickBetween(final String text, final String beg, 
									 final String end, final int offset,
									 final boolean ignoreCase) {
		int p1 = offset;
		if (!isEmpty(beg)) {
			p1 = indexOf(text, beg, offset, ignoreCase);
			if (p1 < 0) {
				return null;
			}
			p1 += beg.length();
		}
		int p2;
		if (isEmpty(end)) {
			p2 = -1;
		} else {
			// The end is searched from just after beg, so "a;b" with an empty beg and ";" gives
			// "a"; when no end is found the rest of the text is returned.
			p2 = indexOf(text, end, p1, ignoreCase);
		}
		if (p2 < 0) {
			return text.substring(p1);
		} else {
			return text.substring(p1, p2);
		}
	}

}
