/*
 * Schedules a repeating wake-up broadcast to ServerChecker whenever this receiver is triggered,
 * first clearing any earlier schedule made with the same PendingIntent.
 */
package id.valbetec.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent checkServer = new Intent(context, ServerChecker.class);
        PendingIntent alarmIntent;
        // Android 12 and later require every PendingIntent to state its mutability, so
        // FLAG_IMMUTABLE is added there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            alarmIntent = PendingIntent.getBroadcast(context, 111, checkServer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, 111, checkServer, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Cancelling first removes any alarm already set with an equal PendingIntent (same request
        // code 111 and target), leaving one schedule.
        alarmManager.cancel(alarmIntent);
        // Repeat the server check every 20 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1200000L, 1200000L, alarmIntent);
    }

}
