/*
 * Loads images for list rows off the main thread. DisplayImage records which URL each view last
 * asked for and shows a cached or stub image; queuePhoto runs getBitmap on the shared pool and
 * posts the result to the main thread, where imageViewReused drops it if the view has since been
 * asked for another URL. getBitmap tries the file cache, then downloads, letting only one thread
 * fetch a given URL at a time.
 */
package com.drarivik.zhuhai.k8.utils.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images of list rows by URL: memory cache (WeiKanBitmapCache), then a file cache named by
 * MD5 of the URL, then a download through DownloadManager. A recycled ImageView shows only the
 * image of the URL it was last asked for.
 */
public class ImageLoader {

	/**
	 * One pool of three threads shared by all loaders.
	 */
	private static ExecutorService mExecutorService = Executors.newFixedThreadPool(3);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys so recycled views are not held here; the value is the URL last asked for each
	 * view.
	 */
	private final Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * URLs being downloaded right now; also the monitor that threads waiting for one sleep on.
	 */
	private final Set<String> mUrls = Collections.synchronizedSet(new HashSet<String>());
	private final File mCacheDir;

	public ImageLoader(Context context) {
		mCacheDir = new File(context.getCacheDir(), "lazylist");
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	public void DisplayImage(String url, ImageView imageView, int stub_id) {
		// Recorded first so any older pending task for this view sees it has been reused.
		mImageViews.put(imageView, url);
		Bitmap bitmap = WeiKanBitmapCache.getInstance().get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stub_id);
		if (url == null || url.length() == 0) {
			return;
		}
		queuePhoto(url, imageView);
	}

	private void queuePhoto(final String url, final ImageView imageView) {
		mExecutorService.submit(new Runnable() {

			@Override
			public void run() {
				if (imageViewReused(url, imageView)) {
					return;
				}
				final Bitmap bmp = getBitmap(url);
				if (bmp != null) {
					// Cached even if the view has moved on, so the next request for this URL hits
					// memory.
					WeiKanBitmapCache.getInstance().put(url, bmp);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Checked again on the main thread, since the row may have been rebound
						// while decoding.
						if (bmp != null && !imageViewReused(url, imageView)) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File f = new File(mCacheDir, MD5.GenFromString(url));
		// A file that fails to decode falls through to a fresh download.
		if (f.exists() && f.length() > 0) {
			Bitmap bmp = DecodeImageUtil.decodeFile(f.getAbsolutePath());
			if (bmp != null) {
				return bmp;
			}
		}
		// one download per URL at a time; a second row waiting for it finds the file afterwards
		synchronized (mUrls) {
			while (mUrls.contains(url)) {
				try {
					mUrls.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			// A download that finished while this thread waited leaves its file here.
			if (f.exists() && f.length() > 0) {
				return DecodeImageUtil.decodeFile(f.getAbsolutePath());
			}
			mUrls.add(url);
		}
		int error_code;
		try {
			error_code = DownloadManager.httpGetMethodDownload(url, f, null, null);
		} finally {
			synchronized (mUrls) {
				mUrls.remove(url);
				mUrls.notifyAll();
			}
		}
		// Only an error code of 0 counts as success.
		if (error_code == 0 && f.exists() && f.length() > 0) {
			return DecodeImageUtil.decodeFile(f.getAbsolutePath());
		}
		return null;
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = mImageViews.get(imageView);
		// A view with no entry, e.g. after clearCache, counts as reused, so pending results for it
		// are dropped.
		return tag == null || !tag.equals(url);
	}

	public void clearCache() {
		// Only the view map and files are cleared; the memory cache is left as it is.
		mImageViews.clear();
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
