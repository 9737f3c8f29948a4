package com.solronia.camera.ui;

import android.animation.Animator;

/** SKELETON */
public final class RevealAnimator {
    public static Animator createCircularReveal(RevealMenuView view, int centerX, int centerY,
            float startRadius, float endRadius) { throw new UnsupportedOperationException(); }
}
