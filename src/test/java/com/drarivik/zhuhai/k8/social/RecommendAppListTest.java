/*
 * Checks the install buttons of the recommended-apps list. The weather app is made to look
 * installed, with a launcher entry, so its button starts that app. The reader app is not
 * installed, so its button starts a download whose id the app stores in RecommendAppPref.
 * completeDownload then acts as the system downloader: it copies the server's file to the
 * request's destination, marks the request successful and broadcasts completion. The button then
 * reads "安装" and opens the package installer on the file. The second test stops and restarts the
 * activity between starting and finishing the download.
 */
package com.drarivik.zhuhai.k8.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.ListView;

import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.RecommendAppListAct;
import com.drarivik.zhuhai.k8.wkprefmgr.RecommendAppPref;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppListTest {

    /** The install button of the list's row for the app at index, once that row is on screen. */
    private static Button button(ListView list, int index) {
        // Searches only the rows that are currently attached as children. It returns null when the
        // row for that index is not on screen, and the waits rely on that.
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = list.getChildAt(i).findViewById(R.id.btn_install);
            // The tag is compared as an Integer, so it has to hold the row's index.
            if (b != null && Integer.valueOf(index).equals(b.getTag())) return b;
        }
        return null;
    }

    @Test
    public void anInstalledAppOpensAndAnotherIsDownloadedThenInstalled() throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.example.weather";
        weather.versionCode = 30;
        weather.applicationInfo = new ApplicationInfo();
        weather.applicationInfo.packageName = weather.packageName;
        // The package is registered as installed so the list treats weather as present instead of
        // offering a download.
        shadowOf(app.getPackageManager()).installPackage(weather);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = weather.packageName;
        launcher.activityInfo.name = "com.example.weather.Main";
        // A launcher entry for the package lets the app find an activity to start for weather.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(weather.packageName), launcher);

        RecommendAppListAct list = Robolectric.buildActivity(RecommendAppListAct.class).setup().get();
        ListView apps = list.findViewById(R.id.recommend_app_list);
        // Waits until the rows for reader (index 0) and weather (index 1) are both on screen.
        TestServer.await(() -> button(apps, 0) != null && button(apps, 1) != null);
        button(apps, 1).performClick();
        // Tapping the installed app's button starts its launcher activity.
        assertEquals("com.example.weather.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        button(apps, 0).performClick();
        // Reads the download id the list stored for reader when its button was tapped.
        long id = RecommendAppPref.getDownloadId(list, "com.example.reader");
        completeDownload(list, id);
        // The button text changes to "安装" only after the completion broadcast has been handled.
        TestServer.await(() -> "安装".contentEquals(button(apps, 0).getText()));
        button(apps, 0).performClick();
        Intent install = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // This MIME type tells the installer the data is an APK.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer has the exact bytes the test server serves for reader.
        assertEquals("apk com.example.reader 12",
                new String(Files.readAllBytes(Paths.get(install.getData().getPath())), StandardCharsets.UTF_8));
    }

    /** The list is left and shown again while a download runs; the download then completes and offers install. */
    @Test
    public void aDownloadCompletingAfterTheListWasShownAgainOffersInstall() throws Exception {
        TestServer.start();
        ActivityController<RecommendAppListAct> c = Robolectric.buildActivity(RecommendAppListAct.class).setup();
        RecommendAppListAct list = c.get();
        ListView apps = list.findViewById(R.id.recommend_app_list);
        TestServer.await(() -> button(apps, 0) != null);
        button(apps, 0).performClick();
        long id = RecommendAppPref.getDownloadId(list, "com.example.reader");
        // Runs a full stop and restart cycle between starting and completing the download.
        c.pause().stop().restart().start().resume();
        completeDownload(list, id);
        // The completion has to be noticed by the restarted screen.
        TestServer.await(() -> "安装".contentEquals(button(apps, 0).getText()));
    }

    /** The system download manager's part: fetch the file, mark it done, announce it. */
    private static void completeDownload(RecommendAppListAct list, long id) throws Exception {
        // Looks up the shadow request by the id that enqueue returned.
        ShadowDownloadManager.ShadowRequest request = shadowOf(
                shadowOf((DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        // Fetches the request's URL from the test server, as the real downloader would.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast, so a receiver that queries the download sees it
        // as successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        list.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
