/*
 * Resolves a playback request on its own thread and reports back through a Handler. run reads the
 * PlayerParams from the shared PlayerContext and writes the resolved url, resolver, supported bit
 * rates and play list into that same holder. It then sends message 10201 carrying the holder, so
 * the receiver should read those fields only after the message arrives. If the weakly held context
 * or handler has been collected, run returns without touching the holder or sending anything.
 */
package com.drarivik.zhuhai.k8.media.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drarivik.zhuhai.k8.media.resolver.LocalResolverFactory;
import com.drarivik.zhuhai.k8.media.resolver.Resolver;
import com.drarivik.zhuhai.k8.media.util.Assure;

import java.lang.ref.WeakReference;

public class PlayerParamsResolver extends Thread {

    public WeakReference<Context> mWeakContext;
    public WeakReference<Handler> mWeakHandler;
    
    public PlayerContext mPlayerParamsHolder;
    
    /**
     * Volatile, so a cancel() from another thread is seen by the worker thread without locking.
     */
    private volatile boolean mIsCancelled;
    
    public static void startResolve(Context context, Handler handler, PlayerContext playerParamsHolder) {
        Assure.checkNotNull(context);
        Assure.checkNotNull(handler);
        Assure.checkNotNull(playerParamsHolder);
        
        // start() rather than run(), so the resolver calls happen off the caller's thread.
        new PlayerParamsResolver(context, handler, playerParamsHolder).start();
    }
    
    protected PlayerParamsResolver(
            Context context,
            Handler handler,
            PlayerContext playerParamsHolder) {
        mWeakContext = new WeakReference<Context>(context);
        mWeakHandler = new WeakReference<Handler>(handler);
        mPlayerParamsHolder = playerParamsHolder;
        mIsCancelled = false;
    }
    
    public void cancel() {
        mIsCancelled = true;
    }
    
    public boolean isCancelled() {
        return mIsCancelled;
    }
    
    @Override
    public void run() {
        Context context = mWeakContext.get();
        if (null == context) {
            return;
        }
        
        Handler handler = mWeakHandler.get();
        if (null == handler) {
            return;
        }

        PlayerParams params = mPlayerParamsHolder.mParams;
        // The raw url is the default result. A resolver is attached only when the source is set
        // and is not "link", in any case; its site parser (vsl tag) gives the bit rates the
        // quality popup offers and the play list.
        mPlayerParamsHolder.mResolvedUrl = params.mUrl;
        if (null != params.mFrom && !params.mFrom.equalsIgnoreCase("link")) {
            mPlayerParamsHolder.mResolver = LocalResolverFactory.createResolver(context, params.mUrl);
            Resolver resolver = new Resolver(context, params.mUrl, params.mVslTag);
            mPlayerParamsHolder.mSupportBitRate = resolver.getSupportRate();
            mPlayerParamsHolder.mPlayList = resolver.resolver(null);
        }
        
        Message message = handler.obtainMessage(10201, mPlayerParamsHolder);
        handler.sendMessage(message);
    }
    
}
