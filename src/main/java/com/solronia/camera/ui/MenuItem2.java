package com.solronia.camera.ui;

import android.content.Context;

/** SKELETON */
public class MenuItem2 implements Comparable<MenuItem2> {
    public interface MenuItemAction {
        void onSelected();
    }

    public boolean opensMenu;
    public float angle;
    public MenuItemAction action;

    public void setAngle(float angle, float sweep) { throw new UnsupportedOperationException(); }
    public void addItem(MenuItem2 child) { throw new UnsupportedOperationException(); }
    public void setIcon(Context context, int drawableRes) { throw new UnsupportedOperationException(); }

    @Override
    public int compareTo(MenuItem2 other) { throw new UnsupportedOperationException(); }
}
