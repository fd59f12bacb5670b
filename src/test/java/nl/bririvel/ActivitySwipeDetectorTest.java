/*
 * Feeds the swipe detector synthetic down and up touch events and checks which direction and which
 * points it reports through its callback, or that it reports nothing and leaves the up event
 * unconsumed for short moves.
 */
package nl.bririvel;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.bririvel.utils.ActivitySwipeDetector;
import nl.bririvel.utils.ActivitySwipeDetector.DIRECTION;

/** ActivitySwipeDetector: direction of a down/up pair, horizontal first, more than 150 px along an axis. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySwipeDetectorTest {
    private String seen;
    /**
     * The callback writes the direction and both points into seen, so one string comparison covers
     * all three arguments.
     */
    private final ActivitySwipeDetector detector = new ActivitySwipeDetector((d, start, end) -> seen = d + " " + start + " " + end);

    @Test
    public void fourDirectionsHorizontalFirst() {
        // A horizontal move of 200 px with 20 px of vertical drift gives LTR; each of the next
        // rows moves 200 px along its main axis.
        assertSwipe(DIRECTION.LTR, 100, 400, 300, 420);
        assertSwipe(DIRECTION.RTL, 300, 400, 100, 380);
        assertSwipe(DIRECTION.UTD, 200, 100, 220, 300);
        assertSwipe(DIRECTION.DTU, 200, 300, 180, 100);
        // Both axes past the threshold: the horizontal direction wins.
        assertSwipe(DIRECTION.LTR, 100, 100, 300, 400);
    }

    @Test
    public void shortMoveIsNoSwipeAndNotConsumed() {
        // A move of exactly 150 px on both axes is not more than the threshold, so in both
        // directions the up event is not consumed.
        assertFalse(swipe(100, 100, 250, 250));
        assertFalse(swipe(250, 250, 100, 100));
        assertNull(seen);
    }

    private void assertSwipe(DIRECTION d, int x1, int y1, int x2, int y2) {
        seen = null;
        assertTrue(swipe(x1, y1, x2, y2));
        assertEquals(d + " Point(" + x1 + ", " + y1 + ") Point(" + x2 + ", " + y2 + ")", seen);
    }

    private boolean swipe(int x1, int y1, int x2, int y2) {
        // The down event must be consumed, or a view would not deliver the matching up event. The
        // event times 0 and 100 make the up follow the down by 100 ms.
        assertTrue(detector.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0)));
        return detector.onTouch(null, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
