/*
 * Shows a pager of solid colours (red, green, blue, black, white), one colour resource per page.
 * When the last page is selected, setPagingEnabled(false) is called on the pager. Only on that
 * page does a horizontal swipe longer than 150 pixels call queryTestResult. Back presses only show
 * a toast, which differs depending on whether the last page is current.
 */
package com.evmenia.test;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evmenia.tp08a53.R;

import java.util.ArrayList;
import java.util.List;

public class DisplayTest extends TestActivity {

	private DisplayViewPager mViewPager;
	private DisplayAdapter mPagerAdapter;
	private List<Integer> mColors = new ArrayList<Integer>();

	// Define the minimum distance of swipe touch.
	private static final int MIN_DISTANCE = 150;

	/**
	 * X positions of the latest ACTION_DOWN and ACTION_UP, shared by every page's touch listener.
	 */
	private float x1;
	private float x2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.rgb);

		mViewPager = (DisplayViewPager)findViewById(R.id.pager);
		mPagerAdapter = new DisplayAdapter(getColors());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Fires when index 4 of 5 (white) is selected; nothing here sets paging back on.
				if ((mColors.size() - 1) == position)
					mViewPager.setPagingEnabled(false);
			}
		});
	}

	/**
	 * Appends to the shared field and returns that same list, which the adapter keeps; it is
	 * called once, from onCreate, so each colour appears once.
	 */
	private List<Integer> getColors(){
		mColors.add(R.color.solid_red);
		mColors.add(R.color.solid_green);
		mColors.add(R.color.solid_blue);
		mColors.add(R.color.solid_black);
		mColors.add(R.color.solid_white);
		return mColors;
	}

	public class DisplayAdapter extends PagerAdapter{

		/**
		 * Holds the same list object the activity passes in from getColors.
		 */
		private List<Integer> mColors;

		public DisplayAdapter(List<Integer> colors){
			mColors = colors;
		}

		@Override
		public int getCount() {
			return mColors.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container,final int position){
			View v = getLayoutInflater().inflate(R.layout.rgb_content, container, false);
			TextView display = (TextView)v.findViewById(R.id.display);
			int color = mColors.get(position);
			display.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Swipes count only while the last page is current. The check uses the
					// absolute distance, so a press at x=400 released at x=200 gives deltaX -200,
					// which exceeds 150.
					if(((mColors.size() - 1) == mViewPager.getCurrentItem())){
						switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							x1 = event.getX();
							break;
						case MotionEvent.ACTION_UP:
							x2 = event.getX();
							float deltaX = x2 - x1;
							if (Math.abs(deltaX) > MIN_DISTANCE) 
								queryTestResult();
							break;
						}
					}
					// Every event on the page is reported handled, on any page.
					return true;
				}
			});
			display.setBackgroundResource(color);
			container.addView(v);
			return v;
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back never finishes the activity from here.
		if ((mColors.size() - 1) == mViewPager.getCurrentItem()) {
			toastMsg(R.string.backKeyDisabled);
		} else {
			toastMsg(R.string.display_slide_end);
		}
	}
}
