/*
 * Keeps a horizontally scrolling row of text tabs in step with a ViewPager. setViewPager builds
 * one tab per adapter page and installs its own page listener on the pager. That listener marks
 * and scrolls to the selected tab, then forwards every page event to pageChangeListener. The field
 * is read when each event arrives, so it may be set before or after setViewPager. The inner
 * TabStrip holds the selected index and the colours, and draws the underline and dividers over its
 * tabs.
 */
package com.fendeno.joyride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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
 * Strip of tabs for a ViewPager: one tab per page titled with the adapter's page title. A tap
 * selects the page, the selected tab is underlined and tabs are parted by dividers. Page events
 * are passed on to the listener given to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Only the first colour is used, so at least one must be given.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.indicatorColor = colors[0];
		tabStrip.invalidate();
	}

	public void setDividerColors(int... colors) {
		tabStrip.dividerColor = colors[0];
		tabStrip.invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/**
	 * The pager must already have its adapter. Any page listener it had is replaced, and tabs
	 * built for an earlier pager are dropped first.
	 */
	public void setViewPager(ViewPager pager) {
		tabStrip.removeAllViews();
		viewPager = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (pageChangeListener != null)
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
				if (pageChangeListener != null)
					pageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageChangeListener != null)
					pageChangeListener.onPageScrollStateChanged(state);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		// 12 dp of padding on every side, converted to pixels for this screen's density.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
				.getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, pad, pad, pad);
			// Copied into a final local so that each click listener keeps its own page index.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab);
		}
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		tabStrip.selected = position;
		tabStrip.invalidate();
		View tab = tabStrip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}

	private static class TabStrip extends LinearLayout {
		int selected;
		int indicatorColor;
		int dividerColor;
		private final Paint paint = new Paint();

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw unless this flag is cleared, and the underline and
			// dividers are drawn there.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			View tab = getChildAt(selected);
			if (tab != null) {
				paint.setColor(indicatorColor);
				// An underline 3 dp tall along the bottom edge of the selected tab, if that index
				// has a tab.
				canvas.drawRect(tab.getLeft(), getHeight() - 3 * density, tab.getRight(), getHeight(), paint);
			}
			paint.setColor(dividerColor);
			// A 1 dp divider at the left edge of every tab but the first, covering the middle half
			// of the strip's height.
			for (int i = 1; i < getChildCount(); i++) {
				float x = getChildAt(i).getLeft();
				canvas.drawRect(x - density / 2, getHeight() / 4f, x + density / 2, getHeight() * 3 / 4f, paint);
			}
		}
	}
}
