package com.drarivik.zhuhai.k8.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.service.DownloadService;
import com.drarivik.zhuhai.k8.service.DownloadServiceMgr;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part for the media tests: the download service to bind, and the network type. */
final class MediaTestSupport {
    static final String BASE = CONST.APPSVR.BASE;

    private MediaTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates DownloadService and lets bindService reach it (Robolectric doesn't create bound services). */
    static DownloadService downloadService() {
        DownloadServiceMgr.getInstance().setOfflineVideoManager(null);
        Intent intent = new Intent(DownloadService.ACTION_START_SERVICE);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DownloadService.class), service.onBind(intent));
        return service;
    }

    /** Sets the active network (WiFi or mobile) without telling anyone. */
    static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 3, true,
                NetworkInfo.State.CONNECTED));
    }
}
