/*
 * Robolectric tests of session alarms on the home tab. Before each test one launch fetches the
 * season from FeedServer and the server is then stopped, so later launches read the same cached
 * calendar. The setup also works out sprintStart, the Sprint's start in epoch seconds, from the
 * stored calendar through Nav_HomeFragment_mo.componentTimeToTimestamp. Tests tap the Sprint row
 * and then check the AlarmManager shadow, the "mtimesSprint" store, the row colours in both time
 * tables and the notification a fired alarm posts. The lead time comes from the "alarmoffset"
 * default preference, in minutes.
 */
package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SessionAlarmTest {

    /** Row id of the Sprint, upcoming in the stand-in's round 2 while its qualifying runs. */
    private static final int SPRINT = 5;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Sprint start in seconds since the epoch; RTC_WAKEUP trigger times are this minus the
     * lead, times 1000.
     */
    private long sprintStart;

    /**
     * One launch fetches the season from the stand-in, which is then stopped: every later launch
     * draws from the cached calendar, so the session times stay the same through a test.
     */
    @Before
    public void fetchSeason() throws Exception {
        // The stub feed files are copied into the rule's temporary folder, which the server then
        // serves.
        for (File f : new File("stubs/feed").listFiles((d, name) -> name.endsWith(".txt"))) {
            Files.copy(f.toPath(), folder.getRoot().toPath().resolve(f.getName()));
        }
        FeedServer server = new FeedServer(8765, folder.getRoot().toPath());
        server.start();
        MainActivity activity;
        try {
            activity = Host.launch().get();
            Host.awaitFetch();
        } finally {
            server.stop();
        }
        // The cached calendar with line breaks removed. Rounds are split by "**", so index 2 is
        // round 2, as the check on its first "^^^" field confirms. Within a round, "---" separates
        // the round header from the session list.
        String calendar = app.getSharedPreferences(app.getString(R.string.spname), 0)
                .getString("co1_mo_calendar", "").replaceAll("[\n\r]", "");
        String[] round2 = calendar.split("\\*\\*")[2].split("---");
        assertEquals("2", round2[0].split("\\^\\^\\^")[0]);
        // The Sprint is field SPRINT of the session list: five comma-separated integers, handed in
        // order to componentTimeToTimestamp.
        String[] s = round2[1].split("\\^\\^\\^")[SPRINT].split(",");
        sprintStart = home(activity).componentTimeToTimestamp(Integer.parseInt(s[0]), Integer.parseInt(s[1]),
                Integer.parseInt(s[2]), Integer.parseInt(s[3]), Integer.parseInt(s[4]));
    }

    @Test
    public void tapSetsExactAlarmAtStartMinusLeadAndTapAgainCancelsIt() {
        // A 15-minute lead is 900 s, so the expected trigger is (sprintStart − 900) × 1000 ms,
        // with an exact window and type RTC_WAKEUP.
        setLead("15");
        MainActivity activity = Host.launch().get();
        View row = row(activity, R.id.tabletimes1);
        row.performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals((sprintStart - 900) * 1000, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        SharedPreferences store = store();
        // details joins the third category name, the country and the session name with ": ".
        assertEquals(app.getResources().getStringArray(R.array.category_name)[2] + ": "
                + app.getString(R.string.italy) + ": Sprint", store.getString("details", null));
        // timeid holds the trigger time in seconds as a string, and timeid2 holds the session
        // name.
        assertEquals(String.valueOf(sprintStart - 900), store.getString("timeid", null));
        assertEquals("Sprint", store.getString("timeid2", null));
        // A set alarm turns the session name to colorOptionSet in both tables.
        assertRowColour(activity, R.color.colorOptionSet);

        // A second tap cancels the alarm, empties the whole store and turns the colour back to
        // black90.
        row.performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(store.getAll().isEmpty());
        assertRowColour(activity, R.color.black90);
    }

    @Test
    public void leadChangeInSettingsMovesTheAlarmAndHomeStillShowsItSet() {
        ActivityController<MainActivity> main = Host.launch();
        row(main.get(), R.id.tabletimes1).performClick();
        // With no alarmoffset stored, the alarm fires at sprintStart itself, a lead of 0.
        assertEquals(sprintStart * 1000, onlyAlarm().triggerAtTime);

        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The main activity is paused and stopped before the settings screen is built, as when one
        // activity covers another.
        main.pause().stop();
        ActivityController<SetPreference> settings = Robolectric.buildActivity(SetPreference.class, open).setup();
        ListPreference lead = (ListPreference) settings.get().findPreference("alarmoffset");
        // The listener is called directly, and the value is stored only if it returns true, which
        // is how the framework applies a user's choice. The listener moves the alarm at once.
        if (lead.getOnPreferenceChangeListener().onPreferenceChange(lead, "30")) lead.setValue("30");

        ShadowAlarmManager.ScheduledAlarm moved = onlyAlarm();
        // 30 minutes is 1800 s. The PendingIntent's request code is the new trigger time in
        // seconds as well.
        assertEquals((sprintStart - 1800) * 1000, moved.triggerAtTime);
        assertEquals(String.valueOf(sprintStart - 1800), store().getString("timeid", null));
        assertEquals(sprintStart - 1800, shadowOf(moved.operation).getRequestCode());

        settings.pause().stop().destroy();
        // The result is delivered between restart and resume, which is the order of a return from
        // a screen started for result.
        main.restart();
        shadowOf(main.get()).receiveResult(open, Activity.RESULT_CANCELED, null);
        main.resume();
        Host.idle();
        // The row still shows as set after the return. Tapping the Sprint row in the second table
        // cancels the same alarm.
        assertRowColour(main.get(), R.color.colorOptionSet);
        row(main.get(), R.id.tabletimes2).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void redrawRestoresTheAlarmAndClearsOneStoredForAnotherTime() {
        // The alarm is set with the default lead of 0, so the store holds sprintStart.
        row(Host.launch().get(), R.id.tabletimes1).performClick();

        MainActivity again = Host.launch().get();
        // After a redraw, rowClick[SPRINT] is 2 when the stored alarm matches the current time and
        // 1 when it doesn't. The one alarm is kept.
        assertEquals(2, home(again).rowClick[SPRINT]);
        assertRowColour(again, R.color.colorOptionSet);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // A 5-minute lead makes the expected trigger sprintStart − 300, but the store holds
        // sprintStart. The redraw therefore shows the row unset, empties the store and cancels the
        // alarm.
        setLead("5");
        MainActivity stale = Host.launch().get();
        assertEquals(1, home(stale).rowClick[SPRINT]);
        assertRowColour(stale, R.color.black90);
        assertTrue(store().getAll().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsTheSessionOnTheDefaultChannel() throws Exception {
        row(Host.launch().get(), R.id.tabletimes1).performClick();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The "default" channel does not exist until the alarm fires.
        assertNull(nm.getNotificationChannel("default"));

        // Sending the alarm's PendingIntent stands for the alarm going off, and idling lets its
        // broadcast be handled.
        onlyAlarm().operation.send();
        Host.idle();

        assertNotNull(nm.getNotificationChannel("default"));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("default", posted.get(0).getChannelId());
        // The notification text is the same details string the tap stored.
        assertEquals(store().getString("details", null),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void setLead(String minutes) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarmoffset", minutes).commit();
    }

    private SharedPreferences store() {
        // The store an alarm tap writes to, holding details, timeid and timeid2.
        return app.getSharedPreferences("mtimesSprint", 0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Fails unless exactly one alarm is scheduled.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    private static Nav_HomeFragment_mo home(MainActivity activity) {
        // The cast holds only while the home fragment occupies R.id.container.
        return (Nav_HomeFragment_mo) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View row(MainActivity activity, int table) {
        // The Sprint row has view id SPRINT inside each table, so the same lookup serves both
        // tables.
        return ((TableLayout) activity.findViewById(table)).findViewById(SPRINT);
    }

    private void assertRowColour(MainActivity activity, int colour) {
        for (int table : new int[]{R.id.tabletimes1, R.id.tabletimes2}) {
            // Checks the session1 text colour of the Sprint row in both tables.
            TextView name = row(activity, table).findViewById(R.id.session1);
            assertEquals(ContextCompat.getColor(app, colour), name.getCurrentTextColor());
        }
    }
}
