package bot.tab.manixsocial;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;
import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManixAppTest {
    static final String CFG = "{\"appId\":\"1:1:android:1\",\"apiKey\":\"k\",\"projectId\":\"p\",\"senderId\":\"1\"}";
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void launchCreatesChannelsWithBundledSoundAndDeletesOldOnes() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String[] ids = {"messages", "social", "live", "creator"};
        int[] importance = {IMPORTANCE_HIGH, IMPORTANCE_HIGH, IMPORTANCE_DEFAULT, IMPORTANCE_DEFAULT};
        for (int i = 0; i < ids.length; i++) {
            NotificationChannel c = nm.getNotificationChannel(ids[i] + "_s21");
            assertEquals(importance[i], c.getImportance());
            assertEquals(ManixApp.soundUri(app), c.getSound());
            assertArrayEquals(new long[]{0, 80, 40, 80}, c.getVibrationPattern());
            assertEquals(Notification.VISIBILITY_PRIVATE, c.getLockscreenVisibility());
        }
        assertNotNull(app.getResources().openRawResource(R.raw.manix_notify));
        nm.createNotificationChannel(new NotificationChannel("social", "old", IMPORTANCE_DEFAULT));
        ManixApp.createChannels(app);
        assertNull(nm.getNotificationChannel("social"));
    }

    @Test
    public void initFirebaseNeedsAWholeConfigAndKeepsARunningApp() {
        assertFalse(ManixApp.initFirebase(app, null));
        assertFalse(ManixApp.initFirebase(app, "{\"appId\":\"1:1:android:1\",\"apiKey\":\"k\"}"));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertTrue(ManixApp.initFirebase(app, CFG));
        assertTrue(ManixApp.initFirebase(app, "{}"));
        assertEquals("p", FirebaseApp.getInstance().getOptions().getProjectId());
    }
}
