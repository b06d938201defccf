/*
 * Renders text as 16-pixel-high glyphs from two dot-matrix font files in the application assets.
 * Characters below 0x80 take 16 bytes from the ASC16 file, one byte per 8-pixel row; others are
 * encoded as GB2312 and take 32 bytes from the ZK16 file, two bytes per 16-pixel row, located by
 * getPrintGB18030. resolveString turns the first character into a 0/1 grid, and drawStringLine
 * lays out a whole string left to right as black-on-white pixels. arr is rebuilt on every call and
 * holds the last grid.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmlib.kmcommon.view.KMContext;

import java.io.IOException;
import java.io.InputStream;

public class Font16 {
	private static final String ASC16 = "font/ASC16.DOT";
	private static final String ZK16 = "font/HZK16.DOT";
	private static final String ENCODE = "GB2312";

	/**
	 * Side of a wide glyph and its bytes per row: 16 rows of 2 bytes.
	 */
	private int all_16_32 = 16;
	private int all_2_4 = 2;
	/**
	 * Bytes per wide glyph, 16 rows times 2 bytes.
	 */
	private int all_32_128 = 32;

	private int font_width = 8;
	private int font_height = 16;
	private int all_16 = 16;


	private byte arr[][];

	/**
	 * Reads only str.charAt(0), so an empty string throws StringIndexOutOfBoundsException; returns
	 * a 16x8 grid for ASCII or 16x16 otherwise, 1 for a set bit.
	 */
	public byte[][] resolveString(String str) {
		if (str.charAt(0) < 0x80) {
			arr = new byte[font_height][font_width];
			byte[] buf = read_a(str.charAt(0));
			int bit, m = 0;
			for (int i = 0; i < 16; i++) {
				int n = 0;
				for (int j = 0; j < 1; j++) {
					for (bit = 0; bit < 8; bit++) {
						// Bit 7 of each row byte is column 0, so 0x80 sets only the leftmost
						// pixel.
						if (((buf[m] >> (7 - bit)) & 0x1) == 1) {
							arr[i][n] = 1;
						} else {
							arr[i][n] = 0;
						}
						n++;
					}
					m++;
				}
			}
		} else {
			arr = new byte[all_16_32][all_16_32];
			byte[] buf = getPrintGB18030(str.substring(0, 1));
			int bit, m = 0;
			for (int i = 0; i < all_16_32; i++) {
				int n = 0;
				for (int j = 0; j < all_2_4; j++) {
					for (bit = 0; bit < 8; bit++) {
						if (((buf[m] >> (7 - bit)) & 0x1) == 1) {
							arr[i][n] = 1;
						} else {
							arr[i][n] = 0;
						}
						n++;
					}
					m++;
				}
			}
		}

		return arr;

	}

	public Bitmap drawStringLine(String str) {
		// 需要绘制图像的宽度
		int strWidth = 0;
		// Adds 8 per ASCII character and 16 per other, so one of each makes 24 pixels; an empty
		// string gives width 0, which Bitmap.createBitmap rejects with IllegalArgumentException.
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) < 0x80) {
				strWidth += 8;
			} else {
				strWidth += 16;
			}
		}

		Bitmap resultBitmap = Bitmap.createBitmap(strWidth, font_height, Bitmap.Config.ARGB_8888);
		// Row-major buffer with stride strWidth; left is the x where the current glyph starts.
		int[] pixels = new int[resultBitmap.getHeight() * resultBitmap.getWidth()];
		int left = 0;
		// 获得点阵数据
		for (int k = 0; k < str.length(); k++) {
			char ch = str.charAt(k);
			if (ch < 0x80) {
				arr = new byte[font_height][font_width];
				byte[] buf = read_a(ch);
				int bit, m = 0;

				for (int i = 0; i < font_height; i++) {
					int n = 0;
					for (int j = 0; j < 1; j++) {
						for (bit = 0; bit < 8; bit++) {
							if (((buf[m] >> (7 - bit)) & 0x1) == 1) {
								// Index is row * strWidth + left + column: row 2, left 8, column 3
								// on a 24-wide line is 59.
								pixels[i * strWidth + left + n] = Color.BLACK;
							} else {
								pixels[i * strWidth + left + n] = Color.WHITE;
							}
							n++;
						}
						m++;
					}
				}
				left += font_width;
			} else {
				arr = new byte[all_16_32][all_16_32];
				byte[] buf = getPrintGB18030(String.valueOf(ch));
				int bit, m = 0;

				for (int i = 0; i < all_16_32; i++) {
					int n = 0;
					for (int j = 0; j < all_2_4; j++) {
						for (bit = 0; bit < 8; bit++) {
							if (((buf[m] >> (7 - bit)) & 0x1) == 1) {
								pixels[i * strWidth + left + n] = Color.BLACK;
							} else {
								pixels[i * strWidth + left + n] = Color.WHITE;
							}
							n++;
						}
						m++;
					}
				}

				left += font_height;
			}

		}
		resultBitmap.setPixels(pixels, 0, strWidth, 0, 0, resultBitmap.getWidth(), font_height);
		return resultBitmap;
	}

	/**
	 * ASCII glyphs are 16 bytes each in code order, so 'A' (65) starts at byte 1040; an
	 * IOException leaves the buffer zero-filled or partly filled.
	 */
	protected byte[] read_a(char ch) {
		InputStream in = null;
		byte[] buf = null;

		try {
			buf = new byte[all_16];
			in = KMContext.getApplicationContext().getResources().getAssets().open(ASC16);
			in.skip(ch * 16);
			in.read(buf, 0, all_16);
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

	/**
	 * Subtracts 0xA0 from each byte to get a 1-based row and cell in 94-cell rows: bytes 0xB0 0xA1
	 * become 16 and 1, giving offset 32 * (15 * 94) = 45120. Any exception returns null or a
	 * partly filled buffer.
	 */
	protected byte[] read(int m, int n) {
		InputStream in = null;
		byte[] buf = null;
		m -= 0xa0;
		n -= 0xa0;
		try {
			in = KMContext.getApplicationContext().getResources().getAssets().open(ZK16);
			in.skip(all_32_128 * ((m - 1) * 94 + n - 1));
			buf = new byte[all_32_128];
			in.read(buf, 0, all_32_128);
			in.close();
		} catch (Exception e) {

		}
		return buf;
	}

	/**
	 * Returns the first two GB2312 bytes as unsigned 0 to 255; a one-byte encoding throws at
	 * bytes[1], is caught, and leaves the second entry 0.
	 */
	protected int[] getByteCode(String c) {
		int[] intArr = new int[2];
		try {
			byte[] bytes = c.getBytes(ENCODE);
			intArr[0] = bytes[0] < 0 ? bytes[0] + 256 : bytes[0];
			intArr[1] = bytes[1] < 0 ? bytes[1] + 256 : bytes[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intArr;
	}

	private byte[] getPrintGB18030(String str) {
		int m = 0;
		int n;

		InputStream in = null;
		try

		{
			byte[] bytes = str.getBytes(ENCODE);
			// A character GB2312 cannot map encodes as a single '?', so bytes[1] throws and n
			// falls back to 0 while m keeps 0x3F.
			m = bytes[0] & 0xff;
			n = bytes[1] & 0xff;
		} catch (Exception e) {
			e.printStackTrace();
			n = 0;
		}

		// Stays 0, the first glyph in the file, when no range below matches; each range starts
		// after the glyphs counted by the earlier ones, and trail bytes above 0x7F shift down by
		// one before 0x40 is subtracted.
		long offset = 0;
		byte[] buf = null;

		// 根据区位码计算字模在字库文件中的序号
		if (m >= 0xa1 && m <= 0xa9 && n >= 0xa1) {
			offset = (m - 0xa1) * 94 + (n - 0xa1);
		} else if (m >= 0xA8 && m <= 0xA9 && n < 0xA1) {
			if (n > 0x7F) {
				n--;
			}
			n -= 0x40;
			offset = (m - 0xA8) * 96 + n + 846;
		} else if (m >= 0xB0 && m <= 0xf7 && n >= 0xa1) {
			// Example: bytes 0xB0 0xA1 give 0 * 94 + 0 + 1038 = 1038.
			offset = (m - 0xb0) * 94 + (n - 0xa1) + 1038;
		} else if (m < 0xa1 && m >= 0x81) {
			if (n > 0x7F) {
				n--;
			}
			n -= 0x40;
			offset = (m - 0x81) * 190 + n + 1038 + 6768;
		} else if (m >= 0xAA && n < 0xa1) {
			if (n > 0x7F) {
				n--;
			}
			n -= 0x40;
			offset = (m - 0xAA) * 96 + n + 1038 + 12848;
		}

		try {
			in = KMContext.getApplicationContext().getResources().getAssets().open(ZK16);
			// Each wide glyph is 32 bytes, so glyph 1038 is read from byte 33216; a failed open
			// returns null.
			in.skip(offset * all_32_128);
			buf = new byte[all_32_128];
			in.read(buf, 0, all_32_128);
			in.close();
		} catch (Exception e) {
		}
		return buf;
	}

}
