package com.drarivik.zhuhai.k8;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec hand out a detached TabHost
 * and never start the tab activities. These empty shadows (named in robolectric.properties) take
 * their place, so the platform's real code runs: MainActivity's tabs start their screens.
 */
public final class RealTabs {
    /** The real ActivityThread starts tab activities through its system context, which Robolectric leaves unset. */
    public static void prepare() throws Exception {
        Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        java.lang.reflect.Field f = thread.getClass().getDeclaredField("mSystemContext");
        f.setAccessible(true);
        if (f.get(thread) == null) f.set(thread, org.robolectric.RuntimeEnvironment.getApplication().getBaseContext());
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    /** No tab activity here is an SDK-sandbox activity (Robolectric's package manager can't tell). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
            return false;
        }
    }

    /** A tab screen's parent is the one the platform's LocalActivityManager hands it (Activity.mParent). */
    @Implements(Activity.class)
    public static class RealTabParent extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}
}
