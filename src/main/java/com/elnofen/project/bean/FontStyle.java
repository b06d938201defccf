/*
 * Holds text styling flags, a font size and an int color, plus shared color strings in #AARRGGBB
 * form and three preset font sizes.
 */
package com.elnofen.project.bean;

public class FontStyle {
	public static final String RED = "#FFF64C4C";
	public static final String BLUE = "#FF007AFF";
	public static final String GREY = "#FF878787";
	public static final String BLACK = "#FF212121";
	public static final int NORMAL = 16;
	public static final int SMALL = 14;
	public static final int BIG = 18;
	public boolean isItalic;
	public boolean isBold;
	public boolean isUnderline;
	public int fontSize;
	public boolean isStreak;
	/**
	 * Stored as an int while the shared color constants are strings, so a constant must be parsed
	 * before it can be assigned here.
	 */
	public int color;
}
