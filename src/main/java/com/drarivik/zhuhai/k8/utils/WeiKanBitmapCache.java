/*
 * Keeps decoded bitmaps keyed by URL in two tiers. The first is a byte-bounded LRU holding strong
 * references. The second is a 20-entry access-ordered map of soft references that receives
 * whatever the LRU evicts for size. get checks the strong tier first and falls back to the soft
 * tier without moving hits back up, while put only writes the strong tier.
 */
package com.drarivik.zhuhai.k8.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.drarivik.zhuhai.k8.MyApplication;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

public class WeiKanBitmapCache {

	private static final int SOFT_CACHE_CAPACITY = 20;
	private static final int DEFAULT_HARD_CACHE_SIZE = 2 * 1024 * 1024;

	private HardBitmapCache mHardBitmapCache;
	private SoftBitmapCache mSoftBitmapCache;
	private static WeiKanBitmapCache mInstance = null;

	public final static WeiKanBitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new WeiKanBitmapCache();
		}
		return mInstance;
	}

	private WeiKanBitmapCache() {
		int hardCacheSize = getDefaultCacheSize();
		mHardBitmapCache = new HardBitmapCache(hardCacheSize);
		mSoftBitmapCache = new SoftBitmapCache(SOFT_CACHE_CAPACITY, 0.75f, true);
	}

	public boolean put(String urlpath, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.safeput(urlpath, bitmap);
			}
			return true;
		}
		return false;
	}

	public Bitmap get(String urlpath) {
		Bitmap bitm = null;
		synchronized (mHardBitmapCache) {
			bitm = mHardBitmapCache.get(urlpath);
			if (bitm != null) {
				return bitm;
			}
		}

		synchronized (mSoftBitmapCache) {
			SoftReference<Bitmap> softRef = mSoftBitmapCache.get(urlpath);
			if (softRef != null) {
				bitm = softRef.get();
				// A cleared or recycled entry is removed so later lookups skip it.
				if (bitm != null && !bitm.isRecycled()) {
					return bitm;
				} else {
					mSoftBitmapCache.remove(urlpath);
				}
			}
		}
		return null;
	}

	public void evictAll() {
		// The hard tier is emptied first because LruCache.evictAll reports each entry as evicted,
		// which pushes it into the soft tier; clearing that tier afterwards discards those too.
		synchronized (mHardBitmapCache) {
			mHardBitmapCache.evictAll();
		}
		synchronized (mSoftBitmapCache) {
			mSoftBitmapCache.clear();
		}
	}

	private class HardBitmapCache extends LruCache<String, Bitmap> {
		public HardBitmapCache(int maxSize) {
			super(maxSize);
		}

		public HardBitmapCache() {
			super(DEFAULT_HARD_CACHE_SIZE);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			// Only size evictions are demoted; replacement through put or explicit removal arrives
			// with evicted false and is not kept.
			if (evicted) {
				if (oldValue != null && !oldValue.isRecycled()) {
					if (mSoftBitmapCache != null) {
						mSoftBitmapCache.put(key, new SoftReference<Bitmap>(oldValue));
					}
				}
			}
		}

		@Override
		protected Bitmap create(String key) {
			return super.create(key);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Size is counted in bytes: a 100x100 ARGB_8888 bitmap has 400 row bytes and weighs
			// 40,000.
			return value.getRowBytes() * value.getHeight();
		}

		public final void safeput(String key, Bitmap bitmap) {
			Bitmap oldbitmap = put(key, bitmap);
			// The replaced bitmap is recycled unless it is the same object being stored again.
			if (oldbitmap != null && oldbitmap != bitmap && !oldbitmap.isRecycled()) {
				oldbitmap.recycle();
			}
		}
	}

	private class SoftBitmapCache extends LinkedHashMap<String, SoftReference<Bitmap>> {
		private static final long serialVersionUID = -4455644606936049376L;

		public SoftBitmapCache(int initialCapacity, float loadFactor, boolean accessOrder) {
			super(initialCapacity, loadFactor, accessOrder);
		}

		@Override
		public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value) {
			return super.put(key, value);
		}

		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, SoftReference<Bitmap>> eldest) {
			// With access order on, the 21st insertion drops the least recently read entry.
			if (size() > SOFT_CACHE_CAPACITY) {
				return true;
			}
			return false;
		}
	}
	
	private static final int getDefaultCacheSize() {
		MyApplication app = MyApplication.Instance();
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The budget is one eighth of the memory class in bytes, with a 2 MB floor: a 64 MB class
		// gives 8 MB, and a 16 MB class gives 2 MB.
		final int defaultL1CacheSize = 1024 * 1024 * activityManager.getMemoryClass() / 8;
		return Math.max(defaultL1CacheSize, DEFAULT_HARD_CACHE_SIZE);
	}
}
