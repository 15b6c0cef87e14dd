/*
 * Handles the alarm's broadcast by checking the server for a new notification off the main thread.
 * It requests the newest notifications using the stored unique_id and compares the first one's
 * notif_id with last_notif_id. For a new item it posts a system notification that opens
 * MainActivity with the article's fields, stores the id, and then shows HomeFragment's badge on
 * the main thread.
 */
package id.valbetec.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.NotificationCompat;

import id.valbetec.android.MainActivity;
import id.valbetec.android.R;
import id.valbetec.android.fragment.HomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fired by the alarm that BootUpReceiver sets. Reads the newest notification from the server and,
 * when it is not the one shown last, posts it as a system notification that opens the article.
 */
public class ServerChecker extends BroadcastReceiver {

    /**
     * Shared by the channel created in notify and by every notification posted to it.
     */
    static final String CHANNEL_ID = "news";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the network call can run
        // on a pool thread. finish sits in finally so it runs even when check throws.
        final PendingResult result = goAsync();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    check(context.getApplicationContext());
                } finally {
                    result.finish();
                }
            }
        });
    }

    private void check(Context context) {
        // Used here only for its preferences.
        GlobalTask gt = new GlobalTask(context, null, null);
        JSONObject json = new HttpGetHandler().makeServiceCall(GlobalTask.getDomain()
                + "get_request.php?notification=&unique_id=" + gt.getCookie("unique_id") + "&last_id=");
        JSONArray data = json == null ? null : json.optJSONArray("data");
        // No answer, a body without a "data" array, or an empty array ends the check with nothing
        // posted.
        if (data == null || data.length() == 0) {
            return;
        }
        JSONObject item = data.optJSONObject(0);
        String notifId = item.optString("notif_id");
        // An id equal to the last one shown posts nothing, so each notification appears once
        // across checks.
        if (notifId.equals(gt.getCookie("last_notif_id"))) {
            return;
        }
        notify(context, item);
        // Stored only after notify returns, so if posting throws, the same item is tried again on
        // the next check.
        gt.setCookie("last_notif_id", notifId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // notifAmount is null until a HomeFragment view has set it. The change is posted
                // to the main looper because views may only be touched there.
                if (HomeFragment.notifAmount != null) {
                    HomeFragment.notifAmount.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void notify(Context context, JSONObject item) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating the same channel on every notification
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Berita",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // No action: MainActivity reads the extras of such an intent as the article to open.
        Intent open = new Intent(context, MainActivity.class);
        // SINGLE_TOP hands the intent to a MainActivity already on top instead of starting a
        // second one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (String key : new String[]{"content_id", "category_name", "category_id", "content_title",
                "content_date", "content_image"}) {
            // optString gives "" for a missing key, so all six extras are always present.
            open.putExtra(key, item.optString(key));
        }
        // notif_id serves as both the request code and the notification id, so items with
        // different ids keep separate PendingIntents and entries. With FLAG_UPDATE_CURRENT, a
        // repeated id replaces the earlier extras.
        int id = item.optInt("notif_id");
        PendingIntent pending = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = item.optString("content_title");
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }
}
