/*
 * Shows one news item passed in the launching Intent: header buttons, title, category, date, an
 * image pager, an HTML body in a WebView and, for items carrying a "code" key, extra model and
 * link lists. The item arrives either alone under "Item" or as a whole list under "Item" plus an
 * index under "position". In the list case a GestureDetector turns horizontal flings into
 * restarting this activity at the neighbouring index and finishing the current one. onCreate sets
 * item, itemId and section first, and every later step (favorite paths, image cache folder,
 * adapters, sharing) reads them. Favorites are kept as a serialized map plus copied images under
 * favorite/<itemId>/ in the external cache dir.
 */
package com.selleto.mercedes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.IOUtils;
import com.selleto.gtap.utils.Utils;
import com.selleto.gtap.widget.GenericAdapter;
import com.selleto.togoappg.CntGridView;
import com.selleto.togoappg.CntListAdapter;
import com.selleto.togoappg.CntListView;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @usage
 * 					Gestisce la visualizzazione del dettaglio di una notizia, con swipe
 * 					sinistra/destra per passare alla notizia precedente/successiva.
 *
 */
public class NewsDetailsActivity extends MercedesTechActivity {
	/**
	 * Tag for the swipe navigation log lines only.
	 */
	private static final String TAG = "NewsDetailsActivity";
	/**
	 * True when the item has a "code" key; it enlarges the date text and enables the models and
	 * links panels.
	 */
	private boolean isMercedestechNews;
	/**
	 * Value of "id" or "code"; names the item's image cache folder and its favorite folder and
	 * file.
	 */
	private String itemId;
	/**
	 * One of the two section names chosen in onCreate; first path segment of the image cache
	 * folder, and passed on to the gallery, media and picture-saving calls.
	 */
	private String section;
	private Map<String, Object> item;
	private List<Map<String, Object>> itemsList;
	/**
	 * Passed as the time argument of clickPressEffect on list and grid rows; the share button uses
	 * the 200 value below with clickSelectedEffect.
	 */
	int CLICK_EFFECT_TIME_ANIMATION = 500;
	int CLICK_SELECTED_TIME_ANIMATION = 200;
	/**
	 * Stays -1 when no list was passed; otherwise it is the index into itemsList and enables
	 * swiping.
	 */
	private int position=-1;
	/**
	 * Stays null unless a list was passed; dispatchTouchEvent checks it to decide whether flings
	 * are detected.
	 */
	private GestureDetector gestureScanner;
	
	/**
	 * Requires extras holding "Item"; with no extras getExtras() returns null and the first
	 * containsKey call throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);
        
        // Se passa da una lista attivare swipe
        if (getIntent().getExtras().containsKey("position")){
        	
	    	// With position 2 and a list of 5 maps, item becomes the third map; an index outside
	    	// the list throws IndexOutOfBoundsException here.
	    	position =  getIntent().getExtras().getInt("position");
	    	itemsList = (List<Map<String, Object>>)getIntent().getExtras().get("Item");
	    	item = itemsList.get(position);
	    		
        }
        else{
        	
        	item = (Map<String, Object>)getIntent().getExtras().get("Item");
        }
        

        // An item without "code" must carry "id", otherwise the toString call below throws
        // NullPointerException.
        if(!item.containsKey("code")){
        	// News menu
        	isMercedestechNews = false;
        	itemId = item.get("id").toString();
        	section = "news";
        }
        else{
        	// Mercedestech menu
        	isMercedestechNews = true;			// Flag per mrcedestech news
        	itemId = item.get("code").toString();
        	section = "mercedestech";
        }
        
        /**
         * Back button
         */
        ImageButton btnLeft = (ImageButton)findViewById(R.id.header_left_button);
        // Back only finishes this activity; after a swipe the previous detail screen was already
        // finished, so back returns past all of them.
        btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		/**
		 * Share button
		 */
        if(item.containsKey("shareUrl")){
        	
        	// The share button is shown only when shareUrl exists, because shareNews calls
        	// toString on it.
        	ImageButton btnshare = (ImageButton)findViewById(R.id.ib_header_center);
			btnshare.setImageResource(R.drawable.btn_share_selector);
			btnshare.setVisibility(View.VISIBLE);
			btnshare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// shareNews runs as the callback of the click effect, after the effect time of
					// 200 has been applied.
					clickSelectedEffect(v, new CallBack() {
						@Override
						public boolean execute(HashMap<String, Object> data) throws RuntimeException {
							shareNews();
							return false;
						}
					}, CLICK_SELECTED_TIME_ANIMATION);					  
				}
			});
        }
		
		
		/**
		 * Titolo
		 */
        if(item.containsKey("title")){
        	
        	TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
			tvTitle.setText(item.get("title").toString());
			tvTitle.setTypeface(tfTitle);
        }
        
        
		/**
		 * Sottotitolo
		 */
        if(item.containsKey("category")){
        	
        	TextView tvSubTitle = (TextView)findViewById(R.id.tvSubTitle);
			tvSubTitle.setText(item.get("category").toString());
			tvSubTitle.setTypeface(tfContent);
        }
        
		/**
		 * Data
		 */
        if(item.containsKey("date")){
        	
        	TextView tvDate = (TextView)findViewById(R.id.tvDate);
			tvDate.setText(item.get("date").toString());
			tvDate.setTypeface(tfContent);
			// Only code-keyed items get the larger date size; setTextSize with one argument uses
			// sp units.
			if (isMercedestechNews) tvDate.setTextSize(22);
        }
       
       
        /**
         * Save news button
         */
        final ImageButton btnRight =  (ImageButton)findViewById(R.id.ib_header_right_first);
		btnRight.setImageResource(R.drawable.btn_favorites_selector);
		btnRight.setVisibility(View.VISIBLE);
		// When not selected, this writes the item map and copies those of its small and large images
		// that it has from the section cache into favorite/<itemId>/. When selected, it deletes that
		// whole directory and broadcasts FAVORITE_UPDATE_RECEIVER. In both cases the button state is
		// inverted afterwards.
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Eseguo azioni per salvataggio
				if (!v.isSelected()){					
					// Salvo la news negli item preferiti						
					IOUtils.witeSerializedObjectToFile(NewsDetailsActivity.this, (Serializable)item,
						getExternalCacheDir() + "/favorite/" + itemId, itemId);
					// Salvo l'immagine piccola della news
					if(item.containsKey("icoUrl")) saveImage(getExternalCacheDir().getAbsolutePath()+"/" + section+"/"+itemId+"/",
						Utils.MD5EncodeString(item.get("icoUrl").toString()), 
						"favorite/"+itemId+"/",
						Utils.MD5EncodeString(item.get("icoUrl").toString()));
					// Salvo l'immagine NEWS grande della news
					if(item.containsKey("imageUrl")) saveImage(getExternalCacheDir().getAbsolutePath()+"/" + section+"/"+itemId+"/",
						Utils.MD5EncodeString(item.get("imageUrl").toString()), 
						"favorite/"+itemId+"/",
						Utils.MD5EncodeString(item.get("imageUrl").toString()));
				}else{
					
					// Cancello la directory della news preferita, compreso il file serializzato
					IOUtils.deleteRecursive(new File(getExternalCacheDir() + "/favorite/" + itemId));
					// Notifico l'aggiornamento dei preferiti
					sendBroadcast(new Intent(HomeActivity.FAVORITE_UPDATE_RECEIVER));
				}					
				// Aggiorno lo stato del bottone
				v.setSelected(!v.isSelected()); 
			}
		});	        
		
		// Same folder and file name passed to witeSerializedObjectToFile when saving; if that file
		// exists the button starts selected, so the next click removes the favorite instead of
		// adding it.
		String itemPath = getExternalCacheDir() + "/favorite/"+itemId+"/"+itemId;
		if(new File(itemPath).exists()) btnRight.setSelected (true);
		

		/**
		 * Adatto il viewpager alla dimensione dell'immagine ({@link DisplayMetrics} per settare il padding)
		 * Adapter x image viewpager e recupero lista immagini News
		 * 
        */
        if(item.containsKey("imageUrl")){
        	
        	// Page 0 is always the main image (imageUrl, with icoUrl kept alongside); any "images"
        	// maps follow in list order, so two extra images give a pager of three pages.
        	ArrayList<Map<String, Object>> aImages = new ArrayList<Map<String,Object>>();
        
        	Map<String,Object> imgUrl = new HashMap<String, Object>();
			imgUrl.put("url", item.get("imageUrl"));
			imgUrl.put("icoUrl", item.get("icoUrl"));
			imgUrl.put("type", "image");
			aImages.add(imgUrl);
			if (item.containsKey("images")){
	
				for(Map<String,Object> image: (List<Map<String, Object>>)item.get("images")){
					aImages.add(image);
				}
			}
			
			final MercedesImagesViewPager pager = (MercedesImagesViewPager)findViewById(R.id.pager);
				  DisplayMetrics m = new DisplayMetrics();
				  getWindowManager().getDefaultDisplay().getMetrics(m);
			// Height is a 4:3 box for the screen width plus 20 dp; with 1080 px width at density 3
			// it is 1080/4*3 + 60 = 870 px, and integer division makes 1081 px give the same 870.
			int h = m.widthPixels/4*3+(int)(20*m.density);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(m.widthPixels,h);
			final LayoutInflater li = LayoutInflater.from(this);
			pager.setLayoutParams(lp);
			
			// Folder passed to displayImage for every page image; saveImage copies from this same
			// section/itemId folder when the item is favorited.
			final File f = new File(getExternalCacheDir().getAbsolutePath()+"/"+section+"/"+itemId+"/");
			if(!f.exists()) f.mkdirs();
			
			
	        /**
	         * Bottone Camera
	         */
	        ImageButton btnPhoto =  (ImageButton)findViewById(R.id.ib_header_right_second);
	        btnPhoto.setVisibility(View.VISIBLE);
	        btnPhoto.setImageResource(R.drawable.btn_news_take_photo_selector);
			// The camera button exists only when the item has a main image; it asks through an
			// alert with OK and cancel callbacks, and only OK saves a picture.
			btnPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickSelectedEffect(v, new CallBack() {
						@Override
						public boolean execute(HashMap<String, Object> data) throws RuntimeException {
							cu.showAlert(null, getString(R.string.gallery_save_image), getString(R.string.btn_ok), new CallBack() {
								@Override
								public boolean execute(HashMap<String, Object> data) throws RuntimeException {
									// actualPage indexes the adapter's items, which are the
									// aImages list, so page 0 saves the imageUrl value.
									int pos = pager.actualPage();
									savePicture(section, itemId,  ((MercedesImagesPagerAdapter)pager.pager.getAdapter()).items.get(pos).get("url").toString());
									return false;
								}
							}, getString(R.string.btn_ko), new CallBack() {
								@Override
								public boolean execute(HashMap<String, Object> data) throws RuntimeException {
									return false;
								}
							});						  
							return false;
						}
					}, 100);					  
				}
			});
			
			// The adapter is built over aImages and its page count is passed separately; the
			// trailing callback does nothing and just returns false.
			pager.setup(aImages.size(), new MercedesImagesPagerAdapter(aImages) {
				
				// Overwritten on each getView call; the tap listener below is attached within the
				// same call, so each page's image gets its own listener.
				TapAutoLoadingImage img;
				
				@Override
				public View getView(final int position) throws Exception {
					// A fresh page view is inflated on every call, and clear() resets the image
					// before its url is loaded into the cache folder.
					ViewGroup v = (ViewGroup) li.inflate(R.layout.news_image_page, null);
					img = (TapAutoLoadingImage)v.findViewById(R.id.ivNewsDetailsImage);
					img.clear();
					String url = items.get(position).get("url").toString();
					
					cu.app.imageManager.displayImage(url, f.getAbsolutePath(), NewsDetailsActivity.this, img);
					
					ImageView prev = (ImageView)v.findViewById(R.id.ivNewsDetailPrev);
					prev.setVisibility(View.GONE);
					// The position parameter here is the page index, not the activity's field.
					// With three pages, page 0 shows only next, page 1 shows both arrows and page
					// 2 shows only previous.
					if(getItemsCount()>1){
						
						if(position>0){
							
							prev.setVisibility(View.VISIBLE);
							prev.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									pager.goTo(position-1,false);
								}
							});
						}
					}

					ImageView next = (ImageView)v.findViewById(R.id.ivNewsDetailNext);
					next.setVisibility(View.GONE);
					if(getItemsCount()>1){
						
						if(position<getItemsCount()-1){
							
							next.setVisibility(View.VISIBLE);
							next.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									pager.goTo(position+1,false);
								}
							});
						}
					}
					
					// The media button is added to every page whenever the item has images or
					// videos, and opens the gallery with the whole item map.
					if(item.containsKey("images") || item.containsKey("videos")){
						
						// Bottone + foto e video
						ImageView btnMedia = (ImageView)v.findViewById(R.id.ivNewsDetailMoreMultimedia);
						btnMedia.setImageResource(R.drawable.btn_news_detail_multimedia_selector);
						btnMedia.setVisibility(View.VISIBLE);
						btnMedia.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								clickSelectedEffect(v, new CallBack() {
									
									@Override
									public boolean execute(HashMap<String, Object> data)
											throws RuntimeException {
										
										Intent act = new Intent(NewsDetailsActivity.this, GalleryActivity.class);
										act.putExtra("Item", (Serializable)item);
										act.putExtra("section", section);
										startActivity(act);
										
										return false;
									}
								}, 100);		
							}
						});
					}
					
					// Tapping a page image opens MediaActivity with all page maps and the tapped
					// index, so it can start on the same picture.
					img.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent act = new Intent(NewsDetailsActivity.this, MediaActivity.class);
							act.putExtra("Items", (Serializable)items);
							act.putExtra("position", position);
							act.putExtra("section", section);
							act.putExtra("code", itemId);
							startActivity(act);
						}
					});
					return v;
				}
	
				@Override
				public int getItemsCount() {
					return items.size();
				}	
			}, new CallBack() {
				@Override
				public boolean execute(HashMap<String, Object> data) throws RuntimeException {
					return false;
				}
			}, 0);
		
			
        }

        /**
         * News body
         */
        if(item.containsKey("content")){

			// JavaScript is enabled and every link navigation goes through MyWebviewClient instead
			// of loading in this view.
			WebView wv = (WebView)findViewById(R.id.wvArticle);
			WebSettings webSettings = wv.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        wv.setWebViewClient(new MyWebviewClient());
			// The base URL comes from a resource, so the relative font url inside
			// formatDescription resolves against it.
			wv.loadDataWithBaseURL(getString(R.string.webBaseUrl), 
					formatDescription(item), "text/html", "utf-8", null);
			wv.setBackgroundColor(Color.TRANSPARENT);
			wv.setVisibility(View.VISIBLE);	
        }
        
        /**
         * Parte specifica Mercedestech solo di questo activity e non univoco x tutti gli activity
         */
        if(isMercedestechNews){

        	/*
        	*Riquadro combinazione classe motore
        	*/
        	if(item.containsKey("models")){
        		
	        	findViewById(R.id.techMotorClassContainer).setVisibility(View.VISIBLE);
	        	
	        	CntGridView gvMercedestechMotor = (CntGridView)findViewById(R.id.gvMotorClass);
	        	gvMercedestechMotor.setExpanded(true);
				// The raw models list goes to the grid, and the grid adapter reads each entry's
				// "key" value as a String.
				gvMercedestechMotor.initListView(R.layout.filter_smart_search_row, (List)item.get("models"), getFilterSmartSearchAdapter(getString(R.string.smart_search_prefix)),CntGridView.ObjectType.string);
				gvMercedestechMotor.setAdapter();
				
				TextView tvMercedestechHeader2 = (TextView)findViewById(R.id.tvMercedestechHeader2);
				tvMercedestechHeader2.setTypeface(tfTitle);
        	}
        	
        	
        	/*
        	*Riquadro link utili
        	*/
        	if(item.containsKey("techLinks")){
        	
	        	findViewById(R.id.techLinkContainer).setVisibility(View.VISIBLE);
	        	
	        	// Link rows use the same row layout and adapter as the news lists, so tapping one
	        	// opens another detail screen.
	        	final CntListView gvMercedestechLink = (CntListView)findViewById(R.id.lv_news);
	 			      		
				gvMercedestechLink.initListView(R.layout.news_row, (List)item.get("techLinks"), getNewsAdapter());
				gvMercedestechLink.setAdapter();
				
				// Ottengo l'altezza della lista
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						int rowListView = gvMercedestechLink.getHeight()*((List<Object>)item.get("techLinks")).size();
						gvMercedestechLink.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowListView));
					}
				},100);
				
				TextView tvMercedestechHeader4 = (TextView)findViewById(R.id.tvMercedestechHeader4);
				tvMercedestechHeader4.setTypeface(tfTitle);
        	}
        }

        /**
         * Imposto swipe
         */
		if (position != -1){
			
			DefaultGestureListener gesturelistener = new DefaultGestureListener();
			gestureScanner = new GestureDetector(this, gesturelistener);
		}
    }

	
	/**
	 * Creo adapter per gli eventi su News Row
	 */
	protected GenericAdapter<Map<String, Object>> getNewsAdapter(){
		
		 // Row adapter for the links panel; each row shows date, optional description, title and
		 // icon.
		 return new CntListAdapter(this, R.layout.news_row) {
			 
			ViewHolder vh;
			// Evaluated once per adapter; rows add the current screen's itemId to it.
			final String path = getExternalCacheDir().getAbsolutePath()+"/"+section+"/";
			
			@Override
			protected void customizeView(View row,Object vHolder, final int position) {
				
				Log.v("mylog","customize view "+position);
				
				vh = (ViewHolder) vHolder;
				
				final Map<String, Object> obj = getItem(position);
				
				// Icons of every link row are cached under the folder of the item on screen, not
				// under each row's own id.
				File f = new File(path+itemId);
				if(!f.exists()) f.mkdirs();
				
				if(obj.containsKey("date")) vh.header.setText(obj.get("date").toString());
				// The footer view may be missing from the row layout, hence the null check here
				// and in buildViewHolder.
				if(obj.containsKey("description") && vh.footer != null) vh.footer.setText(obj.get("description").toString());
				if(obj.containsKey("title")) vh.title.setText(obj.get("title").toString());
				vh.image.clear();
				if(obj.containsKey("icoUrl")) cu.app.imageManager.displayImage(obj.get("icoUrl").toString(), f.getAbsolutePath(), NewsDetailsActivity.this, vh.image);
				
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickPressEffect(v, new CallBack() {
							@Override
							public boolean execute(HashMap<String, Object> data) throws RuntimeException {
								
								// Only the row map is passed, with no list or position, so the new
								// screen has no swipe, and the map must have "id" or "code".
								Intent start = new Intent(NewsDetailsActivity.this,NewsDetailsActivity.class);
								start.putExtra("Item", (Serializable)obj);
								startActivity(start);							
								return false;
							}
						}, CLICK_EFFECT_TIME_ANIMATION);						  
					}
				});
			}

			@Override	
			protected Object buildViewHolder(View row) {
				
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.header = (TextView) row.findViewById(R.id.tvNeswRowHeader);
				viewHolder.header.setTypeface(tfContent);
				// Text width is capped at widthPixels of m minus 110 times its density; for 1080
				// and 3 that is 750 px.
				viewHolder.header.setMaxWidth(m.widthPixels - (int)(110 * m.density));

				viewHolder.footer = (TextView) row.findViewById(R.id.tvNewsRowFooter);
				if (viewHolder.footer != null) {
					viewHolder.footer.setTypeface(tfContent);
					viewHolder.footer.setMaxWidth(m.widthPixels - (int)(110 * m.density));
				}
				viewHolder.title = (TextView) row.findViewById(R.id.tvNewsRowTitle);
				viewHolder.title.setTypeface(tfTitle);
				viewHolder.title.setMaxWidth(m.widthPixels - (int)(110 * m.density));
				viewHolder.image = (TapAutoLoadingImage) row.findViewById(R.id.ivNewsRowImage);
				return viewHolder;
			}

			public Bitmap getBitmap(int position) {
				return null;
			};
			
			public CallBack doOnClick(int position, View row) {
				return null;
			};
			public void refresh() {};
			
			class ViewHolder {
				
				public TextView header;
				public TextView footer;
				public TextView title;
				public TapAutoLoadingImage image;
			}
		 };
	}
	
	/**
	 * Creo adapter per gli eventi applicati a Smart component grid
	 */
	protected GenericAdapter<Map<String, Object>> getFilterSmartSearchAdapter(final String prefix){
		
		
		// Grid adapter for the models panel; each cell shows a drawable named after the model key,
		// or text when no such drawable exists.
		return new GenericAdapter<Map<String, Object>>(this){
			
			class ViewHolder {
				public TextView contentText;
				public ImageView contentImage;
			}
			
		  	ViewHolder vh;
		  	
			@Override
			protected int getRootLayoutResId() {
				return R.layout.filter_smart_search_row;
			}

			@Override
			protected void customizeView(View row, Object holder, int position) {
								
				vh = (ViewHolder)holder;			
				// Each entry must map "key" to a String, or this cast throws ClassCastException.
				final String obj = (String) getItem(position).get("key");
				
				Log.v("mylog", "customizeview obj="+obj);
								
				// getIdentifier returns 0 when no drawable has that name, which selects the text
				// fallback below.
				int resource = getResources().getIdentifier(obj, "drawable", getPackageName());
			    if(resource != 0){ // if resource found
			    	vh.contentImage.setImageResource(resource);
					vh.contentImage.setVisibility(View.VISIBLE);
					vh.contentText.setVisibility(View.GONE);   	
			    }
			    // Visualizzo il testo del codice modello se l'immagine non esiste
			    else{
			    	// With prefix "X" and key "abc" the cell reads "X ABC"; without a prefix the
			    	// key is shown unchanged.
			    	if (prefix != null) vh.contentText.setText(prefix+" "+obj.toUpperCase());
			    	else vh.contentText.setText(obj);
			    	vh.contentImage.setVisibility(View.GONE);
			    	vh.contentText.setVisibility(View.VISIBLE);
			    }
 
				// Every cell gets the "off" background on each bind, so no selected look carries
				// over when a view is reused.
				row.setBackgroundResource(R.color.bg_smart_search_item_off);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickPressEffect(v, new CallBack() {
							@Override
							public boolean execute(HashMap<String, Object> data) throws RuntimeException {								
								// The search gets one filter string "f2=<key>" and the code-keyed
								// section name.
								ArrayList<String> filter = new ArrayList<String>();
								filter.add("f2="+obj);
								
								Intent act = new Intent(NewsDetailsActivity.this,SearchResultActivity.class);
								act.putExtra("filters", filter);
								act.putExtra("section", "mercedestech");
								startActivity(act);
								return false;
							}
						}, CLICK_EFFECT_TIME_ANIMATION);						  
					}
				});				
			}

			@Override
			public Map<String, Object> getItem(int position) {
				
				return super.getItem(position);
			}

			@Override
			protected Object buildViewHolder(View row) {
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.contentText = (TextView) row.findViewById(R.id.tvMercedestechItemContent);
				viewHolder.contentText.setTypeface(tfTitle);

				viewHolder.contentImage = (ImageView) row.findViewById(R.id.ivMercedestechItemContent);
				return viewHolder;
			}
		};	  
	}
	
	/**
	 * Funzione generica x salvare un immagine
	 */
	protected void saveImage(String folderFileIn,String filenameIn,String folderFileOut,String filenameOut){
		
		// Copies only when the source file already exists in the cache and the item has imageUrl,
		// so an item with only icoUrl gets no image copied.
		File fin = new File(folderFileIn,filenameIn);
		
		if(item.containsKey("imageUrl") && fin.exists()){
			
			File fout = Utils.getFile(this, folderFileOut, filenameOut);
			IOUtils.copyFile(fin, fout);
		}
	}
	
	/**
	 * Aggiungo codice html x il dettaglio news
	 **/
	public String formatDescription(Map<String, Object> d){
		
		// Wraps content, inserted as is and so expected to be HTML, in a page with an embedded
		// font loaded by relative url and white 18px text.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><style type=\"text/css\">@font-face { font-family: mercedes; src: url(../fonts/CorporateS-Regular.otf)}body{font-family: mercedes;color:white;font-size:18px;}</style> </head><body>");
		sb.append("<div>" + d.get("content") + "</div>");
		sb.append("</body></html>");
		return sb.toString();
	}
	
	@Override
	protected void showProgress(){
		// Shows and hides the progress view of this layout.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hideProgress(){
		findViewById(R.id.progress).setVisibility(View.GONE);
	}
	
	
	/**
	 * Sends plain text through a chooser: title, blank line, shareUrl, blank line, and a closing
	 * line.
	 */
	private void shareNews() {
		
		Intent i = new Intent (Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "Notizia letta su MercedesNews per Android (by sampleportal)");
		i.putExtra(Intent.EXTRA_TEXT, item.get("title")+"\n\n"+item.get("shareUrl").toString()+"\n\nInviato da Android");
		
		startActivity(Intent.createChooser(i, "Condividi"));
	}
	
	/**
	 * With 5 items at position 4 nothing happens; otherwise the whole list and the next index
	 * restart this activity, and finish keeps the back stack from growing.
	 */
	private void goNextNews(){
		
		Log.v(TAG,"goNextNews pos="+(position+1)+"/"+itemsList.size());
		
		if (position + 1 < itemsList.size()) {
			
			Intent act = new Intent(NewsDetailsActivity.this, NewsDetailsActivity.class);
			act.putExtra("Item", (Serializable)itemsList);
			// The pre-increment also changes this instance's field, but the instance finishes
			// right after.
			act.putExtra("position", ++position);
			startActivity(act);
			// Animazione!
			overridePendingTransition(R.anim.swipe_left_in, R.anim.swipe_left_out);
			finish();
		}
	}
	
	/**
	 * Mirror of goNextNews: at index 0 nothing happens, otherwise the list and the previous index
	 * restart the activity with right-side animations.
	 */
	private void goPreviousNews(){
		
		Log.v(TAG,"goPreviousNews pos="+(position-1)+"/"+itemsList.size());
		if (position - 1 >= 0) {
			
			Intent act = new Intent(NewsDetailsActivity.this, NewsDetailsActivity.class);
			act.putExtra("Item", (Serializable)itemsList);
			act.putExtra("position", --position);
			
			startActivity(act);
			// Animazione!
			overridePendingTransition(R.anim.swipe_right_in, R.anim.swipe_right_out);
			finish();
		}
	}
	
	/**
	 * When swiping is active, the views still get every event first, but the value returned is the
	 * detector's result alone.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		
		boolean ret = false;
		if(gestureScanner != null) {
			super.dispatchTouchEvent(me);
		    ret = gestureScanner.onTouchEvent(me);
		} else
			ret = super.dispatchTouchEvent(me);
		return ret;
	}
	
	/*
	 * Listner generici per lo swipe (lato sinistro e lato destro)
	 * */
	private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener {
		
	   /**
	    * Minimum distance in pixels and speed in pixels per second for a fling to count as a
	    * swipe.
	    */
	   private static final int SWIPE_THRESHOLD = 50;
	   private static final int SWIPE_VELOCITY_THRESHOLD = 50;

	   @Override
	   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	      boolean result = false;
	      try {
	         // Example: diffX -120, diffY 30 and velocityX -800 give a horizontal leftward fling
	         // over both thresholds, so goNextNews runs; a rightward fling runs goPreviousNews.
	         float diffY = e2.getY() - e1.getY();
	         float diffX = e2.getX() - e1.getX();
	         if (Math.abs(diffX) > Math.abs(diffY)) {
	            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
	               if (diffX > 0) goPreviousNews();
	               else goNextNews();
	               result = true;
	            }
	         }
	      }
	      catch (Exception exception) {
	      }
	      return result;
	   }

	   @Override
	   public boolean onDown(MotionEvent e) {

	      // Returning true on down makes the detector keep tracking the gesture so that onFling
	      // can fire.
	      return true;
	   }
	}
	
	
	/*
	 * Web View Client per intercettare passaggio a pagine interne
	 * 
	 * */
	private class MyWebviewClient  extends WebViewClient {
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Log.v("mylog", "shouldOverrideUrlLoading "+url);
			
			showMercedestechItem(url.replace("tech://", ""), new CallBack() {
				
				@Override
				public boolean execute(HashMap<String, Object> data) throws RuntimeException {
					
					if (data != null){						
						Intent act = new Intent(NewsDetailsActivity.this, NewsDetailsActivity.class);
			        	act.putExtra("Item", data);
			        	startActivity(act);
					}
					else cu.showDialog(getString(R.string.no_search_found));
					return false;
				}
			});

			// Returning true stops the WebView from loading the clicked url itself.
			return true;
        }
	}
}
