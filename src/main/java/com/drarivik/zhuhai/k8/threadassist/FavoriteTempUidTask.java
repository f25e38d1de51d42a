/*
 * Runs PushUtil.post_did_and_uid off the UI thread and hands it the listener, so that call decides
 * when and with what code the listener is notified.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;

import com.drarivik.zhuhai.k8.utils.PushUtil;

public class FavoriteTempUidTask extends AsyncTask<Void, Object, Void> {
    private Context mContext;
    private HttpFinishListener mListener;

    public FavoriteTempUidTask(Context context, HttpFinishListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        PushUtil.post_did_and_uid(mListener);
        publishProgress();
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Adds nothing to the base class; the empty publishProgress above only triggers it.
        super.onProgressUpdate(values);
    }
}
