/*
 * Connects the list-player base class to IjkPlayer by supplying a new IjkMediaPlayer from the
 * onCreateMediaPlayer hook. The context and resolver go unchanged to AbstractMediaListPlayer.
 */
package tv.danmaku.ijk.media.player.list;

import android.content.Context;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 基于AbstractMediaListPlayer实现的支持IjkPlayer的MediaListPlayer，<br/>
 * 重写了创建MediaPlayer的方法（onCreateMediaPlayer）。
 */
public class IjkMediaListPlayer extends AbstractMediaListPlayer {

    public IjkMediaListPlayer(Context context, MediaList.Resolver resolver) {
        super(context, resolver);
    }

    @Override
    protected AbstractMediaPlayer onCreateMediaPlayer() {
        // Each call returns a fresh player instance.
        return new IjkMediaPlayer();
    }

}
