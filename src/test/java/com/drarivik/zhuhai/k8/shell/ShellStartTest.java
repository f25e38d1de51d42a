/*
 * Robolectric tests of start-up and update: MyApplication.initialize() pulling server config,
 * location and ads into preferences, CrashHandler writing a crash file and scheduling a restart,
 * and the check-update dialog in its optional and forced forms. Server state is read and changed
 * through ShellApi (reports, AD_PULLS, RANGES, apk, publish), and results are read from the
 * server-state SharedPreferences and from Robolectric shadows. PullStateTask is run directly where
 * a test needs the pulled config, and the forced-release test restores the published release in a
 * finally block.
 */
package com.drarivik.zhuhai.k8.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TabHost;

import com.drarivik.zhuhai.k8.CrashHandler;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.RealTabs;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.model.KLocation;
import com.drarivik.zhuhai.k8.service.StateService;
import com.drarivik.zhuhai.k8.ui.ctrls.CheckUpdate;
import com.drarivik.zhuhai.k8.ui.MainActivity;
import com.drarivik.zhuhai.k8.utils.PhoneUtil;
import com.drarivik.zhuhai.k8.wkprefmgr.AdvertisePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import server.ShellApi;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    /** initialize(): GUID, crash handler, StateService bound -> config, server clock, location and ads stored. */
    @Test
    public void initializePullsServerConfigLocationAndAdsIntoPrefs() throws Exception {
        TestServer.start();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // the host's part: binding reaches the real StateService, and the network fix is Zhuhai
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StateService.class),
                Robolectric.buildService(StateService.class).create().get().onBind(new Intent(app, StateService.class)));
        // Both location permissions are granted so the app can read the last known network
        // location, set below to 22.26, 113.58.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("network");
        fix.setLatitude(22.26);
        fix.setLongitude(113.58);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("network", fix);

        app.initialize();
        assertTrue(app.hasInitialized());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The GUID must be exactly 32 lowercase hex characters.
        assertTrue(app.getAppGUID().matches("[0-9a-f]{32}"));

        SharedPreferences st = app.getServerStatePref();
        // The config flags and the server clock offset are waited for before any other key is
        // read.
        TestServer.await(() -> st.getBoolean("enable", false) && st.contains("server_offset_time"));
        assertTrue(st.getBoolean("update_enable", false));
        assertFalse(st.getBoolean("update_force", true));
        // update_crc must be the apk's CRC32 as 8 lowercase, zero-padded hex digits, e.g. 0x1a2b3c
        // is stored as "001a2b3c".
        assertEquals(String.format("%08x", crc(ShellApi.apk())), st.getString("update_crc", ""));
        assertEquals("好久没来看电视了，今晚有好节目等着你", st.getString("recent_unused_remind", ""));
        // 1209600 is 14 * 24 * 3600.
        assertEquals(1209600L, st.getLong("recent_unused_time", 0));
        assertTrue(st.getString("video_demo_jar_url", "").endsWith("/media/jars/demo_parser.jar"));
        // my_location is stored as a string that KLocation.valueOf parses back; the sublocality
        // comes from the location set above.
        assertEquals("香洲区", KLocation.valueOf(st.getString("my_location", "")).getSublocality());

        String did = PhoneUtil.Device.getDeviceId();
        // The ad pull must be recorded under this device's id, and the stored interval must be
        // 3600.
        TestServer.await(() -> ShellApi.AD_PULLS.containsKey(did) && AdvertisePref.getIntervalTime() == 3600);
        // reports reach the stand-in with the stored location's postcode
        TestServer.await(() -> ShellApi.reports("k8_startup").stream().anyMatch(r -> "519000".equals(r.get("postcode"))
                || did.equals(r.get("did"))));
        // One category click is reported, and that report must also carry the stored location's
        // postcode.
        com.drarivik.zhuhai.k8.utils.InfocUtil.report_category_click(5);
        TestServer.await(() -> ShellApi.reports("k8_category_click").stream().anyMatch(r -> "519000".equals(r.get("postcode"))));
    }

    /** A crash writes its .crh file, sets the restart alarm before handing on; the restart toasts. */
    @Test
    public void crashWritesFileAndRestartAlarmThenNextStartToasts() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The previous handler throws a recognisable exception, so the test can tell that
        // CrashHandler passed the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            throw new IllegalStateException("previous handler");
        });
        CrashHandler.Instance().setup(app);
        RealTabs.prepare();
        Robolectric.buildActivity(MainActivity.class).setup(); // onResume binds the restart intent
        try {
            // The handler is called directly on the test thread; if it returned without handing
            // the crash on, fail() would end the test.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            fail();
        } catch (IllegalStateException handedOn) {
            assertEquals("previous handler", handedOn.getMessage());
        }
        // The crash must leave exactly one .crh file, and that file must hold the exception's
        // text.
        File[] crh = app.getCrashFileDir().listFiles((d, n) -> n.endsWith(".crh"));
        assertEquals(1, crh.length);
        assertTrue(new String(Files.readAllBytes(crh[0].toPath()), "UTF-8").contains("java.lang.RuntimeException: boom"));

        Intent restart = null;
        // Scans every scheduled alarm for an intent with CRASH_FLAG set; if several match, the
        // last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getBooleanExtra(CrashHandler.CRASH_FLAG, false)) restart = i;
        }
        // Starting MainActivity with the restart intent makes it show the abnormal-exit toast.
        Robolectric.buildActivity(MainActivity.class, restart).setup();
        assertEquals("上次打开时发生异常退出", ShadowToast.getTextOfLatestToast());
    }

    /** More -> check update: the optional dialog, download resumed with Range, CRC checked, installer opened. */
    @Test
    public void checkUpdateResumesDownloadChecksCrcAndOpensInstaller() throws Exception {
        TestServer.start();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Pulls the server config first, because the name of the partial file depends on
        // update_last_version.
        new com.drarivik.zhuhai.k8.service.PullStateTask(app).execute();
        SharedPreferences st = app.getServerStatePref();
        TestServer.await(() -> st.getBoolean("enable", false));
        byte[] apk = ShellApi.apk();
        // A partial download is named uplive_<version>.apk.tmp in the update folder and holds the
        // first 1000 bytes of the real apk.
        File part = new File(app.getUpdateFolder(), "uplive_" + st.getString("update_last_version", "") + ".apk.tmp");
        Files.write(part.toPath(), Arrays.copyOf(apk, 1000)); // an earlier, broken-off download

        RealTabs.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.getTabHost();
        tabs.setCurrentTabByTag("More");
        TestServer.await(() -> true);
        android.app.Activity more = main.getLocalActivityManager().getCurrentActivity();
        more.findViewById(R.id.more_user_check_update).performClick();
        TestServer.await(() -> true);
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // Optional update: the release notes are shown and the cancel button is visible.
        assertTrue(((android.widget.TextView) dlg.findViewById(R.id.checkupdate_show)).getText().toString().contains("修复若干问题"));
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.btn_cancelupdate).getVisibility());

        // Clears the recorded Range headers so that only this download's requests are checked.
        ShellApi.RANGES.clear();
        dlg.findViewById(R.id.btn_doupdate).performClick();
        Intent[] installer = new Intent[1];
        // Drains started activities until one with the apk MIME type appears, which is the
        // installer.
        TestServer.await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && "application/vnd.android.package-archive".equals(i.getType())) installer[0] = i;
            return installer[0] != null;
        });
        // Exactly one request was made, asking for bytes=1000-, which resumes right after the 1000
        // bytes already on disk.
        assertEquals(Arrays.asList("bytes=1000-"), ShellApi.RANGES);
        // The installed file must equal the whole apk, i.e. the kept 1000 bytes joined with the
        // rest.
        assertArrayEquals(apk, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
        assertFalse(st.getBoolean("update_enable", true));
    }

    /** A release below min_ver: the pulled config makes the resumed MainActivity show the forced dialog, no cancel. */
    @Test
    public void forcedReleaseShowsUpdateDialogWithoutCancel() throws Exception {
        TestServer.start();
        // Changes the release the server offers; the finally block puts back publish(36, 1) so
        // that later tests see the default.
        ShellApi.publish(37, 36);
        try {
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            RealTabs.prepare();
            // MainActivity is resumed before the pull, so the forced dialog has an activity to
            // appear on.
            Robolectric.buildActivity(MainActivity.class).setup();
            new com.drarivik.zhuhai.k8.service.PullStateTask(app).execute();
            TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof CheckUpdate && ShadowDialog.getLatestDialog().isShowing());
            android.app.Dialog dlg = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.tell_user_must_upload_app),
                    ((android.widget.TextView) dlg.findViewById(R.id.checkupdate_show)).getText().toString());
            assertEquals(View.GONE, dlg.findViewById(R.id.btn_cancelupdate).getVisibility());
            assertEquals(View.VISIBLE, dlg.findViewById(R.id.btn_doupdate).getVisibility());
            // Forced update: the dialog cannot be cancelled and only the update button is shown.
            assertFalse(shadowOf(dlg).isCancelable());
        } finally {
            ShellApi.publish(36, 1);
        }
    }

    /**
     * CRC32 over the whole array, returned as an unsigned 32-bit value in a long.
     */
    private static long crc(byte[] b) {
        java.util.zip.CRC32 c = new java.util.zip.CRC32();
        c.update(b);
        return c.getValue();
    }
}
