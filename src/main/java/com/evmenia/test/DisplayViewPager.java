/*
 * A ViewPager whose swiping can be switched off at run time through a flag that both touch
 * handlers check.
 */
package com.evmenia.test;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of DisplayTest. With paging disabled it ignores swipes and leaves the touches to its
 * page.
 */
public class DisplayViewPager extends ViewPager {
	private boolean mPagingEnabled = true;

	public DisplayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is off this returns false without calling the pager, so a drag never turns
		// the page.
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// False here means the pager never takes a gesture away from its child while paging is
		// off.
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
