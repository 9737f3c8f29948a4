package com.solronia.snap.ui;

import android.content.Context;
import android.view.MotionEvent;

/** SKELETON */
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

    public GestureHandler(Context context, Listener listener) { throw new UnsupportedOperationException(); }

    public boolean onTouchEvent(MotionEvent event) { throw new UnsupportedOperationException(); }
}
