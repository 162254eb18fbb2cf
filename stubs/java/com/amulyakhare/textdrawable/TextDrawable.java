// Stand-in for the TextDrawable library, which no registry serves: only the builder chain that
// F.makeDrawable calls. It draws a filled rectangle with the text centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;

	private TextDrawable(Builder b, String text, int color) {
		this.text = text;
		fill.setColor(color);
		textPaint.setColor(b.textColor);
		textPaint.setTextSize(b.fontSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (b.font != null)
			textPaint.setTypeface(b.font);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		canvas.drawRect(r, fill);
		float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, r.exactCenterX(), y, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		fill.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fill.setColorFilter(cf);
		textPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Builder {
		private int textColor;
		private Typeface font;
		/**
		 * Left unset, fontSize stays 0 and becomes the text size here; the library instead treats
		 * an unset size as automatic, half the smaller side of the bounds.
		 */
		private int fontSize;

		public Builder beginConfig() {
			return this;
		}

		public Builder textColor(int color) {
			textColor = color;
			return this;
		}

		public Builder useFont(Typeface typeface) {
			font = typeface;
			return this;
		}

		public Builder fontSize(int size) {
			fontSize = size;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRect(String text, int color) {
			return new TextDrawable(this, text, color);
		}
	}
}
