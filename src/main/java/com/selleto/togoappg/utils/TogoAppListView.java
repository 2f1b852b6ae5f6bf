/*
 * Watches its own scrolling and, once the last row is in view, sends a handler set through init
 * one message asking for more data. No further message goes out until resetAfterServerRequest is
 * called.
 */
package com.selleto.togoappg.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.selleto.togoappg.CntListView;

public class TogoAppListView extends CntListView implements  AbsListView.OnScrollListener  {

	boolean update =false;
	boolean sendMessage =true;
	private Handler handler;
	private Message message;

	public TogoAppListView(Context context) {
		super(context);
		
		setOnScrollListener(this);
		
	}

	public TogoAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
		
	}

	public TogoAppListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
		 
	}

	public boolean isHandlerNull(){
		return this.handler ==null;
	}

	public void setHandlerNull(){
		 this.handler =null;
	}


	public void init(Handler handler){
		this.handler = handler;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		boolean loadMore =true;
		try {
		// Example: first row 10, 5 visible, 15 total gives 15, not less than 15, so more is
		// requested; an empty list (0 + 0 against 0) also counts as at the end.
		loadMore=firstVisibleItem + visibleItemCount < totalItemCount? false : true;
		if (sendMessage && loadMore) {
			// NEED TO SEND MESSAGE
			message = Message.obtain(handler);


			// what is 1 for the first request and 2 for every request after the first reset.
			if(update){
				message.what =2;
			}else{

				message.what =1;
			}
			message.obj ="";
			message.arg1 =1;
			// With no handler set, this send fails inside the try, sendMessage stays true, and the
			// next scroll event tries again.
			handler.sendMessage(message);

			sendMessage=false;
		}
		} catch (Exception e) {
		}


	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void resetAfterServerRequest() {
		update =true;
		sendMessage=true;

	}


}
