/*
 * Turns the children declared in the layout into the pager's pages. After inflation it collects
 * them in order and installs an adapter that serves them by position. The page objects are the
 * views themselves, which is why the adapter tests for identity.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A pager whose pages are its own children from the layout, all kept in place. */
public class SnapViewPager extends ViewPager {
    public SnapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final List<View> pages = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            pages.add(getChildAt(i));
        }
        // Keeping as many pages off screen as there are pages means the pager never asks to drop
        // one.
        setOffscreenPageLimit(pages.size());
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is already a child of the pager, so it is returned without being added
                // to the container.
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The pages stay children of the pager.
            }
        });
    }
}
