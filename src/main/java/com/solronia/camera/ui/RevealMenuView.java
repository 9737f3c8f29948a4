/*
 * Draws a settings popup either whole or clipped to a circle, and turns it against the device's
 * rotation. RevealAnimator sets the centre, radius and clip flag through the setters, and each
 * setter invalidates so the next draw uses the new circle. draw wraps the clip around the view's
 * normal drawing. Subclasses get their list and title after inflation and redraw their values in
 * refresh.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solronia.snaptrial.R;

/**
 * Base of the settings popups. While its outlines are clipped it shows only the circle of the
 * reveal centre and radius, which the reveal animations grow and shrink.
 */
public class RevealMenuView extends FrameLayout implements Rotatable {
    /** The popup's list (id listpreflayout), if its layout has one. */
    protected ViewGroup settingList;
    /** The popup's title (id title), if its layout has one. */
    protected TextView titleView;

    private final Path clip = new Path();
    private float revealX, revealY, revealRadius;
    private boolean clipOutlines;

    public RevealMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        settingList = findViewById(R.id.listpreflayout);
        titleView = findViewById(R.id.title);
    }

    /** A popup taken off the screen is whole again when it comes back. */
    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag without invalidating is enough, since a detached view is not drawn
        // until it is attached again.
        super.onDetachedFromWindow();
        clipOutlines = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!clipOutlines) {
            super.draw(canvas);
            return;
        }
        // Saving and restoring the canvas keeps the clip from reaching whatever the parent draws
        // after this view.
        canvas.save();
        clip.reset();
        clip.addCircle(revealX, revealY, revealRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restore();
    }

    /** Turns the popup to stay upright when the device turns by orientation degrees. */
    @Override
    public void setOrientation(int orientation, boolean animation) {
        if (animation) {
            // Rotating by minus the orientation cancels the device's turn: at 90 the popup turns
            // by -90.
            animate().rotation(-orientation);
        } else {
            setRotation(-orientation);
        }
    }

    /** Shows the current values again; a popup without rows has nothing to refresh. */
    public void refresh() {
    }

    public void setRevealCenter(float x, float y) {
        revealX = x;
        revealY = y;
        invalidate();
    }

    public void setRevealRadius(float radius) {
        revealRadius = radius;
        invalidate();
    }

    public void setClipOutlines(boolean clip) {
        clipOutlines = clip;
        invalidate();
    }
}
