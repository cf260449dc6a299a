/*
 * Hosts the garage car list under a toolbar that has a search box and a floating add button. On
 * first creation it puts a GarageCarListFragment in the fragment container. The fab and the
 * toolbar add action both ask whatever fragment is currently in that container to launch its add
 * event. Each search submit or text change is stored in searchQuery and forwarded to that
 * fragment's loadCars. Window insets pad the header and move the list and fab in from the system
 * bars and cutouts, and every finish returns RESULT_OK with a refresh action to the caller.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.talnora.screens.GarageCarListFragment;
import app.talnora.util.TalnoRaUtil;

import common.EventType;
import res.IdRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringRes;

public class GarageActivity extends AppCompatActivity {
    public static final String TAG = "GarageActivity";
    private MaterialToolbar toolbar;
    private AppBarLayout appBar;
    private FloatingActionButton fab;
    /**
     * Stays null until the search box reports text; after the user clears the box it holds an
     * empty string rather than null.
     */
    private String searchQuery;
    private LinearLayout paddedContainer;
    private FrameLayout fragmentContainer;

    /**
     * Does nothing when no query exists yet, or when the container is empty or holds a fragment of
     * another type.
     */
    private void applySearchQuery() {
        // ignore if no search query has been entered yet
        if (searchQuery == null) return;

        Log.i(TAG, "Received search query: \"" + searchQuery + "\"");
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
        if (fragment instanceof GarageCarListFragment) {
            GarageCarListFragment garageCarListFragment = (GarageCarListFragment) fragment;
            garageCarListFragment.loadCars(searchQuery);
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish so the caller receives the refresh action; the
        // toolbar navigation button also goes through here.
        Intent intent = new Intent();
        intent.setAction("com.torsavex.android.carapps.talnora.action_REFRESH_FRAGMENT");
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    public AppBarLayout getAppBar() {
        return appBar;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the layout below is inflated with the chosen theme.
        TalnoRaUtil.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityGarage);

        fab = findViewById(IdRes.fab);
        appBar = findViewById(IdRes.appBar);

        // Same behaviour as the toolbar add action below; the click is silently ignored if the
        // container holds a different fragment.
        fab.setOnClickListener(view -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
            if (fragment instanceof GarageCarListFragment) {
                GarageCarListFragment garageCarListFragment = (GarageCarListFragment) fragment;
                garageCarListFragment.launchAddEvent(null);
            }
        });

        toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        // Only the add item is handled here; returning false for other items leaves them to
        // default handling.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == IdRes.actionAdd) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
                if (fragment instanceof GarageCarListFragment) {
                    GarageCarListFragment garageCarListFragment = (GarageCarListFragment) fragment;
                    garageCarListFragment.launchAddEvent(null);
                }
                return true;
            }

            return false;
        });

        paddedContainer = findViewById(IdRes.paddedContainer);
        fragmentContainer = findViewById(IdRes.fragmentContainer);

        // Insets are read on the app bar but applied to three views: the header container gets
        // left, top and right padding with no bottom padding; the list gets left, right and bottom
        // margins; the fab gets the same margins plus 10 dp each. For example, a 48 px bottom bar
        // at density 2.0 gives the fab a 48 + 20 = 68 px bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(appBar, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());

            paddedContainer.setPadding(insets.left, insets.top, insets.right, 0);

            // The casts assume the parent layouts give these views margin-capable layout params.
            ViewGroup.MarginLayoutParams fragmentLayoutParams = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            fragmentLayoutParams.leftMargin = insets.left;
            fragmentLayoutParams.rightMargin = insets.right;
            fragmentLayoutParams.bottomMargin = insets.bottom;
            fragmentContainer.setLayoutParams(fragmentLayoutParams);

            ViewGroup.MarginLayoutParams fabLayoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            fabLayoutParams.leftMargin = insets.left + (int) TalnoRaUtil.dpToPx(10, this);
            fabLayoutParams.rightMargin = insets.right + (int) TalnoRaUtil.dpToPx(10, this);
            fabLayoutParams.bottomMargin = insets.bottom + (int) TalnoRaUtil.dpToPx(10, this);
            fab.setLayoutParams(fabLayoutParams);

            // Returning CONSUMED stops the insets from being dispatched further down the app bar's
            // children.
            return WindowInsetsCompat.CONSUMED;
        });

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate list.
        if (savedInstanceState == null) {
            MainActivity.addFragment(this, GarageCarListFragment.newInstance(EventType.GARAGE), "com.torsavex.android.carapps.talnora.action_GARAGE");
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.garageMenu, menu);

        // applies listener to search box
        SearchView searchView = (SearchView) menu.findItem(IdRes.actionSearch).getActionView();
        // Both callbacks overwrite searchQuery, so the list is reloaded on every keystroke as well
        // as on submit; returning true marks the event handled, which keeps SearchView from
        // running its default submit behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                applySearchQuery();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchQuery = s;
                applySearchQuery();
                return true;
            }
        });
        // The hint is wrapped in a font tag so it is drawn in a fixed gray regardless of theme.
        searchView.setQueryHint(Html.fromHtml("<font color = #8F8F8F>" + getString(StringRes.searchHint) + "</font>"));
        return true;
    }
}
