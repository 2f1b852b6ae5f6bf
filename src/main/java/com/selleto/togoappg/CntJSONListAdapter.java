/*
 * Base adapter over JSONObject items. The constructor adds the array's elements in order, and
 * getRootLayoutResId returns the given row layout to GenericAdapter. An element that is not a
 * JSONObject is logged and skipped, so the adapter can hold fewer items than the array. Subclasses
 * implement refresh.
 */
package com.selleto.togoappg;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selleto.gtap.widget.GenericAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CntJSONListAdapter extends GenericAdapter<JSONObject> {
    private static final String TAG = "CntJSONListAdapter";

    private int layoutId;
    Activity context;
    
    public CntJSONListAdapter(Context main, int layout, JSONArray list) {
    	super(main);
    	// The context is cast to Activity, so the adapter must be built from one.
    	context = (Activity)main;
    	layoutId = layout;
    	for (int i=0; i<list.length(); i++) {
            try {
				add(list.getJSONObject(i));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
    	}
    }

    @Override
    protected int getRootLayoutResId() {
            return layoutId;
    }
    
    public abstract void refresh();

}
