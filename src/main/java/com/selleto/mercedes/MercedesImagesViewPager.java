/*
 * Wraps a ViewPager in a layout that also shows a row of page dots and reports each selected page
 * through a callback. setup must run first: it creates the pager, inflates one dot per page,
 * attaches the pager and adapter, and moves to startPage. The inner pager never pages from touch
 * and only scrolls while enableScroll is true, so pages change through goTo or at the first
 * layout, and onPageSelected then recolours the dots and fires the callback.
 */
package com.selleto.mercedes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.selleto.gtap.utils.CallBack;

import java.util.HashMap;

public class MercedesImagesViewPager extends RelativeLayout {
	public MyViewPager pager;
	int count, startPage;
	LayoutInflater inflater;
	/**
	 * The context must be an Activity, since init casts it.
	 */
	Activity activity;
	ViewGroup pages;
	CallBack onscrollCallBack;
	/**
	 * One map reused for every callback, holding only the latest position.
	 */
	HashMap<String, Object> onScrollParams = new HashMap<String, Object>();
	boolean enableScroll = false;
	View tempView;

	public MercedesImagesViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MercedesImagesViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MercedesImagesViewPager(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.activity = (Activity) context;
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * Reads the pager, so it works only after setup.
	 */
	public int actualPage() {
		return pager.getCurrentItem();
	}

	/**
	 * enableScroll is true during this call and, with anim, until the pager settles, so
	 * MyViewPager.scrollTo moves only here (and at the first layout, see setup).
	 */
	public void goTo(int page, boolean anim) {
		this.enableScroll = true;
		pager.setCurrentItem(page, anim);
		this.enableScroll = anim;
	}

	public void setup(int count, MercedesImagesPagerAdapter adapter, CallBack onscrollCallBack, int startPage) {
		pager = new MyViewPager(activity);
		this.count = count;
		this.startPage = startPage;
		this.onscrollCallBack = onscrollCallBack;
		// R.id.pages and R.id.vproot must already be among this layout's children when setup runs.
		pages = (ViewGroup) findViewById(R.id.pages);
		initPages();
		pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		FrameLayout f = (FrameLayout) findViewById(R.id.vproot);
		f.addView(pager);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			setOverscrollMode();
		pager.setAdapter(adapter);
		// the first layout scrolls the pager to startPage; the first scroll state change ends it
		this.enableScroll = true;
		pager.setCurrentItem(startPage);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// a move that settles, or a drag that starts, ends what goTo and setup allowed
				if (state != ViewPager.SCROLL_STATE_SETTLING)
					enableScroll = false;
			}

			@Override
			public void onPageSelected(int position) {
				updatePages();
				executeCallback(position);
			}
		});
	}

	protected void executeCallback(int position) {
		if (onscrollCallBack != null) {
			onScrollParams.put("position", position);
			onscrollCallBack.execute(onScrollParams);
		}
	}

	private void initPages() {
		// Dots appear only for two or more pages, yet the callback fires for startPage even with
		// one; startPage must be below count so getChildAt finds a dot.
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				inflater.inflate(R.layout.page_circle, pages);
			}
			pages.getChildAt(startPage).setBackgroundResource(R.drawable.circle_white);
		}
		this.executeCallback(startPage);
	}

	public void updatePages() {
		// Dots are hidden when the current index equals count; since ViewPager indexes stay below
		// the adapter's count, this happens only when the adapter has more pages than count.
		if (actualPage() == count)
			pages.setVisibility(View.INVISIBLE);
		else
			pages.setVisibility(View.VISIBLE);
		// The dot at the current index turns white and all the others gray.
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (i == pager.getCurrentItem())
				pages.getChildAt(i).setBackgroundResource(R.drawable.circle_white);
			else
				pages.getChildAt(i).setBackgroundResource(R.drawable.circle_gray);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setOverscrollMode() {
		pager.setOverScrollMode(OVER_SCROLL_NEVER);
	}

	class MyViewPager extends ViewPager {
		public MyViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyViewPager(Context context) {
			super(context);
		}

		@Override
		public void scrollTo(int x, int y) {
			// Any scroll asked for while enableScroll is false is dropped, leaving the pager where
			// it is.
			if (enableScroll) {
				super.scrollTo(x, y);
				Log.v("mylog", "scrollTo");
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are claimed but never passed to ViewPager, so the user can't drag between
			// pages; a listener set through setPagerOnTouchListener still receives them first.
			return true;
		}
	}

	/**
	 * Sets a new onTouchListener to the pager.
	 */
	public void setPagerOnTouchListener(View.OnTouchListener onTouchListener) {
		// Must be called after setup, since pager is null before it.
		this.pager.setOnTouchListener(onTouchListener);
	}
}
