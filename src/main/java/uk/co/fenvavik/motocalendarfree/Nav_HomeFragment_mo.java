/*
 * Builds a race-calendar home screen. From a calendar string (a downloaded copy in shared
 * preferences, else a bundled resource) it picks the first round whose race has not ended, fills a
 * header with its flag, circuit facts and cached weather, and lists its sessions both in
 * device-local times and in the calendar's track times. Tapping a session row schedules or cancels
 * an exact alarm to TimeAlarm; the alarm is recorded per session in preferences and restyled by
 * checkAlarms on each redraw. Timers rerun checkwhichnext when they finish, and a background
 * download stores fresh data and then redraws. Row views sit in arrays indexed by session number,
 * plus 30 for the track-time table.
 */
package uk.co.fenvavik.motocalendarfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the views and state that redraws share. checkwhichnext sets the chosen round and session
 * fields, and the click handlers, timers and weatherFunction read them afterwards. Every view
 * lookup goes through the view inflated in onCreateView, so a method that touches views needs that
 * layout alive.
 */
public class Nav_HomeFragment_mo extends Fragment {
    /**
     * Context taken in onCreateView. Every preferences, resource and inflater call in the class
     * goes through it, including those made from timers and the download callback.
     */
    private Context mContext;
    Resources res;
    /**
     * Root layout from onCreateView. checkwhichnext, weatherFunction and checkmessage find their
     * views in it rather than through getView().
     */
    View view;
    /**
     * header1 and header2 are the weekday and date labels of the day header that addDay1 or
     * addDay2 added last. checkwhichnext greys them when that day's last session has ended, so it
     * has to read them before the next day header replaces them.
     */
    TextView header1, header2, progressText, countdownText, countFlag;
    /**
     * headerIcon is the icon container of that same last day header. tableinfo3 is the info panel
     * that the info button shows and hides.
     */
    LinearLayout headerIcon, tableinfo3;
    /**
     * progressCorner is visible while a session is live, and countdownFunction hides it again.
     */
    FrameLayout progressCorner, countdownCorner;
    /**
     * There is one timer of each kind at a time. Each timer is cancelled before a new one replaces
     * it, and both are cancelled in onDestroyView.
     */
    private CountDownTimer progressF, countdownF;
    /**
     * tabletimes1 lists sessions in device-local times computed from their timestamps. tabletimes2
     * lists them in the times written in the round's third block. The radio group shows one of the
     * two and hides the other.
     */
    TableLayout  tabletimes1, tabletimes2;
    AlarmManager alarmManager;
    /**
     * Rebuilt before each use so that it always targets TimeAlarm with an equal intent. This lets
     * a later cancel match the broadcast that was scheduled.
     */
    Intent intent;
    /**
     * x_mins_tag becomes true once the countdown reaches the alarm-offset mark and reruns
     * checkwhichnext, and it stops that rerun from starting a second countdown. It is cleared when
     * the countdown finishes. motoset comes from the checkbox2 preference and adds sessions 8 to
     * 11 to both tables.
     */
    Boolean x_mins_tag, motoset;
    /**
     * Start and end, in epoch seconds, and the slot number of the session that checkwhichnext
     * chose. The progress timer counts against them.
     */
    long currentEnd, currentStart, session_num;
    /**
     * session_names is indexed by session slot. fetch_hc holds the shown circuit's facts: the map
     * query and place id first, then the texts shown as name, alternate name (or "-"), first and
     * record.
     */
    String[] session_names, fetch_hc;
    /**
     * fetchco is the country's display name. flag is the first field of the round's fourth block
     * and is matched against weather forecasts. time_format is "24_hour" unless the preference
     * says otherwise.
     */
    String fetchco, sessionName, time_format, flag;
    /**
     * The shown round's "---" blocks, kept with its position and its qualifying and race start
     * texts for Results_mo when the circuit name is tapped.
     */
    String[] res_row;
    String res_count, res_timeq, res_timef;
    /**
     * Current time in epoch seconds, taken once at the start of each checkwhichnext so that every
     * comparison in one redraw uses the same instant.
     */
    long unixTime;

    /**
     * Row views for the main sessions, indexed by session number (1 to 11) in the local-time table
     * and by session number plus 30 in the track-time table. 45 slots cover both ranges.
     */
    LinearLayout[] sessionIcon = new LinearLayout[45];
    TextView[] talmXa = new TextView[45];
    TextView[] talmXb = new TextView[45];
    ImageView[] almX = new ImageView[45];
    PendingIntent pendingIntent;
    /**
     * Per session number, 1 means the row has no alarm and 2 means it has one. The click handler
     * toggles it, and checkAlarms sets it from stored preferences. Valid indexes are 0 to 10.
     */
    int[] rowClick = new int[]{1,1,1,1,1,1,1,1,1,1,1};
    /**
     * sessionState is 1 for an upcoming session, 2 for none and 3 for a live one. alarm_offset is
     * the alarm lead time in seconds, so an alarm fires that long before its session starts.
     */
    int sessionState, alarm_offset;
    /**
     * 1 when the session is the last row of its day in the local-time table, else 0. It picks the
     * bottom or middle bullet layout each time a row is restyled.
     */
    int[] bulletX1 = new int[8];
    /**
     * The same flag for the track-time table, whose day groups are set by position rather than by
     * comparing weekdays.
     */
    int[] bulletX2 = new int[8];

    /**
     * Inflates the layout and reads preferences. It then draws at once from stored data and starts
     * the download, which redraws with fresh data. The listeners set here read fields that
     * checkwhichnext fills, so it must run before any tap can arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nav_fragment_home, null);

        mContext = getContext();
        res = getResources();
        session_names = res.getStringArray(R.array.session_names_mo);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Preferences are read once per view, so a change shows the next time the view is created.
        time_format = sharedPref.getString("timeformat", "24_hour");
        motoset = sharedPref.getBoolean("checkbox2", false);
        // The offset preference holds minutes as a string, and multiplying by 60 gives seconds:
        // "15" becomes 900. A non-numeric value throws here.
        alarm_offset = (Integer.parseInt(sharedPref.getString("alarmoffset", "0")) * 60);

        countdownText = view.findViewById(R.id.countdownText);
        progressText = view.findViewById(R.id.progressText);
        countFlag = view.findViewById(R.id.countFlag);
        tabletimes1 = view.findViewById(R.id.tabletimes1);
        tabletimes2 = view.findViewById(R.id.tabletimes2);
        tableinfo3 = view.findViewById(R.id.tableinfo3);

        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Cleared so that the first checkwhichnext may start a countdown.
        x_mins_tag = false;
        progressCorner = view.findViewById(R.id.progressCorner);
        ImageView prCi = view.findViewById(R.id.progressTriangle);
        Drawable dPRC = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.new_triangle, null));
        DrawableCompat.setTint(dPRC, ContextCompat.getColor(mContext, R.color.InProgress));
        prCi.setImageDrawable(dPRC);

        ImageView mlinkFlag = view.findViewById(R.id.maplink_img);
        Drawable dmlinkFlag = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_ui_export, null) );
        DrawableCompat.setTint(dmlinkFlag, ContextCompat.getColor(mContext, R.color.white90));
        mlinkFlag.setImageDrawable(dmlinkFlag);

        ImageView info_img = view.findViewById(R.id.info_img);
        Drawable dinfo_img = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_help, null) );
        DrawableCompat.setTint(dinfo_img, ContextCompat.getColor(mContext, R.color.black90));
        info_img.setImageDrawable(dinfo_img);

        LinearLayout nitwrap =  view.findViewById(R.id.info_button_wrap);
        nitwrap.setClickable(true);
        nitwrap.setFocusable(true);
        nitwrap.setForeground(ContextCompat.getDrawable(mContext, R.drawable.ripple_dark));

        // Draws from the stored or bundled calendar before the download starts. The screen is
        // filled, and fetch_hc and res_row are set, before any listener below can run.
        checkwhichnext();

        // onPostExecute runs on the main thread, so it can redraw views directly. A response that
        // splits into too few parts or fails to draw is rolled back in its catch.
        new FetchAllData().execute();

        // Looks up the navigation view in the host activity, so the activity must already hold
        // that view.
        badgeNewsChecker();

        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice of table is not stored, so each new view starts with the visibilities
                // from the layout.
                switch (checkedId) {
                    case R.id.radio_tt:
                        tabletimes2.setVisibility(View.VISIBLE);
                        tabletimes1.setVisibility(View.GONE);
                        break;
                    case R.id.radio_yt:
                        tabletimes1.setVisibility(View.VISIBLE);
                        tabletimes2.setVisibility(View.GONE);
                        break;
                }
            }
        });

        nitwrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tableinfo3.getVisibility() == View.VISIBLE) {
                    tableinfo3.setVisibility(View.GONE);
                } else {
                    tableinfo3.setVisibility(View.VISIBLE);
                }
            }
        });

        LinearLayout maplink = view.findViewById(R.id.maplink);
        maplink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a map search from the first two circuit entries of the array that
                // checkwhichnext loaded for the shown round.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + fetch_hc[0] + "&query_place_id=" + fetch_hc[1]));
                startActivity(i);
            }
        });

        TextView hc_name = view.findViewById(R.id.hc_name);
        hc_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The round shown by checkwhichnext. Its fifth block writes "~~" for the "**"
                // that Results_mo splits on, as "**" splits the calendar's rounds.
                Intent i = new Intent(mContext, Results_mo.class);
                i.putExtra("whichresults", res_count);
                i.putExtra("whichcircuit", fetch_hc[2] + "^_^" + res_row[4].replace("~~", "**"));
                i.putExtra("whichtimeq", res_timeq);
                i.putExtra("whichtimef", res_timef);
                // The fourth field of the round's first block, the same value the tables use to
                // decide whether to show "TBC".
                i.putExtra("whichtbc", res_row[0].split("\\^\\^\\^")[3]);
                // The round's fourth block: image key, lap counts, track length and turn counts.
                i.putExtra("whichdetails", res_row[3]);
                // All circuit entries joined with "^_^" for the results screen to split again.
                i.putExtra("whichmap", android.text.TextUtils.join("^_^", fetch_hc));
                startActivity(i);
            }
        });

        LinearLayout messageUpdateBox = view.findViewById(R.id.messageUpdateBox);
        messageUpdateBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store link when the update box that checkmessage reveals is tapped.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.storeurl)));
                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Counts stored news articles newer than the last one read, only from sources the user has
     * enabled, and shows that count on the news tab's badge. It needs the downloaded news in
     * "co1_mo_news" and a nonzero read marker in "co1_mo_news_latest". With either missing, the
     * badge is removed and no new one is drawn.
     */
    public void badgeNewsChecker()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Each source counts unless its preference is switched off, and every one defaults to
        // true.
        Boolean mo_crash = sharedPref.getBoolean("mo_crash", true);
        Boolean mo_motorsport = sharedPref.getBoolean("mo_motorsport", true);
        Boolean mo_motogp = sharedPref.getBoolean("mo_motogp", true);
        Boolean mo_bsn = sharedPref.getBoolean("mo_bsn", true);
        Boolean mo_autosport = sharedPref.getBoolean("mo_autosport", true);
        Boolean mo_moweek = sharedPref.getBoolean("mo_moweek", true);
        Boolean mo_therace = sharedPref.getBoolean("mo_therace", true);
        // Never changed below, so a drawn badge always carries its number.
        Boolean shownewsbadge = true;

        SharedPreferences sp = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        String fetchnews = sp.getString("co1_mo_news", "null");
        // Timestamp of the newest article already seen, compared with each article's first field.
        // "0" means no marker, and a non-numeric value throws.
        long fetchnews_latest = Long.parseLong(sp.getString("co1_mo_news_latest", "0"));

        String language = Locale.getDefault().getLanguage();

        if(!fetchnews.equals("null")){
            // Articles are joined with "_*_". Within each article, fields are joined with "^^^":
            // the first is a timestamp and the sixth is the source name. An article with fewer
            // than six fields makes the loop throw.
            String[] r_articles = fetchnews.split("\\_\\*\\_");
            int i, ran = r_articles.length;
            String[] ro;
            String comglue2 = "";

            // Kept articles are re-joined into comglue2 with "_*_". Which branch runs depends on
            // the device language. Some sources are renamed in the whole article text before
            // appending, for example "MotoGPen" becomes "MotoGP.com".
            for (i=0; i<ran; i++) {
                ro = r_articles[i].split("\\^\\^\\^");

                if (language=="es" || language=="ca") {
                    if (mo_motorsport && ro[5].equals("esMotorsport.com") ) {
                        r_articles[i] = r_articles[i].replace("esMotorsport.com", "Motorsport.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                    if (mo_motogp && ro[5].equals("MotoGPes") ) {
                        r_articles[i] = r_articles[i].replace("MotoGPes", "MotoGP.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                } else if(language=="it") {
                    if (mo_motorsport && ro[5].equals("itMotorsport.com") ) {
                        r_articles[i] = r_articles[i].replace("itMotorsport.com", "Motorsport.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                    if (mo_motogp && ro[5].equals("MotoGPit") ) {
                        r_articles[i] = r_articles[i].replace("MotoGPit", "MotoGP.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                } else if (language== "de") {
                    if (mo_motorsport && ro[5].equals("Motorsport.com") ) {
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                    if (mo_motogp && ro[5].equals("MotoGPde") ) {
                        r_articles[i] = r_articles[i].replace("MotoGPde", "MotoGP.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                } else if (language== "fr") {
                    if (mo_motorsport && ro[5].equals("Motorsport.com") ) {
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                    if (mo_motogp && ro[5].equals("MotoGPfr") ) {
                        r_articles[i] = r_articles[i].replace("MotoGPfr", "MotoGP.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                } else {
                    if (mo_motorsport && ro[5].equals("Motorsport.com") ) {
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                    if (mo_motogp && ro[5].equals("MotoGPen") ) {
                        r_articles[i] = r_articles[i].replace("MotoGPen", "MotoGP.com");
                        comglue2 = comglue2 + r_articles[i] + "_*_";
                    }
                }
                // These sources are checked in every language branch.
                if (mo_crash && ro[5].equals("Crash.Net") ) {
                    comglue2 = comglue2 + r_articles[i] + "_*_";
                }
                if (mo_bsn && ro[5].equals("BSN") ) {
                    comglue2 = comglue2 + r_articles[i] + "_*_";
                }
                if (mo_autosport && ro[5].equals("Autosport") ) {
                    comglue2 = comglue2 + r_articles[i] + "_*_";
                }
                if (mo_moweek && ro[5].equals("Motorsport Week") ) {
                    comglue2 = comglue2 + r_articles[i] + "_*_";
                }

                if (mo_therace && ro[5].equals("The Race") ) {
                    comglue2 = comglue2 + r_articles[i] + "_*_";
                }
            }

            // Find the latest news among the filtered articles
            String[] source_dates = comglue2.split("\\_\\*\\_");

            // A descending string sort. Because the timestamp leads each article, the newest comes
            // first as long as all timestamps have the same number of digits.
            Arrays.sort(source_dates, Collections.reverseOrder());
            // When no article is kept, the array holds one empty string. Its date fails to parse,
            // latest becomes 0, and that hides the badge.
            String[] newest = source_dates[0].split("\\^\\^\\^");

            long latest;
            int unreads = 0;

            try {
                latest = Long.parseLong(newest[0]);
                try {
                    long I;

                    // Walks at most the 11 newest articles and counts those newer than the marker,
                    // so the count never exceeds 11. Because the list is sorted, once one article
                    // is older all later ones are too. Example: marker 1000 with dates 1300, 1200,
                    // 1100 and 900 counts 3.
                    for (I = 0; I < 11; I++) {
                        String article[] = source_dates[(int) I].split("\\^\\^\\^");
                        long sp_latest = Long.parseLong(article[0]);

                        if (fetchnews_latest < sp_latest) {
                            unreads++;
                        }

                    }
                } catch (Throwable t) {
                    // Fewer articles or an unreadable date: keep the count so far
                }
            } catch (Throwable t) {
                latest = 0;
            }
            // The count is saved only when a marker exists and the newest article is past it. A
            // zero marker never saves a count.
            if (fetchnews_latest < latest && fetchnews_latest != 0) {
                SaveStrings("co1_mo_badgenumber", String.valueOf(unreads));
            }

            BottomNavigationView navView = getActivity().findViewById(R.id.navigation);
            MenuItem mBadgeHolder = navView.getMenu().findItem(R.id.navigation_news);

            // badge number update
            navView.removeBadge(mBadgeHolder.getItemId());
            
            // The badge is drawn only under the same rule that saved the count, after any earlier
            // badge was removed, so a stale badge disappears when nothing is new.
            if (fetchnews_latest < latest && fetchnews_latest != 0) {
                BadgeDrawable badge = navView.getOrCreateBadge(mBadgeHolder.getItemId());

                badge.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                badge.setBadgeTextColor(ContextCompat.getColor(mContext, R.color.white90));
                if (shownewsbadge) { // Enable/ disable number show on badge
                    // At most two characters, so counts of 10 and 11 are not shown in full.
                    badge.setMaxCharacterCount(2);
                    badge.setNumber(unreads);
                }
            }

        }
    }

    /**
     * Chooses the round and session to show and rebuilds the header, both timetables and the
     * weather from scratch. Timers and the download call it again, so each call must be able to
     * rebuild every row. The calendar's rounds are split on "**": the first part is a header, then
     * one part per round, then one more part used after the last race.
     */
    public void checkwhichnext() {
        unixTime = (System.currentTimeMillis() / 1000L);

        String calendarData = res.getString(R.string.calendarData_mo);
        SharedPreferences sp = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        // A downloaded calendar, when present, replaces the bundled one. Line breaks from the
        // download are removed before splitting.
        String webcalendar = sp.getString("co1_mo_calendar", "null");
        if(!webcalendar.equals("null")){
            calendarData = webcalendar.replaceAll("[\n\r]", "");
        }

        String[] campaigns = calendarData.split("\\*\\*");

        String[] rel_row;
        String act = "0";

        // The round count is the header's second "---" field. A non-numeric value throws.
        int rounds_len = Integer.parseInt(campaigns[0].split("---")[1]);

        int i, that_count = rounds_len;

        boolean foundignore = false;

        for (i=1; i<=rounds_len; i++) {
            // The "---" blocks of a round are: 0 info (round number, flag code, country key, TBC
            // flag), 1 sessions (a count, then one comma list per session), 2 track times, 3 home
            // info, and 4 a block passed on to the results screen.
            rel_row = campaigns[i].split("---");

            String[] rel_row1 = rel_row[1].split("\\^\\^\\^");
            String[] rel_row3 = rel_row[3].split("\\^\\^\\^");
            // Session fields are: year, month (0 to 11), day, hour and minute in GMT; a type code;
            // the row number or "0"; and the length in minutes.
            String[] flag_rr = rel_row1[Integer.parseInt(rel_row1[0])].split(",");
            // Use the race session if there is one, otherwise the last session
            for (int x=1; x<=Integer.parseInt(rel_row1[0]); x++) {
                String[] tsplits = rel_row1[x].split(",");
                // If several sessions have the type "rac", the last one wins.
                if(tsplits[5].equals("rac") ) {
                    flag_rr = rel_row1[x].split(",");
                }
            }

            // Race start in GMT epoch seconds, taken from the chosen session's first five fields.
            int race_start = componentTimeToTimestamp(Integer.parseInt(flag_rr[0]), Integer.parseInt(flag_rr[1]), Integer.parseInt(flag_rr[2]), Integer.parseInt(flag_rr[3]), Integer.parseInt(flag_rr[4]) );

            // The act guard keeps the first round whose race has not ended. Example: a race
            // starting at 5,000 with length 45 ends at 7,700, so at time 7,000 its round is still
            // chosen while later rounds are skipped.
            if (unixTime < race_start + (Integer.parseInt(flag_rr[7]) * 60) && act.equals("0")) {
                flag = rel_row3[0];
                that_count = i;
                act = "1";
                foundignore = true;
            }
        }

        if (!foundignore) {

            // Every race is over, so the entry after the last round is used. The header marks it
            // as the next season when its round number exceeds the count.
            that_count = rounds_len + 1;
            rel_row = campaigns[that_count].split("---");

            String[] rel_row1 = rel_row[1].split("\\^\\^\\^");
            String[] rel_row3 = rel_row[3].split("\\^\\^\\^");
            String[] flag_rr = rel_row1[Integer.parseInt(rel_row1[0])].split(",");
            // Use the race session if there is one, otherwise the last session
            for (int x=1; x<=Integer.parseInt(rel_row1[0]); x++) {
                String[] tsplits = rel_row1[x].split(",");
                if(tsplits[5].equals("rac") ) flag_rr = rel_row1[x].split(",");
            }

            // The result is not used; the session fields are only parsed
            componentTimeToTimestamp(Integer.parseInt(flag_rr[0]), Integer.parseInt(flag_rr[1]), Integer.parseInt(flag_rr[2]), Integer.parseInt(flag_rr[3]), Integer.parseInt(flag_rr[4]) );

            flag = rel_row3[0];
            act = "1";
        }

        if (act.equals("1")) {

            rel_row = campaigns[that_count].split("---");

            // From here rel_row is the chosen round, and infodet, sessions, tracktimes and onhome
            // are its first four blocks.
            String[] infodet = rel_row[0].split("\\^\\^\\^");
            String[] sessions = rel_row[1].split("\\^\\^\\^");
            String[] tracktimes = rel_row[2].split("\\^\\^\\^");
            String[] onhome = rel_row[3].split("\\^\\^\\^");

            // Sessions 1 to 7 decide the header state. Each needs at least eight fields, and a "0"
            // at index 6 leaves its slot empty.
            String[] sigsects = sessions[1].split(",");
            String[] sigsects2 = sessions[2].split(",");
            String[] sigsects3 = sessions[3].split(",");
            String[] sigsects4 = sessions[4].split(",");
            String[] sigsects5 = sessions[5].split(",");
            String[] sigsects6 = sessions[6].split(",");
            String[] sigsects7 = sessions[7].split(",");
            // Each session takes the slot of its number, so a slot's index names it in
            // session_names. A skipped session leaves its slot 0, and a 0 slot never counts as
            // upcoming or live below.
            long[] ztimes = new long[8];
            // ztimes_block holds each slot's end time, and ztimes holds its start.
            long[] ztimes_block = new long[8];
            int countsta = 1;

            if(!sigsects[6].equals("0")) {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects[0]), Integer.parseInt(sigsects[1]), Integer.parseInt(sigsects[2]), Integer.parseInt(sigsects[3]), Integer.parseInt(sigsects[4]) );
                // End = start + length in minutes × 60. For example, 45 minutes adds 2,700
                // seconds.
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects[7]) *60);
            }
            countsta++;
            if(!sigsects2[6].equals("0"))   {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects2[0]), Integer.parseInt(sigsects2[1]), Integer.parseInt(sigsects2[2]), Integer.parseInt(sigsects2[3]), Integer.parseInt(sigsects2[4]) );
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects2[7]) *60);
            }
            countsta++;
            if(!sigsects3[6].equals("0")) {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects3[0]), Integer.parseInt(sigsects3[1]), Integer.parseInt(sigsects3[2]), Integer.parseInt(sigsects3[3]), Integer.parseInt(sigsects3[4]) );
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects3[7]) *60);
            }
            countsta++;
            if(!sigsects4[6].equals("0")) {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects4[0]), Integer.parseInt(sigsects4[1]), Integer.parseInt(sigsects4[2]), Integer.parseInt(sigsects4[3]), Integer.parseInt(sigsects4[4]) );
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects4[7]) *60);
            }
            countsta++;
            if(!sigsects5[6].equals("0")) {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects5[0]), Integer.parseInt(sigsects5[1]), Integer.parseInt(sigsects5[2]), Integer.parseInt(sigsects5[3]), Integer.parseInt(sigsects5[4]) );
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects5[7]) *60);
            }
            countsta++;
            if(!sigsects6[6].equals("0")) {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects6[0]), Integer.parseInt(sigsects6[1]), Integer.parseInt(sigsects6[2]), Integer.parseInt(sigsects6[3]), Integer.parseInt(sigsects6[4]) );
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects6[7]) *60);
            }
            countsta++;
            if(!sigsects7[6].equals("0")) {
                ztimes[countsta] = componentTimeToTimestamp(Integer.parseInt(sigsects7[0]), Integer.parseInt(sigsects7[1]), Integer.parseInt(sigsects7[2]), Integer.parseInt(sigsects7[3]), Integer.parseInt(sigsects7[4]) );
                ztimes_block[countsta] = ztimes[countsta] + (Integer.parseInt(sigsects7[7]) *60);
            }


            int i2;
            // sessionState 2 means nothing is upcoming or live, 1 means a session is still to
            // start, and 3 means a session is in progress.
            sessionState = 2;
            // Reset on every call so that nothing from an earlier redraw carries into this one.
            currentStart = 0;
            currentEnd = 0;
            session_num = 0;

            // The sessionState == 2 guard keeps the first session whose start lies in the future.
            for (i2=1; i2<=7; i2++) {
                // Example: slots 3 and 4 both start later. Slot 3 wins, because the state has
                // already changed by the time slot 4 is checked.
                if (unixTime < ztimes[i2] && sessionState == 2) {
                    sessionState = 1;
                    currentStart = ztimes[i2];
                    currentEnd = ztimes_block[i2];

                    if(infodet[4].equals("s") ) {
                        session_names = res.getStringArray(R.array.session_names_mo);
                    } else {
                        session_names = res.getStringArray(R.array.session_names_mo);
                    }
                    // The slot number indexes the names array directly, so slot 4 takes its fifth
                    // entry.
                    sessionName = session_names[i2];
                    session_num = i2;
                }
            }
            // Runs after the upcoming pass, so a live session replaces the upcoming one. The end
            // second itself still counts as live. If live slots overlap, the last one wins.
            for (i2=1; i2<=7; i2++) {
                if (unixTime >= ztimes[i2] && unixTime <= ztimes_block[i2]) {
                    sessionState = 3;
                    currentStart = ztimes[i2];
                    currentEnd = ztimes_block[i2];

                    if(infodet[4].equals("s")) {
                        session_names = res.getStringArray(R.array.session_names_mo);
                    } else {
                        session_names = res.getStringArray(R.array.session_names_mo);
                    }
                    sessionName = session_names[i2];
                    session_num = i2;
                }
            }

            // HEADER SECTION - Flag, Country, Round number etc.
            String rounds = infodet[0];
            // The country key names a string resource holding the display name. With an "m"
            // prefix, it names a string array holding the circuit facts. A missing resource makes
            // getIdentifier return 0, and the lookup then throws.
            String fetchcoun_s = infodet[2];
            int retrieveflag2 = mContext.getResources().getIdentifier(fetchcoun_s, "string", mContext.getPackageName());
            fetchco = res.getString(retrieveflag2);
            fetchcoun_s = "m" + infodet[2];
            int retrieveflagx = mContext.getResources().getIdentifier(fetchcoun_s, "array", mContext.getPackageName());
            fetch_hc = res.getStringArray(retrieveflagx);

            // The flag image is "flag_" plus the flag code, clipped to the rounded background by
            // setClipToOutline.
            int drawableResourceId3b = mContext.getResources().getIdentifier("flag_" + infodet[1], "drawable", mContext.getPackageName());
            ImageView flagb = view.findViewById(R.id.img_wrap_flag);
            flagb.setImageResource(drawableResourceId3b);
            flagb.setBackgroundResource(R.drawable.flag_shape_big);
            flagb.setClipToOutline(true);
            flagb.setAdjustViewBounds(true);

            TextView preb0 = view.findViewById(R.id.pp0);
            TextView preb1 = view.findViewById(R.id.pp1a);
            int baseround = Integer.valueOf(rounds);
            if(sessionState == 3) {
                preb0.setText("CURRENT SESSION");
                preb1.setText("R" + rounds);
            } else {
                // A round number above the count marks the extra entry as the next season's
                // opener, which is shown as R1.
                if (baseround > rounds_len) {
                    preb0.setText("UPCOMING SEASON");
                    preb1.setText("R1");
                } else {
                    preb0.setText("UPCOMING SESSION");
                    preb1.setText("R" + rounds);
                }
            }
            preb1 = view.findViewById(R.id.pp1);
            preb1.setText(" " + fetchco + " ");

            // The circuit photo and the track map both use the first home-info field as a
            // resource-name suffix.
            int drawableResourceId1 = mContext.getResources().getIdentifier("mp1_" + onhome[0], "drawable", mContext.getPackageName());
            ImageView viewphotoimg = view.findViewById(R.id.home_photo);
            viewphotoimg.setImageResource(drawableResourceId1);

            int drawableResourceId2 = mContext.getResources().getIdentifier("mn2_" + onhome[0], "drawable", mContext.getPackageName());
            ImageView viewmapimg = view.findViewById(R.id.track_map);
            viewmapimg.setImageResource(drawableResourceId2);

            // For the flag code "em", the two practice names are shortened before they are shown.
            if (infodet[1].equals("em") && sessionName.equals("Free Practice 1") ) {
                sessionName = "FP1";
            } else if (infodet[1].equals("em") && sessionName.equals("Free Practice 2") ) {
                sessionName = "FP2";
            }
            TextView preb2 = view.findViewById(R.id.pp2);
            preb2.setText(sessionName);

            TextView preb3 = view.findViewById(R.id.hc_name);
            preb3.setText(fetch_hc[2]);
            // Kept for the circuit-name tap, which opens the results for this round.
            res_row = rel_row; res_count = String.valueOf(that_count);

            // Only fails when the fifth block is missing
            rel_row[4].split("\\^\\^\\^");
            // Turn counts are written as "total*left*right". For example, "14*5*9" shows as "14 (5
            // left, 9 right)".
            String[] att = onhome[4].split("\\*");
            // Converts kilometres to miles. Locale.UK forces a dot as the decimal mark, so "4.2"
            // shows as "4.2 km • 2.610 mi".
            float round_calc = Float.parseFloat(onhome[3]) * 0.6214f;

            preb3 = view.findViewById(R.id.hc_track);
            preb3.setText(onhome[3] + " km \u2022 " + String.format( Locale.UK, "%.3f", round_calc) + " mi");

            preb3 = view.findViewById(R.id.hc_laps);
            preb3.setText(att[0] + " (" + att[1] + " left, " + att[2] + " right)");

            preb3 = view.findViewById(R.id.hc_first);
            preb3.setText(fetch_hc[4]);

            preb3 = view.findViewById(R.id.hc_record);
            preb3.setText(fetch_hc[5]);

            TextView preb4 = view.findViewById(R.id.hc_aka1);
            TextView preb5 = view.findViewById(R.id.hc_aka2);

            // A "-" means there is no alternate name, so both the label and its value are hidden.
            if (fetch_hc[3].equals("-")) {
                preb4.setVisibility(View.GONE);
                preb5.setVisibility(View.GONE);
            } else {
                preb5.setText(fetch_hc[3]);
            }

// TIME DATA FROM CALENDAR
            int MaxSessions = Integer.parseInt(sessions[0]);

            // The sessions and track-time blocks must each hold 11 entries after the count,
            // because all 11 are split here even when fewer are used. Slot 0 stays null.
            // retimes_end is split separately so that end-time edits leave the start fields alone.
            String[][] restimes = new String[12][];
            String[][] retimes = new String[12][];
            String[][] retimes_end = new String[12][];
            for (i2=1; i2<=11; i2++) {
                restimes[i2] = sessions[i2].split(",");
                retimes[i2] = tracktimes[i2].split(",");
                retimes_end[i2] = tracktimes[i2].split(",");
            }

            // End time = start time plus the session length
            for (i2=1; i2<=MaxSessions; i2++) {
                // Minutes overflow into the hour. Example: 14:40 with 45 minutes gives 85, so the
                // hour becomes 15 and the minute "25".
                retimes_end[i2][4] = String.valueOf( Integer.parseInt(retimes[i2][4]) + Integer.parseInt(restimes[i2][7]) );
                int rad2 = Integer.parseInt(retimes_end[i2][4])/60;
                if(rad2 >= 1) {
                    retimes_end[i2][3] = String.valueOf( Integer.parseInt(retimes[i2][3]) + rad2);
                    retimes_end[i2][4] = String.format("%02d", Integer.parseInt(retimes_end[i2][4])  - (rad2*60) );
                }
            }

            // Track times become 12-hour. Hours after 12 lose 12, and each side gets AM or PM.
            // When start and end share a half, the start's suffix is dropped. Example: 14:30 to
            // 15:15 shows as "2:30 - 3:15 PM".
            if (time_format.equals("12_hour")) { // Convert the times to 12 hour format where needed
                int[] hourto = new int[12];
                int[] endto = new int[12];

                for (i2=1; i2<=11; i2++) {
                    hourto[i2] = Integer.parseInt(retimes[i2][3]) ; endto[i2] = Integer.parseInt(retimes_end[i2][3]);
                }

                // Only the sessions counted in the first block are converted. Hour 12 keeps its
                // number and gets PM.
                for(i2=1; i2<=MaxSessions; i2++) {
                    if(hourto[i2] > 11) {retimes[i2][4] = retimes[i2][4] + " PM"; } else {retimes[i2][3] = "" + hourto[i2]; retimes[i2][4] = retimes[i2][4] + " AM"; }
                    if(hourto[i2] > 12) {retimes[i2][3] = String.valueOf(hourto[i2] - 12); }

                    if(endto[i2] > 11) {retimes_end[i2][4] = retimes_end[i2][4] + " PM"; } else {retimes_end[i2][3] = "" + endto[i2]; retimes_end[i2][4] = retimes_end[i2][4] + " AM"; }
                    if(endto[i2] > 12) {retimes_end[i2][3] = String.valueOf(endto[i2] - 12); }

                    if( (retimes[i2][4].contains("AM") && retimes_end[i2][4].contains("AM")) || (retimes[i2][4].contains("PM") && retimes_end[i2][4].contains("PM")) ) {retimes[i2][4] = retimes[i2][4].split(" ")[0]; }
                }
            }

            // Local times come from the GMT timestamp read in the device's time zone, so they
            // follow the user's zone and daylight saving.
            Calendar calendar_cr = new GregorianCalendar(TimeZone.getDefault());
            long[] ztimes_cr = new long[12];
            long[] ztimes_end_cr = new long[12];
            int[] dayofweek = new int[12];
            String[] hourtra = new String[12];
            String[] minutra = new String[12];
            String[] endhour = new String[12];
            String[] endminu = new String[12];

            for (i2=1; i2<=MaxSessions; i2++) {
                ztimes_cr[i2] = componentTimeToTimestamp(Integer.parseInt(sessions[i2].split(",")[0]), Integer.parseInt(sessions[i2].split(",")[1]), Integer.parseInt(sessions[i2].split(",")[2]), Integer.parseInt(sessions[i2].split(",")[3]), Integer.parseInt(sessions[i2].split(",")[4]) );
                // The timestamps are in seconds, while Calendar works in milliseconds.
                long wfnow = ztimes_cr[i2]*1000;
                calendar_cr.setTimeInMillis(wfnow);
                // The weekday of each session lets the table compare neighbours to find where one
                // day ends.
                dayofweek[i2] = calendar_cr.get(Calendar.DAY_OF_WEEK);
                hourtra[i2] = String.valueOf(calendar_cr.get(Calendar.HOUR_OF_DAY));
                minutra[i2] = String.valueOf(calendar_cr.get(Calendar.MINUTE));

                // Single-digit hours are padded, so "7" becomes "07". Minutes get a leading zero
                // only for the values 0 and 5.
                if (hourtra[i2].length()<2) {hourtra[i2] = 0 + hourtra[i2];}
                if (minutra[i2].equals("0")) {minutra[i2] = "00";}
                if (minutra[i2].equals("5")) {minutra[i2] = "05";}
                if (time_format.equals("12_hour")) {
                    // Hours after noon lose 12, and AM or PM goes after the minutes. For example,
                    // 19:05 becomes "7" and "05 PM".
                    if (calendar_cr.get(Calendar.HOUR_OF_DAY) > 12 ) {hourtra[i2] = String.valueOf(calendar_cr.get(Calendar.HOUR_OF_DAY)-12); } else {hourtra[i2] = String.valueOf(calendar_cr.get(Calendar.HOUR_OF_DAY)); }
                    // On the 12-hour clock, midnight shows as 12.
                    if (hourtra[i2].equals("0")) {hourtra[i2] = "12";}
                    if (calendar_cr.get(Calendar.AM_PM) == Calendar.PM) {minutra[i2] = minutra[i2] + " PM";} else { minutra[i2] = minutra[i2] + " AM";}
                }
                // Start times of qualifying (4) and the race (7) as the first table shows them.
                if (i2 == 4) res_timeq = hourtra[i2] + ":" + minutra[i2];
                if (i2 == 7) res_timef = hourtra[i2] + ":" + minutra[i2];

                // Adds the length in minutes to the start so that the end rolls over hours and
                // days. For example, 23:30 plus 45 ends at 00:15.
                calendar_cr.setTimeInMillis(wfnow);
                calendar_cr.add(Calendar.MINUTE, Integer.parseInt(sessions[i2].split(",")[7]));
                endhour[i2] = String.valueOf(calendar_cr.get(Calendar.HOUR_OF_DAY));
                endminu[i2] = String.valueOf(calendar_cr.get(Calendar.MINUTE));

                ztimes_end_cr[i2] = ztimes_cr[i2] + (Integer.parseInt(sessions[i2].split(",")[7]) *60);
                if (endhour[i2].length()<2) {endhour[i2] = 0 + endhour[i2];}
                if (endminu[i2].equals("0")) {endminu[i2] = "00";}
                if (endminu[i2].equals("5")) {endminu[i2] = "05";}
                if (time_format.equals("12_hour")) {
                    if (calendar_cr.get(Calendar.HOUR_OF_DAY) > 12 ) {endhour[i2] = String.valueOf(calendar_cr.get(Calendar.HOUR_OF_DAY)-12); } else {endhour[i2] = String.valueOf(calendar_cr.get(Calendar.HOUR_OF_DAY)); }
                    if (endhour[i2].equals("0")) {endhour[i2] = "12";}
                    if (calendar_cr.get(Calendar.AM_PM) == Calendar.PM) {endminu[i2] = endminu[i2] + " PM";} else { endminu[i2] = endminu[i2] + " AM";}
                    // When start and end share AM or PM, only the end keeps it. For example, 9:00
                    // AM to 9:40 AM shows the suffix once, at the end.
                    if( (minutra[i2].contains("AM") && endminu[i2].contains("AM")) || (minutra[i2].contains("PM") && endminu[i2].contains("PM")) ) {minutra[i2] = minutra[i2].split(" ")[0]; }
                }

            }

            // -------------------------------------------------------------------------------------------------
            tabletimes1.removeAllViews();
            // Both tables are emptied on each redraw, so reruns from timers or the download do not
            // stack rows.
            tabletimes2.removeAllViews();
            LayoutInflater factory = LayoutInflater.from(mContext);

            // toggleVariable copies bulletX1 so that each row receives its bullet shape.
            int[] toggleVariable = new int[8];

            // "0" means no lap count is shown. Sessions 5 and 7 take their lap counts from the
            // home-info block instead.
            String[] d2FormatID = new String[]{"0","0","0"};

            // In the local-time table, a day header opens with session 1. When the next session
            // falls on another weekday, the current row gets the bottom bullet and a new day
            // header follows. Before that header is added, the ending day's header is greyed if
            // this session is over, since the header fields still point at it.
            addDay1(ztimes_cr[1]);
            if (dayofweek[1] != dayofweek[2]) {bulletX1[1] = 1; toggleVariable[1]=1;} else {bulletX1[1] = 0; toggleVariable[1] = 0;}
            addSession1(1, infodet[3], restimes[1][6], restimes[1][5], ztimes_cr[1], ztimes_end_cr[1], hourtra[1], minutra[1], endhour[1], endminu[1], toggleVariable[1], d2FormatID[0]);
            if (dayofweek[1] != dayofweek[2]) { if (unixTime>ztimes_end_cr[1]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); } addDay1(ztimes_cr[2]); }
            if (dayofweek[2] != dayofweek[3]) {bulletX1[2] = 1; toggleVariable[2]=1;} else {bulletX1[2] = 0; toggleVariable[2] = 0;}
            addSession1(2, infodet[3], restimes[2][6], restimes[2][5], ztimes_cr[2], ztimes_end_cr[2], hourtra[2], minutra[2], endhour[2], endminu[2], toggleVariable[2], d2FormatID[0]);
            if (dayofweek[2] != dayofweek[3]) { if (unixTime>ztimes_end_cr[2]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); } addDay1(ztimes_cr[3]); }
            if (dayofweek[3] != dayofweek[4]) {bulletX1[3] = 1; toggleVariable[3]=1;} else {bulletX1[3] = 0; toggleVariable[3] = 0;}
            addSession1(3, infodet[3], restimes[3][6], restimes[3][5], ztimes_cr[3], ztimes_end_cr[3], hourtra[3], minutra[3], endhour[3], endminu[3], toggleVariable[3], d2FormatID[0]);
            if (dayofweek[3] != dayofweek[4]) { if (unixTime > ztimes_end_cr[3]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); } addDay1(ztimes_cr[4]); }
            if ( dayofweek[4] != dayofweek[5]) {bulletX1[4] = 1; toggleVariable[4]=1;} else {bulletX1[4] = 0; toggleVariable[4] = 0;}
            addSession1(4, infodet[3], restimes[4][6], restimes[4][5], ztimes_cr[4], ztimes_end_cr[4], hourtra[4], minutra[4], endhour[4], endminu[4], toggleVariable[4], d2FormatID[0]);
            if ( dayofweek[4] != dayofweek[5]) { if (unixTime > ztimes_end_cr[4]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); } addDay1(ztimes_cr[5]); }
            if ( dayofweek[5] != dayofweek[6]) {bulletX1[5] = 1; toggleVariable[5]=1;} else {bulletX1[5] = 0; toggleVariable[5] = 0;}
            addSession1(5, infodet[3], restimes[5][6], restimes[5][5], ztimes_cr[5], ztimes_end_cr[5], hourtra[5], minutra[5], endhour[5], endminu[5], toggleVariable[5], onhome[2]);
            if ( dayofweek[5] != dayofweek[6]) { if (unixTime>ztimes_end_cr[5]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); } addDay1(ztimes_cr[6]); }
            if ( dayofweek[6] != dayofweek[7]) {bulletX1[6] = 1; toggleVariable[6]=1;} else {bulletX1[6] = 0; toggleVariable[6] = 0;}
            addSession1(6, infodet[3], restimes[6][6], restimes[6][5], ztimes_cr[6], ztimes_end_cr[6], hourtra[6], minutra[6], endhour[6], endminu[6], toggleVariable[6], d2FormatID[0]);
            if ( dayofweek[6] != dayofweek[7]) { if (unixTime > ztimes_end_cr[6]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); } addDay1(ztimes_cr[7]); }
            // Session 7 always closes the last day.
            bulletX1[7] = 1; toggleVariable[7]=1;
            addSession1(7, infodet[3], restimes[7][6], restimes[7][5], ztimes_cr[7], ztimes_end_cr[7], hourtra[7], minutra[7], endhour[7], endminu[7], toggleVariable[7], onhome[1] );

            // In the track-time table, day headers come from the track-time day fields at fixed
            // positions. When that_count is 24, session 1 stands alone and sessions 2 to 5 share
            // the second day. Otherwise sessions 1 and 2 share the first day and sessions 3 to 5
            // share the second.
            addDay2(retimes[1][0], retimes[1][1], retimes[1][2]);
            if (that_count != 24) {bulletX2[1] = 0; bulletX2[2] = 1;} else  { bulletX2[1] = 1; bulletX2[2] = 0; }
            if (that_count != 24) {
                addSession2(31, infodet[3], restimes[1][6], restimes[1][5], ztimes_cr[1], ztimes_end_cr[1], retimes[1][3], retimes[1][4], retimes_end[1][3], retimes_end[1][4], bulletX2[1], d2FormatID[0]);
                addSession2(32, infodet[3], restimes[2][6], restimes[2][5], ztimes_cr[2], ztimes_end_cr[2], retimes[2][3], retimes[2][4], retimes_end[2][3], retimes_end[2][4], bulletX2[2], d2FormatID[0]);
                if (unixTime > ztimes_end_cr[2]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); }
                addDay2(retimes[3][0], retimes[3][1], retimes[3][2]);
            } else {
                addSession2(31, infodet[3], restimes[1][6], restimes[1][5], ztimes_cr[1], ztimes_end_cr[1], retimes[1][3], retimes[1][4], retimes_end[1][3], retimes_end[1][4], bulletX2[1], d2FormatID[0]);
                if (unixTime > ztimes_end_cr[1]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); }
                addDay2(retimes[2][0], retimes[2][1], retimes[2][2]);
                addSession2(32, infodet[3], restimes[2][6], restimes[2][5], ztimes_cr[2], ztimes_end_cr[2], retimes[2][3], retimes[2][4], retimes_end[2][3], retimes_end[2][4], bulletX2[2], d2FormatID[0]);
            }

            // Session 5 closes the second day, and session 7 closes the last.
            bulletX2[3] = 0; bulletX2[4] = 0; bulletX2[5] = 1;
            addSession2(33, infodet[3], restimes[3][6], restimes[3][5], ztimes_cr[3], ztimes_end_cr[3], retimes[3][3], retimes[3][4], retimes_end[3][3], retimes_end[3][4], bulletX2[3], d2FormatID[0]);
            addSession2(34, infodet[3], restimes[4][6], restimes[4][5], ztimes_cr[4], ztimes_end_cr[4], retimes[4][3], retimes[4][4], retimes_end[4][3], retimes_end[4][4], bulletX2[4], d2FormatID[0]);
            addSession2(35, infodet[3], restimes[5][6], restimes[5][5], ztimes_cr[5], ztimes_end_cr[5], retimes[5][3], retimes[5][4], retimes_end[5][3], retimes_end[5][4], bulletX2[5], onhome[2]);
            // Greys the second day's header once session 5 has ended, before the third header
            // replaces the header fields.
            if (unixTime > ztimes_end_cr[5]) { headerIcon.removeAllViews(); factory.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true); header1.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); header2.setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled)); }

            addDay2(retimes[6][0], retimes[6][1], retimes[6][2]);
            bulletX2[6] = 0; bulletX2[7] = 1;
            addSession2(36, infodet[3], restimes[6][6], restimes[6][5], ztimes_cr[6], ztimes_end_cr[6], retimes[6][3], retimes[6][4], retimes_end[6][3], retimes_end[6][4], bulletX2[6], d2FormatID[0]);
            addSession2(37, infodet[3], restimes[7][6], restimes[7][5], ztimes_cr[7], ztimes_end_cr[7], retimes[7][3], retimes[7][4], retimes_end[7][3], retimes_end[7][4], bulletX2[7], onhome[1]);
            
            // Extra sessions 8 to 11 appear only when motoset is on, in the order 9, 11, 8, 10 in
            // both tables. Row 9 gets top padding and row 10 bottom padding, which frames the
            // group. These rows get no click listener, so they cannot carry alarms.
            if(motoset) {
                addExtraSession1(9, infodet[3], restimes[9][6], restimes[9][5], ztimes_cr[9], ztimes_end_cr[9], hourtra[9], minutra[9], endhour[9], endminu[9], 1, d2FormatID[0]);
                addExtraSession1(11, infodet[3], restimes[11][6], restimes[11][5], ztimes_cr[11], ztimes_end_cr[11], hourtra[11], minutra[11], endhour[11], endminu[11], 1, d2FormatID[0]);
                addExtraSession1(8, infodet[3], restimes[8][6], restimes[8][5], ztimes_cr[8], ztimes_end_cr[8], hourtra[8], minutra[8], endhour[8], endminu[8], 1, d2FormatID[0]);
                addExtraSession1(10, infodet[3], restimes[10][6], restimes[10][5], ztimes_cr[10], ztimes_end_cr[10], hourtra[10], minutra[10], endhour[10], endminu[10], 1, d2FormatID[0]);

                addExtraSession2(9, infodet[3], restimes[9][6], restimes[9][5], ztimes_cr[9], ztimes_end_cr[9], retimes[9][3], retimes[9][4], retimes_end[9][3], retimes_end[9][4], retimes[9][0], d2FormatID[0]);
                addExtraSession2(11, infodet[3], restimes[11][6], restimes[11][5], ztimes_cr[11], ztimes_end_cr[11], retimes[11][3], retimes[11][4], retimes_end[11][3], retimes_end[11][4], retimes[11][0], d2FormatID[0]);
                addExtraSession2(8, infodet[3], restimes[8][6], restimes[8][5], ztimes_cr[8], ztimes_end_cr[8], retimes[8][3], retimes[8][4], retimes_end[8][3], retimes_end[8][4], retimes[8][0], d2FormatID[0]);
                addExtraSession2(10, infodet[3], restimes[10][6], restimes[10][5], ztimes_cr[10], ztimes_end_cr[10], retimes[10][3], retimes[10][4], retimes_end[10][3], retimes_end[10][4], retimes[10][0], d2FormatID[0]);
            }
            
            // When a session is live, any countdown stops, the countdown text shows zeros in a dim
            // colour, and the progress timer takes over.
            if(sessionState == 3) {
                if (countdownF != null) { countdownF.cancel(); }
                countdownText.setText("00D : 00H : 00M : 00S");
                countdownText.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                progressFunction();
            }
            // Skipped while x_mins_tag is set, so the rerun at the alarm mark keeps the countdown
            // that is already running.
            if(sessionState == 1 && !x_mins_tag) countdownFunction(currentStart);
        }
// ----------------------------------------------------------------------
        weatherFunction();

    }



    /**
     * Adds a day header to the track-time table. It uses the calendar's day-of-week field (1 for
     * Sunday to 7 for Saturday, as Calendar counts), its month (0 to 11) and its day of month. The
     * new header becomes the one checkwhichnext may grey.
     */
    public void addDay2(String dayOfWeek, String month, String dayOfMonth) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        SimpleDateFormat sd2 = new SimpleDateFormat("dd MMM");

        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
        // Setting the weekday moves the current date within this week, only to get the weekday
        // name. The date label then uses the given month and day in the current year.
        calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(dayOfWeek) );

        sdf.setCalendar(calendar);
        String day = sdf.format(calendar.getTime());

        calendar.set(Calendar.MONTH, Integer.valueOf(month));
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dayOfMonth));

        sd2.setCalendar(calendar);
        // A dot in the month abbreviation, which some locales add, is removed.
        String day2 = sd2.format(calendar.getTime()).replace(".", "");

        LayoutInflater factory = LayoutInflater.from(mContext);
        final TableRow row = new TableRow(mContext);
        final View view = factory.inflate(R.layout.inc_h_calendar_header, row, true);
        // These three fields refer to this header until the next header is added.
        headerIcon = view.findViewById(R.id.headerIcon);
        factory.inflate(R.layout.t7_inc_down_top, headerIcon, true);

        header1 = view.findViewById(R.id.header1); header1.setText(day); header1.setAllCaps(true);
        header2 = view.findViewById(R.id.header2); header2.setText(" " + day2);

        tabletimes2.addView(row);

    }

    /**
     * Adds a day header to the local-time table for the day that contains a timestamp in seconds,
     * formatted in the device's time zone.
     */
    public void addDay1(long calendarsecs) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        SimpleDateFormat sd2 = new SimpleDateFormat("dd MMM");
        long calendarmsecs  = calendarsecs * 1000L;
        // SimpleDateFormat formats the millisecond value in the device's default zone.
        String day = sdf.format(calendarmsecs);
        String day2 = sd2.format(calendarmsecs).replace(".", "");

        LayoutInflater factory = LayoutInflater.from(mContext);
        final TableRow row = new TableRow(mContext);
        final View view = factory.inflate(R.layout.inc_h_calendar_header, row, true);
        headerIcon = view.findViewById(R.id.headerIcon);
        factory.inflate(R.layout.t7_inc_down_top, headerIcon, true);

        header1 = view.findViewById(R.id.header1); header1.setText(day); header1.setAllCaps(true);
        header2 = view.findViewById(R.id.header2); header2.setText(" " + day2);

        tabletimes1.addView(row);
    }

    /**
     * Adds a row for an extra session to the track-time table, unless its length is zero, which
     * makes start equal end. The type code names a string resource of at least two words: the
     * first word goes in one view, and the second word plus any lap count goes in another. The
     * weekday comes from the track-time day field.
     */
    public void addExtraSession2(int sessnum, String tbc, String session1a, String session1b, long ztimes, long ztimes_end, String session2a, String session2b, String session5a, String session5b, String sday, String laps) {

        if (ztimes != ztimes_end) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");

            Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
            calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(sday) );
            sdf.setCalendar(calendar);
            String altday = sdf.format(calendar.getTime());

            LayoutInflater factory = LayoutInflater.from(mContext);
            final TableRow row = new TableRow(mContext);
            int rowid2 = Integer.valueOf(session1a);
            final View view = factory.inflate(R.layout.inc_h_calendar_session_extra, row, true);

            int topMar = this.getResources().getDimensionPixelSize(R.dimen.padding8);
            // Row 9 gets top padding and row 10 bottom padding.
            if (rowid2 == 9) { row.setPadding(0, topMar, 0, 0); } else if (rowid2 == 10) {row.setPadding(0, 0, 0, topMar); }

            TextView t1b = view.findViewById(R.id.session1a);
            int retrieveflag = mContext.getResources().getIdentifier(session1b, "string", mContext.getPackageName());
            String org_session = mContext.getResources().getString(retrieveflag);
            String[] org_sessionm = org_session.split(" ");
            t1b.setText(org_sessionm[0] + " ");

            talmXa[rowid2] = view.findViewById(R.id.session1);
            if(!laps.equals("0")) { talmXa[rowid2].setText(org_sessionm[1] + " (" + laps + " Laps)" ); } else { talmXa[rowid2].setText(org_sessionm[1] ); }

            talmXb[rowid2] = view.findViewById(R.id.session2);
            final TextView t3b = view.findViewById(R.id.session3);

            // "m2rac" and "m3rac" show only the start time. If the 12-hour step stripped the
            // start's AM or PM, it is copied back from the end.
            if (session1b.equals("m2rac") || session1b.equals("m3rac")) {
                if(!session2b.contains("AM") && !session2b.contains("PM")) {
                    if(session5b.contains("AM"))     {
                        session2b = session2b + " AM";
                    } else if(session5b.contains("PM"))  {
                        session2b = session2b + " PM";
                    }
                }
                talmXb[rowid2].setText(session2a + ":" + session2b);
                t3b.setText(altday + " ");
            } else {
                talmXb[rowid2].setText(session2a + ":" + session2b + " - " + session5a + ":" + session5b);
                t3b.setText(altday + " ");
            }
            // For an unconfirmed session, "TBC" replaces the time text.
            if (tbc.equals("1")) { talmXb[rowid2].setText("TBC"); }

            tabletimes2.addView(row);
        }
    }

    /**
     * Works like addExtraSession2, but for the local-time table, and takes the weekday from the
     * start timestamp in the device's time zone.
     */
    public void addExtraSession1(int sessnum, String tbc, String session1a, String session1b, long ztimes, long ztimes_end, String session2a, String session2b, String session5a, String session5b, int val, String laps) {
        if (ztimes != ztimes_end) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            long fnow = ztimes*1000;
            String day = sdf.format(fnow);

            LayoutInflater factory = LayoutInflater.from(mContext);
            final TableRow row = new TableRow(mContext);
            int rowid2 = Integer.valueOf(session1a);
            final View view = factory.inflate(R.layout.inc_h_calendar_session_extra, row, true);

            int topMar = this.getResources().getDimensionPixelSize(R.dimen.padding8);
            if (rowid2 == 9) { row.setPadding(0, topMar, 0, 0); } else if (rowid2 == 10) {row.setPadding(0, 0, 0, topMar); }

            TextView t1b = view.findViewById(R.id.session1a);
            int retrieveflag = mContext.getResources().getIdentifier(session1b, "string", mContext.getPackageName());
            String org_session = mContext.getResources().getString(retrieveflag);
            String[] org_sessionm = org_session.split(" ");
            t1b.setText(org_sessionm[0] + " ");

            talmXa[rowid2] = view.findViewById(R.id.session1);
            if(!laps.equals("0")) { talmXa[rowid2].setText(org_sessionm[1] + " (" + laps + " Laps)" ); } else { talmXa[rowid2].setText(org_sessionm[1] ); }

            talmXb[rowid2] = view.findViewById(R.id.session2);
            final TextView t3b = view.findViewById(R.id.session3);

            if (session1b.equals("m2rac") || session1b.equals("m3rac")) {
                if(!session2b.contains("AM") && !session2b.contains("PM")) {
                    if(session5b.contains("AM"))     {
                        session2b = session2b + " AM";
                    } else if(session5b.contains("PM"))  {
                        session2b = session2b + " PM";
                    }
                }
                talmXb[rowid2].setText(session2a + ":" + session2b);
                t3b.setText(day + " ");
            } else {
                talmXb[rowid2].setText(session2a + ":" + session2b + " - " + session5a + ":" + session5b);
                t3b.setText(day + " ");
            }
            if (tbc.equals("1")) { talmXb[rowid2].setText("TBC"); }

            tabletimes1.addView(row);
        }
    }

    /**
     * Adds a session row to the track-time table, unless start equals end. The row's views go into
     * the +30 slots, but the row id stays the session number, so the shared click handler reaches
     * the rows of both tables. checkAlarms then restyles both rows, so the local-time row for this
     * session must already exist.
     */
    public void addSession2(int sessnum, String tbc, String session1a, String session1b, long ztimes, long ztimes_end, String session2a, String session2b, String session5a, String session5b, int val, String laps) {

        if (ztimes != ztimes_end) {
            LayoutInflater factory = LayoutInflater.from(mContext);
            final TableRow row = new TableRow(mContext);
            int rowid2 = Integer.valueOf(session1a) + 30; // +30 keeps these entries apart from the ones of the first table
            final View view = factory.inflate(R.layout.inc_h_calendar_session, row, true);
            // The bullet container is filled below according to the session's state, and
            // checkAlarms or the click handler may replace its contents later.
            sessionIcon[rowid2] = view.findViewById(R.id.sessionIcon);

            // Ended sessions get the faded bullet. val 1 picks the bottom shape that closes a day,
            // otherwise the middle shape is used.
            if (unixTime > ztimes_end) {
                if (val == 1) {
                    factory.inflate(R.layout.t7_inc_down_bottom_gone, sessionIcon[rowid2], true);
                } else {
                    factory.inflate(R.layout.t7_inc_down_middle_gone, sessionIcon[rowid2], true);
                }
            } else {
                if (val == 1) {
                    factory.inflate(R.layout.t7_inc_down_bottom, sessionIcon[rowid2], true);
                } else {
                    factory.inflate(R.layout.t7_inc_down_middle, sessionIcon[rowid2], true);
                }
            }

            talmXa[rowid2] = view.findViewById(R.id.session1);
            // The type code names a string resource for the title. A nonzero laps value is
            // appended, for example " (25 Laps)".
            if(!laps.equals("0")) { talmXa[rowid2].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session1b, "string", mContext.getPackageName())) + " (" + laps + " Laps)" ); } else { talmXa[rowid2].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session1b, "string", mContext.getPackageName())) ); }

            talmXb[rowid2] = view.findViewById(R.id.session2);
            // "rac" and "spr" show only the start time, while other sessions show start - end. A
            // start whose AM or PM was dropped because it matched the end gets it back from the
            // end.
            if (session1b.equals("rac") || session1b.equals("spr")) {
                if(!session2b.contains("AM") && !session2b.contains("PM")) {
                    if(session5b.contains("AM"))     {
                        session2b = session2b + " AM";
                    } else if(session5b.contains("PM"))  {
                        session2b = session2b + " PM";
                    }
                }
                talmXb[rowid2].setText(session2a + ":" + session2b);
            } else {
                talmXb[rowid2].setText(session2a + ":" + session2b + " - " + session5a + ":" + session5b);
            }

            // Every row starts with the add-alarm icon before its state overrides it.
            almX[rowid2] = view.findViewById(R.id.session3);
            Drawable dalmX = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_add, null) );
            DrawableCompat.setTint(dalmX, ContextCompat.getColor(mContext, R.color.black90));

            almX[rowid2].setImageDrawable(dalmX);

            // A row is clickable only if its alarm time (start minus offset) is more than one
            // second ahead and its time is confirmed. Example: start 10,000 with offset 900 gives
            // 9,100, so the current time must be below 9,099.
            if (unixTime + 1 < (ztimes - (alarm_offset) ) && tbc.equals("0") ) {
                row.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_dark));
                row.setOnClickListener(sessionOnClickListener);
            } else {
                // Ended rows are greyed and get the alarm-off icon. A row with an unconfirmed time
                // shows "TBC" with the same icon in the normal colour.
                if (unixTime > ztimes_end) {
                    talmXa[rowid2].setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled));
                    talmXb[rowid2].setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled));
                    Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null) );
                    DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.colorDisabled));
                    almX[rowid2].setImageDrawable(dalmX2);
                } else if (tbc.equals("1")) { talmXb[rowid2].setText("TBC");
                    Drawable dalmX3 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null) );
                    DrawableCompat.setTint(dalmX3, ContextCompat.getColor(mContext, R.color.black90));
                    almX[rowid2].setImageDrawable(dalmX3);
                }
            }

            // Applies the stored-alarm, preview and live styling to this session in both tables.
            checkAlarms(Integer.parseInt(session1a), ztimes, ztimes_end);
            row.setId(Integer.parseInt(session1a));
            // The tag holds the alarm time in epoch seconds. The click handler schedules the alarm
            // at that time and also uses it as the request code.
            row.setTag(ztimes - (alarm_offset) );
            tabletimes2.addView(row);
        }

    }

    /**
     * Adds a session row to the local-time table using the same rules as addSession2, but without
     * calling checkAlarms. Its views fill the session-number slots that addSession2 and the click
     * handler later restyle.
     */
    public void addSession1(int sessnum, String tbc, String session1a, String session1b, long ztimes, long ztimes_end, String session2a, String session2b, String session5a, String session5b, int val, String laps) {
        if (ztimes != ztimes_end) {
            LayoutInflater factory = LayoutInflater.from(mContext);
            final TableRow row = new TableRow(mContext);
            int rowid2 = Integer.valueOf(session1a);
            final View view = factory.inflate(R.layout.inc_h_calendar_session, row, true);
            sessionIcon[rowid2] = view.findViewById(R.id.sessionIcon);

            if (unixTime > ztimes_end) {
                if (val == 1) {
                    factory.inflate(R.layout.t7_inc_down_bottom_gone, sessionIcon[rowid2], true);
                } else {
                    factory.inflate(R.layout.t7_inc_down_middle_gone, sessionIcon[rowid2], true);
                }
            } else {
                if (val == 1) {
                    factory.inflate(R.layout.t7_inc_down_bottom, sessionIcon[rowid2], true);
                } else {
                    factory.inflate(R.layout.t7_inc_down_middle, sessionIcon[rowid2], true);
                }
            }

            talmXa[rowid2] = view.findViewById(R.id.session1);
            if(!laps.equals("0")) { talmXa[rowid2].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session1b, "string", mContext.getPackageName())) + " (" + laps + " Laps)" ); } else { talmXa[rowid2].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session1b, "string", mContext.getPackageName())) ); }

            talmXb[rowid2] = view.findViewById(R.id.session2);
            if (session1b.equals("rac") || session1b.equals("spr")) {
                if(!session2b.contains("AM") && !session2b.contains("PM")) {
                    if(session5b.contains("AM"))     {
                        session2b = session2b + " AM";
                    } else if(session5b.contains("PM"))  {
                        session2b = session2b + " PM";
                    }
                }
                talmXb[rowid2].setText(session2a + ":" + session2b);
            } else {
                talmXb[rowid2].setText(session2a + ":" + session2b + " - " + session5a + ":" + session5b);
            }

            almX[rowid2] = view.findViewById(R.id.session3);
            Drawable dalmX = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_add, null) );
            DrawableCompat.setTint(dalmX, ContextCompat.getColor(mContext, R.color.black90));

            almX[rowid2].setImageDrawable(dalmX);

            // Uses the same rule as addSession2, so both tables decide clickability from the same
            // times.
            if (unixTime + 1 < (ztimes - (alarm_offset) ) && tbc.equals("0") ) {
                row.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_dark));
                row.setOnClickListener(sessionOnClickListener);
            } else {
                if (unixTime > ztimes_end) {
                    talmXa[rowid2].setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled));
                    talmXb[rowid2].setTextColor(ContextCompat.getColor(mContext,R.color.colorDisabled));
                    Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null) );
                    DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.colorDisabled));
                    almX[rowid2].setImageDrawable(dalmX2);
                } else if (tbc.equals("1")) { talmXb[rowid2].setText("TBC");
                    Drawable dalmX3 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null) );
                    DrawableCompat.setTint(dalmX3, ContextCompat.getColor(mContext, R.color.black90));
                    almX[rowid2].setImageDrawable(dalmX3);
                }
            }

            // The row id is the session number, which the click handler uses as the index into
            // both tables' arrays.
            row.setId(Integer.parseInt(session1a));
            row.setTag(ztimes - (alarm_offset) );
            tabletimes1.addView(row);
        }
    }

    /**
     * Toggles a session's alarm from either table. The tapped row's id is the session number, and
     * the rows at that index and at the index plus 30 are restyled together, so both must exist.
     */
    private View.OnClickListener sessionOnClickListener = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            intent = new Intent(mContext, TimeAlarm.class);
            int rowId = v.getId();
            LayoutInflater factory = LayoutInflater.from(mContext);
            // rowClick 1 means no alarm is set yet, so this branch sets one.
            if(rowClick[v.getId()] == 1) {
                rowClick[v.getId()] = 2;
                // Requests notification permission if it is denied; the alarm is scheduled either
                // way. The cast requires the context to be an Activity.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
                }
                // Both tables' bullets are replaced, each picking the bottom or middle shape from
                // its own table's flag for this session.
                sessionIcon[rowId].removeAllViews(); sessionIcon[rowId+30].removeAllViews(); // +30 is the matching row of the second table
                if(bulletX1[rowId] == 1) { factory.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[rowId], true);} else {factory.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[rowId], true); }
                if(bulletX2[rowId] == 1) { factory.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[rowId+30] , true);} else {factory.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[rowId+30] , true); }

                Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_on, null) );
                talmXa[rowId].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));
                talmXb[rowId].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));

                talmXa[rowId+30].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));
                talmXb[rowId+30].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));

                DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.colorOptionSet));
                almX[rowId].setImageDrawable(dalmX2);

                DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.colorOptionSet));
                almX[rowId+30].setImageDrawable(dalmX2);

                String[] category_names = res.getStringArray(R.array.category_name);
                // The tag is the alarm time in seconds. It fits in an int and also serves as the
                // PendingIntent request code, so each alarm time gets its own broadcast.
                int rel_timeint = Integer.parseInt("" + v.getTag());
                // One preferences file per session name stores the alarm. On each redraw,
                // checkAlarms compares its "timeid" with the session's current alarm time.
                SharedPreferences spt = mContext.getSharedPreferences("mtimes" + session_names[rowId], Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = spt.edit();
                // The stored details join a category name, the country and the session name. The
                // same text is sent with the broadcast.
                ed.putString("details", category_names[2] + ": " + fetchco + ": " + session_names[rowId]);
                ed.putString("timeid", "" + v.getTag());
                ed.putString("timeid2", session_names[rowId]);
                ed.commit();

                intent.putExtra("sessionname", category_names[2] + ": " + fetchco + ": " + session_names[rowId]);
                intent.putExtra("timeid2", session_names[rowId]);
                pendingIntent = PendingIntent.getBroadcast(mContext, rel_timeint, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                // An exact wake-up alarm at the tag time converted to milliseconds, which may fire
                // even in idle mode. For example, a tag of 9,100 fires at 9,100,000 ms.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (rel_timeint) * 1000L, pendingIntent);

            } else {
                // Clearing the alarm restores the unset look, deletes the stored entry and cancels
                // the scheduled broadcast.
                rowClick[v.getId()] = 1;
                sessionIcon[rowId].removeAllViews(); sessionIcon[rowId+30].removeAllViews();
                if(bulletX1[rowId] == 1) { factory.inflate(R.layout.t7_inc_down_bottom, sessionIcon[rowId], true);} else {factory.inflate(R.layout.t7_inc_down_middle, sessionIcon[rowId], true); }
                if(bulletX2[rowId] == 1) { factory.inflate(R.layout.t7_inc_down_bottom, sessionIcon[rowId+30] , true);} else {factory.inflate(R.layout.t7_inc_down_middle, sessionIcon[rowId+30] , true); }

                Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_add, null) );
                talmXa[rowId].setTextColor(ContextCompat.getColor(mContext,R.color.black90));
                talmXb[rowId].setTextColor(ContextCompat.getColor(mContext,R.color.black90));

                talmXa[rowId+30].setTextColor(ContextCompat.getColor(mContext,R.color.black90));
                talmXb[rowId+30].setTextColor(ContextCompat.getColor(mContext,R.color.black90));

                DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.black90));
                almX[rowId].setImageDrawable(dalmX2);

                DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.black90));
                almX[rowId+30].setImageDrawable(dalmX2);

                SharedPreferences spt = mContext.getSharedPreferences("mtimes" + session_names[rowId], Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = spt.edit();
                ed.remove("details");
                ed.remove("timeid");
                ed.remove("timeid2");
                ed.commit();

                int rel_timeint = Integer.parseInt("" + v.getTag());
                // A PendingIntent with the same request code and an equal intent matches the one
                // that was scheduled, because extras are ignored when matching, so cancel removes
                // it.
                pendingIntent = PendingIntent.getBroadcast(mContext, rel_timeint, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);
            }
        }
    };

    /**
     * Shows the corner timer for a live session. Most sessions count down to currentEnd, while
     * session 7, or a session named "Sprint", counts up from currentStart. Both timers rerun
     * checkwhichnext when they finish.
     */
    public void progressFunction() {

        progressCorner.setVisibility(View.VISIBLE);
        // session_num is the session's number from checkwhichnext.
        if(session_num != 7 && !sessionName.equals("Sprint") ) {
            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            // Epoch seconds are turned into local calendar fields and loaded into Time with the
            // seconds zeroed, which gives the end in milliseconds at a whole minute.
            c.setTimeInMillis(currentEnd*1000);
            Time time = new Time();
            time.set(0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
            time.normalize(true);
            long endmillisecs = time.toMillis(true);

            Time time2 = new Time();
            time2.setToNow();
            time2.normalize(true);
            long millisecs = time2.toMillis(true);

            // Milliseconds left. The timer ticks once per second.
            long countdownlength = endmillisecs - millisecs;

            if (progressF != null) { progressF.cancel(); }
            progressF = new CountDownTimer(countdownlength, 1000) {
                public void onTick(long millisUntilFinished) {
                    String formattedTime;
                    long total_time_secs = (millisUntilFinished/1000);

                    // Splits the seconds into units; days are left out of the text. Example: 3,725
                    // seconds give 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
                    int days = (int)(total_time_secs/ 86400);
                    int hours = (int) (total_time_secs  - (days * 86400))/3600;
                    int minutes = (int) (total_time_secs  - ((days * 86400) + (hours*3600)) )/60;
                    int seconds = (int) (total_time_secs % 60);

                    String hourss = "" + hours;
                    String minutess = "" + minutes;
                    // Minutes and seconds get a leading zero only when a larger unit comes before
                    // them.
                    if(minutess.length() < 2 && hours > 0 ) {minutess = "0" + minutess; }
                    String secondss = "" + seconds;
                    if(secondss.length() < 2 && (hours > 0 || minutes > 0) ) {secondss = "0" + secondss; }

                    formattedTime = hourss + ":" + minutess + ":" + secondss;

                    // Leading zero units are dropped, so 125 seconds show as "2:05" and 5 seconds
                    // show as "5".
                    if(hourss.equals("0")) {
                        formattedTime = minutess + ":" + secondss;
                        if(minutess.equals("0")) {
                            formattedTime = secondss;
                        }
                    }
                    progressText.setText(formattedTime);

                }
                public void onFinish() {
                    checkwhichnext();
                }
            }.start();
        } else {
            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            c.setTimeInMillis(currentEnd*1000);
            Time time = new Time();
            time.set(0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
            time.normalize(true);
            long endmillisecs = time.toMillis(true);

            Calendar c2 = new GregorianCalendar(TimeZone.getDefault());
            c2.setTimeInMillis(currentStart*1000);
            Time time3 = new Time();
            time3.set(0, c2.get(Calendar.MINUTE), c2.get(Calendar.HOUR_OF_DAY), c2.get(Calendar.DAY_OF_MONTH), c2.get(Calendar.MONTH), c2.get(Calendar.YEAR));
            time3.normalize(true);
            long startmillisecs =  time3.toMillis(true);

            Time time2 = new Time();
            time2.setToNow();
            time2.normalize(true);
            long millisecs = time2.toMillis(true);

            // Seconds left until the end and seconds elapsed since the start, both cut to whole
            // seconds.
            int countdownLength = (int) (endmillisecs - millisecs)/1000;
            int timeElapsedSecs = (int) ( millisecs - startmillisecs)/1000;

            if (progressF != null) { progressF.cancel(); }
            progressF = new CountDownTimer( (countdownLength * 1000), 1000) {
                public void onTick(long millisUntilFinished) {
                    String formattedTime;
                    // Elapsed seconds = (seconds left at the start + seconds elapsed at the start)
                    // - seconds left now. Example: a 40-minute session 15 minutes in starts with
                    // 1,500 left and 900 elapsed, so the first tick shows "15:00".
                    long total_time_secs =  ( ((countdownLength + timeElapsedSecs) * 1000) - millisUntilFinished)/1000;

                    int days = (int)(total_time_secs/ 86400);
                    int hours = (int) (total_time_secs  - (days * 86400))/3600;
                    int minutes = (int) (total_time_secs  - ((days * 86400) + (hours*3600)) )/60;
                    int seconds = (int) (total_time_secs % 60);

                    String hourss = "" + hours;
                    String minutess = "" + minutes;
                    if(minutess.length() < 2 && hours > 0 ) {minutess = "0" + minutess; }
                    String secondss = "" + seconds;
                    if(secondss.length() < 2 && (hours > 0 || minutes > 0) ) {secondss = "0" + secondss; }

                    formattedTime = hourss + ":" + minutess + ":" + secondss;

                    if(hourss.equals("0")) {
                        formattedTime = minutess + ":" + secondss;
                        if(minutess.equals("0")) {
                            formattedTime = secondss;
                        }
                    }
                    progressText.setText(formattedTime);
                }
                public void onFinish() {
                    checkwhichnext();
                }
            }.start();
        }
    }

    /**
     * Counts down to a start time, given in epoch seconds, in the form "00D : 00H : 00M : 00S". It
     * reruns checkwhichnext at the alarm-offset mark, so rows switch to their preview look, and
     * again at zero.
     */
    public void countdownFunction(long zztimes) {


        // A countdown means nothing is live, so the progress corner is hidden.
        progressCorner.setVisibility(View.GONE);
        countdownText.setTextColor(ContextCompat.getColor(mContext,R.color.white90));

        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.setTimeInMillis(zztimes*1000);
        Time time = new Time();
        time.set(0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));

        time.normalize(true);
        long endmillisecs = time.toMillis(true);

        Time time2 = new Time();
        time2.setToNow();
        time2.normalize(true);
        long millisecs = time2.toMillis(true);

        long countdownlength = endmillisecs - millisecs;

        if (countdownF != null) {
            countdownF.cancel();
        }
        countdownF = new CountDownTimer(countdownlength, 1000) {
            public void onTick(long millisUntilFinished) {
                long total_time_secs = millisUntilFinished / 1000;
                int days = (int) (total_time_secs / (86400));
                int hours = (int) (total_time_secs - (days*(86400))) / (3600);
                int minutes = (int) (total_time_secs  - ( (days*(86400)) + (hours*(3600)) ) ) / (60);
                int seconds = (int) (total_time_secs % 60);

                // Each unit is padded to two digits, but more than 99 days gives three digits.
                String dayss = "" + days;
                if(dayss.length() < 2) {dayss = "0" + dayss;}
                String hourss = "" + hours;
                if(hourss.length() < 2) {hourss = "0" + hourss;}
                String minutess = "" + minutes;
                if(minutess.length() < 2) {minutess = "0" + minutess;}
                String secondss = "" + seconds;
                if(secondss.length() < 2) {secondss = "0" + secondss;}

                int ecrooked = 0;
                if (dayss.length() > 2) { ecrooked = 1;}

                Spannable spanner = new SpannableString(dayss + "D : " + hourss + "H : " + minutess + "M : " + secondss + "S");

                // Leading zero units are dimmed one at a time from the left. Each span covers one
                // unit and its separator; for example, characters 0 to 5 cover "00D :".
                if(dayss.equals("00")) {
                    spanner.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 0, 5 + ecrooked, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (hourss.equals("00")) {
                        spanner.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 6 + ecrooked, 11 + ecrooked, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (minutess.equals("00")) {
                            spanner.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 12 + ecrooked, 17 + ecrooked, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (secondss.equals("00")) {
                                spanner.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 18 + ecrooked, 21 + ecrooked, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }

                countdownText.setText(spanner);

                // The offset in minutes. Example: an offset of 900 seconds is 15 minutes, so the
                // rerun happens when the text reads 00D, 00H, 15M, 00S. A 60-minute offset shows
                // as 01H 00M and has its own test. With an offset above 60 minutes, the minute
                // field can never match.
                int xminutes = (alarm_offset / 60);
                if (xminutes > 0)  {
                    String szminutes = Integer.toString(xminutes);
                    if(szminutes.length() < 2) {szminutes = "0" + szminutes;}
                    if (xminutes == 60 && dayss.equals("00") && hourss.equals("01") && minutess.equals("00") && secondss.equals("00")) {
                        x_mins_tag = true;
                        checkwhichnext();
                    } else if (dayss.equals("00") && hourss.equals("00") && minutess.equals(szminutes) && secondss.equals("00")) {
                        x_mins_tag = true;
                        checkwhichnext();
                    }
                }

            }
            // At zero the session starts. The tag is cleared so the rerun may start a new
            // countdown. sessionState is then set to 3 after the rerun, replacing the state that
            // the rerun computed.
            public void onFinish() {
                x_mins_tag = false;
                checkwhichnext();
                sessionState = 3;
            }
        }.start();
    }
    /**
     * Turns GMT date and time fields into epoch seconds, with seconds and milliseconds zeroed. The
     * month is 0-based, and the lenient calendar rolls values over, so minute 60 moves into the
     * next hour. The result is cast to int.
     */
    int componentTimeToTimestamp(int year1, int month1, int day1, int hour1, int minute1) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT") );
        calendar.set(Calendar.YEAR, year1);
        calendar.set(Calendar.MONTH, month1); // 0-11
        calendar.set(Calendar.DAY_OF_MONTH, day1);
        calendar.set(Calendar.HOUR_OF_DAY, hour1); // 24 hour
        calendar.set(Calendar.MINUTE, minute1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return(int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * Restyles a session's rows in both tables from its stored alarm and the current time. Later
     * steps override earlier ones, so a live session shows as live even when an alarm is set. Both
     * rows, at the session number and at the session number plus 30, must exist.
     */
    public void checkAlarms(int rowid, long start, long end) { // rowid = session number
        SharedPreferences spt = mContext.getSharedPreferences("mtimes" + session_names[rowid], Context.MODE_PRIVATE);
        String valid_timeid = spt.getString("timeid", "");
        // The stored alarm still matches only when it equals start minus offset. A moved session
        // or a changed offset no longer matches.
        if(valid_timeid.equals(""+(start - (alarm_offset) )) ) {
// 1. If set, alarm set styling
            rowClick[rowid] = 2;
            LayoutInflater factory = LayoutInflater.from(mContext);
            sessionIcon[rowid].removeAllViews(); sessionIcon[rowid+30].removeAllViews();
            if(bulletX1[rowid] == 1) { factory.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[rowid], true);} else {factory.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[rowid], true); }
            if(bulletX2[rowid] == 1) { factory.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[rowid+30] , true);} else {factory.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[rowid+30] , true); }

            talmXa[rowid].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));
            talmXb[rowid].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));

            talmXa[rowid+30].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));
            talmXb[rowid+30].setTextColor(ContextCompat.getColor(mContext,R.color.colorOptionSet));

// Determine alarm icon
            Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_on, null) );
            DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.colorOptionSet));
            almX[rowid].setImageDrawable(dalmX2);

            almX[rowid+30].setImageDrawable(dalmX2);

        } else if(valid_timeid != null && !valid_timeid.trim().isEmpty() ) {
            // A stored alarm that no longer matches is deleted and cancelled using its old time,
            // which was the request code it was set with.
            intent = new Intent(mContext, TimeAlarm.class);
            rowClick[rowid] = 1;
            SharedPreferences.Editor ed = spt.edit();
            ed.remove("details");
            ed.remove("timeid");
            ed.remove("timeid2");
            ed.commit();
            int rel_timeint = Integer.parseInt(valid_timeid);

            pendingIntent = PendingIntent.getBroadcast(mContext, rel_timeint, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
        // The preview window runs from one second before the alarm time up to the start. Example:
        // offset 600 and start 10,000 give the range 9,399 to 10,000.
        if (unixTime + 1 >= (start - (alarm_offset) ) && unixTime <= start) {
// 2. Preview session and start time.
            LayoutInflater factory = LayoutInflater.from(mContext);
            sessionIcon[rowid].removeAllViews(); sessionIcon[rowid+30].removeAllViews();
            if(bulletX1[rowid] == 1) { factory.inflate(R.layout.t7_inc_down_bottom, sessionIcon[rowid], true);} else {factory.inflate(R.layout.t7_inc_down_middle, sessionIcon[rowid], true); }
            if(bulletX2[rowid] == 1) { factory.inflate(R.layout.t7_inc_down_bottom, sessionIcon[rowid+30] , true);} else {factory.inflate(R.layout.t7_inc_down_middle, sessionIcon[rowid+30] , true); }

            talmXa[rowid].setTextColor(ContextCompat.getColor(mContext,R.color.black90));
            talmXb[rowid].setTextColor(ContextCompat.getColor(mContext,R.color.black90));

            talmXa[rowid+30].setTextColor(ContextCompat.getColor(mContext,R.color.black90));
            talmXb[rowid+30].setTextColor(ContextCompat.getColor(mContext,R.color.black90));

            Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_start, null) );
            DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.black90));
            almX[rowid].setImageDrawable(dalmX2);

            almX[rowid+30].setImageDrawable(dalmX2);

        }
        // Live from start to end inclusive, drawn in the in-progress colour.
        if (unixTime >= start && unixTime <= end) {
// 3. If the session is LIVE, styles set.
            LayoutInflater factory = LayoutInflater.from(mContext);
            sessionIcon[rowid].removeAllViews(); sessionIcon[rowid+30].removeAllViews();
            if(bulletX1[rowid] == 1) { factory.inflate(R.layout.t7_inc_down_bottom_start, sessionIcon[rowid], true);} else {factory.inflate(R.layout.t7_inc_down_middle_start, sessionIcon[rowid], true); }
            if(bulletX2[rowid] == 1) { factory.inflate(R.layout.t7_inc_down_bottom_start, sessionIcon[rowid+30] , true);} else {factory.inflate(R.layout.t7_inc_down_middle_start, sessionIcon[rowid+30] , true); }

            talmXa[rowid].setTextColor(ContextCompat.getColor(mContext,R.color.rowInProgress2));
            talmXb[rowid].setTextColor(ContextCompat.getColor(mContext,R.color.rowInProgress2));

            talmXa[rowid+30].setTextColor(ContextCompat.getColor(mContext,R.color.rowInProgress2));
            talmXb[rowid+30].setTextColor(ContextCompat.getColor(mContext,R.color.rowInProgress2));

            Drawable dalmX2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_start, null) );
            DrawableCompat.setTint(dalmX2, ContextCompat.getColor(mContext, R.color.rowInProgress2));
            almX[rowid].setImageDrawable(dalmX2);

            almX[rowid+30].setImageDrawable(dalmX2);

        }
    }

    /**
     * Stops both timers so that no tick or finish reruns checkwhichnext against the views of a
     * destroyed layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (progressF != null) {progressF.cancel(); }
        if (countdownF != null) {countdownF.cancel(); }
    }

    /**
     * Fills the weather panel from the stored forecast string, in which "||" separates forecasts,
     * "^^" separates their parts and "*" separates fields. Part 0 is the current weather and parts
     * 1 to 3 are daily forecasts. It runs at the end of checkwhichnext because it needs flag for
     * the chosen round.
     */
    public void weatherFunction() {
        SharedPreferences sp = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        // The default "null" string marks a store with no downloaded weather, and in that case
        // nothing is drawn.
        String fetchweather = sp.getString("co1_mo_weather2", "null");
        if(!fetchweather.equals("null")){
            String[] multi_dark_weather = fetchweather.split("\\|\\|");
            String[] o_forecast = multi_dark_weather[0].split("\\^\\^");
            String[] forecast = o_forecast[0].split("\\*");

            // The first forecast is used unless its first field differs from flag and a second
            // forecast mentions flag. Only the first two forecasts are checked.
            if(!forecast[0].equals(flag) && multi_dark_weather.length > 1 && multi_dark_weather[1].contains(flag) ) {
                o_forecast = multi_dark_weather[1].split("\\^\\^");
                forecast = o_forecast[0].split("\\*");
            }

// HOMEPAGE METEO
            ImageView fw0 = view.findViewById(R.id.weather_icon0);
            // The icon resource is "ic_b" plus the condition field at index 9.
            int drawableResourceId3 = mContext.getResources().getIdentifier("ic_b" + forecast[9], "drawable", mContext.getPackageName());
            Drawable dw0 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), drawableResourceId3, null) );
            DrawableCompat.setTint(dw0, ContextCompat.getColor(mContext, R.color.white90));
            fw0.setImageDrawable(dw0);

            TextView fw1 = view.findViewById(R.id.weather_temp0);
            TextView fw_t2 = view.findViewById(R.id.weather_text3);
            TextView fw_t3 = view.findViewById(R.id.weather_text4);

            ImageView fw_i2 = view.findViewById(R.id.weather_humidity_img);
            Drawable dw_i2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_weather_humidity, null) );
            DrawableCompat.setTint(dw_i2, ContextCompat.getColor(mContext, R.color.white90));
            fw_i2.setImageDrawable(dw_i2);
            ImageView fw_i3 = view.findViewById(R.id.weather_wind_img);
            Drawable dw_i3 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_weather_wind, null) );
            DrawableCompat.setTint(dw_i3, ContextCompat.getColor(mContext, R.color.white90));
            fw_i3.setImageDrawable(dw_i3);

            // The daily slots show part 3 first, then parts 1 and 2.
            String[] one = o_forecast[3].split("\\*");
            String[] two = o_forecast[1].split("\\*");
            String[] three = o_forecast[2].split("\\*");

            // "00x" in the third field hides the temperature, and humidity and wind then keep the
            // text from the layout.
            if (forecast[2].equals("00x")) {
                // Hide values
                fw1.setVisibility(View.GONE);
            } else {
                if (Integer.valueOf(forecast[1]) > Integer.valueOf(forecast[5]) ) {
                    forecast[5] = forecast[1];
                } else if(Integer.valueOf(forecast[1]) < Integer.valueOf(forecast[6]) ) {
                    forecast[6] = forecast[1];
                }

                // Temperature is shown in °C, humidity in %, and wind in m/s.
                fw1.setText(forecast[1] + "\u00B0" + "C");
                fw_t2.setText(forecast[3] + "%");
                fw_t3.setText(forecast[4] + "m/s");
            }

            final Calendar calendar =  new GregorianCalendar(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");

            ImageView fw_d0_img = view.findViewById(R.id.weather_icon_d0);
            int drawableResourceId_d0 = mContext.getResources().getIdentifier("ic_b" + one[1], "drawable", mContext.getPackageName());
            Drawable dd_0 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), drawableResourceId_d0, null) );
            DrawableCompat.setTint(dd_0, ContextCompat.getColor(mContext, R.color.white90));
            fw_d0_img.setImageDrawable(dd_0);

            TextView fw_d0_t0 = view.findViewById(R.id.weather_day_d0);
            TextView fw_d0_t1 = view.findViewById(R.id.weather_temp_d0);
            // Day fields count from 0 for Sunday, while Calendar counts from 1, hence the + 1. For
            // example, 0 gives Sunday.
            calendar.set(Calendar.DAY_OF_WEEK, Integer.valueOf(one[0]) + 1 );
            sdf.setCalendar(calendar);
            String day = sdf.format(calendar.getTime()).replace(".", "");
            fw_d0_t0.setText(day);

            Spannable spanner = new SpannableString(one[2] + "\u00B0" + " " + one[3] + "\u00B0");
            // The second value gets the smaller style starting from its position. For "24° 15°"
            // with "24", the span starts at 4, on "15°".
            spanner.setSpan(new TextAppearanceSpan(mContext, R.style.textw16r), one[2].length() + 2, spanner.length(), 0);
            fw_d0_t1.setText(spanner);

            ImageView fw_d1_img = view.findViewById(R.id.weather_icon_d1);
            int drawableResourceId_d1 = mContext.getResources().getIdentifier("ic_b" + two[1], "drawable", mContext.getPackageName());
            Drawable dd_1 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), drawableResourceId_d1, null) );
            DrawableCompat.setTint(dd_1, ContextCompat.getColor(mContext, R.color.white90));
            fw_d1_img.setImageDrawable(dd_1);

            TextView fw_d1_t0 = view.findViewById(R.id.weather_day_d1);
            TextView fw_d1_t1 = view.findViewById(R.id.weather_temp_d1);
            calendar.set(Calendar.DAY_OF_WEEK, Integer.valueOf(two[0]) + 1 );
            sdf.setCalendar(calendar);
            String day1 = sdf.format(calendar.getTime()).replace(".", "");
            fw_d1_t0.setText(day1);

            Spannable spannerb = new SpannableString(two[2] + "\u00B0" + " " + two[3] + "\u00B0");
            spannerb.setSpan(new TextAppearanceSpan(mContext, R.style.textw16r), two[2].length() + 2, spannerb.length(), 0);
            fw_d1_t1.setText(spannerb);

            // The second daily slot is greyed when its day field is 1, unless the shown session is
            // Free Practice 1.
            if (!"Free Practice 1".equals(sessionName) && (Integer.valueOf(two[0]) != 0 && Integer.valueOf(two[0]) < 2) ) {
                fw_d1_t0.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                DrawableCompat.setTint(dd_1, ContextCompat.getColor(mContext, R.color.white50));
                fw_d1_img.setImageDrawable(dd_1);
                fw_d1_t1.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                spannerb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), two[2].length() + 2, spannerb.length(), 0);
                fw_d1_t1.setText(spannerb);

            }

            ImageView fw_d2_img = view.findViewById(R.id.weather_icon_d2);
            int drawableResourceId_d2 = mContext.getResources().getIdentifier("ic_b" + three[1], "drawable", mContext.getPackageName());
            Drawable dd_2 = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), drawableResourceId_d2, null) );
            DrawableCompat.setTint(dd_2, ContextCompat.getColor(mContext, R.color.white90));
            fw_d2_img.setImageDrawable(dd_2);

            TextView fw_d2_t0 = view.findViewById(R.id.weather_day_d2);
            TextView fw_d2_t1 = view.findViewById(R.id.weather_temp_d2);
            calendar.set(Calendar.DAY_OF_WEEK, Integer.valueOf(three[0]) + 1);
            sdf.setCalendar(calendar);
            String day2 = sdf.format(calendar.getTime()).replace(".", "");
            fw_d2_t0.setText(day2);

            Spannable spannerc = new SpannableString(three[2] + "\u00B0" + " " + three[3] + "\u00B0");
            spannerc.setSpan(new TextAppearanceSpan(mContext, R.style.textw16r), three[2].length() + 2, spannerc.length(), 0);
            fw_d2_t1.setText(spannerc);

            // Grey out this day unless the shown session is Free Practice 1
            if (!"Free Practice 1".equals(sessionName) && (Integer.valueOf(three[0]) != 0 && Integer.valueOf(three[0]) < 3) ) {
                // Day fields 1 and 2 qualify for greying, while 0 never does.
                fw_d2_t0.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                DrawableCompat.setTint(dd_2, ContextCompat.getColor(mContext, R.color.white50));
                fw_d2_img.setImageDrawable(dd_2);
                fw_d2_t1.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                spannerc.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), three[2].length() + 2, spannerc.length(), 0);
                fw_d2_t1.setText(spannerc);
            }

        }

    }

    /**
     * Reads the stored message record. Its seventh "^^^" field, split on "*", gives a minimum app
     * version at index 1 and a message at index 2. The update box is shown when the installed
     * versionName is lower as a float (for example "2.5" below "2.6"), and the message box when
     * the text is longer than two characters.
     */
    public void checkmessage() {
        SharedPreferences sp = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        String fetchmessage = sp.getString("co1_message", "null");
        if(!fetchmessage.equals("null")){

            String[] main_update = fetchmessage.split("\\^\\^\\^");

            String[] message = main_update[6].split("\\*");

            // "0" remains if the package lookup fails, and that counts as lower than any positive
            // version.
            String appversion = "0";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                appversion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) { }

            if ( Float.parseFloat(appversion) < Float.parseFloat(message[1]) ) {
                LinearLayout upwrap =  view.findViewById(R.id.messageUpdateBox);
                upwrap.setVisibility(View.VISIBLE);
                ImageView upimg = view.findViewById(R.id.messageUB_img);
                Drawable dupimg = DrawableCompat.wrap(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_ui_export, null) );
                DrawableCompat.setTint(dupimg, ContextCompat.getColor(mContext, R.color.white90));
                upimg.setImageDrawable(dupimg);
            }

            if(message[2].length() > 2) {

                LinearLayout mewrap =  view.findViewById(R.id.messageBox);
                mewrap.setVisibility(View.VISIBLE);

                TextView metext1 = view.findViewById(R.id.message1);
                metext1.setText(message[2]);
            }

        }
    }

    /**
     * Writes one string to the shared store with commit, which finishes the write before
     * returning, so later reads in the same call see the new value.
     */
    public void SaveStrings(String tagg, String valuess) {
        SharedPreferences sp = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(tagg, valuess); // Saving string
        editor.commit(); // commit changes
    }

    /**
     * Downloads the feed off the main thread and passes the text to onPostExecute on the main
     * thread.
     */
    private class FetchAllData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String result = null;

            try {
                // A GET request to the feed URL from resources. Any IOException leaves result
                // null, so onPostExecute does nothing.
                URL url = new URL(res.getString(R.string.feedurl));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    return null;
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;

                    while ((line = reader.readLine()) != null) {

                        // Lines are rejoined with "\n", and the calendar reader strips those line
                        // breaks again.
                        buffer.append(line + "\n");
                    }

                    // An empty body counts as no data.
                    if (buffer.length() == 0) {
                        return null;
                    } else {
                        result = buffer.toString();
                    }

                }

            } catch (IOException e) {

            } finally {

                // Runs on every return path, including the early ones.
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
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Null means the download failed or returned nothing, and the stored data stays as it
            // is.
            if ( result != null ) {

                // The stored data before this response. A response that is short or fails to draw
                // is rolled back to it, so none of it is left for the next start to read.
                SharedPreferences sp = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
                Map<String, ?> stored = sp.getAll();

                try {

                    // "_#_" splits the message part from the rest, and "_^_" splits each part.
                    String[] sections = result.split("\\_\\#\\_");
                    String[] messages = sections[0].split("\\_\\^\\_");
                    // Needs at least seven data parts and three message parts. Fewer parts throw
                    // and trigger the rollback.
                    String[] data = sections[1].split("\\_\\^\\_");

                    // Each key is committed as soon as it is written, so a later failure would
                    // leave part of the response stored; the rollback below undoes that.
                    SaveStrings("co1_message", messages[2]);
                    SaveStrings("co1_mo_weather2", data[1]);
                    SaveStrings("co1_mo_calendar", data[3]);
                    SaveStrings("co1_mo_news", data[4]);
                    SaveStrings("co1_mo_results", data[5]);
                    SaveStrings("co1_mo_standings", data[6]);

                    // Everything is rebuilt after all keys are stored, so each reader sees the
                    // same response. A view destroyed meanwhile is not rebuilt.
                    if (getView() != null) { badgeNewsChecker(); checkwhichnext(); checkmessage(); }

                } catch (Exception e) {
                    // Restores the snapshot, which requires every stored value to be a String for
                    // the cast. The message box is not redrawn on this path.
                    SharedPreferences.Editor editor = sp.edit().clear();
                    for (Map.Entry<String, ?> entry : stored.entrySet()) {
                        editor.putString(entry.getKey(), (String) entry.getValue());
                    }
                    editor.commit();
                    if (getView() != null) { badgeNewsChecker(); checkwhichnext(); }
                }
            }
        }
    }

}
