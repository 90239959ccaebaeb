/*
 * Renders a scrollable news list from a cached feed string and refreshes that cache from the
 * network. onCreateView must run first: it sets view, mContext and res, which shownews and
 * FetchAllData both read, binds a Custom Tabs connection and then calls shownews. shownews filters
 * the cached records by per-source switches in the default preferences and by device language,
 * sorts them newest first and builds one clickable row per record. It also stores the newest
 * timestamp so later renders can highlight what arrived since. A pull-to-refresh starts
 * FetchAllData, which downloads the feed, saves its sections through SaveStrings and calls
 * shownews again.
 */
package uk.co.fenvavik.motocalendarfree;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Nav_NewsFragment_mo extends Fragment {

    /**
     * Only this package's Custom Tabs service is bound in onCreateView.
     */
    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    /**
     * Set when the Custom Tabs service connects and cleared when it disconnects.
     */
    CustomTabsClient mClient;
    CustomTabsIntent customTabsIntent;
    private Context mContext;
    Resources res;
    /**
     * Created from mClient in the connection callback, so it stays null until that asynchronous
     * callback has run.
     */
    CustomTabsSession mCustomTabsSession;
    CustomTabsServiceConnection mCustomTabsServiceConnection;
    /**
     * Per-source visibility switches, re-read from the default preferences on every shownews call,
     * so a refresh picks up changed settings.
     */
    Boolean mo_moweek;
    Boolean mo_therace;
    Boolean mo_crash;
    Boolean mo_motorsport;
    Boolean mo_motogp;
    Boolean mo_autosport;
    Boolean mo_bsn;
    View view;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * When true, links go to any app handling ACTION_VIEW; when false, to a Custom Tab.
     */
    Boolean open_option;
    /**
     * Display mode; only the value "hands" adds the summary line under each headline.
     */
    String news_option;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.nav_fragment_news, null);
        mContext = getActivity();
        res = getResources();

        // Both display options are read here once per view creation, so a change takes effect the
        // next time the view is built.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        news_option = settings.getString("newsoption","hands");
        open_option = settings.getBoolean("openoption",false);



        BottomNavigationView navView = getActivity().findViewById(R.id.navigation);

        // Remove the badge
        navView.removeBadge(navView.getMenu().findItem(R.id.navigation_news).getItemId());

        // Resets the stored unread count for the news tab along with removing its badge.
        SaveStrings("co1_mo_badgenumber","0");

        mSwipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Pulling down only starts the download; the spinner is stopped in
        // FetchAllData.onPostExecute.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {

            new FetchAllData().execute();

        });



        // On connect, warms up the browser process and opens a session; mClient is dropped on
        // disconnect.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mClient = customTabsClient;
                mClient.warmup(0L);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }

        };

        // The binding made here is released in onDestroyView with the same connection object.
        CustomTabsClient.bindCustomTabsService(getActivity(), CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);

        // Links opened through this intent show a share menu item and hide the page title.
        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .addDefaultShareMenuItem()
                .setShowTitle(false)
                .build();

        // Renders whatever is already cached, so the list appears before any refresh.
        shownews();

        return view;
    }

    /** Releases the Custom Tabs binding that onCreateView made for this view. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContext.unbindService(mCustomTabsServiceConnection);
    }

    /**
     * Writes one string to the app's named preferences file with commit, which writes
     * synchronously, so the value is stored before the method returns.
     */
    public void SaveStrings(String key, String data) {
        SharedPreferences prefs = getActivity().getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = prefs.edit();
        pEdit.putString(key, data);
        pEdit.commit();
    }

    public void shownews(){

        // Every source defaults to shown until the user turns it off.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mo_crash = settings.getBoolean("mo_crash",true);
        mo_motorsport = settings.getBoolean("mo_motorsport",true);
        mo_motogp = settings.getBoolean("mo_motogp",true);
        mo_bsn = settings.getBoolean("mo_bsn",true);
        mo_autosport = settings.getBoolean("mo_autosport",true);
        mo_moweek = settings.getBoolean("mo_moweek",true);
        mo_therace = settings.getBoolean("mo_therace",true);

        SharedPreferences prefs = getActivity().getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        // The literal "null" marks that no feed has been saved yet; in that case nothing is
        // rendered and the list keeps its current rows.
        String co1_mo_news = prefs.getString("co1_mo_news", "null");
        // Timestamp, in Unix seconds, of the newest item at the last render; 0 means none yet,
        // which disables highlighting below.
        long co1_mo_news_latest = Long.parseLong(prefs.getString("co1_mo_news_latest", "0"));

        String language = Locale.getDefault().getLanguage();

        if (!co1_mo_news.equals("null")) {

            String news_combined = "";

            LinearLayout all_news = view.findViewById(R.id.news_all);
            // Records are separated by the literal "_*_" (escaped for the regex), and fields
            // within a record by "^^^".
            String[] news = co1_mo_news.split("\\_\\*\\_");

            for (int i = 0; i < news.length; i++) {

                // Field 5 is the source name that all filters compare; a record with fewer than
                // six fields throws here.
                String[] news_parts = news[i].split("\\^\\^\\^");

                // The language branches differ only in which Motorsport.com and MotoGP variants
                // they keep; a kept variant has its source text rewritten to the common display
                // name, e.g. "MotoGPit" becomes "MotoGP.com". Each accepted record is appended
                // with a trailing "_*_".
                if (language == "es" || language == "ca") {
                    if (mo_motorsport == true) {
                        if (news_parts[5].equals("esMotorsport.com")) {
                            news[i] = news[i].replace("esMotorsport.com", "Motorsport.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                    if (mo_motogp == true) {
                        if (news_parts[5].equals("MotoGPes")) {
                            news[i] = news[i].replace("MotoGPes", "MotoGP.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                } else if (language == "it") {
                    if (mo_motorsport == true) {
                        if (news_parts[5].equals("itMotorsport.com")) {
                            news[i] = news[i].replace("itMotorsport.com", "Motorsport.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                    if (mo_motogp == true) {
                        if (news_parts[5].equals("MotoGPit")) {
                            news[i] = news[i].replace("MotoGPit", "MotoGP.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                } else if (language == "de") {
                    if (mo_motorsport == true) {
                        if (news_parts[5].equals("Motorsport.com")) {
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                    if (mo_motogp == true) {
                        if (news_parts[5].equals("MotoGPde")) {
                            news[i] = news[i].replace("MotoGPde", "MotoGP.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                } else if (language == "fr") {
                    if (mo_motorsport == true) {
                        if (news_parts[5].equals("Motorsport.com")) {
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                    if (mo_motogp == true) {
                        if (news_parts[5].equals("MotoGPfr")) {
                            news[i] = news[i].replace("MotoGPfr", "MotoGP.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                } else {
                    if (mo_motorsport == true) {
                        if (news_parts[5].equals("Motorsport.com")) {
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                    if (mo_motogp == true) {
                        if (news_parts[5].equals("MotoGPen")) {
                            news[i] = news[i].replace("MotoGPen", "MotoGP.com");
                            news_combined = news_combined + news[i] + "_*_";
                        }
                    }
                }

                // These sources are kept whatever the language.
                if (mo_crash == true) {
                    if (news_parts[5].equals("Crash.Net")) {
                        news_combined = news_combined + news[i] + "_*_";
                    }
                }
                if (mo_bsn == true) {
                    if (news_parts[5].equals("BSN")) {
                        news_combined = news_combined + news[i] + "_*_";
                    }
                }
                if (mo_autosport == true) {
                    if (news_parts[5].equals("Autosport")) {
                        news_combined = news_combined + news[i] + "_*_";
                    }
                }
                if (mo_moweek == true) {
                    if (news_parts[5].equals("Motorsport Week")) {
                        news_combined = news_combined + news[i] + "_*_";
                    }
                }
                if (mo_therace == true) {
                    if (news_parts[5].equals("The Race")) {
                        news_combined = news_combined + news[i] + "_*_";
                    }
                }

            }

            // The list is rebuilt from scratch on every call, so a refresh replaces rows rather
            // than appending.
            all_news.removeAllViews();

            // Splitting an empty string would give one empty record, so an empty result becomes an
            // empty array; the trailing separator adds no element because split drops trailing
            // empty strings.
            String[] news_out = news_combined.isEmpty() ? new String[0] : news_combined.split("\\_\\*\\_");
            // Sorting compares whole record strings in descending order; with the Unix-seconds
            // timestamp first, "1700000500^^^…" sorts before "1700000100^^^…", giving newest first
            // while timestamps have equal digit counts.
            Arrays.sort(news_out, Collections.reverseOrder());

            int padding16 = mContext.getResources().getDimensionPixelSize(R.dimen.padding16);
            int padding4 = mContext.getResources().getDimensionPixelSize(R.dimen.padding4);
            int textsize16 = mContext.getResources().getDimensionPixelSize(R.dimen.textsize16);

            int out_length = news_out.length;

            // At most 60 rows are built; urlgo has 80 slots, so indices 0 to 59 fit.
            if (out_length > 60) {
                out_length = 60;
            }

            String[] urlgo = new String[80];
            String latest = "0";

            // Current time in seconds, taken once so every row's age is measured from the same
            // instant.
            long unixTime = System.currentTimeMillis() / 1000L;

            for (int i = 0; i < out_length; i++) {

                String[] story = news_out[i].split("\\^\\^\\^");

                // After sorting, the first record is the newest; its timestamp is saved at the
                // end.
                if (i == 0) {
                    latest = story[0];
                }

                // The URL is field 2, and row i's URL is kept at urlgo[i].
                urlgo[i] = story[2];

                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                final LinearLayout n_story = new LinearLayout(mContext);
                n_story.setLayoutParams(params);
                n_story.setPadding(padding16, padding16, padding16, padding16);
                n_story.setOrientation(LinearLayout.VERTICAL);
                // The row id is its index, which the click listener uses to look up the URL in
                // urlgo.
                n_story.setId(i);

                n_story.setForeground(ContextCompat.getDrawable(mContext, R.drawable.ripple_light));

                final TextView news_item = new TextView(mContext);
                news_item.setText(story[1]);
                news_item.setTextAppearance(R.style.nTextw20sb);
                news_item.setPadding(0, 0, 0, padding4);
                news_item.setIncludeFontPadding(false);
                n_story.addView(news_item);

                // Field 3 is the summary.
                if (news_option.equals("hands") == true) {
                    final TextView news_item2 = new TextView(mContext);
                    news_item2.setPadding(0, 0, 0, padding4);
                    news_item2.setTextAppearance(R.style.textw16r);
                    news_item2.setIncludeFontPadding(false);
                    news_item2.setText(story[3]);
                    n_story.addView(news_item2);
                }

                final LinearLayout n_meta = new LinearLayout(mContext);
                n_meta.setGravity(Gravity.CENTER_VERTICAL);
                n_meta.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                n_meta.setOrientation(LinearLayout.HORIZONTAL);

                // Age in seconds, converted to milliseconds for TimeUnit, then split into days,
                // hours, minutes and seconds by subtracting each larger unit in turn.
                long ut_dif = unixTime - Long.parseLong(story[0]);
                String show_time = "";

                ut_dif = ut_dif * 1000;

                int days = (int) TimeUnit.MILLISECONDS.toDays(ut_dif);
                long millis = ut_dif - TimeUnit.DAYS.toMillis(days);

                int hours = (int) TimeUnit.MILLISECONDS.toHours(millis);
                millis = millis - TimeUnit.HOURS.toMillis(hours);
                // this computes the minutes ...
                int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);
                millis = millis - TimeUnit.MINUTES.toMillis(minutes);
                // then the seconds.
                int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis);


                // Traced examples: 93,780 s is 1d 2h 3m and shows "1d 2h"; 86,700 s is 1d 0h 5m,
                // where the 24h rule replaces "1d " and minutes are added, giving "24h 5m";
                // 173,400 s is 2d 0h 10m and shows "2d"; 42 s shows "42s".
                if (days > 0) {
                    show_time = show_time + days + "d ";
                }

                if (hours > 0) {
                    show_time = show_time + hours + "h ";
                }

                // Exactly one day with no extra hours is shown as "24h" instead of "1d".
                if (days == 1 && hours == 0) {
                    show_time = "24h ";
                }

                if (minutes > 0) {
                    if (days > 0 && hours > 0) {

                    } else if (days > 1) {

                    } else {
                        show_time = show_time + minutes + "m ";
                    }
                }

                // Seconds appear only when the age is under a minute.
                if (days == 0 && hours == 0 && minutes == 0) {
                    show_time = show_time + seconds + "s ";
                }

                String show_time_full = show_time + "ago";

                long this_time = Long.parseLong(story[0]);

                if (minutes >= 0) {

                    // A headline gets the colorA background when its timestamp is newer than the
                    // newest one from the previous render; on the first render the stored value is
                    // 0, so nothing is highlighted.
                    if (co1_mo_news_latest < this_time && co1_mo_news_latest != 0) {

                        Spannable spannableString = new SpannableString(story[1]);
                        spannableString.setSpan(new BackgroundColorSpan(ContextCompat.getColor(mContext,R.color.colorA )), 0, story[1].length(), 0);
                        news_item.setText(spannableString);


                    } else {

                        news_item.setText(story[1]);

                    }
                }


                ImageView linkicon = new ImageView(mContext);

                // Each row creates and tints its own export icon.
                VectorDrawableCompat linkdrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_ui_export, null);

                final Drawable linkdrawablew = DrawableCompat.wrap(linkdrawable);
                DrawableCompat.setTint(linkdrawablew, ContextCompat.getColor(mContext, R.color.white90));

                linkicon.setImageDrawable(linkdrawablew);
                linkicon.setLayoutParams(new LinearLayout.LayoutParams(textsize16, textsize16));
                n_meta.addView(linkicon);

                final TextView news_meta = new TextView(mContext);
                news_meta.setTextAppearance(R.style.textw16sb);
                news_meta.setIncludeFontPadding(false);
                news_meta.setPadding(padding4, 0, 0, 0);
                // Field 5, the source name after any rewrite above, is shown next to the icon.
                news_meta.setText(story[5]);
                n_meta.addView(news_meta);

                final TextView news_meta_time = new TextView(mContext);
                news_meta_time.setTextAppearance(R.style.textw16sb);
                news_meta_time.setIncludeFontPadding(false);
                news_meta_time.setText(" \u2022 " + show_time_full);
                n_meta.addView(news_meta_time);

                n_story.addView(n_meta);

                // The listener reads open_option and customTabsIntent when clicked, not when
                // built.
                n_story.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int n_storyID = n_story.getId();

                        String url = urlgo[n_storyID];

                        if (open_option == true) {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(webIntent);
                        } else {
                            customTabsIntent.launchUrl(mContext, Uri.parse(url));
                        }

                    }
                });

                all_news.addView(n_story);

                // A divider is inflated between rows but not after the last one.
                if (i != out_length - 1) {
                    LayoutInflater.from(mContext).inflate(R.layout.inc_div, all_news, true);
                }

            }


            // Stores the newest timestamp only if it moved forward; when no rows were built,
            // latest stays "0" and nothing is saved. apply writes in the background.
            if (Long.parseLong(latest) > co1_mo_news_latest) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("co1_mo_news_latest", latest);
                editor.apply();

            }

        }
    }



    /**
     * Downloads the feed off the main thread and, back on it, stores the sections and re-renders.
     * It reads the fragment's res, mContext and mSwipeRefreshLayout, so it relies on onCreateView
     * having run.
     */
    private class FetchAllData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String results = null;

            try {
                // Plain GET of the URL held in R.string.feedurl.
                URL url = new URL(res.getString(R.string.feedurl));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // Lines are rejoined with "\n", so a non-empty result ends with a newline.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    // An empty body leaves results null, which onPostExecute treats like a failed
                    // download.
                    if (buffer.length() != 0) {
                        results = buffer.toString();
                    }
                }
            } catch (IOException e) {

                // An I/O failure also yields null; the finally block still disconnects and closes
                // the reader.
                return null;

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result != null) {
                // A response with too few sections or fields throws here. The exception is caught,
                // and the stored data is rolled back to what it was before this response.
                SharedPreferences prefs = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
                // Snapshot of every stored value, taken before any write, for the rollback in the
                // catch block.
                Map<String, ?> stored = prefs.getAll();
                try {

                    // The response has sections separated by "_#_", and fields within a section
                    // separated by "_^_". The first section holds messages and the second holds
                    // the weather, calendar, news, results and standings, indexed below.
                    String[] sections = result.split("\\_\\#\\_");
                    String[] messages = sections[0].split("\\_\\^\\_");
                    String[] data = sections[1].split("\\_\\^\\_");

                    // Only the third message field and data fields 1, 3, 4, 5 and 6 are stored;
                    // co1_mo_news is the one shownews reads.
                    SaveStrings("co1_message",messages[2]);

                    SaveStrings("co1_mo_weather2",data[1]);
                    SaveStrings("co1_mo_calendar",data[3]);
                    SaveStrings("co1_mo_news",data[4]);
                    SaveStrings("co1_mo_results",data[5]);
                    SaveStrings("co1_mo_standings",data[6]);

                    shownews();

                }catch (Exception e) {
                    // Rollback: clears the file, rewrites each snapshot entry as a string and
                    // commits, then re-renders from the restored data only if the fragment still
                    // has a view.
                    SharedPreferences.Editor editor = prefs.edit().clear();
                    for (Map.Entry<String, ?> entry : stored.entrySet()) {
                        editor.putString(entry.getKey(), (String) entry.getValue());
                    }
                    editor.commit();
                    if (getView() != null) shownews();
                }

            }

            // Runs whether the download succeeded, failed or returned null, stopping the refresh
            // spinner.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }




}
