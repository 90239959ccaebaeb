package uk.co.fenvavik.motocalendarfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import java.util.regex.Pattern;

public class Nav_HomeFragment_mo_old extends Fragment {
    private Context mContext;
    private View view;
    /**
     * Timer for a running session, kept so that progressFunction and onDestroyView can cancel it
     * before it starts another or keeps ticking into a destroyed view.
     */
    private CountDownTimer progressF;
    /**
     * Timer counting down to the next session's start, kept for the same reason: countdownFunction
     * and onDestroyView cancel it before it is replaced or the view goes.
     */
    private CountDownTimer countdownF;
    /**
     * Hold the most recent intent and pending intent built by the click listener or checkAlarms;
     * each use builds a fresh one, so they carry no state between taps.
     */
    Intent intent;
    PendingIntent pendingIntent;
    /**
     * Either "24_hour", the default, or "12_hour"; only "12_hour" is tested, so any other value
     * keeps 24-hour text in both tables.
     */
    String time_format;
    /**
     * Read from the checkbox2 preference; when true, extra sessions 8 to 11 are appended to both
     * schedule tables.
     */
    Boolean motoset;
    /**
     * Alarm lead time in seconds: the alarmoffset preference in minutes times 60, so "15" gives
     * 900. Row tags, the clickable test, checkAlarms and the countdown alert all measure against
     * start minus this value.
     */
    int alarm_offset;
    FrameLayout progressCorner;
    FrameLayout countdownCorner;
    /**
     * Set once the countdown reaches the alarm-lead mark; while true, a rebuild leaves the running
     * countdown alone instead of starting another. The countdown's onFinish clears it.
     */
    Boolean x_mins_tag;
    /**
     * Decides which timer checkwhichnext starts at the end of a rebuild; the countdown's onFinish
     * forces it to 3 after its rebuild.
     */
    int sessionState;
    /**
     * Slot number, 1 to 7, of the session chosen by checkwhichnext; slot 7 makes progressFunction
     * show elapsed time instead of time remaining.
     */
    long session_num;
    String sessionName;
    /**
     * Start and end of the chosen session in Unix seconds; countdownFunction targets currentStart
     * and progressFunction targets currentEnd.
     */
    long currentStart;
    long currentEnd;
    /**
     * Current time in Unix seconds, sampled once at the top of checkwhichnext, so every row built
     * in one rebuild compares against the same instant.
     */
    long unixTime;
    /**
     * Field 0 of the chosen round's details section; weatherFunction uses it to choose between the
     * two cached weather blocks.
     */
    String flag;
    /**
     * Circuit display name looked up by checkwhichnext; the click listener also puts it into the
     * alarm text.
     */
    String fetchco;
    /**
     * Session names indexed by slot number; the click listener and checkAlarms build the
     * per-session preferences file name from them, so a rebuild must load them before any row is
     * tapped.
     */
    String[] session_names;
    /**
     * String array named "m" plus the round's circuit key: entries 0 and 1 feed the map query, 2
     * to 5 fill the info panel, and entry 3 holds "-" when there is no alternative name.
     */
    String[] fetch_hc;
    AlarmManager alarmManager;
    TextView progressText;
    TextView countFlag;
    TextView countdownText;
    TableLayout tabletimes1;
    TableLayout tabletimes2;
    LinearLayout tableinfo3;
    /**
     * Point at the most recently added day header, so dimming code that runs right after a session
     * row changes the header above that row until the next header replaces these fields.
     */
    LinearLayout headerIcon;
    TextView header1;
    TextView header2;
    /**
     * Row views indexed by session id in table one and by id plus 30 in table two, so the click
     * listener and checkAlarms can restyle both rows of one session together.
     */
    LinearLayout[] sessionIcon = new LinearLayout[45];
    TextView[] sessionTitles = new TextView[45];
    TextView[] sessionTimes = new TextView[45];
    ImageView[] alarmIcons = new ImageView[45];
    /**
     * Per-row alarm toggle indexed by row id: 1 means no alarm is set, 2 means one is set.
     * checkAlarms sets it from stored state on each rebuild.
     */
    int[] rowClick = {1,1,1,1,1,1,1,1,1,1,1};
    /**
     * Bullet shape per slot 1 to 7 in table one: 1 draws the bottom shape that closes a day, 0 the
     * middle one. bulletSecond does the same for table two; both are reread when an alarm toggles
     * so the right shape is redrawn.
     */
    int[] bulletFirst = new int[8];
    int[] bulletSecond = new int[8];
    Resources res;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment system attaches the returned view itself.
        view = inflater.inflate(R.layout.nav_fragment_home, null);
        mContext = getContext();
        res = getResources();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Preferences are read once per view creation, so a settings change shows only after the
        // view is recreated.
        time_format = sharedPrefs.getString("timeformat", "24_hour");
        motoset = sharedPrefs.getBoolean("checkbox2", false);
        // Stored as a string preference; "15" gives an alarm_offset of 900 seconds. A non-numeric
        // value makes parseInt throw here.
        int alarmat = Integer.parseInt(sharedPrefs.getString("alarmoffset", "0"));
        alarm_offset = alarmat*60;

        countdownText = view.findViewById(R.id.countdownText);
        progressText = view.findViewById(R.id.progressText);
        countFlag = view.findViewById(R.id.countFlag);
        tabletimes1 = view.findViewById(R.id.tabletimes1);
        tabletimes2 = view.findViewById(R.id.tabletimes2);
        tableinfo3 = view.findViewById(R.id.tableinfo3);

        alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // Starts false so that the first rebuild is allowed to start a countdown.
        x_mins_tag = false;

        progressCorner = view.findViewById(R.id.progressCorner);
        ImageView progress_triIcon = view.findViewById(R.id.progressTriangle);
        Drawable progress_tri = VectorDrawableCompat.create(mContext.getResources(), R.drawable.new_triangle, null);
        // The vector icon is wrapped so DrawableCompat can apply the tint; the same wrap-then-tint
        // pattern is used for every icon in this class.
        progress_tri = DrawableCompat.wrap(progress_tri);
        DrawableCompat.setTint(progress_tri, ContextCompat.getColor(mContext, R.color.InProgress));
        progress_triIcon.setImageDrawable(progress_tri);

        ImageView msUIIcon = view.findViewById(R.id.maplink_img);
        Drawable ms_UI = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_ui_export, null);
        ms_UI = DrawableCompat.wrap(ms_UI);
        DrawableCompat.setTint(ms_UI, ContextCompat.getColor(mContext, R.color.white90));
        msUIIcon.setImageDrawable(ms_UI);

        ImageView iInfoIcon = view.findViewById(R.id.info_img);
        Drawable info_question = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_help, null);
        info_question = DrawableCompat.wrap(info_question);
        DrawableCompat.setTint(info_question, ContextCompat.getColor(mContext, R.color.black90));
        iInfoIcon.setImageDrawable(info_question);

        LinearLayout iInfoButton = view.findViewById(R.id.info_button_wrap);
        iInfoButton.setClickable(true);
        iInfoButton.setFocusable(true);
        Drawable ripple_dark = ContextCompat.getDrawable(mContext, R.drawable.ripple_dark);
        // A ripple foreground gives touch feedback on the info toggle.
        iInfoButton.setForeground(ripple_dark);

        // Draws from the built-in or cached calendar first, so the screen is filled before the
        // network fetch returns; this also sets fetch_hc, which the map link reads when tapped.
        checkwhichnext();
        // The download runs in the background; its onPostExecute saves the new sections and
        // redraws the screen with them.
        new Nav_HomeFragment_mo_old.FetchAllData().execute();
        // Uses news cached by an earlier fetch; a successful fetch calls it again with fresh data.
        badgeNewsChecker();

        final RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Shows one schedule table and hides the other; which table is visible before any
                // choice is set by the layout.
                switch(i)
                {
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

        iInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the info panel between visible and gone on each tap.
                if( tableinfo3.getVisibility() == View.VISIBLE){
                    tableinfo3.setVisibility(View.GONE);
                }else{
                    tableinfo3.setVisibility(View.VISIBLE);
                }
            }
        });

        LinearLayout maplink = view.findViewById(R.id.maplink);
        maplink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a maps search URL from fetch_hc entries 0 and 1, which the last rebuild
                // set for the chosen round.
                Intent maplaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + fetch_hc[0] + "&query_place_id=" + fetch_hc[1]));
                startActivity(maplaunchIntent);
            }
        });

        LinearLayout messageUpdateBox = view.findViewById(R.id.messageUpdateBox);
        messageUpdateBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store link from the storeurl string resource.
                Intent linklaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(R.string.storeurl)));
                startActivity(linklaunchIntent);
            }
        });

        return view;
    }

    /**
     * Counts cached news items newer than the stored latest-seen time and shows the count as a
     * badge on the news tab. Items are kept only when their source tag (field 5) is enabled in the
     * mo_ preferences; some tags are rewritten, and the survivors are joined back with "_*_". When
     * nothing is cached the method changes nothing; otherwise the old badge is removed and a new
     * one appears only if a kept item is newer than a nonzero stored time.
     */
    public void badgeNewsChecker() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean crash = sharedPrefs.getBoolean("mo_crash", true);
        Boolean motorsport = sharedPrefs.getBoolean("mo_motorsport", true);
        Boolean motogp = sharedPrefs.getBoolean("mo_motogp", true);
        Boolean bsn = sharedPrefs.getBoolean("mo_bsn", true);
        Boolean autosport = sharedPrefs.getBoolean("mo_autosport", true);
        Boolean moweek = sharedPrefs.getBoolean("mo_moweek", true);
        Boolean therace = sharedPrefs.getBoolean("mo_therace", true);
        // Becomes true only when a count is saved, which is also the only case in which the badge
        // gets a number.
        Boolean install_num = false;
        SharedPreferences bpref = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        // Items are separated by "_*_" and fields by "^^^"; field 0 holds a numeric time and field
        // 5 the source tag.
        String webresponse6 = bpref.getString("co1_mo_news", "null");
        // Latest-seen time; the default "0" means nothing recorded, which suppresses the badge
        // below.
        long time_lock = Long.parseLong(bpref.getString("co1_mo_news_latest", "0"));
        String selected_language = Locale.getDefault().getLanguage();

        if (!webresponse6.equals("null")) {
            int newsCount = 0;
            String output = "";
            long time_latest = 0;

            Pattern filterPattern = Pattern.compile("\\_\\*\\_");
            String[] items = filterPattern.split(webresponse6);
            int itemCount = items.length;
            for (int i = 0; i < itemCount; i++) {

                Pattern filterPattern2 = Pattern.compile("\\^\\^\\^");
                // Each item needs at least six fields, or reading details[5] throws.
                String[] details = filterPattern2.split(items[i]);
                if( selected_language == "es" || selected_language == "ca" ){
                    if( motorsport && details[5].equals("esMotorsport.com")){
                        items[i] = items[i].replace("esMotorsport.com", "Motorsport.com");
                        output = output + items[i] + "_*_";
                    }
                    if( motogp && details[5].equals("MotoGPes")){
                        items[i] = items[i].replace("MotoGPes", "MotoGP.com");
                        output = output + items[i] + "_*_";
                    }
                }else if( selected_language == "it" ){
                    if( motorsport && details[5].equals("itMotorsport.com")){
                        items[i] = items[i].replace("itMotorsport.com", "Motorsport.com");
                        output = output + items[i] + "_*_";
                    }
                    if( motogp && details[5].equals("MotoGPit")){
                        items[i] = items[i].replace("MotoGPit", "MotoGP.com");
                        output = output + items[i] + "_*_";
                    }
                }else if( selected_language == "de" ){
                    if( motorsport && details[5].equals("Motorsport.com")){
                        output = output + items[i] + "_*_";
                    }
                    if( motogp && details[5].equals("MotoGPde")){
                        items[i] = items[i].replace("MotoGPde", "MotoGP.com");
                        output = output + items[i] + "_*_";
                    }
                }else if( selected_language == "fr" ){
                    if( motorsport && details[5].equals("Motorsport.com")){
                        output = output + items[i] + "_*_";
                    }
                    if( motogp && details[5].equals("MotoGPfr")){
                        items[i] = items[i].replace("MotoGPfr", "MotoGP.com");
                        output = output + items[i] + "_*_";
                    }
                }else{
                    if( motorsport && details[5].equals("Motorsport.com")){
                        output = output + items[i] + "_*_";
                    }
                    if( motogp && details[5].equals("MotoGPen")){
                        items[i] = items[i].replace("MotoGPen", "MotoGP.com");
                        output = output + items[i] + "_*_";
                    }
                }
                // These sources are checked in every language branch. Each check compares against
                // a different tag, so an item is appended at most once per pass.
                if( crash && details[5].equals("Crash.Net")){
                    output = output + items[i] + "_*_";
                }
                if( bsn && details[5].equals("BSN")){
                    output = output + items[i] + "_*_";
                }
                if( autosport && details[5].equals("Autosport")){
                    output = output + items[i] + "_*_";
                }
                if( moweek && details[5].equals("Motorsport Week")){
                    output = output + items[i] + "_*_";
                }
                if( therace && details[5].equals("The Race")){
                    output = output + items[i] + "_*_";
                }
            }

            Pattern filterPattern2 = Pattern.compile("\\_\\*\\_");
            // A trailing "_*_" leaves no empty last element because split drops trailing empty
            // strings, but an empty output still yields one empty item.
            items = filterPattern2.split(output);
            // Sorts whole item strings in descending text order, so items whose leading times have
            // the same digit count come newest first and items[0] holds the latest time.
            Arrays.sort(items, Collections.reverseOrder());

            filterPattern2 = Pattern.compile("\\^\\^\\^");
            String[] details = filterPattern2.split(items[0]);
            // Failures are swallowed on purpose: with no kept items, parseLong fails on an empty
            // field and time_latest stays 0; with fewer than 11 items the loop throws on the first
            // missing index after counting the items it saw.
            try{
                time_latest = Long.parseLong(details[0]);
                // Counts how many of the first 11 sorted items are newer than time_lock; with
                // time_lock 1000 and times 1500, 1200 and 900 the count is 2.
                for (int i = 0; i < 11; i++) {
                    filterPattern2 = Pattern.compile("\\^\\^\\^");
                    details = filterPattern2.split(items[i]);
                    if( time_lock < Long.parseLong(details[0]) )
                        newsCount = newsCount + 1;
                }
            } catch (Throwable t) {
            }
            if (time_lock < time_latest) {
                // A stored time of 0 means nothing has been recorded, so no count is saved and no
                // badge is shown.
                if(time_lock == 0){
                }else{
                    SaveStrings("co1_mo_badgenumber", String.valueOf(newsCount));
                    install_num = true;
                }
            }
            // Requires the hosting activity to hold a BottomNavigationView with id navigation and
            // a news item, or these lookups fail.
            BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
            MenuItem menuItem = navigation.getMenu().findItem(R.id.navigation_news);
            int itemId = menuItem.getItemId();
            // The old badge is removed first, so it disappears once no kept item is newer than
            // time_lock.
            navigation.removeBadge(itemId);
            if (time_lock < time_latest){
                if(time_lock == 0){
                }else{
                    BadgeDrawable badgeDrawable = navigation.getOrCreateBadge(itemId);
                    badgeDrawable.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                    badgeDrawable.setBadgeTextColor(ContextCompat.getColor(mContext, R.color.white90));
                    if(install_num){
                        // Caps the badge text at two characters; the count here is at most 11.
                        badgeDrawable.setMaxCharacterCount(2);
                        badgeDrawable.setNumber(newsCount);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole screen: picks the round, finds the current or next session, fills the
     * header images, info panel and both schedule tables, starts a timer, then refreshes the
     * weather. A round counts as upcoming while the end of its race session (code rac, otherwise
     * the last listed session) is after now, and the first such round wins. It is called again by
     * timer callbacks and after each fetch, so both tables are cleared before rows are added.
     */
    public void checkwhichnext() {
        int pointer_2 = 1;
        String next_round_tag = "0";
        unixTime = System.currentTimeMillis() / 1000;

        // Built-in calendar used until a fetched copy is stored; the cached copy has its line
        // breaks stripped because the fetch appends one after every line.
        String calendarData = res.getString(R.string.calendarData_mo);

        SharedPreferences bpref = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        String webcalendar = bpref.getString("co1_mo_calendar", "null");
        if (!"null".equals(webcalendar)) {
            calendarData = webcalendar.replaceAll("[\n\r]", "");
        }

        Pattern filterPattern = Pattern.compile("\\*\\*");
        // Entries split on "**": entry 0 is a header whose "---" part 1 is the round count,
        // entries 1 to count are rounds, and one more entry must follow the last round for the
        // fallback below.
        String[] data = filterPattern.split(calendarData);
        String[] data2 = data[0].split("---");
        int no_of_entries = Integer.parseInt(data2[1]);

        for (int i=1; i<=no_of_entries; i++) {
            // Each round has "---" sections: 0 round info, 1 sessions in UTC, 2 sessions in
            // track-local time, 3 extra details; each section splits on "^^^".
            data2 = data[i].split("---");
            Pattern filterPattern2 = Pattern.compile("\\^\\^\\^");
            String[] tbc_details = filterPattern2.split(data2[3]);
            String[] session_details_raw = filterPattern2.split(data2[1]);
            // A session list starts with its count; the last listed session is the default, and
            // any session coded rac in field 5 replaces it, the last such one winning. Fields 0 to
            // 4 are year, Calendar month, day, hour and minute; field 6 is the session id and
            // field 7 the duration in minutes.
            String[] session_details = session_details_raw[Integer.parseInt(session_details_raw[0])].split(",");
            for (int i2 = 1; i2 <= Integer.parseInt(session_details_raw[0]); i2++) {
                String [] session_details_b = session_details_raw[i2].split(",");
                if (session_details_b[5].equals("rac")){
                    session_details = session_details_b;
                }
            }
            int rt = componentTimeToTimestamp(Integer.parseInt(session_details[0]), Integer.parseInt(session_details[1]), Integer.parseInt(session_details[2]), Integer.parseInt(session_details[3]), Integer.parseInt(session_details[4]));
            // Duration is in minutes, so 120 adds 7200 seconds to the start.
            int rt_end = rt + (Integer.parseInt(session_details[7]) * 60);
            // The tag test keeps only the first round that ends in the future; later rounds that
            // also qualify are ignored.
            if (unixTime < rt_end && next_round_tag.equals("0")) {
                next_round_tag = "1";
                pointer_2 = i;
                flag = tbc_details[0];
            }
        }

        if (!next_round_tag.equals("1")) {
            // When every listed round has ended, the entry after the last round is used instead.
            pointer_2 = no_of_entries + 1;
            data2 = data[pointer_2].split("---");
            Pattern filterPattern2 = Pattern.compile("\\^\\^\\^");
            String[] tbc_details = filterPattern2.split(data2[3]);
            String[] session_details_raw = filterPattern2.split(data2[1]);
            String[] session_details = session_details_raw[Integer.parseInt(session_details_raw[0])].split(",");
            for (int i2 = 1; i2 <= Integer.parseInt(session_details_raw[0]); i2++) {
                String[] session_details_b = session_details_raw[i2].split(",");
                if (session_details_b[5].equals("rac")) {
                    session_details = session_details_b;
                }
            }
            componentTimeToTimestamp(Integer.parseInt(session_details[0]), Integer.parseInt(session_details[1]), Integer.parseInt(session_details[2]), Integer.parseInt(session_details[3]), Integer.parseInt(session_details[4]));
            next_round_tag = "1";
            flag = tbc_details[0];
        }

        if (next_round_tag.equals("1")) {
            data2 = data[pointer_2].split("---");
            Pattern filterPattern2 = Pattern.compile("\\^\\^\\^");

            String[] session_details_s0 = filterPattern2.split(data2[0]);
            String[] session_details_s1 = filterPattern2.split(data2[1]);
            String[] session_details_s2 = filterPattern2.split(data2[2]);
            String[] tbc_details = filterPattern2.split(data2[3]);

            // Slots 1 to 7 are read without checking the session count, so every round must list
            // at least seven sessions; later code reads up to eleven.
            String[] session_details1 = session_details_s1[1].split(",");
            String[] session_details2 = session_details_s1[2].split(",");
            String[] session_details3 = session_details_s1[3].split(",");
            String[] session_details4 = session_details_s1[4].split(",");
            String[] session_details5 = session_details_s1[5].split(",");
            String[] session_details6 = session_details_s1[6].split(",");
            String[] session_details7 = session_details_s1[7].split(",");

            long currentTime = unixTime;
            long[] session_start_time = new long[8];
            long[] session_end_time = new long[8];
            // Each session has the slot of its number; one whose field 6 is "0" leaves it empty
            int ai = 1;
            if( !session_details1[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details1[0]), Integer.parseInt(session_details1[1]), Integer.parseInt(session_details1[2]), Integer.parseInt(session_details1[3]), Integer.parseInt(session_details1[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details1[7]) * 60);
            }
            ai = ai + 1;
            if( !session_details2[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details2[0]), Integer.parseInt(session_details2[1]), Integer.parseInt(session_details2[2]), Integer.parseInt(session_details2[3]), Integer.parseInt(session_details2[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details2[7]) * 60);
            }
            ai = ai + 1;
            if( !session_details3[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details3[0]), Integer.parseInt(session_details3[1]), Integer.parseInt(session_details3[2]), Integer.parseInt(session_details3[3]), Integer.parseInt(session_details3[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details3[7]) * 60);
            }
            ai = ai + 1;
            if( !session_details4[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details4[0]), Integer.parseInt(session_details4[1]), Integer.parseInt(session_details4[2]), Integer.parseInt(session_details4[3]), Integer.parseInt(session_details4[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details4[7]) * 60);
            }
            ai = ai + 1;
            if( !session_details5[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details5[0]), Integer.parseInt(session_details5[1]), Integer.parseInt(session_details5[2]), Integer.parseInt(session_details5[3]), Integer.parseInt(session_details5[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details5[7]) * 60);
            }
            ai = ai + 1;
            if( !session_details6[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details6[0]), Integer.parseInt(session_details6[1]), Integer.parseInt(session_details6[2]), Integer.parseInt(session_details6[3]), Integer.parseInt(session_details6[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details6[7]) * 60);
            }
            ai = ai + 1;
            if( !session_details7[6].equals("0")){
                session_start_time[ai] = componentTimeToTimestamp(Integer.parseInt(session_details7[0]), Integer.parseInt(session_details7[1]), Integer.parseInt(session_details7[2]), Integer.parseInt(session_details7[3]), Integer.parseInt(session_details7[4]));
                session_end_time[ai] = session_start_time[ai] + (Integer.parseInt(session_details7[7]) * 60);
            }

            // States: 1 = a session is ahead, 2 = none is ahead or running, 3 = one is running.
            // Slots left without a session keep start and end 0 and never match. The slot number
            // picks the name from session_names.
            sessionState = 2;
            currentStart = 0;
            currentEnd = 0;
            session_num = 0;
            // Takes the earliest slot in slot order whose start is still ahead; once the state
            // leaves 2 later slots are skipped, so slots must be listed in time order. Example:
            // with now between slot 2's end and slot 3's start, slot 3 is chosen.
            for (int a = 1; a <= ai; a++) {
                if( unixTime < session_start_time[a] ) {
                    if (sessionState == 2) {
                        sessionState = 1;
                        currentStart = session_start_time[a];
                        currentEnd = session_end_time[a];
                        if( session_details_s0[4].equals("s") ) {
                            session_names = res.getStringArray(R.array.session_names_mo);
                        }else {
                            session_names = res.getStringArray(R.array.session_names_mo);
                        }
                        sessionName = session_names[a];
                        session_num = a;
                    }
                }
            }

            for (int a = 1; a <= ai; a++) {
                // A running session overrides the upcoming one; if two slots overlap now, the
                // later slot wins because the loop does not stop at the first match.
                if(unixTime >= session_start_time[a] && unixTime <= session_end_time[a]){
                    sessionState = 3;
                    currentStart = session_start_time[a];
                    currentEnd = session_end_time[a];
                    if( session_details_s0[4].equals("s") ) {
                        session_names = res.getStringArray(R.array.session_names_mo);
                    }else {
                        session_names = res.getStringArray(R.array.session_names_mo);
                    }
                    sessionName = session_names[a];
                    session_num = a;
                }
            }

            String r_name = session_details_s0[0];
            // Resources are looked up by name at runtime: field 2 of the round info names a string
            // and, with an "m" prefix, a string array, while field 1 names the flag drawable. A
            // missing name gives id 0, and getString or getStringArray then throws.
            int identifier_c = mContext.getResources().getIdentifier( session_details_s0[2],"string",mContext.getPackageName());
            fetchco = res.getString(identifier_c);
            int identifier_hc = mContext.getResources().getIdentifier( "m" + session_details_s0[2],"array",mContext.getPackageName());
            fetch_hc = res.getStringArray(identifier_hc);

            int resID_flag = mContext.getResources().getIdentifier("flag_"+session_details_s0[1] , "drawable", mContext.getPackageName());
            ImageView flagimg = view.findViewById(R.id.img_wrap_flag);
            flagimg.setImageResource(resID_flag);

            // Clips the flag image to the outline of its background shape.
            flagimg.setBackgroundResource(R.drawable.flag_shape_big);
            flagimg.setClipToOutline(true);
            flagimg.setAdjustViewBounds(true);

            TextView pp0 = view.findViewById(R.id.pp0);
            TextView pp1a = view.findViewById(R.id.pp1a);
            int r_int = Integer.valueOf(r_name);
            // The header reads current session while one is running; otherwise it shows the round
            // number from field 0 of the round info.
            if (sessionState == 3) {
                pp0.setText("CURRENT SESSION");
                pp1a.setText("R" + r_name);
            }else {
                // When the chosen round's number exceeds the round count, as the entry after the
                // last round can, the header announces the upcoming season as R1.
                if (r_int > no_of_entries) {
                    pp0.setText("UPCOMING SEASON");
                    pp1a.setText("R1");
                } else {
                    pp0.setText("UPCOMING SESSION");
                    pp1a.setText("R" + r_name);
                }
            }
            TextView pp1 = view.findViewById(R.id.pp1);
            pp1.setText(" " + fetchco + " ");

            // Field 0 of the details section names the photo drawable (mp1_ prefix) and the track
            // map drawable (mn2_ prefix).
            int resID2 = mContext.getResources().getIdentifier("mp1_"+tbc_details[0] , "drawable", mContext.getPackageName());
            ImageView iconimg2 = view.findViewById(R.id.home_photo);
            iconimg2.setImageResource(resID2);
            int resID3 = mContext.getResources().getIdentifier("mn2_"+tbc_details[0] , "drawable", mContext.getPackageName());
            ImageView track_map = view.findViewById(R.id.track_map);
            track_map.setImageResource(resID3);

            // For flag code em the two practice names are shortened; only the label changes, while
            // session_names used by the alarms keep the full names.
            if( session_details_s0[1].equals("em") && sessionName.equals("Free Practice 1")){
                sessionName = "FP1";
            }else if( session_details_s0[1].equals("em") && sessionName.equals("Free Practice 2")){
                sessionName = "FP2";
            }
            TextView pp2 = view.findViewById(R.id.pp2);
            pp2.setText(sessionName);

            TextView hc_name = view.findViewById(R.id.hc_name);
            hc_name.setText(fetch_hc[2]);
            data2[4].split("\\^\\^\\^");
            String[] track_details = tbc_details[4].split("\\*");
            // Converts km to miles: "4.0" gives 2.4856, shown as 2.486. Locale.UK keeps the
            // decimal point a dot whatever the device language.
            float track_mi = Float.parseFloat(tbc_details[3])*0.62140f;

            TextView hc_track = view.findViewById(R.id.hc_track);
            hc_track.setText(tbc_details[3] + " km \u2022 " + String.format(Locale.UK, "%.3f", track_mi) + " mi");

            TextView hc_laps = view.findViewById(R.id.hc_laps);
            // Detail field 4 splits on "*" into three counts, shown as the total followed by the
            // left and right figures.
            hc_laps.setText(track_details[0] + " ("+ track_details[1] +" left, "+ track_details[2] +" right)");

            TextView hc_first = view.findViewById(R.id.hc_first);
            hc_first.setText(fetch_hc[4]);

            TextView hc_record = view.findViewById(R.id.hc_record);
            hc_record.setText(fetch_hc[5]);

            TextView hc_aka_1 = view.findViewById(R.id.hc_aka1);
            TextView hc_aka_2 = view.findViewById(R.id.hc_aka2);
            // "-" in entry 3 hides both alternative-name views; any other value is shown in the
            // second one.
            if( fetch_hc[3].equals("-")){
                hc_aka_1.setVisibility(View.GONE);
                hc_aka_2.setVisibility(View.GONE);
            }else{
                hc_aka_2.setText(fetch_hc[3]);
            }

            int no_of_sessions = Integer.parseInt(session_details_s1[0]);
            // session_det_5 holds the UTC fields and session_det_6 the track-local ones;
            // session_det_7 is split separately from the same track-local strings, so turning it
            // into end times leaves the start copy untouched. Indices 1 to 11 are filled
            // unconditionally, so both lists need eleven entries.
            String[][] session_det_5 = new String[12][];
            String[][] session_det_6 = new String[12][];
            String[][] session_det_7 = new String[12][];
            session_det_5[1] = session_details_s1[1].split(",");
            session_det_5[2] = session_details_s1[2].split(",");
            session_det_5[3] = session_details_s1[3].split(",");
            session_det_5[4] = session_details_s1[4].split(",");
            session_det_5[5] = session_details_s1[5].split(",");
            session_det_5[6] = session_details_s1[6].split(",");
            session_det_5[7] = session_details_s1[7].split(",");
            session_det_6[1] = session_details_s2[1].split(",");
            session_det_6[2] = session_details_s2[2].split(",");
            session_det_6[3] = session_details_s2[3].split(",");
            session_det_6[4] = session_details_s2[4].split(",");
            session_det_6[5] = session_details_s2[5].split(",");
            session_det_6[6] = session_details_s2[6].split(",");
            session_det_6[7] = session_details_s2[7].split(",");
            session_det_7[1] = session_details_s2[1].split(",");
            session_det_7[2] = session_details_s2[2].split(",");
            session_det_7[3] = session_details_s2[3].split(",");
            session_det_7[4] = session_details_s2[4].split(",");
            session_det_7[5] = session_details_s2[5].split(",");
            session_det_7[6] = session_details_s2[6].split(",");
            session_det_7[7] = session_details_s2[7].split(",");
            session_det_5[8] = session_details_s1[8].split(",");
            session_det_5[9] = session_details_s1[9].split(",");
            session_det_5[10] = session_details_s1[10].split(",");
            session_det_5[11] = session_details_s1[11].split(",");
            session_det_6[8] = session_details_s2[8].split(",");
            session_det_6[9] = session_details_s2[9].split(",");
            session_det_6[10] = session_details_s2[10].split(",");
            session_det_6[11] = session_details_s2[11].split(",");
            session_det_7[8] = session_details_s2[8].split(",");
            session_det_7[9] = session_details_s2[9].split(",");
            session_det_7[10] = session_details_s2[10].split(",");
            session_det_7[11] = session_details_s2[11].split(",");

            // Track-local end time = start time + duration in minutes
            for (int i = 1; i <= no_of_sessions; i++) {
                session_det_7[i][4] = String.valueOf(Integer.parseInt(session_det_6[i][4]) + Integer.parseInt(session_det_5[i][7]));
                // Carries whole hours out of the minute sum: start 14:30 with 45 minutes gives 75,
                // so the hour becomes 15 and the minutes "15". The hour is not wrapped past 23.
                int hourzz = Integer.parseInt(session_det_7[i][4]) / 60;
                if (hourzz >= 1) {
                    session_det_7[i][3] = String.valueOf(Integer.parseInt(session_det_6[i][3]) + hourzz);
                    session_det_7[i][4] = String.format("%02d", Integer.parseInt(session_det_7[i][4]) - (60 * hourzz));
                }
            }

            // 12-hour conversion of the track-local times: hours above 11 get PM and hours above
            // 12 lose 12, so hour 14 with minutes "30" becomes "2" and "30 PM".
            if (time_format.equals("12_hour")){
                int [] hhss = new int[12];
                int [] hhse = new int[12];
                hhss[1] = Integer.parseInt(session_det_6[1][3]);
                hhse[1] = Integer.parseInt(session_det_7[1][3]);
                hhss[2] = Integer.parseInt(session_det_6[2][3]);
                hhse[2] = Integer.parseInt(session_det_7[2][3]);
                hhss[3] = Integer.parseInt(session_det_6[3][3]);
                hhse[3] = Integer.parseInt(session_det_7[3][3]);
                hhss[4] = Integer.parseInt(session_det_6[4][3]);
                hhse[4] = Integer.parseInt(session_det_7[4][3]);
                hhss[5] = Integer.parseInt(session_det_6[5][3]);
                hhse[5] = Integer.parseInt(session_det_7[5][3]);
                hhss[6] = Integer.parseInt(session_det_6[6][3]);
                hhse[6] = Integer.parseInt(session_det_7[6][3]);
                hhss[7] = Integer.parseInt(session_det_6[7][3]);
                hhse[7] = Integer.parseInt(session_det_7[7][3]);
                hhss[8] = Integer.parseInt(session_det_6[8][3]);
                hhse[8] = Integer.parseInt(session_det_7[8][3]);
                hhss[9] = Integer.parseInt(session_det_6[9][3]);
                hhse[9] = Integer.parseInt(session_det_7[9][3]);
                hhss[10] = Integer.parseInt(session_det_6[10][3]);
                hhse[10] = Integer.parseInt(session_det_7[10][3]);
                hhss[11] = Integer.parseInt(session_det_6[11][3]);
                hhse[11] = Integer.parseInt(session_det_7[11][3]);
                for (int i = 1; i <= no_of_sessions; i++) {
                    if (hhss[i] > 11) {
                        session_det_6[i][4] = session_det_6[i][4] + " PM";
                    } else {
                        session_det_6[i][3] = hhss[i] + "";
                        session_det_6[i][4] = session_det_6[i][4] + " AM";
                    }
                    if (hhss[i] > 12) {
                        session_det_6[i][3] = String.valueOf(hhss[i] - 12);
                    }
                    if (hhse[i] > 11) {
                        session_det_7[i][4] = session_det_7[i][4] + " PM";
                    } else {
                        session_det_7[i][3] = hhse[i] + "";
                        session_det_7[i][4] = session_det_7[i][4] + " AM";
                    }
                    if (hhse[i] > 12) {
                        session_det_7[i][3] = String.valueOf(hhse[i] - 12);
                    }
                    // When start and end share a suffix, the start's suffix is dropped, so the row
                    // builder later joins them as "2:30 - 3:30 PM".
                    if( session_det_6[i][4].contains("AM") && session_det_7[i][4].contains("AM") ||  session_det_6[i][4].contains("PM") && session_det_7[i][4].contains("PM")) {
                        String[] splitStr = session_det_6[i][4].split("\\ ");
                        session_det_6[i][4] = splitStr[0];
                    }
                }
            }

            long[] ss_time = new long[12];
            long[] se_time = new long[12];
            int[] day_arr = new int[12];
            String[] time_arr1 = new String[12];
            String[] time_arr2 = new String[12];
            String[] time_arr3 = new String[12];
            String[] time_arr4 = new String[12];

            // Converts each UTC start into the device's zone for table one; day_arr keeps the
            // local day of week, which decides where new day headers go.
            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            for (int i = 1; i <= no_of_sessions; i++) {
                long session_start_timestamp = componentTimeToTimestamp(Integer.parseInt(session_details_s1[i].split(",")[0]), Integer.parseInt(session_details_s1[i].split(",")[1]), Integer.parseInt(session_details_s1[i].split(",")[2]), Integer.parseInt(session_details_s1[i].split(",")[3]), Integer.parseInt(session_details_s1[i].split(",")[4]));
                c.setTimeInMillis(session_start_timestamp * 1000L);
                day_arr[i] = c.get(Calendar.DAY_OF_WEEK);
                time_arr1[i] = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                time_arr2[i] = String.valueOf(c.get(Calendar.MINUTE));
                ss_time[i] = session_start_timestamp;
                // Pads the hour to two digits; in 12-hour mode it is recomputed below without
                // padding.
                if (time_arr1[i].length() < 2) {
                    time_arr1[i] = "0" + time_arr1[i];
                }
                if ( time_arr2[i].equals("0") == true ) {
                    time_arr2[i] = "00";
                }
                if ( time_arr2[i].equals("5") == true ) {
                    time_arr2[i] = "05";
                }
                if (time_format.equals("12_hour")) {
                    if (c.get(Calendar.HOUR_OF_DAY) > 12) {
                        time_arr1[i] = String.valueOf(c.get(Calendar.HOUR_OF_DAY) - 12);
                    } else {
                        time_arr1[i] = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                    }
                    // Hour 0 reads as 12 in 12-hour mode, so midnight shows as 12 AM.
                    if ( time_arr1[i].equals("0") == true ) {
                        time_arr1[i] = "12";
                    }
                    if( c.get(Calendar.AM_PM) == Calendar.PM ) {
                        time_arr2[i] = time_arr2[i] + " PM";
                    }else{
                        time_arr2[i] = time_arr2[i] + " AM";
                    }
                }
                // The calendar is set back to the start before adding the duration, so the end is
                // derived from the start and not from any earlier change.
                c.setTimeInMillis(session_start_timestamp * 1000L);
                c.add(Calendar.MINUTE, Integer.parseInt(session_details_s1[i].split(",")[7]));
                time_arr3[i] = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                time_arr4[i] = String.valueOf(c.get(Calendar.MINUTE));
                // The end is start plus duration in seconds; a session of 0 minutes has start
                // equal to end and the row builders skip it.
                se_time[i] = session_start_timestamp + (Integer.parseInt(session_details_s1[i].split(",")[7]) * 60);
                if(time_arr3[i].length() < 2) {
                    time_arr3[i] = "0" + time_arr3[i];
                }
                if ( time_arr4[i].equals("0") == true ) {
                    time_arr4[i] = "00";
                }
                if ( time_arr4[i].equals("5") == true ) {
                    time_arr4[i] = "05";
                }
                if (time_format.equals("12_hour")) {
                    if (c.get(Calendar.HOUR_OF_DAY) > 12) {
                        time_arr3[i] = String.valueOf(c.get(Calendar.HOUR_OF_DAY) - 12);
                    } else {
                        time_arr3[i] = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                    }
                    if ( time_arr3[i].equals("0") == true ) {
                        time_arr3[i] = "12";
                    }
                    if( c.get(Calendar.AM_PM) == Calendar.PM ) {
                        time_arr4[i] = time_arr4[i] + " PM";
                    }else{
                        time_arr4[i] = time_arr4[i] + " AM";
                    }
                    // Drops the start's suffix when it matches the end's, as the track-local pass
                    // does, giving "9:00 - 10:00 AM".
                    if( time_arr2[i].contains("AM") && time_arr4[i].contains("AM") ||  time_arr2[i].contains("PM") && time_arr4[i].contains("PM")) {
                        String[] splitStr = time_arr2[i].split("\\ ");
                        time_arr2[i] = splitStr[0];
                    }
                }
            }

            // Both tables are emptied first because this method runs again on every timer finish
            // and fetch.
            tabletimes1.removeAllViews();
            tabletimes2.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Table one groups rows by local day: a session whose next one falls on another day
            // gets the bottom bullet and is followed by a new header. If that session has ended,
            // the header above it is dimmed first, because headerIcon still points at that header.
            addDay1(ss_time[1]);
            // Example: slots 1 and 2 on one day and slot 3 on the next give bulletFirst 0 for slot
            // 1 and 1 for slot 2, and the header for slot 3's day follows row 2.
            if (day_arr[1] != day_arr[2]){ bulletFirst[1] = 1;
            }else{ bulletFirst[1] = 0;}
            addSession1(1, session_details_s0[3], session_det_5[1][6], session_det_5[1][5], ss_time[1], se_time[1], time_arr1[1], time_arr2[1], time_arr3[1], time_arr4[1], bulletFirst[1],"0");
            if (day_arr[1] != day_arr[2]) {
                if (currentTime > se_time[1]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay1(ss_time[2]);
            }
            if (day_arr[2] != day_arr[3]){ bulletFirst[2] = 1;
            }else{ bulletFirst[2] = 0;}
            addSession1(2, session_details_s0[3], session_det_5[2][6], session_det_5[2][5], ss_time[2], se_time[2], time_arr1[2], time_arr2[2], time_arr3[2], time_arr4[2], bulletFirst[2],"0");
            if (day_arr[2] != day_arr[3]) {
                if (currentTime > se_time[2]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay1(ss_time[3]);
            }
            if (day_arr[3] != day_arr[4]){ bulletFirst[3] = 1;
            }else{ bulletFirst[3] = 0;}
            addSession1(3, session_details_s0[3], session_det_5[3][6], session_det_5[3][5], ss_time[3], se_time[3], time_arr1[3], time_arr2[3], time_arr3[3], time_arr4[3], bulletFirst[3],"0");
            if (day_arr[3] != day_arr[4]) {
                if (currentTime > se_time[3]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay1(ss_time[4]);
            }
            if (day_arr[4] != day_arr[5]){ bulletFirst[4] = 1;
            }else{ bulletFirst[4] = 0;}
            addSession1(4, session_details_s0[3], session_det_5[4][6], session_det_5[4][5], ss_time[4], se_time[4], time_arr1[4], time_arr2[4], time_arr3[4], time_arr4[4], bulletFirst[4],"0");
            if (day_arr[4] != day_arr[5]) {
                if (currentTime > se_time[4]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay1(ss_time[5]);
            }
            if (day_arr[5] != day_arr[6]){ bulletFirst[5] = 1;
            }else{ bulletFirst[5] = 0;}
            // Slot 5 takes detail field 2 as its lap count.
            addSession1(5, session_details_s0[3], session_det_5[5][6], session_det_5[5][5], ss_time[5], se_time[5], time_arr1[5], time_arr2[5], time_arr3[5], time_arr4[5], bulletFirst[5],tbc_details[2]);
            if (day_arr[5] != day_arr[6]) {
                if (currentTime > se_time[5]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay1(ss_time[6]);
            }
            if (day_arr[6] != day_arr[7]){ bulletFirst[6] = 1;
            }else{ bulletFirst[6] = 0;}
            addSession1(6, session_details_s0[3], session_det_5[6][6], session_det_5[6][5], ss_time[6], se_time[6], time_arr1[6], time_arr2[6], time_arr3[6], time_arr4[6], bulletFirst[6],"0");
            if (day_arr[6] != day_arr[7]) {
                if (currentTime > se_time[6]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay1(ss_time[7]);
            }
            // Slot 7 always closes its day with the bottom bullet and takes detail field 1 as its
            // lap count.
            bulletFirst[7] = 1;
            addSession1(7, session_details_s0[3], session_det_5[7][6], session_det_5[7][5], ss_time[7], se_time[7], time_arr1[7], time_arr2[7], time_arr3[7], time_arr4[7], bulletFirst[7],tbc_details[1]);
            // Table two uses a fixed day layout instead of comparing days; each header comes from
            // the track-local weekday, month and date fields of the first slot in its group.
            addDay2(session_det_6[1][0], session_det_6[1][1], session_det_6[1][2]);

            // For the round at entry 24, the first day holds only slot 1 and slots 2 to 5 share
            // the next header; for every other round, slots 1 and 2 share a day and slots 3 to 5
            // the next.
            if (pointer_2 != 24) {
                bulletSecond[1] = 0;
                bulletSecond[2] = 1;
                addSession2(31, session_details_s0[3], session_det_5[1][6], session_det_5[1][5], ss_time[1], se_time[1], session_det_6[1][3], session_det_6[1][4], session_det_7[1][3], session_det_7[1][4], bulletSecond[1],"0");
                addSession2(32, session_details_s0[3], session_det_5[2][6], session_det_5[2][5], ss_time[2], se_time[2], session_det_6[2][3], session_det_6[2][4], session_det_7[2][3], session_det_7[2][4], bulletSecond[2],"0");
                if (currentTime > se_time[2]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay2(session_det_6[3][0], session_det_6[3][1], session_det_6[3][2]);
            } else {
                bulletSecond[1] = 1;
                bulletSecond[2] = 0;
                addSession2(31, session_details_s0[3], session_det_5[1][6], session_det_5[1][5], ss_time[1], se_time[1], session_det_6[1][3], session_det_6[1][4], session_det_7[1][3], session_det_7[1][4], bulletSecond[1],"0");
                if (currentTime > se_time[1]) {
                    headerIcon.removeAllViews();
                    inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                    header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                    header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                }
                addDay2(session_det_6[2][0], session_det_6[2][1], session_det_6[2][2]);
                addSession2(32, session_details_s0[3], session_det_5[2][6], session_det_5[2][5], ss_time[2], se_time[2], session_det_6[2][3], session_det_6[2][4], session_det_7[2][3], session_det_7[2][4], bulletSecond[2],"0");
            }

            bulletSecond[3] = 0;
            bulletSecond[4] = 0;
            bulletSecond[5] = 1;
            addSession2(33, session_details_s0[3], session_det_5[3][6], session_det_5[3][5], ss_time[3], se_time[3], session_det_6[3][3], session_det_6[3][4], session_det_7[3][3], session_det_7[3][4], bulletSecond[3],"0");
            addSession2(34, session_details_s0[3], session_det_5[4][6], session_det_5[4][5], ss_time[4], se_time[4], session_det_6[4][3], session_det_6[4][4], session_det_7[4][3], session_det_7[4][4], bulletSecond[4],"0");
            addSession2(35, session_details_s0[3], session_det_5[5][6], session_det_5[5][5], ss_time[5], se_time[5], session_det_6[5][3], session_det_6[5][4], session_det_7[5][3], session_det_7[5][4], bulletSecond[5],tbc_details[2]);
            // Slot 5 closes the middle day, so its header is dimmed once slot 5 has ended.
            if (currentTime > se_time[5]) {
                headerIcon.removeAllViews();
                inflater.inflate(R.layout.t7_inc_down_top_gone, headerIcon, true);
                header1.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                header2.setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
            }
            // Slots 6 and 7 form the last day, with slot 7 taking the bottom bullet.
            addDay2(session_det_6[6][0], session_det_6[6][1], session_det_6[6][2]);
            bulletSecond[6] = 0;
            bulletSecond[7] = 1;
            addSession2(36, session_details_s0[3], session_det_5[6][6], session_det_5[6][5], ss_time[6], se_time[6], session_det_6[6][3], session_det_6[6][4], session_det_7[6][3], session_det_7[6][4], bulletSecond[6],"0");
            addSession2(37, session_details_s0[3], session_det_5[7][6], session_det_5[7][5], ss_time[7], se_time[7], session_det_6[7][3], session_det_6[7][4], session_det_7[7][3], session_det_7[7][4], bulletSecond[7],tbc_details[1]);

            // Extra slots are appended after the main rows in the order 9, 11, 8, 10; table one
            // uses the device-local strings and table two the track-local ones, with track-local
            // field 0 as the weekday.
            if(motoset){
                addExtraSession1(9, session_details_s0[3], session_det_5[9][6], session_det_5[9][5], ss_time[9], se_time[9], time_arr1[9], time_arr2[9], time_arr3[9], time_arr4[9], 1,"0");
                addExtraSession1(11, session_details_s0[3], session_det_5[11][6], session_det_5[11][5], ss_time[11], se_time[11], time_arr1[11], time_arr2[11], time_arr3[11], time_arr4[11], 1,"0");
                addExtraSession1(8, session_details_s0[3], session_det_5[8][6], session_det_5[8][5], ss_time[8], se_time[8], time_arr1[8], time_arr2[8], time_arr3[8], time_arr4[8], 1,"0");
                addExtraSession1(10, session_details_s0[3], session_det_5[10][6], session_det_5[10][5], ss_time[10], se_time[10], time_arr1[10], time_arr2[10], time_arr3[10], time_arr4[10], 1,"0");
                addExtraSession2(9, session_details_s0[3], session_det_5[9][6], session_det_5[9][5], ss_time[9], se_time[9], session_det_6[9][3], session_det_6[9][4], session_det_7[9][3], session_det_7[9][4], session_det_6[9][0],"0");
                addExtraSession2(11, session_details_s0[3], session_det_5[11][6], session_det_5[11][5], ss_time[11], se_time[11], session_det_6[11][3], session_det_6[11][4], session_det_7[11][3], session_det_7[11][4], session_det_6[11][0],"0");
                addExtraSession2(8, session_details_s0[3], session_det_5[8][6], session_det_5[8][5], ss_time[8], se_time[8], session_det_6[8][3], session_det_6[8][4], session_det_7[8][3], session_det_7[8][4], session_det_6[8][0],"0");
                addExtraSession2(10, session_details_s0[3], session_det_5[10][6], session_det_5[10][5], ss_time[10], se_time[10], session_det_6[10][3], session_det_6[10][4], session_det_7[10][3], session_det_7[10][4], session_det_6[10][0],"0");
            }

            // A running session shows a zeroed, dimmed countdown and starts the progress timer
            // instead.
            if(sessionState == 3){
                countdownText.setText("00D : 00H : 00M : 00S");
                countdownText.setTextColor(ContextCompat.getColor(mContext, R.color.white50));
                progressFunction();
            }
            // Once the alert mark has been hit, the rebuild leaves the existing countdown running
            // instead of starting a second one.
            if(sessionState == 1 && x_mins_tag == false){
                countdownFunction(currentStart);
            }

        }
        // Runs after flag has been set for the chosen round, which the weather block choice
        // depends on.
        weatherFunction();
    }

    //Day header row - TimeTable2
    public void addDay2(String day, String month, String date){
        // The weekday name comes from the day argument alone, with 1 meaning Sunday as in
        // Calendar; month is a Calendar month value, so 0 is January, and month and date only
        // affect the "dd MMM" text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat month_date = new SimpleDateFormat("dd MMM");

        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(day));
        dateFormat.setCalendar(c);
        String dayOfTheWeek = dateFormat.format(c.getTime());
        c.set(Calendar.MONTH, Integer.parseInt(month));
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date));

        month_date.setCalendar(c);
        String month_dateText = month_date.format(c.getTime());
        // Strips the dots that some locales put into abbreviated month names.
        month_dateText = month_dateText.replace(".","");

        LayoutInflater inflater = LayoutInflater.from(mContext);
        TableRow row = new TableRow(mContext);
        View rowView = inflater.inflate(R.layout.inc_h_calendar_header, row, true);
        // Repoints the shared header fields at this new header, so later dimming code affects it.
        headerIcon = rowView.findViewById(R.id.headerIcon);
        inflater.inflate(R.layout.t7_inc_down_top, headerIcon, true);
        header1 = rowView.findViewById(R.id.header1); header1.setText(dayOfTheWeek); header1.setAllCaps(true);
        header2 = rowView.findViewById(R.id.header2); header2.setText(" " + month_dateText);
        tabletimes2.addView(row);
    }

    //Day header row - TimeTable1
    public void addDay1(long unixTimeinMS){
        // Takes Unix seconds and formats them in the device's default zone and language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
        SimpleDateFormat month_date = new SimpleDateFormat("dd MMM");
        unixTimeinMS = unixTimeinMS * 1000L;
        String dayOfTheWeek = dateFormat.format(unixTimeinMS);
        String month_dateText = month_date.format(unixTimeinMS);
        month_dateText = month_dateText.replace(".","");

        LayoutInflater inflater = LayoutInflater.from(mContext);
        TableRow row = new TableRow(mContext);
        View rowView = inflater.inflate(R.layout.inc_h_calendar_header, row, true);
        headerIcon = rowView.findViewById(R.id.headerIcon);
        inflater.inflate(R.layout.t7_inc_down_top, headerIcon, true);
        header1 = rowView.findViewById(R.id.header1); header1.setText(dayOfTheWeek); header1.setAllCaps(true);
        header2 = rowView.findViewById(R.id.header2); header2.setText(" " + month_dateText);
        tabletimes1.addView(row);
    }

    //Session time set panel - TimeTable2
    public void addExtraSession2(int id, String tbc, String session_id_string, String session_name_string, long start, long end, String time1, String time2, String time3, String time4, String dayu, String laps){
        // Adds one extra-session row to table two when the session has a nonzero duration. The
        // named string is split on spaces: the first word goes into session1a and the second into
        // the title, so the string must hold at least two words. Session 9 gets top padding and
        // session 10 bottom padding, which frames the block because extras are added as 9, 11, 8,
        // 10. Extra rows get no click listener, so no alarm can be set on them.
        if (start != end) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");

            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(dayu));
            dateFormat.setCalendar(c);
            String dayOfTheWeek = dateFormat.format(c.getTime());

            LayoutInflater inflater = LayoutInflater.from(mContext);
            TableRow row = new TableRow(mContext);

            int session_id_int = Integer.parseInt(session_id_string);
            View rowView = inflater.inflate(R.layout.inc_h_calendar_session_extra, row, true);

            int padding8 = mContext.getResources().getDimensionPixelSize(R.dimen.padding8);
            if( session_id_int == 9 ){
                row.setPadding(0,padding8,0, 0);
            }else if( session_id_int == 10 ) {
                row.setPadding(0, 0, 0, padding8);
            }

            TextView session1a = rowView.findViewById(R.id.session1a);
            String stringArrayText = mContext.getResources().getString(mContext.getResources().getIdentifier(session_name_string, "string", mContext.getPackageName()));
            String [] text_split = stringArrayText.split(" ");
            session1a.setText( text_split[0] + " ");

            this.sessionTitles[session_id_int] = rowView.findViewById(R.id.session1);
            if(laps.equals("0") == false){
                this.sessionTitles[session_id_int].setText( text_split[1] + " (" + laps + " Laps)" );
            }else{
                this.sessionTitles[session_id_int].setText( text_split[1] );
            }
            this.sessionTimes[session_id_int] = rowView.findViewById(R.id.session2);
            TextView session3a = rowView.findViewById(R.id.session3);
            // For m2rac and m3rac only the start is shown; a start without AM or PM borrows the
            // end's suffix, since the 12-hour pass may have dropped it.
            if( session_name_string.equals("m2rac") || session_name_string.equals("m3rac") ){
                if( time2.contains("AM") || time2.contains("PM") ){

                }else if( time4.contains("AM") ){
                    time2 = time2 + " AM";
                }else if( time4.contains("PM") ){
                    time2 = time2 + " PM";
                }
                this.sessionTimes[session_id_int].setText( time1 + ":" + time2);
                session3a.setText(dayOfTheWeek + " ");
            }else{
                this.sessionTimes[session_id_int].setText( time1 + ":" + time2 + " - " + time3 + ":" + time4 );
                session3a.setText(dayOfTheWeek + " ");
            }

            // TBC replaces the time text when field 3 of the round info is "1".
            if (tbc.equals("1")) { this.sessionTimes[session_id_int].setText("TBC"); }

            tabletimes2.addView(row);
        }
    }

    //Session time set panel - TimeTable1
    public void addExtraSession1(int id, String tbc, String session_id_string, String session_name_string, long start, long end, String time1, String time2, String time3, String time4, int first, String laps){
        // Adds one extra-session row to table one in the same way as the table-two version, except
        // that the weekday comes from the start timestamp in the device's zone.
        if (start != end) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
            String dayOfTheWeek = dateFormat.format(start * 1000L);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            TableRow row = new TableRow(mContext);

            int session_id_int = Integer.parseInt(session_id_string);
            View rowView = inflater.inflate(R.layout.inc_h_calendar_session_extra, row, true);

            int padding8 = mContext.getResources().getDimensionPixelSize(R.dimen.padding8);
            if( session_id_int == 9 ){
                row.setPadding(0,padding8,0, 0);
            }else if( session_id_int == 10 ) {
                row.setPadding(0, 0, 0, padding8);
            }

            TextView session1a = rowView.findViewById(R.id.session1a);
            String stringArrayText = mContext.getResources().getString(mContext.getResources().getIdentifier(session_name_string, "string", mContext.getPackageName()));
            String [] text_split = stringArrayText.split(" ");
            session1a.setText( text_split[0] + " ");

            this.sessionTitles[session_id_int] = rowView.findViewById(R.id.session1);
            if(laps.equals("0") == false){
                this.sessionTitles[session_id_int].setText( text_split[1] + " (" + laps + " Laps)" );
            }else{
                this.sessionTitles[session_id_int].setText( text_split[1] );
            }
            this.sessionTimes[session_id_int] = rowView.findViewById(R.id.session2);
            TextView session3a = rowView.findViewById(R.id.session3);
            if( session_name_string.equals("m2rac") || session_name_string.equals("m3rac") ){
                if( time2.contains("AM") || time2.contains("PM") ){
                }else if( time4.contains("AM") ){
                    time2 = time2 + " AM";
                }else if( time4.contains("PM") ){
                    time2 = time2 + " PM";
                }
                this.sessionTimes[session_id_int].setText( time1 + ":" + time2);
                session3a.setText(dayOfTheWeek + " ");
            }else{
                this.sessionTimes[session_id_int].setText( time1 + ":" + time2 + " - " + time3 + ":" + time4 );
                session3a.setText(dayOfTheWeek + " ");
            }

            if (tbc.equals("1")) { this.sessionTimes[session_id_int].setText("TBC"); }

            tabletimes1.addView(row);
        }
    }

    //Session time set panel - TimeTable2
    public void addSession2(int id, String tbc, String session_id_string, String session_name_string, long start, long end, String time1, String time2, String time3, String time4, int first, String laps){
        // Adds a main session row to table two, stored at session id plus 30 in the view arrays.
        // The bullet shape depends on first and on whether the session has ended. The row id is
        // the session id and its tag the alarm time in Unix seconds (start minus alarm_offset);
        // the click listener reads both. checkAlarms then restores any alarm saved for this
        // session.
        if (start != end) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            TableRow row = new TableRow(mContext);
            int session_id_int = Integer.parseInt(session_id_string);
            int session_id2 = session_id_int + 30;
            View rowView = inflater.inflate(R.layout.inc_h_calendar_session, row, true);

            this.sessionIcon[session_id2] = rowView.findViewById(R.id.sessionIcon);
            // Ended sessions use the gone variants; first == 1 selects the bottom shape that
            // closes a day.
            if( unixTime > end ){
                if (first == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom_gone, this.sessionIcon[session_id2], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle_gone, this.sessionIcon[session_id2], true);
                }
            }else {
                if (first == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom, this.sessionIcon[session_id2], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle, this.sessionIcon[session_id2], true);
                }
            }

            this.sessionTitles[session_id2] = rowView.findViewById(R.id.session1);
            // Appends " (N Laps)" to the title unless laps is "0".
            if(laps.equals("0") == false){
                this.sessionTitles[session_id2].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session_name_string, "string", mContext.getPackageName())) + " (" + laps + " Laps)" );
            }else{
                this.sessionTitles[session_id2].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session_name_string, "string", mContext.getPackageName())));
            }
            this.sessionTimes[session_id2] = rowView.findViewById(R.id.session2);
            // For rac and spr only the start is shown; a start without a suffix takes the end's AM
            // or PM.
            if( session_name_string.equals("rac") || session_name_string.equals("spr") ){
                if( time2.contains("AM") || time2.contains("PM") ){

                }else if( time4.contains("AM") ){
                    time2 = time2 + " AM";
                }else if( time4.contains("PM") ){
                    time2 = time2 + " PM";
                }
                this.sessionTimes[session_id2].setText( time1 + ":" + time2);
            }else{
                this.sessionTimes[session_id2].setText(time1 + ":" + time2 + " - " + time3 + ":" + time4);
            }

            this.alarmIcons[session_id2] = rowView.findViewById(R.id.session3);
            Drawable alarm_add = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_add, null);
            alarm_add = DrawableCompat.wrap(alarm_add);
            DrawableCompat.setTint(alarm_add, ContextCompat.getColor(mContext, R.color.black90));
            this.alarmIcons[session_id2].setImageDrawable(alarm_add);
            // A row is clickable only while the alarm time is more than a second ahead and the
            // times are confirmed. Example: with alarm_offset 900 and start 10000 the row is
            // clickable while now is below 9099.
            if(unixTime + 1 < start - this.alarm_offset && tbc.equals("0")) {
                row.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_dark));
                row.setOnClickListener(sessionOnClickListener);
            }else if(unixTime > end) {
                this.sessionTitles[session_id2].setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                this.sessionTimes[session_id2].setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                Drawable alarm_off = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null);
                alarm_off = DrawableCompat.wrap(alarm_off);
                DrawableCompat.setTint(alarm_off, ContextCompat.getColor(mContext, R.color.colorDisabled));
                this.alarmIcons[session_id2].setImageDrawable(alarm_off);
            }else if(tbc.equals("1")) {
                    this.sessionTimes[session_id2].setText("TBC");
                    Drawable alarm_off = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null);
                    alarm_off = DrawableCompat.wrap(alarm_off);
                    DrawableCompat.setTint(alarm_off, ContextCompat.getColor(mContext, R.color.black90));
                    this.alarmIcons[session_id2].setImageDrawable(alarm_off);
            }
            // Runs after both rows exist, since checkAlarms restyles indexes id and id plus 30;
            // checkwhichnext builds table one's rows before table two's.
            checkAlarms(Integer.parseInt(session_id_string), start, end);

            row.setId(Integer.parseInt(session_id_string));
            // The tag holds the alarm time in seconds, later used as the alarm time and as the
            // PendingIntent request code.
            row.setTag(Long.valueOf(start - this.alarm_offset));
            tabletimes2.addView(row);
        }
    }

    //Session time set panel - TimeTable1
    public void addSession1(int id, String tbc, String session_id_string, String session_name_string, long start, long end, String time1, String time2, String time3, String time4, int first, String laps){
        // Adds a main session row to table one, stored at the session id in the view arrays, with
        // the same bullet, title, time and clickable rules as the table-two version. It does not
        // call checkAlarms; that call comes when the session's table-two row is built.
        if (start != end) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            TableRow row = new TableRow(mContext);
            int session_id_int = Integer.parseInt(session_id_string);
            View rowView = inflater.inflate(R.layout.inc_h_calendar_session, row, true);

            this.sessionIcon[session_id_int] = rowView.findViewById(R.id.sessionIcon);
            if( unixTime > end ){
                if (first == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom_gone, this.sessionIcon[session_id_int], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle_gone, this.sessionIcon[session_id_int], true);
                }
            }else {
                if (first == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom, this.sessionIcon[session_id_int], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle, this.sessionIcon[session_id_int], true);
                }
            }
            this.sessionTitles[session_id_int] = rowView.findViewById(R.id.session1);
            if(laps.equals("0") == false){
                this.sessionTitles[session_id_int].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session_name_string, "string", mContext.getPackageName())) + " (" + laps + " Laps)" );
            }else{
                this.sessionTitles[session_id_int].setText(mContext.getResources().getString(mContext.getResources().getIdentifier(session_name_string, "string", mContext.getPackageName())));
            }
            this.sessionTimes[session_id_int] = rowView.findViewById(R.id.session2);
            if( session_name_string.equals("rac") || session_name_string.equals("spr") ){
                if( time2.contains("AM") || time2.contains("PM") ){
                }else if( time4.contains("AM") ){
                    time2 = time2 + " AM";
                }else if( time4.contains("PM") ){
                    time2 = time2 + " PM";
                }
                this.sessionTimes[session_id_int].setText( time1 + ":" + time2);
            }else{
                this.sessionTimes[session_id_int].setText(time1 + ":" + time2 + " - " + time3 + ":" + time4);
            }
            this.alarmIcons[session_id_int] = rowView.findViewById(R.id.session3);
            Drawable alarm_add = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_add, null);
            alarm_add = DrawableCompat.wrap(alarm_add);
            DrawableCompat.setTint(alarm_add, ContextCompat.getColor(mContext, R.color.black90));
            this.alarmIcons[session_id_int].setImageDrawable(alarm_add);
            // Same clickable window as table two: now plus one second must be before the alarm
            // time, and the times must be confirmed.
            if(unixTime + 1 < start - alarm_offset && tbc.equals("0")) {
                row.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_dark));
                row.setOnClickListener(sessionOnClickListener);
            }else if(unixTime > end) {
                this.sessionTitles[session_id_int].setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                this.sessionTimes[session_id_int].setTextColor(ContextCompat.getColor(mContext, R.color.colorDisabled));
                Drawable alarm_off = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null);
                alarm_off = DrawableCompat.wrap(alarm_off);
                DrawableCompat.setTint(alarm_off, ContextCompat.getColor(mContext, R.color.colorDisabled));
                this.alarmIcons[session_id_int].setImageDrawable(alarm_off);
            }else if(tbc.equals("1")) {
                this.sessionTimes[session_id_int].setText("TBC");
                Drawable alarm_off = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_off, null);
                alarm_off = DrawableCompat.wrap(alarm_off);
                DrawableCompat.setTint(alarm_off, ContextCompat.getColor(mContext, R.color.black90));
                this.alarmIcons[session_id_int].setImageDrawable(alarm_off);
            }
            row.setId(Integer.parseInt(session_id_string));
            row.setTag(Long.valueOf(start - alarm_offset));
            tabletimes1.addView(row);
        }
    }

    /**
     * Shows the in-progress corner and runs progressF until currentEnd, ticking each second; slot
     * 7 and a session named Sprint show elapsed time, all others the time remaining. Times are
     * rebuilt through Calendar fields into android.text.format.Time with seconds set to 0, so the
     * targets fall on whole minutes. When the timer ends it calls checkwhichnext to move on to the
     * next session.
     */
    public void progressFunction(){
        progressCorner.setVisibility(View.VISIBLE);
        if( session_num == 7 || sessionName.equals("Sprint") ) {

            Calendar cal_end = new GregorianCalendar(TimeZone.getDefault());
            cal_end.setTimeInMillis(currentEnd * 1000L);
            Time endt = new Time();
            endt.set(0, cal_end.get(Calendar.MINUTE), cal_end.get(Calendar.HOUR_OF_DAY), cal_end.get(Calendar.DAY_OF_MONTH), cal_end.get(Calendar.MONTH), cal_end.get(Calendar.YEAR));
            endt.normalize(true);
            long end_ms = endt.toMillis(true);

            Calendar cal_start = new GregorianCalendar(TimeZone.getDefault());
            cal_start.setTimeInMillis(currentStart * 1000L);
            Time startt = new Time();
            startt.set(0, cal_start.get(Calendar.MINUTE), cal_start.get(Calendar.HOUR_OF_DAY), cal_start.get(Calendar.DAY_OF_MONTH), cal_start.get(Calendar.MONTH), cal_start.get(Calendar.YEAR));
            startt.normalize(true);
            long start_ms = startt.toMillis(true);

            Time nowt = new Time();
            nowt.setToNow();
            nowt.normalize(true);
            // timeleft is the seconds until the end and timegone the seconds since the start.
            int timeleft = (int) (end_ms - nowt.toMillis(true)) / 1000;
            int timegone = (int) (nowt.toMillis(true) - start_ms) / 1000;

            // The previous timer is cancelled so only one timer writes to progressText.
            if (progressF != null) {
                progressF.cancel();
            }
            // Counts up the elapsed time of the session
            progressF = new CountDownTimer(timeleft * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    long elapsed = (((timeleft+timegone) * 1000) - millisUntilFinished) / 1000;
                    int days = (int) elapsed / 86400;
                    int hours = (int) (elapsed - (days * 86400)) / 3600;
                    int minutes = (int) (elapsed - (days * 86400) - (hours * 3600)) / 60;
                    int seconds = (int) elapsed % 60;
                    // Example: 1200 seconds elapsed gives hours 0, minutes 20 and seconds 0;
                    // padding makes "0:20:00", and the zero hour is then dropped to "20:00". Under
                    // a minute only the bare seconds show.
                    String theTimes = "" + hours;
                    String theTimem = "" + minutes;
                    if (theTimem.length() < 2 && hours > 0) {
                        theTimem = "0" + theTimem;
                    }
                    String theTimes2 = "" + seconds;
                    if (theTimes2.length() < 2 && (hours > 0 || minutes > 0)) {
                        theTimes2 = "0" + theTimes2;
                    }
                    String times = "" + theTimes + ":" + theTimem + ":" + theTimes2;
                    if (theTimes.equals("0")) {
                        times = theTimem + ":" + theTimes2;
                        if (theTimem.equals("0")) {
                            times = theTimes2;
                        }
                    }
                    progressText.setText(times);
                }

                public void onFinish() {
                    checkwhichnext();
                }
            }.start();
        } else {
            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            c.setTimeInMillis(currentEnd * 1000L);
            Time t = new Time();
            t.set(0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
            t.normalize(true);
            long ms = t.toMillis(true);

            Time nowt = new Time();
            nowt.setToNow();
            nowt.normalize(true);
            long timeleft2 = ms - nowt.toMillis(true);
            // The previous timer is cancelled before the new one starts, as in the count-up
            // branch.
            if (progressF != null) {
                progressF.cancel();
            }
            progressF = new CountDownTimer(timeleft2, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Example: 3725 seconds left gives hours 1, minutes 2 and seconds 5, shown as
                    // "1:02:05".
                    long timeleft = millisUntilFinished / 1000;
                    int days = (int) timeleft / 86400;
                    int hours = (int) (timeleft - (days * 86400)) / 3600;
                    int minutes = (int) (timeleft - (days * 86400) - (hours * 3600)) / 60;
                    int seconds = (int) timeleft % 60;

                    String theTimes = "" + hours;
                    String theTimem = "" + minutes;
                    if (theTimem.length() < 2 && hours > 0) {
                        theTimem = "0" + theTimem;
                    }
                    String theTimes2 = "" + seconds;
                    if (theTimes2.length() < 2 && (hours > 0 || minutes > 0)) {
                        theTimes2 = "0" + theTimes2;
                    }
                    String times = "" + theTimes + ":" + theTimem + ":" + theTimes2;
                    if (theTimes.equals("0")) {
                        times = theTimem + ":" + theTimes2;
                        if (theTimem.equals("0")) {
                            times = theTimes2;
                        }
                    }
                    progressText.setText(times);
                }
                public void onFinish() {
                    checkwhichnext();
                }
            }.start();
        }
    }

    /**
     * Counts down to the given start in Unix seconds, rounded to its whole minute, and shows the
     * remaining time as two-digit days, hours, minutes and seconds with leading zero units dimmed.
     * It also rebuilds the screen once when the remaining time reaches the alarm lead, and again
     * when the countdown ends.
     */
    public void countdownFunction(long get_ms){
        progressCorner.setVisibility(View.GONE);
        countdownText.setTextColor(ContextCompat.getColor(mContext,R.color.white90));

        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.setTimeInMillis(get_ms * 1000L);
        Time t = new Time();
        t.set(0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        t.normalize(true);
        long ms = t.toMillis(true);

        Time nowt = new Time();
        nowt.setToNow();
        nowt.normalize(true);
        long timeleft2 = ms - nowt.toMillis(true);
        // The previous countdown is cancelled so only one timer writes to countdownText.
        if (countdownF != null) {
            countdownF.cancel();
        }
        countdownF = new CountDownTimer(timeleft2, 1000) {
            public void onTick(long millisUntilFinished) {
                long timeleft = (millisUntilFinished / 1000);

                int days = (int) timeleft/86400;
                int hours = (int) (timeleft - (days*86400))/3600;
                int minutes = (int) (timeleft - (days*86400) - (hours*3600))/60;
                int seconds = (int) timeleft % 60;
                String theTimed = ""+days;
                if( theTimed.length() < 2 ){theTimed="0"+theTimed;}
                String theTimeh = ""+hours;
                if( theTimeh.length() < 2 ){theTimeh="0"+theTimeh;}
                String theTimem = ""+minutes;
                if( theTimem.length() < 2 ){theTimem="0"+theTimem;}
                String theTimes = ""+seconds;
                if( theTimes.length() < 2 ){theTimes="0"+theTimes;}

                // Shifts the span offsets when the day count has three digits
                int dayDigitShift = 0;
                if(theTimed.length() > 2){
                    dayDigitShift = 1;
                }

                // Example: 90061 seconds left gives "01D : 01H : 01M : 01S".
                String times = "" + theTimed + "D : " + theTimeh + "H : " + theTimem + "M : " + theTimes + "S" ;
                Spannable spannable = new SpannableString(times);
                // Spans 0–5, 6–11, 12–17 and 18–21 each cover one unit with its separator; a unit
                // is dimmed only when it and all larger units are zero, so "00D : 00H : 05M : 00S"
                // dims days and hours only.
                if( theTimed.equals("00") ){
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 0, 5+dayDigitShift, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if( theTimeh.equals("00") ){
                        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 6+dayDigitShift, 11+dayDigitShift, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if( theTimem.equals("00") ){
                            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 12+dayDigitShift, 17+dayDigitShift, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if( theTimes.equals("00") ){
                                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), 18+dayDigitShift, 21+dayDigitShift, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
                countdownText.setText(spannable);

                // When the remaining time reaches the alarm lead, the screen is rebuilt so the
                // rows show the alert state. A 60-minute lead is handled apart because the minute
                // field never reads "60", so it matches "01H : 00M" instead. Example: a lead of 15
                // matches "00D : 00H : 15M : 00S".
                int x_minute_alert = alarm_offset/60;
                if( x_minute_alert > 0 ){
                    String x_minutes = Integer.toString(x_minute_alert);
                    // Pads a single-digit lead such as 5 to "05" so it compares equal to the
                    // padded minute text.
                    if( x_minutes.length() < 2 ){x_minutes="0"+x_minutes;}
                    if( x_minute_alert == 60 && theTimed.equals("00") && theTimeh.equals("01") && theTimem.equals("00") && theTimes.equals("00")) {
                        x_mins_tag = true;
                        checkwhichnext();
                    }else{
                        if (theTimed.equals("00") && theTimeh.equals("00") && theTimem.equals(x_minutes) && theTimes.equals("00")) {
                            x_mins_tag = true;
                            checkwhichnext();
                        }
                    }
                }
            }
            // Clears the tag so the rebuild may start a fresh timer; the state is then set to 3
            // whatever the rebuild computed.
            public void onFinish() {
                x_mins_tag = false;
                checkwhichnext();
                sessionState = 3;
            }
        }.start();
    }


    /**
     * Toggles an alarm for a tapped row: the row id picks the session and the tag gives the alarm
     * time in Unix seconds, which is also the PendingIntent request code. Setting stores the
     * details in a preferences file named "mtimes" plus the session name and schedules an exact
     * wake-up broadcast to TimeAlarm; clearing removes both. The session's two rows, at ids n and
     * n plus 30, are restyled together.
     */
    private View.OnClickListener sessionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            intent = new Intent(mContext, TimeAlarm.class);
            int session_id = view.getId();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (rowClick[view.getId()] == 1) {
                rowClick[view.getId()] = 2;
                // Asks for notification permission when it is denied; the alarm below is scheduled
                // without waiting for the answer. The cast requires the fragment's context to be
                // an Activity.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions((Activity) mContext, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
                sessionIcon[session_id].removeAllViews();
                sessionIcon[session_id+30].removeAllViews();
                if (bulletFirst[session_id] == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[session_id], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[session_id], true);
                }if (bulletSecond[session_id] == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[session_id+30], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[session_id+30], true);
                }
                Drawable alarm_on = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_on, null);
                alarm_on = DrawableCompat.wrap(alarm_on);
                sessionTitles[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
                sessionTimes[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
                sessionTitles[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
                sessionTimes[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
                DrawableCompat.setTint(alarm_on, ContextCompat.getColor(mContext, R.color.colorOptionSet));
                alarmIcons[session_id].setImageDrawable(alarm_on);
                DrawableCompat.setTint(alarm_on, ContextCompat.getColor(mContext, R.color.colorOptionSet));
                alarmIcons[session_id+30].setImageDrawable(alarm_on);

                String[] session_names_dlg = res.getStringArray(R.array.category_name);
                String sid = view.getTag()+"";
                // The tag is start minus alarm_offset in seconds; using it as request code gives
                // each alarm time its own PendingIntent.
                int notificationId = Integer.parseInt(sid);

                SharedPreferences.Editor editor = mContext.getSharedPreferences("mtimes"+session_names[session_id], Context.MODE_PRIVATE).edit();
                editor.putString("details", session_names_dlg[2] + ": " + fetchco + ": " + session_names[session_id] );
                editor.putString("timeid", view.getTag()+"");
                editor.putString("timeid2", session_names[session_id]);
                // commit writes synchronously, so checkAlarms on the next rebuild sees the stored
                // time.
                editor.commit();
                intent.putExtra("sessionname", session_names_dlg[2] + ": " + fetchco + ": " + session_names[session_id]);
                intent.putExtra("timeid2", session_names[session_id] );

                pendingIntent = PendingIntent.getBroadcast(mContext, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                // Fires at the tag time converted to milliseconds, even when the device is idle;
                // FLAG_ONE_SHOT lets the PendingIntent be used only once.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationId*1000L , pendingIntent);

            }else{
                rowClick[view.getId()] = 1;

                sessionIcon[session_id].removeAllViews();
                sessionIcon[session_id+30].removeAllViews();
                if (bulletFirst[session_id] == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom, sessionIcon[session_id], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle, sessionIcon[session_id], true);
                }if (bulletSecond[session_id] == 1) {
                    inflater.inflate(R.layout.t7_inc_down_bottom, sessionIcon[session_id+30], true);
                } else {
                    inflater.inflate(R.layout.t7_inc_down_middle, sessionIcon[session_id+30], true);
                }
                Drawable alarm_add = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_add, null);
                alarm_add = DrawableCompat.wrap(alarm_add);
                sessionTitles[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
                sessionTimes[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
                sessionTitles[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
                sessionTimes[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
                DrawableCompat.setTint(alarm_add, ContextCompat.getColor(mContext, R.color.black90));
                alarmIcons[session_id].setImageDrawable(alarm_add);
                DrawableCompat.setTint(alarm_add, ContextCompat.getColor(mContext, R.color.black90));
                alarmIcons[session_id+30].setImageDrawable(alarm_add);

                SharedPreferences.Editor editor = mContext.getSharedPreferences("mtimes"+session_names[session_id], Context.MODE_PRIVATE).edit();
                editor.remove("details");
                editor.remove("timeid");
                editor.remove("timeid2");
                editor.commit();
                String sid = view.getTag()+"";
                int notificationId = Integer.parseInt(sid);
                // A PendingIntent with the same request code and an intent for the same component
                // matches the scheduled one, because extras are ignored when intents are matched,
                // so cancel removes the alarm.
                pendingIntent = PendingIntent.getBroadcast(mContext, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);
            }

        }
    };

    // Converts UTC date/time parts to a Unix timestamp in seconds
    int componentTimeToTimestamp( int year, int monthSince1970, int date, int hourOfDay, int minute) {
        // The GMT zone makes the given parts read as UTC whatever the device zone is.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthSince1970);
        c.set(Calendar.DAY_OF_MONTH, date);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        // A new calendar starts at the current instant, so seconds and milliseconds are cleared to
        // keep the result on the whole minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Seconds since the epoch, narrowed to int.
        int timestamp = (int) (c.getTimeInMillis()/1000L);
        return timestamp;
    }

    /**
     * Brings a session's two rows in line with the stored alarm and the clock. An alarm saved for
     * the current alarm time is shown as set; an alarm saved for any other time, as after a
     * schedule change, is deleted and its broadcast cancelled. Rows within the alarm lead before
     * the start then get the alarm_start icon, and running rows get the start bullet and
     * in-progress colour, which overrides the set look.
     */
    public void checkAlarms(int session_id, long start, long end){
        SharedPreferences prefn = mContext.getSharedPreferences("mtimes"+session_names[session_id], Context.MODE_PRIVATE);
        String checkalarmsid = prefn.getString("timeid", "");
        // Compared as text: a start of 10000 with an offset of 900 matches a stored "9100".
        if (checkalarmsid.equals(start-alarm_offset +"")){

            rowClick[session_id] = 2;
            LayoutInflater inflater = LayoutInflater.from(mContext);

            sessionIcon[session_id].removeAllViews();
            sessionIcon[session_id+30].removeAllViews();
            if (bulletFirst[session_id] == 1) {
                inflater.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[session_id], true);
            } else {
                inflater.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[session_id], true);
            }if (bulletSecond[session_id] == 1) {
                inflater.inflate(R.layout.t7_inc_down_bottom_set, sessionIcon[session_id+30], true);
            } else {
                inflater.inflate(R.layout.t7_inc_down_middle_set, sessionIcon[session_id+30], true);
            }

            sessionTitles[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
            sessionTimes[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
            sessionTitles[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
            sessionTimes[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.colorOptionSet));
            Drawable alarm_on = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_on, null);
            alarm_on = DrawableCompat.wrap(alarm_on);
            DrawableCompat.setTint(alarm_on, ContextCompat.getColor(mContext, R.color.colorOptionSet));
            alarmIcons[session_id].setImageDrawable(alarm_on);
            alarmIcons[session_id+30].setImageDrawable(alarm_on);

        }else if (checkalarmsid != null && !checkalarmsid.trim().isEmpty()){
            intent = new Intent(mContext, TimeAlarm.class);
            rowClick[session_id] = 1;
            SharedPreferences.Editor editor1 = prefn.edit();
            editor1.remove("details");
            editor1.remove("timeid");
            editor1.remove("timeid2");
            editor1.commit();
            // Cancels with the old stored time as request code, which matches the one used when
            // that alarm was set.
            int notificationId2 = Integer.parseInt(checkalarmsid);
            pendingIntent = PendingIntent.getBroadcast(mContext, notificationId2, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
        // Example: with offset 900 and start 10000, the alert look shows while now is from 9099 to
        // 10000.
        if(unixTime + 1 >= start-this.alarm_offset && unixTime <= start){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            sessionIcon[session_id].removeAllViews();
            sessionIcon[session_id+30].removeAllViews();
            if (bulletFirst[session_id] == 1) {
                inflater.inflate(R.layout.t7_inc_down_bottom, sessionIcon[session_id], true);
            } else {
                inflater.inflate(R.layout.t7_inc_down_middle, sessionIcon[session_id], true);
            }if (bulletSecond[session_id] == 1) {
                inflater.inflate(R.layout.t7_inc_down_bottom, sessionIcon[session_id+30], true);
            } else {
                inflater.inflate(R.layout.t7_inc_down_middle, sessionIcon[session_id+30], true);
            }

            sessionTitles[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
            sessionTimes[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
            sessionTitles[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
            sessionTimes[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.black90));
            Drawable alarm_start = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_start, null);
            alarm_start = DrawableCompat.wrap(alarm_start);
            DrawableCompat.setTint(alarm_start, ContextCompat.getColor(mContext, R.color.black90));
            alarmIcons[session_id].setImageDrawable(alarm_start);
            alarmIcons[session_id+30].setImageDrawable(alarm_start);
        }

        // A running session gets the start bullet and in-progress colour in both tables, replacing
        // any set or alert look applied above.
        if(unixTime >= start && unixTime <= end){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            sessionIcon[session_id].removeAllViews();
            sessionIcon[session_id+30].removeAllViews();
            if (bulletFirst[session_id] == 1) {
                inflater.inflate(R.layout.t7_inc_down_bottom_start, sessionIcon[session_id], true);
            } else {
                inflater.inflate(R.layout.t7_inc_down_middle_start, sessionIcon[session_id], true);
            }if (bulletSecond[session_id] == 1) {
                inflater.inflate(R.layout.t7_inc_down_bottom_start, sessionIcon[session_id+30], true);
            } else {
                inflater.inflate(R.layout.t7_inc_down_middle_start, sessionIcon[session_id+30], true);
            }

            sessionTitles[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.rowInProgress2));
            sessionTimes[session_id].setTextColor(ContextCompat.getColor(mContext, R.color.rowInProgress2));
            sessionTitles[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.rowInProgress2));
            sessionTimes[session_id+30].setTextColor(ContextCompat.getColor(mContext, R.color.rowInProgress2));
            Drawable alarm_start = VectorDrawableCompat.create(mContext.getResources(), R.drawable.alarm_start, null);
            alarm_start = DrawableCompat.wrap(alarm_start);
            DrawableCompat.setTint(alarm_start, ContextCompat.getColor(mContext, R.color.rowInProgress2));
            alarmIcons[session_id].setImageDrawable(alarm_start);
            alarmIcons[session_id+30].setImageDrawable(alarm_start);

        }

    }

    @Override
    public void onDestroyView() {
        // Timers refer to this fragment's views, so they are cancelled when the view goes;
        // otherwise ticks and onFinish rebuilds would keep running against a destroyed view.
        super.onDestroyView();
        if (progressF != null) {
            progressF.cancel();
        }
        if (countdownF != null) {
            countdownF.cancel();
        }
    }

    /**
     * Fills the weather panel from the cached weather string: blocks are separated by "||", and
     * each splits on "^^" into a current-conditions part and three forecast parts with "*" fields.
     * The first block is used unless its field 0 differs from flag and a second block contains
     * flag. Current-conditions fields used: 1 temperature, 2 a marker where "00x" hides the
     * temperature, 3 humidity, 4 wind, 9 icon code; forecast fields: 0 day index, 1 icon, 2 high,
     * 3 low.
     */
    public void weatherFunction(){
        SharedPreferences bpref = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        String webresponse5 = bpref.getString("co1_mo_weather2", "null");
        if (!"null".equals(webresponse5)) {
            String[] split_string_temp = webresponse5.split("\\|\\|");
            String[] result4 = split_string_temp[0].split("\\^\\^");
            String[] result5 = result4[0].split("\\*");
            if ( !result5[0].equals(flag) && split_string_temp.length > 1 && split_string_temp[1].contains(flag) ) {
                result4 = split_string_temp[1].split("\\^\\^");
                result5 = result4[0].split("\\*");
            }

            ImageView iv0 = view.findViewById(R.id.weather_icon0);
            // Icon drawables are found by name as ic_b plus the code; an unknown code yields id 0
            // and the icon cannot be built.
            int resID = mContext.getResources().getIdentifier("ic_b" + result5[9], "drawable", mContext.getPackageName());
            Drawable weather_img = VectorDrawableCompat.create(mContext.getResources(), resID, null);
            weather_img = DrawableCompat.wrap(weather_img);
            DrawableCompat.setTint(weather_img, ContextCompat.getColor(mContext, R.color.white90));
            iv0.setImageDrawable(weather_img);
            TextView weather_temp0 = view.findViewById(R.id.weather_temp0);
            TextView weather_text3 = view.findViewById(R.id.weather_text3);
            TextView weather_text4 = view.findViewById(R.id.weather_text4);
            ImageView weather_humidity_img = view.findViewById(R.id.weather_humidity_img);
            Drawable weather_humidity = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_weather_humidity, null);
            weather_humidity = DrawableCompat.wrap(weather_humidity);
            DrawableCompat.setTint(weather_humidity, ContextCompat.getColor(mContext, R.color.white90));
            weather_humidity_img.setImageDrawable(weather_humidity);
            ImageView weather_wind_img = view.findViewById(R.id.weather_wind_img);
            Drawable weather_wind = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_weather_wind, null);
            weather_wind = DrawableCompat.wrap(weather_wind);
            DrawableCompat.setTint(weather_wind, ContextCompat.getColor(mContext, R.color.white90));
            weather_wind_img.setImageDrawable(weather_wind);

            if (result5[2].equals("00x")) {
                weather_temp0.setVisibility(View.GONE);
            }else{
                if( Integer.valueOf(result5[1]) > Integer.valueOf(result5[5]) ){
                    result5[5] = result5[1];
                }else if( Integer.valueOf(result5[1]) < Integer.valueOf(result5[6]) ){
                    result5[6] = result5[1];
                }
                weather_temp0.setText(result5[1] + "\u00B0C");
                weather_text3.setText(result5[3] + "%");
                weather_text4.setText(result5[4] + "m/s");
            }

            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE");
            result5 = result4[3].split("\\*");
            resID = mContext.getResources().getIdentifier("ic_b" + result5[1], "drawable", mContext.getPackageName());
            iv0 = view.findViewById(R.id.weather_icon_d0);
            weather_img = VectorDrawableCompat.create(mContext.getResources(), resID, null);
            weather_img = DrawableCompat.wrap(weather_img);
            DrawableCompat.setTint(weather_img, ContextCompat.getColor(mContext, R.color.white90));
            iv0.setImageDrawable(weather_img);
            TextView weather_day_d0 = view.findViewById(R.id.weather_day_d0);
            TextView weather_temp_d0 = view.findViewById(R.id.weather_temp_d0);
            // Day index plus 1 gives the Calendar weekday, so index 0 is Sunday and 6 Saturday.
            c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(result5[0]) + 1);
            dateFormat.setCalendar(c);
            String dayOfTheWeek = (dateFormat.format(c.getTime())).replace(".", "");
            weather_day_d0.setText(dayOfTheWeek);
            String temp_ht = result5[2] + "\u00B0 " + result5[3] + "\u00B0";
            Spannable temp_span = new SpannableString(temp_ht);
            // Restyles the low temperature: with high "25" the text is "25° 18°" and the span
            // starts at index 4, covering "18°".
            temp_span.setSpan(new TextAppearanceSpan(mContext, R.style.textw16r), result5[2].length() + 2, temp_span.length(), 0);
            weather_temp_d0.setText(temp_span);

            result5 = result4[1].split("\\*");
            resID = mContext.getResources().getIdentifier("ic_b" + result5[1], "drawable", mContext.getPackageName());
            iv0 = view.findViewById(R.id.weather_icon_d1);
            weather_img = VectorDrawableCompat.create(mContext.getResources(), resID, null);
            weather_img = DrawableCompat.wrap(weather_img);
            DrawableCompat.setTint(weather_img, ContextCompat.getColor(mContext, R.color.white90));
            iv0.setImageDrawable(weather_img);
            TextView weather_day_d1 = view.findViewById(R.id.weather_day_d1);
            TextView weather_temp_d1 = view.findViewById(R.id.weather_temp_d1);
            c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(result5[0]) + 1);
            dateFormat.setCalendar(c);
            dayOfTheWeek = (dateFormat.format(c.getTime())).replace(".", "");
            weather_day_d1.setText(dayOfTheWeek);
            temp_ht = result5[2] + "\u00B0 " + result5[3] + "\u00B0";
            temp_span = new SpannableString(temp_ht);
            temp_span.setSpan(new TextAppearanceSpan(mContext, R.style.textw16r), result5[2].length() + 2, temp_span.length(), 0);
            weather_temp_d1.setText(temp_span);

            // Unless the chosen session is named Practice 1, forecast days are dimmed by their day
            // index.
            if( !"Practice 1".equals(sessionName) ){
                // The only index that passes both tests here is 1.
                if( Integer.valueOf(result5[0]) != 0 && Integer.valueOf(result5[0]) < 2 ){
                    weather_day_d1.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                    // The drawable is set again after retinting so the dimmed tint shows.
                    DrawableCompat.setTint(weather_img, ContextCompat.getColor(mContext, R.color.white50));
                    iv0.setImageDrawable(weather_img);
                    weather_temp_d1.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                    temp_span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), result5[2].length() + 2, temp_span.length(), 0);
                    weather_temp_d1.setText(temp_span);
                }
            }

            result5 = result4[2].split("\\*");
            resID = mContext.getResources().getIdentifier("ic_b" + result5[1], "drawable", mContext.getPackageName());
            iv0 = view.findViewById(R.id.weather_icon_d2);
            weather_img = VectorDrawableCompat.create(mContext.getResources(), resID, null);
            weather_img = DrawableCompat.wrap(weather_img);
            DrawableCompat.setTint(weather_img, ContextCompat.getColor(mContext, R.color.white90));
            iv0.setImageDrawable(weather_img);
            TextView weather_day_d2 = view.findViewById(R.id.weather_day_d2);
            TextView weather_temp_d2 = view.findViewById(R.id.weather_temp_d2);
            c.set(Calendar.DAY_OF_WEEK, Integer.parseInt(result5[0]) + 1);
            dateFormat.setCalendar(c);
            dayOfTheWeek = (dateFormat.format(c.getTime())).replace(".", "");
            weather_day_d2.setText(dayOfTheWeek);
            temp_ht = result5[2] + "\u00B0 " + result5[3] + "\u00B0";
            temp_span = new SpannableString(temp_ht);
            temp_span.setSpan(new TextAppearanceSpan(mContext, R.style.textw16r), result5[2].length() + 2, temp_span.length(), 0);
            weather_temp_d2.setText(temp_span);

            if( !"Practice 1".equals(sessionName) ){
                // Indexes 1 and 2 pass here, one more than for the previous forecast day.
                if( Integer.valueOf(result5[0]) != 0 && Integer.valueOf(result5[0]) < 3 ){
                    weather_day_d2.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                    DrawableCompat.setTint(weather_img, ContextCompat.getColor(mContext, R.color.white50));
                    iv0.setImageDrawable(weather_img);
                    weather_temp_d2.setTextColor(ContextCompat.getColor(mContext,R.color.white50));
                    temp_span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.white50)), result5[2].length() + 2, temp_span.length(), 0);
                    weather_temp_d2.setText(temp_span);
                }
            }
        }
    }

    /**
     * Reads the cached message string, whose "^^^" field 6 splits on "*" into a minimum version at
     * index 1 and message text at index 2. The update box appears when the installed versionName,
     * read as a float, is lower than the minimum; the message box appears when the text is longer
     * than two characters.
     */
    public void checkmessage(){
        SharedPreferences bpref = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
        String webresponse7 = bpref.getString("co1_message", "null");
        if (!"null".equals(webresponse7)) {
            String [] details = webresponse7.split("\\^\\^\\^");
            String [] message_all = details[6].split("\\*");
            String version = "0";
            try {
                // If the package lookup fails, version stays "0", so any positive minimum shows
                // the update box. Example: installed "1.5" against a minimum of "1.6" shows it; a
                // versionName that is not a plain number makes parseFloat throw.
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) { }
            if(Float.parseFloat(version) < Float.parseFloat(message_all[1])) {
                LinearLayout messageUpdateBox = view.findViewById(R.id.messageUpdateBox);
                messageUpdateBox.setVisibility(View.VISIBLE);
                ImageView messageUB_img = view.findViewById(R.id.messageUB_img);
                Drawable ms_UI = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_ui_export, null);
                ms_UI = DrawableCompat.wrap(ms_UI);
                DrawableCompat.setTint(ms_UI, ContextCompat.getColor(mContext, R.color.white90));
                messageUB_img.setImageDrawable(ms_UI);
            }
            if( message_all[2].length() > 2 ) {
                LinearLayout messageBox = view.findViewById(R.id.messageBox);
                messageBox.setVisibility(View.VISIBLE);
                TextView message1 = view.findViewById(R.id.message1);
                message1.setText(message_all[2]);
            }
        }
    }

    /**
     * Writes one string to the app preferences file named by spname; commit blocks until it is
     * written, so a read that follows sees the new value.
     */
    public void SaveStrings(String DataKey, String DataString)
    {
        SharedPreferences.Editor editor1 = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE).edit();
        editor1.putString(DataKey, DataString);
        editor1.commit();
    }

    /**
     * Downloads the feed text on a background thread and hands it to onPostExecute on the main
     * thread; an IO failure or an empty body gives null, which leaves the stored data untouched.
     */
    private class FetchAllData extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... voids) {
            String feedURL = res.getString(R.string.feedurl);
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String result = null;
            try {
                URL url = new URL(feedURL);
                // Create the request to server, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Read input from the input stream into buffer string
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so a newline is added back; checkwhichnext strips
                    // them again from the cached calendar.
                    buffer.append(line + "\n");
                }
                if (buffer.length() == 0) {
                    return null;
                }
                result = buffer.toString();
                return result;
            } catch (IOException e) {
                return null;
            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch(final IOException e) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            if (result!=null){
                // A response that is short or fails to draw is rolled back to the stored data.
                SharedPreferences bpref = mContext.getSharedPreferences(res.getString(R.string.spname), Context.MODE_PRIVATE);
                // Snapshot of every stored entry, taken before any new section is saved.
                Map<String, ?> stored = bpref.getAll();
                try {
                    // The top level splits on "_#_", then each part on "_^_".
                    String[] sections = result.split("\\_\\#\\_");
                    String[] messages = sections[0].split("\\_\\^\\_");
                    String[] data = sections[1].split("\\_\\^\\_");
                    // Uses part 2 of the first section as the message and parts 1, 3, 4, 5 and 6
                    // of the second as weather, calendar, news, results and standings. A response
                    // with fewer parts throws here, possibly after some sections have already been
                    // saved.
                    SaveStrings("co1_message", messages[2]);
                    SaveStrings("co1_mo_weather2", data[1]);
                    SaveStrings("co1_mo_calendar", data[3]);
                    SaveStrings("co1_mo_news", data[4]);
                    SaveStrings("co1_mo_results", data[5]);
                    SaveStrings("co1_mo_standings", data[6]);
                    // The redraw runs after the calendar is saved, so it uses the fresh data. A
                    // view destroyed meanwhile is not redrawn.
                    if (getView() != null) {
                        badgeNewsChecker();
                        checkwhichnext();
                        checkmessage();
                    }
                }catch (Exception e){
                    // Clears the file and writes the snapshot back; the cast requires every entry
                    // in this file to be a String, or the restore itself throws. checkmessage is
                    // not rerun on this path.
                    SharedPreferences.Editor editor = bpref.edit().clear();
                    for (Map.Entry<String, ?> entry : stored.entrySet()) {
                        editor.putString(entry.getKey(), (String) entry.getValue());
                    }
                    editor.commit();
                    if (getView() != null) {
                        badgeNewsChecker();
                        checkwhichnext();
                    }
                }
            }
        }
    }
}
