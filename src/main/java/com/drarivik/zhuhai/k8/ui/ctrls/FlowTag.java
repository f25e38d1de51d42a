/*
 * Holds the settings for one item in a flow container: its position, width, file name, the
 * AssetManager used with that file, and a logo string, set and read through plain accessors.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.res.AssetManager;

public class FlowTag {
    /**
     * A fixed public constant of 1, the same for every instance and never changed here.
     */
    public final int what = 1;
    private int flowId; // 在flowcontainer里面的位置
    private int itemWidth;
    private String fileName;
    private AssetManager assetManager;
    private String logo;

    public int getFlowId() {
        return flowId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public void setAssetManager(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

}
