/*
 * Loads images for lists and screens without blocking the caller. Each load method builds a key
 * and drops the request if that key is already in flight. Otherwise it calls onStart, records the
 * key and submits an HTTP download to a shared thread pool. The worker posts the outcome back
 * through a Handler, where the listener gets onFinish or onError and the key is removed. cancel
 * interrupts unfinished tasks and forgets every key.
 */
package com.drarivik.zhuhai.k8.utils;

import android.graphics.Bitmap;
import android.os.Handler;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST.PIC_CATEGORY;
import com.drarivik.zhuhai.k8.CONST.PIC_SIZE;
import com.drarivik.zhuhai.k8.CONST.StringEx;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.manager.DownloadManager.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AsyncImageLoader {
	/**
	 * The Handler binds to the looper of the thread that builds the singleton. Listener callbacks
	 * and key removal therefore run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private ExecutorService mExecutorService = null;
	/**
	 * Futures stay here after they finish and leave only when cancel clears the list.
	 */
	private List<Future<?>> mFutures;
	/**
	 * Holds the keys of loads in flight. A key is added before submit and removed in the posted
	 * callback. A second request with the same key before then is dropped without onStart.
	 */
	private List<String>  mTaskQueue;
	private MyApplication mApp = MyApplication.Instance();
	
	private static AsyncImageLoader mInstance;
	
	private static final int DEFAULT_THREAD_COUNT = 1;
	
	public static AsyncImageLoader getInstance() {
		if (mInstance == null) {
			// The shared instance uses two worker threads, not DEFAULT_THREAD_COUNT.
			mInstance = new AsyncImageLoader(2);
		}
		return mInstance;
	}
	
	private AsyncImageLoader() {
		this(DEFAULT_THREAD_COUNT);
	}
	
	private AsyncImageLoader(int max_thread_count) {
		mExecutorService = Executors.newFixedThreadPool(max_thread_count);
		mFutures = new ArrayList<Future<?>>();
		mTaskQueue = new ArrayList<String>();
	}
	 
	@Override
	protected void finalize() throws Throwable {
		mFutures.clear();
		mTaskQueue.clear();
		super.finalize();
	}

	public void loadImageBitmap(final String id, 
			final PIC_CATEGORY category, 
			final PIC_SIZE size, 
			final DownloadListener listener) {
		// Example: id "a", category ordinal 0, size ordinal 1 gives "a_0_1". The same id at
		// another size loads on its own.
		final String key = String.format("%s_%d_%d", id, category.ordinal(), size.ordinal());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(id);
		}
		mTaskQueue.add(key);
		File file = null;
		// For any other category the file stays null. The posted callback then reports onError,
		// because its success check needs a non-null target.
		if (category.equals(PIC_CATEGORY.pic)) { // 节目图片  
			file = new File(mApp.getPicCacheFolder(size), id + ".jpg");
		} else if (category.equals(PIC_CATEGORY.headimg)) {
			file = new File(mApp.getHeadImgFolder(size), id + ".jpg");
		}
		final File target = file;
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				int _error_code = 0;
				// download only when the cached file is missing or empty
				if (target == null || !target.exists() || target.length() == 0) {
					String url = ImageDownloader.getImageUrl(id, category, size);
					_error_code = DownloadManager.httpGetMethodDownload(url, target, id, listener);
				}
				final int error_code = _error_code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only this overload decodes a Bitmap. The other load methods pass null
						// and give only the file path.
						if (error_code == 0 && target != null && target.exists() && target.length() > 0) {
							// notify UI to load the image
							String file_path = target.getAbsolutePath();
							Bitmap bmp = DecodeImageUtil.decodeFile(file_path);
							if (listener != null)
								listener.onFinish(bmp, target.getAbsolutePath(), id);
						} else {
							if (listener != null)
								listener.onError(id, error_code);
						}
						// The key is removed after the listener runs on every outcome, so a later
						// request can try again.
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
	
	/**
	 * The cache is never checked here. The download always writes to the caller's target.
	 */
	public void loadImageBitmap(final String id, 
			final PIC_CATEGORY category, 
			final PIC_SIZE size, 
			final File target, 
			final DownloadListener listener) {
		final String key = String.format("%s_%d_%d", id, category.ordinal(), size.ordinal());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(id);
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				String url = ImageDownloader.getImageUrl(id, category, size);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, id,
						listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							// A zero error code with a missing or empty file is reported as error
							// -1.
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), id);
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(id, -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(id, error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
	
	public void loadRecommendCover(final String id, 
			final File target, 
			final DownloadListener listener) {
		// The key is the MD5 of the target path. Two requests writing the same file are merged
		// even when their ids differ.
		final String key = MD5.GenFromString(target.getAbsolutePath());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(id);
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				// loadAdLogo builds its URL with this same method.
				String url = ImageDownloader.getRecommendImageUrl(id);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, id,
						listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), id);
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(id, -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(id, error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
	
	public void loadRecommendBitmap(final String id, 
			final File target, 
			final DownloadListener listener) {
		final String key = MD5.GenFromString(target.getAbsolutePath());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(id);
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				String url = ImageDownloader.getRecommendTopImageUrl(id);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, id,
						listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), id);
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(id, -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(id, error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
	
	public void loadPlayingSnapshot(final int channel_id, 
			final File target,
			final StringEx last_pic_id,
			final DownloadListener listener) {
		final String key = MD5.GenFromString(target.getAbsolutePath());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			// For channel loads, every listener callback gets the channel id as a decimal string.
			if (listener != null)
				listener.onStart(String.valueOf(channel_id));
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				// The same StringEx object is also passed to the download call, together with its
				// value used in the URL.
				String url = ImageDownloader.getPlayingImageUrl(channel_id, last_pic_id.value);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, String.valueOf(channel_id),
						last_pic_id, listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), String.valueOf(channel_id));
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(String.valueOf(channel_id), -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(String.valueOf(channel_id), error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
    
    public void loadChannelIcon(final int channel_id, 
			final File target,
			final DownloadListener listener) {
		// Like the other path-keyed methods, this one merges requests by target file, not by
		// channel.
		final String key = MD5.GenFromString(target.getAbsolutePath());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(String.valueOf(channel_id));
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				String url = ImageDownloader.getChannelIconUrl(channel_id);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, String.valueOf(channel_id),
						listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), String.valueOf(channel_id));
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(String.valueOf(channel_id), -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(String.valueOf(channel_id), error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
    
    public void loadLiveLogo(final String id, 
			final File target, 
			final DownloadListener listener) {
		final String key = MD5.GenFromString(target.getAbsolutePath());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(id);
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				// Concatenating with "" turns a null result into the text "null" instead of
				// passing a null reference.
				String url = "" + URLUtils.getLiveLogoURL(id);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, id,
						listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), id);
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(id, -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(id, error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
    
    public void loadAdLogo(final String id, 
			final File target, 
			final DownloadListener listener) {
		final String key = MD5.GenFromString(target.getAbsolutePath());
		if (mTaskQueue.contains(key)) {
			return;
		} else {
			if (listener != null)
				listener.onStart(id);
		}
		mTaskQueue.add(key);
		// load image
		Future<?> future = mExecutorService.submit(new Runnable() {
			
			@Override
			public void run() {
				// The URL comes from the same builder as recommendation covers, keyed by id.
				String url = ImageDownloader.getRecommendImageUrl(id);
				final int error_code = DownloadManager.httpGetMethodDownload(url, target, id,
						listener);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (error_code == 0) {
							if (target.exists() && target.length() > 0) {
								// notify UI to load the image
								if (listener != null)
									listener.onFinish(null, target.getAbsolutePath(), id);
							} else {
								KLog.w("", "download file: " + String.valueOf(target) + " error: not exists but error code: 0");
								if (listener != null)
									listener.onError(id, -1);	// file download error
							}
						} else {
							if (listener != null)
								listener.onError(id, error_code);
						}
						mTaskQueue.remove(key);
					}
				});
			}
		});
		mFutures.add(future);
	}
	
	/**
	 * Only unfinished tasks are interrupted. Callbacks already posted to the Handler still run.
	 * Clearing the keys lets new requests with the same keys start at once.
	 */
	public void cancel() {
		for (Future<?> future : mFutures) {
			if (!future.isDone() && !future.isCancelled())
				future.cancel(true);
		}
		mFutures.clear();
		mTaskQueue.clear();
	}
	
}
