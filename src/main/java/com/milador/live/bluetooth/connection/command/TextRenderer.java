package com.milador.live.bluetooth.connection.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextRenderer {

	/**
	 * 69x16 pixels, packed by renderText into 69*2 = 138 bytes: two bytes per column.
	 */
	private static int bitmapHeight = 16;
	private static int bitmapWidth = 69;
	private static int textSize = 13;


	/**
	 * Renders text into a bit-packed monochrome buffer.
	 *
	 * @param text The text to render
	 * @param f The font to render the text with
	 * @param adjustSizeOfText Whether or not the text should be resized if it is too high
	 * @param flipUpsideDown Whether or not the text should be flipped upside down
	 */
	public static byte[] renderText(String text, Typeface f, boolean adjustSizeOfText, boolean flipUpsideDown) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint background = new Paint();
		background.setColor(Color.BLACK);
		background.setStyle(Paint.Style.FILL);
		canvas.drawPaint(background);

		Paint textPaint = new Paint();

		textPaint.setTypeface(f);

		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);

		float height = canvas.getClipBounds().height();
		Rect r = new Rect();

		textPaint.getTextBounds(text, 0, text.length(), r);
		if (adjustSizeOfText) {
			// Shrinks by 1 unit until the text fits 16 pixels high or the size reaches 1.
			while (textPaint.getTextSize() > 1f && r.height()>bitmapHeight) {
				textPaint.setTextSize(textPaint.getTextSize() -1f);
				textPaint.getTextBounds(text, 0, text.length(), r);
			}
		}
		// Centres the text vertically. With height 16, a bounds height of 12 and a bottom of 3,
		// the baseline is 8 + 6 - 1.5 = 12.5.
		float y = ((height / 2f) + (r.height() / 2f) - (r.bottom/2f));
		float textWidth = textPaint.measureText(text);

		float x = 0f;
		// Right-aligned before flipping, so after the 180-degree turn the text starts at the left
		// edge.
		if (flipUpsideDown && textWidth<bitmapWidth) {
			x = bitmapWidth - textWidth;
		}

		textPaint.setColor(Color.WHITE);

		canvas.drawText(text, x, y, textPaint);

		if (flipUpsideDown) {
			Matrix matrix = new Matrix();
			// Mirroring on both axes is a 180-degree rotation.
			matrix.preScale(1.0f, -1.0f);
			matrix.postScale(-1.0f,1.0f);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		byte[] buff = new byte[bitmapWidth * 2];
		int index = 0;
		int value = 0;
		int bit = 0;
		// Column-major packing. For each x, pixels y 0-7 go to bit 0-7 of the first byte and y
		// 8-15 to the second. Any non-black pixel, including antialiased grey, counts as set.
		for (int x1 = 0; x1 < bitmap.getWidth(); x1++) {
			for (int y1 = 0; y1 < bitmap.getHeight(); y1++) {
				int pixel =  bitmap.getPixel(x1, y1);
				if (pixel != Color.BLACK) {
					value = value | (1 << bit);
					bit++;
				} else {
					value = value & ~(1 << bit);
					bit++;
				}
				if (bit == 8) {
					buff[index] = (byte)value;
					value = 0;
					bit = 0;
					index++;
				}
			}
		}

		return buff;
	}

}
