/*
 * Shows a list of JSON video entries in one of three ways: as grid rows holding several chapter
 * buttons each, as one row per entry, or as a single empty placeholder when the layout type is
 * neither grid nor list. The constructor copies the entries and then calls initData. In online
 * mode, initData loads the recent record for the "tsid" in mData so that the entry with the
 * matching "vid" can be highlighted. For the grid, it also works out the column and row counts
 * from the screen width. In offline mode, a map of selected indices drives the button and checkbox
 * states, and grid clicks are forwarded with the entry index to the OnGridItemClickListener.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.db.RecentAdapter;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayOnlineAdapter extends BaseAdapter {
    public static final int LAYOUT_GRID = 0x00;
    public static final int LAYOUT_LIST = 0x01;
    private static final long MILLISECONDSOFDAY = 24*3600*1000;
    /**
     * Width of one grid column in dip; initParam divides the screen width in dip by it, so a 360
     * dip screen gives 4 columns.
     */
    private static final int DEFAULT_COL_WIDTH = 80;
    private VideoCacheAdapter.OnGridItemClickListener mListener;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<JSONObject> mVideoLists;
    private JSONObject mData;
    private boolean isofflineAct;
    /**
     * Keys are indices into mVideoLists and hold true while selected; unselecting removes the key
     * rather than storing false.
     */
    private HashMap<Integer,Boolean> mSelectedSet = null;
    private int latestIndex = -1;
    private View.OnClickListener mBtnOnClickListener = null;
    /**
     * The recent record for the tsid, looked up only in online mode; while it is null or empty, no
     * entry is highlighted as the latest chapter.
     */
    private JSONObject mJSONObject;
    private UnitConvertor mUnitConvertUtil;
    /**
     * Grid rows (the ceiling of entries divided by columns) and columns per row; both stay 0 until
     * initParam runs for a grid.
     */
    private int			mRowNum = 0;
    private int			mColNum = 0;
    private int 		mScreenWidth = 0;
    /**
     * Any value other than LAYOUT_GRID or LAYOUT_LIST makes getCount return 1 and getView return
     * the empty placeholder.
     */
    private int         mLayout_Type = -1;
    private JSONObject	mTvInfo;

    /**
     * vlist must not be null because its size is read here; its entries are copied, so later
     * changes to the caller's list are not shown until update is called.
     */
    public PlayOnlineAdapter(Context context,List<JSONObject> vlist,JSONObject data,View.OnClickListener listener,int layouttype,boolean isofflineAct){
        this.isofflineAct = isofflineAct;
        mData = data;
        mContext = context;
        mBtnOnClickListener = listener;
        mInflater = LayoutInflater.from(mContext);
        mLayout_Type = layouttype;
        mSelectedSet = new HashMap<Integer,Boolean>();
        mVideoLists = new ArrayList<JSONObject>();
        if(vlist.size() > 0)
            mVideoLists.addAll(vlist);
        // Runs last because it reads mData, isofflineAct and mLayout_Type, which are assigned
        // above.
        initData();
    }

    public void setOnGridItemClickListener(VideoCacheAdapter.OnGridItemClickListener listener) {
        this.mListener = listener;
    }
    /**
     * Unselecting removes the index without refreshing the views, while selecting refreshes them;
     * hasCached is always false, so every index can be selected.
     */
    public void setSelected(int position, boolean selected) {
        if(!selected)
            mSelectedSet.remove(position);
        else if (!hasCached(position)) {
            mSelectedSet.put(position, true);
            notifyDataSetChanged();
        }
    }

    public void toggleSelected(int position) {
        if (!hasCached(position)) {
            if (hasSelected(position))
                mSelectedSet.remove(position);
            else
                mSelectedSet.put(position, true);

            notifyDataSetChanged();
        }
    }

    /**
     * Returns how many entries were marked; because hasCached is always false, this equals the
     * list size.
     */
    public int selectAll() {
        int count = 0;
        for(int i = 0; i<mVideoLists.size();i++){
            if(!hasCached(i)){
                mSelectedSet.put(i, true);
                count++;
            }
        }
        notifyDataSetChanged();
        return count;
    }

    public void diselectAll() {
        mSelectedSet.clear();
        notifyDataSetChanged();
    }

    /**
     * Indices come out in HashMap iteration order, not sorted by position.
     */
    public ArrayList<Integer> getSelected() {
        ArrayList<Integer> selectedindex = new ArrayList<Integer>();
        Iterator<?> iter = mSelectedSet.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Integer key = (Integer)entry.getKey();
            Boolean val = (Boolean)entry.getValue();
            if(val.booleanValue())
                selectedindex.add(key);
        }
        return selectedindex;
    }

    private boolean hasCached(int position) {
        return false;
    }

    /**
     * The containsKey check comes first so that a missing key is never unboxed from null.
     */
    private boolean hasSelected(int position) {
        return mSelectedSet.containsKey(position) && (boolean)mSelectedSet.get(position);
    }

    @Override
    public int getCount() {
        // For the grid, this counts rows rather than entries: 10 entries in 4 columns give 3 rows.
        return mLayout_Type == -1 ? 1:(mLayout_Type == LAYOUT_GRID ? mRowNum : mVideoLists.size());
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return mLayout_Type == LAYOUT_GRID ? getSingleView4Grid(position,convertView,parent):
                mLayout_Type == LAYOUT_LIST ? getSingleView4List(position,convertView,parent):getEmptyView();
    }

    /**
     * Null or empty data keeps the current entries but still refreshes the views; the grid row
     * count is recomputed for the new size.
     */
    public void update(List<JSONObject> data){
        if(data != null && data.size()>0){
            mVideoLists.clear();
            mVideoLists.addAll(data);
        }
        if(mLayout_Type == LAYOUT_GRID)
            initParam();
        notifyDataSetChanged();
    }

    public List<JSONObject> getAdapterData(){
        return mVideoLists == null ? null : mVideoLists;
    }

    public int getVideoLayout(){
        return mLayout_Type;
    }

    public int getLatestIndex(){
        return latestIndex;
    }

    private View getSingleView4Grid(int position, View convertView, ViewGroup parent){
        GridViewHolder holder;
        if(convertView == null){
            // A new row is built with mColNum item views once; a recycled row reuses the buttons
            // and images stored in its holder.
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.widget_thread_hall_video_grid,null);
            holder = new GridViewHolder();
            for(int i=0;i<mColNum;i++){
                View item = mInflater.inflate(R.layout.widget_thread_hall_video_grid_item, null);
                TextView button = (TextView) item.findViewById(R.id.video_grid_item_btn);
                if(isofflineAct){
                    // Offline clicks go through mGridItemClickListen, which reads the entry index
                    // from the button tag; online clicks go to the listener passed in.
                    button.setOnClickListener(mGridItemClickListen);
                }else
                    button.setOnClickListener(mBtnOnClickListener);
                button.setVisibility(View.INVISIBLE);

                ImageView imageView=(ImageView) item.findViewById(R.id.video_grid_item_img);
                imageView.setVisibility(View.INVISIBLE);
                holder.btnList.add(button);
                holder.txtList.add(imageView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = mUnitConvertUtil.dip2px(5);
                params.bottomMargin = mUnitConvertUtil.dip2px(5);
                params.leftMargin = mUnitConvertUtil.dip2px(8);
                params.rightMargin = mUnitConvertUtil.dip2px(8);
                params.gravity = -1;
                // Equal weights share the row width evenly among the columns.
                params.weight = 1;
                row.addView(item,params);
            }
            row.setTag(holder);
            convertView = row;
        }else
            holder = (GridViewHolder) convertView.getTag();
        KLog.d("PlayOnlineAdapter", "position : " + position);
        for(int i=0; i<mColNum; i++){
            // Maps a row and column to an entry index: with 4 columns, row 2 and column 1 give
            // entry 9.
            int index = mColNum * position + i;
            TextView button = holder.btnList.get(i);
            ImageView imageView = holder.txtList.get(i);
            KLog.d("PlayOnlineAdapter", "index : " + index);
            if(index < mVideoLists.size()){
                JSONObject obj = mVideoLists.get(index);
                String chapter = obj.optString("chapter");
                long ctime = obj.optLong("ctime");
                int isNew = obj.optInt("new");
                button.setText(chapter);
                // The index is stored as both id and tag so click handlers can tell which entry
                // was pressed.
                button.setId(index);
                button.setTag(index);
                button.setVisibility(View.VISIBLE);
                int vid = obj.optInt("vid");
                button.setSelected(isLatestChapter(vid));
                imageView.setVisibility(isNew == 1 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams iparam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                iparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageView.setLayoutParams(iparam);

                // In offline mode, the selection state overwrites the latest-chapter highlight set
                // just above.
                if(isofflineAct){
                    button.setSelected(hasSelected(index));
                    button.setEnabled(!hasCached(index));
                }
            }else{
                // Cells past the last entry, in the final partial row, are hidden but keep their
                // space.
                button.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    private class GridViewHolder{
        List<TextView> btnList = new ArrayList<TextView>();
        List<ImageView> txtList = new ArrayList<ImageView>();
    }

    private class ListViewHolder{
        TextView name;
        TextView playcount;
        View select_view;
        CheckBox select_status;
        ImageView new_img;
    }

    private View getSingleView4List(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        if(convertView == null){
            holder = new ListViewHolder();
            convertView = mInflater.inflate(R.layout.widget_thread_hall_video,null);
            holder.name = (TextView) convertView.findViewById(R.id.video_chapter);
            holder.playcount = (TextView) convertView.findViewById(R.id.room_video_item_playcount);
            holder.select_view = convertView.findViewById(R.id.room_video_item_select_view);
            holder.select_status = (CheckBox) convertView.findViewById(R.id.check_status);
            holder.new_img = (ImageView) convertView.findViewById(R.id.video_list_item_img_new);
            if (!isofflineAct){
                holder.select_status.setVisibility(View.GONE);
            }else{
                holder.select_status.setVisibility(View.VISIBLE);
            }
            // The holder is stored under a key id rather than the plain tag.
            convertView.setTag(R.id.tag_index, holder);
        }else
            holder = (ListViewHolder) convertView.getTag(R.id.tag_index);

        JSONObject obj = mVideoLists.get(position);
        String title = obj.optString("title");
        holder.name.setText(title);
        String num1 = obj.optString("num1");
        // The part of num1 returned by getWildCardText is cut out before the play count is shown.
        String num1Str = TextUtils.getWildCardText(num1);
        holder.playcount.setText(num1.replace(num1Str, ""));
        int vid = obj.optInt("vid");
        boolean selected = isLatestChapter(vid);
        if (selected){
            holder.select_view.setVisibility(View.VISIBLE);
        }else
            holder.select_view.setVisibility(View.GONE);

        // The checkbox is visible only in offline mode, where it mirrors the selection map.
        if(isofflineAct){
            holder.select_status.setChecked(hasSelected(position));
            boolean due = !hasCached(position);
            holder.select_status.setEnabled(due);
        }
        int isNew = obj.optInt("new");
        holder.new_img.setVisibility(isNew == 1 ? View.VISIBLE : View.INVISIBLE);


        return convertView;
    }

    /**
     * A new placeholder is inflated on every call; convertView is not reused.
     */
    private View getEmptyView() {
        View view= mInflater.inflate(R.layout.widget_empty_play_online,null);
        return view;
    }

    /**
     * Public, so calling it again reloads the recent record and recomputes the grid size.
     */
    public void initData() {
        if(!isofflineAct){
            int tsid = mData.optInt("tsid");
            mJSONObject =  fetchOneFromTsid(tsid);
        }
        if(mLayout_Type == LAYOUT_GRID)
            initParam();
    }

    private void initParam(){
        mUnitConvertUtil = new UnitConvertor(mContext);
        mScreenWidth = PhoneUtil.Screen.width;
        // A screen 1080 px wide at density 3 is 360 dip, and 360 / 80 gives 4 columns.
        mColNum = mUnitConvertUtil.px2dip(mScreenWidth) / DEFAULT_COL_WIDTH;
        // With no entries, the row count keeps its previous value.
        if(mVideoLists == null || mVideoLists.size() == 0) return ;
        // The division rounds down, and any remainder adds one more partial row.
        mRowNum = mVideoLists.size()/mColNum;
        if(mVideoLists.size() % mColNum > 0)
            mRowNum++;
    }

    /**
     * Forwards the clicked view and the entry index from its tag, and only when a listener has
     * been set.
     */
    private View.OnClickListener mGridItemClickListen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onGridItemClick(v, (Integer)v.getTag());
        }
    };

    /**
     * Takes the first record returned for the tsid, or null when there is none; a JSONException is
     * printed and also yields null.
     */
    private JSONObject fetchOneFromTsid(int tsid){
        RecentAdapter adapter = new RecentAdapter(mContext);
        JSONObject obj = null;
        try {
            JSONArray array = adapter.fetchAllOne(tsid);
            if(array != null && array.length() > 0){
                obj = array.optJSONObject(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * optInt returns 0 for a missing "vid", so a record without one matches entries whose "vid" is
     * 0 or missing.
     */
    private boolean isLatestChapter(int latestVid){
        boolean b = false;
        if(mJSONObject != null && mJSONObject.length() != 0){
            int vid = mJSONObject.optInt("vid");
            if(latestVid == vid)
                return true;
        }
        return b;
    }
}
