package nl.bririvel.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import nl.bririvel.R;

/**
 * Drawable for the drawer counters
 */
public class CounterDrawable extends Drawable {

	/** Padding between background images */
	int padding;

	/**
	 * The background bitmap is drawn once per visible slot; its size sets the slot size.
	 */
	Bitmap bm;
	RectF rect1;
	RectF rect2;
	RectF rect3;

	/**
	 * Digits per slot, left to right; -1 marks an empty slot that draw() skips.
	 */
	int n1;
	int n2;
	int n3;

	Paint textPainter;
	private final Rect mTextBounds;

	/** Background drawable resource */
	int backgroundRes = R.drawable.bg_counter;

	/**
	 * Percentage that text is offset from vertical center. Positive numbers
	 * translate up, negative numbers translate down
	 */
	private static final float CENTER_OFFSET_PERCENTAGE = 7.5f;

	/** Cached calculation for master drawable */
	float centerOffset;

	/** How many numbers to display (1, 2 or 3) */
	int numVisible;

	/**
	 * Text baseline Y shared by all slots; all rects have the same height.
	 */
	float textBottom;

	/**
	 * numVisible should be 1, 2 or 3; it only sets the slots and does not have to match the digit
	 * count.
	 */
	public CounterDrawable(final Context context, int count, final int numVisible) {

		this.numVisible = numVisible;

		// Figure out pixel dimensions and spacing from DP specs. Done once in
		// the constructor
		// to make the draw() function as fast as possible
		final float scale = context.getResources().getDisplayMetrics().density;

		// Create paint for text
		textPainter = new Paint();
		mTextBounds = new Rect();

		// Figure out how many numbers to show
		if (count >= 100) {

			// 3 numbers
			n1 = count / 100;
			// For 123: n1 = 1, n2 = 2, n3 = 3.
			n2 = (count % 100) / 10;
			n3 = (count % 100) % 10;

		} else if (count >= 10) {

			// 2 numbers
			n1 = -1;
			// For 42: n1 = -1, n2 = 4, n3 = 2. The last digit always sits in rect3.
			n2 = count / 10;
			n3 = count % 10;

		} else {

			// 1 number
			n1 = n2 = -1;
			n3 = count;

		}

		// Figure out padding in pixels
		padding = (int) (3 * scale);

		// Grab bitmap, calculate center offset
		bm = BitmapFactory.decodeResource(context.getResources(), backgroundRes);
		// For a 40px bitmap: 40 / 100 * 7.5 = 3px upward shift.
		centerOffset = (float) bm.getHeight() / 100 * CENTER_OFFSET_PERCENTAGE;

		// Figure out how big we need to draw
		final int width = (bm.getWidth() * numVisible) + (padding * (numVisible - 1));
		final int height = bm.getHeight();

		// Now set bounds of the drawable
		setBounds(0, 0, width, height);

		// Define how many pixels horizontally to shift each successive drawable
		int shift1 = 0;
		int shift2 = 0;
		int shift3 = 0;

		// Figure out horizontal shift
		if (numVisible == 3) {
			// With width w and padding p: shift2 = w+p and shift3 = 2(w+p).
			shift3 = (shift2 = (shift1 = 0) + bm.getWidth() + padding) + bm.getWidth() + padding;
		} else if (numVisible == 2) {
			// With two slots rect2 and rect3 are used, so rect2 starts at 0 and rect3 at w+p.
			shift3 = (shift2 = 0) + bm.getWidth() + padding;
		}

		// Create 3 drawable rects
		rect1 = new RectF(shift1, 0, shift1 + bm.getWidth(), bm.getHeight());
		rect2 = new RectF(shift2, 0, shift2 + bm.getWidth(), bm.getHeight());
		rect3 = new RectF(shift3, 0, shift3 + bm.getWidth(), bm.getHeight());

		final float textSize = 14 * scale;

		// Set paint center alignment, text-size, etc.
		textPainter.setTextAlign(Paint.Align.CENTER);
		textPainter.setFakeBoldText(true);
		textPainter.setAntiAlias(true);
		textPainter.setTextSize(textSize);
		textPainter.setColor(context.getResources().getColor(R.color.drawer_text));
		// The height of "0" centres the digit, since all digits share one height in most fonts.
		textPainter.getTextBounds("0", 0, 1, mTextBounds);

		// Set text baseline Y
		float offsetY = rect1.centerY() + mTextBounds.height() / 2;

		// Factor in center offset percentage
		textBottom = offsetY - centerOffset;
	}

	@Override
	public void draw(final Canvas canvas) {

		if (numVisible == 3)
			canvas.drawBitmap(bm, null, rect1, textPainter);
		if (numVisible >= 2)
			canvas.drawBitmap(bm, null, rect2, textPainter);
		// rect3 is always drawn, because the last digit always goes there.
		canvas.drawBitmap(bm, null, rect3, textPainter);

		if (n1 > -1)
			canvas.drawText(String.valueOf(n1), rect1.centerX(), textBottom, textPainter);

		if (n2 > -1)
			canvas.drawText(String.valueOf(n2), rect2.centerX(), textBottom, textPainter);

		if (n3 > -1)
			canvas.drawText(String.valueOf(n3), rect3.centerX(), textBottom, textPainter);
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
