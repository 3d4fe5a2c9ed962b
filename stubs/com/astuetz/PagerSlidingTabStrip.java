// Stand-in for the PagerSlidingTabStrip fork (com.astuetz, not served; the published 1.0.1 lacks
// this API): a row of tabs, one per ViewPager page, titled by the adapter's getPageTitle, each with
// a number badge. A tap selects the page and reports (old, new) index to the OnTabClickListener,
// also when the tab was already selected.
package com.astuetz;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This strip is a plain row of equal-width tabs that never scrolls. The astuetz strip is a
 * HorizontalScrollView that scrolls to keep the selected tab in view.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClick(int oldIndex, int newIndex);
    }

    /** Base of the pager adapters whose pages are fragments shown under the strip. */
    public abstract static class FragmentAdapter extends FragmentStatePagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    /** One tab: the page title and a badge with a number, hidden while the number is 0. */
    public static class Tab extends LinearLayout {
        final TextView title;
        final TextView badge;

        Tab(Context context, CharSequence text) {
            super(context);
            setGravity(Gravity.CENTER);
            int pad = dp(context, 8);
            setPadding(pad, pad, pad, pad);
            title = new TextView(context);
            title.setText(text);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(title);
            badge = new TextView(context);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(context, 18));
            badge.setPadding(dp(context, 4), 0, dp(context, 4), 0);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFE53935);
            bg.setCornerRadius(dp(context, 9));
            badge.setBackground(bg);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(context, 4);
            addView(badge, lp);
            setBadgeNumber(0);
            setSelected(false);
        }

        public void setBadgeNumber(int number) {
            badge.setText(String.valueOf(number));
            badge.setVisibility(number > 0 ? VISIBLE : GONE);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            title.setTextColor(selected ? Color.WHITE : 0xB3FFFFFF);
        }
    }

    private ViewPager pager;
    private OnTabClickListener tabClickListener;
    private final Paint indicatorPaint = new Paint();

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int index = i;
            Tab tab = new Tab(getContext(), adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int old = pager.getCurrentItem();
                    pager.setCurrentItem(index);
                    if (tabClickListener != null) tabClickListener.onTabClick(old, index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        select(viewPager.getCurrentItem());
    }

    public Tab getTab(int position) {
        return (Tab) getChildAt(position);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == position);
        invalidate();
    }

    /** Underlines the selected tab. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            if (tab.isSelected()) {
                canvas.drawRect(tab.getLeft(), getHeight() - dp(getContext(), 3), tab.getRight(), getHeight(), indicatorPaint);
            }
        }
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
