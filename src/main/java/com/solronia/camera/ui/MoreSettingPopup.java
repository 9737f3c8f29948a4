/*
 * Builds a four-page settings popup. setup looks up each page's keys in a PreferenceGroup and
 * fills one list per page, dropping optional preferences unless advanced mode is on. It binds each
 * list to a ListView through an adapter that picks a restore, menu or switch row layout for each
 * preference. Tab clicks move the ViewPager, page selection restyles the tabs through setTab, and
 * scrolling slides the separator under them. Row clicks toggle switches or go to the
 * SettingListener. setup must run before refresh, setTab or onItemClick, since they read the
 * arrays it fills.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solronia.camera.ListPreference;
import com.solronia.camera.PreferenceGroup;
import com.solronia.camera.TextPreference;
import com.solronia.snap.SnapR;
import com.solronia.snaptrial.R;

import java.util.ArrayList;

public class MoreSettingPopup extends RevealMenuView
        implements AdapterView.OnItemClickListener, SettingItemView.SettingItemListener {
    /**
     * Receives value changes and row clicks; while it is null, both are dropped because
     * onSettingChanged and onItemClick check it first.
     */
    private SettingListener settingChangedListener;
    protected ViewGroup[] settingLists;
    /**
     * One list per page (0..3), each also the backing list of that page's adapter, so a row
     * position in a ListView is an index into the matching list here.
     */
    private ArrayList<ListPreference>[] prefLists;
    private SnapViewPager viewPager;
    PreferenceGroup preferenceGroup;
    ArrayAdapter<ListPreference>[] adapters;
    /**
     * Four slots, one per page, filled in setup; setTab restyles every entry, so none may still be
     * null when it runs.
     */
    private TextView[] tabViews = new TextView[] { null, null, null, null };
    /**
     * Page last chosen through setTab; refresh moves the pager back to it after rebinding rows.
     */
    private int currentTab = 0;
    View separator;
    /**
     * Per-page, per-row enabled state read by the adapter's isEnabled; setup sets every entry to
     * true.
     */
    private boolean[][] enabledFlags;

    public interface SettingListener {
        public void onSettingChanged(ListPreference pref);

        public void onSettingClicked(ListPreference pref, int position);
    }

    /**
     * Indexed by getLayoutIndex: 0 restore, 1 menu, 2 switch; getView uses that index to choose
     * which layout to inflate.
     */
    static final int[] PAGE_LAYOUTS = new int[] { R.layout.in_line_setting_restore,
            R.layout.in_line_setting_menu, R.layout.in_line_setting_switch, };

    public MoreSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * settingKeys needs at least four rows, one per page, and keys that the group cannot resolve
     * are skipped silently.
     */
    public final void setup(
            PreferenceGroup group, String[][] settingKeys, boolean showAdvanced) {
        preferenceGroup = group;
        prefLists = new ArrayList[4];
        for (int k = 0; k < 4; k++) {
            prefLists[k] = new ArrayList<ListPreference>();
        }

        viewPager = findViewById(R.id.viewpager);
        settingLists = new ViewGroup[4];
        settingLists[0] = findViewById(R.id.settingList1);
        settingLists[1] = findViewById(R.id.settingList2);
        settingLists[2] = findViewById(R.id.settingList3);
        settingLists[3] = findViewById(R.id.settingList4);
        separator = findViewById(R.id.sep);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < settingKeys[i].length; j++) {
                ListPreference pref = group.findPreference(settingKeys[i][j]);
                if (pref != null) {
                    boolean optional = Boolean.valueOf(pref.optional);
                    // Reduces to: optional preferences show only when showAdvanced is set,
                    // all others always show.
                    boolean hasVisibleSetting =
                            (!optional) || (optional && showAdvanced);

                    if (hasVisibleSetting) {
                        prefLists[i].add(pref);
                    }
                }
            }
        }

        // Initialize tabs
        tabViews[0] = findViewById(R.id.tab1);
        tabViews[1] = findViewById(R.id.tab2);
        tabViews[2] = findViewById(R.id.tab3);
        tabViews[3] = findViewById(R.id.tab4);
        // Runs only after all four tab views are found, because setTab dereferences every one of
        // them.
        setTab(0);
        for (int t = 0; t < tabViews.length; t++) {
            // Final copy of the loop index, so each click listener moves the pager to its own tab.
            final int position = t;
            tabViews[t].setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    viewPager.setCurrentItem(position);
                    setTab(position);
                }
            });
        }

        adapters = new ArrayAdapter[4];
        for (int i = 0; i < adapters.length; i++) {
            adapters[i] = new SettingListAdapter(i);
        }
        enabledFlags = new boolean[4][];
        for (int i = 0; i < 4; i++) {
            // Each adapter wraps the already filled prefLists[i], so this must come after the
            // filtering loop above.
            adapters[i] = new SettingListAdapter(i);
            ((ListView) settingLists[i]).setAdapter(adapters[i]);
            ((ListView) settingLists[i]).setOnItemClickListener(this);
            ((ListView) settingLists[i]).setSelector(android.R.color.transparent);
            // Sized to the page's preference count; isEnabled treats any position past this as
            // enabled.
            enabledFlags[i] = new boolean[prefLists[i].size()];
            for (int j = 0; j < enabledFlags[i].length; j++) {
                enabledFlags[i][j] = true;
            }
        }
        // Register the page listener alongside any existing ones
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                setTab(position);
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // The separator is one tab wide and follows the drag; e.g. width 200, position 1,
                // offset 0.5 gives x = 200 + 100 = 300, halfway between tabs 1 and 2.
                int w = separator.getWidth();
                separator.setX(w * position + (int) (w * positionOffset));
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(0);
    }

    @Override
    public final void setOrientation(int orientation, boolean animation) {
        // Gravity is only adjusted when the parent is a FrameLayout; with any other parent the
        // position is left as it is.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // 0 and 180 place the popup top-centred, 90 places it at the left, and any other value
            // (such as 270) places it at the right.
            if (orientation == 0 || orientation == 180) {
                flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            } else if (orientation == 90) {
                flp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            } else {
                flp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            }
            // Params are set back so the changed gravity takes effect in layout.
            setLayoutParams(flp);
        }
        super.setOrientation(orientation, animation);
    }

    @Override
    public final void onSettingChanged(ListPreference pref) {
        if (settingChangedListener != null) {
            settingChangedListener.onSettingChanged(pref);
        }
    }

    @Override
    public final void refresh() {
        // For each page, the row views currently attached are refreshed in place by child index,
        // then notifyDataSetChanged rebinds the rest.
        for (int i = 0; i < 4; i++) {
            int count = settingLists[i].getChildCount();
            for (int j = 0; j < count; j++) {
                ListPreference pref = prefLists[i].get(j);
                if (pref != null) {
                    ((SettingItemView) settingLists[i].getChildAt(j)).updateView();
                }
            }
            adapters[i].notifyDataSetChanged();
        }
        // Rebinding can leave the pager on another page, so it is returned to the tab last chosen.
        viewPager.setCurrentItem(currentTab);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Adapter for one page, reading prefLists[pageIndex] and grouping rows into three view types
     * so recycled rows keep the right layout.
     */
    private final class SettingListAdapter extends ArrayAdapter<ListPreference> {
        LayoutInflater inflater;
        int pageIndex;
        String onText;
        String offText;

        SettingListAdapter(int pageIndex) {
            super(MoreSettingPopup.this.getContext(), 0, prefLists[pageIndex]);
            this.pageIndex = pageIndex;
            Context context = getContext();
            inflater = LayoutInflater.from(context);
            onText = context.getString(R.string.setting_on);
            offText = context.getString(R.string.setting_off);
        }

        /**
         * Maps a layout id to its PAGE_LAYOUTS index; any unknown id falls back to 1, the menu
         * layout.
         */
        private static int getLayoutIndex(int layoutResId) {
            switch (layoutResId) {
                case R.layout.in_line_setting_restore:
                    return 0;
                case R.layout.in_line_setting_menu:
                    return 1;
                case R.layout.in_line_setting_switch:
                    return 2;
                default:
                    break;
            }
            return 1;
        }

        /**
         * A null preference or a TextPreference gets the restore layout. A switch is used only
         * when there are exactly two entries equal to the on and off strings, in either order;
         * e.g. entries {off, on} give a switch, while three entries give the menu layout.
         */
        private int getLayoutId(ListPreference pref) {
            int layoutResId;
            if (pref == null || pref instanceof TextPreference) {
                layoutResId = R.layout.in_line_setting_restore;
            } else {
                boolean hasSwitch = false;
                CharSequence[] entries = pref.mEntries;
                if (entries.length == 2) {
                    String mode1 = entries[0].toString();
                    String mode2 = entries[1].toString();
                    if (mode1.equals(onText) && mode2.equals(offText)) {
                        hasSwitch = true;
                    }
                    if (mode1.equals(offText) && mode2.equals(onText)) {
                        hasSwitch = true;
                    }
                }

                if (hasSwitch) {
                    layoutResId = R.layout.in_line_setting_switch;
                } else {
                    layoutResId = R.layout.in_line_setting_menu;
                }
            }

            return layoutResId;
        }

        @Override
        public final int getItemViewType(int position) {
            ListPreference pref = prefLists[pageIndex].get(position);
            return getLayoutIndex(getLayoutId(pref));
        }

        @Override
        public final int getViewTypeCount() {
            // Three types, matching the 0..2 range of getLayoutIndex and the entries of
            // PAGE_LAYOUTS.
            return 3;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Positions outside the flag array, including negative ones, count as enabled.
            if (position >= 0 && position < enabledFlags[pageIndex].length) {
                return enabledFlags[pageIndex][position];
            } else {
                return true;
            }
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ListPreference pref = prefLists[pageIndex].get(position);
            int layoutResId = PAGE_LAYOUTS[getLayoutIndex(getLayoutId(pref))];
            // Use convertView if it is available.
            SettingItemView item;
            // A recycled view can be cast and reused because ListView only passes back views of
            // the same type from getItemViewType, which here means the same layout.
            if (view == null) {
                item = (SettingItemView) inflater.inflate(layoutResId, parent, false);
            } else {
                item = (SettingItemView) view;
            }
            item.setPreference(pref);
            // Rows report changes to this popup, which forwards them to the SettingListener.
            item.setSettingChangedListener(MoreSettingPopup.this);
            return item;
        }

        @Override
        public final void unregisterDataSetObserver(DataSetObserver observer) {
            // A null observer is ignored here rather than passed on to the superclass.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Finds which page's list was clicked by identity; a parent matching none falls back to
        // page 0.
        int idx = 0;
        for (int i = 0; i < 4; i++) {
            if (parent == settingLists[i]) {
                idx = i;
            }
        }
        if (settingChangedListener != null) {
            ListPreference pref = prefLists[idx].get(position);
            // Switch rows are toggled in place without calling onSettingClicked; other rows report
            // the preference and its position. Nothing happens when no listener is set.
            if (view instanceof InLineSettingSwitch) {
                ((InLineSettingSwitch) view).toggle();
            } else {
                settingChangedListener.onSettingClicked(pref, position);
            }
        }
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    public void setSettingChangedListener(SettingListener listener) {
        settingChangedListener = listener;
    }

    public void setTab(int position) {
        TypedArray themeColors =
            getContext().getTheme().obtainStyledAttributes(SnapR.styleable.Theme_GalleryBase);
        int bgColor = themeColors
            .getColor(R.styleable.Theme_GalleryBase_tabSelectedBackground,
                getResources().getColor(R.color.android_green));
        int fgColor = themeColors
            .getColor(R.styleable.Theme_GalleryBase_tabTextColor,
                getResources().getColor(R.color.android_green));
        int fgColorFocus = themeColors
            .getColor(R.styleable.Theme_GalleryBase_tabSelectedTextColor,
                getResources().getColor(R.color.android_green));
        themeColors
            .getColor(R.styleable.Theme_GalleryBase_tabPressedTextColor, R.color.android_green);
        // Releases the TypedArray once all the colours have been read.
        themeColors.recycle();
        // Every tab is first reset to the unselected style, so only the chosen tab stays
        // highlighted afterwards.
        for (TextView tab : tabViews) {
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(fgColor);
            tab.setBackgroundResource(R.drawable.tab_pressed_exit_fading);
        }

        currentTab = position;
        tabViews[position].setBackgroundColor(bgColor);
        tabViews[position].setTextColor(fgColorFocus);

        // Snaps the separator to the chosen tab; e.g. width 200 and position 2 give x = 400, and
        // before layout the width is 0, so x stays 0.
        int w = separator.getWidth();
        separator.setX(w * position);

    }
}
