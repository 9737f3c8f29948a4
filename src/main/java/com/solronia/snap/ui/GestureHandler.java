/*
 * A view passes each touch to onTouchEvent. onTouchEvent times the event and reports start, end
 * and cancel around the stream. It then feeds the event to the scale detector, to its own
 * two-finger angle tracking and to the GestureDetector, whose callbacks forward to the listener.
 * The interval must be stored before the gesture detector runs, because the scroll callback reads
 * it.
 */
package com.solronia.snap.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touches on a view into the listener's gestures: press, double tap, long press, scroll
 * (with its speed), fling, pinch scale and two-finger rotation, framed by start, end and cancel.
 */
public class GestureHandler {
    public interface Listener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        boolean onSwapScale(float focusX, float focusY, float scale);
        void onSwapRotate(float degrees);
        boolean onSwapLongPress(float x, float y);
        void onSwapStart();
        void onSwapEnd();
        void onSwapCancel();
        boolean onSwapScroll(float distanceX, float distanceY, float speed);
        boolean onSwapDoubleTap(float x, float y);
        boolean onSwapPress(float x, float y);
    }

    private final Listener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Time of the previous event and the gap to it, in milliseconds.
     */
    private long lastEventTime;
    private long eventInterval;
    // Angle of the line between two fingers at the last move, NaN when not rotating
    private float lastAngle = Float.NaN;

    public GestureHandler(Context context, final Listener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSwapPress(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onSwapDoubleTap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onSwapLongPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Speed in pixels per millisecond since the previous event
                float speed = (float) Math.hypot(distanceX, distanceY) / Math.max(1, eventInterval);
                return listener.onSwapScroll(distanceX, distanceY, speed);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return listener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return listener.onSwapScale(detector.getFocusX(), detector.getFocusY(),
                        detector.getScaleFactor());
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The very first event measures from 0, so its interval is huge; only scroll reads it.
        eventInterval = event.getEventTime() - lastEventTime;
        lastEventTime = event.getEventTime();
        if (action == MotionEvent.ACTION_DOWN)
            listener.onSwapStart();
        // The scale detector sees every event, so a pinch can report scale and rotation together.
        scaleDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
            float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                    event.getX(1) - event.getX(0)));
            // The first two-finger move only records the angle; later moves report the change.
            if (!Float.isNaN(lastAngle))
                listener.onSwapRotate(((angle - lastAngle + 540) % 360) - 180);
            lastAngle = angle;
        } else {
            // Any other event, such as a third finger or a lift, drops the angle, so rotation
            // restarts without a jump.
            lastAngle = Float.NaN;
        }
        gestureDetector.onTouchEvent(event);
        // End and cancel follow the gesture detector, so a fling on the same event arrives first.
        if (action == MotionEvent.ACTION_UP)
            listener.onSwapEnd();
        if (action == MotionEvent.ACTION_CANCEL)
            listener.onSwapCancel();
        return true;
    }
}
