/*
 * Fills a list of ranked programs from a JSON array, one recycled row per element, with a holder
 * caching each row's views. Each row shows a title, description, play count, a state label hidden
 * when empty, an up or down marker, and a cover image loaded asynchronously by ImageLoader. The
 * pic and num fields may carry a marker that TextUtils.getWildCardText extracts; it is stripped
 * before use, and the one in num chooses the arrow. update swaps in a new array and refreshes the
 * list.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.utils.ImageDownloader;
import com.drarivik.zhuhai.k8.utils.TextUtils;
import com.drarivik.zhuhai.k8.utils.lazylist.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvsTopAdapter extends  BaseAdapter {
	private JSONArray mData;
    private LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader ; 
    
	public TvsTopAdapter(Context context,JSONArray data) {
		mData = data;
		mLayoutInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length();
	}

	@Override
	public Object getItem(int position) {
		return mData == null ? null : mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null; 
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.widget_category_normal, null);
			holder = new Holder();
			holder.mImgCover = (ImageView) convertView.findViewById(R.id.category_image_cover);
			holder.mTopUpDown = (ImageView) convertView.findViewById(R.id.category_top);
			holder.mProgram = (TextView) convertView.findViewById(R.id.category_program);
			holder.mPlayCount = (TextView) convertView.findViewById(R.id.category_play_count);
			holder.mPstate = (TextView) convertView.findViewById(R.id.category_pstate);
			holder.mDescr = (TextView) convertView.findViewById(R.id.category_descr);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Resets the cover to the placeholder so a recycled row does not show the previous item's
		// image while the new one loads.
		holder.mImgCover.setImageResource(R.drawable.thread_hall_programs_cover_image);

		// mData is non-null here because getCount returns 0 for a null array, so no row is
		// requested in that case.
		JSONObject obj = mData.optJSONObject(position);
		String title = obj.optString("title");
		String descr = obj.optString("descr");
        String pstate = obj.optString("pstate");
		String picId =  obj.optString("pic");
		String num = obj.optString("num");
		String picIdStr = TextUtils.getWildCardText(picId);
		String upDown = TextUtils.getWildCardText(num);
		if(null != pstate && pstate.length() > 0){
			holder.mPstate.setVisibility(View.VISIBLE);
		} else {
			holder.mPstate.setVisibility(View.GONE);
	    }
		
		// The marker is removed from the count text, and TextUtils.isTopUp decides between the up
		// and down arrow.
		if (upDown != null && upDown.length() > 0) {
			num = num.replace(upDown, "");
			boolean isUp = TextUtils.isTopUp(upDown);
			if (isUp) {
				holder.mTopUpDown.setImageResource(R.drawable.bg_top_up);
			}else {
				holder.mTopUpDown.setImageResource(R.drawable.bg_top_down);
			}
		}
		
		if (picIdStr != null && picIdStr.length() > 0) {
			picId = picId.replace(picIdStr, "");
		}
		imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(picId),holder.mImgCover,R.drawable.thread_hall_programs_cover_image);
		holder.mProgram.setText(title);
		holder.mDescr.setText(descr);
		holder.mPlayCount.setText(num);
		holder.mPstate.setText(pstate);
		return convertView;
	}
	
	private class Holder {
		ImageView mImgCover;
		ImageView mTopUpDown;
		TextView mProgram;
		TextView mDescr;
		TextView mPlayCount;
		TextView mPstate;
	}

	public void update(JSONArray data) {

		// Null or empty input is ignored, which leaves the current rows on screen.
		if (data == null || data.length() == 0) {
			return;
		}

		mData = data;
		notifyDataSetChanged();
	}
	
	
}
