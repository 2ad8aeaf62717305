package bot.tab.manixsocial;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    final PushService svc = Robolectric.setupService(PushService.class);

    static RemoteMessage msg(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("fcm");
        for (int i = 0; i < keysAndValues.length; i += 2) b.addData(keysAndValues[i], keysAndValues[i + 1]);
        return b.build();
    }

    static Notification posted(String tag) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(tag, 1);
    }

    @Test
    public void messageBecomesNotificationWhoseTapOpensTheUrl() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(svc.getPackageName());
        assertEquals(PushService.class.getName(),
                svc.getPackageManager().resolveService(event, 0).serviceInfo.name);
        svc.onMessageReceived(msg("title", "Ann", "body", "liked your post", "url", "/p/7",
                "channel", "messages", "tag", "like7", "id", "n7", "badge", "3"));
        Notification n = posted("like7");
        assertEquals("messages_s21", n.getChannelId());
        assertEquals("Ann", n.extras.getString(EXTRA_TITLE));
        assertEquals("liked your post", n.extras.getString(EXTRA_TEXT));
        assertEquals(3, n.number);
        assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior());
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertEquals("New message", n.publicVersion.extras.getString(EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://social-app.example/p/7", shadowOf(a.web).getLastLoadedUrl());
    }

    @Test
    public void defaultsApplyAndMessagesWithoutDataAreDropped() {
        svc.onMessageReceived(msg());
        svc.onMessageReceived(msg("id", "n1", "badge", "many", "silent", "true"));
        Notification n = posted("n1");
        assertEquals(1, shadowOf(svc.getSystemService(NotificationManager.class)).size());
        assertEquals("social_s21", n.getChannelId());
        assertEquals("M\u039bNIX", n.extras.getString(EXTRA_TITLE));
        assertEquals(0, n.number);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
        assertEquals("https://social-app.example/notifications",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }
}
