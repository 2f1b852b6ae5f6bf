/*
 * Shows one item's images and videos in a grid and opens MediaActivity on the tapped entry.
 * onCreate reads the item map from the intent, derives an item ID and section that form the
 * thumbnail cache path, merges the images list and then the videos list into media, and hands it
 * to the grid with the adapter from getModelAdapter. The adapter sizes every cell from the first
 * row's measured width, and a tap passes the whole media list, the position, section and item ID
 * to MediaActivity.
 */
package com.selleto.mercedes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.Utils;
import com.selleto.gtap.widget.GenericAdapter;
import com.selleto.togoappg.CntGridView;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GalleryActivity extends MercedesTechActivity {

	public static final String MEDIA_TYPE_MOVIE = "video";

	public static final String MEDIA_TYPE_PHOTO = "image";

	private String itemID = "";

	protected String TAG = GalleryActivity.class.getSimpleName();

	ArrayList<Map<String, Object>> media;

	String section;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_models);

		// The Item extra must be a map; the first key present among name, code and id decides the
		// header text and where itemID comes from.
		@SuppressWarnings("unchecked")
		Map<String, Object> items = (Map<String, Object>) getIntent().getExtras().get("Item");

		section = getIntent().getExtras().getString("section");

		if (items.containsKey("name")) {
			((TextView) findViewById(R.id.tvMenuSection)).setText(items.get("name").toString());
			((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
			// A name becomes itemID through MD5, and named items always use the catalog section,
			// replacing the section extra.
			itemID = Utils.MD5EncodeString(items.get("name").toString());
			section = "catalog";
		} else if (items.containsKey("code")) {
			itemID = items.get("code").toString();
			if (items.containsKey("date")) {
				((TextView) findViewById(R.id.tvMenuSection)).setText(items.get("date").toString());
				((TextView) findViewById(R.id.tvMenuSection)).setTypeface(tfContent);
			}
		} else {
			// Without name or code the map must hold id, or toString is called on null and throws.
			itemID = items.get("id").toString();
		}

		CntGridView gvModels = (CntGridView) findViewById(R.id.gvModels);
		// Images come first and videos after them, so a grid position is also the index
		// MediaActivity reads from the same list.
		media = new ArrayList<Map<String, Object>>();
		// extract only images if they are present
		if (items.containsKey("images")) {
			for (Map<String, Object> image : (List<Map<String, Object>>) items.get("images")) {
				media.add(image);
			}
		}

		// extract only videos if they are present
		if (items.containsKey("videos")) {
			for (Map<String, Object> video : (List<Map<String, Object>>) items.get("videos")) {
				media.add(video);
			}
		}

		gvModels.initListView(R.layout.model_detail_row, media, getModelAdapter(),
				CntGridView.ObjectType.map);
		gvModels.setAdapter();

		ImageButton btn = (ImageButton) findViewById(R.id.header_left_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void showProgress() {
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	protected void hideProgress() {
		findViewById(R.id.progress).setVisibility(View.GONE);
	}

	protected GenericAdapter<Map<String, Object>> getModelAdapter() {
		return new GenericAdapter<Map<String, Object>>(this) {
			// vh, w, h and firstTime belong to the adapter and are shared by every row it binds.
			ViewHolder vh;

			// Thumbnail cache folder per section under the external cache dir; itemID is appended
			// for each image below.
			final String path = getExternalCacheDir().getAbsolutePath() + "/" + section + "/";

			// -1 means not measured yet; both are set together once the first row has a width.
			int w = -1;
			int h = -1;
			boolean firstTime = true;

			@Override
			protected int getRootLayoutResId() {
				return R.layout.model_detail_row;
			}

			public Bitmap getBitmap(int position) {
				return null;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void customizeView(final View row, final Object oViewHolder, final int position) {

				// Until the size is known only the first bind of position 0 goes on: it queues the
				// measurement, while later unmeasured binds of row 0 and all other rows return
				// early until notifyDataSetChanged rebinds them.
				if (position == 0 && !firstTime && (w == -1 || h == -1))
					return;
				firstTime = false;

				if (position != 0 && (w == -1 || h == -1))
					return;

				vh = (ViewHolder) oViewHolder;

				Map<String, Object> obj = getItem(position);

				// Entries typed video show the play overlay and all others hide it, since a
				// recycled row may still show it.
				if (obj.containsKey("type") && obj.get("type").equals(MEDIA_TYPE_MOVIE))
					vh.btnPlay.setVisibility(View.VISIBLE);
				else
					vh.btnPlay.setVisibility(View.GONE);

				vh.image.clear();

				if (obj.containsKey("icoUrl")) {
					cu.app.imageManager.displayImage(obj.get("icoUrl").toString(), path + itemID + "/",
							GalleryActivity.this, vh.image);
				}

				vh.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent start = new Intent(GalleryActivity.this, MediaActivity.class);
						start.putExtra("Items", media);
						start.putExtra("position", position);
						start.putExtra("section", section);
						start.putExtra("code", itemID);
						startActivity(start);
					}
				});

				// The first row is measured after layout through post; a 480 px row gives h = 480
				// / 4 * 3 = 360, and as the division runs first, a 481 px row also gives 360.
				if (w == -1 && h == -1) {
					row.post(new Runnable() {
						@Override
						public void run() {
							w = row.getWidth();
							// sets height to 3/4*width
							h = w / 4 * 3;

							Log.v(TAG, "set w=" + w + " h=" + h);

							notifyDataSetChanged();
						}
					});

				} else {
					// Once measured, every cell gets the same width and the 3:4 height.
					row.setLayoutParams(new AbsListView.LayoutParams(w, h));
				}
				Log.v("mylog", "customize view " + position);

			}

			public CallBack doOnClick(int position, View row) {
				return null;
			}

			@Override
			protected Object buildViewHolder(View row) {
				// thumb is never looked up here, so it stays null.
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.btnPlay = (ImageView) row.findViewById(R.id.btnPlay);
				viewHolder.image = (TapAutoLoadingImage) row.findViewById(R.id.ivModelsRowImage);
				return viewHolder;
			}

			class ViewHolder {
				public TapAutoLoadingImage image;

				public ImageView thumb;

				public ImageView btnPlay;
			}
		};
	}
}
