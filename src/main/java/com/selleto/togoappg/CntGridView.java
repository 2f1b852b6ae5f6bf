/*
 * A grid view that owns its adapter. initListView wraps each integer, string or boolean element in
 * a single-entry map under "key" (map elements are added as they are) and adds it to the given
 * adapter. setAdapter later attaches that adapter to the grid. The constructors cast the context
 * to Activity, so the view must be created inside an Activity.
 */
package com.selleto.togoappg;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.selleto.gtap.widget.ExpandableHeightGridView;
import com.selleto.gtap.widget.GenericAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CntGridView extends ExpandableHeightGridView {
	public static enum ObjectType {integer, string, map, bool};

	int itemLayoutId;
	public Activity context;

	GenericAdapter<Map<String, Object>> cntAdapter;

	List data;

	public CntGridView(Context context) {
		super(context);
		this.context = (Activity) context;
	}

	public CntGridView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = (Activity) context;

	}

	public CntGridView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = (Activity) context;
	}

	@SuppressWarnings("unchecked")
	public void initListView(int itemLayoutId, List data, GenericAdapter cntAdapter, ObjectType type) {
		this.itemLayoutId = itemLayoutId;
		this.data = data;
		this.cntAdapter = cntAdapter;
		Map<String, Object> obj;
		// The type must match the element type. For example, the string list ["a","b"] adds
		// {key=a} and {key=b}, while a mismatched type throws ClassCastException inside the loop.
		switch (type){
		case integer:
			for (Integer m : (List<Integer>)data) {
				obj = new HashMap<String, Object>();
				obj.put("key", m);
				this.cntAdapter.add(obj);
			}
			break;
			
		case string:
			for (String m : (List<String>)data) {
				obj = new HashMap<String, Object>();
				obj.put("key", m);
				this.cntAdapter.add(obj);
			}
			break;
		
		case bool:
			for (Boolean m : (List<Boolean>)data) {
				obj = new HashMap<String, Object>();
				obj.put("key", m);
				this.cntAdapter.add(obj);
			}
			break;
		
		case map:
			for (Map m : (List<Map>)data) {
				this.cntAdapter.add(m);
			}
			break;
			
		}
	}
	
	public void setAdapter(){
		super.setAdapter(cntAdapter);
	}
	
	public void notifyDataSetChanged(){
		// The adapter is notified only when it has been set and is the one currently attached to
		// the grid.
		if(cntAdapter != null && getAdapter().equals(cntAdapter)){
			cntAdapter.notifyDataSetChanged();
		}
	}
}
