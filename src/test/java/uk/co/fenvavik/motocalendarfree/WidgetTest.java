/*
 * Robolectric tests for the home-screen widget: they place two widget instances through the shadow
 * AppWidgetManager, send update, alarm and disable broadcasts to the app's own package, and idle
 * the host. Each instance's flag drawable is then compared with a flag worked out separately from
 * the season resources. The first test also checks the hourly alarm, the click-through to
 * MainActivity and that disabling the widget clears the alarm.
 */
package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test reads its shadows from these fields.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));

    @Test
    public void placedWidgetShowsNextRoundFlagUpdatesHourlyAndOpensTheApp() {
        int[] ids = widgets.createWidgets(HelloWidgetProvider.class, R.layout.hellowidget_layout, 2);

        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()));
        Host.idle();
        for (int id : ids) {
            assertEquals(expectedFlag(), flagOf(id));
        }
        ShadowAlarmManager.ScheduledAlarm hourly = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, hourly.getType());
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        assertEquals(60 * 60 * 1000, hourly.getIntervalMs());
        // The alarm must fire the provider's own action so that the redraw path tested below runs.
        assertEquals(HelloWidgetProvider.UPDATE_TIME_FILTER, shadowOf(hourly.operation).getSavedIntent().getAction());

        // Clicking the second instance shows the click intent is set on more than the first
        // widget.
        widgets.getViewFor(ids[1]).findViewById(R.id.widget_layout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setPackage(app.getPackageName()));
        Host.idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void updateAlarmRedrawsEveryInstance() {
        int[] ids = widgets.createWidgets(HelloWidgetProvider.class, R.layout.hellowidget_layout, 2);
        app.sendBroadcast(new Intent(HelloWidgetProvider.UPDATE_TIME_FILTER).setPackage(app.getPackageName()));
        Host.idle();
        for (int id : ids) {
            assertEquals(expectedFlag(), flagOf(id));
        }
    }

    private int flagOf(int widgetId) {
        View view = widgets.getViewFor(widgetId);
        // Comparing the resource id the drawable was created from avoids comparing bitmaps.
        return shadowOf(((ImageView) view.findViewById(R.id.tester2)).getDrawable()).getCreatedFromResId();
    }

    /** The flag of the first round in R.array.gps whose race has not finished, else f_xx. */
    private int expectedFlag() {
        Resources res = app.getResources();
        String[] rounds = res.getStringArray(R.array.gps);
        for (int i = 0; i < Integer.parseInt(res.getString(R.string.nogps)); i++) {
            String[] round = res.getStringArray(res.getIdentifier(rounds[i], "array", app.getPackageName()));
            String[] race = null;
            // Session entries start at index 8, and round[31] gives their count; a later "rac"
            // entry replaces an earlier one.
            for (int s = 8; s < 8 + Integer.parseInt(round[31]); s++) {
                if (round[s].split(",")[5].equals("rac")) race = round[s].split(",");
            }
            long end = new HelloWidgetProvider().componentTimeToTimestamp(Integer.parseInt(race[0]), Integer.parseInt(race[1]),
                    Integer.parseInt(race[2]), Integer.parseInt(race[3]), Integer.parseInt(race[4])) + Integer.parseInt(race[7]) * 60L;
            // Both sides are unix seconds, so a round counts as next until its race has finished.
            if (System.currentTimeMillis() / 1000 < end) {
                return res.getIdentifier("f_" + round[2], "drawable", app.getPackageName());
            }
        }
        // When every race is over, the expected flag falls back to f_xx.
        return res.getIdentifier("f_xx", "drawable", app.getPackageName());
    }
}
