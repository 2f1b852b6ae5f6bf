/*
 * A compound view that inflates its up button, down button and number text into itself. Nothing is
 * interactive until setup is called, which installs the click listeners and the font, sets the
 * starting value and displays it. Each accepted click changes the value, refreshes the text and
 * then calls the optional callback with null, so listeners read the new value through getValue.
 */
package com.selleto.togoappg.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.togoappg.R;

	public class CustomNumberPicker extends LinearLayout {
		protected static final String TAG = "CustomNumberPicker";
		/**
		 * Current count. The down button never takes it below zero and the up button has no upper
		 * limit, but setup accepts any start value, negative included.
		 */
		private int number;
		public CustomNumberPicker(Context context) {
			this(context, null);
		}

		public CustomNumberPicker(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Attaching to this view puts the layout's children directly under it, so findViewById
			// on this picker finds the buttons and the text.
			li.inflate(R.layout.custom_number_picker_layout, this, true);
		}

		public void setup(Activity activity,final int initialNum,final CallBack changeNum,int styleArrow){
			// The asset font is loaded on every setup call and is applied to both arrow buttons.
			Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/FontAwesome.ttf");
			number=initialNum;
			final CustomNumberPicker customNumberPicker=this;
			findViewById(R.id.numberPickerUpBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, from 3 a click shows "4" and then fires the callback.
					customNumberPicker.number++;
					setupText();
					Log.v(TAG,"click up");
					if(changeNum!=null)
						changeNum.execute(null);
				}
			});
			((TextView)findViewById(R.id.numberPickerUpBtn)).setTypeface(tf);
			((TextView)findViewById(R.id.numberPickerUpBtn)).setTextAppearance(activity, styleArrow);

			findViewById(R.id.numberPickerDownBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG,"click down");
					// At 0 a click changes nothing and fires no callback; at 1 it goes to 0 and
					// notifies.
					if(customNumberPicker.number > 0 ){
						customNumberPicker.number--;
						setupText();
						if(changeNum!=null)
							changeNum.execute(null);
					}
				}
			});
			((TextView)findViewById(R.id.numberPickerDownBtn)).setTypeface(tf);
			// Shows the initial value at once instead of waiting for a first click.
			setupText();
		}
		/**
		 * Concatenating with an empty string turns the int into its decimal text, so -2 displays
		 * as "-2".
		 */
		private void setupText(){
			((TextView)findViewById(R.id.numberPickerText)).setText(""+number);
		}

		public int getValue(){
			return number;
		}
	}
