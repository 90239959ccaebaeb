/*
 * Shows six news-source checkboxes from the mypreference2 XML and stops the user from unchecking
 * every one of them. The boxes are looked up once in onCreate. checknews then runs once for the
 * stored state, and again from each box's change listener with that box's number, 1 to 6. It
 * counts the checked sources in the default shared preferences and disables the last checked box
 * so it cannot be cleared.
 */
package uk.co.fenvavik.motocalendarfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class SetPreference2 extends AppCompatPreferenceActivity {
    /**
     * Boxes for the keys mo_motogp, mo_bsn, mo_crash, mo_autosport, mo_motorsport and mo_moweek;
     * the listeners number them 1 to 6 in that order.
     */
    CheckBoxPreference motogpPreference;
    CheckBoxPreference bsnPreference;
    CheckBoxPreference crashPreference;
    CheckBoxPreference autosportPreference;
    CheckBoxPreference motorsportPreference;
    CheckBoxPreference moweekPreference;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LOAD PREFERENCES FROM XML
        addPreferencesFromResource(R.xml.mypreference2);

        // ACTION ITEMS

        getSupportActionBar().setTitle("News sources");
        // DISPLAY HOME BUTTON/BACK BUTTON --VISIBLE
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        motogpPreference = (CheckBoxPreference) findPreference("mo_motogp");
        bsnPreference = (CheckBoxPreference) findPreference("mo_bsn");
        crashPreference = (CheckBoxPreference) findPreference("mo_crash");
        autosportPreference = (CheckBoxPreference) findPreference("mo_autosport");
        motorsportPreference = (CheckBoxPreference) findPreference("mo_motorsport");
        moweekPreference = (CheckBoxPreference) findPreference("mo_moweek");

        // fromwhere 0 checks the saved state: if exactly one box is checked, it is disabled
        // straight away.
        checknews(false, 0);

        motogpPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This runs before the new value is saved, so checknews still counts this box in
                // its old state; newValue is true when the box is being checked.
                checknews((Boolean) newValue, 1);
                return true;
            }
        });

        bsnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                checknews((Boolean) newValue, 2);
                return true;
            }
        });

        crashPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                checknews((Boolean) newValue, 3);
                return true;
            }
        });

        autosportPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                checknews((Boolean) newValue, 4);
                return true;
            }
        });

        motorsportPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                checknews((Boolean) newValue, 5);
                return true;
            }
        });

        moweekPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                checknews((Boolean) newValue, 6);
                return true;
            }
        });
    }

    // Keeps at least one news source checked by disabling the last remaining one
    public void checknews(boolean sudden, int fromwhere) {
        // Reads the store the boxes persist to; a key that was never saved counts as checked.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetPreference2.this);

        int count = 0;
        boolean a = prefs.getBoolean("mo_motogp", true);
        boolean b = prefs.getBoolean("mo_bsn", true);
        boolean c = prefs.getBoolean("mo_crash", true);
        boolean d = prefs.getBoolean("mo_autosport", true);
        boolean e = prefs.getBoolean("mo_motorsport", true);
        boolean f = prefs.getBoolean("mo_moweek", true);

        if (a) count++;
        if (b) count++;
        if (c) count++;
        if (d) count++;
        if (e) count++;
        if (f) count++;

        // Every box is re-enabled first, so a box locked earlier becomes usable again once another
        // box is checked.
        motogpPreference.setEnabled(true);
        bsnPreference.setEnabled(true);
        crashPreference.setEnabled(true);
        autosportPreference.setEnabled(true);
        motorsportPreference.setEnabled(true);
        moweekPreference.setEnabled(true);

        // Checking a box (sudden true) leaves all boxes enabled. Unchecking with a count of 2,
        // which still includes the box being cleared, leaves one source. For example, with
        // mo_motogp and mo_bsn checked, clearing mo_motogp skips it here and disables mo_bsn
        // below. At start, a count of 1 means that lone box is disabled.
        if (!sudden)
            if ((count == 2 && fromwhere != 0) || (count == 1 && fromwhere == 0))
                if (a)
                    if (fromwhere != 1) {
                        motogpPreference.setEnabled(false);
                    }


        // Same rule for each remaining box, each one skipping itself when it is the box being
        // changed.
        if (!sudden)
            if ((count == 2 && fromwhere != 0) || (count == 1 && fromwhere == 0))
                if (b)
                    if (fromwhere != 2) {
                        bsnPreference.setEnabled(false);
                    }

        if (!sudden)
            if ((count == 2 && fromwhere != 0) || (count == 1 && fromwhere == 0))
                if (c)
                    if (fromwhere != 3) {
                        crashPreference.setEnabled(false);
                    }

        if (!sudden)
            if ((count == 2 && fromwhere != 0) || (count == 1 && fromwhere == 0))
                if (d)
                    if (fromwhere != 4) {
                        autosportPreference.setEnabled(false);
                    }

        if (!sudden)
            if ((count == 2 && fromwhere != 0) || (count == 1 && fromwhere == 0))
                if (e)
                    if (fromwhere != 5) {
                        motorsportPreference.setEnabled(false);
                    }

        if (!sudden)
            if ((count == 2 && fromwhere != 0) || (count == 1 && fromwhere == 0))
                if (f)
                    if (fromwhere != 6) {
                        moweekPreference.setEnabled(false);
                    }
    }

    // ACTION BAR BACK
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen.
            case android.R.id.home:
                // THIS IS ALL IT TAKES
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
