/*
 * Builds the detail rows for a program from a JSON object: a row of tappable tag chips, a synopsis
 * text, or both. The constructor reads the "tag" and "synopsis" texts, then picks how many rows to
 * show and which kind. initParam then splits the comma-separated tags and sets up the unit
 * converter that getTagView needs. getView dispatches on the row count and kind, inflating a fresh
 * view on each call. Tapping a chip opens SearchResultAct with the chip text as the "word" extra
 * and reports the click with the program id passed in.
 */
package com.drarivik.zhuhai.k8.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.android.common.unit.UnitConvertor;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.SearchResultAct;
import com.drarivik.zhuhai.k8.utils.InfocUtil;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;

import org.json.JSONObject;

public class TvsDeatilAdapter extends BaseAdapter {
	private Context mContext = null;
	private JSONObject mJsonObject = null;
	private String[] mTags = null;
	private int mRowNum = 0;
	private int mColNum = 0;
	private UnitConvertor mUnitConvertUtil = null;
	private String mTagStr = null;
	private String mSynopsisStr = null;
	/**
	 * Program id passed to the constructor; it is sent with every tag-click report.
	 */
	private int mTsID = -1;
	private int mViewCount = 0;
	private int mScreenWidth = 0;
	private int mScreenWidthDp = 0;
	/**
	 * Row kind when only one row is shown; TYPE_ALLVIEW means two rows, tags first and synopsis
	 * second.
	 */
	private int mViewType = -1;
	
	/**
	 * Column width in dp, used to derive mColNum from the screen width.
	 */
	private static final int DEFAULT_COL_WIDTH = 80;
	private static final int TYPE_EMPTY = 0;
	private static final int TYPE_TAGVIEW = 1;
	private static final int TYPE_SYNOPSISVIEW = 2;
	private static final int TYPE_ALLVIEW = 3;
	
	 public TvsDeatilAdapter(Context context,JSONObject jobj, int tsid) {
		mContext = context;
		mJsonObject = jobj;
		mSynopsisStr  = "";
		mTagStr = "";
		mTsID = tsid;
		
		if (mJsonObject != null) {
			JSONObject tagObject = mJsonObject.optJSONObject("tag");
			if (tagObject != null) {
				String tagStr = tagObject.optString("text");
				if (tagStr != null) {
					mTagStr = tagStr;
				}
			}
			
			JSONObject synJsonObject = mJsonObject.optJSONObject("synopsis");
	        if (synJsonObject != null) {
	        	String synStr = synJsonObject.optString("text");
	        	if (synStr != null) {
	        		mSynopsisStr = synStr;
				}
			}
	        
	        // Both texts present gives two rows. Otherwise there is one row, whose kind is the
	        // single text present, or the empty placeholder when neither is.
	        if (mSynopsisStr.length() > 0 && mTagStr.length() > 0) {
				mViewType = TYPE_ALLVIEW;
				mViewCount = 2;
			}else {
				mViewCount = 1;
				if(mSynopsisStr.length() > 0){
					mViewType = TYPE_SYNOPSISVIEW;
				}
				if(mTagStr.length() > 0){
					mViewType = TYPE_TAGVIEW;
				}
				
				if(mSynopsisStr.length() <= 0 && mTagStr.length() <= 0){
					mViewType = TYPE_EMPTY;
				}
			}
		}else {
			// A null object still yields one row, the empty placeholder.
			mViewCount = 1;
			mViewType = TYPE_EMPTY;
		}
	    // Must run after mViewType is set, because it prepares tag data only for the two kinds
	    // that show tags.
	    initParam();
	}

	@Override
	public int getCount() {
		return mViewCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each branch inflates a new layout. With one row the kind
		// decides the layout; TYPE_ALLVIEW never reaches this switch because it always has two
		// rows.
		if (mViewCount == 1) {
			switch (mViewType) {
			case TYPE_EMPTY:
				convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_thread_deatail_empty, null);
				break;
			case TYPE_TAGVIEW:
				convertView = getTagView(position, convertView, parent);
				break;
			case TYPE_SYNOPSISVIEW:
				convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_thread_detail_synopsis, null);
				TextView syntextView =(TextView)convertView.findViewById(R.id.thread_detail_syntext);
				syntextView.setText(mSynopsisStr);
				break;
			default:
				break;
			}
			
		}else {
			// Two rows: tags at position 0, synopsis at position 1.
			if (position == 0) {
				convertView = getTagView(position, convertView, parent);
			}else if(position == 1){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_thread_detail_synopsis, null);
				TextView textView =(TextView)convertView.findViewById(R.id.thread_detail_syntext);
				textView.setText(mSynopsisStr);
			}
		}	
		return convertView;
	}
	
	/**
	 * Runs only for the kinds that show tags, which are also the only kinds for which getView
	 * calls getTagView, so mTags and mUnitConvertUtil are set whenever that method uses them.
	 * Columns are the screen width in dp divided by 80, rounded down; rows are the tag count
	 * divided by columns, rounded up. Example: a 360dp screen gives 4 columns, and 9 tags give 2
	 * rows plus 1 for the remainder, 3 rows.
	 */
	private void initParam() {
		if (mViewType == TYPE_ALLVIEW || mViewType == TYPE_TAGVIEW) {
			mUnitConvertUtil = new UnitConvertor(mContext);
			mScreenWidth = PhoneUtil.Screen.width;
			mScreenWidthDp = mUnitConvertUtil.px2dip(mScreenWidth);
			mColNum =  mScreenWidthDp  / (DEFAULT_COL_WIDTH);
			mTags = mTagStr.split(",");

			mRowNum = mTags.length / mColNum;
			if (mTags.length % mColNum > 0) {
				mRowNum++;
			}
		}
	}
	
	/**
	 * Shared click handler for tag chips; it reads the search word from the tapped chip's own
	 * text.
	 */
	private final class ButonnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView tagbtn = (TextView)v;
			String tag = tagbtn.getText().toString();
			// Empty chips, which come from adjacent commas in the tag text, open no search but are
			// still reported.
			if (tag.length() > 0) {
				Intent intent =new Intent(mContext,SearchResultAct.class);
				intent.putExtra("word", tag);
				mContext.startActivity(intent);
			}
			InfocUtil.report_tag_click(tag, mTsID);
		}

	}
	
	/**
	 * Lays tags out left to right into rows, starting a new row when the running width passes the
	 * usable width. Widths are estimates made before layout: measured text plus padding and margin
	 * on both sides, at least 80dp. The usable width is the screen width less 5dp on each side.
	 * Example with 1000px usable and three tags each estimated at 400px: the first two add up to
	 * 800 and share a row. The third brings the total to 1200, so the row of two is closed and the
	 * last tag gets a row of its own.
	 */
	private View getTagView(int position, View convertView, ViewGroup parent){
		convertView = LayoutInflater.from(mContext).inflate(R.layout.widget_thread_detail_tag, null);
		LinearLayout taglinear =(LinearLayout)convertView.findViewById(R.id.thread_detail_tag_layout); 
		
		TextView textView = null;
		int rowIndex = 0;
		int totalwidth = 0;
		int textViewWidth = 0;
		int j = 0;
		int mimiwidth =mUnitConvertUtil.dip2px(80);
	    //textview padding
		int padingsize=mUnitConvertUtil.dip2px(8);
		//textview item margin
		int marginsize=mUnitConvertUtil.dip2px(2);
		int mUseScreenWidth = mScreenWidth-mUnitConvertUtil.dip2px(5)*2;
		LinearLayout linerow = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.widget_thread_hall_video_grid, null);
		// a tag that does not fit into the current row is measured again for the next row
		while(j<mTags.length)
		{			
			// A fresh chip is built on each pass, including the pass that re-measures a tag
			// carried over to a new row.
			textView = new TextView(mContext);
			textView.setBackgroundResource(R.drawable.xbg_video_tag_item);
			textView.setMinimumWidth(mimiwidth);
			textView.setTextColor(Color.parseColor("#B98F60"));
			textView.setSingleLine(true);
			textView.setGravity(Gravity.CENTER);
			textView.setText(mTags[j]);
			textView.setPadding(padingsize, padingsize, padingsize, padingsize);

			textView.setOnClickListener(new ButonnListener());
			//all width
			textViewWidth=(int)textView.getPaint().measureText(mTags[j]) + padingsize*2  +marginsize*2;
			if(textViewWidth<mimiwidth)
			{
				textViewWidth = mimiwidth;
			}
			totalwidth += textViewWidth;
			// The tag fits, or starts an empty row, and more tags follow, so the row keeps filling.
			if((totalwidth<=mUseScreenWidth||linerow.getChildCount()==0)&&j!=mTags.length-1)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = mUnitConvertUtil.dip2px(5);
				params.bottomMargin = mUnitConvertUtil.dip2px(5);
				params.leftMargin =  marginsize;
				params.rightMargin =  marginsize;
				params.gravity = Gravity.CENTER;
				linerow.addView(textView, params);
				j++;
				continue;
			}
			// Reached for the last tag, or for a tag that overflows a non-empty row; the last tag
			// joins the current row only if it fits.
			if(j==mTags.length-1&&totalwidth<=mUseScreenWidth)
			{

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = mUnitConvertUtil.dip2px(5);
				params.bottomMargin = mUnitConvertUtil.dip2px(5);
				params.leftMargin =  marginsize;
				params.rightMargin =  marginsize;
				params.gravity = Gravity.CENTER;
				linerow.addView(textView, params);
				j++;
			}

			// The current row is closed in every case that reaches this point. For an overflowing
			// tag that is not the last, j is not advanced, so the next pass places that tag first
			// in the new row with the width reset to zero.
			taglinear.addView(linerow);
			linerow = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.widget_thread_hall_video_grid, null);
			//the last tag goes to a row of its own
			if(j==mTags.length-1&&totalwidth>mUseScreenWidth)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = mUnitConvertUtil.dip2px(5);
				params.bottomMargin = mUnitConvertUtil.dip2px(5);
				params.leftMargin =  marginsize;
				params.rightMargin =  marginsize;
				params.gravity = Gravity.CENTER;
				linerow.addView(textView, params);
				taglinear.addView(linerow);
				j++;
			}
			rowIndex++;
			totalwidth =0;				
		}	
		return convertView;
	}
}
