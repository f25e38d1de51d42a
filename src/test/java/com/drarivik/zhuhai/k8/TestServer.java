package com.drarivik.zhuhai.k8;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.K8Server;

/** Starts the server stand-in once, on the port of CONST.APPSVR.BASE (the k8.server setting). */
public final class TestServer {
    private static K8Server server;

    private TestServer() {
    }

    public static synchronized K8Server start() throws Exception {
        if (server == null) {
            try {
                server = new K8Server(URI.create(CONST.APPSVR.BASE).getPort()).start();
            } catch (BindException e) {
                return null; // already started by another sandbox of this run
            }
        }
        return server;
    }

    /** The stand-in's handler of path, for a test to put back after it has replaced it. */
    @SuppressWarnings("unchecked")
    public static K8Server.Handler handler(String path) throws Exception {
        Field routes = K8Server.class.getDeclaredField("routes");
        routes.setAccessible(true);
        return ((Map<String, K8Server.Handler>) routes.get(start())).get(path);
    }

    /** Runs the main looper until done is true (background tasks post their results to it), at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
