/*
 * Handles FCM token refreshes and incoming data messages for the app. A new token is stored with a
 * pending flag and, if MainActivity is visible, handed to it together with the previous token. A
 * data message is dropped when empty or addressed to another signed-in account. Otherwise missing
 * fields get defaults, and it becomes an in-app banner while the activity is visible, or a
 * notification whose tap opens MainActivity at HOME plus the message url.
 */
package bot.tab.manixsocial;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM data messages and shows them as notifications, or as an
 * in-app banner while the activity is visible.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences p = getSharedPreferences(ManixApp.PREFS, MODE_PRIVATE);
        // The old token is read before the overwrite so the activity can receive both the new and
        // the previous value.
        String old = p.getString("fcm_token", null);
        p.edit().putString("fcm_token", token).putBoolean("token_pending", true).apply();
        MainActivity a = ManixApp.foreground;
        if (a != null) a.deliverToken(token, old);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d == null || d.isEmpty()) return; // only data messages are handled

        String uid = d.get("uid");
        String myUid = getSharedPreferences(ManixApp.PREFS, MODE_PRIVATE).getString("uid", null);
        // Filtering only applies when both ids are known, so messages without a uid, or arriving
        // before a uid is stored, are still shown.
        if (uid != null && myUid != null && !uid.equals(myUid)) return; // message for another account

        String title = d.containsKey("title") ? d.get("title") : "M\u039bNIX";
        String body = d.containsKey("body") ? d.get("body") : "";
        String url = d.containsKey("url") ? d.get("url") : "/notifications";
        // Falls back to the "id" value; with neither key present the tag is null.
        String tag = d.get(d.containsKey("tag") ? "tag" : "id");
        String ch = d.containsKey("channel") ? d.get("channel") : "social";
        // A missing channel gives "social_s21"; an empty value also maps to the social channel,
        // though ch itself stays empty.
        String channel = ManixApp.chan(ch);
        int badge = 0;
        // A missing or non-numeric badge makes parseInt throw, leaving 0.
        try { badge = Integer.parseInt(d.get("badge")); } catch (Exception ignore) {}

        MainActivity a = ManixApp.foreground;
        // While visible, only the banner appears, with no system notification, sound or vibration.
        if (a != null) {
            a.inAppBanner(title, body, url);
            return;
        }

        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(MainActivity.HOME + url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the tag, or the url if there is no tag, so different
        // notifications keep separate PendingIntents.
        PendingIntent pi = PendingIntent.getActivity(
                this, (tag != null ? tag : url).hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setNumber(badge)
                // high priority, content hidden on the lock screen
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(ch.equals("messages") ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(this, channel)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("M\u039bNIX")
                        .setContentText(ch.equals("messages") ? "New message" : "New notification")
                        .build())
                .setColor(0xFF8B5CF6)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSilent("true".equals(d.get("silent")));
        // App-own sound, set explicitly unless the message is silent.
        if (!"true".equals(d.get("silent"))) b.setSound(ManixApp.soundUri(this));
        if (!"false".equals(d.get("vibrate"))) {
            b.setVibrate(new long[]{0, 80, 40, 80});
        }
        try {
            // The id is always 1, so a notification replaces an earlier one with the same tag, and
            // all untagged ones replace each other.
            NotificationManagerCompat.from(this).notify(tag, 1, b.build());
        } catch (SecurityException ignore) {}
    }
}
