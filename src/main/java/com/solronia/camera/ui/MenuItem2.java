/*
 * Holds one ring-menu item's data for RingMenuView, which draws the item at its angle, shows the
 * preference's entry as its label and opens its children as a sub-menu. Sorting uses only the
 * angle, so items off the ring (angle 0) come before all placed ones, and equal angles compare as
 * equal.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.solronia.camera.ListPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the ring menu: runs its action, opens its preference's popup, or opens its children
 * as a ring of their own. Items on the ring sort by angle.
 */
public class MenuItem2 implements Comparable<MenuItem2> {
    public interface MenuItemAction {
        void onSelected();
    }

    public boolean opensMenu;
    /** Centre of the item's slot in radians; 0 means the item is not on the ring. */
    public float angle;
    public MenuItemAction action;
    public String title;
    /** The current entry of the preference, shown on the item. */
    public CharSequence label;
    public Drawable icon;
    public int iconRes;
    public ListPreference preference;
    public final List<MenuItem2> items = new ArrayList<>();

    /** The slot starts at angle and spans sweep; the item sits at its centre. */
    public void setAngle(float angle, float sweep) {
        // With a slot starting at 0 and a sweep of π/2, the item sits at π/4.
        this.angle = angle + sweep / 2;
    }

    /** Adds a child to the sub-menu; an absent (null) child is left out. */
    public void addItem(MenuItem2 child) {
        if (child != null) {
            items.add(child);
        }
    }

    public void setIcon(Context context, int drawableRes) {
        iconRes = drawableRes;
        icon = context.getDrawable(drawableRes);
    }

    @Override
    public int compareTo(MenuItem2 other) {
        return Float.compare(angle, other.angle);
    }
}
