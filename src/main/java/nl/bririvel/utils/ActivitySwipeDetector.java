/*
 * Turns a touch press and release on a view into one of four swipe directions. It reports that
 * direction, with the start and end points, to the listener given in the constructor. The press
 * position is kept in fields between ACTION_DOWN and ACTION_UP, so one detector tracks one gesture
 * at a time.
 */
package nl.bririvel.utils;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {

    private onSwipeDetectedListener listener;

    /**
     * Distance in pixels that a finger must travel on one axis, strictly more than this, to count
     * as a swipe.
     */
    static final int MIN_DISTANCE = 150;
    static final String logTag = "SwipeDetector";
    private float downX, downY;

    public static enum DIRECTION {RTL, UTD, DTU, LTR}

    public interface onSwipeDetectedListener {
        void swipeDetected(DIRECTION direction, Point start, Point end);
    }

    public ActivitySwipeDetector(onSwipeDetectedListener listener){
        this.listener = listener;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true on the press makes the view send the rest of the gesture,
                // including the release, to this listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float upX = event.getX();
                float upY = event.getY();

                // Positive when the finger moved left or up. Example: down at x 100 and up at x
                // 400 gives -300, a left-to-right swipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // The casts truncate the float coordinates to whole pixels.
                Point start = new Point((int) downX, (int) downY);
                Point end = new Point((int) upX, (int) upY);

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // The horizontal test comes first, so a diagonal past the threshold on both
                    // axes reports only its horizontal direction.
                    if(deltaX < 0) { // Left to right
                        listener.swipeDetected(DIRECTION.LTR, start, end);
                        return true;
                    }
                    if(deltaX > 0) { // Right to left
                        listener.swipeDetected(DIRECTION.RTL, start, end);
                        return true;
                    }
                }

                // swipe vertical?
                if(Math.abs(deltaY) > MIN_DISTANCE){
                    if(deltaY < 0) { // Up to down
                        listener.swipeDetected(DIRECTION.UTD, start, end);
                        return true;
                    }
                    if(deltaY > 0) { // Down to up
                        listener.swipeDetected(DIRECTION.DTU, start, end);
                        return true;
                    }
                } else {
                    Log.d(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    // Returning false leaves the release to other handling when neither axis
                    // passed the threshold.
                    return false; // We don't consume the event
                }

                return true;
            }
        }
        // Moves and any other actions are not consumed.
        return false;
    }
}
