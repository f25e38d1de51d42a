/*
 * Decodes image files into Bitmaps, optionally shrinking them to a target size or rounding their
 * corners, either synchronously through the static methods or asynchronously through the instance
 * methods. Each asynchronous call records its task id in a pending list, calls onStart on the
 * caller's thread, runs the decode on a fixed-size thread pool, then posts back through a Handler
 * that removes the id and calls onFinish with the result or null. Every scaling path goes through
 * the static decodeFile, which deletes a file it cannot decode. When a scaled copy is made, the
 * source bitmap is recycled and only the copy is returned.
 */
package com.drarivik.zhuhai.k8.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

import com.drarivik.android.common.log.KLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecodeImageUtil {
    private static final String TAG = "DecodeImageUtil";   
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object, and onFinish callbacks run on that thread.
     */
    private final Handler mHandler = new Handler();    
    private ExecutorService mExecutorService = null;
    /**
     * Ids of tasks submitted but not yet finished. It is read and changed on the calling thread
     * and in posted callbacks, never on pool threads, and is used to drop a repeated id while its
     * first task is still pending.
     */
    private List<String> mDecodingTaskList;
    
    /**
     * Callbacks for one asynchronous decode: onStart on the caller's thread at submission, and
     * onFinish on the Handler's thread with the result, which is null when decoding failed.
     */
    public interface OnDecodeListener {
    	void onStart(String task_id);
    	void onFinish(String task_id, Bitmap bitmap);
    }
    
    /**
     * With one thread, queued decodes run one at a time in the order they were submitted.
     */
    private static final int DEFAULT_THREAD_COUNT = 1;
    
    public DecodeImageUtil(){
    	this(DEFAULT_THREAD_COUNT);
    }
    
    public DecodeImageUtil(int max_thread_count){
    	// The pool size must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
    	mExecutorService = Executors.newFixedThreadPool(max_thread_count);
    	mDecodingTaskList = new ArrayList<String>();
    }
    
    @Override
    protected void finalize() throws Throwable {
        // shutdownNow drops decodes still waiting in the queue, so their onFinish is never posted.
        mExecutorService.shutdownNow();
        mExecutorService = null;
        if(mDecodingTaskList != null){
        	mDecodingTaskList.clear();
        	mDecodingTaskList = null;
        }
        super.finalize();
    }
    
    /**
	 * Decode round image
	 * 
	 * @param id task ID
	 * @param src image path
	 * @param max_width
	 * @param max_height
	 * @param decodeListener listener
	 */
	public void decodeRoundImage(final String id, final String src, final int max_width, final int max_height, final OnDecodeListener decodeListener){
		// A repeated id is ignored while its earlier task is pending, so the repeat gets neither
		// onStart nor onFinish.
		if(mDecodingTaskList.contains(id)){
			//Do nothing
		} else {
			mDecodingTaskList.add(id);
			// onStart runs synchronously on the caller's thread before the task is queued, so it
			// always comes before onFinish.
			decodeListener.onStart(id);
			mExecutorService.submit(new Runnable() {
	            @Override
	            public void run() {
	            	// Scales to max_width with the aspect ratio kept, then rounds the corners with
	            	// radius 10.
	            	final Bitmap bitmap = decodeRoundedCornerBitmap(src, max_width, 10);  
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	// The id is removed before onFinish runs, so the listener can resubmit
	                    	// the same id from inside its callback.
	                    	mDecodingTaskList.remove(id);
	                        if(decodeListener != null){
	                        	decodeListener.onFinish(id, bitmap);
	                        }
	                    }
	                });
	            }
	        });
		}
	}
	
	/**
	 * Decode image and zoom it to the given size
	 * 
	 * @param id task ID
	 * @param src image path
	 * @param max_width
	 * @param max_height
	 * @param decodeListener listener
	 */
	public void decodeImage(final String id, final String src, final int max_width, final int max_height, final OnDecodeListener decodeListener){
		if(mDecodingTaskList.contains(id)){
			//Do nothing
		} else {
			mDecodingTaskList.add(id);
			decodeListener.onStart(id);
			mExecutorService.submit(new Runnable() {
	            @Override
	            public void run() {
	            	final Bitmap bitmap;
	            	Bitmap srcBitmap = decodeFile(src);
	                // Zooms only when both width and height differ from the target; if either one
	                // already matches, the decoded bitmap is returned as is. For example, a
	                // 640x480 file with target 640x360 comes back at 640x480.
	                if(srcBitmap != null && srcBitmap.getWidth() != max_width && srcBitmap.getHeight() != max_height){
	                	bitmap = ImageUtil.zoomBitmap(srcBitmap, max_width, max_height);
	                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
	                    	// The zoomed copy replaces the source, which is recycled to free its
	                    	// pixel memory at once.
	                    	srcBitmap.recycle();
	                    }
	                } else {
	                	bitmap = srcBitmap;
	                }
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	mDecodingTaskList.remove(id);
	                        if(decodeListener != null){
	                        	decodeListener.onFinish(id, bitmap);
	                        }
	                    }
	                });
	            }
	        });
		}
	}
	
	/**
	 * Decode image by max height parameter, keep image ratio
	 * 
	 * @param id task ID
	 * @param src image path
	 * @param max_height
	 * @param decodeListener listener
	 */
	public void decodeImage(final String id, final String src, final int max_height, final OnDecodeListener decodeListener){
		if(mDecodingTaskList.contains(id)){
			//Do nothing
		} else {
			mDecodingTaskList.add(id);
			decodeListener.onStart(id);
			mExecutorService.submit(new Runnable() {
	            @Override
	            public void run() {
	            	Bitmap temp_bitmap = null;
	            	// When decodeFile fails it may delete the file and return null; the posted
	            	// callback then delivers null.
	            	Bitmap bitmap = decodeFile(src);
	                if(bitmap != null) {
	                	int b_w = bitmap.getWidth();
	                	int b_h = bitmap.getHeight();
	                	//InsideTargetSize.w / InsideTargetSize.h = Bitmap.w / Bitmap.h
	                	float inside_w = ((float)b_w / (float)b_h) * (float)max_height;
	                	// inside_w is the width that keeps the aspect ratio at max_height, so
	                	// inside_w/b_w equals max_height/b_h, and the bitmap is only ever shrunk.
	                	// Example: an 800x600 bitmap with max_height 300 gives inside_w 400, ratio
	                	// 0.5 and output 400x300; with max_height 900 the ratio is 1.5 and the
	                	// original is returned.
	                	if((inside_w/b_w)<1){
	                		float scale_w = inside_w / (float)b_w;
		                	float scale_h = (float)max_height / (float)b_h;	
		                	Matrix matrix = new Matrix();
		            		matrix.postScale(scale_w, scale_h);
		            		// With filter true, createBitmap applies the matrix to the whole
		            		// bitmap. The source is recycled afterward because only the scaled
		            		// copy is returned.
		            		temp_bitmap = Bitmap.createBitmap(bitmap, 0, 0, b_w, b_h, matrix,  true);
		            		if (bitmap != null && !bitmap.isRecycled()) {
		            			bitmap.recycle();
		                    }
	                	} else {
	                		temp_bitmap = bitmap;
	                	}
	                }
	                // A null decode result passes through to onFinish as null.
	                final Bitmap target_bitmap = temp_bitmap;
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	mDecodingTaskList.remove(id);
	                        if(decodeListener != null){
	                        	decodeListener.onFinish(id, target_bitmap);
	                        }
	                    }
	                });
	            }
	        });
		}
	}
	
	/**
	 * Decode image by max width parameter, keep image ratio
	 * 
	 * @param id task ID
	 * @param src image path
	 * @param max_width
	 * @param decodeListener listener
	 */
	public void decodeImage2MaxWidth(final String id, final String src, final int max_width, final OnDecodeListener decodeListener){
		if(mDecodingTaskList.contains(id)){
			//Do nothing
		} else {
			mDecodingTaskList.add(id);
			decodeListener.onStart(id);
			mExecutorService.submit(new Runnable() {
	            @Override
	            public void run() {
	            	Bitmap temp_bitmap = null;
	            	Bitmap bitmap = decodeFile(src);
	                if(bitmap != null) {
	                	int b_w = bitmap.getWidth();
	                	int b_h = bitmap.getHeight();
	                	//InsideTargetSize.w / InsideTargetSize.h = Bitmap.w / Bitmap.h
	                	float inside_h = ((float)b_h / (float)b_w) * (float)max_width;
	                	// Mirrors the height case: inside_h/b_h equals max_width/b_w. Example: a
	                	// 1200x900 bitmap with max_width 600 gives inside_h 450, ratio 0.5 and
	                	// output 600x450; a source narrower than max_width is returned unscaled.
	                	if((inside_h/b_h)<1){
	                		float scale_w = (float)max_width / (float)b_w;
		                	float scale_h = inside_h / (float)b_h;	
		                	Matrix matrix = new Matrix();
		            		matrix.postScale(scale_w, scale_h);
		            		temp_bitmap = Bitmap.createBitmap(bitmap, 0, 0, b_w, b_h, matrix,  true);
		            		if (bitmap != null && !bitmap.isRecycled()) {
		            			bitmap.recycle();
		                    }
	                	} else {
	                		temp_bitmap = bitmap;
	                	}
	                }
	                final Bitmap target_bitmap = temp_bitmap;
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	mDecodingTaskList.remove(id);
	                        if(decodeListener != null){
	                        	decodeListener.onFinish(id, target_bitmap);
	                        }
	                    }
	                });
	            }
	        });
		}
	}
    
	/**
	 * Synchronize function，Decode image and zoom it to the given size
	 * 
	 * @param src image path
	 * @param max_width
	 * @param max_height
	 */
    public static Bitmap decodeImageSync(final String src, final int max_width, final int max_height){
    	final Bitmap bitmap;
    	Bitmap srcBitmap = decodeFile(src);
        // Follows the same rule as the asynchronous decodeImage, zooming only when both sides
        // differ; it returns null when the file cannot be decoded.
        if(srcBitmap != null && srcBitmap.getWidth() != max_width && srcBitmap.getHeight() != max_height){
        	bitmap = ImageUtil.zoomBitmap(srcBitmap, max_width, max_height);
            if (srcBitmap != null && !srcBitmap.isRecycled()) {
            	srcBitmap.recycle();
            }
        } else {
        	bitmap = srcBitmap;
        }
        return bitmap;
	}
    
    /**
     * Synchronize decode image by max height parameter, keep image ratio
     * 
     * @param src image path
	 * @param max_height
     */
	public static Bitmap decodeImageSync(final String src, final int max_height){
		Bitmap temp_bitmap = null;
    	Bitmap bitmap = decodeFile(src);
        if(bitmap != null) {
        	int b_w = bitmap.getWidth();
        	int b_h = bitmap.getHeight();
        	//InsideTargetSize.w / InsideTargetSize.h = Bitmap.w / Bitmap.h
        	float inside_w = ((float)b_w / (float)b_h) * (float)max_height;
        	// Shrinks only when max_height is below the bitmap height, keeping the aspect ratio;
        	// otherwise the decoded bitmap is returned unchanged.
        	if((inside_w/b_w)<1){
        		float scale_w = inside_w / (float)b_w;
            	float scale_h = (float)max_height / (float)b_h;	
            	Matrix matrix = new Matrix();
        		matrix.postScale(scale_w, scale_h);
        		temp_bitmap = Bitmap.createBitmap(bitmap, 0, 0, b_w, b_h, matrix,  true);
        		if (bitmap != null && !bitmap.isRecycled()) {
        			bitmap.recycle();
                }
        	} else {
        		temp_bitmap = bitmap;
        	}
        }
        return temp_bitmap;
	}
	
	/**
     * Synchronize decode image by max width parameter, keep image ratio
     * 
     * @param src image path
	 * @param max_width
     */
	public static Bitmap decodeImage(final String src, final int max_width){
		Bitmap temp_bitmap = null;
    	Bitmap bitmap = decodeFile(src);
        if(bitmap != null) {
        	int b_w = bitmap.getWidth();
        	int b_h = bitmap.getHeight();
        	//InsideTargetSize.w / InsideTargetSize.h = Bitmap.w / Bitmap.h
        	float inside_h = ((float)b_h / (float)b_w) * (float)max_width;
        	// Shrinks only when max_width is below the bitmap width; for example, a 300x300 bitmap
        	// with max_width 150 becomes 150x150.
        	if((inside_h/b_h)<1){
        		float scale_w = (float)max_width / (float)b_w;
            	float scale_h = inside_h / (float)b_h;	
            	Matrix matrix = new Matrix();
        		matrix.postScale(scale_w, scale_h);
        		temp_bitmap = Bitmap.createBitmap(bitmap, 0, 0, b_w, b_h, matrix,  true);
        		if (bitmap != null && !bitmap.isRecycled()) {
        			bitmap.recycle();
                }
        	} else {
        		temp_bitmap = bitmap;
        	}
        }
        return temp_bitmap;
	}
	
	/**
	 * Synchronize decode round image by max width parameter
	 * 
	 * @param target image path
	 * @param max_width
	 * @param roundPx round corner
	 * @return
	 */
	public static Bitmap decodeRoundedCornerBitmap(String target, final int max_width, final float roundPx) {
		Bitmap srcBitmap = null;
		Bitmap bitmap = null;
		try {
			// The width-limited bitmap is only an intermediate. The finally block recycles it on
			// success and failure alike, so only the rounded copy is returned.
			bitmap = decodeImage(target, max_width);
			if(bitmap != null){
				srcBitmap = ImageUtil.getRoundedCornerBitmap(bitmap, roundPx);
			}
		} catch (OutOfMemoryError e) {
			// Errors are logged and swallowed, and the caller then gets null, because srcBitmap is
			// assigned by the last statement of the try.
			KLog.w(TAG, "OutOfMemoryError : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
		} catch (Exception e) {
			KLog.w(TAG, "Exception : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
		} finally{
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
		}
		return srcBitmap;
	}
	
    /**
     * 由文件物件解析出Bitmap物件<br>
     * 
     * 若解析失敗，將會刪除檔案<br>
     * 
     * @param target 文件支完整路徑
     * @return
     */
    public static Bitmap decodeFile(String target){
		KLog.d(TAG, "decodeFile: " + target);
		Bitmap srcBitmap = null;
		try {
			// BitmapFactory.decodeFile returns null for a missing or undecodable file rather than
			// throwing.
			srcBitmap = BitmapFactory.decodeFile(target);
			if(srcBitmap == null){
				KLog.w(TAG, "Decode file: " + target + " error, will delete");
				// A file that fails to decode is deleted and the caller gets null; nothing is
				// deleted if the path does not exist.
				File _target = new File(target);
				if(_target.exists()){
					_target.delete();
				}
			}
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is logged and null is returned, since srcBitmap is assigned only
			// when decoding succeeds.
			KLog.w(TAG, "OutOfMemoryError : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		} catch (Exception e) {
			KLog.w(TAG, "Exception : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		}
		return srcBitmap;
	}
	
    /**
     * 由文件物件解析出Bitmap物件<br>
     * 
     * 若解析失敗，將會刪除檔案<br>
     * 
     * @param target 文件支完整路徑
     * @param opts 設定參數
     * @return
     */
    public static Bitmap decodeFile(String target, BitmapFactory.Options opts){
		KLog.d(TAG, "decodeFile: " + target);
		Bitmap srcBitmap = null;
		try {
			// opts is passed through unchanged, so sampling and config choices are left to the
			// caller.
			srcBitmap = BitmapFactory.decodeFile(target, opts);
			// BitmapFactory also returns null when opts has inJustDecodeBounds set, so this branch
			// leaves the file in place in that case.
			if(srcBitmap == null && !(opts != null && opts.inJustDecodeBounds)){
				KLog.w(TAG, "Decode file: " + target + " error, will delete");
				File _target = new File(target);
				if(_target.exists()){
					_target.delete();
				}
			}
		} catch (OutOfMemoryError e) {
			KLog.w(TAG, "OutOfMemoryError : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		} catch (Exception e) {
			KLog.w(TAG, "Exception : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		}
		return srcBitmap;
	}
	
	/**
	 * 從資源中讀出Bitmap物件<br>
	 * 
	 * @param context
	 * @param id 圖片資源ID(R.drawable.xxxxx）
	 * @return
	 */
	public static Bitmap decodeResource(Context context, int id) {
    	KLog.d(TAG, "decodeResource: " + id);
		Bitmap srcBitmap = null;
		try {
			// Unlike decodeFile, a failure here deletes nothing and yields null.
			srcBitmap = BitmapFactory.decodeResource(context.getResources(), id);
		} catch (OutOfMemoryError e) {
			KLog.w(TAG, "OutOfMemoryError : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		} catch (Exception e) {
			KLog.w(TAG, "Exception : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		}
		return srcBitmap;
	}
	
	/**
	 * 以InputStream形式解析成Bitmap物件<br>
	 * 
	 * @param is Inputstream
	 * @return Bitmap物件
	 */
	public static Bitmap decodeStream(InputStream is) {
		KLog.d(TAG, "decodeStream");
		Bitmap srcBitmap = null;
		try {
			// The stream is neither reset nor closed here; closing it is left to the caller.
			srcBitmap = BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			KLog.w(TAG, "OutOfMemoryError : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		} catch (Exception e) {
			KLog.w(TAG, "Exception : " + e.getMessage());
			if (srcBitmap != null && !srcBitmap.isRecycled()) {
				srcBitmap.recycle();
				System.gc();
			}
		}
		return srcBitmap;
	}
}
