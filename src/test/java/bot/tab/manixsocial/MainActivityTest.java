package bot.tab.manixsocial;

import static bot.tab.manixsocial.PushServiceTest.msg;
import static bot.tab.manixsocial.PushServiceTest.posted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("manix", Context.MODE_PRIVATE);
    final PushService svc = Robolectric.setupService(PushService.class);

    @After
    public void reset() {
        ManixApp.foreground = null;
        FirebaseApp.clearInstancesForTest();
    }

    static Object call(Object bridge, String method, String arg) throws Exception {
        return bridge.getClass().getMethod(method, String.class).invoke(bridge, arg);
    }

    @Test
    public void launcherShowsHomePageAndIsForegroundWhileVisible() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                svc.getPackageManager().getLaunchIntentForPackage(svc.getPackageName())).setup();
        MainActivity a = c.get();
        assertEquals("https://social-app.example", shadowOf(a.web).getLastLoadedUrl());
        assertSame(a, ManixApp.foreground);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        c.pause();
        assertNull(ManixApp.foreground);
    }

    @Test
    public void messageWhileVisibleShowsBannerWhoseTapOpensTheUrl() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        svc.onMessageReceived(msg("title", "Ann", "body", "hi", "url", "/m/1", "tag", "t"));
        assertNull(posted("t"));
        assertEquals(View.VISIBLE, a.banner.getVisibility());
        assertEquals("Ann\nhi", a.banner.getText().toString());
        a.banner.performClick();
        assertEquals(View.GONE, a.banner.getVisibility());
        assertEquals("https://social-app.example/m/1", shadowOf(a.web).getLastLoadedUrl());
        a.inAppBanner("Ann", "again", "/m/2");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.banner.getVisibility());
    }

    @Test
    public void newTokenReachesVisiblePageWithTheOldOne() {
        prefs.edit().putString("fcm_token", "old").commit();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        svc.onNewToken("new");
        assertEquals("window.onPushToken&&onPushToken(\"new\",\"old\")", shadowOf(a.web).getLastEvaluatedJavascript());
        assertFalse(prefs.getBoolean("token_pending", true));
    }

    @Test
    public void pendingTokenReachesThePageOnceLoaded() {
        svc.onNewToken("t1");
        assertTrue(prefs.getBoolean("token_pending", false));
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.HOME);
        assertEquals("window.onPushToken&&onPushToken(\"t1\",null)", shadowOf(a.web).getLastEvaluatedJavascript());
        assertFalse(prefs.getBoolean("token_pending", true));
    }

    @Test
    public void pageHandsInFcmConfigKeptForTheNextLaunch() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Object bridge = shadowOf(a.web).getJavascriptInterface("ManixNative");
        assertEquals(false, call(bridge, "initPush", "{bad"));
        assertEquals(true, call(bridge, "initPush", ManixAppTest.CFG));
        FirebaseApp.clearInstancesForTest();
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("p", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test
    public void pageSetsAccountWhoseMessagesAloneAreShown() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
        call(shadowOf(a.web).getJavascriptInterface("ManixNative"), "setUid", "me");
        svc.onMessageReceived(msg("uid", "other", "tag", "a"));
        assertNull(posted("a"));
        svc.onMessageReceived(msg("uid", "me", "tag", "a"));
        assertNotNull(posted("a"));
    }
}
