/*
 * Forwards a media player's prepared and completion callbacks to an Android Handler as messages,
 * so they are handled on the handler's thread. The handler is held weakly, and once it has been
 * collected, events are silently dropped.
 */
package com.drarivik.zhuhai.k8.media.video;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;

public class PlayerEventDispatcher implements AbstractMediaPlayer.OnPreparedListener,
        AbstractMediaPlayer.OnCompletionListener {
    
    private WeakReference<Handler> mWeakHandler;

    public PlayerEventDispatcher(Handler handler) {
        mWeakHandler = new WeakReference<Handler>(handler);
    }

    private final void dispatchMessage(int what, AbstractMediaPlayer mp) {
        if (null == mWeakHandler) {
            return;
        }
    
        Handler handler = mWeakHandler.get();
        if (null == handler) {
            return;
        }
    
        // The player becomes msg.obj, and 50100 or 50101 is the what code a receiver uses to tell
        // the two events apart.
        Message message = handler.obtainMessage(what, mp);
        handler.sendMessage(message);
    }

    @Override
    public void onPrepared(AbstractMediaPlayer mp) {
        dispatchMessage(50100, mp);
    }

    @Override
    public void onCompletion(AbstractMediaPlayer mp) {
        dispatchMessage(50101, mp);
    }
}
