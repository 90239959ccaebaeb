/*
 * Robolectric tests of the two preference screens, SetPreference (settings) and SetPreference2
 * (news sources). Screens are reached from the main menu or built directly, and driven through
 * their list views. click finds an entry by key in the list adapter and performs an item click on
 * it; choose then picks an item in the list dialog that click opens. actionBar and click are
 * package-private because NewsTabTest uses them to drive the sources screen.
 */
package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void bothScreensOpenFromTheMainMenuAndUpClosesThem() {
        MainActivity main = Host.launch().get();

        // performIdentifierAction returns true when the item was handled. Each started intent is
        // read off in order with getNextStartedActivity.
        assertTrue(actionBar(main).getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SetPreference.class.getName(), settings.getComponent().getClassName());
        assertTrue(actionBar(main).getMenu().performIdentifierAction(R.id.action_sources, 0));
        Intent sources = shadowOf(main).getNextStartedActivity();
        assertEquals(SetPreference2.class.getName(), sources.getComponent().getClassName());

        SetPreference settingsScreen = Robolectric.buildActivity(SetPreference.class, settings).setup().get();
        assertEquals("Settings", actionBar(settingsScreen).getTitle());
        // up presses the toolbar's navigation button, and finishing shows the press was handled.
        up(settingsScreen);
        assertTrue(settingsScreen.isFinishing());

        SetPreference2 sourcesScreen = Robolectric.buildActivity(SetPreference2.class, sources).setup().get();
        assertEquals("News sources", actionBar(sourcesScreen).getTitle());
        up(sourcesScreen);
        assertTrue(sourcesScreen.isFinishing());
    }

    @Test
    public void clearEmptiesBothStoresAndSaysDone() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences store = app.getSharedPreferences(app.getString(R.string.spname), Context.MODE_PRIVATE);
        SharedPreferences newsk = app.getSharedPreferences("newsk", Context.MODE_PRIVATE);
        // commit() writes synchronously, so both stores hold data before the clear runs.
        store.edit().putString("co1_mo_news", "x").putString("co1_mo_news_latest", "1").commit();
        newsk.edit().putString("a", "b").commit();

        // The "clear" entry empties the named store and "newsk" entirely, then shows a "Done!"
        // toast.
        click(settings(), "clear");

        assertTrue(store.getAll().isEmpty());
        assertTrue(newsk.getAll().isEmpty());
        assertEquals("Done!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelEntryOpensTheDefaultChannelsSettings() {
        SetPreference screen = settings();
        // Opening the settings screen is enough for the "default" channel to exist.
        assertNotNull(screen.getSystemService(NotificationManager.class).getNotificationChannel("default"));

        // The entry opens the system settings of this package's "default" notification channel.
        click(screen, "checkalarm2_op");

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(screen.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("default", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void listSummariesFollowTheChosenValues() {
        // listtime "14" is summarised as "2 weeks". The unset lists show their defaults, "Celsius"
        // and "0 minutes before session start".
        defaults().edit().putString("listtime", "14").commit();
        SetPreference screen = settings();
        assertEquals("Celsius", screen.findPreference("listtemp").getSummary());
        assertEquals("0 minutes before session start", screen.findPreference("alarmoffset").getSummary());
        assertEquals("2 weeks", screen.findPreference("listtime").getSummary());

        // The indexes pick dialog items: listtemp item 1 stores "f", alarmoffset item 2 stores
        // "15" and listtime item 0 stores "7".
        choose(screen, "listtemp", 1);
        choose(screen, "alarmoffset", 2);
        choose(screen, "listtime", 0);

        assertEquals("Fahrenheit", screen.findPreference("listtemp").getSummary());
        assertEquals("15 minutes before session start", screen.findPreference("alarmoffset").getSummary());
        assertEquals("1 week", screen.findPreference("listtime").getSummary());
        assertEquals("f", defaults().getString("listtemp", null));
        assertEquals("15", defaults().getString("alarmoffset", null));
        assertEquals("7", defaults().getString("listtime", null));
    }

    @Test
    public void aboutItemAddsTheAboutEntriesAndASecondPressRemovesThem() {
        SetPreference screen = settings();
        assertNull(screen.findPreference("about11"));

        // The about item inserts three entries whose titles and summary come from strings; the
        // summary reads the year string, " season • Version 1.0".
        actionBar(screen).getMenu().performIdentifierAction(R.id.about, 0);
        Preference about = screen.findPreference("aboutapp");
        assertEquals(screen.getString(R.string.nameshowcal), about.getTitle());
        assertEquals(screen.getString(R.string.year) + " season \u2022 Version 1.0", about.getSummary());
        assertEquals("Credits", screen.findPreference("aboutapp2").getTitle());
        assertEquals("Privacy policy", screen.findPreference("aboutapp3").getTitle());
        // Idling lets the list view's adapter show the inserted entries before it is read.
        Host.idle();
        List<String> keys = new ArrayList<>();
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) keys.add(((Preference) adapter.getItem(i)).getKey());
        // The list is flat, so entries after a category's own would show inside it.
        assertEquals(List.of("aboutapp", "aboutapp2", "aboutapp3", "general"), keys.subList(0, 4));

        // A second press of the same item removes all three entries.
        actionBar(screen).getMenu().performIdentifierAction(R.id.about, 0);
        assertNull(screen.findPreference("aboutapp"));
        assertNull(screen.findPreference("aboutapp2"));
        assertNull(screen.findPreference("aboutapp3"));
    }

    @Test
    public void theLastTickedSourceIsLocked() {
        // All five other sources are unticked, so mo_bsn is the only source ticked.
        defaults().edit().putBoolean("mo_motogp", false).putBoolean("mo_crash", false).putBoolean("mo_autosport", false)
                .putBoolean("mo_motorsport", false).putBoolean("mo_moweek", false).commit();
        SetPreference2 screen = Robolectric.buildActivity(SetPreference2.class).setup().get();
        // The last ticked source is disabled, so clicking it leaves it ticked.
        assertFalse(screen.findPreference("mo_bsn").isEnabled());
        assertTrue(screen.findPreference("mo_motogp").isEnabled());
        click(screen, "mo_bsn");
        assertTrue(defaults().getBoolean("mo_bsn", false));

        // Ticking mo_crash unlocks mo_bsn. Unticking mo_bsn then makes mo_crash the only ticked
        // source, and mo_crash is locked in turn.
        click(screen, "mo_crash");
        assertTrue(screen.findPreference("mo_bsn").isEnabled());
        click(screen, "mo_bsn");
        assertFalse(defaults().getBoolean("mo_bsn", true));
        assertFalse(screen.findPreference("mo_crash").isEnabled());
        assertTrue(screen.findPreference("mo_bsn").isEnabled());
    }

    static Toolbar actionBar(Activity activity) {
        // The screens' toolbar is found under R.id.action_bar.
        return activity.findViewById(R.id.action_bar);
    }

    private static void up(Activity activity) {
        Toolbar bar = actionBar(activity);
        // Clicks every ImageButton child of the toolbar, which includes the navigation (up)
        // button.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
    }

    static void click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // A fresh row view is built from the adapter for the click. Items that aren't Preferences
        // are skipped, and a key absent from the list fails with an AssertionError instead of
        // passing silently.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No entry " + key);
    }

    private static void choose(PreferenceActivity screen, String key, int index) {
        click(screen, key);
        // Relies on the click having opened a list dialog, taken as the latest dialog shown.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        Host.idle();
    }

    private static SetPreference settings() {
        // Builds the screen with no intent and idles so that work posted during setup has run.
        SetPreference screen = Robolectric.buildActivity(SetPreference.class).setup().get();
        Host.idle();
        return screen;
    }

    private static SharedPreferences defaults() {
        // The default preferences, where the screens store listtime, listtemp, alarmoffset and the
        // mo_* source ticks.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
