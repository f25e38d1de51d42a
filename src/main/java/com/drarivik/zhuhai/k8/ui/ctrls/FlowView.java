/*
 * Shows one image tile of a grid, filled from a local file or downloaded first. A FlowTag supplies
 * the remote logo id, the local file path and the item width. loadImage and reloadImage either
 * bind the file or ask the AsyncImageLoader to fetch it. The download listener hands the file to
 * DecodeImageUtil, and the decode listener stores mBitmap and calls loadImage again, so the second
 * pass sizes the view and posts a message to the view handler. The loader, decoder and handler
 * come only through setters and must be set before loading.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;

public class FlowView extends ImageView implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Grid position, only stored and returned by this class.
	 */
	private int mColumnIndex;
	private int mRowIndex;
	private Handler mViewHandler;
	private FlowTag mFlowTag;
    private WeiKanBitmapCache mBitmapCache;
    private DecodeImageUtil mDecodeImgUtil;
    private AsyncImageLoader mAsyncImageLoader;
    private FlowViewOnClickListener mOnClickListener;
    
    /**
     * Decoded bitmap at content width. While it is non-null and not recycled, bindFile2ImageView
     * sizes the view from it instead of decoding again.
     */
    public Bitmap mBitmap;

	/**
	 * Returns true so the long press is consumed and no click follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		if(mOnClickListener != null){
			mOnClickListener.OnLongClick(v);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if(mOnClickListener != null){
			mOnClickListener.OnClick(v);
		}
	}

	public FlowView(Context context) {
		super(context);
		init(context);
	}

	public FlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

    public int getColumnIndex() {
        return mColumnIndex;
    }

    public void setColumnIndex(int mColumnIndex) {
        this.mColumnIndex = mColumnIndex;
    }

    public int getRowIndex() {
        return mRowIndex;
    }

    public void setRowIndex(int mRowIndex) {
        this.mRowIndex = mRowIndex;
    }

    public FlowTag getFlowTag() {
        return mFlowTag;
    }

    public void setFlowTag(FlowTag mFlowTag) {
        this.mFlowTag = mFlowTag;
    }

    public Handler getViewHandler() {
        return mViewHandler;
    }

    public void setViewHandler(Handler mViewHandler) {
        this.mViewHandler = mViewHandler;
    }

    public WeiKanBitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    public void setBitmapCache(WeiKanBitmapCache mBitmapCache) {
        this.mBitmapCache = mBitmapCache;
    }

    public DecodeImageUtil getDecodeImgUtil() {
        return mDecodeImgUtil;
    }

    public void setDecodeImgUtil(DecodeImageUtil mDecodeImgUtil) {
        this.mDecodeImgUtil = mDecodeImgUtil;
    }

    public AsyncImageLoader getAsyncImageLoader() {
		return mAsyncImageLoader;
	}

	public void setAsyncImageLoader(AsyncImageLoader mAsyncImageLoader) {
		this.mAsyncImageLoader = mAsyncImageLoader;
	}
	
	/**
	 * Overload that stores the outer listener. init registers this view itself through View's
	 * setOnClickListener, so taps reach onClick and are forwarded here.
	 */
	public void setOnClickListener(FlowViewOnClickListener listener){
		this.mOnClickListener = listener;
	}
    
    /**
     * A file that exists and is non-empty is bound directly; a missing or zero-length file is
     * downloaded to that path first. Does nothing without a tag.
     */
    public void loadImage(){
        if(getFlowTag() == null || mFlowTag == null){
            return;
        }

        final String logo = mFlowTag.getLogo();
        final File pic_file = new File(mFlowTag.getFileName());
        if(pic_file.exists() && pic_file.length() > 0){
            bindFile2ImageView(pic_file);
        }else{
            loadImage(logo, CONST.PIC_CATEGORY.pic, CONST.PIC_SIZE.normal, pic_file, mDownloadBitmapListener);
        }
    }

    /**
     * Same as loadImage but skipped while a bitmap is held, so it only reloads after recycle() has
     * cleared mBitmap.
     */
    public void reloadImage(){
        if(mBitmap != null){
            return;
        }

        if(getFlowTag() == null || mFlowTag == null){
            return;
        }

        final String logo = mFlowTag.getLogo();
        final File pic_file = new File(mFlowTag.getFileName());
        if(pic_file.exists() && pic_file.length() > 0){
            bindFile2ImageView(pic_file);
        }else{
            loadImage(logo, CONST.PIC_CATEGORY.pic, CONST.PIC_SIZE.normal, pic_file, mDownloadBitmapListener);
        }
    }
    
    public interface FlowViewOnClickListener{
    	void OnClick(View v);
    	
    	void OnLongClick(View v);
    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view is not left drawing a
     * recycled bitmap. mBitmap is cleared so reloadImage will load again.
     */
    public void recycle(){
        this.setImageBitmap(null);
        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void init(Context context){
        setOnClickListener(this);
        setOnLongClickListener(this);
        setAdjustViewBounds(true);
    }

    private void loadImage(String pic_id, CONST.PIC_CATEGORY pic_category, CONST.PIC_SIZE pic_size, File target, DownloadManager.DownloadListener download_listener){
        mAsyncImageLoader.loadImageBitmap(pic_id, pic_category, pic_size, target, download_listener);
    }
    
    private DownloadManager.DownloadListener mDownloadBitmapListener = new DownloadManager.DownloadListener() {
        @Override
        public void onStart(String identify) {

        }

        @Override
        public void onFinish(Bitmap bitmap, String target, String identify) {
            // Decode the downloaded file to the item width, or retry loading when the width is unknown
            if(mFlowTag != null && mFlowTag.getItemWidth() > 0){
                // The decoder gets the content width, which is the item width minus horizontal
                // padding, and uses the download's identify as its key.
                mDecodeImgUtil.decodeImage2MaxWidth(identify, target, mFlowTag.getItemWidth() - getPaddingLeft() - getPaddingRight(), mDecodeListener);
            }else{
                // Without a usable width nothing is decoded here. loadImage runs again and, if the
                // file was written, goes through bindFile2ImageView.
                loadImage();
            }
        }

        @Override
        public void onProgress(String identify, int bytesRead) {

        }

        @Override
        public void onError(String identify, int error_code) {

        }
    };
    
    private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {
        @Override
        public void onStart(String identify) {
        }

        @Override
        public void onFinish(String identify, Bitmap bitmap) {
            // A null bitmap is dropped, leaving the placeholder. Otherwise loadImage runs again
            // and, with mBitmap now set, the view is laid out from it.
            if(bitmap != null){
                mBitmap = bitmap;
                loadImage();
            }
        }
    };
    
    /**
     * For a file with no live bitmap yet, this shows the placeholder and starts a decode keyed by
     * the MD5 of the path. Once mBitmap holds a live bitmap, it sizes and shows it. Returns true
     * in both cases.
     */
    private boolean bindFile2ImageView(File file){
        final String file_path = file.getAbsolutePath();
        final String file_fetch = MD5.GenFromString(file_path);

        if(mBitmap == null || mBitmap.isRecycled()){
            this.setImageResource(R.drawable.normal_preview);
            mDecodeImgUtil.decodeImage2MaxWidth(file_fetch, file_path, mFlowTag.getItemWidth() - getPaddingLeft() - getPaddingRight(), mDecodeListener);
        }else{
            final int pic_w = mBitmap.getWidth();
            final int pic_h = mBitmap.getHeight();
            // Example: item width 300, padding 10 left and right and 5 top and bottom, and a
            // 560x840 bitmap give h = 280*840/560 + 10 = 430. Integer division truncates.
            ViewGroup.LayoutParams params = getLayoutParams();
            // Scale the height to the item width, keeping the bitmap's aspect ratio
            final int h = (mFlowTag.getItemWidth()-getPaddingLeft()-getPaddingRight()) * pic_h / pic_w+getPaddingTop()+getPaddingBottom();
            if(params == null){
                params = new ViewGroup.LayoutParams(mFlowTag.getItemWidth(), h);
            }else{
                params.height = h;
                params.width = mFlowTag.getItemWidth();
            }
            setLayoutParams(params);
            this.setImageBitmap(mBitmap);
            // Message what 1 carries the bitmap width in arg1, the laid-out height in arg2 and
            // this view as obj.
            getViewHandler().obtainMessage(1, pic_w, h, this).sendToTarget();
        }

        return true;
    }

}
