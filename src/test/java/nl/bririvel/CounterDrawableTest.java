/*
 * Checks where CounterDrawable puts its slot backgrounds and digits by drawing it onto a Canvas
 * that records each bitmap and text call as text, then comparing that trace and the drawable's
 * bounds with the slot arithmetic.
 */
package nl.bririvel;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.bririvel.drawables.CounterDrawable;

/**
 * CounterDrawable: a 24 px background per slot, 3 px apart (mdpi); digits fill the slots from the right. Each slot
 * shows as "[left]", each digit as "digit@centre".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class CounterDrawableTest {

    @Test
    public void digitsFillTheSlotsFromTheRight() {
        assertEquals("[0][27][54]7@66", draw(7, 3));
        // For 42 in three slots the units go to the last slot (left 54, centre 54 + 12 = 66) and
        // the tens to the middle one (centre 39), while the first slot shows only its background.
        assertEquals("[0][27][54]4@39 2@66", draw(42, 3));
        assertEquals("[0][27][54]1@12 2@39 3@66", draw(123, 3));
        assertEquals("[0][27]4@12 2@39", draw(42, 2));
        assertEquals("[0]5@12", draw(5, 1));
    }

    @Test
    public void boundsHoldTheSlotsAndPadding() {
        assertEquals(new Rect(0, 0, 24, 24), new CounterDrawable(RuntimeEnvironment.getApplication(), 5, 1).getBounds());
        // Three slots span 3 × 24 plus two 3 px gaps, 78 px in all, and the height stays one slot.
        assertEquals(new Rect(0, 0, 78, 24), new CounterDrawable(RuntimeEnvironment.getApplication(), 5, 3).getBounds());
    }

    @Test
    public void digitsPastTheSlotsShareTheFirstSlot() {
        assertEquals("[0][27]1@12 2@12 3@39", draw(123, 2));
        assertEquals("[0]4@12 2@12", draw(42, 1));
        // Three slots at most: the thousands and hundreds share the first.
        assertEquals("[0][27][54]12@12 3@39 4@66", draw(1234, 3));
    }

    private static String draw(int count, int slots) {
        StringBuilder out = new StringBuilder();
        new CounterDrawable(RuntimeEnvironment.getApplication(), count, slots).draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                out.append("[").append((int) dst.left).append("]");
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // A digit drawn straight after a slot is appended without a space, so the trace
                // reads as all slots, then space-separated digits; coordinates are cut to whole
                // pixels.
                out.append(out.charAt(out.length() - 1) == ']' ? "" : " ").append(text).append("@").append((int) x);
            }
        });
        return out.toString();
    }
}
