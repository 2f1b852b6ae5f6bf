/*
 * Base for adapters over string-keyed maps. It keeps the row layout that GenericAdapter obtains
 * through getRootLayoutResId and stores the context as an Activity, so it must be built from one.
 * Subclasses implement refresh, getBitmap and doOnClick.
 */
package com.selleto.togoappg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.widget.GenericAdapter;

import java.util.Map;

public abstract class CntListAdapter extends GenericAdapter<Map<String, Object>> {
	private int layoutId;
	Activity context; 
	
	public CntListAdapter(Context main, int layout) {
		super(main);
		context = (Activity)main;
		layoutId = layout;
	}

	@Override
	protected int getRootLayoutResId() {
		return layoutId;
	}
	
	public abstract void refresh();
	
	public abstract Bitmap getBitmap(int position);
	
	public abstract CallBack doOnClick(int position, View v);
	
	/**
	 * Together with isEnabled, this reports every row as enabled, so the list treats each row as
	 * selectable and clickable.
	 */
	public boolean areAllItemsEnabled(){
		return true;
	}
	
	public boolean isEnabled(int position){
		return true;
	}
}
