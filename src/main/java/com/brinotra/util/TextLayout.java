package com.brinotra.util;

import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaks a name into lines of at most maxWidth pixels. Wide (multibyte) text breaks at any
 * character; other text breaks at spaces where it can.
 */
public class TextLayout {
	private ArrayList<int[]> lines = new ArrayList<int[]>();

	/**
	 * True when some character takes more than one byte in the default charset.
	 */
	public static boolean isWideText(String text) {
		return text.getBytes().length != text.length();
	}

	/**
	 * Fills getLines with inclusive [start, end] pairs, at most maxLines of them. Returns the
	 * width needed: the text width for one line, maxWidth for several, 0 for none.
	 */
	public int layout(String text, int maxLines, int maxWidth, TextPaint paint) {
		lines.clear();
		boolean wide = isWideText(text);
		int start = -1;
		float lineWidth = 0;
		for (int pos = 0; pos < text.length(); pos++) {
			if (start == -1)
				start = pos;
			if (lines.size() == maxLines)
				break;
			if (pos == text.length() - 1) {
				lines.add(new int[] {start, pos});
				break;
			}
			float charWidth = paint.measureText("" + text.charAt(pos));
			boolean newLine = true;
			if (text.charAt(pos) == '\n') {
				lines.add(new int[] {start, pos - 1});
			} else if (lineWidth + charWidth >= maxWidth) {
				if (wide) {
					if (lineWidth + charWidth > maxWidth && pos > start)
						pos--;
					lines.add(new int[] {start, pos});
				} else {
					// back up to the last space in this line, else run on to the next one
					int space = text.lastIndexOf(' ', pos);
					if (space <= start) {
						space = text.indexOf(' ', pos);
						if (space < 0)
							space = text.length();
					}
					lines.add(new int[] {start, space - 1});
					pos = space;
				}
			} else {
				newLine = false;
				lineWidth += wide ? charWidth + 0.5f : charWidth;
			}
			if (newLine) {
				start = -1;
				lineWidth = 0;
			}
		}
		return lines.size() == 0 ? 0 : lines.size() == 1 ? (int) (paint.measureText(text) + 0.5f) : maxWidth;
	}

	public List<int[]> getLines() {
		return lines;
	}
}
