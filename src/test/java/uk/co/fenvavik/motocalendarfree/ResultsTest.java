/*
 * Robolectric tests of the Results_mo screen. One test runs MainActivity against a FeedServer
 * serving the stub feed files, follows the tap on the circuit header into Results_mo, and checks
 * the seven extras it passes. The other tests store the stub results.txt under co1_mo_results and
 * start Results_mo directly through open, with chosen extras. Tables are read through rows, which
 * flattens each table row into its visible texts joined by "|", so assertions compare whole rows
 * as strings.
 */
package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * Second-table data, placed after the circuit name in whichcircuit. It has three
     * "**"-separated blocks, with entries split by "__" and fields by "^". The output rows trace
     * the first block to the qualifying table ("F. Rider_Team Six^2^3^1:41.350^p" shows as " 2|
     * 3*|...|   1:41.350") and the third to the race table, including its fastest-lap entry.
     */
    private static final String TABLE2 = "p^^^1^^^0,0^^^x__E. Rider_Team Five^1^0^1:41.200^0__F. Rider_Team Six^2^3^1:41.350^p"
            + "**0^^^0^^^0^^^0**0^^^1^^^0,0^^^F. Rider_Team Six^1:42.010^Lap 3__E. Rider_Team Five^1^38:20.500^25__F. Rider_Team Six^2^+0.800^20";
    /**
     * Three "**"-separated blocks made only of zero fields, passed when a test needs no
     * second-table rows.
     */
    private static final String NONE = "0^^^0^^^0^^^0**0^^^0^^^0^^^0**0^^^0^^^0^^^0";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tappingTheCircuitHeaderOpensTheShownRoundsResults() throws Exception {
        Path data = folder.getRoot().toPath();
        for (File f : new File("stubs/feed").listFiles((dir, name) -> name.endsWith(".txt"))) {
            Files.copy(f.toPath(), data.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Round 1's race is still to come, so the home tab shows round 1, which has results.
        Path calendar = data.resolve("calendar.txt");
        // Only the copy in the temporary folder is changed; stubs/feed keeps its text.
        Files.write(calendar, new String(Files.readAllBytes(calendar), StandardCharsets.UTF_8)
                .replace("shift -14d", "shift -1d").getBytes(StandardCharsets.UTF_8));
        // The server starts after the edit, so the first fetch serves the changed calendar. It is
        // stopped in finally, so port 8765 is freed even when an assertion fails.
        FeedServer server = new FeedServer(8765, data);
        server.start();
        try {
            MainActivity home = Host.launch().get();
            Host.awaitFetch();
            // The session2 texts of rows 4 and 7 of tabletimes1 are read from the screen, and the
            // extras are compared against them, so the test holds whatever times the calendar
            // yields.
            TableLayout times = home.findViewById(R.id.tabletimes1);
            String qualifying = ((TextView) times.findViewById(4).findViewById(R.id.session2)).getText().toString();
            String race = ((TextView) times.findViewById(7).findViewById(R.id.session2)).getText().toString();

            home.findViewById(R.id.hc_name).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(Results_mo.class.getName(), started.getComponent().getClassName());
            assertEquals("1", started.getStringExtra("whichresults"));
            // The "block4 " line of calendar.txt without its 7-character prefix. whichcircuit is
            // the circuit name, then "^_^", then that text with each "~~" turned into "**".
            String block4 = Files.readAllLines(calendar).stream().filter(l -> l.startsWith("block4 ")).findFirst().get().substring(7);
            assertEquals("Jerez Circuit^_^" + block4.replace("~~", "**"), started.getStringExtra("whichcircuit"));
            // whichtimeq carries only the part of the qualifying text before " - ", while
            // whichtimef carries the race text whole.
            assertEquals(qualifying.split(" - ")[0], started.getStringExtra("whichtimeq"));
            assertEquals(race, started.getStringExtra("whichtimef"));
            assertEquals("0", started.getStringExtra("whichtbc"));
            assertEquals("jerez^^^25^^^12^^^4.423^^^13*5*8^^^A. Rider (last year)^^^1:37.5, B. Rider^^^0^^^Moto2 - Spain^^^0",
                    started.getStringExtra("whichdetails"));
            assertEquals("Jerez+Circuit+Spain^_^pid_jerez^_^Jerez Circuit^_^Jerez de la Frontera^_^First race: 1987^_^Lap record: 1:37.5",
                    started.getStringExtra("whichmap"));

            // Building Results_mo from the intent the tap produced tests both ends of the hand-off
            // together.
            Results_mo results = Robolectric.buildActivity(Results_mo.class, started).setup().get();
            assertEquals("Jerez Circuit", text(results, R.id.ahc_name));
            // The winner view shows the name without the " (last year)" suffix that whichdetails
            // carries.
            assertEquals("A. Rider", text(results, R.id.ahc_winner));
            assertEquals("1:37.5, B. Rider", text(results, R.id.ahc_record));
            List<String> rows = rows(results, R.id.table_qualifying1);
            assertEquals("Round 1 - Spain", rows.get(0));
            // The lap count comes from the second details field: 25 here, and 23 for the details
            // open builds.
            assertEquals("Race (25 Laps)|Start: " + race, rows.get(1));
            // A race row reads position, grid, rider, team, then time and points in one text.
            assertEquals(" 1| 1 |A. Rider|Team One|41:10.200 25", rows.get(2));
            assertTrue(rows.contains("Fastest Lap: Lap 4, B. Rider 1:38.950"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void sessionsShowResultsAMessageOrAPlaceholder() throws Exception {
        storeStandInResults();
        List<String> rows = rows(open("1", "0", "-", NONE), R.id.table_qualifying1);
        // Race grid: the qualifying grid when set (penalty), else the qualifying position.
        assertTrue(rows.contains(" 2| 3 |C. Rider|Team Three|+1.500 20"));
        assertTrue(rows.contains(" 4| 4 |D. Rider|Team Four|+9.800 13"));
        assertTrue(rows.contains("Sprint (12 Laps)"));
        assertTrue(rows.contains(" 4| 4 |D. Rider|Team Four|+5.000   "));
        // In qualifying rows a set grid is marked with "*", explained by the "* Penalty" footer. A
        // rider with no grid value shows a blank grid cell, as A. Rider does.
        assertTrue(rows.contains(" 2| 3*|C. Rider|Team Three|   1:37.300"));
        assertTrue(rows.contains(" 1|   |A. Rider|Team One|   1:37.100"));
        assertTrue(rows.contains("Qualifying|Start: 12:00"));
        assertEquals("* Penalty", rows.get(rows.size() - 1));

        // Round 2 in the stored results has no race or sprint results yet, so messages stand in
        // those tables, and the table ends with "Qualifying under way".
        rows = rows(open("2", "0", "-", NONE), R.id.table_qualifying1);
        assertTrue(rows.contains("Race results after the session"));
        assertTrue(rows.contains("Sprint results after the session"));
        assertEquals("Qualifying under way", rows.get(rows.size() - 1));

        // tbc "1" turns both start times into "TBC". Round 4 gives three "Results not available
        // yet" rows, and with NONE the second table reads "Results not available".
        Results_mo none = open("4", "1", "-", NONE);
        rows = rows(none, R.id.table_qualifying1);
        assertEquals("Race (23 Laps)|Start: TBC", rows.get(1));
        assertTrue(rows.contains("Qualifying|Start: TBC"));
        assertEquals(3, rows.stream().filter("Results not available yet"::equals).count());
        assertTrue(rows(none, R.id.table_qualifying2).contains("Results not available"));
    }

    @Test
    public void secondTableIsShownByItsRadioUnlessItsHeaderIsADash() throws Exception {
        storeStandInResults();
        // The header "Moto2 - Italy" is the ninth field of whichdetails. It becomes the second
        // table's first row and enables radio_p.
        Results_mo results = open("1", "0", "Moto2 - Italy", TABLE2);
        View first = results.findViewById(R.id.table_qualifying1);
        View second = results.findViewById(R.id.table_qualifying2);
        RadioButton show = results.findViewById(R.id.radio_p);
        assertTrue(show.isEnabled());
        show.performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.GONE, first.getVisibility());
        List<String> rows = rows(results, R.id.table_qualifying2);
        assertEquals("Moto2 - Italy", rows.get(0));
        // Traced from TABLE2: F. Rider is 2nd in qualifying with grid 3 and flag "p", so the race
        // row shows grid 3 and the qualifying row "3*". The race block supplies "+0.800" and 20
        // points.
        assertTrue(rows.contains(" 2| 3 |F. Rider         |Team Six|+0.800 20"));
        assertTrue(rows.contains("Fastest Lap: Lap 3, F. Rider 1:42.010"));
        assertTrue(rows.contains(" 2| 3*|F. Rider|Team Six|   1:41.350"));
        assertEquals("* Penalty", rows.get(rows.size() - 1));
        ((RadioButton) results.findViewById(R.id.radio_n)).performClick();
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());

        // The same TABLE2 with header "-" leaves radio_p disabled and its text in R.color.white50.
        RadioButton disabled = open("1", "0", "-", TABLE2).findViewById(R.id.radio_p);
        assertFalse(disabled.isEnabled());
        assertEquals(ContextCompat.getColor(disabled.getContext(), R.color.white50), disabled.getCurrentTextColor());
    }

    @Test
    public void mapLinkOpensTheCircuitAndUpCloses() throws Exception {
        storeStandInResults();
        Results_mo results = open("2", "0", "-", NONE);
        // The link builds a Google Maps search URL from whichmap: query is its first "^_^" field
        // and query_place_id its second.
        results.findViewById(R.id.amaplink).performClick();
        Intent map = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/search/?api=1&query=Mugello+Circuit+Italy&query_place_id=pid_mugello",
                map.getDataString());

        // android.R.id.home is the up item of the action bar, and selecting it finishes the
        // activity.
        shadowOf(results).clickMenuItem(android.R.id.home);
        assertTrue(results.isFinishing());
    }

    /** The stand-in's results.txt as the feed serves it, stored as a fetch stores it. */
    private static void storeStandInResults() throws Exception {
        // Each line is trimmed, blank lines and lines starting with "#" are dropped, and the rest
        // are joined with no separator into one string.
        String results = Files.readAllLines(Paths.get("stubs/feed/results.txt")).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.joining());
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is stored before the activity built in open
        // reads it.
        app.getSharedPreferences(app.getString(R.string.spname), Context.MODE_PRIVATE).edit()
                .putString("co1_mo_results", results).commit();
    }

    private static Results_mo open(String round, String tbc, String header, String table2) {
        // Round and tbc are passed through as given. table2 follows the circuit name after "^_^",
        // and header becomes the ninth "^^^" field of whichdetails. The qualifying time "12:00"
        // reappears in the rows as "Qualifying|Start: 12:00".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Results_mo.class)
                .putExtra("whichresults", round)
                .putExtra("whichcircuit", "Mugello Circuit^_^" + table2)
                .putExtra("whichtimeq", "12:00")
                .putExtra("whichtimef", "13:00")
                .putExtra("whichtbc", tbc)
                .putExtra("whichdetails", "mugello^^^23^^^12^^^5.245^^^15*6*9^^^C. Rider (last year)^^^1:45.2, D. Rider^^^0^^^" + header + "^^^0")
                .putExtra("whichmap", "Mugello+Circuit+Italy^_^pid_mugello^_^Mugello Circuit^_^-^_^First race: 1976^_^Lap record: 1:46.2");
        // setup() takes the activity through create, start, resume and visible, so its tables
        // exist when open returns.
        return Robolectric.buildActivity(Results_mo.class, intent).setup().get();
    }

    /** Each row of the table: the texts of its views joined by "|". */
    private static List<String> rows(Activity activity, int table) {
        // Rows with no visible, non-empty text are left out, so list indexes count only rows that
        // show text.
        ViewGroup group = activity.findViewById(table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(group.getChildAt(i), texts);
            if (!texts.isEmpty()) rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // The walk is depth first, so texts keep layout order. Only a TextView's own visibility is
        // checked, not its parents'. Empty texts are skipped, while texts of spaces such as a
        // blank grid cell are kept.
        if (view instanceof TextView) {
            if (view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
