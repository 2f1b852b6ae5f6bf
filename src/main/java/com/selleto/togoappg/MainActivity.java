/*
 * Builds the main screen around a MenuSlider, passing its init a left-menu layout, content and
 * header layouts, and callbacks. The menu callback fills a 100-row list, and tapping a row swaps
 * the slider's content. Even rows load a second list and odd rows cross-fade to another layout.
 * Slide open and close callbacks write the state into the header title.
 */
package com.selleto.togoappg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selleto.gtap.AppActivity;
import com.selleto.gtap.utils.CallBack;

import java.util.HashMap;

public class MainActivity extends AppActivity {
	
	private boolean isOpen;
	private float xpOpen;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// This lookup must follow setContentView, since findViewById searches the inflated layout;
		// the cast assumes R.id.root is a MenuSlider.
		final MenuSlider root=(MenuSlider)findViewById(R.id.root);
		initHeader(root);
	}
	
	private void initHeader(final MenuSlider root){
		root.init(this, R.layout.left_menu,new CallBack(){
			@Override
			public boolean execute(HashMap<String, Object> params){
				// R.id.listView is looked up when the callback runs, so it must be in the view
				// hierarchy by then.
				ListView lv=(ListView)findViewById(R.id.listView);   
				String[] songsArray=new String[100]; //what we put in the ListView
				// Fills labels "Song 0" to "Song 99".
				for(int i=0;i<songsArray.length;i++){
					 songsArray[i]="Song "+i;
				}
				lv.setAdapter(new ArrayAdapter<String>(MainActivity.this,R.layout.row_listview,songsArray){
					@Override
				    public View getView(int position, View convertView, ViewGroup parent) {
				        // A recycled row is reused as it is, so only its title text is reset
				        // below.
				        if (convertView == null) {
				            // Inflating the layout 
				            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				            convertView = inflater.inflate(R.layout.row_listview, null);
				        }
				        TextView tv=(TextView) convertView.findViewById(R.id.tvTitle);
				        tv.setText(getItem(position));
				        return convertView;
				    }
				});
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position 0, 2, 4 and so on load content_view1 with its own list;
						// position 1, 3, 5 and so on fade to content_view2.
						if(position % 2==0){
							root.changeContent(R.layout.content_view1,new CallBack(){
								@Override
								public boolean execute(HashMap<String, Object> params){
									// R.id.listView1 comes from the content_view1 layout just
									// passed to changeContent.
									final ListView lv=(ListView)findViewById(R.id.listView1);   
									String[] songsArray=new String[100]; //what we put in the ListView
									for(int i=0;i<songsArray.length;i++){
										 songsArray[i]="Song "+i;
									}
									lv.setAdapter(new ArrayAdapter<String>(MainActivity.this,R.layout.row_listview_content,songsArray){
										@Override
									    public View getView(int position, View convertView, ViewGroup parent) {
									        if (convertView == null) {
									            // Inflating the layout 
									            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									            convertView = inflater.inflate(R.layout.row_listview_content, null);
									        }
									        TextView tv=(TextView) convertView.findViewById(R.id.tvTitle);
									        // Row 3, for example, shows "content item Song 3".
									        tv.setText("content item " + getItem(position));
									        return convertView;
									    }
									});
									return false;
								}
							});
						}else{
							// Fade out the content, then swap it and fade the new one in
							AlphaAnimation animation = new AlphaAnimation(1,0);
							animation.setDuration(2000);
							// Fill-after keeps the old content invisible once the fade ends, until
							// onAnimationEnd replaces it.
							animation.setFillAfter(true);
							animation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									root.changeContent(R.layout.content_view2,null);
									// fade in the new content
									AlphaAnimation ani = new AlphaAnimation(0,1);
									ani.setDuration(2000);
									ani.setFillAfter(true);
									root.getContentMenu().startAnimation(ani);
								}
							});
							root.getContentMenu().startAnimation(animation);
						}	
						// This runs right after either branch starts, so for odd rows the menu
						// closes while the 2000 ms fade is still running.
						root.close(300);
					}
				});
				return false;
			}
		
		},R.layout.content_view1,null,R.layout.header_view,new CallBack(){
			@Override
			public boolean execute(HashMap<String, Object> params) {
				((TextView)findViewById(R.id.tvTitleHeader)).setText("start");
				return false;
			}
		},R.id.header_button);
		
		root.setSlideClose(new CallBack() {
			@Override
			public boolean execute(HashMap<String, Object> params){
				((TextView)findViewById(R.id.tvTitleHeader)).setText("Close");
				return false;
			}
		});
		
		root.setSlideOpen(new CallBack() {
			@Override
			public boolean execute(HashMap<String, Object> params){
				((TextView)findViewById(R.id.tvTitleHeader)).setText("Open");
				return false;
			}
		});
		
		root.setSlideTime(500);
	}	
}
