/*
 * Deletes watch-history entries from the local recent and program tables in the background, then
 * reports on the UI thread. The constructor sets one of three modes: clear everything, delete a
 * list of items, or delete one item given by tsid and object. onProgressUpdate shows a toast only
 * in clear-all mode and calls the delete listener when one was given.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.db.RecentAdapter;
import com.drarivik.zhuhai.k8.ui.RecentlyWatchedAct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CleanWatchHistoryTask extends AsyncTask<Void, Object, Void>{

	private Context mContext;
	private RecentlyWatchedAct.OnDeleteWatchHistoryListener mListener;
	private List<JSONObject> mItems;
	private int mTsid;
	/**
	 * True only for the single-item constructor; it selects the branch that uses mTsid and
	 * mObject.
	 */
	private boolean mCleanOne;
	/**
	 * Checked before mCleanOne, so clear-all takes precedence over both other modes.
	 */
	private boolean mClearAll = false;
	private JSONObject mObject;
	public CleanWatchHistoryTask(Context context, RecentlyWatchedAct.OnDeleteWatchHistoryListener listener, List<JSONObject> data){
		mContext = context;
		if(mItems == null) {
			mItems = new ArrayList<JSONObject>();
			mItems.addAll(data);
		}
		mListener = listener;
		mCleanOne = false;
	}

	public CleanWatchHistoryTask(Context context, RecentlyWatchedAct.OnDeleteWatchHistoryListener listener, JSONObject obj, int tsid){
		mTsid = tsid;
		mObject = obj;
		mContext = context;
		mListener = listener;
		mCleanOne = true;
	}
	
	/**
	 * Leaves the listener null, so onProgressUpdate skips the callback for this mode.
	 */
	public CleanWatchHistoryTask(Context context, boolean isClearAll){
		mContext = context;
		mClearAll = isClearAll;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		ProgramAdapter programAdapter = new ProgramAdapter(mContext);
		RecentAdapter recentAdapter = new RecentAdapter(mContext);
		int delCount = 0;
		if(mClearAll)
		{
		    recentAdapter.deleteAll();
		    // Here delCount is the number of program rows the adapter reports as removed.
		    delCount = programAdapter.deleteRecentWatchProgram();
		}
        else if(!mCleanOne){
            int size = mItems.size();
            for (int i = 0; i < size; i++) {
                JSONObject obj = mItems.get(i);
                int tsid = obj.optInt("tsid");
                // Removes the recent entry by tsid before the matching program row is removed by
                // object.
                recentAdapter.deleteOne(tsid);
                delCount = deleteRecentWatchProgram(programAdapter, obj);
            }
		}else{
			recentAdapter.deleteOne(mTsid);
			// Uses the mObject stored by the single-item constructor.
			delCount = deleteRecentWatchProgram(programAdapter);
		}
		publishProgress(delCount);
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		int delCount = (Integer) values[0];
		if(mClearAll)
		{
            // A positive count is required, so clearing an already empty history shows nothing.
            if (delCount > 0) {
                Toast.makeText(mContext, "删除观看记录成功！", Toast.LENGTH_SHORT).show();
            }
		}
		if(mListener != null)
			mListener.onDeleteFinish();
	}

	private int deleteRecentWatchProgram(ProgramAdapter adapter){
		return adapter.deleteRecentWatchProgramByObj(mObject);
	}

	private int deleteRecentWatchProgram(ProgramAdapter adapter, JSONObject object){
		return adapter.deleteRecentWatchProgramByObj(object);
	}

}
