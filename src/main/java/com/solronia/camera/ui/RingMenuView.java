package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** SKELETON */
public class RingMenuView extends View {
    public final List<MenuItem2> items = new ArrayList<>();

    public RingMenuView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void addItem(MenuItem2 item) { throw new UnsupportedOperationException(); }
}
