/*
 * Shows one event's session results in two switchable tables whose rows are all built at runtime
 * from delimited strings. onCreate copies the event's circuit, timing, details and map strings
 * from the launching Intent, parses the entry index, and then calls gettheresults. That method
 * reads a cached results string from shared preferences and turns it into a roster lookup plus one
 * block of sessions per entry. It fills the first table with race, sprint and qualifying sections
 * and the second table with race and qualifying sections taken from the circuit string. A radio
 * group toggles which table is visible, and the toolbar's up button closes the activity.
 */
package uk.co.fenvavik.motocalendarfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.Locale;

/**
 * Keeps the Intent extras in fields so gettheresults can read them without parameters; it must
 * therefore run only after onCreate has assigned them.
 */
public class Results_mo extends AppCompatActivity
{

    /**
     * Index into the cached per-entry result blocks. The initial 1 is always overwritten in
     * onCreate, where a missing or non-numeric extra makes Integer.parseInt throw.
     */
    int entrynumber=1;
    String whichone;
    /**
     * Split on "^_^": part 0 is the title of the first table, and part 1 holds the sessions for
     * the second table.
     */
    String whichcircuit;
    /**
     * Start times for the qualifying and race headers. Both are replaced by "TBC" when whichtbc is
     * "1".
     */
    String whichtimeq;
    String whichtimef;
    String whichtbc;
    /**
     * Split on "^^^": index 1 is race laps, 2 is sprint laps, 3 is track length in km, 4 is the
     * lap and corner split, 5 and 6 are the fallback winner and record, and 8 is the second
     * table's title, or "-" to disable it.
     */
    String whichdetails;
    /**
     * Split on "^_^": parts 0 and 1 become the query and place id of the maps search link.
     */
    String whichmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_both_results);
        Toolbar results_toolbar = findViewById(R.id.results_toolbar);
        setSupportActionBar(results_toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was just given the
        // toolbar. Presses on the up arrow arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        // Every extra is read as a String and is null if absent. Later split and equals calls on
        // these fields need them all present.
        whichone = intent.getStringExtra("whichresults");
        whichcircuit = intent.getStringExtra("whichcircuit");
        whichtimeq = intent.getStringExtra("whichtimeq");
        whichtimef = intent.getStringExtra("whichtimef");
        whichtbc = intent.getStringExtra("whichtbc");
        whichdetails = intent.getStringExtra("whichdetails");
        whichmap = intent.getStringExtra("whichmap");

        // Throws NumberFormatException for a null or non-numeric whichresults extra, before any
        // table is built.
        entrynumber = Integer.parseInt(whichone);

        // Must follow setContentView and the field assignments, because the method looks up views
        // by id and parses the fields.
        gettheresults();


    }

    /**
     * Builds both result tables in one pass by appending rows. Rows are never cleared, so each
     * extra call adds another full set. The cached results must hold at least three "_*_" parts,
     * and the roster numbers and entry fields are indexed without bounds checks.
     */
    public void gettheresults()
    {
        // Converts the dimension resources to pixels once; they are used for row padding
        // throughout.
        int padding8 = getResources().getDimensionPixelSize(R.dimen.padding8);
        int padding16 = getResources().getDimensionPixelSize(R.dimen.padding16);

		// Roster lookup tables indexed directly by the rider number in the cached data, so those
		// numbers must be from 0 to 99. Slots with no roster line stay null.
		String[] raceresults1 = new String[100];
        String[] raceresults2 = new String[100];

        TableRow.LayoutParams timerowparams;
        android.widget.TableLayout.LayoutParams table_monolayout;

        // Part 0 titles the header card. Part 1 is parsed much later for the second table.
        String[] circuitresults = whichcircuit.split("\\^\\_\\^");

        final TableLayout table_qualifying1 = findViewById(R.id.table_qualifying1);
        // Starts with the first table shown and the second hidden, matching the radio_n case
        // below.
        table_qualifying1.setVisibility(View.VISIBLE);
        final TableLayout table_qualifying2 = findViewById(R.id.table_qualifying2);
        table_qualifying2.setVisibility(View.GONE);
        RadioGroup radioGroupR = findViewById(R.id.radioGroupR);
        radioGroupR.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Only visibility changes here; both tables are fully built once, below, whichever
                // button is checked.
                switch (checkedId)
                {
                    // check the currently checked button
                    case R.id.radio_p:
                        table_qualifying2.setVisibility(View.VISIBLE);
                        table_qualifying1.setVisibility(View.GONE);
                        break;

                    case R.id.radio_n:
                        table_qualifying1.setVisibility(View.VISIBLE);
                        table_qualifying2.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

		// The literal string "null" is the default when nothing is cached. In that case the whole
		// build below is skipped and both tables stay empty.
		SharedPreferences timepreferences = getSharedPreferences(getString(R.string.spname), MODE_PRIVATE);
		String rdonly_currentrddata = timepreferences.getString("co1_mo_results", "null");
		if (!rdonly_currentrddata.equals("null"))
		{
			// A "1" flag replaces both start times before any header reads them.
			if (whichtbc.equals("1"))
			{
				whichtimeq = "TBC";
				whichtimef = "TBC";
			}

			// Removes line breaks, then splits on "_*_": part 1 is the roster and part 2 the
			// per-entry blocks. For example, the roster "12^Name^Team**7^Other^Crew" sets
			// raceresults1[12]="Name", raceresults2[12]="Team", raceresults1[7]="Other" and
			// raceresults2[7]="Crew".
			String[] premenouniqueref = rdonly_currentrddata.replaceAll("[\n\r]","").split("\\_\\*\\_");
			String[] postmenouniqueref = premenouniqueref[1].split("\\*\\*");
			for (int j = 0; j < postmenouniqueref.length; j++)
			{
				String[] preuniqueref = postmenouniqueref[j].split("\\^");
				// Each roster line needs at least three "^" fields, and its first field must be a
				// number that fits the 100-slot arrays.
				int numberref = Integer.parseInt(preuniqueref[0]);
				raceresults1[numberref] = preuniqueref[1];
				raceresults2[numberref] = preuniqueref[2];
			}
			String[] nearlythere3 = premenouniqueref[2].split("\\_\\^");
			// Selects this event's block by entrynumber and splits it on "**" into qualifying,
			// sprint, race and summary parts, at indexes 0 to 3.
			String[] splitfinalinmotogp = nearlythere3[entrynumber].split("\\*\\*");

			TextView ahripleheader_opener = findViewById(R.id.ahc_name);
			ahripleheader_opener.setText(circuitresults[0]);
			TextView ahcurrentcircuit_track = findViewById(R.id.ahc_track);
			TextView ahcurrentcircuit_laps = findViewById(R.id.ahc_laps);
			TextView ahcurrentcircuit_winner = findViewById(R.id.ahc_winner);
			TextView ahcurrentcircuit_record = findViewById(R.id.ahc_record);

			String[] currentcircuit = whichdetails.split("\\^\\^\\^");
			String[] preunique = whichmap.split("\\^\\_\\^");
			preunique[2].split("\\^\\^\\^");
			// Holds the total laps and the left and right counts, at indexes 0, 1 and 2.
			String[] lapdetails = currentcircuit[4].split("\\*");                            //	0-laps, 1-left, 2-right

			// Converts km to miles with the factor 0.6214. For example, "4.5" gives 2.7963, shown
			// as "4.5 km • 2.796 mi". Locale.UK keeps the decimal point a dot whatever the device
			// locale.
			float miles = Float.parseFloat(currentcircuit[3]);
			miles = miles * 0.6214f;
			ahcurrentcircuit_track.setText(currentcircuit[3] + " km \u2022 " + String.format(Locale.UK,"%.3f", miles) + " mi");
			// For example, "20*6*14" shows as "20 (6 left, 14 right)".
			ahcurrentcircuit_laps.setText(lapdetails[0] + " (" + lapdetails[1] + " left, " + lapdetails[2] + " right)");

			// Summary fields: 1 is the round title, 2 the winner, 3 the record, 4 the race laps
			// completed and 5 the sprint laps completed, with "0" meaning not set.
			String[] finaltimeresults = splitfinalinmotogp[3].split("\\^\\^\\^");
			// A "0" winner or record in the summary falls back to the static value in the details
			// string.
			String motogpraceresult = (finaltimeresults[2].equals("0")) ? currentcircuit[5] : finaltimeresults[2];
			ahcurrentcircuit_winner.setText(motogpraceresult);
			String record = (finaltimeresults[3].equals("0")) ? currentcircuit[6] : finaltimeresults[3];
			ahcurrentcircuit_record.setText(record);

			ImageView amaplink_img = findViewById(R.id.amaplink_img);
			// Wraps the vector icon so DrawableCompat can tint it to white90 on all API levels
			// before it is shown.
			Drawable amaplinkmapdrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_ui_export, null);
			amaplinkmapdrawable = DrawableCompat.wrap(amaplinkmapdrawable);
			DrawableCompat.setTint(amaplinkmapdrawable, ContextCompat.getColor(this, R.color.white90));
			amaplink_img.setImageDrawable(amaplinkmapdrawable);

            LinearLayout amaplink = findViewById(R.id.amaplink);
            // The anonymous listener captures preunique, so that local must never be reassigned in
            // this method.
            amaplink.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Builds a maps search URL from the first two map parts. Android resolves the
                    // ACTION_VIEW intent to whatever app handles the link.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=" + preunique[0] + "&query_place_id=" + preunique[1]));
                    startActivity(mapIntent);
                }
            });

			// Sessions: 0-flags, 1-status (1 results, 2 message), 2-message or group breaks, 3-entries
			String[] moto3l = splitfinalinmotogp[0].split("\\^\\^\\^");    // qualifying
			String[] moto3r = splitfinalinmotogp[1].split("\\^\\^\\^");    // sprint
			String[] moto3f = splitfinalinmotogp[2].split("\\^\\^\\^");    // race

			// A span of 5 lets this single cell stretch across the five columns that the rider
			// rows use: position, grid, rider, team and time.
			TableRow roundrow = new TableRow(Results_mo.this);
			TableRow.LayoutParams headerrow_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			headerrow_rp.span = 5;
			TextView roundrow_text = new TextView(Results_mo.this);
			roundrow_text.setTextAppearance(R.style.textmono);
			roundrow_text.setIncludeFontPadding(false);
			roundrow_text.setText(finaltimeresults[1]);
			roundrow_text.setPadding(0, 0, 0, padding16);
			roundrow.addView(roundrow_text, headerrow_rp);
			table_qualifying1.addView(roundrow);

			TableRow moto3fr = new TableRow(Results_mo.this);
            // A horizontal inner layout lets the weighted label fill the row, which pushes the
            // start time to the right edge.
            LinearLayout moto3frinner = new LinearLayout(Results_mo.this);
            moto3frinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            moto3frinner.setOrientation(LinearLayout.HORIZONTAL);
			TextView moto3fr_race = new TextView(Results_mo.this);
            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so weight 1 takes effect
            // inside the inner LinearLayout.
            table_monolayout = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
            moto3fr_race.setLayoutParams(table_monolayout);
			moto3fr_race.setTextAppearance(R.style.textmono);
			moto3fr_race.setIncludeFontPadding(false);
			// With 18 laps completed out of 22, the label reads "Race (18/22 Laps)". With "0"
			// completed, it reads "Race (22 Laps)".
			if (!(finaltimeresults[4].equals("0")))
			{
				moto3fr_race.setText("Race (" + finaltimeresults[4] + "/" + currentcircuit[1] + " Laps)");
			} else
			{
				moto3fr_race.setText("Race (" + currentcircuit[1] + " Laps)");
			}
			moto3fr_race.setPadding(0, 0, 0, 0);
			moto3frinner.addView(moto3fr_race);

			TextView moto3fr_time = new TextView(Results_mo.this);
			moto3fr_time.setTextAppearance(R.style.textmono);
			moto3fr_time.setIncludeFontPadding(false);
			moto3fr_time.setGravity(Gravity.RIGHT);
			moto3fr_time.setText("Start: " + whichtimef);
			moto3fr_time.setPadding(0, 0, 0, 0);
            moto3frinner.addView(moto3fr_time);
			moto3fr.addView(moto3frinner, headerrow_rp);
			table_qualifying1.addView(moto3fr);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Passing true attaches the divider straight to the table in its current position,
            // between the header and the rows.
            inflater.inflate(R.layout.inc_div_dark, table_qualifying1, true);

			// Status "1" draws rider rows, "2" shows the message stored in field 2, and any other
			// value shows a placeholder.
			if (moto3f[1].equals("1"))
			{
				// Entries are split on "__". Element 0 is the fastest-lap record, and elements
				// from 1 on are rider rows in display order.
				String[] privateresultslist = moto3f[3].split("\\_\\_");
				// Field 2 holds two comma-separated group-break counts, and both must parse as
				// integers.
				String[] fastercode = moto3f[2].split(",");
				int port1 = Integer.parseInt(fastercode[0]);
				int port2 = Integer.parseInt(fastercode[1]);

				for (int h = 1; h < privateresultslist.length; h++)
				{
					String[] uniqueref1 = privateresultslist[h].split("\\^");
					int numberref1 = Integer.parseInt(uniqueref1[0]);
					TableRow motodashq3_row = new TableRow(Results_mo.this);
					// The first row always gets a top gap, and a gap also opens after port1 rows
					// and after port2 rows when those are non-zero. For example, port1=10 and
					// port2=15 add gaps above rows 11 and 16.
					if (h == 1)
					{
						motodashq3_row.setPadding(0, padding8, 0, 0);
					} else if (h != 0)
					{
						if (h == port1 + 1)
						{
							if (port1 == 0)
							{
							} else
							{
								motodashq3_row.setPadding(0, padding8, 0, 0);
							}
						} else if (h == port2 + 1)
						{
							if (port2 == 0)
							{
							} else
							{
								motodashq3_row.setPadding(0, padding8, 0, 0);
							}
						}
					}
					TextView motodashq3_no = new TextView(Results_mo.this);
					motodashq3_no.setTextAppearance(R.style.textmono);
					motodashq3_no.setIncludeFontPadding(false);
					// Pads a one-character value to width 2, so "7" becomes " 7". Longer values
					// pass through unchanged.
					if (uniqueref1[1].length() < 2)
					{
						uniqueref1[1] = " " + uniqueref1[1];
					}
					motodashq3_no.setText(uniqueref1[1]);
					motodashq3_row.addView(motodashq3_no);

					// grid position taken from the qualifying entries
					String gridposition = "";
					// The grid slot comes from the qualifying session's entries, matched on the
					// same roster number. The qualifying session string needs a fourth field, even
					// when that session has no results.
					String inmotogprider[] = moto3l[3].split("\\_\\_");
					for (int j1 = 1; j1 < inmotogprider.length; j1++)
					{
						String inmotogpriders[] = inmotogprider[j1].split("\\^");
						// There is no break, so the last matching entry wins. A rider with no
						// match keeps "" and ends up shown as blank padding.
						if ((inmotogpriders[0].equals(uniqueref1[0])))
						{
							// Uses the qualifying entry's third field unless it is "0", and
							// otherwise falls back to its second field.
							if (!inmotogpriders[2].equals("0"))
							{
								gridposition = inmotogpriders[2];
							} else
							{
								gridposition = inmotogpriders[1];
							}
						}
					}
					TextView motodashq3_grid = new TextView(Results_mo.this);
					motodashq3_grid.setTextAppearance(R.style.textmono);
					motodashq3_grid.setIncludeFontPadding(false);
					if (gridposition.length() < 2)
					{
						gridposition = " " + gridposition;
					}
					motodashq3_grid.setText(gridposition + " ");
					motodashq3_row.addView(motodashq3_grid);

					TextView motodashq3_rider = new TextView(Results_mo.this);
					motodashq3_rider.setTextAppearance(R.style.textmono);
					motodashq3_rider.setIncludeFontPadding(false);
					// Rider and team come from the roster arrays filled above, indexed by this
					// row's first field.
					motodashq3_rider.setText(raceresults1[numberref1]);
					motodashq3_row.addView(motodashq3_rider);

					TextView motodashq3_team = new TextView(Results_mo.this);
					motodashq3_team.setTextAppearance(R.style.textmono);
					motodashq3_team.setIncludeFontPadding(false);
					motodashq3_team.setText(raceresults2[numberref1]);
					motodashq3_row.addView(motodashq3_team);

					if (uniqueref1[3].equals("0"))
					{
						uniqueref1[3] = " ";
					}
					// Right-aligns field 3 in two characters: "25" stays "25", "5" becomes " 5",
					// and "0" becomes "  " via the blank substitution above. A value longer than
					// two characters makes substring throw.
					String zerostr = "  ".substring(uniqueref1[3].length()) + uniqueref1[3];
					TextView motodashq3_time = new TextView(Results_mo.this);
					motodashq3_time.setTextAppearance(R.style.textmono);
					motodashq3_time.setIncludeFontPadding(false);
					motodashq3_time.setGravity(Gravity.RIGHT);
					motodashq3_time.setText(uniqueref1[2] + " " + zerostr);
					motodashq3_row.addView(motodashq3_time);

					table_qualifying1.addView(motodashq3_row);
				}

				// Fastest-lap record fields: 0 is the roster number, 1 the lap time, and 2 shown
				// before the name.
				String fastestlaparray[] = privateresultslist[0].split("\\^");
				TableRow fastestrow = new TableRow(Results_mo.this);
				fastestrow.setPadding(0, padding8, 0, 0);
				timerowparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				timerowparams.span = 5;
				TextView fastestrow_text = new TextView(Results_mo.this);
				fastestrow_text.setTextAppearance(R.style.textmono);
				fastestrow_text.setIncludeFontPadding(false);
				fastestrow_text.setGravity(Gravity.RIGHT);
				// A roster number of "0" means no fastest lap was recorded.
				if (fastestlaparray[0].equals("0"))
				{
					fastestrow_text.setText("Fastest Lap: N/A");
				} else
				{
					int anumberref = Integer.parseInt(fastestlaparray[0]);
					// For example, the fields "7^1:32.1^L12" would render as "Fastest Lap: L12,
					// Other 1:32.1" with the roster above.
					fastestrow_text.setText("Fastest Lap: " + fastestlaparray[2] + ", " + raceresults1[anumberref] + " " + fastestlaparray[1]);
				}
				fastestrow.addView(fastestrow_text, timerowparams);
				table_qualifying1.addView(fastestrow);

			} else if (moto3f[1].equals("2"))
			{
				TableRow moto3lock = new TableRow(Results_mo.this);
				moto3lock.setPadding(0, padding8, 0, 0);
				timerowparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				timerowparams.span = 5;
				TextView moto3lock_text = new TextView(Results_mo.this);
				moto3lock_text.setTextAppearance(R.style.textmono);
				moto3lock_text.setIncludeFontPadding(false);
				moto3lock_text.setText(moto3f[2]);
				moto3lock.addView(moto3lock_text, timerowparams);
				table_qualifying1.addView(moto3lock);
			} else
			{
				TableRow moto3lock = new TableRow(Results_mo.this);
				moto3lock.setPadding(0, padding8, 0, 0);
				timerowparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				timerowparams.span = 5;
				TextView moto3lock_text = new TextView(Results_mo.this);
				moto3lock_text.setTextAppearance(R.style.textmono);
				moto3lock_text.setIncludeFontPadding(false);
				moto3lock_text.setText("Results not available yet");
				moto3lock.addView(moto3lock_text, timerowparams);
				table_qualifying1.addView(moto3lock);
			}

			// Sprint header row. Its right-hand TextView is given no text, so no start time
			// appears for the sprint.
			TableRow moto3s = new TableRow(Results_mo.this);
            LinearLayout moto3sinner = new LinearLayout(Results_mo.this);
            moto3sinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            moto3sinner.setOrientation(LinearLayout.HORIZONTAL);
			TextView moto3s_sprint = new TextView(Results_mo.this);
            table_monolayout = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
            moto3s_sprint.setLayoutParams(table_monolayout);
			moto3s_sprint.setTextAppearance(R.style.textmono);
			moto3s_sprint.setIncludeFontPadding(false);
			// With sprint laps "12", a completed count of "0" gives "Sprint (12 Laps)" and "8"
			// gives "Sprint (8/12 Laps)". When both are "0", the label is just "Sprint".
			if (!currentcircuit[2].equals("0") && finaltimeresults[5].equals("0"))
			{
				moto3s_sprint.setText("Sprint (" + currentcircuit[2] + " Laps)");
			} else
			{
				if (!finaltimeresults[5].equals("0"))
				{
					moto3s_sprint.setText("Sprint (" + finaltimeresults[5] + "/" + currentcircuit[2] + " Laps)");
				} else
				{
					moto3s_sprint.setText("Sprint");
				}
			}
			moto3s_sprint.setPadding(0, padding16, 0, 0);
			moto3sinner.addView(moto3s_sprint);
			TextView moto3s_time = new TextView(Results_mo.this);
			moto3s_time.setTextAppearance(R.style.textmono);
			moto3s_time.setIncludeFontPadding(false);
			moto3s_time.setGravity(Gravity.RIGHT);
			moto3s_time.setPadding(0, 0, 0, 0);
            moto3sinner.addView(moto3s_time);
			// Reuses timerowparams from whichever race branch ran. All three branches set it with
			// span 5, so it is always assigned here.
			moto3s.addView(moto3sinner, timerowparams);
			table_qualifying1.addView(moto3s);

            inflater.inflate(R.layout.inc_div_dark, table_qualifying1, true);

			// Sprint rows use the same status codes and break logic as the race. Their fields
			// differ: 2 is the grid column, 3 the time, 4 a penalty flag and 5 a short
			// right-aligned value.
			if (moto3r[1].equals("1"))
			{
				String[] privateresultslist = moto3r[3].split("\\_\\_");
				String[] fastercode = moto3r[2].split(",");
				int port1 = Integer.parseInt(fastercode[0]);
				int port2 = Integer.parseInt(fastercode[1]);

				for (int h = 1; h < privateresultslist.length; h++)
				{
					String[] uniqueref1 = privateresultslist[h].split("\\^");
					int numberref1 = Integer.parseInt(uniqueref1[0]);
					TableRow motodashq3_row = new TableRow(Results_mo.this);
					if (h == 1)
					{
						motodashq3_row.setPadding(0, padding8, 0, 0);
					} else if (h != 0)
					{
						if (h == port1 + 1)
						{
							if (port1 == 0)
							{
							} else
							{
								motodashq3_row.setPadding(0, padding8, 0, 0);
							}
						} else if (h == port2 + 1)
						{
							if (port2 == 0)
							{
							} else
							{
								motodashq3_row.setPadding(0, padding8, 0, 0);
							}
						}
					}
					TextView motodashq3_no = new TextView(Results_mo.this);
					motodashq3_no.setTextAppearance(R.style.textmono);
					motodashq3_no.setIncludeFontPadding(false);
					if (uniqueref1[1].length() < 2)
					{
						uniqueref1[1] = " " + uniqueref1[1];
					}
					motodashq3_no.setText(uniqueref1[1]);
					motodashq3_row.addView(motodashq3_no);

					TextView motodashq3_grid = new TextView(Results_mo.this);
					motodashq3_grid.setTextAppearance(R.style.textmono);
					motodashq3_grid.setIncludeFontPadding(false);
					// A "0" grid value is blanked to two spaces, and a single digit is padded to "
					// 4"-style width 2.
					if (uniqueref1[2].length() < 2)
					{
						if (uniqueref1[2].equals("0"))
						{
							uniqueref1[2] = "  ";
						} else
						{
							uniqueref1[2] = " " + uniqueref1[2];
						}
					}
					// A "p" flag puts an asterisk where the trailing space would go, so the column
					// stays three characters wide either way.
					if (uniqueref1[4].equals("p"))
					{
						motodashq3_grid.setText(uniqueref1[2] + "*");
					} else
					{
						motodashq3_grid.setText(uniqueref1[2] + " ");
					}
					motodashq3_row.addView(motodashq3_grid);

					TextView motodashq3_rider = new TextView(Results_mo.this);
					motodashq3_rider.setTextAppearance(R.style.textmono);
					motodashq3_rider.setIncludeFontPadding(false);
					motodashq3_rider.setText(raceresults1[numberref1]);
					motodashq3_row.addView(motodashq3_rider);

					TextView motodashq3_team = new TextView(Results_mo.this);
					motodashq3_team.setTextAppearance(R.style.textmono);
					motodashq3_team.setIncludeFontPadding(false);
					motodashq3_team.setText(raceresults2[numberref1]);
					motodashq3_row.addView(motodashq3_team);

					if (uniqueref1[5].equals("0"))
					{
						uniqueref1[5] = " ";
					}
					// Same two-wide right alignment as the race rows, applied to field 5.
					String zerostr = "  ".substring(uniqueref1[5].length()) + uniqueref1[5];
					TextView motodashq3_time = new TextView(Results_mo.this);
					motodashq3_time.setTextAppearance(R.style.textmono);
					motodashq3_time.setIncludeFontPadding(false);
					motodashq3_time.setGravity(Gravity.RIGHT);
					motodashq3_time.setText(uniqueref1[3] + " " + zerostr);
					motodashq3_row.addView(motodashq3_time);

					table_qualifying1.addView(motodashq3_row);

				}

			} else if (moto3r[1].equals("2"))
			{
				TableRow moto3lock = new TableRow(Results_mo.this);
				moto3lock.setPadding(0, padding8, 0, 0);
				TableRow.LayoutParams moto3lock_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				moto3lock_rp.span = 5;
				TextView moto3lock_text = new TextView(Results_mo.this);
				moto3lock_text.setTextAppearance(R.style.textmono);
				moto3lock_text.setIncludeFontPadding(false);
				moto3lock_text.setText(moto3r[2]);
				moto3lock.addView(moto3lock_text, moto3lock_rp);
				table_qualifying1.addView(moto3lock);
			} else
			{
				TableRow moto3lock = new TableRow(Results_mo.this);
				moto3lock.setPadding(0, padding8, 0, 0);
				TableRow.LayoutParams moto3lock_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				moto3lock_rp.span = 5;
				TextView moto3lock_text = new TextView(Results_mo.this);
				moto3lock_text.setTextAppearance(R.style.textmono);
				moto3lock_text.setIncludeFontPadding(false);
				moto3lock_text.setText("Results not available yet");
				moto3lock.addView(moto3lock_text, moto3lock_rp);
				table_qualifying1.addView(moto3lock);
			}

			TableRow maank = new TableRow(Results_mo.this);
			// This span-5 params object is used for the qualifying header and later for the second
			// table's header rows. It is replaced only if qualifying takes the message or
			// placeholder branch.
			TableRow.LayoutParams maankrow_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			maankrow_rp.span = 5;
			TableRow moto3ank = new TableRow(Results_mo.this);
            LinearLayout moto3ankinner = new LinearLayout(Results_mo.this);
            moto3ankinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            moto3ankinner.setOrientation(LinearLayout.HORIZONTAL);
			TextView moto3ank_qualifying = new TextView(Results_mo.this);
            table_monolayout = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
            moto3ank_qualifying.setLayoutParams(table_monolayout);
			moto3ank_qualifying.setTextAppearance(R.style.textmono);
			moto3ank_qualifying.setIncludeFontPadding(false);
			moto3ank_qualifying.setText("Qualifying");
			moto3ank_qualifying.setPadding(0, padding16, 0, 0);
			moto3ankinner.addView(moto3ank_qualifying);
			TextView moto3ank_time = new TextView(Results_mo.this);
			moto3ank_time.setTextAppearance(R.style.textmono);
			moto3ank_time.setIncludeFontPadding(false);
			moto3ank_time.setGravity(Gravity.RIGHT);
			// Qualifying shows the whichtimeq start, which may have been set to "TBC" above.
			moto3ank_time.setText("Start: " + whichtimeq);
			moto3ank_time.setPadding(0, 0, 0, 0);
            moto3ankinner.addView(moto3ank_time);
			moto3ank.addView(moto3ankinner, maankrow_rp);
			table_qualifying1.addView(moto3ank);

            inflater.inflate(R.layout.inc_div_dark, table_qualifying1, true);

			// Qualifying rows have no grid lookup. Field 2 is shown directly with the same
			// blanking and penalty asterisk used for the sprint.
			if (moto3l[1].equals("1"))
			{
				String[] privateresultslist = moto3l[3].split("\\_\\_");
				String[] fastercode = moto3l[2].split(",");
				int port1 = Integer.parseInt(fastercode[0]);
				int port2 = Integer.parseInt(fastercode[1]);

				for (int h = 1; h < privateresultslist.length; h++)
				{
					String[] uniqueref1 = privateresultslist[h].split("\\^");
					int numberref1 = Integer.parseInt(uniqueref1[0]);
					TableRow motodashq3_row = new TableRow(Results_mo.this);
					if (h == 1)
					{
						motodashq3_row.setPadding(0, padding8, 0, 0);
					} else if (h != 0)
					{
						if (h == port1 + 1)
						{
							if (port1 == 0)
							{
							} else
							{
								motodashq3_row.setPadding(0, padding8, 0, 0);
							}
						} else if (h == port2 + 1)
						{
							if (port2 == 0)
							{
							} else
							{
								motodashq3_row.setPadding(0, padding8, 0, 0);
							}
						}
					}
					TextView motodashq3_no = new TextView(Results_mo.this);
					motodashq3_no.setTextAppearance(R.style.textmono);
					motodashq3_no.setIncludeFontPadding(false);
					if (uniqueref1[1].length() < 2)
					{
						uniqueref1[1] = " " + uniqueref1[1];
					}
					motodashq3_no.setText(uniqueref1[1]);
					motodashq3_row.addView(motodashq3_no);

					TextView motodashq3_grid = new TextView(Results_mo.this);
					motodashq3_grid.setTextAppearance(R.style.textmono);
					motodashq3_grid.setIncludeFontPadding(false);
					if (uniqueref1[2].length() < 2)
					{
						if (uniqueref1[2].equals("0"))
						{
							uniqueref1[2] = "  ";
						} else
						{
							uniqueref1[2] = " " + uniqueref1[2];
						}
					}
					if (uniqueref1[4].equals("p"))
					{
						motodashq3_grid.setText(uniqueref1[2] + "*");
					} else
					{
						motodashq3_grid.setText(uniqueref1[2] + " ");
					}
					motodashq3_row.addView(motodashq3_grid);

					TextView motodashq3_rider = new TextView(Results_mo.this);
					motodashq3_rider.setTextAppearance(R.style.textmono);
					motodashq3_rider.setIncludeFontPadding(false);
					motodashq3_rider.setText(raceresults1[numberref1]);
					motodashq3_row.addView(motodashq3_rider);

					TextView motodashq3_team = new TextView(Results_mo.this);
					motodashq3_team.setTextAppearance(R.style.textmono);
					motodashq3_team.setIncludeFontPadding(false);
					motodashq3_team.setText(raceresults2[numberref1]);
					motodashq3_row.addView(motodashq3_team);

					// Right-aligns the time in eleven characters: "1:39.123" gets three leading
					// spaces. A value over eleven characters makes substring throw.
					String zerostr = "           ".substring(uniqueref1[3].length()) + uniqueref1[3];
					TextView motodashq3_time = new TextView(Results_mo.this);
					motodashq3_time.setTextAppearance(R.style.textmono);
					motodashq3_time.setIncludeFontPadding(false);
					motodashq3_time.setGravity(Gravity.RIGHT);
					motodashq3_time.setText(zerostr);
					motodashq3_row.addView(motodashq3_time);

					table_qualifying1.addView(motodashq3_row);
				}
				// A "p" in the session's flag field adds a footer explaining the asterisk and
				// hides the footer's other line.
				if (moto3l[0].contains("p"))
				{
					// With attachToRoot true, inflate returns the table itself, so the
					// findViewById calls search the whole table for the footer's views.
					View footer2 = inflater.inflate(R.layout.inc_quali_line, table_qualifying1, true);
					TextView qualifying_penalty2 = footer2.findViewById(R.id.quali_penalty);
					qualifying_penalty2.setText("* Penalty");
					TextView qualifying_107_2 = footer2.findViewById(R.id.quali_107);
					qualifying_107_2.setVisibility(View.GONE);
				}
			} else if (moto3l[1].equals("2"))
			{
				TableRow moto3ank_row = new TableRow(Results_mo.this);
				moto3ank_row.setPadding(0, padding8, 0, 0);
				maankrow_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				maankrow_rp.span = 5;
				TextView moto3ank_text = new TextView(Results_mo.this);
				moto3ank_text.setTextAppearance(R.style.textmono);
				moto3ank_text.setIncludeFontPadding(false);
				moto3ank_text.setText(moto3l[2]);
				moto3ank_row.addView(moto3ank_text, maankrow_rp);
				table_qualifying1.addView(moto3ank_row);
			} else
			{
				TableRow moto3ank_row = new TableRow(Results_mo.this);
				moto3ank_row.setPadding(0, padding8, 0, 0);
				maankrow_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				maankrow_rp.span = 5;
				TextView moto3ank_text = new TextView(Results_mo.this);
				moto3ank_text.setTextAppearance(R.style.textmono);
				moto3ank_text.setIncludeFontPadding(false);
				moto3ank_text.setText("Results not available yet");
				moto3ank_row.addView(moto3ank_text, maankrow_rp);
				table_qualifying1.addView(moto3ank_row);
			}

			// A "-" title greys out and disables the second table's button. The second table is
			// still built below.
			if (currentcircuit[8].equals("-"))
			{
				RadioButton radio_p = findViewById(R.id.radio_p);
				radio_p.setEnabled(false);
				radio_p.setTextColor(ContextCompat.getColor(this, R.color.white50));
			}

			// Second results table

			String[] inmotogpriders3 = circuitresults[1].split("\\*\\*");            //	 0-qualifying, 2-race
			// The second table's sessions are split on "**": part 0 is qualifying and part 2 is
			// the race.
			String[] inmotogpriders3_1 = inmotogpriders3[2].split("\\^\\^\\^");
			inmotogpriders3[1].split("\\^\\^\\^");
			String[] inmotogpriders3_0 = inmotogpriders3[0].split("\\^\\^\\^");

			TableRow motogp_round = new TableRow(Results_mo.this);
			// Sets span 5 again because maankrow_rp may still be the object created for the first
			// table's qualifying header.
			maankrow_rp.span = 5;
			TextView motogp_text = new TextView(Results_mo.this);
			motogp_text.setTextAppearance(R.style.textmono);
			motogp_text.setIncludeFontPadding(false);
			motogp_text.setText(currentcircuit[8]);
			motogp_text.setPadding(0, 0, 0, padding16);
			motogp_round.addView(motogp_text, maankrow_rp);
			table_qualifying2.addView(motogp_round);

			TableRow motogpwbe = new TableRow(Results_mo.this);
			TextView motogpwbe_text = new TextView(Results_mo.this);
			motogpwbe_text.setTextAppearance(R.style.textmono);
			motogpwbe_text.setIncludeFontPadding(false);
			motogpwbe_text.setText("Race");
			motogpwbe_text.setPadding(0, 0, 0, 0);
			motogpwbe.addView(motogpwbe_text, maankrow_rp);
			table_qualifying2.addView(motogpwbe);

            inflater.inflate(R.layout.inc_div_dark, table_qualifying2, true);

			// The second table's race uses the same status codes. Its rows carry the name and team
			// in field 0 instead of a roster number.
			if (inmotogpriders3_1[1].equals("1"))
			{
				String[] privateresultslist = inmotogpriders3_1[3].split("\\_\\_");
				String[] fastercode = inmotogpriders3_1[2].split(",");
				int port1 = Integer.parseInt(fastercode[0]);
				int port2 = Integer.parseInt(fastercode[1]);

				for (int h = 1; h < privateresultslist.length; h++)
				{
					String[] provisional = privateresultslist[h].split("\\^");
					// Splits the combined name_team field on "_", and only its first two parts are
					// shown.
					String[] subuniqueref1 = provisional[0].split("\\_");
					TableRow motogp_le = new TableRow(Results_mo.this);
					if (h == 1)
					{
						// Applies the same first-row and group-break gap logic as the first table.
						motogp_le.setPadding(0, padding8, 0, 0);
					} else if (h != 0)
					{
						if (h == port1 + 1)
						{
							if (port1 == 0)
							{
							} else
							{
								motogp_le.setPadding(0, padding8, 0, 0);
							}
						} else if (h == port2 + 1)
						{
							if (port2 == 0)
							{
							} else
							{
								motogp_le.setPadding(0, padding8, 0, 0);
							}
						}
					}
					TextView motodashq3_no = new TextView(Results_mo.this);
					motodashq3_no.setTextAppearance(R.style.textmono);
					motodashq3_no.setIncludeFontPadding(false);
					if (provisional[1].length() < 2)
					{
						provisional[1] = " " + provisional[1];
					}
					motodashq3_no.setText(provisional[1]);
					motogp_le.addView(motodashq3_no);

					// grid position taken from the qualifying entries
					String gridposition = "";
					// The grid lookup matches the whole name_team string against qualifying
					// entries instead of a roster number, using the same fallback from the third
					// field to the second.
					String[] inmotogprider3 = inmotogpriders3_0[3].split("\\_\\_");
					for (int j1 = 1; j1 < inmotogprider3.length; j1++)
					{
						String[] inmotogpriders3_2 = inmotogprider3[j1].split("\\^");
						if ((inmotogpriders3_2[0].equals(provisional[0])))
						{
							if (!inmotogpriders3_2[2].equals("0"))
							{
								gridposition = inmotogpriders3_2[2];
							} else
							{
								gridposition = inmotogpriders3_2[1];
							}
						}
					}

					TextView motodashq3_grid = new TextView(Results_mo.this);
					motodashq3_grid.setTextAppearance(R.style.textmono);
					motodashq3_grid.setIncludeFontPadding(false);
					if (gridposition.length() < 2)
					{
						gridposition = " " + gridposition;
					}
					motodashq3_grid.setText(gridposition + " ");
					motogp_le.addView(motodashq3_grid);

					TextView motodashq3_rider = new TextView(Results_mo.this);
					motodashq3_rider.setTextAppearance(R.style.textmono);
					motodashq3_rider.setIncludeFontPadding(false);
					// Left-justifies the name in 17 characters so the team column lines up in the
					// monospaced style. Longer names are not cut.
					motodashq3_rider.setText(String.format("%-17s", subuniqueref1[0]));
					motogp_le.addView(motodashq3_rider);

					TextView motodashq3_team = new TextView(Results_mo.this);
					motodashq3_team.setTextAppearance(R.style.textmono);
					motodashq3_team.setIncludeFontPadding(false);
					motodashq3_team.setText(subuniqueref1[1]);
					motogp_le.addView(motodashq3_team);
					if (provisional[3].equals("0"))
					{
						provisional[3] = " ";
					}
					// Right-aligns field 3 in two characters with the same rules and limits as the
					// first table.
					String zerostr = "  ".substring(provisional[3].length()) + provisional[3];
					TextView motodashq3_time = new TextView(Results_mo.this);
					motodashq3_time.setTextAppearance(R.style.textmono);
					motodashq3_time.setIncludeFontPadding(false);
					motodashq3_time.setGravity(Gravity.RIGHT);
					motodashq3_time.setText(provisional[2] + " " + zerostr);
					motogp_le.addView(motodashq3_time);
					table_qualifying2.addView(motogp_le);
				}

				// In this record, field 0 is name_team, 1 is the lap time or "-", and 2 is a
				// prefix, where "x" means it is omitted.
				String[] provisional = privateresultslist[0].split("\\^");
				String[] fastestname = provisional[0].split("\\_");
				TableRow fastestrow = new TableRow(Results_mo.this);
				fastestrow.setPadding(0, padding8, 0, 0);
				TableRow.LayoutParams pole_rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				pole_rp.span = 5;
				TextView pole_text = new TextView(Results_mo.this);
				pole_text.setTextAppearance(R.style.textmono);
				pole_text.setIncludeFontPadding(false);
				pole_text.setGravity(Gravity.RIGHT);
				if (provisional[1].equals("-"))
				{
					pole_text.setText("Fastest Lap: N/A");
				} else
				{
					if (!(provisional[2].equals("x")))
					{
						// For example, the fields "A_B^1:30.0^L5" give "Fastest Lap: L5, A
						// 1:30.0". With "x" in field 2, the result is "Fastest Lap: A 1:30.0".
						pole_text.setText("Fastest Lap: " + provisional[2] + ", " + fastestname[0] + " " + provisional[1]);
					} else
					{
						pole_text.setText("Fastest Lap: " + fastestname[0] + " " + provisional[1]);
					}

				}
				fastestrow.addView(pole_text, pole_rp);
				table_qualifying2.addView(fastestrow);
			} else if (inmotogpriders3_1[1].equals("2"))
			{
				TableRow motogp_uk1 = new TableRow(Results_mo.this);
				motogp_uk1.setPadding(0, padding8, 0, 0);
				TableRow.LayoutParams rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				rp.span = 5;
				TextView motogp_uk1text = new TextView(Results_mo.this);
				motogp_uk1text.setTextAppearance(R.style.textmono);
				motogp_uk1text.setIncludeFontPadding(false);
				motogp_uk1text.setText(inmotogpriders3_1[2]);
				motogp_uk1.addView(motogp_uk1text, rp);
				table_qualifying2.addView(motogp_uk1);
			} else
			{
				TableRow motogp_uk1 = new TableRow(Results_mo.this);
				motogp_uk1.setPadding(0, padding8, 0, 0);
				TableRow.LayoutParams rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				rp.span = 5;
				TextView motogp_uk1text = new TextView(Results_mo.this);
				motogp_uk1text.setTextAppearance(R.style.textmono);
				motogp_uk1text.setIncludeFontPadding(false);
				// The placeholder here reads "Results not available", without the "yet" used in
				// the first table.
				motogp_uk1text.setText("Results not available");
				motogp_uk1.addView(motogp_uk1text, rp);
				table_qualifying2.addView(motogp_uk1);
			}

			TableRow moto2_row = new TableRow(Results_mo.this);
			TableRow.LayoutParams rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			rp.span = 5;
			TextView moto2_qualifying = new TextView(Results_mo.this);
			moto2_qualifying.setTextAppearance(R.style.textmono);
			moto2_qualifying.setIncludeFontPadding(false);
			// An "s" in the qualifying flags relabels the section as "Sprint Qualifying". This
			// header carries no start time.
			if (inmotogpriders3_0[0].contains("s"))
			{
				moto2_qualifying.setText("Sprint Qualifying");
			} else
			{
				moto2_qualifying.setText("Qualifying");
			}
			moto2_qualifying.setPadding(0, padding16, 0, 0);
			moto2_row.addView(moto2_qualifying, rp);
			table_qualifying2.addView(moto2_row);

            inflater.inflate(R.layout.inc_div_dark, table_qualifying2, true);

			if (inmotogpriders3_0[1].equals("1"))
			{
				String[] privateresultslist = inmotogpriders3_0[3].split("\\_\\_");
				String[] fastercode = inmotogpriders3_0[2].split(",");
				int port1 = Integer.parseInt(fastercode[0]);
				int port2 = Integer.parseInt(fastercode[1]);

				for (int h = 1; h < privateresultslist.length; h++)
				{
					String[] provisional = privateresultslist[h].split("\\^");
					String[] subuniqueref1 = provisional[0].split("\\_");
					// Reuses the header's variable for each new row. The header row is already in
					// the table, so it is not affected.
					moto2_row = new TableRow(Results_mo.this);
					if (h == 1)
					{
						moto2_row.setPadding(0, padding8, 0, 0);
					} else if (h != 0)
					{
						if (h == port1 + 1)
						{
							if (port1 == 0)
							{
							} else
							{
								moto2_row.setPadding(0, padding8, 0, 0);
							}
						} else if (h == port2 + 1)
						{
							if (port2 == 0)
							{
							} else
							{
								moto2_row.setPadding(0, padding8, 0, 0);
							}
						}
					}
					TextView motodashq3_no = new TextView(Results_mo.this);
					motodashq3_no.setTextAppearance(R.style.textmono);
					motodashq3_no.setIncludeFontPadding(false);
					if (provisional[1].length() < 2)
					{
						provisional[1] = " " + provisional[1];
					}
					motodashq3_no.setText(provisional[1]);
					moto2_row.addView(motodashq3_no);

					TextView motodashq3_grid = new TextView(Results_mo.this);
					motodashq3_grid.setTextAppearance(R.style.textmono);
					motodashq3_grid.setIncludeFontPadding(false);
					if (provisional[2].length() < 2)
					{
						if (provisional[2].equals("0"))
						{
							provisional[2] = "  ";
						} else
						{
							provisional[2] = " " + provisional[2];
						}
					}
					if (provisional[4].equals("p"))
					{
						motodashq3_grid.setText(provisional[2] + "*");
					} else
					{
						motodashq3_grid.setText(provisional[2] + " ");
					}
					moto2_row.addView(motodashq3_grid);

					TextView motodashq3_rider = new TextView(Results_mo.this);
					motodashq3_rider.setTextAppearance(R.style.textmono);
					motodashq3_rider.setIncludeFontPadding(false);
					// Unlike the race rows above, qualifying names here are not padded to a fixed
					// width.
					motodashq3_rider.setText(subuniqueref1[0]);
					moto2_row.addView(motodashq3_rider);

					TextView motodashq3_team = new TextView(Results_mo.this);
					motodashq3_team.setTextAppearance(R.style.textmono);
					motodashq3_team.setIncludeFontPadding(false);
					motodashq3_team.setText(subuniqueref1[1]);
					moto2_row.addView(motodashq3_team);

					// Uses eleven-wide right alignment, so times longer than eleven characters
					// make substring throw.
					String zerostr = "           ".substring(provisional[3].length()) + provisional[3];
					TextView motodashq3_time = new TextView(Results_mo.this);
					motodashq3_time.setTextAppearance(R.style.textmono);
					motodashq3_time.setIncludeFontPadding(false);
					motodashq3_time.setGravity(Gravity.RIGHT);
					motodashq3_time.setText(zerostr);
					moto2_row.addView(motodashq3_time);
					table_qualifying2.addView(moto2_row);
				}
				// Adds the penalty footer to the second table when the qualifying flags contain
				// "p", the same as in the first table.
				if (inmotogpriders3_0[0].contains("p"))
				{
					View footer2 = inflater.inflate(R.layout.inc_quali_line, table_qualifying2, true);
					TextView qualifying_penalty2 = footer2.findViewById(R.id.quali_penalty);
					qualifying_penalty2.setText("* Penalty");
					TextView qualifying_107_2 = footer2.findViewById(R.id.quali_107);
					qualifying_107_2.setVisibility(View.GONE);
				}
			} else if (inmotogpriders3_0[1].equals("2"))
			{
				moto2_row = new TableRow(Results_mo.this);
				moto2_row.setPadding(0, padding8, 0, 0);
				rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				rp.span = 5;
				TextView motogp_uk1text = new TextView(Results_mo.this);
				motogp_uk1text.setTextAppearance(R.style.textmono);
				motogp_uk1text.setIncludeFontPadding(false);
				motogp_uk1text.setText(inmotogpriders3_0[2]);
				moto2_row.addView(motogp_uk1text, rp);
				table_qualifying2.addView(moto2_row);
			} else
			{
				moto2_row = new TableRow(Results_mo.this);
				moto2_row.setPadding(0, padding8, 0, 0);
				rp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				rp.span = 5;
				TextView motogp_uk1text = new TextView(Results_mo.this);
				motogp_uk1text.setTextAppearance(R.style.textmono);
				motogp_uk1text.setIncludeFontPadding(false);
				motogp_uk1text.setText("Results not available");
				moto2_row.addView(motogp_uk1text, rp);
				table_qualifying2.addView(moto2_row);
			}
		}

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow closes this activity. The call still falls through to the
            // superclass, whose return value is passed back.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
