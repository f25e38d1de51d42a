/*
 * Shows a program's episodes either as a grid of buttons or as a checkbox list, and tracks which
 * episode indices the user has selected. The constructor reads "video_list" and "video_layout"
 * from the program JSON. Layout 0 gives the grid, 1 the list, and any other value a single blank
 * view. In the grid, each row holds mColNum buttons tagged with their episode index, and a click
 * is passed to the registered OnGridItemClickListener. The selection methods edit mSelectedSet and
 * redraw, and getSelected returns the chosen indices.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoCacheAdapter extends BaseAdapter 
{
	private Context mContext = null;
	private JSONArray mVideos = null;
	/**
	 * Maps episode index to true for each selected episode; deselecting removes the key, so an
	 * absent key means not selected.
	 */
	private HashMap<Integer, Boolean> mSelectedSet = null;
	private int mLayout = -1;
	private LayoutInflater mInflater = null;
	
	// grid params
	private int mRowNum = 0;
	private int mColNum = 0;
	
	// UI
	private UnitConvertor mUnitConvertUtil = null;
    
	// event
	private OnGridItemClickListener mListener = null;
	
	// other
	private static final int DEFAULT_COL_WIDTH = 78;
	
	public static final int LAYOUT_GRID = 0;
	public static final int LAYOUT_LIST = 1;
    private static final long MILLISECONDSOFDAY = 24 * 60 * 60 * 1000L;
	
	@SuppressLint("UseSparseArrays") 
	public VideoCacheAdapter(Context context, JSONObject tvInfo)
	{
		mContext = context;
		mInflater = LayoutInflater.from(mContext);	
		mSelectedSet = new HashMap<Integer, Boolean>();
		initData(tvInfo);
	}
	
	@Override
	public int getCount() 
	{
		// The grid counts rows, not episodes. With no JSON or an unknown layout the count is 1,
		// for the blank view.
		return mLayout == LAYOUT_LIST ? mVideos.length() : (mLayout == LAYOUT_GRID ? mRowNum : 1);
	}

	@Override
	public Object getItem(int position)
	{
		return mVideos.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return mLayout == LAYOUT_GRID ? getSingleView4Grid(position, convertView, parent) : (mLayout == LAYOUT_LIST ? getSingleView4List(position, convertView, parent) : getEmptyView());
	}
	
	public interface OnGridItemClickListener
	{
		void onGridItemClick(View v, int index);
	}
	
	public void setOnGridItemClickListener(OnGridItemClickListener listener)
	{
		mListener = listener;
	}
	
	public int getVideoLayout()
	{
		return mLayout;
	}
	
	// selected control
	public void setSelected(int index, boolean isSelected)
	{
		if (!isSelected) 
		{
			mSelectedSet.remove(Integer.valueOf(index));
		} 
		else 
		{
			// Selection is refused for any index that hasCached reports; the other selection
			// methods apply the same check.
			if (!hasCached(index)) 
			{
				mSelectedSet.put(index, true);
			    notifyDataSetChanged();
			}
		}
	}
	
	public void toggleSelected(int index)
	{
		if (!hasCached(index)) 
		{
			if (hasSelected(index)) 
			{
				mSelectedSet.remove(index);
			} 
			else 
			{
				mSelectedSet.put(index, true);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks each index that hasCached does not report and returns how many were marked. Entries
	 * already present are counted again, because put just overwrites them.
	 */
	public int selectAll()
	{
		int count = 0;
		for (int i = 0; i < mVideos.length(); i++) 
		{
			if (!hasCached(i)) 
			{
				mSelectedSet.put(i, true);
				count++;
			}
		}
		
		notifyDataSetChanged();
		return count;
	}
	
	public void diselectAll()
	{
		mSelectedSet.clear();
		notifyDataSetChanged();
	}
	
	@SuppressWarnings("rawtypes")
	public ArrayList<Integer> getSelected()
	{
		// Order follows HashMap iteration, so the indices are not guaranteed to be ascending; a
		// caller that needs episode order must sort them.
		ArrayList<Integer> selectedIndex = new ArrayList<Integer>();
		Iterator iter = mSelectedSet.entrySet().iterator(); 
		while (iter.hasNext()) 
		{ 
		    Map.Entry entry = (Map.Entry) iter.next(); 
		    Integer key = (Integer) entry.getKey(); 
		    Boolean val = (Boolean)entry.getValue(); 
		    if (val) 
		    {
		    	selectedIndex.add(key);
		    }
		} 
		
		return selectedIndex;
	}
	
	private boolean hasCached(int index)
	{
		return false;
	}
	
	/**
	 * An index missing from the map counts as not selected.
	 */
	private boolean hasSelected(int index)
	{
		return mSelectedSet.containsKey(index) ? mSelectedSet.get(index) : false;
	}
	
	/*
	 * init
	 */
	private void initData(JSONObject tvInfo)
	{
		initParam(tvInfo);
	}
	
	private void initParam(JSONObject tvInfo)
	{
		// With no JSON, mVideos stays null and mLayout stays -1, which getCount and getView treat
		// as one blank view.
		if (tvInfo == null || tvInfo.length() == 0) 
		{
			return;
		}
		
		mVideos = tvInfo.optJSONArray("video_list");
		mLayout = tvInfo.optInt("video_layout", -1);
		// Columns are the screen width in dp divided by 78, rounded down, and rows round up.
		// Example: a 360dp screen gives 4 columns, and 10 episodes give 2 full rows plus 1 for the
		// 2 left over, 3 rows.
		if (mVideos != null && mVideos.length() != 0) 
		{
			if (mUnitConvertUtil == null) 
			{
				mUnitConvertUtil = new UnitConvertor(mContext);
			}
			
			int screenWidth = PhoneUtil.Screen.width;
			mColNum = mUnitConvertUtil.px2dip(screenWidth)  / (DEFAULT_COL_WIDTH);
	
			mRowNum = mVideos.length() / mColNum;
			if (mVideos.length() % mColNum > 0) 
			{
				mRowNum++;
			}
		}
	}

	private View getSingleView4List(int position, View convertView, ViewGroup parent)
	{
		ListViewHolder holder = null;
		
		if (convertView == null) 
		{
			holder = new ListViewHolder();
			convertView = mInflater.inflate(R.layout.widget_select_video_to_cache_item, null);
			
			holder.name = (TextView) convertView.findViewById(R.id.video_chapter);
			holder.update_status = (ImageView) convertView.findViewById(R.id.video_update_icon);
			holder.update_status.setVisibility(View.GONE);
			holder.select_status = (CheckBox) convertView.findViewById(R.id.check_status);
			holder.select_status.setVisibility(View.VISIBLE);
			// The holder is stored under the R.id.tag_index key rather than as the plain view tag.
			convertView.setTag(R.id.tag_index, holder);
		} 
		else 
		{
			holder = (ListViewHolder) convertView.getTag(R.id.tag_index);
		}
				
		JSONObject obj = (JSONObject) mVideos.opt(position);		
		String chapter = obj.optString("chapter");
		String descr = obj.optString("descr");
		holder.name.setText(chapter + " " + descr);
		// The checkbox state is read from mSelectedSet on every bind, so a recycled row never
		// keeps another episode's check.
		holder.select_status.setChecked(hasSelected(position));
		holder.select_status.setEnabled(!hasCached(position));
	
		return convertView;
	}
	
    private class ListViewHolder
	{
		TextView name;
		ImageView update_status;
		CheckBox select_status;
	}
    
	private View getSingleView4Grid(int row_index, View convertView,  ViewGroup parent) 
	{
		GridViewHolder holder = null;
		
		if (convertView == null) 
		{
			holder = new GridViewHolder();
			LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.widget_thread_hall_video_grid, null);
			// Builds mColNum item views once per new row. The holder lists keep them in column
			// order, so binding finds column i by index.
			for (int i = 0; i < mColNum; i++) 
			{
				View item = mInflater.inflate(R.layout.widget_thread_hall_video_grid_item, null);
				TextView button = (TextView) item.findViewById(R.id.video_grid_item_btn);
				button.setOnClickListener(mGridItemClickListen);
				button.setVisibility(View.INVISIBLE);
				ImageView imageView = (ImageView) item.findViewById(R.id.video_grid_item_img);
				imageView.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams iparam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				iparam.addRule(RelativeLayout.ALIGN_RIGHT,R.id.video_grid_item_btn); 
				imageView.setLayoutParams(iparam);
			
				holder.btnList.add(button);
				holder.txtList.add(imageView);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.topMargin = mUnitConvertUtil.dip2px(5);
				params.bottomMargin = mUnitConvertUtil.dip2px(5);
				params.leftMargin =  mUnitConvertUtil.dip2px(8);
				params.rightMargin =  mUnitConvertUtil.dip2px(8);
				params.gravity = Gravity.CENTER;
				params.weight = 1;//总权值为总columnCount数
				row.addView(item, params);
			}
			row.setTag(holder);
			convertView = row;
		} 
		else 
		{
			holder = (GridViewHolder) convertView.getTag();
		}
		
		// An episode is marked new when its ctime, in milliseconds, lies strictly between 24 hours
		// ago and now; the marker image is shown only for it.
		long cur_time = System.currentTimeMillis();
		long yesterday_time = new Date(cur_time - MILLISECONDSOFDAY).getTime(); 
		for (int i = 0; i < mColNum; i++) 
		{
			// Maps row and column to the episode index. Example: with 4 columns, row 2 column 1 is
			// episode 9. Slots past the last episode are made invisible, which keeps their space
			// so the columns stay aligned.
			int position = mColNum * row_index + i;			
			TextView button = holder.btnList.get(i);
			ImageView imageView = holder.txtList.get(i);
			if (position < mVideos.length()) 
			{
				JSONObject obj = mVideos.optJSONObject(position);
				
				String chapter = obj.optString("chapter");
				long ctime = obj.optLong("ctime");
				
				button.setText(chapter);
				// mGridItemClickListen reads this index tag to report which episode was tapped.
				button.setTag(position);
				button.setVisibility(View.VISIBLE);
				int visiable = ((ctime < cur_time) && (ctime > yesterday_time)) ? View.VISIBLE : View.INVISIBLE;
				imageView.setVisibility(visiable);
				
				button.setSelected(hasSelected(position));
				button.setEnabled(!hasCached(position));
			} 
			else 
			{
				button.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	private View getEmptyView()
	{
		return new View(mContext);
	}

	private class GridViewHolder
	{
		List<TextView> btnList = new ArrayList<TextView>();
		List<ImageView> txtList = new ArrayList<ImageView>();
	}
	
	/**
	 * Shared by every grid button; it does nothing until a listener is set.
	 */
	private View.OnClickListener mGridItemClickListen = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v)
		{
			if (mListener != null) 
			{			
				mListener.onGridItemClick(v, (Integer) v.getTag());
			}
		}
	};
}
