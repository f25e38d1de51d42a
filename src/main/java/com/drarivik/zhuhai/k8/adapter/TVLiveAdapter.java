/*
 * Lists live TV channels with the current and next program title, lets a fast-scroll index jump to
 * letter sections, and opens a channel page on tap. The constructor registers the adapter as the
 * list's click listener. It keeps the caller's row list itself, so changes to that list appear
 * after notifyDataSetChanged.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.HouseAct;
import com.drarivik.zhuhai.k8.utils.StringMatcher;

import java.util.ArrayList;

import org.json.JSONObject;

public class TVLiveAdapter extends BaseAdapter implements SectionIndexer,
		AdapterView.OnItemClickListener {

	private Context mContext;
	private ArrayList<JSONObject> mDatas;
	private ListView listview;
	private ArrayList<String> msections;

	public TVLiveAdapter(Context context, ArrayList<JSONObject> data,
			ArrayList<String> sections,ListView listView) {
		mContext = context;
		mDatas = data;
		// Section labels are copied without duplicates in first-seen order, so getSections returns
		// each label once.
		msections = new ArrayList<String>();
		listview = listView;
		listview.setOnItemClickListener(this);
		for (String str : sections) {
			if (!msections.contains(str)) {
				msections.add(str);
			}
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.widget_tvlive_item, null);
			holder.mChannel_name = (TextView) convertView
					.findViewById(R.id.channel_name);
			holder.mTitle = (TextView) convertView
					.findViewById(R.id.channel_title);
			holder.mNextTitle = (TextView) convertView
					.findViewById(R.id.channel_nexttitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject jsonObject = mDatas.get(position);
		// An empty row object leaves the texts untouched, so a recycled view keeps what it showed
		// before.
		if (!JSONUtils.isEmpty(jsonObject)) {
			holder.mChannel_name.setText(jsonObject.optString("channel"));
			holder.mTitle.setText(jsonObject.optString("title"));
			JSONObject nextObject = jsonObject.optJSONObject("next");
			// A missing next program clears the field so a recycled row shows no stale title.
			if (!JSONUtils.isEmpty(nextObject))
				holder.mNextTitle.setText(nextObject.optString("title"));
			else
				holder.mNextTitle.setText("");
		}

		return convertView;
	}

	class ViewHolder {
		TextView mChannel_name;
		TextView mTitle;
		TextView mNextTitle;
	}

	@Override
	public int getPositionForSection(int section) {
		// Searches from the requested section back toward the first: for sections A, B, C with no
		// C rows, asking for C returns the first B row; with no match at all it returns 0.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (StringMatcher.match(mDatas.get(j).optString("short_str"),
						msections.get(i)))
					return j;
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[msections.size()];
		for (int i = 0; i < msections.size(); i++) {
			sections[i] = String.valueOf(msections.get(i));
		}
		return sections;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		
		// The clicked list position is reduced by one before indexing, so position 1 opens the
		// first row; the row's JSON goes to HouseAct as a string extra named obj.
		JSONObject object = mDatas.get(position - 1);
		Intent intent = new Intent(mContext, HouseAct.class);
		intent.putExtra("obj", object.toString());
		mContext.startActivity(intent);
	}

}
