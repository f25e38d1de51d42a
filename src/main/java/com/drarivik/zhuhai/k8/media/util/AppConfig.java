/*
 * Holds a DEBUG flag read once from CONST.canLogable() when the class initializes.
 */
package com.drarivik.zhuhai.k8.media.util;

import com.drarivik.zhuhai.k8.CONST;

public final class AppConfig {
    
    /**
     * 调试用，详细记录视频播放过程信息
     */
    public static final boolean DEBUG = CONST.canLogable();
    
}
