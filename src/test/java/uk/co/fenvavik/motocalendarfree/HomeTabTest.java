package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /** The next season's opener, far ahead and with times not confirmed yet. */
    private static final String OPENER = String.join("\n", "round 2 pt portugal portimao", "shift +200d", "tbc 1",
            "laps 25 12", "km 4.592", "corners 15 6 9", "fp1 0 45", "pr +4h 60", "fp2 +1d 45", "qua +1d1h 30",
            "spr +1d5h 25", "wup +2d 10", "rac +2d4h 45", "m3qua +1d2h 30");

    /** A round for the cache in May of a given year, at fixed clock times. */
    private static final String CACHED_ROUND = "%1$d^^^%2$s^^^0^^^s---11"
            + "^^^%3$d,4,13,23,5,fp1,1,45^^^%3$d,4,14,10,30,pr,2,60^^^%3$d,4,15,8,0,fp2,3,45^^^%3$d,4,15,11,0,qua,4,30"
            + "^^^%3$d,4,15,12,5,spr,5,25^^^%3$d,4,16,7,0,wup,6,10^^^%3$d,4,16,12,0,rac,7,45^^^%3$d,4,15,9,45,m3qua,8,30"
            + "^^^%3$d,4,15,10,40,m2qua,9,30^^^%3$d,4,16,9,0,m3rac,10,40^^^%3$d,4,16,10,15,m2rac,11,40"
            + "---2^^^2,4,14,01,05^^^2,4,14,12,30^^^3,4,15,10,00^^^3,4,15,13,00^^^3,4,15,14,05^^^4,4,16,09,00"
            + "^^^4,4,16,14,00^^^3,4,15,11,45^^^3,4,15,12,40^^^4,4,16,11,00^^^4,4,16,12,15"
            + "---mugello^^^23^^^11^^^5.245^^^15*6*9^^^-^^^-^^^0^^^-^^^0----";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path data;
    private FeedServer server;
    private TimeZone zone;

    /** Device time zone: one hour ahead of GMT all year. */
    @Before
    public void copyFeedDataAndSetTimeZone() throws IOException {
        data = tmp.getRoot().toPath();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/feed"), "*.txt")) {
            for (Path f : files) Files.copy(f, data.resolve(f.getFileName()));
        }
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Lagos"));
    }

    @After
    public void stopFeedAndRestoreTimeZone() {
        if (server != null) server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void fetchRedrawsHomeTabAndANewLaunchShowsEditedData() throws Exception {
        serve();
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();

        assertEquals("CURRENT SESSION", text(activity, R.id.pp0));
        assertEquals("R2", text(activity, R.id.pp1a));
        assertEquals(" Italy ", text(activity, R.id.pp1));
        assertEquals("Qualifying", text(activity, R.id.pp2));
        assertEquals("Mugello Circuit", text(activity, R.id.hc_name));
        assertNotNull(((ImageView) activity.findViewById(R.id.home_photo)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.track_map)).getDrawable());
        assertEquals("21\u00B0C", text(activity, R.id.weather_temp0));
        assertEquals("55%", text(activity, R.id.weather_text3));
        assertEquals("3m/s", text(activity, R.id.weather_text4));
        assertEquals("Welcome to the new season. Session times are shown in your time zone and in track time.",
                text(activity, R.id.message1));
        View update = activity.findViewById(R.id.messageUpdateBox);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.storeurl), store.getDataString());

        write("message.txt", "1.1", "Sprint moved to Saturday evening.");
        activity = Host.launch().get();
        Host.awaitFetch();
        assertEquals("Sprint moved to Saturday evening.", text(activity, R.id.message1));

        // A calendar naming a country this version has no texts for fails to draw: the stored
        // calendar stays, and the next start shows it.
        Path calendar = data.resolve("calendar.txt");
        Files.write(calendar, Files.readString(calendar).replace("italy", "atlantis").getBytes(StandardCharsets.UTF_8));
        Host.launch();
        Host.awaitFetch();
        activity = Host.launch().get();
        assertEquals(" Italy ", text(activity, R.id.pp1));
    }

    @Test
    public void nextSessionCountsDownWhenNothingIsLive() throws Exception {
        calendar("fp1 -1d 45", "pr +2h 60", "fp2 +1d 45", "qua +1d1h 30", "spr +1d3h 25", "wup +2d 10", "rac +2d2h 45");
        serve();
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();

        assertEquals("UPCOMING SESSION", text(activity, R.id.pp0));
        assertEquals("R1", text(activity, R.id.pp1a));
        assertEquals("Practice", text(activity, R.id.pp2));
        assertEquals(View.GONE, activity.findViewById(R.id.progressCorner).getVisibility());
        long left = countdownSeconds(activity);
        assertTrue(String.valueOf(left), left > 115 * 60 - 120 && left <= 120 * 60 + 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(left - 30, countdownSeconds(activity));

        // Without a first practice, the next session is still named by its own number.
        calendar("pr +2h 60", "fp2 +1d 45", "qua +1d1h 30", "spr +1d3h 25", "wup +2d 10", "rac +2d2h 45");
        activity = Host.launch().get();
        Host.awaitFetch();
        assertEquals("Practice", text(activity, R.id.pp2));
    }

    @Test
    public void allRoundsOverShowsTheOpenerAsR1WithTbcTimesAlsoFromTheCache() throws Exception {
        calendar("fp1 -3d 45", "pr -3d2h 60", "fp2 -2d 45", "qua -2d1h 30", "spr -2d3h 25", "wup -1d 10", "rac -1d2h 45");
        serve();
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        assertOpenerWithTbcTimes(activity);

        Files.delete(data.resolve("calendar.txt"));
        activity = Host.launch().get();
        Host.awaitFetch();
        assertOpenerWithTbcTimes(activity);

        cacheCalendar(2001);
        activity = Host.launch().get();
        assertEquals("UPCOMING SEASON", text(activity, R.id.pp0));
        assertEquals("R1", text(activity, R.id.pp1a));
        assertEquals(" Portugal ", text(activity, R.id.pp1));
    }

    private void assertOpenerWithTbcTimes(MainActivity activity) {
        assertEquals("UPCOMING SEASON", text(activity, R.id.pp0));
        assertEquals("R1", text(activity, R.id.pp1a));
        assertEquals(" Portugal ", text(activity, R.id.pp1));
        assertEquals("Free Practice 1", text(activity, R.id.pp2));
        assertTrue(text(activity, R.id.countdownText).matches("(200|199)D : .*"));
        Map<String, String> times = times(activity, R.id.tabletimes1);
        assertEquals("TBC", times.get("Free Practice 1"));
        assertEquals("TBC", times.get("Race (25 Laps)"));
        assertEquals("TBC", times(activity, R.id.tabletimes2).get("Qualifying"));
    }

    @Test
    public void liveSessionTimerCountsDownButUpForTheRaceAndTheSprint() throws Exception {
        calendar("fp1 -2d 45", "pr -1d 60", "fp2 -3h 45", "qua -10 30", "spr +4h 25", "wup +1d 10", "rac +1d2h 45");
        serve();
        MainActivity activity = liveAfterTenSeconds("Qualifying");
        long left = progressSeconds(activity);
        assertTrue(String.valueOf(left), left > 15 * 60 - 120 && left <= 20 * 60 + 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(left - 10, progressSeconds(activity));
        assertEquals("00D : 00H : 00M : 00S", text(activity, R.id.countdownText));

        calendar("fp1 -2d 45", "pr -1d 60", "fp2 -4h 45", "qua -3h 30", "spr -10 25", "wup +1d 10", "rac +1d2h 45");
        activity = liveAfterTenSeconds("Sprint");
        long gone = progressSeconds(activity);
        assertTrue(String.valueOf(gone), gone >= 10 * 60 - 120 && gone < 15 * 60 + 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(gone + 10, progressSeconds(activity));

        calendar("fp1 -2d 45", "pr -1d 60", "fp2 -1d1h 45", "qua -1d2h 30", "spr -1d3h 25", "wup -3h 10", "rac -10 45");
        activity = liveAfterTenSeconds("Race");
        gone = progressSeconds(activity);
        assertTrue(String.valueOf(gone), gone >= 10 * 60 - 120 && gone < 15 * 60 + 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(gone + 10, progressSeconds(activity));
    }

    private MainActivity liveAfterTenSeconds(String session) throws Exception {
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        assertEquals("CURRENT SESSION", text(activity, R.id.pp0));
        assertEquals(session, text(activity, R.id.pp2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressCorner).getVisibility());
        return activity;
    }

    @Test
    public void sessionTablesFollowTheTimeFormatAndExtraSessionSettings() throws Exception {
        cacheCalendar(nextYear());
        serveFailing();
        MainActivity activity = Host.launch().get();
        assertEquals("UPCOMING SESSION", text(activity, R.id.pp0));
        assertEquals(" Italy ", text(activity, R.id.pp1));
        Map<String, String> yours = times(activity, R.id.tabletimes1);
        Map<String, String> track = times(activity, R.id.tabletimes2);
        assertEquals("00:05 - 00:50", yours.get("Free Practice 1"));
        assertEquals("11:30 - 12:30", yours.get("Practice"));
        assertEquals("13:05", yours.get("Sprint (11 Laps)"));
        assertEquals("01:05 - 01:50", track.get("Free Practice 1"));
        assertEquals("12:30 - 13:30", track.get("Practice"));
        assertFalse(yours.containsKey("Moto3 Qualifying"));
        assertFalse(track.containsKey("Moto3 Qualifying"));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("timeformat", "12_hour").putBoolean("checkbox2", true).commit();
        activity = Host.launch().get();
        yours = times(activity, R.id.tabletimes1);
        track = times(activity, R.id.tabletimes2);
        assertEquals("12:05 - 12:50 AM", yours.get("Free Practice 1"));
        assertEquals("11:30 AM - 12:30 PM", yours.get("Practice"));
        assertEquals("12:00 - 12:30 PM", yours.get("Qualifying"));
        assertEquals("1:05 PM", yours.get("Sprint (11 Laps)"));
        assertEquals("1:05 - 1:50 AM", track.get("Free Practice 1"));
        assertEquals("12:30 - 1:30 PM", track.get("Practice"));
        assertEquals("2:05 PM", track.get("Sprint (11 Laps)"));
        assertEquals("10:45 - 11:15 AM", yours.get("Moto3 Qualifying"));
        assertEquals("11:40 AM - 12:10 PM", yours.get("Moto2 Qualifying"));
        assertEquals("10:00 AM", yours.get("Moto3 Race"));
        assertEquals("12:40 - 1:10 PM", track.get("Moto2 Qualifying"));
    }

    @Test
    public void radioShowsEitherTableInfoTogglesAndMapLinkOpensTheCircuit() throws Exception {
        cacheCalendar(nextYear());
        serveFailing();
        MainActivity activity = Host.launch().get();
        View yours = activity.findViewById(R.id.tabletimes1);
        View track = activity.findViewById(R.id.tabletimes2);
        assertEquals(View.VISIBLE, yours.getVisibility());
        assertEquals(View.GONE, track.getVisibility());
        activity.findViewById(R.id.radio_tt).performClick();
        assertEquals(View.GONE, yours.getVisibility());
        assertEquals(View.VISIBLE, track.getVisibility());
        activity.findViewById(R.id.radio_yt).performClick();
        assertEquals(View.VISIBLE, yours.getVisibility());
        assertEquals(View.GONE, track.getVisibility());

        View info = activity.findViewById(R.id.tableinfo3);
        activity.findViewById(R.id.info_button_wrap).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        activity.findViewById(R.id.info_button_wrap).performClick();
        assertEquals(View.GONE, info.getVisibility());

        activity.findViewById(R.id.maplink).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/search/?api=1&query=Mugello+Circuit+Italy&query_place_id=pid_mugello",
                map.getDataString());
    }

    @Test
    public void weatherIsMatchedOnTheImageKeyAndUpdateBoxNeedsANewerVersion() throws Exception {
        write("weather.txt", "lemans*16*1*70*5*18*9*x*x*cloudy^^6*partly*19*10^^0*clear*21*11^^5*cloudy*17*9",
                "||mugello*21*00x*55*3*24*14*x*x*rain^^6*rain*19*12^^0*storm*18*11^^5*clear*24*14");
        write("message.txt", "1.0", "No update, just news.");
        serve();
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();

        assertEquals("CURRENT SESSION", text(activity, R.id.pp0));
        assertEquals(View.GONE, activity.findViewById(R.id.weather_temp0).getVisibility());
        assertEquals("-", text(activity, R.id.weather_text3));
        assertEquals("24\u00B0 14\u00B0", text(activity, R.id.weather_temp_d0));
        assertEquals(View.GONE, activity.findViewById(R.id.messageUpdateBox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageBox).getVisibility());
        assertEquals("No update, just news.", text(activity, R.id.message1));

        // Cached weather of another round alone, without a second set: that set is shown.
        Files.delete(data.resolve("calendar.txt"));
        store().edit().putString("co1_mo_weather2", "lemans*16*1*70*5*18*9*x*x*cloudy^^6*partly*19*10^^0*clear*21*11^^5*cloudy*17*9").commit();
        activity = Host.launch().get();
        assertEquals("16\u00B0C", text(activity, R.id.weather_temp0));
    }

    private void serve() throws IOException {
        server = new FeedServer(8765, data);
        server.start();
    }

    /** Without its calendar file the stand-in answers 500, and the app keeps what it stored. */
    private void serveFailing() throws Exception {
        Files.delete(data.resolve("calendar.txt"));
        serve();
    }

    private void write(String name, String... lines) throws IOException {
        Files.write(data.resolve(name), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Round 1 at Mugello with these sessions (offsets from the request), then the opener. */
    private void calendar(String... sessions) throws IOException {
        write("calendar.txt", "round 1 it italy mugello", "trackgmt +2", "laps 23 11", "km 5.245", "corners 15 6 9",
                String.join("\n", sessions), OPENER);
    }

    /** Round 1 at Mugello in May of the given year, then the opener at Portimao a year later. */
    private static void cacheCalendar(int year) {
        String calendar = "x---1**" + String.format(Locale.ROOT, CACHED_ROUND, 1, "it^^^italy", year)
                + "**" + String.format(Locale.ROOT, CACHED_ROUND, 2, "pt^^^portugal", year + 1);
        store().edit().putString("co1_mo_calendar", calendar).commit();
    }

    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.spname), 0);
    }

    private static int nextYear() {
        return LocalDate.now(ZoneOffset.UTC).getYear() + 1;
    }

    /** Session label (with the class word of extra sessions) to its time text, for one table. */
    private static Map<String, String> times(MainActivity activity, int table) {
        Map<String, String> out = new LinkedHashMap<>();
        ViewGroup rows = activity.findViewById(table);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.session1);
            if (name == null) continue;
            TextView kind = rows.getChildAt(i).findViewById(R.id.session1a);
            out.put((kind == null ? "" : kind.getText().toString()) + name.getText(),
                    ((TextView) rows.getChildAt(i).findViewById(R.id.session2)).getText().toString());
        }
        return out;
    }

    private static long countdownSeconds(MainActivity activity) {
        String[] f = text(activity, R.id.countdownText).split("[DHMS] : |S");
        return ((Long.parseLong(f[0]) * 24 + Long.parseLong(f[1])) * 60 + Long.parseLong(f[2])) * 60 + Long.parseLong(f[3]);
    }

    private static long progressSeconds(MainActivity activity) {
        long seconds = 0;
        for (String part : text(activity, R.id.progressText).split(":")) seconds = seconds * 60 + Long.parseLong(part);
        return seconds;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
