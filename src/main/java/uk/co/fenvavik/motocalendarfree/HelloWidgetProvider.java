/*
 * Drives a home-screen widget that shows one image, chosen from the class data in resources, and
 * opens MainActivity when tapped. All the work is in onReceive, which overrides the base dispatch
 * without calling super, so the empty lifecycle callbacks are never reached through it. The update
 * broadcast schedules an hourly repeating broadcast of UPDATE_TIME_FILTER, and the disabled
 * broadcast cancels it. After any broadcast the class arrays are scanned, the image for the first
 * class whose chosen session has not yet finished is set, and the same views go to every placed
 * instance.
 */
package uk.co.fenvavik.motocalendarfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HelloWidgetProvider extends AppWidgetProvider {
    /**
     * Action of the hourly alarm broadcast; the update and disabled branches build identical
     * intents with request code 0, so the cancel matches the scheduled alarm.
     */
    static final String UPDATE_TIME_FILTER = "uk.co.fenvavik.motocalendarfree.UPDATE";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        final int N = appWidgetIds.length;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hellowidget_layout);

        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            Intent i = new Intent(UPDATE_TIME_FILTER);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            // first update at the start of the current hour, then every hour
            long timeInMillis = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeInMillis);
            // Keeps the current hour, zeroes the minute and sets the second to 1, so the first
            // trigger is one second past the start of this hour, which is normally already past;
            // AlarmManager then fires it at once and repeats each hour.
            c.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 1);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pi);

        }
        // CHECK TO SEE WHAT THIS INTENT IS:
        else if (intent.getAction().equals(UPDATE_TIME_FILTER)) {

            for (int i = 0; i < N; i++) {
            }
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
            Intent i = new Intent(UPDATE_TIME_FILTER);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        }

        long unixTime = System.currentTimeMillis() / 1000L;

        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.gps);
        int xmax = Integer.parseInt(res.getString(R.string.nogps));
        String[] detail1 = {};
        String theclass = "qa";
        String foundy = "0";
        String foundy2 = "0";
        for (int i = 0; i < xmax; i++) {
            int resIds = res.getIdentifier(classes[i], "array", context.getPackageName());
            detail1 = res.getStringArray(resIds);
            // Index 31 holds the session count, and sessions sit at indices 8 to 7 plus that
            // count; with 3 sessions they are 8, 9 and 10, and the fallback k0 is the last one,
            // index 10.
            int sessionct = Integer.parseInt(detail1[31]);

            String[] k0 = detail1[7 + sessionct].split(",");
            // use the race session if there is one
            for (int j1 = 8; j1 <= 7 + sessionct; j1++) {
                String[] k1 = detail1[j1].split(",");
                // Field 5 tags the session kind; a later race session overrides an earlier one.
                if (k1[5].equals("rac")) {
                    k0 = detail1[j1].split(",");
                }
            }
            // FIND THE MOST IMMINENT
            int starttime = componentTimeToTimestamp(Integer.parseInt(k0[0]), Integer.parseInt(k0[1]), Integer.parseInt(k0[2]),
                    Integer.parseInt(k0[3]), Integer.parseInt(k0[4]));
            // Fields 0 to 4 are passed as year, month, day, hour and minute, and field 7 is a
            // length in minutes, so a value of 90 adds 5400 seconds.
            int finishtime = starttime + Integer.parseInt(k0[7]) * 60;
            // Once foundy is "1" this never matches again, so the first class in array order with
            // an unfinished session wins and later classes only reset foundy2.
            if (unixTime < finishtime && foundy2.equals("0") && foundy.equals("0")) {
                foundy2 = "1";
                theclass = detail1[2];
                foundy = "1";
            } else
                foundy2 = "0";
        }

        int erroy = context.getResources().getIdentifier("f_xx", "drawable", context.getPackageName());

        // The drawable is named "f_" plus field 2 of the winning class, or f_xx when no class
        // qualified.
        views.setImageViewResource(R.id.tester2, foundy.equals("1") ? context.getResources().getIdentifier("f_" + theclass, "drawable", context.getPackageName()) : erroy);

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // MAKE THE APP LAUNCH ON TOUCH
            Intent launchy = new Intent(context, MainActivity.class);
            PendingIntent oppi = PendingIntent.getActivity(context, 0, launchy, 0);
            views.setOnClickPendingIntent(R.id.widget_layout, oppi);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

    private String getTime() {
        Calendar c = Calendar.getInstance();
        return "Time=" + c.get(Calendar.HOUR_OF_DAY) + ":"
                + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
    }

    /**
     * Builds the time in GMT and zeroes seconds and milliseconds, so the result is a whole minute
     * in Unix seconds; month goes straight into Calendar.MONTH, which counts from 0.
     */
    int componentTimeToTimestamp(int year, int month, int day, int hour, int minute) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000L);
    }
}
