package com.solronia.camera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** SKELETON */
public class SnapViewPager extends ViewPager {
    public SnapViewPager(Context context, AttributeSet attrs) { super(context, attrs); }
}
