package uk.co.fenvavik.motocalendarfree;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Receives the session alarms that the home tab sets and shows the session text ("sessionname")
 * as a notification on the "default" channel, creating that channel as SetPreference does when it
 * is missing.
 */
public class TimeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("default") == null) {
            NotificationChannel mChannel = new NotificationChannel("default", "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            nm.createNotificationChannel(mChannel);
        }

        String sessionname = intent.getStringExtra("sessionname");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.drawable.alarm_on)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(sessionname)
                .setAutoCancel(true);
        // One notification per session, so a second alarm does not hide the first.
        nm.notify(String.valueOf(intent.getStringExtra("timeid2")).hashCode(), builder.build());
    }
}
