/*
 * Turns the "list" array of a program JSON object into list rows, each with a cover, title,
 * description, two counters, a state label and a "new" marker. When the array is missing or empty,
 * a single placeholder row shows either a progress bar or an empty-content message, depending on
 * the flag set by loading(). The constructor and updateData() ask AsyncImageLoader for the cover
 * of each entry that is missing on disk, and track started downloads in mTasks. A finished
 * download is decoded to 120x120 into the shared bitmap cache, which triggers
 * notifyDataSetChanged(); the row covers themselves are drawn by the lazylist ImageLoader from a
 * URL built from the pic id.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ResourceMapping;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.ui.ctrls.CustomProgressBar;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelProgramAdapter extends BaseAdapter{
	private Context mContext;
	private MyApplication mApp;
	private WeiKanBitmapCache mImageCache;
	/**
	 * Program entries; null when no data or no "list" key, which makes the adapter show one
	 * placeholder row.
	 */
	private JSONArray mData;
	
	private AsyncImageLoader mAsyncImageLoader;
	private DecodeImageUtil mDecodeImgUtil;
	
	private ImageLoader imageLoader;
	
	/**
	 * Read only by setupEmptyView, so it decides between the progress bar and the empty message on
	 * the placeholder row.
	 */
	private boolean isLoading;

	/**
	 * Pic ids whose cover download has started and not yet finished or failed; loadImage uses it
	 * to avoid re-requesting zero-length files.
	 */
	private List<String> mTasks;
	
	private final int TYPE_EMPTY = 1;  //空数据
	private final int TYPE_ITEM = 0;  //一般Item
	
	public ChannelProgramAdapter(Context context,JSONObject  data){
		mContext = context;
		mApp = (MyApplication) context.getApplicationContext();
		imageLoader = new ImageLoader(context.getApplicationContext());
		// A null or empty object leaves mData null, so getCount() returns 1 and the placeholder
		// row is shown.
		if(data != null && !JSONUtils.isEmpty(data)) {
			mData = data.optJSONArray("list");
		}
		mAsyncImageLoader = AsyncImageLoader.getInstance();
		mDecodeImgUtil = new DecodeImageUtil();
		mImageCache = WeiKanBitmapCache.getInstance();
		mTasks = new ArrayList<String>();
		
		reloadAllPic(mData);
	}
	
	@Override
	public int getCount() {
		// Never returns 0, so the placeholder row always has a slot: 0 entries give 1 row, 5
		// entries give 5 rows.
		return (mData == null || mData.length() == 0) ? 1 : mData.length();
	}

	@Override
	public Object getItem(int position) {
		return mData != null ? mData.opt(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if(mTasks != null) {
			mTasks.clear();
		}
		super.finalize();
	}
	
	@Override
	public int getItemViewType(int position) {
		// The type depends only on whether data exists, not on position, so all rows share one
		// type at any time.
		return (mData == null || mData.length() == 0) ? TYPE_EMPTY : TYPE_ITEM;
	}


	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		//因为getItemViewType会返回0,1
		return 2;
	}

	public long getSvrtime()
	{
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		// A recycled view without a holder tag is treated like no view and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			
			int viewType = getItemViewType(position);
			
			switch(viewType) {
			case TYPE_EMPTY:
				EmptyHolder eHolder = new EmptyHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_thread_hall_empty, null);
				eHolder.layout = (LinearLayout) convertView.findViewById(R.id.empty_thread_hall_linearlayout);
				eHolder.bar = (CustomProgressBar) convertView.findViewById(R.id.loading);
				holder = eHolder;
				break;
			case TYPE_ITEM:
				convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_recommend_program_item, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.recommend_image_cover);
				holder.program = (TextView) convertView.findViewById(R.id.recommend_program);
				holder.descr = (TextView) convertView.findViewById(R.id.recommend_descr);
				holder.paly_count = (TextView) convertView.findViewById(R.id.recommend_paly_count);
				holder.num2 = (TextView) convertView.findViewById(R.id.recommend_reply_count);
				    
				holder.pstate = (TextView) convertView.findViewById(R.id.recommend_pstate);
				holder.recommend_live_item = (ImageView) convertView.findViewById(R.id.recommend_live_item_img);
				holder.recommend_image_news = (ImageView)convertView.findViewById(R.id.recommend_image_news);
				
				break;
			default:
				break;
			}
			// Stored so a reused view is bound according to the layout it was inflated with.
			holder.view_type = viewType;
			
			view = convertView;
			view.setTag(holder);
			
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// mData is non-null here, since TYPE_ITEM is only produced when the array has entries.
		if (holder.view_type == TYPE_ITEM) {
			JSONObject program = mData.optJSONObject(position);
			int state = program.optInt("state");
			String picId = program.optString("pic");
			int room_type = program.optInt("room_type");
			String title = program.optString("title");
			String pstate = program.optString("pstate");	
			
			String num1 = program.optString("num1");
			String num2 = program.optString("num2");
			String descr = program.optString("descr");
			
			// Each token returned by getWildCardText is stripped from its field below, so the
			// token never shows as text; for counters in live rooms it also selects the icon.
			String num1Str = TextUtils.getWildCardText(num1);
			String num2Str = TextUtils.getWildCardText(num2);
			String picIdStr = TextUtils.getWildCardText(picId);
			String titleStr = TextUtils.getWildCardText(title);
			String descrStr = TextUtils.getWildCardText(descr);
			
			if (num1Str!=null&&num1Str.length()>0)
			{
				num1 = num1.replace(num1Str,"");
			}
			if (num2Str!=null&&num2Str.length()>0)
			{
				num2 = num2.replace(num2Str,"");
			}
			if (titleStr!=null&&titleStr.length()>0)
			{
				title = title.replace(titleStr,"");
			}
			if (descrStr!=null&&descrStr.length()>0)
			{
				descr = descr.replace(descrStr,"");
			}
			holder.program.setText(title);
			holder.descr.setText(descr);
			holder.paly_count.setVisibility(View.VISIBLE);
			holder.num2.setVisibility(View.VISIBLE);
			holder.pstate.setVisibility(View.GONE);
			holder.recommend_live_item.setVisibility(View.INVISIBLE);
			holder.paly_count.setText(num1.replace(num1Str, ""));
			holder.num2.setText(num2.replace(num2Str, ""));
			// room_type 4 hides both counters, 2 (live) takes counter icons from the tokens, and
			// any other value uses the fixed play and comment icons.
			if (room_type == 4) // 不显示计数
			{
				holder.paly_count.setVisibility(View.INVISIBLE);
				holder.num2.setVisibility(View.INVISIBLE);
			} 
			else if (room_type == 2) //直播
			{				
				if (num1Str .equals(""))
				{
					holder.paly_count.setCompoundDrawables(null, null, null, null);
				}
				else
				{				
					// A token with no mapped drawable yields null, and the counter is then shown
					// with no icon.
					Integer drawid = ResourceMapping.getDrawableId(num1Str);					
					if (drawid!=null)
	                {
						Drawable draw= mContext.getResources().getDrawable(drawid);
		                // setCompoundDrawables draws with the bounds already set on the drawable,
		                // so bounds are set to its minimum size first.
		                draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		                holder.paly_count.setCompoundDrawables(draw, null, null, null);	
	                }
					else
	                {
						holder.paly_count.setCompoundDrawables(null, null, null, null);	
	                }
				}
				
				if(num2Str.equals(""))
				{
					holder.num2.setCompoundDrawables(null, null, null, null);
				}
				else
				{				
					Integer drawid = ResourceMapping.getDrawableId(num2Str);	
					if (drawid!=null)
					{					
						Drawable draw= mContext.getResources().getDrawable(drawid);		
						draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		                holder.num2.setCompoundDrawables(draw, null, null, null);					
		            }
					else
	                {
						holder.num2.setCompoundDrawables(null, null, null, null);	
	                }				
				}
				
				holder.recommend_live_item.setVisibility(View.VISIBLE);
				// The row position is kept on the live badge so code that handles the badge can
				// find its entry.
				holder.recommend_live_item.setTag(position);
			} 
			else {
				{
					Drawable draw = mContext.getResources().getDrawable(R.drawable.playviews_icon);
						
					 draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
					 holder.paly_count.setCompoundDrawables(draw, null, null, null);
	                
					 Drawable num2draw= mContext.getResources().getDrawable(R.drawable.comments_icon);
						
					 num2draw.setBounds(0, 0, num2draw.getMinimumWidth(), num2draw.getMinimumHeight());
					 holder.num2.setCompoundDrawables(num2draw, null, null, null);
				}
			}
			
				
			// INVISIBLE rather than GONE keeps the label's space in the layout.
			if (pstate.equals(""))
			{
				holder.pstate.setVisibility(View.INVISIBLE);
				
			}
			else{
			holder.pstate.setVisibility(View.VISIBLE);
			holder.pstate.setText(pstate);
			// State 1 gets its own translucent background; every other state gets the second
			// colour.
			if (state == 1)
			{
				holder.pstate.setBackgroundColor(0xa37a0f18);
			}
			else
				holder.pstate.setBackgroundColor(0xa3000000);	
			}
			// Checked on the raw pic value, before its token is stripped below: "abc{new}" shows
			// the marker.
			if (picId.endsWith("{new}"))
			{
				holder.recommend_image_news.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.recommend_image_news.setVisibility(View.GONE);
			}
			if (picIdStr!=null&&picIdStr.length()>0)
			{
				picId = picId.replace(picIdStr,"");	
			}

			// The placeholder drawable is shown until the image for this URL is loaded.
			imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(picId), holder.cover,
                     R.drawable.thread_hall_programs_cover_image);

		} else {
			setupEmptyView(holder);
		}
		
		return view;
	}
	
	public JSONArray getData() {
		return mData;
	}
	
	public void updateData(JSONObject data) {
		
		// The pending-task list is reset only when new data arrives; a null argument just empties
		// the adapter. No notifyDataSetChanged() is issued here, so rows change on the next
		// notify.
		if(data != null) {
			if(mTasks != null) {
				mTasks.clear();
			}
			// Data lacking a "list" array also sets mData to null and leads to the placeholder
			// row.
			mData = data.optJSONArray("list");		
			reloadAllPic(mData);
		} else {
			mData = null;
		}
	}

	public void loading(boolean loading) {
		// Takes effect only when the placeholder row is next bound.
		isLoading = loading;
	}
	
	private void setupEmptyView(ViewHolder mHolder) {
		// Only called for rows of TYPE_EMPTY, whose holder was created as an EmptyHolder.
		EmptyHolder mEptyHolder = (EmptyHolder) mHolder;
		if (isLoading) {
			mEptyHolder.bar.setVisibility(View.VISIBLE);
			mEptyHolder.layout.setVisibility(View.GONE);
		} else {
			mEptyHolder.bar.setVisibility(View.GONE);
			mEptyHolder.layout.setVisibility(View.VISIBLE);
			
			//设置空白提示
			TextView mEmptyView = (TextView)mEptyHolder.layout.findViewById(R.id.empty_tv);
			mEmptyView.setText("暂时没有回看内容");
		}
	}
	
	/**
	 * Extends ViewHolder so both row kinds can be stored in, and read back from, the same view
	 * tag.
	 */
	private class EmptyHolder extends ViewHolder {
		CustomProgressBar bar;
		LinearLayout layout;
	}
	
	private void bindFile2View(File file, ImageView view) {
		String filePath = file.getAbsolutePath();
		String hashStr = MD5.GenFromString(filePath);
		
		Bitmap bitmap = mImageCache.get(hashStr);
		if(bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
			return;
		}

		view.setImageResource(R.drawable.thread_hall_programs_cover_image);
		mDecodeImgUtil.decodeImage(hashStr, filePath, 120, 120, mDecodeListener);
	}

	/**
	 * Caches each decoded bitmap under its key and redraws the list; a null bitmap is ignored.
	 */
	private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener() {

		@Override
		public void onStart(String imgHash) {

		}

		@Override
		public void onFinish(String imgHash, Bitmap imageBitmap) {
			if (imageBitmap != null) {
				mImageCache.put(imgHash, imageBitmap);
				notifyDataSetChanged();
			}
		}

	};
	
	/**
	 * Runs for every entry of the array, so each cover absent from disk is requested when data
	 * arrives.
	 */
	private void reloadAllPic(JSONArray array){
		if(array == null || array.length() == 0) {
			return;
		}
		for(int i = 0; i < array.length(); i++) {
			JSONObject program = array.optJSONObject(i);
			// The "{new}" marker is not part of the file name: pic "abc{new}" maps to abc.jpg in
			// the recommend cover folder.
			String picId = program.optString("pic").replace("{new}", "");
			
			File picFile = new File(mApp.getRecommendPicCoverFolder(), picId+".jpg");			
			loadImage(picId, picFile);
		}
	}
	
	private void loadImage(String picId, File picFile){		
		// A missing file is always requested; an empty file is requested only when no download for
		// that id has started.
		if(!picFile.exists()  ||
		   (picFile.length() == 0 && !mTasks.contains(picId))) {
			mAsyncImageLoader.loadRecommendCover(picId, picFile, downloadListener);
		}
	}
	/**
	 * Keeps mTasks in step with downloads: ids are added on start and removed on error or finish.
	 */
	private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

		@Override
		public void onStart(String picId) {
			mTasks.add(picId);
		}

		@Override
		public void onProgress(String url, int percent) {
		}

		@Override
		public void onError(String picId, int error_code) {
			KLog.w("", "Download cover: " + picId + ";  error: " + error_code);
			mTasks.remove(picId);
		}

		@Override
		public void onFinish(Bitmap imageBitmap, String absolutePath, String picId) {
			mTasks.remove(picId);
			// The decoded bitmap is cached under the pic id itself, then the list is redrawn via
			// mDecodeListener.
			mDecodeImgUtil.decodeImage(picId, absolutePath, 120, 120, mDecodeListener);
		}
	};
	
	public static class ViewHolder {
		ImageView cover;
		ImageView recommend_live_item;
		ImageView recommend_image_news;
		ImageView categorytitle_more;
		TextView categorytitle;
		TextView program;
		TextView news_remind;
		TextView descr;
		TextView paly_count;
		TextView num2;
		TextView pstate;
		
		/**
		 * One of TYPE_ITEM or TYPE_EMPTY, set once when the row's view is inflated.
		 */
		int view_type;
	}
}
