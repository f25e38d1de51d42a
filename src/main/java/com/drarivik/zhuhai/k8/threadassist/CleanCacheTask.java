/*
 * Deletes the app's cache folder in the background and shows a toast on the UI thread only if the
 * folder itself was removed. deleteFile recurses through directories. When mCleanAll is set it
 * removes every entry; otherwise it removes only entries last modified at least seven days ago.
 */
package com.drarivik.zhuhai.k8.threadassist;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drarivik.zhuhai.k8.MyApplication;

import java.io.File;

/**
 * @description 清理缓存
 */
public class CleanCacheTask extends AsyncTask<Void, Object, Void>{

    private Context         mContext;
    private MyApplication   mApp;
    private boolean mCleanAll;

    public CleanCacheTask(Context context, MyApplication app, boolean isCleanAll){
        mContext = context;
        mCleanAll = isCleanAll;
        mApp    = app;
    }

    @Override
    protected Void doInBackground(Void... params) {
        File cacheFile = mApp.getCacheFolder();
        // The result reflects only the deletion of the top folder itself.
        boolean delSuccess = deleteFile(cacheFile);
        publishProgress(delSuccess);
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        boolean delSuccess = (Boolean)values[0];
        // No toast appears on failure; a folder that still holds newer files cannot be deleted, so
        // partial cleanups stay silent.
        if(delSuccess)
        {
            Toast.makeText(mContext, "删除缓存文件成功！", Toast.LENGTH_SHORT)
                    .show();
        }
    }
    
    
    public boolean deleteFile(File file) {
        boolean delSuccess = false;
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    // 全部清理, 或只清理超过 7 天的文件
                    if (mCleanAll || f.lastModified() <= System.currentTimeMillis() - 604800000L)
                        deleteFile(f);
                }
            }
            // Runs for files and directories alike; a directory is removed only once it is empty.
            delSuccess = file.delete();
        }
        return delSuccess;
    }
}
