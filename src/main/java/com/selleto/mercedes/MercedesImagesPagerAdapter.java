package com.selleto.mercedes;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * A PagerAdapter over a list of image entries, one page each; subclasses build a page's view in
 * getView.
 */
public abstract class MercedesImagesPagerAdapter extends PagerAdapter {
	private static final String TAG = "MercedesImagesPagerAdapter";

	/**
	 * The pages' entries, read by MercedesImagesViewPager's users to find the current page's image.
	 */
	public List<Map<String, Object>> items;

	public MercedesImagesPagerAdapter(List<Map<String, Object>> items) {
		this.items = items;
	}

	public abstract View getView(int position) throws Exception;

	public abstract int getItemsCount();

	@Override
	public int getCount() {
		return getItemsCount();
	}

	/**
	 * A page whose view cannot be built is left empty.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v;
		try {
			v = getView(position);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			v = new View(container.getContext());
		}
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
