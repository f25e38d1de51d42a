/*
 * A dialog that lists video sources from a JSON array and reports the tapped row's position to a
 * listener. Each row shows a fixed prefix plus the source's name, falling back to website_name
 * when name is empty, and a logo. Logos come from the shared bitmap cache, keyed by the MD5 of the
 * local logo file path. On a cache miss the file on disk is decoded, and if the file is missing or
 * empty the logo is downloaded through AsyncImageLoader. The download callback finds the row's
 * ImageView by that key tag, so only a row still showing that logo is updated.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.android.common.hash.MD5;
import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;
import com.drarivik.zhuhai.k8.utils.DecodeImageUtil;
import com.drarivik.zhuhai.k8.utils.WeiKanBitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseVideoSourceDlg extends Dialog {
	private Context mContext;
	private MyApplication mApp;
	private ListView mListview;
	private Button   mBtnCancel;
	private OnItemSelectListener mOnItemSelectListener;
	private WeiKanBitmapCache mBitmapCache;
	/**
	 * The position received matches the index in the source_array given to the constructor.
	 */
	public interface OnItemSelectListener {
		void onSelected(int position);
	}
	
	public ChooseVideoSourceDlg(Context context, JSONArray source_array) {	
		super(context, R.style.VideoSRCChooseDialog);
		mContext = context;
		setContentView(R.layout.dlg_choose_video_source);
		mApp = MyApplication.Instance();
		mBitmapCache = WeiKanBitmapCache.getInstance();
		initCtrls();	
		initData(source_array);
	}
	
	public void setOnItemSelectListener(OnItemSelectListener listener) {
		mOnItemSelectListener = listener;
	}
	
	private void initCtrls() {
		mListview = (ListView)findViewById(R.id.video_sources_container);
		
		ImageView divider = new ImageView(mContext);
		divider.setBackgroundResource(R.drawable.divider);
		// The divider footer comes after the last source row, so rows 0..n-1 line up with
		// source_array; it is not selectable.
		mListview.addFooterView(divider, null, false);
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mOnItemSelectListener != null) {
					mOnItemSelectListener.onSelected(position);
				}
				// The dialog closes after any row tap, whether or not a listener is set.
				dismiss();
			}
		});
		
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	private void initData(JSONArray source_array) {
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		// A null or empty array leaves the list with only the footer divider.
		if (!JSONUtils.isEmpty(source_array)) {
			for (int i = 0; i < source_array.length(); i++) {
				JSONObject source = source_array.optJSONObject(i);
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("icon", source.optString("logo"));
				// An empty name falls back to website_name, and both get the same prefix.
				if (source.optString("name").equals("")) {
					item.put("name", "通过" + source.optString("website_name"));
				} else {
					item.put("name", "通过" + source.optString("name"));
				}
					
				data.add(item);
			}
		}
		
		MyAdapter adapter = new MyAdapter(data);
		mListview.setAdapter(adapter);
	}
	
	private class MyAdapter extends BaseAdapter {
		private List<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
		/**
		 * The adapter keeps its own copy of the list, so later changes to the caller's list do not
		 * show.
		 */
		public MyAdapter(List<HashMap<String, String>> data) {
			mData.addAll(data);
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return (position>=0 && position<mData.size()) ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View    rowView = convertView;
			ViewCache viewCache;
			// A new row inflates the layout and keeps a ViewCache in its tag. A recycled row
			// reuses the cached subviews.
			if (rowView == null) {
				rowView = getLayoutInflater().inflate(R.layout.widget_video_source_item, null);
				viewCache = new ViewCache(rowView);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache)rowView.getTag();
			}
			
			HashMap<String, String> item = (HashMap<String, String>)getItem(position);
			TextView textView = viewCache.getTextView();
			textView.setText(item.get("name"));
			
			String logo = item.get("icon");
			// Logos are stored as "<logo>.jpg" in the live logo folder. The MD5 of the absolute
			// path is both the bitmap cache key and the ImageView tag.
			File logo_file = new File(mApp.getLiveLogoFolder(), logo + ".jpg");
			String key = MD5.GenFromString(logo_file.getAbsolutePath());
			ImageView imageView = viewCache.getImageView();
			// The tag is reset on every bind, so a recycled row no longer matches a download for
			// its previous item.
			imageView.setTag(key);
			
			Bitmap icon_cache = mBitmapCache.get(key);
			 if (icon_cache != null) {
				 imageView.setImageBitmap(icon_cache);
			 } else if (logo_file.exists() && logo_file.length() > 0) {
				 icon_cache = DecodeImageUtil.decodeFile(logo_file.getAbsolutePath());
				 if (icon_cache != null) {
					 mBitmapCache.put(key, icon_cache);
					 imageView.setImageBitmap(icon_cache);
				 } else {
					 // A file that fails to decode shows the default icon and is not downloaded
					 // again.
					 imageView.setImageResource(R.drawable.dialog_icon);
				 }				 
			 } else {
				 // Nothing is set on the ImageView in this branch, so a recycled row shows its
				 // previous image until the download finishes.
				 AsyncImageLoader loader = AsyncImageLoader.getInstance();
				 loader.loadLiveLogo(logo, logo_file, new DownloadManager.DownloadListener() {
					
					@Override
					public void onStart(String url) {
					}
					
					@Override
					public void onProgress(String url, int progress) {
					}
					
					@Override
					public void onFinish(Bitmap bitmap, String target,
							String url) {
						 // The key is built from the target path the loader returns. It matches
						 // the row's tag when that path is the logo file passed in.
						 String key = MD5.GenFromString(target);
						 Bitmap icon_cache = DecodeImageUtil.decodeFile(target);
						 if (icon_cache != null) {
							 mBitmapCache.put(key, icon_cache);
							 ImageView imageView = (ImageView)mListview.findViewWithTag(key);
							 // The lookup gives null when no row in the list still carries that
							 // tag. The bitmap stays cached for the next bind.
							 if (imageView != null) {
								 imageView.setImageBitmap(icon_cache);
							 }
						 }
					}
					
					@Override
					public void onError(String url, int code) {
					}
				});
			 }
			
			return rowView;
		}
		
	}
	
	/**
	 * Holds a row's icon and label views so that reused rows skip findViewById.
	 */
	private class ViewCache {
		private ImageView imageView = null;
		private TextView  textView  = null;
		
		public ViewCache(View view) {
			 imageView = (ImageView)view.findViewById(R.id.channel_icon);
			 textView = (TextView)view.findViewById(R.id.channel_name);
		}
		
		public ImageView getImageView() {
			return imageView;
		}
		
		public TextView getTextView() {
			return textView;
		}
	}
}
