/*
 * Checks that the server state pulled by PullStateTask names a parser jar. Resolving a page for
 * that site must then download the jar into the app's libs folder and match its CRC32 to the
 * configured value. The Resolver yields no support rate on the host, yet the file, its checksum
 * and the config entry copied over are all checked.
 */
package com.drarivik.zhuhai.k8.media;

import static com.drarivik.zhuhai.k8.media.MediaTestSupport.BASE;
import static com.drarivik.zhuhai.k8.media.MediaTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.drarivik.android.common.hash.CRC32;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.media.resolver.Resolver;
import com.drarivik.zhuhai.k8.service.PullStateTask;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserJarTest {

    @Test
    public void siteParserJarNamedByTheConfigIsDownloadedAndCrcChecked() throws Exception {
        TestServer.start();
        MyApplication app = (MyApplication) app();
        new PullStateTask(app).execute();
        SharedPreferences server = app.getServerStatePref();
        // PullStateTask finishes asynchronously. The jar URL shows up in the server-state
        // preferences once it has.
        TestServer.await(() -> server.getString("video_demo_jar_url", null) != null);
        String crc = server.getString("video_demo_jar_target_crc", null);

        // the host has no dex runtime: the jar is fetched and checked for real, then can't be loaded
        assertNull(new Resolver(app, BASE + "/page/demo/1.html", "demo").getSupportRate());
        File jar = new File(app.getDir("libs", 0), "wk_media_demo_parser.jar");
        assertTrue(jar.length() > 0);
        // The configured CRC is upper-cased before the comparison, so it matches the upper-case
        // form that genCrcFromFile is compared with.
        assertEquals(crc.toUpperCase(), CRC32.genCrcFromFile(jar));
        // The CRC must also be copied into the config preferences exactly as the server gave it.
        assertEquals(crc, app.getConfigPref().getString("video_demo_jar_target_crc", null));
    }
}
