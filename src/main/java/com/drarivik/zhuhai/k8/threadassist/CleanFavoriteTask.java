/*
 * Removes favorites first on the server and then locally. The background step joins the items'
 * tsid values into one comma-separated string and starts a FavoriteDeleteTask with it. When that
 * task reports code 0, the listener deletes each item from the favorites table and the program
 * table, then publishes a count that drives a toast and the delete-finished callback. Any other
 * code leaves local data and the callback untouched.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.db.FavoriteAdapter;
import com.drarivik.zhuhai.k8.db.ProgramAdapter;
import com.drarivik.zhuhai.k8.ui.FavoriteAct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @description 清理收藏
 */

public class CleanFavoriteTask extends AsyncTask<Void, Object, Void> {

    private Context mContext;
    private FavoriteAct.OnDeleteWatchHistoryListener mListener;
    private List<JSONObject> mItems;
    /**
     * Accumulates the tsid list; it starts empty so the loop can append to it.
     */
    private String mTsidString="";

    public CleanFavoriteTask(Context context, FavoriteAct.OnDeleteWatchHistoryListener listener, List<JSONObject> data) {
        mContext = context;
        // Copies the caller's list, so later changes to that list don't change which items are
        // deleted.
        mItems = new ArrayList<JSONObject>();
        mItems.addAll(data);
        mListener = listener;
    }

    public CleanFavoriteTask(Context context, FavoriteAct.OnDeleteWatchHistoryListener listener, JSONObject obj, int tsid) {
        mContext = context;
        mItems = new ArrayList<JSONObject>();
        mItems.add(obj);
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final ProgramAdapter programAdapter = new ProgramAdapter(mContext);
        final FavoriteAdapter favoriteAdapter = new FavoriteAdapter(mContext);

        for(int i=0;i<mItems.size();i++){
            int tsid = mItems.get(i).optInt("tsid");
            mTsidString+=tsid+",";
        }
        // Trims the trailing comma: tsids 12 and 34 give "12,34," and then "12,34".
        mTsidString = mTsidString.subSequence(0,mTsidString.length()-1).toString();
        KLog.i("cleanFavoriteTask","---delete tsids:"+mTsidString);
        // Its onFinish is called from FavoriteDeleteTask's onProgressUpdate, so the local deletes
        // below run on the UI thread.
        HttpFinishListener mHttpListener = new HttpFinishListener(){
            @Override
            public void onFinish(int code) {
                // Local rows are removed only after the server reports 0.
                if(code==0){
                    int delCount = 0;
                    int size = mItems.size();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = mItems.get(i);
                        int tsid = obj.optInt("tsid");
                        favoriteAdapter.deleteOne(tsid);
                        delCount = deleteRecentWatchProgram(programAdapter, obj);
                    }
                    KLog.i("cleanFavoriteTask","---delete success count:"+delCount);
                    publishProgress(delCount);
                }
            }
        };

        FavoriteDeleteTask delFavoriteTask = new FavoriteDeleteTask(mContext, mTsidString, mHttpListener);
        delFavoriteTask.execute();

        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        int delCount = (Integer) values[0];
        // The toast appears only when the count is positive; the listener is called either way.
        if (delCount > 0) {
            Toast.makeText(mContext, "删除收藏节目成功！", Toast.LENGTH_SHORT)
                    .show();
        }

        if (mListener != null)
            mListener.onDeleteFinish();
    }

    private int deleteRecentWatchProgram(ProgramAdapter adapter, JSONObject object) {
        return adapter.deleteFavProgramByObj(object);
    }

}
