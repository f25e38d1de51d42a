/*
 * Turns a server JSON array of categories into one flat list of rows for a BaseAdapter, where each
 * category gives a header row followed by its program rows, with extra programs optionally spliced
 * in at given offsets. getJsonobjs builds that list and records the header indices in
 * mSeparatorsSet, which getItemViewType and getView then use to pick one of two row layouts. The
 * constructor and updateData both rebuild the list and then start background downloads of cover
 * files that are missing. A finished download is decoded, put into the shared bitmap cache and
 * followed by notifyDataSetChanged, so the list rebinds. Header rows and program rows are both
 * JSONObjects in mData, told apart only by their index.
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
import android.widget.TextView;

import com.drarivik.android.common.json.JSONUtils;
import com.drarivik.android.common.log.KLog;
import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ResourceMapping;
import com.drarivik.zhuhai.k8.manager.DownloadManager;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendProgramAdapter extends BaseAdapter
{
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    /**
     * The view types are 0 and 1, so the count is one more than the largest; getViewTypeCount
     * returns it so the list keeps a separate pool of recycled views for each layout.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * Ascending indices into mData of the header rows; it is rebuilt in the same pass as mData, so
     * the two always match.
     */
    private ArrayList<Integer> mSeparatorsSet;
    /**
     * Flat row list of header objects built in getJsonobjs, mixed with program objects taken from
     * the server array. It stays null if the constructor got a null or empty array.
     */
    private ArrayList<Object> mData ;
    
    private Context mContext;
    
    private LayoutInflater mInflater;
    
    private JSONArray mJsonarry;
    /**
     * Extra programs to insert by link_category_id and relative_pos; it is only kept when
     * non-empty, and updateData does not replace it.
     */
    private JSONArray mJsonArryAddition;
    
    private OnClickListener mOnClickListener;
    
    /**
     * Server time from the last constructor, update or refresh call; it is only stored and
     * returned here, not used in binding.
     */
    private long mSvrtime = 0;

    private UnitConvertor mUnitConvertUtil;
    //异步加载图片对象
    private AsyncImageLoader mAsyncImageLoader;
    //系统默认加载对象
    private ImageLoader imageLoader; 
    //异步下载图片任务列表
    private List<String> mTasks;
    //异步解码图片对象
    private DecodeImageUtil mDecodeImgUtil;
    //图片缓存
    private WeiKanBitmapCache mImageCache;
    
    private MyApplication mApp;
    
    public RecommendProgramAdapter(Context context, JSONArray jsonarry, JSONArray jsonArrayAddition, long svrtime, OnClickListener listener)
    {
        mContext = context;
        mOnClickListener = listener;
        // The application object is cast so that reloadAllPic can ask it for the cover folder.
        mApp = (MyApplication) context.getApplicationContext();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context.getApplicationContext());
        mSeparatorsSet = new ArrayList<Integer>();
        // With a null or empty array mData stays null, so getCount reports zero and reloadAllPic
        // returns without doing anything.
        if (jsonarry != null && jsonarry.length() > 0)
        {
            mSvrtime = svrtime;
            mJsonarry = jsonarry;
            try
            {
                if (null != jsonArrayAddition && 0 < jsonArrayAddition.length())
                {
                    mJsonArryAddition = jsonArrayAddition;
                }
                
                mData = getJsonobjs(); 
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        mAsyncImageLoader = AsyncImageLoader.getInstance();
        mDecodeImgUtil = new DecodeImageUtil();
        mUnitConvertUtil = new UnitConvertor(context);
        mImageCache = WeiKanBitmapCache.getInstance();
        mTasks = new ArrayList<String>();
        
        // Runs last because loadImage needs mAsyncImageLoader and mTasks, both created just above;
        // calling it earlier would reach null fields.
        reloadAllPic(mData);
    }
    
    /**
     * For each category it appends a header object that copies the category fields, then the
     * category's programs, then inserts at most one matching addition. Example: a first category
     * with 3 programs gives header at 0 and programs at 1 to 3; the next category's header then
     * lands at 4, or at 5 if an addition was inserted into the first.
     */
    private ArrayList<Object> getJsonobjs() throws JSONException
    {
        mSeparatorsSet.clear();
        ArrayList<Object> objs = new ArrayList<Object>();
        int len = mJsonarry.length();
        for (int i = 0; i < len; i++)
        {
            JSONObject obj = mJsonarry.optJSONObject(i);
            JSONArray list = obj.optJSONArray("list");
            
            // Recorded before the header is added, so it is the header's own index; an addition
            // inserted below goes after the header and leaves this index valid.
            mSeparatorsSet.add(objs.size());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("category", obj.optString("category"));
            jsonObject.put("show_more", obj.optInt("show_more"));
            jsonObject.put("link_category_id", obj.optInt("link_category_id"));
            jsonObject.put("category_prompt", obj.optString("category_prompt"));
            jsonObject.put("link_category", obj.optString("link_category"));
            objs.add(jsonObject);
            
            for (int j = 0; j < list.length(); j++)
            {
                objs.add(list.optJSONObject(j));
            }
            
            // 更新新闻类型节目，按照移动后相对位置显示
            if (null != mJsonArryAddition && !JSONUtils.isEmpty(mJsonArryAddition))
            {
                JSONObject item = null;
                for (int index = 0; index < mJsonArryAddition.length(); index++)
                {
                    item = (JSONObject) mJsonArryAddition.get(index);
                    
                    if (null != item && obj.optInt("link_category_id") == item.optInt("link_category_id"))
                    {
                        // objs.size() minus list.length() is the index of the category's first
                        // program, so relative_pos counts from there. Example: header at 0, 3
                        // programs, size 4, relative_pos 1 gives 4 - 3 + 1 = 2, so the addition
                        // becomes the second program.
                        int position = objs.size() - list.length() + item.optInt("relative_pos");
                        // Clamps offsets past the end, e.g. relative_pos 10 gives 8, which is cut
                        // to 4, appending the addition after the last program.
                        if (position > objs.size())
                        {
                            position = objs.size();
                        }
                        
                        objs.add(position, item);
                        
                        // Only the first addition whose link_category_id matches this category is
                        // inserted.
                        break;
                    }
                }
            }
        }
        
        return objs;
    }
    
    public ArrayList<Object> getData()
    {
        return mData;
    }
    
    public ArrayList<Integer> getSeparatorsSet()
    {
        return mSeparatorsSet;
    }

    @Override
    public int getItemViewType(int position)
    {
        // position is autoboxed to Integer, so this is a linear search over the header indices by
        // value, not a lookup by index.
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount()
    {
        // An empty or missing list reports zero rows.
        return (mData == null) ? 0 : mData.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return (mData != null ? mData.get(position) : null);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Runs when the garbage collector reclaims the adapter: it drops the recorded download ids and
     * clears the ImageLoader cache.
     */
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        if (mTasks != null)
        {
            mTasks.clear();
        }
        
        KLog.i("RecommendProgramAdapter", "finalize!");
        
        imageLoader.clearCache();
    }
    
    /**
     * Callback for the live icon in program rows; it receives the tapped view and a position
     * value.
     */
    public interface OnClickListener
    {
         void onClick(View view, int position);
    }
    
    /**
     * A new view is inflated for its row type, and its child views are cached in a ViewHolder
     * stored as the tag. A recycled view reuses that holder and is bound again from the row's
     * JSON.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null)
        {
            holder = new ViewHolder();
            switch (type)
            {
            case TYPE_ITEM:
                convertView = mInflater.inflate(R.layout.widget_recommend_program_item, null);
                
                holder.cover = (ImageView) convertView.findViewById(R.id.recommend_image_cover);
                holder.program = (TextView) convertView.findViewById(R.id.recommend_program);
                holder.descr = (TextView) convertView.findViewById(R.id.recommend_descr);
                holder.paly_count = (TextView) convertView.findViewById(R.id.recommend_paly_count);
                holder.num2 = (TextView) convertView.findViewById(R.id.recommend_reply_count);
                holder.pstate = (TextView) convertView.findViewById(R.id.recommend_pstate);
                holder.recommend_live_item = (ImageView) convertView.findViewById(R.id.recommend_live_item_img);
                holder.recommend_image_news = (ImageView) convertView.findViewById(R.id.recommend_image_news);
                holder.view_type = TYPE_ITEM;
                break;
                
            case TYPE_SEPARATOR:
                convertView = mInflater.inflate(R.layout.widget_category_title_header, null);
                holder.categorytitle = (TextView) convertView.findViewById(R.id.category_title);
                holder.news_remind = (TextView) convertView.findViewById(R.id.category_news_remind);
                holder.categorytitle_more = (TextView) convertView.findViewById(R.id.category_title_more);
                holder.view_type = TYPE_SEPARATOR;
                break;
                
            default:
                break;
            }
            
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // view_type is reliable because the recycler only hands back views of the same type.
        if (holder.view_type == TYPE_SEPARATOR)
        {
            JSONObject item = (JSONObject) mData.get(position);
            String title = item.optString("category");
            String news_remind = item.optString("category_prompt");
            int show_more = item.optInt("show_more");
            
            // optString gives an empty string for a missing key, so a header with no prompt hides
            // the label; INVISIBLE still keeps its space in the row.
            if (news_remind.equals(""))
            { // 不需要显示 news_remind
                holder.news_remind.setVisibility(View.INVISIBLE);
            } else
            {
                holder.news_remind.setVisibility(View.VISIBLE);
                holder.news_remind.setText(news_remind);
            }
            
            // Only the value 1 shows the "more" label; a missing key reads as 0 and hides it.
            if (show_more == 1)
            {
                holder.categorytitle_more.setVisibility(View.VISIBLE);
            } else
            {
                holder.categorytitle_more.setVisibility(View.INVISIBLE);
            }
            
            holder.categorytitle.setText(title);
            
        } else
        { // 节目内容
            JSONObject object = (JSONObject) mData.get(position);
            int state = object.optInt("state");
            String picId = object.optString("pic");
            int room_type = object.optInt("room_type");
            String title = object.optString("title");
            String pstate = object.optString("pstate");
            String num1 = object.optString("num1");
            String num2 = object.optString("num2");
            String descr = object.optString("descr");
            
            // The wildcard text that TextUtils finds is removed from each displayed string; for
            // num1 and num2 the same text is later used to choose an icon.
            String num1Str = TextUtils.getWildCardText(num1);
            String num2Str = TextUtils.getWildCardText(num2);
            String picIdStr = TextUtils.getWildCardText(picId);
            String titleStr = TextUtils.getWildCardText(title);
            String descrStr = TextUtils.getWildCardText(descr);
            if (num1Str != null && num1Str.length() > 0)
            {
                num1 = num1.replace(num1Str, "");
            }
            if (num2Str != null && num2Str.length() > 0)
            {
                num2 = num2.replace(num2Str, "");
            }
            if (titleStr != null && titleStr.length() > 0)
            {
                title = title.replace(titleStr, "");
            }
            if (descrStr != null && descrStr.length() > 0)
            {
                descr = descr.replace(descrStr, "");
            }
            
            holder.program.setText(title);
            holder.descr.setText(descr);
            
            // Visibility is reset on every bind because the view may be recycled from a row whose
            // room_type hid these fields or showed the live icon.
            holder.paly_count.setVisibility(View.VISIBLE);
            holder.num2.setVisibility(View.VISIBLE);
            holder.pstate.setVisibility(View.VISIBLE);
            
            holder.recommend_live_item.setVisibility(View.INVISIBLE);
            
            holder.paly_count.setText(num1.replace(num1Str, ""));
            holder.num2.setText(num2.replace(num2Str, ""));

            // room_type 4 hides both counters. room_type 2 maps each counter's wildcard text to an
            // icon through ResourceMapping and shows the live icon. Any other value uses the fixed
            // play and comment icons.
            if (room_type == 4)
            {
                holder.paly_count.setVisibility(View.INVISIBLE);
                holder.num2.setVisibility(View.INVISIBLE);
            } else if (room_type == 2)
            {
                // 按通配符文字映射图标
                if (num1Str.equals(""))
                {
                    holder.paly_count.setCompoundDrawables(null, null, null, null);
                } else
                {
                    Integer drawid = ResourceMapping.getDrawableId(num1Str);
                    if (drawid != null)
                    {
                        Drawable draw = mContext.getResources().getDrawable(drawid);
                        // setCompoundDrawables draws the drawable within its own bounds, which
                        // start empty, so they are set to its minimum size first; without this the
                        // icon would have zero size.
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        holder.paly_count.setCompoundDrawables(draw, null, null, null);
                    } else
                    {
                        holder.paly_count.setCompoundDrawables(null, null, null, null);
                    }
                }
                
                if (num2Str.equals(""))
                {
                    holder.num2.setCompoundDrawables(null, null, null, null);
                } else
                {
                    Integer drawid = ResourceMapping.getDrawableId(num2Str);
                    if (drawid != null)
                    {
                        Drawable draw = mContext.getResources().getDrawable(drawid);
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        holder.num2.setCompoundDrawables(draw, null, null, null);
                    } else
                    {
                        holder.num2.setCompoundDrawables(null, null, null, null);
                    }
                }
                
                holder.recommend_live_item.setVisibility(View.VISIBLE);
                holder.recommend_live_item.setOnClickListener(mListener);
                // The row position is stored on the icon as its tag for the click handler.
                holder.recommend_live_item.setTag(position);
                
            } else
            {
                
                Drawable draw = mContext.getResources().getDrawable(R.drawable.playviews_icon);
                draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                holder.paly_count.setCompoundDrawables(draw, null, null, null);
                
                Drawable num2draw = mContext.getResources().getDrawable(R.drawable.comments_icon);
                num2draw.setBounds(0, 0, num2draw.getMinimumWidth(), num2draw.getMinimumHeight());
                holder.num2.setCompoundDrawables(num2draw, null, null, null);
                
            }
            
            // An empty pstate hides the badge; otherwise state 1 selects one background colour and
            // every other state selects the other.
            if (pstate.equals(""))
            {
                holder.pstate.setVisibility(View.INVISIBLE);
            } else
            {
                holder.pstate.setVisibility(View.VISIBLE);
                holder.pstate.setText(pstate);

                if (state == 1)
                {
                    holder.pstate.setBackgroundColor(0xA37A0F18);
                    
                } else
                {
                    holder.pstate.setBackgroundColor(0xA3000000);
                }
            }
            
            // The {new} marker is tested on the raw pic value, before the wildcard text is removed
            // from it.
            if (picId.endsWith("{new}"))
            {
                holder.recommend_image_news.setVisibility(View.VISIBLE);
            } else
            {
                holder.recommend_image_news.setVisibility(View.GONE);
            }
            
            if (picIdStr != null && picIdStr.length() > 0)
            {
                picId = picId.replace(picIdStr, "");
            }
            
            // The cover is shown through the lazy-list ImageLoader with a placeholder drawable,
            // using a URL built from the cleaned pic id.
            imageLoader.DisplayImage(ImageDownloader.getRecommendImageUrl(picId), holder.cover,
                    R.drawable.thread_hall_programs_cover_image);
        }
        
        return convertView;
    }
    
    // 直播图标的点击事件
    private View.OnClickListener mListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
             // The outer listener always gets position 0 from here; the real row position can be
             // read from the view's tag set in getView.
             if (mOnClickListener != null)
             {
                 mOnClickListener.onClick(v, 0);
             }
        }
    };
    
    public void refreshSvrtime(long svrtime)
    {
        mSvrtime = svrtime;
    }
    
    public long getSvrtime()
    {
        return mSvrtime;
    }
    
    /**
     * A null array is ignored. Otherwise the earlier addition array is kept, the rows and header
     * indices are rebuilt, and cover downloads are queued. This method does not call
     * notifyDataSetChanged itself.
     */
    public void updateData(JSONArray jsonarry, long svrtime)
    {
        if (jsonarry != null)
        {
            if (mTasks != null)
            {
                // Clearing the recorded ids lets loadImage start downloads again for empty cover
                // files.
                mTasks.clear();
            }
            mSvrtime = svrtime;
            mJsonarry = jsonarry;
            try
            {
                mData = getJsonobjs();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            
            reloadAllPic(mData);
        }
    }
    
    private void reloadAllPic(ArrayList<Object> array)
    {
        // Walks every row, header rows included; a header object has no pic key, so optString
        // gives it an empty name.
        if (null != array && 0 != array.size())
        {
            for (int i = 0; i < array.size(); i++)
            {
                JSONObject obj = (JSONObject) array.get(i);
                String pic = obj.optString("pic");
                // Strips the marker before building the file name, e.g. "abc{new}" becomes "abc"
                // and the target file is "abc.jpg" in the cover folder.
                if (!android.text.TextUtils.isEmpty(pic) && pic.endsWith("{new}"))
                {
                    pic = pic.substring(0, pic.length() - "{new}".length());
                }
                File target = new File(mApp.getRecommendPicCoverFolder(), pic+".jpg");
                
                loadImage(pic, target);
            }
        }
    }
    
    private void loadImage(String pic, File target)
    {
        // Downloads when the file is missing, or when it exists with zero length and no download
        // for this pic is recorded in mTasks. A non-empty existing file is never fetched again.
        if (!target.exists() || (target.length() == 0 && !mTasks.contains(pic)))
        {
            mAsyncImageLoader.loadRecommendCover(pic,target, downloadListener);
        }
    }
    
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener()
    {
        @Override
        public void onProgress(String identify, int percent)
        {
            
        }
        
        @Override
        public void onFinish(Bitmap imageBitmap, String target, String identify)
        {
            mTasks.remove(identify);
            // Passes the saved file to the decoder with a 120 by 120 size; the bitmap comes back
            // in mDecodeListener.
            mDecodeImgUtil.decodeImage(identify, target, 120, 120, mDecodeListener);
        }
        
        @Override
        public void onError(String identify, int error_code)
        {
            KLog.w("", "Download cover: " + identify + ";  error: " + error_code);
            mTasks.remove(identify);
        }
        
        @Override
        public void onStart(String identify)
        {
            // mTasks holds the identifiers reported here until finish or error removes them;
            // loadImage checks it before restarting a download.
            mTasks.add(identify);
        }
    };
    
    private DecodeImageUtil.OnDecodeListener mDecodeListener = new DecodeImageUtil.OnDecodeListener()
    {
        
        @Override
        public void onStart(String id)
        {
            
        }
        
        @Override
        public void onFinish(String id, Bitmap bitmap)
        {
            // A null bitmap changes nothing. Otherwise the bitmap is cached under its id, and
            // notifyDataSetChanged makes the list bind its rows again.
            if (bitmap != null)
            {
                mImageCache.put(id, bitmap);
                notifyDataSetChanged();
            }
            
        }
    };
    
   /**
    * Holds the child views of either layout. Only the fields of the layout that was inflated are
    * set, and view_type records which layout that was.
    */
   static class ViewHolder
    {
        ImageView cover;
        TextView program;
        TextView descr;
        TextView paly_count;
        TextView num2;
        TextView pstate;
        ImageView recommend_live_item;
        ImageView recommend_image_news;

        TextView categorytitle;
        TextView categorytitle_more;
        TextView news_remind;
        
        int view_type;
    }
}
