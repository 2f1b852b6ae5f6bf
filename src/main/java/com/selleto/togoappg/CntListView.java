/*
 * A ListView whose adapter is filled before it is attached. initListView stores the layout id,
 * data and adapter and adds each map to the adapter, and setAdapter() then attaches the stored
 * adapter, so calling it before initListView attaches null. The constructors cast the context to
 * Activity.
 */
package com.selleto.togoappg;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.selleto.gtap.widget.GenericAdapter;

import java.util.List;
import java.util.Map;

public class CntListView extends ListView {
	int itemLayoutId;
	public Activity context;
	
	GenericAdapter<Map<String,Object>> cntAdapter;
	List<Map<String, Object>> data;
	
	public CntListView(Context context) {
		super(context);
		this.context = (Activity)context;
	}
	
	public CntListView(Context context, AttributeSet attr) {
	    super(context, attr);
		this.context = (Activity)context;

	}

	public CntListView(Context context, AttributeSet attr, int defStyle) {
	    super(context, attr, defStyle);
		this.context = (Activity)context;
	}
	
	public void initListView(int itemLayoutId, List<Map<String, Object>> data, GenericAdapter<Map<String, Object>>  cntAdapter){
		this.itemLayoutId = itemLayoutId;
		this.data = data;
		this.cntAdapter = cntAdapter;
		
		// Maps are added in list order.
		for(Map<String, Object> m: data) {
			this.cntAdapter.add(m);	
		}
	}
	
	public void setAdapter(){
		super.setAdapter(cntAdapter);
	}
	
	/**
	 * Drops the data reference and empties the adapter. The notify call redraws an attached list
	 * as empty, and without an adapter only the reference is dropped.
	 */
	public void clear(){
		data = null;
		if(cntAdapter != null){
			cntAdapter.clear();
			cntAdapter.notifyDataSetChanged();
		}
	}
}
