/*
 * Robolectric tests of the news tab in MainActivity, fed by a local FeedServer. Before each test
 * the stub feed files are copied into a temporary folder, news.txt there is rewritten from NEWS,
 * and the server serves that folder on port 8765; after each test the server is stopped. Each test
 * launches the activity through Host, waits for its fetch, then reads the rows under
 * R.id.news_all, the bottom-navigation badge and two preference stores: the app's named store
 * (R.string.spname) with the fetched co1_mo_* keys, and the default preferences with the user's
 * options and source ticks. Helpers simulate a pull-to-refresh and a round trip through the
 * sources screen.
 */
package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stories in the feed's line format, fields split by "^^^". The expected ages show that the
     * first field is how many minutes old the story is at fetch (5 gives "5m ago", 95 gives "1h
     * 35m ago"). Then come title, link, summary, a field no test checks, and the source. The lines
     * are not in age order, so the tests also check sorting.
     */
    private static final String[] NEWS = {
            "40^^^Second practice ends close^^^https://example.com/news/2^^^Half a second covers ten riders.^^^x^^^Crash.Net",
            "1500^^^Preview of the weekend^^^https://example.com/news/4^^^The title fight.^^^x^^^Motorsport Week",
            "5^^^Qualifying under way^^^https://example.com/news/1^^^First runs on a drying track.^^^x^^^Crash.Net",
            "95^^^Team confirms new parts^^^https://example.com/news/3^^^An updated fairing.^^^x^^^MotoGPen",
            "10^^^Clasificacion en marcha^^^https://example.com/news/5^^^Primeras vueltas.^^^x^^^MotoGPes"};

    /**
     * Root of the temporary folder the server reads; writeNews rewrites news.txt here in the
     * middle of a test.
     */
    private Path data;
    private FeedServer server;

    @Before
    public void startFeed() throws IOException {
        data = tmp.getRoot().toPath();
        // Only .txt files from stubs/feed are copied, keeping their names.
        for (File f : new File("stubs/feed").listFiles((dir, name) -> name.endsWith(".txt"))) {
            Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        // Files.write truncates an existing file, so this NEWS-based news.txt replaces any
        // news.txt copied from stubs/feed.
        writeNews(0);
        // Every test class here binds port 8765, so stopFeed must run before the next test starts
        // its own server.
        server = new FeedServer(8765, data);
        server.start();
    }

    @After
    public void stopFeed() {
        server.stop();
    }

    @Test
    public void newsTabListsStoriesOfEnabledSourcesNewestFirst() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        openNews(activity);

        // Five stories are served but four rows are expected: the MotoGPes story is left out, and
        // the MotoGPen story is shown under "MotoGP.com". Newest first means 5, 40, 95, then 1500
        // minutes.
        List<LinearLayout> rows = rows(activity);
        assertEquals(4, rows.size());
        assertRow(rows.get(0), "Qualifying under way", "First runs on a drying track.", "Crash.Net", " \u2022 5m ago");
        assertRow(rows.get(1), "Second practice ends close", "Half a second covers ten riders.", "Crash.Net", " \u2022 40m ago");
        assertRow(rows.get(2), "Team confirms new parts", "An updated fairing.", "MotoGP.com", " \u2022 1h 35m ago");
        // 1500 minutes is 25 hours, shown as "1d 1h ago". Each age text starts with a space and a
        // bullet.
        assertRow(rows.get(3), "Preview of the weekend", "The title fight.", "Motorsport Week", " \u2022 1d 1h ago");
    }

    @Test
    public void headlinesOnlyWhenNewsoptionIsNotHands() throws Exception {
        // commit() writes synchronously, so the option is stored before the activity reads it at
        // launch.
        defaults().edit().putString("newsoption", "headlines").commit();
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        openNews(activity);

        // In headlines mode each row has two children, and the second is a LinearLayout: the
        // summary TextView that sits between title and meta group in the full layout is absent.
        for (LinearLayout row : rows(activity)) {
            assertEquals(2, row.getChildCount());
            assertTrue(row.getChildAt(1) instanceof LinearLayout);
        }
        // The order stays newest first in this mode.
        assertEquals("Qualifying under way", text(rows(activity).get(0), 0));
    }

    @Test
    public void pullToRefreshFetchesAndHighlightsStoriesNewerThanTheLastSeen() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        openNews(activity);
        // After the first fetch no story counts as new, so no title carries a highlight.
        for (LinearLayout row : rows(activity)) {
            assertFalse(highlighted(row));
        }
        // The stored news lines start with a field equal to co1_mo_news_latest when they belong to
        // the newest story. The check proves that the seen value is the one stored with
        // "Qualifying under way", the 5-minute story.
        String seen = store().getString("co1_mo_news_latest", null);
        assertTrue(store().getString("co1_mo_news", "").contains(seen + "^^^Qualifying under way^^^"));

        // One minute on, the old stories become 6, 41, 96 and 1501 minutes old, and a 0-minute BSN
        // story is placed first in the file. Only this new story is newer than the seen value.
        writeNews(1, "0^^^Pole for the rookie^^^https://example.com/news/6^^^A first pole.^^^x^^^BSN");
        pull(activity.findViewById(R.id.swiperefresh));
        Host.awaitFetch();

        List<LinearLayout> rows = rows(activity);
        // The new story is listed along with the four earlier ones.
        assertEquals(5, rows.size());
        assertEquals("Pole for the rookie", text(rows.get(0), 0));
        assertTrue(highlighted(rows.get(0)));
        for (LinearLayout row : rows.subList(1, 5)) {
            assertFalse(highlighted(row));
        }
        // The spinner is off again once the refresh fetch has ended.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void badgeCountsUnreadStoriesOfEnabledSourcesAndOpeningNewsClearsIt() throws Exception {
        // The latest-seen value is in epoch seconds: now minus 7200 marks every story under two
        // hours old as unread. Of the four listed stories, those at 5, 40 and 95 minutes are newer
        // and the one at 1500 is not, so the badge reads 3.
        store().edit().putString("co1_mo_news_latest", String.valueOf(System.currentTimeMillis() / 1000 - 2 * 3600)).commit();
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        assertEquals(3, badge(activity));

        // Unticking Crash.Net removes its 5- and 40-minute stories, leaving only the 95-minute
        // MotoGP.com story unread, so the badge reads 1.
        untickSourceAndGoBack(activity, "mo_crash");
        assertFalse(defaults().getBoolean("mo_crash", true));
        assertEquals(1, badge(activity));

        // Opening the tab removes the badge entirely, so getBadge returns null, and the stored
        // badge number becomes "0".
        openNews(activity);
        assertNull(nav(activity).getBadge(R.id.navigation_news));
        assertEquals("0", store().getString("co1_mo_badgenumber", null));
        List<LinearLayout> rows = rows(activity);
        assertEquals(2, rows.size());
        // The source text is child 1 of the meta group, which is child 2 of each row.
        assertEquals("MotoGP.com", text((ViewGroup) rows.get(0).getChildAt(2), 1));
        assertEquals("Motorsport Week", text((ViewGroup) rows.get(1).getChildAt(2), 1));

        // Each return from the sources screen redraws the open list without the source just
        // unticked.
        untickSourceAndGoBack(activity, "mo_moweek");
        assertEquals(1, rows(activity).size());
        // No stored story is from a source still ticked: the list is empty.
        untickSourceAndGoBack(activity, "mo_motogp");
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void tapOpensTheLinkInACustomTabOrTheBrowser() throws Exception {
        MainActivity activity = Host.launch().get();
        Host.awaitFetch();
        openNews(activity);

        // Row 1 is the 40-minute story, which links to news/2. With openoption unset, the tap
        // starts a Custom Tabs intent, recognised by its EXTRA_SESSION extra.
        rows(activity).get(1).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.com/news/2", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // With openoption true the tap starts a plain ACTION_VIEW intent with no session extra.
        // The test goes to the home tab and back to news before tapping again, and the second tap
        // sees the new value.
        defaults().edit().putBoolean("openoption", true).commit();
        activity.findViewById(R.id.navigation_home).performClick();
        Host.idle();
        openNews(activity);
        // Row 2 is the 95-minute story, which links to news/3.
        rows(activity).get(2).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news/3", browser.getDataString());
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /** The stories NEWS as the feed has them the given minutes later, with more stories. */
    private void writeNews(int minutesLater, String... more) throws IOException {
        // The extra stories go first, then each NEWS line. Splitting with a limit of 2 parses only
        // the first field and keeps the rest whole, so "40^^^..." with minutesLater 1 becomes
        // "41^^^...". Files.write replaces the whole file.
        List<String> lines = new ArrayList<>(List.of(more));
        for (String story : NEWS) {
            String[] f = story.split("\\^\\^\\^", 2);
            lines.add((Integer.parseInt(f[0]) + minutesLater) + "^^^" + f[1]);
        }
        Files.write(data.resolve("news.txt"), lines);
    }

    /**
     * A user's pull. Robolectric runs the spinner's animation but never calls the spinner view's
     * onAnimationEnd(), where the framework ends it and the layout calls its OnRefreshListener.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share the down time t. A down at y=0 is followed by a move every 50 px down
        // to y=600, with event time t+y, then an up at 600 at t+650. The drag must be long enough
        // for the layout to start refreshing, which the assertion after it checks.
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 600; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 650, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(layout.isRefreshing());
        // onAnimationEnd is protected in View, so it is reached by reflection with setAccessible.
        // Every ImageView child of the layout is treated as the spinner view and gets the call.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) end.invoke(layout.getChildAt(i));
        }
    }

    /** Unticks a source in the sources screen opened from the menu, then comes back to the activity. */
    private static void untickSourceAndGoBack(MainActivity activity, String key) throws InterruptedException {
        // Opens the sources screen from the main menu and builds SetPreference2 from the intent
        // that was started. Clicking the key there toggles its tick. RESULT_CANCELED is then
        // handed back to MainActivity as that screen's result, and the helper waits with
        // Host.awaitFetch before the caller reads the rows.
        SettingsTest.actionBar(activity).getMenu().performIdentifierAction(R.id.action_sources, 0);
        Intent sources = shadowOf(activity).getNextStartedActivity();
        SettingsTest.click(Robolectric.buildActivity(SetPreference2.class, sources).setup().get(), key);
        shadowOf(activity).receiveResult(sources, Activity.RESULT_CANCELED, null);
        Host.awaitFetch();
    }

    private static void openNews(MainActivity activity) {
        // performClick returns true only when a click listener handled the tap, so the assertion
        // fails if the news item has none.
        assertTrue(activity.findViewById(R.id.navigation_news).performClick());
        Host.idle();
    }

    private static BottomNavigationView nav(MainActivity activity) {
        return activity.findViewById(R.id.navigation);
    }

    /**
     * getBadge returns null when no badge is shown, and this then throws instead of giving 0.
     * Tests check that case with assertNull on getBadge.
     */
    private static int badge(MainActivity activity) {
        return nav(activity).getBadge(R.id.navigation_news).getNumber();
    }

    /**
     * Only LinearLayout children of R.id.news_all count as story rows; any other child view is
     * skipped.
     */
    private static List<LinearLayout> rows(MainActivity activity) {
        ViewGroup all = activity.findViewById(R.id.news_all);
        List<LinearLayout> rows = new ArrayList<>();
        for (int i = 0; i < all.getChildCount(); i++) {
            if (all.getChildAt(i) instanceof LinearLayout) rows.add((LinearLayout) all.getChildAt(i));
        }
        return rows;
    }

    /**
     * Row layout: child 0 is the title, child 1 the summary, and child 2 a meta group whose child
     * 1 is the source and child 2 the age. Child 0 of the meta group is not checked.
     */
    private static void assertRow(LinearLayout row, String title, String summary, String source, String age) {
        assertEquals(title, text(row, 0));
        assertEquals(summary, text(row, 1));
        ViewGroup meta = (ViewGroup) row.getChildAt(2);
        assertEquals(source, text(meta, 1));
        assertEquals(age, text(meta, 2));
    }

    /**
     * A title counts as highlighted only if its text is Spanned and carries exactly one
     * BackgroundColorSpan, in colour R.color.colorA. Plain text, a second span or another colour
     * all give false.
     */
    private static boolean highlighted(LinearLayout row) {
        CharSequence title = ((TextView) row.getChildAt(0)).getText();
        if (!(title instanceof Spanned)) return false;
        BackgroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), BackgroundColorSpan.class);
        return spans.length == 1 && spans[0].getBackgroundColor()
                == ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.colorA);
    }

    private static String text(ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }

    /**
     * The app's named store, which holds the fetched news, the latest-seen value and the badge
     * number.
     */
    private static SharedPreferences store() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.spname), Context.MODE_PRIVATE);
    }

    /**
     * The default preferences, which hold newsoption, openoption and the mo_* source ticks.
     */
    private static SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
