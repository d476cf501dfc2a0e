/*
 * Bounds the cached bitmaps by their total size in KB, evicting the least recently used past the
 * limit.
 */
package com.quarefen.imgcash;

import android.graphics.Bitmap;
import android.util.LruCache;

// The memory cache of ImageDownLoader; its size and each bitmap are counted in KB.
public class MemoryLruCache extends LruCache<String, Bitmap> {

	public MemoryLruCache(int maxSizeKB) {
		super(maxSizeKB);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Integer division rounds down, so a bitmap under 1024 bytes weighs 0 toward the limit.
		return bitmap.getByteCount() / 1024;
	}
}
