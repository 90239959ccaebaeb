package uk.co.fenvavik.motocalendarfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensHomeTabWithTheNextBundledRound() {
        MainActivity activity = Host.launch().get();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof Nav_HomeFragment_mo);

        // The bundled season: the first round whose race has not ended, or the next season's opener.
        String[] rounds = activity.getString(R.string.calendarData_mo).split("\\*\\*");
        int count = Integer.parseInt(rounds[0].split("---")[1]);
        int next = count + 1;
        for (int i = count; i >= 1; i--) {
            String[] sessions = rounds[i].split("---")[1].split("\\^\\^\\^");
            String[] race = sessions[7].split(",");
            long end = ((Nav_HomeFragment_mo) shown).componentTimeToTimestamp(Integer.parseInt(race[0]), Integer.parseInt(race[1]),
                    Integer.parseInt(race[2]), Integer.parseInt(race[3]), Integer.parseInt(race[4])) + Integer.parseInt(race[7]) * 60L;
            if (System.currentTimeMillis() / 1000 < end) next = i;
        }
        String[] info = rounds[next].split("---")[0].split("\\^\\^\\^");
        assertEquals(" " + activity.getString(activity.getResources().getIdentifier(info[2], "string", activity.getPackageName())) + " ",
                text(activity, R.id.pp1));
        assertEquals(next > count ? "UPCOMING SEASON" : "UPCOMING SESSION", text(activity, R.id.pp0));
        assertEquals(next > count ? "R1" : "R" + next, text(activity, R.id.pp1a));

        // The bottom bar switches to the news tab and back.
        BottomNavigationView nav = activity.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_news);
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Nav_NewsFragment_mo);
        nav.setSelectedItemId(R.id.navigation_home);
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Nav_HomeFragment_mo);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
