package com.drarivik.zhuhai.k8.cache.video;

/**
 * Holds a process-wide flag saying whether network use is allowed, together with the wall-clock
 * time of its last change; each setter updates both fields.
 */
public class NetWorkState {
    private static NetWorkState mInstance;
    private boolean networkEnable;
    private long mLastUpdateTime;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static NetWorkState getInstance() {
        if(mInstance == null) {
            mInstance = new NetWorkState();
        }
        return mInstance;
    }

    //状态为可连接
    public void setNetworkEnable() {
        this.networkEnable = true;
        this.mLastUpdateTime = System.currentTimeMillis();
    }

    //状态为禁止连接
    public void disableNetwork() {
        this.networkEnable = false;
        this.mLastUpdateTime = System.currentTimeMillis();
    }
    
    /**
     * Reads false until setNetworkEnable has been called.
     */
    public boolean networkEnable() {
        return this.networkEnable;
    }

    public long lastUpdateTime() {
        // Stays 0 until either setter has run; after that it is in System.currentTimeMillis units.
        return this.mLastUpdateTime;
    }
}
