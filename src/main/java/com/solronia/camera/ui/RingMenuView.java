/*
 * Draws ring-menu items and turns taps into selections. shownItems picks what is on show and
 * centerOf places each item; onDraw and itemAt both walk that list. A tap's up event goes to
 * select, and subMenu is the only state these methods share. settingListener must be set before a
 * preference item is tapped.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring menu: its items sit on a circle round the view's centre at their angles (radians,
 * counter-clockwise from the right). An item with children opens them as a ring of their own,
 * with the parent in the middle; touches that hit no item fall through to the views below.
 */
public class RingMenuView extends View {
    public final List<MenuItem2> items = new ArrayList<>();
    /** The item whose sub-menu is open, or null while the ring shows its own items. */
    public MenuItem2 subMenu;
    /** Opens the popup of a preference item. */
    public MoreSettingPopup.SettingListener settingListener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemRadius;

    public RingMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Items have a radius of 28 density-independent pixels, which is 84 pixels on a screen of
        // density 3; the text size is that radius divided by 2.5.
        itemRadius = 28 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(itemRadius / 2.5f);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    public void addItem(MenuItem2 item) {
        items.add(item);
        invalidate();
    }

    public void clear() {
        items.clear();
        subMenu = null;
        invalidate();
    }

    /** The items on show: the open sub-menu's children and its parent, or the ring's items. */
    private List<MenuItem2> shownItems() {
        final List<MenuItem2> shown = new ArrayList<>();
        if (subMenu != null) {
            shown.addAll(subMenu.items);
            // The parent goes last, so it is drawn over its children and hit-tested after them.
            shown.add(subMenu);
        } else {
            for (MenuItem2 item : items) {
                // Top-level items at angle 0 are not on the ring and are skipped; sub-menu
                // children are shown whatever their own angle.
                if (item.angle != 0) {
                    shown.add(item);
                }
            }
        }
        return shown;
    }

    /**
     * Where item is drawn: a sub-menu's children spread evenly from the top, clockwise, round the
     * open parent at the centre.
     */
    public PointF centerOf(MenuItem2 item) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        if (item == subMenu) {
            return new PointF(cx, cy);
        }
        double angle = item.angle;
        if (subMenu != null) {
            // With four children, index 0 sits at π/2 (the top) and index 1 at π/2 - π/2 = 0 (the
            // right), so the children run clockwise.
            angle = Math.PI / 2 - 2 * Math.PI * subMenu.items.indexOf(item) / subMenu.items.size();
        }
        // The radius keeps a margin of one and a half item radii. In a view 1080 pixels wide with
        // 84-pixel items, r = 540 - 126 = 414.
        final float r = Math.min(cx, cy) - itemRadius * 1.5f;
        // y is subtracted because screen y grows downward while the angles turn counter-clockwise.
        return new PointF(cx + r * (float) Math.cos(angle), cy - r * (float) Math.sin(angle));
    }

    private MenuItem2 itemAt(float x, float y) {
        for (MenuItem2 item : shownItems()) {
            final PointF c = centerOf(item);
            // A touch within one item radius of a centre hits that item, and the first hit in
            // shown order wins.
            if (Math.hypot(x - c.x, y - c.y) <= itemRadius) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (MenuItem2 item : shownItems()) {
            final PointF c = centerOf(item);
            if (item.icon != null) {
                item.icon.setBounds((int) (c.x - itemRadius), (int) (c.y - itemRadius),
                        (int) (c.x + itemRadius), (int) (c.y + itemRadius));
                item.icon.draw(canvas);
            } else {
                paint.setColor(Color.DKGRAY);
                canvas.drawCircle(c.x, c.y, itemRadius, paint);
            }
            paint.setColor(Color.WHITE);
            if (item.opensMenu || !item.items.isEmpty()) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(c.x, c.y, itemRadius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (item.label != null) {
                // Lowering the baseline by a third of the text size roughly centres the label on
                // the item.
                canvas.drawText(item.label.toString(), c.x, c.y + paint.getTextSize() / 3, paint);
            }
            if (item.title != null) {
                canvas.drawText(item.title, c.x, c.y + itemRadius + paint.getTextSize(), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final MenuItem2 item = itemAt(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down event is claimed only when it hits an item or a sub-menu is open, so other
            // touches reach the views below. Once it is claimed, the rest of the gesture arrives
            // here.
            return item != null || subMenu != null;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing on the open parent or on empty space closes the sub-menu. The item under
            // the release is selected, not the one that was pressed.
            if (item != null && item != subMenu) {
                select(item);
            } else {
                subMenu = null;
                invalidate();
            }
        }
        return true;
    }

    /** Runs the item's action, opens its preference's popup, or opens its sub-menu. */
    void select(MenuItem2 item) {
        // Clearing first means that choosing a child closes its sub-menu. Only an item with
        // children and no action or preference opens a new one.
        subMenu = null;
        if (item.action != null) {
            item.action.onSelected();
        } else if (item.preference != null) {
            settingListener.onSettingClicked(item.preference, -1);
        } else if (!item.items.isEmpty()) {
            subMenu = item;
        }
        invalidate();
    }
}
