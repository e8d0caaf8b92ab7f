package be.valrilix.stib.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of tabs for a {@link ViewPager}, one per page, titled with the adapter's page
 * titles. Tapping a tab shows its page, and an underline below the tabs follows the pager while it
 * is swiped.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private PagerAdapter adapter;

    /**
     * Swipes move the underline continuously, and only a settled page change marks a tab selected.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The offset runs from 0 to 1 between the page at position and the next one.
            tabStrip.setIndicatorPosition(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Any change the adapter reports rebuilds all tabs from its count and titles.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }
    };

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tab's index in the strip is its page, because the strip holds only the tabs, added
            // in adapter order.
            viewPager.setCurrentItem(tabStrip.indexOfChild(v));
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Few tabs are stretched to the full width; more tabs scroll.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first. The listeners are added
     * next to the ones of other users of the pager, and a later call replaces them.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old pager and adapter are detached first, so they no longer drive this strip once
        // replaced.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.viewPager = viewPager;
        adapter = viewPager.getAdapter();
        viewPager.addOnPageChangeListener(pageChangeListener);
        adapter.registerDataSetObserver(adapterObserver);
        populateTabs();
    }

    private void populateTabs() {
        tabStrip.removeAllViews();
        Context context = getContext();
        // 16dp in pixels, rounded to nearest: at density 1.5, 16 * 1.5 + 0.5 = 24.5 gives 24.
        int horizontalPadding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(context);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(tabClickListener);
            // Weight 1 lets tabs share the spare width that setFillViewport gives when they don't
            // fill the view.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // New tabs start unselected, so the pager's current page is marked again after every
        // rebuild.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        int count = tabStrip.getChildCount();
        for (int i = 0; i < count; i++) {
            // Exactly one tab is selected; a position with no tab leaves none selected.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // Offset 0 puts the underline right under the tab, ending any swipe position.
        tabStrip.setIndicatorPosition(position, 0f);
        View tab = tabStrip.getChildAt(position);
        // There is no child at that position when the adapter is empty or the position is past the
        // last tab, so no scroll happens.
        if (tab != null) {
            // Brings the selected tab to the middle of the strip when it scrolls.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /**
     * Row of tabs drawing the underline of the selected tab, in that tab's text color.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int position;
        private float positionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this the underline would never be
            // drawn.
            setWillNotDraw(false);
            // 2dp in pixels, rounded: at density 3, 2 * 3 + 0.5 = 6.5 gives 6.
            indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * The underline sits under the tab at position, moved toward the next tab by the offset
         * (0 to 1) of a swipe in progress.
         */
        void setIndicatorPosition(int position, float positionOffset) {
            this.position = position;
            this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Every child is a TextView; a position with no child draws nothing.
            TextView tab = (TextView) getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            // The last tab has no next tab, so its underline never moves.
            if (positionOffset > 0f && next != null) {
                // Linear blend toward the next tab: a tab at 0 to 100 with the next at 100 to 250,
                // offset 0.5, gives 50 to 175.
                left += (next.getLeft() - left) * positionOffset;
                right += (next.getRight() - right) * positionOffset;
            }
            indicatorPaint.setColor(tab.getCurrentTextColor());
            // A band indicatorHeight tall along the bottom edge of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
