/*
 * Builds a content query from the intent extras "filters", "searchField" and "section", fetches a
 * plist over the network on a background task, and shows its "feed" entries in a list, an
 * empty-result label, or an error dialog. onCreate composes the URL and passes it to
 * initializeNewsListView. That method's AsyncTask fills the list's adapter in doInBackground and
 * attaches it in onPostExecute. getNewsAdapter binds each row: it gives the item a cache folder
 * under the external cache directory, loads the item's icon into that folder, and opens
 * NewsDetailsActivity on click.
 */
package com.selleto.mercedes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.PList;
import com.selleto.gtap.widget.GenericAdapter;
import com.selleto.togoappg.CntListAdapter;
import com.selleto.togoappg.CntListView;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * This class implements the search results level
 *
 */
public class SearchResultActivity extends MercedesTechActivity {
	private static final String TAG = "MerchedesTechSearchResultActivity";
	private ArrayList<String> filters;
	private String searchTxt;
	private String section;

	int CLICK_EFFECT_TIME_ANIMATION = 500; 
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * A child counts as inside when it equals the base or starts with the base plus a separator:
	 * "/c/news/../x" resolves outside "/c/news", and "/c/newsX" does not match either. An
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		String url;
		// The launching intent must carry all three extras, because filters and section are
		// dereferenced below with no null check.
		filters = (ArrayList<String>) getIntent().getExtras().get("filters");
		searchTxt = getIntent().getExtras().getString("searchField");
		section = getIntent().getExtras().getString("section");
		
		Log.v(TAG,searchTxt + " filter=" + filters.toString() + " section=" + section);
		
		ImageButton btnLeft = (ImageButton) findViewById(R.id.header_left_button);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// compose the result query
		url = "http://content.example/";
		// News branch: each lowercased filter is folded into the search text. For example, text
		// "amg" with filters ["Cars"] becomes "amg cars", which is sent as query=amg+cars.
		if (section .equals("news")) {
			url += "news.plist?channel=mercedes"; 
			
			// the filters are appended to the search text
			for (String s: filters){
				searchTxt = searchTxt + " " + s.toLowerCase(); 
			}
			
			try {
				url += "&query=" + URLEncoder.encode(searchTxt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
			}
		} else {
			// Other sections: each lowercased filter string is appended as a raw parameter, and
			// sep stays empty until after the first one so no leading "&" appears. For example,
			// filters ["Type=car"] and text "amg" give "mercedestech.plist?type=car&query=amg",
			// and no filters give "mercedestech.plist?query=amg".
			url += "mercedestech.plist?";
			
			// each filter is a query parameter
			String sep = "";
			for (String s: filters){
				url += sep + s.toLowerCase();
				sep = "&";
			}
			
			// A null or empty search text adds no query parameter, so the URL carries only the
			// filters.
			if (searchTxt != null && !searchTxt.equals("")) {
				try {
					url += sep + "query=" + URLEncoder.encode(searchTxt, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
		
		initializeNewsListView(url);
	}

	/**
	 * Build the news list view
	 * 
	 * @param url
	 *            the url of the plist
	 */
	private void initializeNewsListView(final String url) {
		// The news field is written in doInBackground and read in onPostExecute. Its state
		// together with the returned string selects among three outcomes: show the list, show an
		// error, or show the empty-result label.
		new AsyncTask<String, String, String>() {
			List<Map<String, Object>> news;

			CntListView lvNews = (CntListView) SearchResultActivity.this
					.findViewById(R.id.lv_news);

			@Override
			protected void onPreExecute() {
				SearchResultActivity.this.findViewById(R.id.progress)
						.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(String... s) {
				try {
					Log.d(TAG, "request: [" + url + "]");
					SAXReader reader = SAXReader.createDefault();

					Document doc = reader.read(new URL(url).openStream());
					// The plist root is converted to a dictionary, and its "feed" entry is
					// expected to be a list of string-keyed maps; the cast is unchecked.
					news = (List<Map<String, Object>>) PList.toDictionary(
							doc.getRootElement()).get("feed");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					// Returning the exception text marks the request as failed for onPostExecute,
					// while news stays null.
					return e.toString();
				}

				// An empty feed is reset to null so that onPostExecute shows the empty-result
				// label instead of an empty list.
				if (news != null && news.size() > 0) {
					lvNews.initListView(R.layout.news_row, news,
							getNewsAdapter());
				}else{
					news = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(String state) {
				// The checks run in this order because a failed request also leaves news null; a
				// non-null state is what separates an error from an empty result.
				if(news != null){
					lvNews.setAdapter();
				}else if(state != null){
					// the request failed: an error, not an empty result
					cu.showDialog(getString(R.string.generic_error));
				}else{
					findViewById(R.id.tvResultSearchEmpty).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.tvResultSearchEmpty)).setTypeface(tfTitle);
				}
				
				SearchResultActivity.this.findViewById(R.id.progress)
						.setVisibility(View.GONE);
			}

		}.execute("");
	}

	/**
	 * Adapter for the search result news
	 * 
	 * @return the adapter to fill the news
	 */
	protected GenericAdapter<Map<String, Object>> getNewsAdapter() {
		return new CntListAdapter(SearchResultActivity.this, R.layout.news_row) {
			// Each item is cached under <external cache>/<section>/<folder>, where the folder is
			// the item's "code" in the mercedestech section and its "id" otherwise.
			private final String path = getExternalCacheDir().getAbsolutePath() + "/" + section + "/";
			class ViewHolder {
				public TextView header;
				public TextView footer;
				public TapAutoLoadingImage image;
				public TextView title;
			}

			ViewHolder vh;

			@Override
			protected void customizeView(View row, Object viewHolder,
					final int position) {
				Log.v("mylog", "customize view " + position);

				// vh is reassigned on every call, so it only ever holds the holder of the row
				// being bound.
				vh = (ViewHolder) viewHolder;

				final Map<String, Object> obj = getItem(position);
				String dir;
				if (section.equals("mercedestech")){
					dir = obj.get("code").toString();
				} else {
					dir = obj.get("id").toString();
				}
				File f = new File(path + dir);
				// The containment check keeps a "code" or "id" such as "../x" from creating
				// folders or storing icons outside the section folder. Such rows still show their
				// text but get no icon.
				boolean inCacheFolder = isInsideFolder(new File(path), f);
				if(inCacheFolder && !f.exists())
					f.mkdirs();
				
				if (obj.containsKey("date"))
					vh.header.setText(obj.get("date").toString());
				
				if (obj.containsKey("description")){
					if (vh.footer != null){
						vh.footer.setText(obj.get("description").toString());
					}
				}
				if (obj.containsKey("title"))
					vh.title.setText(obj.get("title").toString());
				
				// The recycled image view is cleared first, so a reused row never keeps the
				// previous item's icon when this item has none or it is still loading.
				vh.image.clear();
				if (inCacheFolder && obj.containsKey("icoUrl")){
					cu.app.imageManager.displayImage(obj.get("icoUrl").toString(), f.getAbsolutePath(), SearchResultActivity.this, vh.image);
				}

				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After the press effect of CLICK_EFFECT_TIME_ANIMATION ms, a mercedestech
						// row looks up its detail by "code", and a null result shows a not-found
						// dialog. Rows of other sections pass their own map as the "Item" extra,
						// which requires the map to be Serializable at runtime.
						clickPressEffect(v, new CallBack() {

							@Override
							public boolean execute(
									HashMap<String, Object> parameters)
									throws RuntimeException {
								
								if (section.equals("mercedestech")) {
									showMercedestechItem(
											(String) obj.get("code"),
											new CallBack() {

												@Override
												public boolean execute(
														HashMap<String, Object> parameters)
														throws RuntimeException {
													if (parameters != null) {
														Intent act = new Intent(
																SearchResultActivity.this,
																NewsDetailsActivity.class);
													 	act.putExtra(
																"Item",
																parameters);														 
														startActivity(act);
													} else {
														cu.showDialog(getString(R.string.no_search_found));
													}
													return false;
												}
											});
								} else {
									Intent act = new Intent(
										SearchResultActivity.this,
										NewsDetailsActivity.class);
									act.putExtra(
										"Item",
												(Serializable) obj);														 
									startActivity(act);
								}
								
								return false;
							}
						}, CLICK_EFFECT_TIME_ANIMATION);
					}
				});
			}

			@Override
			protected Object buildViewHolder(View row) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.header = (TextView) row
						.findViewById(R.id.tvNeswRowHeader);
				viewHolder.header.setTypeface(tfContent);
				
				// The width cap is the screen width minus 110 dp. For example, a 1080 px screen at
				// density 3 gives 1080 − 330 = 750 px.
				viewHolder.header.setMaxWidth(m.widthPixels
						- (int) (110 * m.density));
				// if is the mercedestech news list
				viewHolder.footer = (TextView) row
						.findViewById(R.id.tvNewsRowFooter);
				// The footer view exists only in some row layouts, which is why customizeView also
				// checks it for null.
				if (viewHolder.footer != null) {
					viewHolder.footer.setTypeface(tfContent);
					
					viewHolder.footer.setMaxWidth(m.widthPixels
							- (int) (110 * m.density));
				}
				viewHolder.title = (TextView) row
						.findViewById(R.id.tvNewsRowTitle);
				viewHolder.title.setTypeface(tfTitle);
				
				viewHolder.title.setMaxWidth(m.widthPixels
						- (int) (110 * m.density));
				viewHolder.image = (TapAutoLoadingImage) row
						.findViewById(R.id.ivNewsRowImage);
				return viewHolder;
			}

			// refresh, getBitmap and doOnClick are no-ops; clicks are wired directly in
			// customizeView instead.
			@Override
			public void refresh() {
			}

			@Override
			public Bitmap getBitmap(int position) {
				return null;
			}

			@Override
			public CallBack doOnClick(int position, View v) {
				return null;
			}
		};
	}
}
