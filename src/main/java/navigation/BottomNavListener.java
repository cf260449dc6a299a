/*
 * Maps five bottom-bar menu ids to a fresh fragment and a tag built from TAG_PREFIX plus an
 * EventType name or "STATS", then clears the search, passes both to MainActivity.addFragment and
 * asks Android to rebuild the options menu. Any other id is refused before any of that runs.
 */
package navigation;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationBarView;
import com.torsavex.android.carapps.talnora.activities.MainActivity;

import app.talnora.screens.EventListFragment;
import app.talnora.screens.ReminderListFragment;
import app.talnora.screens.StatsFragment;
import app.talnora.util.TalnoRaUtil;

import common.EventType;

import talnora.R;

/**
 * The bottom tabs of the main screen. Each selection puts a new fragment of its tab in the
 * container under the tab's tag, and the toolbar items are rebuilt for it.
 */
public class BottomNavListener implements NavigationBarView.OnItemSelectedListener {
    /**
     * Ends in an underscore, so the repairs tab's tag is this prefix followed by REPAIRS.
     */
    private static final String TAG_PREFIX = "com.torsavex.android.carapps.talnora.action_";

    private final MainActivity activity;

    public BottomNavListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        String tag;
        if (item.getItemId() == R.id.nav_repairs) {
            fragment = EventListFragment.newInstance(EventType.REPAIRS);
            tag = EventType.REPAIRS.name();
        } else if (item.getItemId() == R.id.nav_papers) {
            fragment = EventListFragment.newInstance(EventType.PAPERS);
            tag = EventType.PAPERS.name();
        } else if (item.getItemId() == R.id.nav_fuel_stats) {
            fragment = EventListFragment.newInstance(EventType.FUEL);
            tag = EventType.FUEL.name();
        } else if (item.getItemId() == R.id.nav_reminders) {
            fragment = ReminderListFragment.newInstance();
            // The reminders tab uses its own fragment class but still takes its tag from
            // EventType.REMINDERS.
            tag = EventType.REMINDERS.name();
        } else if (item.getItemId() == R.id.nav_stats) {
            fragment = StatsFragment.newInstance();
            tag = "STATS";
        } else {
            // Returning false tells NavigationBarView not to mark the item selected.
            return false;
        }
        TalnoRaUtil.clearSearch(activity);
        MainActivity.addFragment(activity, fragment, TAG_PREFIX + tag);
        // invalidateOptionsMenu makes Android call onCreateOptionsMenu again, so the menu is built
        // after the new fragment is added.
        activity.invalidateOptionsMenu();
        return true;
    }
}
