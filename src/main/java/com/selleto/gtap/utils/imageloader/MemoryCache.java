package com.selleto.gtap.utils.imageloader;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by url, kept in least recently used order. When their bytes pass a quarter of the VM's
 * maximum heap, the least recently used ones are dropped. A null bitmap may be stored and is
 * returned as a miss.
 */
public class MemoryCache {

	private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private long size = 0;
	private final long limit = Runtime.getRuntime().maxMemory() / 4;

	public synchronized Bitmap get(String id) {
		return cache.get(id);
	}

	public synchronized void put(String id, Bitmap bitmap) {
		Bitmap old = cache.put(id, bitmap);
		size += sizeInBytes(bitmap) - sizeInBytes(old);
		Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
		while (size > limit && it.hasNext()) {
			size -= sizeInBytes(it.next().getValue());
			it.remove();
		}
	}

	public synchronized void clear() {
		cache.clear();
		size = 0;
	}

	private static long sizeInBytes(Bitmap bitmap) {
		return bitmap == null ? 0 : (long) bitmap.getRowBytes() * bitmap.getHeight();
	}

}
