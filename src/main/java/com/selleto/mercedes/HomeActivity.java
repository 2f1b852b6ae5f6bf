/*
 * Hosts a slide-out side menu whose six entries each swap a content layout into the slider and run
 * a matching init routine. Each routine writes the shared section string, retitles the header and
 * loads its data on an AsyncTask. Data comes from remote plist feeds for the news, brochure and
 * model lists, from the bundled tech.plist asset for the filter grids, and from serialized maps in
 * the external cache for favorites. Grid adapters add and remove tokens in the activity's filters
 * list, which doSearch sends to SearchResultActivity with the typed text. The selected menu index
 * survives recreation through saved state, and a receiver registered in onCreate and unregistered
 * in onDestroy reloads favorites.
 */
package com.selleto.mercedes;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selleto.gtap.utils.BackgroundAsyncTask;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.DownloadTask;
import com.selleto.gtap.utils.IOUtils;
import com.selleto.gtap.utils.PList;
import com.selleto.gtap.utils.Utils;
import com.selleto.gtap.widget.GenericAdapter;
import com.selleto.togoappg.CntGridView;
import com.selleto.togoappg.CntListAdapter;
import com.selleto.togoappg.CntListView;
import com.selleto.togoappg.ImageManager;
import com.selleto.togoappg.MenuSlider_2_2;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class HomeActivity extends MercedesTechActivity {
	/**
	 * Stores the side menu's selected index under "sectionSaved" so onCreate can reopen the same
	 * section after recreation; the cast chain expects the left menu list to already carry a
	 * MenuListAdapter.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sectionSaved", ((MenuListAdapter) ((ListView) findViewById(R.id.lv_left_menu)).getAdapter()).getSelectedItem());
	}

	/**
	 * Intent action that onCreate registers updateFavoriteNews for.
	 */
	public static final String FAVORITE_UPDATE_RECEIVER = "com.selleto.mercedestechg.FAVORITE_UPDATE_RECEIVER";
	private static final String TAG = "HomeActivity";
	/**
	 * Duration passed to clickPressEffect together with every row's click action.
	 */
	private int CLICK_EFFECT_TIME_ANIMATION = 500;
	/**
	 * Side menu entries in display order; a position in this list is the index saved under
	 * "sectionSaved" and held by MenuListAdapter.
	 */
	private ArrayList<MenuItem> menuListItems;
	private MenuSlider_2_2 root;
	/**
	 * Index of the entry shown first: 0 unless restored from saved state. menuInitialize reads it
	 * again to highlight the matching row.
	 */
	private int menuPositionItem;

	/**
	 * Filter tokens picked in the grids, each a filterType prefix plus the item key (for example
	 * "f1=" plus a key). doSearch sends them to the results screen. They are cleared whenever a
	 * filter section opens or its reset button is pressed.
	 */
	private ArrayList<String> filters = new ArrayList<String>();
	/**
	 * Row count asked for in the latest news fetch; it grows by NEWS_SIZE_INCREMENT per page.
	 */
	private int newsSize;
	private final int NEWS_SIZE_INCREMENT = 25;

	/**
	 * Reloads the favorites list when the favorites section is shown.
	 */
	BroadcastReceiver updateFavoriteNews = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The section check stops a broadcast from refilling the shared news list while
			// another section is on screen.
			if (cu.app.section.equals("favorite"))
				initFavorite();
		}
	};

	/**
	 * Each section callback below runs its init routine and logs any exception, so the exception
	 * does not propagate to the slider's caller; all of them return false.
	 */
	CallBack newsInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {
			try {
				initNews();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}
	};

	CallBack favoriteInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {
			try {
				initFavorite();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}
	};
	CallBack searchInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {
			try {
				initSearch();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}
	};
	CallBack brochureInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {
			try {
				initBrochure();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}
	};
	CallBack modelsInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {
			try {
				initModels();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}
	};
	CallBack mercedestechInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {
			try {
				initMercedestech();
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MercedesTechApp) app).gu.registerToGcm();
		// Adapters load every row image through this shared image manager, so it has to exist
		// before any list binds rows.
		cu.app.imageManager = new ImageManager(this, null);
		setContentView(R.layout.activity_home);
		// The order of the adds fixes each menu position: 0 news, 1 search, 2 brochures, 3 models,
		// 4 three-grid filters, 5 favorites. A saved index refers to these positions.
		menuListItems = new ArrayList<MenuItem>();

		// creazione menu laterali
		menuListItems.add(new MenuItem(R.drawable.menu_1, getString(R.string.title_menu_1), R.layout.news_view, newsInitialize));
		menuListItems.add(new MenuItem(R.drawable.menu_3, getString(R.string.title_menu_2), R.layout.mercedestech_view, searchInitialize));
		menuListItems.add(new MenuItem(R.drawable.menu_4, getString(R.string.title_menu_3), R.layout.brochure_view, brochureInitialize));
		menuListItems.add(new MenuItem(R.drawable.menu_5, getString(R.string.title_menu_4), R.layout.models_view, modelsInitialize));
		menuListItems.add(new MenuItem(R.drawable.menu_6, getString(R.string.title_menu_5), R.layout.mercedestech_view, mercedestechInitialize));
		// News and favorites share news_view, and both filter sections share mercedestech_view,
		// which is why their init routines look up the same view ids (lv_news, gvCategories,
		// gvMotorClass).
		menuListItems.add(new MenuItem(R.drawable.menu_2, getString(R.string.title_menu_6), R.layout.news_view, favoriteInitialize));
		root = (MenuSlider_2_2) findViewById(R.id.root);
		menuPositionItem = 0;
		// A missing bundle or key keeps position 0, the news section.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("sectionSaved")) {
				menuPositionItem = savedInstanceState.getInt("sectionSaved");
			}
		}

		// Builds the slider from the menu container, menuInitialize, and the chosen entry's layout
		// and init callback, so the first screen matches menuPositionItem. The extra callback
		// clears header_menu's selected state.
		root.initialize(this, R.layout.menu_container, menuInitialize, menuListItems.get(menuPositionItem).contentLayout, menuListItems.get(menuPositionItem).initContent, R.layout.header_view,
				new CallBack() {
					@Override
					public boolean execute(HashMap<String, Object> args) throws RuntimeException {
						findViewById(R.id.header_menu).setSelected(false);
						return false;
					}
				}, R.id.header_button);

		// The open and close callbacks keep header_button's selected state in step with the
		// slider.
		root.setSlideClose(new CallBack() {
			@Override
			public boolean execute(HashMap<String, Object> args) throws RuntimeException {
				findViewById(R.id.header_button).setSelected(false);
				return false;
			}
		});

		root.setSlideOpen(new CallBack() {
			@Override
			public boolean execute(HashMap<String, Object> args) throws RuntimeException {
				findViewById(R.id.header_button).setSelected(true);
				return false;
			}
		});
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(updateFavoriteNews, new IntentFilter(FAVORITE_UPDATE_RECEIVER));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfTitle);
	}

	/**
	 * Shows the news section. It sets the section to "news" and makes the right header button
	 * rerun this method. With a connection it loads the first page and attaches a paging scroll
	 * listener; without one it only shows a dialog.
	 */
	protected void initNews() {
		cu.app.section = "news";
		((TextView) findViewById(R.id.tvMenuSection)).setText(getString(R.string.title_menu_1));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
		findViewById(R.id.header_button_right).setVisibility(View.VISIBLE);
		findViewById(R.id.header_button_right).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initNews();
			}
		});
		if (cu.checkConnection()) {
			// Resets paging so a reload starts again from a single page.
			newsSize = NEWS_SIZE_INCREMENT;
			String url = "http://cms.example/news.plist?channel=mercedes&offset=0&size=" + newsSize;
			// Offset 0 selects the first row once the list is bound.
			initializeNewsListView(url, 0);

			final CntListView lvNews = (CntListView) root.findViewById(R.id.lv_news);

			// setOnScrollListener replaces any listener left by an earlier initNews call, so only
			// one pager is active.
			lvNews.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int currentVisibleItemCount;
				private int currentScrollState;
				private int currentFirstVisibleItem;

				// The end check runs only on a change of scroll state; onScroll just records the
				// positions it uses.
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					this.currentScrollState = scrollState;
					this.isScrollCompleted();
				}

				// loads the next page once the list has stopped at its end
				private void isScrollCompleted() {
					if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
						// Example: with 25 rows, first visible row 18 and 7 rows visible, 18 + 7 =
						// 25 ≥ 25, so the next page loads.
						if (this.currentFirstVisibleItem + this.currentVisibleItemCount >= lvNews.getCount()) {
							Log.v(TAG, "load more item");
							// Each page fetches again from offset 0 with a larger size, rebuilding
							// the whole list. The selection offset brings the user back near where
							// they stopped. Example: newsSize goes from 25 to 50, and the offset
							// 50 - 25 - 1 = 24 selects the last row of the previous page.
							newsSize += NEWS_SIZE_INCREMENT;
							String url = "http://cms.example/news.plist?channel=mercedes&offset=0&size=" + newsSize;
							initializeNewsListView(url, newsSize - NEWS_SIZE_INCREMENT - 1);
						}
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					this.currentFirstVisibleItem = firstVisibleItem;
					this.currentVisibleItemCount = visibleItemCount;
				}
			});

		} else {
			cu.showDialog(getString(R.string.error_no_network));
		}
	}

	/**
	 * Shows saved favorites, read from the "favorite" folder in the external cache, in the shared
	 * news list. The right header button is hidden here because favorites have no reload.
	 */
	protected void initFavorite() {
		cu.app.section = "favorite";
		findViewById(R.id.header_button_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvMenuSection)).setText(getString(R.string.title_menu_6));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);

		new AsyncTask<String, String, String>() {

			CntListView lvNews = (CntListView) root.findViewById(R.id.lv_news);
			List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();

			protected void onPreExecute() {
				// Emptying the old adapter removes rows left from the previous section while the
				// files are being read.
				GenericAdapter<Map<String, Object>> oldAdapter = (GenericAdapter<Map<String, Object>>) lvNews.getAdapter();
				if (oldAdapter != null) {
					oldAdapter.clear();
					oldAdapter.notifyDataSetChanged();
				}
				showProgress();
			}

			protected String doInBackground(String... sUrl) {

				// A missing folder is created and no list is built in that pass. Otherwise each
				// file in the folder is read back as one item map, in listFiles order.
				File rootFavorite = new File(getExternalCacheDir().getAbsolutePath() + "/favorite/");
				if (!rootFavorite.exists()) {
					rootFavorite.mkdirs();
				} else {
					// listFiles returns null when the path cannot be listed, and this check skips
					// the loop in that case.
					if (rootFavorite.listFiles() != null) {
						for (final File f : rootFavorite.listFiles()) {
							@SuppressWarnings("unchecked")
							Map<String, Object> item = (Map<String, Object>) IOUtils.readSerializedObjectFromFile(HomeActivity.this, f.getAbsolutePath(), f.getName());
							news.add(item);
						}
					}
					// Favorites use the news row layout and news adapter, so they look and click
					// like news items.
					lvNews.initListView(R.layout.news_row, news, getNewsAdapter(news));
				}

				return null;
			}

			protected void onPostExecute(String result) {
				// Attaching in onPostExecute keeps the adapter swap on the UI thread.
				lvNews.setAdapter();
				hideProgress();
			}
		}.execute("");
	}

	/**
	 * Fetches a news plist from url on a background thread and takes its "feed" array as item
	 * maps. It binds them with the news adapter and then selects row offset. First it makes sure
	 * the folder Utils.getFile gives for the current section exists.
	 */
	private void initializeNewsListView(final String url, final int offset) {
		String path = Utils.getFile(this, cu.app.section + "/").getAbsolutePath();
		File p = new File(path);
		if (!p.exists())
			p.mkdirs();
		new AsyncTask<String, String, String>() {
			CntListView lvNews = (CntListView) root.findViewById(R.id.lv_news);
			List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();

			protected void onPreExecute() {
				showProgress();
			}

			protected String doInBackground(String... sUrl) {
				try {
					Log.d(TAG, "request: [" + url + "]");
					// Any failure, network or parsing, is caught below and turned into a non-null
					// result string.
					Document doc = SAXReader.createDefault().read(new URL(url).openStream());
					news = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("feed");
				} catch (Exception e) {
					Log.e(TAG, "request failed: [" + url + "]", e);
					return e.toString();
				}
				lvNews.initListView(R.layout.news_row, news, getNewsAdapter(news));
				return null;
			}

			protected void onPostExecute(String result) {
				// result holds the error of a failed request
				if (result != null)
					cu.showDialog(getString(R.string.generic_error));
				// setSelection follows setAdapter so the row index refers to the newly bound data.
				lvNews.setAdapter();
				lvNews.setSelection(offset);
				hideProgress();
			}
		}.execute("");
	}

	/**
	 * Shows the two-grid search section under the section string "news". The search button and the
	 * keyboard search action both call doSearch with the typed text. The brands and types grids
	 * are filled from the tech.plist asset, both multi-select with an empty filterType, so their
	 * filter tokens are bare keys.
	 */
	protected void initSearch() {
		cu.app.section = "news";
		((TextView) findViewById(R.id.tvMenuSection)).setText(getString(R.string.title_menu_2));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
		findViewById(R.id.header_button_right).setVisibility(View.GONE);
		final ImageButton ibtSearch = (ImageButton) findViewById(R.id.ibtSearch);
		// Drops tokens from an earlier visit because the grid selections start empty again.
		filters.clear();
		final EditText etSearch = (EditText) findViewById(R.id.etSearchField);
		ibtSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch(etSearch.getText().toString());
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is handled; returning false for other actions
				// leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch(etSearch.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		new AsyncTask<String, String, String>() {

			CntGridView gvSearchFilterModels = (CntGridView) root.findViewById(R.id.gvCategories);
			CntGridView gvSearchFilterSector = (CntGridView) root.findViewById(R.id.gvMotorClass);

			List<Map<String, Object>> models = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> sector = new ArrayList<Map<String, Object>>();

			protected void onPreExecute() {
				showProgress();
				gvSearchFilterModels.setExpanded(true);
				gvSearchFilterSector.setExpanded(true);

			}

			protected String doInBackground(String... sUrl) {
				try {
					// Reads a bundled asset, so this section does not check the connection.
					Document doc = new SAXReader().read(getAssets().open("tech.plist"));
					models = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("brands");
					sector = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("types");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					return null;
				}
				// With multifilter true and an empty prefix, every tapped key goes into filters as
				// the bare key, and several can be active at once.
				gvSearchFilterModels.initListView(R.layout.filter_smart_search_row, models, getFilterSmartSearchAdapter(true, "", null), CntGridView.ObjectType.string);
				gvSearchFilterSector.initListView(R.layout.filter_smart_search_row, sector, getFilterSmartSearchAdapter(true, "", null), CntGridView.ObjectType.string);
				return null;
			}

			protected void onPostExecute(String result) {
				gvSearchFilterModels.setAdapter();
				gvSearchFilterSector.setAdapter();
				// Installed after loading so both grid adapters exist. The reset clears the typed
				// text, the shared filters and each grid's selection through refresh.
				findViewById(R.id.header_button_right).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						etSearch.setText("");
						filters.clear();
						((CntListAdapter) gvSearchFilterSector.getAdapter()).refresh();
						((CntListAdapter) gvSearchFilterModels.getAdapter()).refresh();
					}
				});
				findViewById(R.id.header_button_right).setVisibility(View.VISIBLE);

				hideProgress();
			}
		}.execute("");
		((TextView) findViewById(R.id.tvMercedestechHeader1)).setTypeface(tfContent);
		((TextView) findViewById(R.id.tvMercedestechHeader1)).setText(getString(R.string.smart_search_header_1));
		((TextView) findViewById(R.id.tvMercedestechHeader2)).setTypeface(tfContent);
		((TextView) findViewById(R.id.tvMercedestechHeader2)).setText(getString(R.string.smart_search_header_2));
		((TextView) findViewById(R.id.tvMercedestechHeader3)).setVisibility(View.GONE);

	}

	/**
	 * Shows brochures from the "pdfs" array of a remote plist. A null list, from a failed request
	 * or a missing key, shows the no_search_found dialog instead of binding.
	 */
	protected void initBrochure() {
		cu.app.section = "brochure";
		((TextView) findViewById(R.id.tvMenuSection)).setText(getString(R.string.title_menu_3));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
		findViewById(R.id.header_button_right).setVisibility(View.GONE);
		if (cu.checkConnection()) {
			String url = "http://cms.example/pdf.plist?channel=mercedes";
			new AsyncTask<String, String, String>() {
				CntListView lvBrochure = (CntListView) root.findViewById(R.id.lv_brochure);
				List<Map<String, Object>> brochure = null;

				protected void onPreExecute() {
					showProgress();
				}

				protected String doInBackground(String... sUrl) {
					try {
						Log.d(TAG, "request: [" + url + "]");
						Document doc = SAXReader.createDefault().read(new URL(url).openStream());
						brochure = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("pdfs");
					} catch (Exception e) {
						// Failure leaves brochure null, which onPostExecute reports as no results.
						return null;
					}
					if (brochure != null)
						lvBrochure.initListView(R.layout.brochure_row, brochure, getBrochureAdapter());
					return null;
				}

				protected void onPostExecute(String result) {
					if (brochure != null)
						lvBrochure.setAdapter();
					else
						cu.showDialog(getString(R.string.no_search_found));

					hideProgress();
				}
			}.execute("");
		} else {
			cu.showDialog(getString(R.string.error_no_network));
		}
	}

	/**
	 * Shows models from the "cars" array of a remote plist. Failures and a missing key show
	 * no_search_found, as in the brochure section.
	 */
	protected void initModels() {
		cu.app.section = "catalog";
		findViewById(R.id.header_button_right).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvMenuSection)).setText(getString(R.string.title_menu_4));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
		if (cu.checkConnection()) {
			String url = "http://cms.example/multimedia.plist?channel=mercedes";
			new AsyncTask<String, String, String>() {
				CntListView lvModels = (CntListView) root.findViewById(R.id.lv_models);
				List<Map<String, Object>> models = null;

				protected void onPreExecute() {
					showProgress();
				}

				protected String doInBackground(String... sUrl) {
					try {
						Log.d(TAG, "request: [" + url + "]");
						Document doc = SAXReader.createDefault().read(new URL(url).openStream());
						models = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("cars");
					} catch (Exception e) {
						return null;
					}
					if (models != null)
						lvModels.initListView(R.layout.brochure_row, models, getModelsAdapter());
					return null;
				}

				protected void onPostExecute(String result) {
					if (models != null)
						lvModels.setAdapter();
					else
						cu.showDialog(getString(R.string.no_search_found));

					hideProgress();
				}
			}.execute("");
		} else {
			cu.showDialog(getString(R.string.error_no_network));
		}
	}

	/**
	 * Shows the three-grid filter section from tech.plist. Categories are multi-select with tokens
	 * "f1=", models are single-select "f2=" with the smart_search_prefix label before each key,
	 * and weather is single-select "f3=". The reset button clears all three grids and the shared
	 * filters.
	 */
	protected void initMercedestech() {
		cu.app.section = "mercedestech";
		((TextView) findViewById(R.id.tvMenuSection)).setText(getString(R.string.title_menu_5));
		((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
		findViewById(R.id.header_button_right).setVisibility(View.GONE);
		final EditText etSearch = (EditText) findViewById(R.id.etSearchField);
		filters.clear();

		new AsyncTask<String, String, String>() {

			CntGridView gvMercedestechCategories = (CntGridView) root.findViewById(R.id.gvCategories);
			CntGridView gvMercedestechMotor = (CntGridView) root.findViewById(R.id.gvMotorClass);
			CntGridView gvMercedestechWeather = (CntGridView) root.findViewById(R.id.gvWeather);

			List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> motorClass = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> weather = new ArrayList<Map<String, Object>>();

			protected void onPreExecute() {
				showProgress();
				gvMercedestechCategories.setExpanded(true);
				gvMercedestechMotor.setExpanded(true);
				gvMercedestechWeather.setExpanded(true);
			}

			protected String doInBackground(String... sUrl) {
				try {
					Document doc = new SAXReader().read(getAssets().open("tech.plist"));
					categories = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("categories");
					// The asset's "models" array fills the motor class grid.
					motorClass = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("models");
					weather = (List<Map<String, Object>>) PList.toDictionary(doc.getRootElement()).get("weather");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					return null;
				}

				// Example: tapping two categories adds two "f1=" tokens, while a second tap in the
				// motor grid replaces the earlier "f2=" token instead of adding one.
				gvMercedestechCategories.initListView(R.layout.filter_smart_search_row, categories, getFilterSmartSearchAdapter(true, "f1=", null), CntGridView.ObjectType.string);
				gvMercedestechMotor.initListView(R.layout.filter_smart_search_row, motorClass, getFilterSmartSearchAdapter(false, "f2=", getString(R.string.smart_search_prefix)),
						CntGridView.ObjectType.string);
				gvMercedestechWeather.initListView(R.layout.filter_smart_search_row, weather, getFilterSmartSearchAdapter(false, "f3=", null), CntGridView.ObjectType.string);

				return null;
			}

			protected void onPostExecute(String result) {
				gvMercedestechCategories.setAdapter();
				gvMercedestechMotor.setAdapter();
				gvMercedestechWeather.setAdapter();

				hideProgress();
				findViewById(R.id.header_button_right).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						etSearch.setText("");
						filters.clear();
						((CntListAdapter) gvMercedestechCategories.getAdapter()).refresh();
						((CntListAdapter) gvMercedestechMotor.getAdapter()).refresh();
						((CntListAdapter) gvMercedestechWeather.getAdapter()).refresh();
					}
				});
				findViewById(R.id.header_button_right).setVisibility(View.VISIBLE);

			}
		}.execute("");

		((TextView) root.findViewById(R.id.tvMercedestechHeader1)).setTypeface(tfContent);
		((TextView) root.findViewById(R.id.tvMercedestechHeader2)).setTypeface(tfContent);
		((TextView) root.findViewById(R.id.tvMercedestechHeader3)).setTypeface(tfContent);

		// Same search triggers as initSearch, wired while the grid task is still loading.
		ImageButton ibtSearch = (ImageButton) findViewById(R.id.ibtSearch);
		ibtSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch(etSearch.getText().toString());
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch(etSearch.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * Runs only when app.checkConnection passes. It hands the current filters list, the typed text
	 * and the section string to SearchResultActivity; the filters extra is stored as a
	 * Serializable, which ArrayList is.
	 */
	protected void doSearch(String field) {
		if (app.checkConnection()) {
			Intent act = new Intent(this, SearchResultActivity.class);
			act.putExtra("filters", filters);
			act.putExtra("searchField", field);
			act.putExtra("section", cu.app.section);
			startActivity(act);
		} else {
			cu.showDialog(getString(R.string.error_no_network));
		}
	}

	/**
	 * Binds news maps to news_row: "date" goes to the header, "description" to the footer if the
	 * layout has one, and "title" to the title. "icoUrl" is loaded into a per-item cache folder. A
	 * tap opens NewsDetailsActivity with the whole list and the row position. path is fixed when
	 * the adapter is built, so rows use the section active at that moment.
	 */
	protected GenericAdapter<Map<String, Object>> getNewsAdapter(final List<Map<String, Object>> data) {
		return new CntListAdapter(this, R.layout.news_row) {
			ViewHolder vh;
			final String path = getExternalCacheDir().getAbsolutePath() + "/" + cu.app.section + "/";

			protected void customizeView(View row, Object viewholder, final int position) {
				Log.v("mylog", "customize view " + position);
				vh = (ViewHolder) viewholder;
				final Map<String, Object> obj = getItem(position);

				// Each item needs a "code" or "id" key; "code" wins when both are present, and the
				// value names the item's image folder.
				String id = obj.containsKey("code") ? obj.get("code").toString() : obj.get("id").toString();
				File f = new File(path + id);
				if (!f.exists()) {
					f.mkdirs();
				}
				if (obj.containsKey("date"))
					vh.header.setText(obj.get("date").toString());
				if (obj.containsKey("description") && vh.footer != null)
					vh.footer.setText(obj.get("description").toString());
				if (obj.containsKey("title"))
					vh.title.setText(obj.get("title").toString());
				// Clearing the recycled image view first stops the previous row's picture from
				// showing while the new one loads.
				vh.image.clear();
				if (obj.containsKey("icoUrl")) {
					cu.app.imageManager.displayImage(obj.get("icoUrl").toString(), f.getAbsolutePath(), HomeActivity.this, vh.image);
				}
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						clickPressEffect(v, new CallBack() {
							public boolean execute(HashMap<String, Object> args) throws RuntimeException {
								Intent start = new Intent(HomeActivity.this, NewsDetailsActivity.class);
								// Passing the full list with the position lets the details screen
								// reach the neighbouring items; the cast relies on the list being
								// Serializable.
								start.putExtra("Item", (Serializable) data);
								start.putExtra("position", position);
								startActivity(start);
								return false;
							}
						}, CLICK_EFFECT_TIME_ANIMATION);
					}
				});
			}

			protected Object buildViewHolder(View root) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.header = (TextView) root.findViewById(R.id.tvNeswRowHeader);
				viewHolder.header.setTypeface(tfContent);
				// Leaves 110 density-scaled pixels for the rest of the row. Example: widthPixels
				// 720 at density 2 gives 720 - 220 = 500 px for the text.
				viewHolder.header.setMaxWidth(m.widthPixels - (int) (110 * m.density));
				viewHolder.footer = (TextView) root.findViewById(R.id.tvNewsRowFooter);
				// The footer view is optional in the row layout, so it is only styled when found.
				if (viewHolder.footer != null) {
					viewHolder.footer.setTypeface(tfContent);
					viewHolder.footer.setMaxWidth(m.widthPixels - (int) (110 * m.density));
				}
				viewHolder.title = (TextView) root.findViewById(R.id.tvNewsRowTitle);
				viewHolder.title.setMaxWidth(m.widthPixels - (int) (110 * m.density));
				viewHolder.title.setTypeface(tfTitle);
				viewHolder.image = (TapAutoLoadingImage) root.findViewById(R.id.ivNewsRowImage);
				return viewHolder;
			}

			public class ViewHolder {
				public TextView header;
				public TextView footer;
				public TextView title;
				public TapAutoLoadingImage image;
			}

			// These overrides are empty: news rows handle taps through their own listener and load
			// images through the image manager.
			@Override
			public void refresh() {
			}

			@Override
			public Bitmap getBitmap(int position) {
				return null;
			}

			@Override
			public CallBack doOnClick(int position, View view) {
				return null;
			}

		};
	}

	/**
	 * Builds a grid adapter whose rows are maps with a "key". The key names a drawable to show, or
	 * else becomes the label text. Each adapter keeps its own selected positions and mirrors them
	 * as filterType+key tokens in the shared filters list. With multifilter false, at most one row
	 * is selected at a time.
	 */
	protected GenericAdapter<Map<String, Object>> getFilterSmartSearchAdapter(final boolean multifilter, final String filterType, final String prefix) {
		return new CntListAdapter(this, R.layout.filter_smart_search_row) {

			ViewHolder vh;
			ArrayList<Integer> selected = new ArrayList<Integer>();
			String oldValueSelected = "";
			// -1 means no row is selected in single-select mode.
			int oldPositionSelected = -1;

			protected void customizeView(final View row, Object viewholder, final int position) {
				vh = (ViewHolder) viewholder;
				final String obj = (String) getItem(position).get("key");
				Log.v("mylog", "customizeview obj=" + obj);
				// getIdentifier returns 0 when no drawable has that name; the key is then shown as
				// text, after prefix when one is given.
				int resId = getResources().getIdentifier(obj, "drawable", getPackageName());
				if (resId != 0) {
					vh.contentImage.setImageResource(resId);
					vh.contentImage.setVisibility(View.VISIBLE);
					vh.contentText.setVisibility(View.GONE);
				} else {
					if (prefix != null)
						vh.contentText.setText(prefix + " " + obj);
					else
						vh.contentText.setText(obj);
					vh.contentImage.setVisibility(View.GONE);
					vh.contentText.setVisibility(View.VISIBLE);
				}
				// The background is set from selected on every bind, so recycled rows show their
				// own state.
				if (selected.contains(position))
					row.setBackgroundResource(R.color.bg_smart_search_item_on);
				else
					row.setBackgroundResource(R.color.bg_smart_search_item_off);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selected.contains(position)) { // already selected
							// Finding the index first matters because remove(int) on an
							// ArrayList<Integer> removes by position, not by value.
							int idx = selected.indexOf(new Integer(position));
							selected.remove(idx);
							filters.remove(filterType + obj);
							if (!multifilter)
								oldPositionSelected = -1;
						} else {
							// Example in single-select mode with "f2=": tapping row 3 with key A
							// gives selected [3] and token "f2=A". Tapping row 5 with key B then
							// removes row 3 and "f2=A" and leaves selected [5] and "f2=B".
							if (!multifilter) {
								// The boxed Integer makes this a remove by value. When nothing was
								// selected yet (-1), nothing matches, and removing the initial
								// empty oldValueSelected finds nothing either.
								selected.remove(new Integer(oldPositionSelected));
								filters.remove(oldValueSelected);
								oldValueSelected = filterType + obj;
								oldPositionSelected = position;
							}
							selected.add(position);
							filters.add(filterType + obj);

						}
						// Rebinds the visible rows so every background reflects the new selection.
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public Map<String, Object> getItem(int position) {
				return super.getItem(position);
			}

			protected Object buildViewHolder(View root) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.contentText = (TextView) root.findViewById(R.id.tvMercedestechItemContent);
				viewHolder.contentText.setTypeface(tfTitle);
				viewHolder.contentImage = (ImageView) root.findViewById(R.id.ivMercedestechItemContent);
				return viewHolder;
			}

			public class ViewHolder {
				public TextView contentText;
				public ImageView contentImage;
			}

			// Clears only this adapter's selection state; callers clear the shared filters list
			// themselves.
			@Override
			public void refresh() {
				oldValueSelected = "";
				oldPositionSelected = -1;
				selected.clear();
				notifyDataSetChanged();
			}

			@Override
			public Bitmap getBitmap(int position) {
				return null;
			}

			@Override
			public CallBack doOnClick(int position, View view) {
				return null;
			}
		};
	}

	/**
	 * Binds "cars" maps to models_row: "name" becomes the title, and the first map in "images"
	 * supplies the icoUrl. The image is cached in a folder named by Utils.MD5EncodeString of the
	 * name. A tap opens GalleryActivity with the whole item map.
	 */
	protected GenericAdapter<Map<String, Object>> getModelsAdapter() {
		return new GenericAdapter<Map<String, Object>>(this) {
			ViewHolder vh;
			String path = getExternalCacheDir().getAbsolutePath() + "/" + cu.app.section + "/";

			@Override
			protected int getRootLayoutResId() {
				return R.layout.models_row;
			}

			@Override
			protected void customizeView(final View row, Object viewholder, int position) {
				final Map<String, Object> obj = getItem(position);
				vh = (ViewHolder) viewholder;
				if (obj.containsKey("name")) {
					vh.title.setText(obj.get("name").toString());
				}
				vh.image.clear();
				if (obj.containsKey("images")) {
					// An item with "images" needs at least one entry holding "icoUrl"; get(0)
					// throws on an empty list.
					String url = ((Map<String, Object>) ((List) obj.get("images")).get(0)).get("icoUrl").toString();
					File f = Utils.getFile(HomeActivity.this, cu.app.section + "/" + Utils.MD5EncodeString(obj.get("name").toString()) + "/");
					if (!f.exists()) {
						f.mkdirs();
					}
					Log.v(TAG, url + " path=" + path);
					cu.app.imageManager.displayImage(url, f.getAbsolutePath(), HomeActivity.this, vh.image);
				}
				vh.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						clickPressEffect(v, new CallBack() {
							public boolean execute(HashMap<String, Object> args) throws RuntimeException {
								Intent start = new Intent(HomeActivity.this, GalleryActivity.class);
								start.putExtra("Item", (Serializable) obj);
								startActivity(start);
								return false;
							}
						}, CLICK_EFFECT_TIME_ANIMATION);

					}
				});
			}

			protected Object buildViewHolder(View root) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) root.findViewById(R.id.tvModelsRowTitle);
				viewHolder.title.setTypeface(tfTitle);
				viewHolder.title.setMaxWidth(m.widthPixels - (int) (110 * m.density));
				viewHolder.image = (TapAutoLoadingImage) root.findViewById(R.id.ivModelsRowImage);
				viewHolder.root = root;
				return viewHolder;
			}

			class ViewHolder {
				public TextView title;
				public TapAutoLoadingImage image;
				public View root;
			}

			public Bitmap getBitmap(int position) {
				return null;
			}

			public CallBack doOnClick(int position, View view) {
				return null;
			}
		};
	}

	/**
	 * Binds "pdfs" maps to brochure_row with the "name" title and the "icoUrl" image, cached as in
	 * the models adapter. A tap passes the hashed name and the item's "url" to downloadPdf.
	 */
	protected GenericAdapter<Map<String, Object>> getBrochureAdapter() {
		return new GenericAdapter<Map<String, Object>>(this) {
			ViewHolder vh;
			String path = getExternalCacheDir().getAbsolutePath() + "/" + cu.app.section + "/";

			@Override
			protected int getRootLayoutResId() {
				return R.layout.brochure_row;
			}

			@Override
			protected void customizeView(final View row, Object viewholder, int position) {
				final Map<String, Object> obj = getItem(position);
				vh = (ViewHolder) viewholder;
				if (obj.containsKey("name")) {
					vh.title.setText(obj.get("name").toString());
				}
				vh.image.clear();
				if (obj.containsKey("icoUrl")) {
					String url = obj.get("icoUrl").toString();
					File f = Utils.getFile(HomeActivity.this, cu.app.section + "/" + Utils.MD5EncodeString(obj.get("name").toString()) + "/");
					if (!f.exists()) {
						f.mkdirs();
					}
					Log.v(TAG, url + " path=" + path);
					cu.app.imageManager.displayImage(url, f.getAbsolutePath(), HomeActivity.this, vh.image);
				}

				vh.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						clickPressEffect(v, new CallBack() {
							public boolean execute(HashMap<String, Object> args) throws RuntimeException {
								downloadPdf(Utils.MD5EncodeString(obj.get("name").toString()), obj.get("url").toString());
								return false;
							}
						}, CLICK_EFFECT_TIME_ANIMATION);

					}
				});
			}

			protected Object buildViewHolder(View root) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) root.findViewById(R.id.tvBrochureRowTitle);
				viewHolder.title.setTypeface(tfTitle);
				viewHolder.title.setMaxWidth(m.widthPixels - (int) (110 * m.density));
				viewHolder.image = (TapAutoLoadingImage) root.findViewById(R.id.ivBrochureRowImage);
				viewHolder.root = root;
				return viewHolder;
			}

			class ViewHolder {
				public TextView title;
				public TapAutoLoadingImage image;
				public View root;
			}

			public Bitmap getBitmap(int position) {
				return null;
			}

			public CallBack doOnClick(int position, View view) {
				return null;
			}
		};
	}

	/**
	 * Stores each PDF under "/section/id/". The file name comes from Utils.MD5EncodeString of the
	 * url, with ".pdf" appended. An existing file opens at once; otherwise, with a connection, it
	 * is downloaded in the background and opened on success.
	 */
	protected void downloadPdf(final String id, final String url) {
		final String folder = "/" + cu.app.section + "/" + id + "/";
		File f = Utils.getFile(this, folder, Utils.MD5EncodeString(url));
		final File f1 = new File(f.getAbsoluteFile() + ".pdf");
		if (f1.exists()) {
			openPdf(f1);
		} else {
			if (cu.checkConnection()) {
				showProgress();
				DownloadTask downloadTask = new DownloadTask(this, url, f1) {
					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onSuccess() {
						hideProgress();
						// The folder string fixes the section at call time, so this rebuilds the
						// same path as f1 even if the section changes during the download.
						openPdf(folder, url);
					}

					@Override
					public void onError(Exception e) {
						Log.e(TAG, e.getMessage());
						hideProgress();
						cu.showDialog(getString(R.string.error_no_network));

					}
				};
				// Hands the download to BackgroundAsyncTask; DownloadTask's callbacks then hide
				// the progress view and open or report.
				new BackgroundAsyncTask(downloadTask, this).execute((Object[]) null);
			} else {
				hideProgress();
				cu.showDialog(getString(R.string.error_no_network));
			}
		}
	}

	/**
	 * Rebuilds the file path from folder and url with the same naming as downloadPdf.
	 */
	private void openPdf(String folder, String url) {
		File f = Utils.getFile(this, folder, Utils.MD5EncodeString(url));
		final File f1 = new File(f.getAbsoluteFile() + ".pdf");
		openPdf(f1);
	}

	/**
	 * Does nothing if the file is missing. Otherwise it asks another app to view the file as
	 * application/pdf, and shows a toast when no installed app can handle that intent.
	 */
	protected void openPdf(final File f1) {
		if (f1.exists()) {
			Uri path = Uri.fromFile(f1);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ansfe) {
				Toast.makeText(this, getString(R.string.no_pdf_app), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Every section shares one progress view inside the slider's content menu.
	 */
	@Override
	protected void showProgress() {
		root.getContentMenu().findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideProgress() {
		root.getContentMenu().findViewById(R.id.progress).setVisibility(View.GONE);
	}

	/**
	 * One side menu entry: icon, label, content layout and init callback. As an inner class its
	 * private fields are read directly by onCreate and MenuListAdapter.
	 */
	public class MenuItem {

		private int logoResourceId;
		private String text;
		private CallBack initContent;

		public MenuItem(int resourceId, String txt, int contentLayout, CallBack initialize) {
			logoResourceId = resourceId;
			text = txt;
			this.contentLayout = contentLayout;
			initContent = initialize;
		}

		private int contentLayout;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(updateFavoriteNews);
		super.onDestroy();
	}

	/**
	 * Adapter for the side menu rows. selected marks the highlighted row and is the value
	 * onSaveInstanceState stores.
	 */
	public class MenuListAdapter extends BaseAdapter {
		ArrayList<MenuItem> list;
		MenuSlider_2_2 root;
		int selected = 0;

		public MenuListAdapter(ArrayList<MenuItem> list, MenuSlider_2_2 root) {
			this.list = list;
			this.root = root;
		}

		public int getSelectedItem() {
			return selected;
		}

		public void setSelectedItem(int pos) {
			selected = pos;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View contentView, ViewGroup parent) {

			// Reuses a recycled row when given one and inflates menu_row only otherwise.
			if (contentView == null)
				contentView = getLayoutInflater().inflate(R.layout.menu_row, null);
			Log.v("mylog", "getview menu pos=" + pos);
			final MenuItem obj = (MenuItem) getItem(pos);
			((ImageView) contentView.findViewById(R.id.ivLogoMenuItem)).setImageResource(obj.logoResourceId);
			((TextView) contentView.findViewById(R.id.tvMenuItem)).setText(obj.text);
			((TextView) contentView.findViewById(R.id.tvMenuItem)).setTypeface(tfTitle);
			contentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records the selection before swapping content so the saved index and
					// highlight match the new section. Then it runs the entry's init callback
					// through changeContent, redraws the highlight and closes the slider.
					selected = pos;
					root.changeContent(obj.contentLayout, obj.initContent);
					notifyDataSetChanged();
					root.close();
				}
			});
			// Highlight is recomputed on every bind, so a recycled row never keeps another row's
			// selected background.
			if (selected == pos)
				contentView.setBackgroundResource(R.color.black_menu_mercedes_selected);
			else
				contentView.setBackgroundResource(R.drawable.bg_menu_item);
			return contentView;
		}

	}

	/**
	 * Builds the side menu adapter with the starting index in menuPositionItem; onCreate passes
	 * this callback to root.initialize.
	 */
	CallBack menuInitialize = new CallBack() {
		@Override
		public boolean execute(HashMap<String, Object> args) throws RuntimeException {

			ListView menuLv = (ListView) findViewById(R.id.lv_left_menu);
			MenuListAdapter adapter = new MenuListAdapter(menuListItems, root);
			adapter.setSelectedItem(menuPositionItem);
			menuLv.setAdapter(adapter);

			return false;
		}
	};
}
