package com.drarivik.zhuhai.k8.social;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.TestServer;
import com.drarivik.zhuhai.k8.ui.AccountBindAct;
import com.drarivik.zhuhai.k8.utils.AsyncImageLoader;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Signs the app in through its login screen, and talks to the server as another user would. */
final class SocialTestSupport {
    private SocialTestSupport() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences state() {
        return app().getStatePref();
    }

    /** Taps Sina on the login screen and waits for the session. */
    static void signInWithSina() throws Exception {
        TestServer.start();
        freshImageLoader();
        Activity gate = Robolectric.buildActivity(AccountBindAct.class).setup().get();
        ((ImageView) gate.findViewById(R.id.btnSinaAuthor)).performClick();
        TestServer.await(() -> gate.isFinishing() && state().getString("session_id", null) != null);
    }

    /**
     * The image loader singleton keeps the application of the first test in this JVM, and with it that
     * test's cache folders: each test that shows pictures starts with a new loader.
     */
    static void freshImageLoader() throws Exception {
        Field instance = AsyncImageLoader.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** POSTs name=value pairs to a server path; returns the reply. */
    static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start().base() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /** Another user's session id. */
    static String otherUser(String openid) throws Exception {
        return post("/login/oauth2", "access_token", "t-" + openid, "openid", openid, "type", "2")
                .getJSONObject("data").getString("session_id");
    }
}
