/*
 * Builds the animator that drives a RevealMenuView's clip circle. It fixes the centre, sets the
 * starting radius and turns clipping on at once, then feeds each animated radius to the view. The
 * caller still has to start the animator.
 */
package com.solronia.camera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/** Circular reveal of a popup: animates its reveal radius round a centre. */
public final class RevealAnimator {
    /**
     * The popup is clipped to the circle from the start; a growing reveal shows the whole popup
     * when it ends, a shrinking one leaves it hidden.
     */
    public static Animator createCircularReveal(final RevealMenuView view, int centerX,
            int centerY, float startRadius, final float endRadius) {
        view.setRevealCenter(centerX, centerY);
        view.setRevealRadius(startRadius);
        view.setClipOutlines(true);
        final ValueAnimator anim = ValueAnimator.ofFloat(startRadius, endRadius);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setRevealRadius((Float) animation.getAnimatedValue());
            }
        });
        // Only a growing reveal turns clipping off when it ends. After a shrink the clip stays at
        // the end radius, which keeps the popup hidden until it is detached or clipped again.
        if (endRadius > startRadius) {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setClipOutlines(false);
                }
            });
        }
        return anim;
    }
}
