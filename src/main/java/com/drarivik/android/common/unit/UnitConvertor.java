package com.drarivik.android.common.unit;

import android.content.Context;

/**
 * 像素和dip单位转换
 */
public class UnitConvertor {

    private final float scale;

    public UnitConvertor(Context ctx) {
        scale = ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * dip to 像素
     * 
     * @param dipValue dip值
     * @return 像素值
     */
    public final int dip2px(float dipValue) {
        // Adding 0.5 before truncation rounds positive results to nearest, e.g. 3 dip at density
        // 1.5 gives 5 px.
        return (int)(dipValue * scale + 0.5f);
    }

    /**
     * 像素 to dip
     * 
     * @param pxValue 像素值
     * @return dip值
     */
    public final int px2dip(float pxValue) {
        return (int)(pxValue / scale + 0.5f);
    }
}
