/*
 * Runs the settings screen built from the mypreference XML. onCreate hides three entries and wires
 * a button that empties two preference stores. On Oreo and later it creates and links the
 * "default" notification channel, and on older systems it removes that entry. It also keeps each
 * of three list summaries in step with its value. Changing the alarm offset moves every stored
 * session alarm by the difference between the old and new offsets, cancelling the old alarm and
 * rewriting that session's store. The about menu item adds or removes three link entries, and
 * aboutx records which state the screen is in.
 */
package uk.co.fenvavik.motocalendarfree;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class SetPreference extends AppCompatPreferenceActivity {
    ListPreference prefList1; // FOR LISTPREFERENCE TO CHOOSE THE TEMPERATURE
    ListPreference prefList2; // FOR LISTPREFERENCE TO CHOOSE THE SESSION ALARM START
    ListPreference prefList3; // FOR LISTPREFERENCE TO CHOOSE THE LEAP TIME!
    /**
     * Link entries added by the about toggle and removed again, by key, on the next press.
     */
    Preference aboutapp;
    Preference aboutapp2;
    Preference aboutapp3;
    int aboutx = 0; // FOR TOGGLING THE 'about' MENU OPTION
    /**
     * Offset in minutes, read inside the change listener; that listener runs before the new value
     * is saved, so this holds the value being replaced.
     */
    String oldOffset;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LOAD PREFERENCES FROM XML
        addPreferencesFromResource(R.xml.mypreference);

        // LOAD RESOURCES
        final Resources res = getResources();

        // ACTION ITEMS
        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final PreferenceScreen prefScr = getPreferenceScreen();

        // These three entries from the XML are dropped on every creation, so the screen never
        // shows them.
        prefScr.removePreference(findPreference("about11"));
        prefScr.removePreference(findPreference("about12"));
        prefScr.removePreference(findPreference("about13"));

        // DELETE LISTPREFERENCE VALUES STORED IN SHARED PREFERENCES
        Preference deleteBT = findPreference("clear");
        // Wipes every key in the store named by spname and in "newsk"; commit writes
        // synchronously, so the data is gone before the toast appears.
        deleteBT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // CLEAR THE VALUES IN SHARED PREFERENCES
                SharedPreferences settings = getSharedPreferences(res.getString(R.string.spname),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                // DON'T FORGET TO COMMIT
                editor.commit();

                SharedPreferences settings2 = getSharedPreferences("newsk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = settings2.edit();
                editor2.clear();
                // DON'T FORGET TO COMMIT
                editor2.commit();

                // TOAST AFTER THE ACTION!
                Toast.makeText(SetPreference.this, "Done!", Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled.
                return true;
            }
        });

        // FOR NOTIFICATION CHANNEL SETTINGS:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // GET THE NOTIFICATION MANAGER
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);

            // This returns null until a channel with this id exists, so the channel is created
            // only once; the id must match the one used when opening its settings page.
            NotificationChannel existingChannel = mNotificationManager.getNotificationChannel("default");

            if (existingChannel == null) {

                String id = "default";
                CharSequence name = "Alerts";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                // Default importance, with lights and vibration enabled; once the channel exists,
                // these settings are in the user's hands through the page opened below.
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);

                mChannel.enableLights(true);
                mChannel.enableVibration(true);

                mNotificationManager.createNotificationChannel(mChannel);

            }

            // Opens the system settings page for this package's "default" channel.
            Preference channelSettings = findPreference("checkalarm2_op");
            channelSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    i.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "default");
                    SetPreference.this.startActivity(i);
                    return true;
                }
            });

        }
        // BUT IF VERSION IS LESS THAN OREO, DELETE THE CHECKBOX!
        else
        {
            // removing preference
            PreferenceCategory targetCategory = (PreferenceCategory) findPreference("general");
            // The entry must sit inside the "general" category, because only that category's
            // removePreference is called.
            Preference targetPreference = findPreference("checkalarm2_op");
            targetCategory.removePreference(targetPreference);
        }

        // SETTING TEMPERATURE SUMMARY
        prefList1 = (ListPreference) findPreference("listtemp");
//       the default value will be the first element in the entryValues Array
        prefList1.setDefaultValue(prefList1.getEntryValues()[0]);
        // getValue returns null when the key has never been saved.
        String selected = prefList1.getValue();
        // updating the summary
        if (selected == null) {
            // When nothing is stored, the first entry value is saved, so findIndexOfValue below
            // returns 0 rather than -1; a stored value that is not among the entry values would
            // give -1 and an out-of-range index.
            prefList1.setValue((String) prefList1.getEntryValues()[0]);
            selected = prefList1.getValue();
        }
        prefList1.setSummary(prefList1.getEntries()[prefList1.findIndexOfValue(selected)]);
        prefList1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // updating the summary
                prefList1.setSummary(prefList1.getEntries()[prefList1.findIndexOfValue(newValue.toString())]);
                return true;
            }
        });

        // SETTING ALARM START SUMMARY
        prefList2 = (ListPreference) findPreference("alarmoffset");
        //       the default value will be the first element in the entryValues Array
        prefList2.setDefaultValue(prefList2.getEntryValues()[0]);
        // Alarm offset list, handled the same way; its entry values are minutes, because the
        // listener below multiplies them by 60.
        selected = prefList2.getValue();
        // updating the summary
        if (selected == null) {
            prefList2.setValue((String) prefList2.getEntryValues()[0]);
            selected = prefList2.getValue();
        }
        prefList2.setSummary(prefList2.getEntries()[prefList2.findIndexOfValue(selected)] + " before session start");
        prefList2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // updating the summary
                prefList2.setSummary(prefList2.getEntries()[prefList2.findIndexOfValue(newValue.toString())] + " before session start");
                oldOffset = prefList2.getValue();
                // One intent is reused for every session; its extras are overwritten for each
                // session before that session's alarm is set.
                Intent intent = new Intent(getBaseContext(), TimeAlarm.class);
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // Each session has its own store "mtimes"+name holding details (the alarm text),
                // timeid (alarm time in Unix seconds) and timeid2, as the home tab writes them.
                String[] matchin = res.getStringArray(R.array.session_names_mo);
                // Index 0 of session_names_mo is skipped; each other name selects its own store.
                for (int i = 1; i < matchin.length; i++) {
                    // WHICH SESSION ARE WE IN?
                    SharedPreferences settings = getSharedPreferences("mtimes" + matchin[i], Context.MODE_PRIVATE);
                    String sessionDetails = settings.getString("details", "");
                    // "q" marks a session with no stored alarm time, and such sessions are left
                    // alone.
                    String tId = settings.getString("timeid", "q");
                    String tId2 = settings.getString("timeid2", "");
                    if (!tId.contains("q")) {
                        // The stored time in seconds is also the request code of that session's
                        // alarm, which lets cancel match it; the new alarm takes its new time as
                        // its request code, which keeps this rule true for the next change.
                        int timeId = Integer.parseInt(tId);
                        // ALARM START
                              /*
                    Checks if an alarm thingamajig exists. If yes it removes it and
                    creates a new alarm based on the update in the preferences
                     */
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // FIRSTLY IF EXISTS!!!!
                            alarmMgr.cancel(PendingIntent.getBroadcast(getBaseContext(), timeId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
                            // The keys are removed and then written back with the same details and
                            // timeid2, so only timeid changes.
                            SharedPreferences.Editor diditt = settings.edit();
                            diditt.remove("details");
                            diditt.remove("timeid");
                            diditt.remove("timeid2");
                            // commit writes synchronously, so the removal lands before the same
                            // keys are written again.
                            diditt.commit();
                            // newValue is already an entry value, so this parses it as a number of
                            // minutes.
                            int newOffset = Integer.parseInt(prefList2.getEntryValues()[prefList2.findIndexOfValue(newValue.toString())].toString());
                            // Undoes the old offset and applies the new one: with timeId 1000000,
                            // an old offset of 15 and a new one of 30, base is 1000000 + 900 -
                            // 1800 = 999100, so the alarm moves 15 minutes earlier.
                            int base = (timeId + Integer.parseInt(oldOffset)*60 - newOffset*60);
                            // Widened to long so that the conversion to milliseconds below cannot
                            // overflow int.
                            long ms1 = base;
                            SharedPreferences.Editor difft = settings.edit();
                            difft.putString("details", sessionDetails);
                            difft.putString("timeid", "" + ms1);
                            difft.putString("timeid2", tId2);
                            difft.commit();
                            // TimeAlarm receives the alarm text and timeid2 as extras.
                            intent.putExtra("sessionname", sessionDetails);
                            intent.putExtra("timeid2", tId2);
                            // setExactAndAllowWhileIdle still fires in Doze; FLAG_IMMUTABLE exists
                            // from Android M onward, which is why only this branch uses it.
                            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms1 * 1000, PendingIntent.getBroadcast(getBaseContext(), base, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
                        }
                        else
                        {
                            // FIRSTLY IF EXISTS!!!!
                            alarmMgr.cancel(PendingIntent.getBroadcast(getBaseContext(), timeId, intent, PendingIntent.FLAG_ONE_SHOT));
                            SharedPreferences.Editor diditt = settings.edit();
                            diditt.remove("details");
                            diditt.remove("timeid");
                            diditt.remove("timeid2");
                            diditt.commit();
                            int newOffset = Integer.parseInt(prefList2.getEntryValues()[prefList2.findIndexOfValue(newValue.toString())].toString());
                            int base = (timeId + Integer.parseInt(oldOffset)*60 - newOffset*60);
                            long ms1 = base;
                            SharedPreferences.Editor difft = settings.edit();
                            difft.putString("details", sessionDetails);
                            difft.putString("timeid", "" + ms1);
                            difft.putString("timeid2", tId2);
                            difft.commit();
                            intent.putExtra("sessionname", sessionDetails);
                            intent.putExtra("timeid2", tId2);
                            // Request code base again ties the new alarm to the time now stored in
                            // timeid.
                            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, ms1 * 1000, PendingIntent.getBroadcast(getBaseContext(), base, intent, PendingIntent.FLAG_ONE_SHOT));

                        }
                    }
                }
                // Returning true lets the new offset be saved.
                return true;
            }
        });


        // SETTING HOW MANY DAYS TO VIEW SUMMARY
        prefList3 = (ListPreference) findPreference("listtime");
//       the default value will be the first element in the entryValues Array
        prefList3.setDefaultValue(prefList3.getEntryValues()[0]);
        // Same default and summary handling as the temperature list.
        selected = prefList3.getValue();
        // updating the summary
        if (selected == null) {
            prefList3.setValue((String) prefList3.getEntryValues()[0]);
            selected = prefList3.getValue();
        }
        prefList3.setSummary(prefList3.getEntries()[prefList3.findIndexOfValue(selected)]);
        prefList3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // updating the summary
                prefList3.setSummary(prefList3.getEntries()[prefList3.findIndexOfValue(newValue.toString())]);
                return true;
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // INFLATE THE MENU
        // ADDS ITEMS TO THE ACTION BAR IF IT PRESENT
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning true shows the menu inflated from R.menu.settings.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                // THIS IS ALL IT TAKES
                finish();
                return true;

            case R.id.about:

                // Second press: aboutx of 1 means the links are shown, so they are looked up by
                // key and removed.
                if (aboutx == 1) {
                    aboutx = 0;
                    final PreferenceScreen prefScr = getPreferenceScreen();
                    aboutapp = findPreference("aboutapp");
                    prefScr.removePreference(aboutapp);
                    aboutapp2 = findPreference("aboutapp2");
                    prefScr.removePreference(aboutapp2);
                    aboutapp3 = findPreference("aboutapp3");
                    prefScr.removePreference(aboutapp3);
                } else {
                    // First press: the about title, the season summary and three link entries are
                    // built and added.
                    aboutx = 1;

                    // LOAD RESOURCES
                    final Resources res = getResources();
                    String window = res.getString(R.string.nameshowcal);
                    String window2 = res.getString(R.string.year);
                    // Stays "-" if the package lookup fails.
                    String version = "-";
                    try {
                        // The versionName of this package fills the summary.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e1) {
                        // nothing
                    }

                    final PreferenceScreen prefScr = getPreferenceScreen();
                    aboutapp = new Preference(this);
                    // These keys must match the ones looked up when the toggle removes the
                    // entries.
                    aboutapp.setKey("aboutapp");
                    // Orders 0, 1 and 2 keep the three links in that sequence.
                    aboutapp.setOrder(0);

                    aboutapp.setTitle(res.getString(R.string.nameshowcal));
                    aboutapp.setSummary(window2 + " season • Version " + version);
                    aboutapp.setIntent(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://www.appmaker.example")));

                    prefScr.addPreference(aboutapp);

                    aboutapp2 = new Preference(this);
                    aboutapp2.setKey("aboutapp2");
                    aboutapp2.setOrder(1);
                    aboutapp2.setTitle("Credits");
                    aboutapp2.setIntent(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://pages.appmaker.example/credits_tm21.html")));
                    prefScr.addPreference(aboutapp2);

                    aboutapp3 = new Preference(this);
                    aboutapp3.setKey("aboutapp3");
                    aboutapp3.setOrder(2);
                    aboutapp3.setTitle("Privacy policy");
                    aboutapp3.setIntent(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://pages.appmaker.example/privacy_policy_tm.html")));
                    prefScr.addPreference(aboutapp3);
                }
                // The about case still passes the item on to the superclass.
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
