package bot.tab.manixsocial;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

/**
 * M\u039bNIX application: creates the notification channels and starts Firebase
 * from the stored FCM config.
 */
public class ManixApp extends Application {
    static volatile MainActivity foreground;          // alive only while the Activity is visible
    static final String PREFS = "manix";
    // Suffix on every channel ID so older channels (with their default sound)
    // are replaced by the channels carrying the bundled sound.
    static final String CHANNEL_SUFFIX = "_s21";

    static String chan(String ch) {
        // Null or empty falls back to "social"; "messages" gives "messages_s21", which matches the
        // IDs created in createChannels.
        return (ch == null || ch.isEmpty() ? "social" : ch) + CHANNEL_SUFFIX;
    }

    // android.resource URI of the bundled notification sound.
    static Uri soundUri(Context ctx) {
        return Uri.parse(
                "android.resource://" + ctx.getPackageName() + "/" + R.raw.manix_notify);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels(this);
        // Firebase starts at app launch from the stored config.
        initFirebase(this, null);
    }

    /** One channel per category. Messages and social activity get high importance,
     *  the others default importance. */
    static void createChannels(Context ctx) {
        // Channels exist only from API 26. On older versions, sound and vibration come from each
        // notification instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        String[][] specs = {
            {"messages", "Messages", "Direct messages and story replies"},
            {"social", "Social Activity", "Likes, comments, mentions and followers"},
            {"live", "Live Streams", "When someone you follow goes live (coming with live streaming)"},
            {"creator", "Creator Updates", "Updates from creators you follow"},
        };
        AudioAttributes a = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        for (String[] s : specs) {
            // A channel's sound and importance can't be changed after it is created, so new
            // settings need a new suffixed ID.
            NotificationChannel c = new NotificationChannel(
                    s[0] + CHANNEL_SUFFIX, s[1],
                    s[0].equals("messages") || s[0].equals("social")
                            ? NotificationManager.IMPORTANCE_HIGH
                            : NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription(s[2]);
            c.setShowBadge(true);
            c.enableVibration(true);
            // Pattern in ms: wait 0, vibrate 80, pause 40, vibrate 80. PushService sets the same
            // pattern on each notification.
            c.setVibrationPattern(new long[]{0, 80, 40, 80});
            // App-own sound via the android.resource URI.
            c.setSound(soundUri(ctx), a);
            c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // The new channel is created before the old ID is deleted. A failed delete is ignored
            // so the loop still covers every category.
            nm.createNotificationChannel(c);
            // old channel IDs out (without suffix) so only the new config remains
            try { nm.deleteNotificationChannel(s[0]); } catch (Exception ignore) {}
        }
    }

    /** Starts Firebase from the given FCM config JSON, or from the stored one when null. */
    static synchronized boolean initFirebase(Context ctx, String cfgJson) {
        // Any parse or init failure returns false rather than throwing to the caller.
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A config passed in is stored before the running check, so later launches keep it
            // even when Firebase is already up.
            if (cfgJson == null) cfgJson = p.getString("fcm_cfg", null);
            else p.edit().putString("fcm_cfg", cfgJson).apply();
            // No config was passed and none is stored, so there is nothing to start.
            if (cfgJson == null) return false;
            // Initializing the default app a second time throws. A running instance keeps the
            // options it started with.
            if (!FirebaseApp.getApps(ctx).isEmpty()) return true; // already running
            // A missing key makes getString throw, which returns false.
            JSONObject c = new JSONObject(cfgJson);
            FirebaseApp.initializeApp(ctx, new FirebaseOptions.Builder()
                    .setApplicationId(c.getString("appId"))
                    .setApiKey(c.getString("apiKey"))
                    .setProjectId(c.getString("projectId"))
                    .setGcmSenderId(c.getString("senderId"))
                    .build());
            return true;
        } catch (Exception e) { return false; }
    }
}
