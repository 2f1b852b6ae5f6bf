package com.selleto.gtap.utils.imageloader;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by url. A null bitmap may be stored; it, and a bitmap that has been recycled since (as
 * ImageLoader recycles a view's previous bitmap), is returned as a miss, so the image is loaded
 * again.
 */
public class MemoryCache {

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public Bitmap get(String id) {
		Bitmap bitmap = cache.get(id);
		return bitmap == null || bitmap.isRecycled() ? null : bitmap;
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, bitmap);
	}

	public void clear() {
		cache.clear();
	}

}
