/*
 * Runs the app's main screen: a toolbar, a row of car chips that picks the current car, a bottom
 * navigation bar, and one fragment container whose content the other methods check by type before
 * acting on it. onCreate wires the views, listeners and result launchers, then schedules the daily
 * reminder alarm, the daily backup work and the widget refresh work. onResume reads one-shot
 * extras from a notification or widget launch, switches tab and car, then removes those extras so
 * a later resume does not act on them again. Most navigation follows the same order: select a
 * bottom tab, run pending fragment transactions, store the current car and rebuild the chips, then
 * reload the visible fragment. The selected tab also decides which toolbar items and which fab
 * icon onCreateOptionsMenu shows.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.garage.ServiceNames;
import app.billing.BillingLifecycle;
import app.talnora.screens.BaseEventListFragment;
import app.talnora.screens.EventListFragment;
import app.talnora.screens.ReminderListFragment;
import app.talnora.screens.StatsFragment;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;
import app.export.ReminderNotifier;
import receivers.ThemeChangeReceiver;

import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.receivers.AlarmRemindersReceiver;
import com.torsavex.android.carapps.talnora.widgets.TalnoRaWidget;
import com.torsavex.android.carapps.talnora.workers.AutoBackupWorker;
import com.torsavex.android.carapps.talnora.workers.WidgetUpdateWorker;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import common.EventType;
import common.OperationType;
import talnora.R;

import app.talnora.model.CarInfo;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;

import navigation.BottomNavListener;

public class MainActivity extends AppCompatActivity
{
    /**
     * Log tag, also passed to the ad loader and to the notification permission request helper.
     */
    public static final String TAG = "MainActivity";

    private MaterialToolbar toolbar;
    private FloatingActionButton fab;
    private ChipGroup chipGroup;
    private AppBarLayout appBar;
    private LinearLayout topContainer;
    private FrameLayout fragmentContainer;
    private BottomNavigationView bottomNavigation;
    /**
     * Registered in onCreate, which runs before the activity starts as result registration
     * requires. An OK result whose action is the refresh-fragment action reloads the chips, the
     * visible fragment and every widget.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy; the
     * two calls must stay paired.
     */
    private ThemeChangeReceiver themeChangeReceiver;
    /**
     * Shared instance added as a lifecycle observer in onCreate, so it receives this activity's
     * lifecycle events.
     */
    private BillingLifecycle billingLifecycle;
    /**
     * Latest text from the toolbar search view. It stays null until the search view first reports
     * text, and getSearchQuery exposes it.
     */
    private String searchQuery;

    /**
     * Opens the add screen for a reminder's service. A known service key goes to the repairs tab
     * and any other key goes to papers. executePendingTransactions runs any fragment change that
     * the tab selection committed, so showReminderDetails finds the new tab's fragment and not the
     * one that was showing before.
     */
    private void openReminder(CarReminder reminder) {
        if (ServiceNames.isKnownService(reminder.getServiceKey())) {
            bottomNavigation.setSelectedItemId(R.id.nav_repairs);
            getSupportFragmentManager().executePendingTransactions();
            showReminderDetails(reminder);
        } else {
            bottomNavigation.setSelectedItemId(R.id.nav_papers);
            getSupportFragmentManager().executePendingTransactions();
            showReminderDetails(reminder);
        }
    }

    /**
     * Finds the next 10:00 local time, today if it is still ahead and tomorrow otherwise. It then
     * sets a daily inexact wake-up alarm that broadcasts to AlarmRemindersReceiver.
     */
    public static void scheduleReminderAlarm(Context context)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        // The <= test also moves the alarm to tomorrow during the 10:00 minute itself. At 09:59:50
        // the candidate is 10:00:50 today, which is still ahead. At 10:00:30 the candidate is
        // 10:00:30, which equals now, so it becomes tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmRemindersReceiver.class);
        PendingIntent alarmRemindersReceiverPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                                                                                       PendingIntent.FLAG_IMMUTABLE);
        // Runs on every onCreate, and rescheduling is harmless because the same PendingIntent
        // (same receiver, request code 0) replaces the previous alarm instead of adding a second
        // one. Only the hour and minute are reset, so seconds and millis carry over from now: at
        // 14:37:22 the first trigger is 10:00:22 tomorrow, as today's has passed.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                         AlarmManager.INTERVAL_DAY, alarmRemindersReceiverPendingIntent);
    }

    /**
     * Enqueues an AutoBackupWorker run once a day that starts only while a network is connected.
     * KEEP with a fixed unique name means the call on every onCreate leaves an already enqueued
     * job and its timing as they are. For the same reason, a new period or new constraints set
     * here do not reach a job already enqueued under that name.
     */
    public static void scheduleAutoBackup(Context context)
    {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(AutoBackupWorker.class, 1L, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("com.torsavex.android.carapps.talnora.action.BACKUP_JOB", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    /**
     * Shown when a single reminder's notification opens the app. Cancel does nothing. The neutral
     * button marks the reminder done through the reminders list adapter. The positive button marks
     * it done the same way, then opens the add screen for it through openReminder. Marking done
     * needs a visible ReminderListFragment in the container, which onResume arranges by switching
     * to the reminders tab before it shows this dialog.
     */
    private void showReminderDialog(CarReminder reminder)
    {
        String title = reminder.getLabel();
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(getString(R.string.reminder_confirm_mark_as_done_description))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                {
                })
                .setNeutralButton(getString(R.string.menu_mark_as_done), (dialog, which) ->
                {
                    // The fragment is looked up at click time and not when the dialog is built, so
                    // it reflects whatever the container holds when the user taps.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment instanceof ReminderListFragment && fragment.isVisible()) {
                        ((ReminderListFragment) fragment).getAdapter().markReminderDone(reminder);
                    }
                })
                .setPositiveButton(getString(R.string.menu_add), (dialog, which) ->
                {
                    Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (newFragment instanceof ReminderListFragment && newFragment.isVisible()) {
                        ((ReminderListFragment) newFragment).getAdapter().markReminderDone(reminder);
                    }
                    // Runs after marking done, because openReminder switches away from the
                    // reminders tab that the mark-done step relies on.
                    openReminder(reminder);
                })
                .show();
    }

    /**
     * Clears any search, then asks the fragment in the container to launch its add screen with r.
     * The fab and the add menu item pass null here. Nothing happens when the container holds no
     * BaseEventListFragment.
     */
    private void showReminderDetails(CarReminder r)
    {
        TalnoRaUtil.clearSearch(this);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseEventListFragment)
            ((BaseEventListFragment) fragment).launchAddEvent(r);
    }

    /**
     * Enqueues WidgetUpdateWorker every five hours with no constraints. As with the backup job,
     * KEEP with a fixed unique name leaves an existing schedule in place on each onCreate.
     */
    public static void scheduleWidgetUpdate(Context context)
    {
        Constraints constraints = new Constraints.Builder()
                .build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(WidgetUpdateWorker.class, 5L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("com.torsavex.android.carapps.talnora.action.WIDGET_UPDATE_JOB_NAME", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    /**
     * Rebuilds the car chips from the database and keeps the stored current car valid. Exactly one
     * car: the row is hidden and that car becomes current whatever the stored id was. No cars: a
     * default car is inserted and made current. Two or more: the stored car is kept if it still
     * exists, otherwise the first car is used, and one chip is added per car.
     */
    public static void refreshCarChips(Context context, ChipGroup chipGroup)
    {
        // Chip children are collected first and removed afterwards, because removing while
        // indexing would shift the later children down and skip every other chip. Children that
        // are not Chip views stay in the group.
        List<View> chipViews = new ArrayList<>();
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            View child = chipGroup.getChildAt(i);
            if (child instanceof Chip) {
                chipViews.add(child);
            }
        }
        for (View chipView : chipViews) {
            chipGroup.removeView(chipView);
        }
        TalnoRaDatabase dbHandler = new TalnoRaDatabase(context);
        ArrayList<GarageCar> carList = dbHandler.queryGarageCars(null);
        if (carList.size() == 1) {
            chipGroup.setVisibility(View.GONE);
            TalnoRaUtil.setCurrentCar(context, carList.get(0).getId());
        } else {
            chipGroup.setVisibility(View.VISIBLE);
            long currentCarId = TalnoRaUtil.getCurrentCarId(context);
            // found records whether the stored current car id still matches one of the queried
            // cars, for example after that car was deleted in the garage.
            boolean found = false;
            for (GarageCar car : carList) {
                if (car.getId() == currentCarId) {
                    found = true;
                    break;
                }
            }
            if (carList.isEmpty()) {
                SQLiteDatabase db = dbHandler.getWritableDatabase();
                long carId = dbHandler.insertDefaultCar(db);
                chipGroup.setVisibility(View.GONE);
                TalnoRaUtil.setCurrentCar(context, carId);
            } else {
                // The stored id matches no car, so the first car in query order becomes current.
                if (!found) {
                    TalnoRaUtil.setCurrentCar(context, carList.get(0).getId());
                }
                // Re-read after the possible fallback, so the chip checked below matches the id
                // that was just stored.
                currentCarId = TalnoRaUtil.getCurrentCarId(context);
                for (GarageCar car : carList) {
                    addCarChip(chipGroup, car.getNickname(), car.getId() == currentCarId);
                }
            }
        }
    }

    /**
     * Redraws every placed TalnoRaWidget instance and marks each one's list view data as changed,
     * so its collection reloads. With no widgets placed the id array is empty and the loop does
     * nothing.
     */
    public static void refreshWidgets(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentTalnoRaWidget = new ComponentName(context, TalnoRaWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentTalnoRaWidget);
        for (int appWidgetId : appWidgetIds) {
            TalnoRaWidget.updateWidget(context, appWidgetManager, appWidgetId);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
        }
    }

    /**
     * Inflates with attachToRoot set to false and then adds the chip explicitly. This way the chip
     * gets the group's layout params and is attached exactly once.
     */
    private static Chip addCarChip(ChipGroup chipGroup, String carName, boolean isChecked)
    {
        Chip chip = (Chip) LayoutInflater.from(chipGroup.getContext())
                .inflate(R.layout.car_chip, chipGroup, false);
        chip.setText(carName);
        chip.setChecked(isChecked);
        chipGroup.addView(chip);
        return chip;
    }

    /**
     * A null query is skipped, while an empty string is still applied. Only an EventListFragment
     * in the container that passes isVisible() receives the query.
     */
    private void applySearchQuery()
    {
        if (searchQuery != null) {
            Log.i(TAG, "Received search query: \"" + searchQuery + "\"");
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof EventListFragment && fragment.isVisible())
                ((EventListFragment) fragment).setupAdapter(searchQuery);
        }
    }

    /**
     * Replaces whatever is in the fragment container with f under tag. The findFragmentByTag
     * lookups in this file depend on that tag. commit is asynchronous, so f is not in the
     * container until the transaction runs or executePendingTransactions is called.
     */
    public static void addFragment(AppCompatActivity activity, Fragment f, String tag)
    {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, f, tag);
        fragmentTransaction.commit();
    }

    /**
     * Unlike refreshWidgets, this only marks list data as changed and skips the full updateWidget
     * redraw. It does so only for widgets that the database links to carId. With carId 3 and
     * widgets linked to cars 3, 5 and 3, two widgets are notified.
     */
    public static void refreshWidgetsForCar(Context context, long carId)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentTalnoRaWidget = new ComponentName(context, TalnoRaWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentTalnoRaWidget);
        TalnoRaDatabase dbHandler = new TalnoRaDatabase(context);
        for (int widgetId : appWidgetIds) {
            if (dbHandler.getWidgetCarId(widgetId) == carId) {
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listview);
            }
        }
    }

    /**
     * Reloads the visible content after the current car or the data changes. An event list reloads
     * its data and any open action mode is finished. The stats screen redraws its plots. Any other
     * fragment, or an empty container, is left alone.
     */
    public void refreshCurrentFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseEventListFragment) {
            BaseEventListFragment eventListFragment = ((BaseEventListFragment) fragment);
            eventListFragment.loadData();
            ActionMode actionMode = eventListFragment.getActionMode();
            if (actionMode != null)
                actionMode.finish();
        } else if (fragment instanceof StatsFragment) {
            StatsFragment statsFragment = ((StatsFragment) fragment);
            statsFragment.refreshPlots();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Applied before super.onCreate and setContentView, so the layout inflates with the chosen
        // theme.
        TalnoRaUtil.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        chipGroup = findViewById(R.id.car_chip_group);
        appBar = findViewById(R.id.appbar);
        topContainer = findViewById(R.id.top_container);
        fragmentContainer = findViewById(R.id.fragment_container);

        // Edge-to-edge insets. The top container takes the system bar and cutout insets as
        // padding, with no bottom padding. The fragment container takes the side insets as
        // margins, and the fab takes them plus 10dp. The (int) cast truncates the converted 10dp
        // value, so 27.5 px becomes 27. Returning CONSUMED stops the insets from reaching the app
        // bar's children.
        ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            topContainer.setPadding(insets.left, insets.top, insets.right, 0);

            ViewGroup.MarginLayoutParams fragmentParams = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            fragmentParams.leftMargin = insets.left;
            fragmentParams.rightMargin = insets.right;
            fragmentContainer.setLayoutParams(fragmentParams);
            ViewGroup.MarginLayoutParams fabParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            fabParams.leftMargin = insets.left+(int) TalnoRaUtil.dpToPx(10f, this);
            fabParams.rightMargin = insets.right+(int) TalnoRaUtil.dpToPx(10f, this);
            fab.setLayoutParams(fabParams);
            return WindowInsetsCompat.CONSUMED;
        });

        bottomNavigation = findViewById(R.id.bottom_navigation);
        BottomNavListener bottomNavListener = new BottomNavListener(this);
        bottomNavigation.setOnItemSelectedListener(bottomNavListener);
        // With fuel stats enabled, the bottom bar gets the stats menu and no labels. This runs
        // before the initial tab is selected below, so the id chosen there is looked up in the
        // swapped menu.
        if (TalnoRaUtil.isFuelStatsEnabled(this)) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.bottom_nav_menu_stats);
            bottomNavigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // One-time conversion of the boolean auto_backup setting to the off/daily/weekly string.
        // true maps to daily, and false or a missing key maps to off. After apply the new key
        // exists, so later launches skip this block.
        if (!sp.contains("auto_backup_off_daily_weekly")) {
            SharedPreferences.Editor editor = sp.edit();
            if (sp.getBoolean("auto_backup", false)) {
                editor.putString("auto_backup_off_daily_weekly", "daily");
            } else {
                editor.putString("auto_backup_off_daily_weekly", "off");
            }
            editor.apply();
        }
        // The ad loads only after the ads SDK reports that it is initialized, and only when
        // shouldShowAds allows it.
        MobileAds.initialize(this, initializationStatus -> {
            Log.i(TAG, "AdMob initialized successfully");
            if (TalnoRaUtil.shouldShowAds(this)) {
                TalnoRaUtil.loadAd(this, TAG);
            }
        });
        // One instance shared across the Application, observing this activity's lifecycle.
        billingLifecycle = BillingLifecycle.getInstance(this.getApplication());
        getLifecycle().addObserver(billingLifecycle);

        // On a fresh start, selecting a tab fires the bottom navigation listener, so the first
        // screen comes through the same path as a user tap. On recreation the fragment manager
        // restores the previous fragment itself. The only correction is when the fuel stats
        // fragment was restored after fuel stats had been disabled; in that case the reminders tab
        // is selected.
        if (savedInstanceState == null) {
            if (TalnoRaUtil.isFuelStatsEnabled(this))
                bottomNavigation.setSelectedItemId(R.id.nav_fuel_stats);
            else
                bottomNavigation.setSelectedItemId(R.id.nav_repairs);
        } else {
            Fragment statsFragment = getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_FUEL");
            if (statsFragment != null && !TalnoRaUtil.isFuelStatsEnabled(this))
                bottomNavigation.setSelectedItemId(R.id.nav_reminders);
        }

        // Shared launcher for preferences, garage, app note and any caller of getActivityLauncher.
        // A cancelled result, or one with a different action, leaves the screen unchanged.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                 result ->
                                 {
                                     if (result.getResultCode() == RESULT_OK) {
                                         Intent intent = result.getData();
                                         if (intent.getAction().equals("com.torsavex.android.carapps.talnora.action_REFRESH_FRAGMENT")) {
                                             refreshCarChips(this, chipGroup);
                                             refreshCurrentFragment();
                                             refreshWidgets(this);
                                         }
                                     }
                                 });

        // The local broadcast manager delivers only broadcasts sent inside this app's process.
        themeChangeReceiver = new ThemeChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.torsavex.android.carapps.talnora.action.THEME_CHANGED_RECREATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(themeChangeReceiver, intentFilter);

        // The navigation icon opens preferences through activityLauncher, so a refresh result
        // returned from preferences reloads the screen.
        toolbar.setNavigationOnClickListener(v -> {
            TalnoRaUtil.clearSearch(this);
            Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
            activityLauncher.launch(preferencesIntent);
        });
        // null asks the current tab's list for a blank add screen.
        fab.setOnClickListener(v -> showReminderDetails(null));

        // Chips are built before the listener is attached, so checking the current car's chip
        // during this build does not run the car switch logic below.
        refreshCarChips(this, chipGroup);
        // On a chip change, the car is resolved by the chip's nickname and stored as current. The
        // activity data is then refreshed if an event list is showing; otherwise only the options
        // menu is rebuilt. Finally the visible fragment reloads. When no chip is checked,
        // getCheckedChipId returns NO_ID, the lookup returns null and nothing happens.
        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            TextView selectedChip = group.findViewById(group.getCheckedChipId());
            if (selectedChip != null) {
                String selectedCarNickname = (String) selectedChip.getText();
                TalnoRaDatabase dbHandler = new TalnoRaDatabase(this);
                // The car is found by its nickname, so two cars sharing a nickname resolve to
                // whichever id getCarIdByName returns for that name.
                long carId = dbHandler.getCarIdByName(selectedCarNickname);
                TalnoRaUtil.setCurrentCar(this, carId);
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BaseEventListFragment)
                    TalnoRaUtil.refreshActivityData(this);
                else
                    invalidateOptionsMenu();
                refreshCurrentFragment();
            }
        });

        // A fragment asks to add a reminder based on an event. The handler switches to reminders
        // and finishes the fragment swap so the tag lookup can find the new fragment. It then
        // launches AddInfoActivity in add mode through that fragment's own launcher, so the result
        // goes back to the fragment. If no fragment carries the reminders tag, nothing is
        // launched.
        getSupportFragmentManager().setFragmentResultListener("com.torsavex.android.carapps.talnora.action.SWITCH_TO_REMINDERS_AND_ADD_FOR", this,
                     (requestKey, result) -> {
                         bottomNavigation.setSelectedItemId(R.id.nav_reminders);
                         getSupportFragmentManager().executePendingTransactions();
                         GeneralInfo serviceEventInfo = result.getParcelable("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT");
                         ReminderListFragment remindersFragment = (ReminderListFragment) getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_REMINDERS");
                         if (remindersFragment != null) {
                             Intent addReminderIntent = new Intent(this, AddInfoActivity.class);
                             addReminderIntent.putExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_FROM_INFO", serviceEventInfo);
                             // Enums travel as ordinals here and in the widget intents read by
                             // onResume, so reordering EventType or OperationType constants
                             // changes what the receiving side decodes.
                             addReminderIntent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", EventType.REMINDERS.ordinal());
                             addReminderIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
                             remindersFragment.getLauncher().launch(addReminderIntent);
                         }
                     });
        // A fragment asks to open the add screen for a reminder; openReminder chooses the repairs
        // or papers tab from the reminder's service key.
        getSupportFragmentManager().setFragmentResultListener("com.torsavex.android.carapps.talnora.action.SWITCH_TO_ADD_FROM_REMINDER", this,
                     (requestKey, result) -> {
                         CarReminder r = result.getParcelable("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT");
                         openReminder(r);
                     }
        );
        ReminderNotifier.createChannels(this, true);

        Intent intent = getIntent();
        TalnoRaDatabase dbHandler = new TalnoRaDatabase(this);
        // Without notification permission, a dialog that cannot be cancelled leads to the
        // permission request. The widget info screen is considered only when permission is already
        // held, on a fresh start, while show_widget_info is still true, and when the launch did
        // not come from a notification or a widget.
        if (!TalnoRaUtil.hasNotificationPermission(this)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.enable_notifications_alert_title))
                    .setMessage(getString(R.string.enable_notifications_alert_description))
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                    {
                        // Request code 45 is the one onRequestPermissionsResult checks.
                        TalnoRaUtil.requestNotificationPermission(this, TAG, 45);
                    })
                    .setCancelable(false).show();
        } else if (sp.getBoolean("show_widget_info", true) &&
                       (intent == null || (!intent.hasExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_NOTIFICATION")
                                               && !intent.hasExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_WIDGET"))) && savedInstanceState == null) {
            long numCars = dbHandler.getCarsCount();
            // The widget info screen appears only once two or more cars exist. The flag is cleared
            // before the screen starts, so it is shown a single time.
            if (numCars >= 2) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("show_widget_info", false);
                editor.apply();
                Intent firstShowWidgetIntent = new Intent(this, FirstShowWidgetInfoActivity.class);
                startActivity(firstShowWidgetIntent);
            }
        }
        // Back on any tab other than repairs returns to repairs. Back on repairs closes the
        // activity. The callback stays enabled, so system back never finishes the activity
        // straight from another tab.
        OnBackPressedCallback callback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                int selectedItem = bottomNavigation.getSelectedItemId();
                if (R.id.nav_repairs != selectedItem) {
                    bottomNavigation.setSelectedItemId(R.id.nav_repairs);
                } else {
                    finish();
                }
            }
        };
        this.getOnBackPressedDispatcher()
                .addCallback(this, callback);
        // These run at the end of every onCreate, including recreation. refreshWidgets also
        // redraws placed widgets so they show current data after each launch.
        scheduleReminderAlarm(this);
        scheduleAutoBackup(this);
        scheduleWidgetUpdate(this);
        refreshWidgets(this);
    }

    /**
     * Rebuilt whenever the options menu is invalidated. Stats shows only app note and hides the
     * fab. Reminders shows add with a clock icon and the sort order item, and hides search. Fuel,
     * papers and repairs show add and search with the tab's icon, which the fab mirrors. Any other
     * selected id leaves the menu's inflated defaults and the fab as it was.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        if (bottomNavigation.getSelectedItemId() == R.id.nav_stats) {
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_reminders_sort_order).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_app_note).setVisible(true);
            fab.setVisibility(View.GONE);
        } else if (bottomNavigation.getSelectedItemId() == R.id.nav_reminders) {
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setIcon(R.drawable.ic_access_time_white_24dp);
            toolbar.getMenu().findItem(R.id.action_search).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_reminders_sort_order).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_app_note).setVisible(false);
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_access_time_white_24dp);
        } else if (bottomNavigation.getSelectedItemId() == R.id.nav_fuel_stats) {
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setIcon(R.drawable.ic_add_white_24dp);
            toolbar.getMenu().findItem(R.id.action_search).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_reminders_sort_order).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_app_note).setVisible(false);
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_add_white_24dp);
        } else if (bottomNavigation.getSelectedItemId() == R.id.nav_papers) {
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setIcon(R.drawable.ic_attach_file_white_24dp);
            toolbar.getMenu().findItem(R.id.action_search).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_reminders_sort_order).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_app_note).setVisible(false);
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_attach_file_white_24dp);
        } else if (bottomNavigation.getSelectedItemId() == R.id.nav_repairs) {
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_add_from_main_menu).setIcon(R.drawable.ic_build_white_24dp);
            toolbar.getMenu().findItem(R.id.action_search).setVisible(true);
            toolbar.getMenu().findItem(R.id.action_reminders_sort_order).setVisible(false);
            toolbar.getMenu().findItem(R.id.action_app_note).setVisible(false);
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.ic_build_white_24dp);
        }
        // Both submit and every text change store the text and apply it at once, so the list
        // filters while typing. A new listener is attached each time the menu is rebuilt.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                searchQuery = query;
                applySearchQuery();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                searchQuery = newText;
                applySearchQuery();
                return true;
            }
        });
        // The hint is wrapped in an HTML font tag, so it renders in gray.
        searchView.setQueryHint(Html.fromHtml("<font color = #8F8F8F>" + getString(R.string.search_events_hint) + "</font>"));
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver that onCreate registered, before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeChangeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The add item behaves exactly like the fab.
        if (item.getItemId() == R.id.action_add_from_main_menu) {
            showReminderDetails(null);
            return true;
        } else if (item.getItemId() == R.id.action_garage) {
            Intent intent = new Intent(this, GarageActivity.class);
            TalnoRaUtil.clearSearch(this);
            activityLauncher.launch(intent);
            return true;
        } else if (item.getItemId() == R.id.action_app_note) {
            Intent intent = new Intent(this, AppNoteActivity.class);
            TalnoRaUtil.clearSearch(this);
            activityLauncher.launch(intent);
            return true;
        } else if (item.getItemId() == R.id.action_reminders_sort_order) {
            ContextThemeWrapper contextWrapper;
            // The popup is built on a light or dark themed context so it matches the current
            // theme.
            if (TalnoRaUtil.isLightTheme(this)) {
                contextWrapper =
                        new ContextThemeWrapper(this, R.style.PopupMenuStyleLight);
            } else {
                contextWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyleDark);
            }
            // The popup is anchored to the toolbar view that shows the sort order item.
            PopupMenu popupMenu = new PopupMenu(contextWrapper, findViewById(R.id.action_reminders_sort_order));
            popupMenu.getMenuInflater().inflate(R.menu.reminders_sort_order_menu, popupMenu.getMenu());

            // The chosen order is stored first. The reminders list and the current car's widgets
            // reload only when a ReminderListFragment is visible; the order is saved either way.
            // Any of the three order items returns true and any other item returns false.
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (menuItem.getItemId() == R.id.percent_sort_order) {
                    TalnoRaUtil.setRemindersSortOrder(this, "percent");
                    if (fragment instanceof ReminderListFragment && fragment.isVisible()) {
                        ((ReminderListFragment) fragment).loadData();
                        refreshWidgetsForCar(this, TalnoRaUtil.getCurrentCarId(this));
                        return true;
                    }
                } else if (menuItem.getItemId() == R.id.date_sort_order) {
                    TalnoRaUtil.setRemindersSortOrder(this, "date");
                    if (fragment instanceof ReminderListFragment && fragment.isVisible()) {
                        ((ReminderListFragment) fragment).loadData();
                        refreshWidgetsForCar(this, TalnoRaUtil.getCurrentCarId(this));
                        return true;
                    }
                } else if (menuItem.getItemId() == R.id.mileage_sort_order) {
                    TalnoRaUtil.setRemindersSortOrder(this, "mileage");
                    if (fragment instanceof ReminderListFragment && fragment.isVisible()) {
                        ((ReminderListFragment) fragment).loadData();
                        refreshWidgetsForCar(this, TalnoRaUtil.getCurrentCarId(this));
                        return true;
                    }
                } else {
                    return false;
                }
                return true;
            });
            // Checks the item matching the stored order before showing the popup. A stored value
            // other than the three names leaves no item checked.
            String sortOrder = TalnoRaUtil.getRemindersSortOrder(this);
            MenuItem menuItem = null;
            switch (sortOrder) {
                case "percent":
                    menuItem = popupMenu.getMenu().findItem(R.id.percent_sort_order);
                    break;
                case "date":
                    menuItem = popupMenu.getMenu().findItem(R.id.date_sort_order);
                    break;
                case "mileage":
                    menuItem = popupMenu.getMenu().findItem(R.id.mileage_sort_order);
                    break;
            }
            if (menuItem != null)
                menuItem.setChecked(true);
            popupMenu.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Handles only code 45, the notification permission request started from the onCreate
        // dialog. An empty result array means the request was interrupted. A denial shows an
        // explanation dialog whose OK button only dismisses it.
        if (requestCode == 45) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(R.string.enable_notifications_in_app_alert_title))
                            .setMessage(getString(R.string.enable_notifications_in_app_alert_description))
                            .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            {

                            })
                            .setIcon(R.drawable.ic_priority_high_alert_dialog_24dp).show();
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Acts on one-shot extras in the launch intent each time the activity resumes. Each branch
     * removes its extras afterwards, so returning from another screen does not repeat the
     * navigation. Each flag needs both hasExtra and a true value. At the end the checked car chip
     * is passed to requestChildFocus, which is skipped when no chip exists (one car or none).
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_NOTIFICATION") && (intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_NOTIFICATION", false))) {
                Log.i(TAG, "Received intent from notification");
                // A single reminder's notification carries this reminder. Without it, the else
                // branch treats the tap as covering every notification in the car group.
                CarReminder reminderFromNotification = intent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.FROM_NOTIFICATION_REMINDER");
                if (reminderFromNotification != null) {
                    TalnoRaDatabase dbHandler = new TalnoRaDatabase(this);
                    ArrayList<GarageCar> carList = dbHandler.queryGarageCars(null);
                    boolean found = false;
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                    // The loop keeps the id of the last matching notification, so notificationId
                    // is meaningful only when the count is exactly 1.
                    int numGroupNotifications = 0;
                    int notificationId = 0;
                    for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                        Notification notification = statusBarNotification.getNotification();
                        if (notification.getGroup() != null
                                && notification.getGroup().equals("com.torsavex.android.carapps.talnora.action.GROUP_CAR_NOTIFICATIONS")) {
                            numGroupNotifications++;
                            notificationId = statusBarNotification.getId();
                        }
                    }
                    if (numGroupNotifications == 1 && notificationId == 0)
                        notificationManager.cancel(0); // The only notification left in the group has id 0
                    // The reminder's car must still exist. If the car was deleted after the
                    // notification was posted, nothing opens.
                    for (GarageCar car : carList) {
                        if (car.getId() == reminderFromNotification.getCarId()) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // The tab switch and its transaction finish before the car changes, so
                        // refreshCurrentFragment and the dialog's mark-done act on the reminders
                        // fragment.
                        bottomNavigation.setSelectedItemId(R.id.nav_reminders);
                        getSupportFragmentManager().executePendingTransactions();
                        TalnoRaUtil.setCurrentCar(this, reminderFromNotification.getCarId());
                        refreshCarChips(this, chipGroup);
                        refreshCurrentFragment();
                        showReminderDialog(reminderFromNotification);
                    }
                } else {
                    // Cancels every notification in the car group. For each nonzero id it looks up
                    // the reminder's car, passing the id as a string, and a result of -1 means no
                    // match. With notifications 0, 12 and 37, cars are looked up for "12" and
                    // "37", and all three notifications are cancelled.
                    Set<Long> selectedCarsIds = new HashSet<>();
                    NotificationManager notificationManager = (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                    TalnoRaDatabase dbHandler = new TalnoRaDatabase(this);
                    for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                        if ("com.torsavex.android.carapps.talnora.action.GROUP_CAR_NOTIFICATIONS"
                                    .equals(statusBarNotification.getNotification().getGroup())) {
                            int notificationId = statusBarNotification.getId();
                            if (notificationId != 0) {
                                long selectedCarId = dbHandler.getReminderCarId(Integer.toString(notificationId));
                                if (selectedCarId != -1)
                                    selectedCarsIds.add(selectedCarId);
                            }
                            notificationManager.cancel(statusBarNotification.getId());
                        }
                    }
                    bottomNavigation.setSelectedItemId(R.id.nav_reminders);
                    getSupportFragmentManager().executePendingTransactions();
                    // The first id the iterator yields becomes current. HashSet order is not
                    // defined, so when notifications came from several cars, which car is chosen
                    // is not fixed.
                    if (!selectedCarsIds.isEmpty()) {
                        Iterator<Long> carIdsIter = selectedCarsIds.iterator();
                        long selectedCarId;
                        if (carIdsIter.hasNext())
                            selectedCarId = carIdsIter.next();
                        else
                            selectedCarId = 1L;
                        TalnoRaUtil.setCurrentCar(this, selectedCarId);
                        refreshCarChips(this, chipGroup);
                        refreshCurrentFragment();
                    }
                }
                // Removed so that the next resume, for example after returning from the add
                // screen, does not redo this navigation.
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_NOTIFICATION");
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.FROM_NOTIFICATION_REMINDER");
            } else if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_AUTOBACKUP_NOTIFICATION") && (intent.getBooleanExtra(
                    "com.torsavex.android.carapps.talnora.action.OPEN_FROM_AUTOBACKUP_NOTIFICATION", false))) {
                // Nothing to do for the backup notification beyond clearing its flag, so later
                // resumes skip this branch.
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_AUTOBACKUP_NOTIFICATION");
            } else if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_WIDGET") && (intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_WIDGET", false))) {
                // Ordinals default to 0 when absent. values()[...] throws
                // ArrayIndexOutOfBoundsException for an ordinal outside the enum's range.
                EventType eventInfoType = EventType.values()[intent.getIntExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", 0)];
                OperationType operationType = OperationType.values()[intent.getIntExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", 0)];
                // -1 marks a missing reminder id or car id. A missing reminder id makes the lookup
                // below find no reminder.
                long reminderId = intent.getLongExtra("com.torsavex.android.carapps.talnora.action.FROM_REMINDER", -1L);
                long reminderCar = intent.getLongExtra("com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO", -1L);
                CarReminder reminder;
                TalnoRaDatabase dbHandler = new TalnoRaDatabase(this);
                // Loaded before the operation type is checked. For a mileage update from the
                // widget it is replaced below by a new unsaved reminder.
                reminder = dbHandler.getReminderById(reminderId);
                if (operationType == OperationType.ADD_OPERATION) {
                    CarInfo selectedCarInfo;
                    // Builds an unsaved reminder, with id -1, for the current car using the
                    // mileage actualization key and title. The add screen receives it through
                    // showReminderDetails below.
                    if (eventInfoType == EventType.MILEAGE_ACTUALIZATION_FROM_WIDGET) {
                        selectedCarInfo = new CarInfo("service_mileage_actualization", this);
                        reminder = new CarReminder(-1L,
                                                   TalnoRaUtil.getCurrentCarId(this),
                                                   selectedCarInfo.getKey(),
                                                   getString(selectedCarInfo.getTitleRes()),
                                                   -1L,
                                                   -1,
                                                   "",
                                                   -1L,
                                                   -1L, -1, null);
                    }
                    // FUEL falls back to repairs when fuel stats are disabled. The mileage update
                    // also opens on repairs.
                    switch (eventInfoType) {
                        case FUEL:
                            if (TalnoRaUtil.isFuelStatsEnabled(this))
                                bottomNavigation.setSelectedItemId(R.id.nav_fuel_stats);
                            else
                                bottomNavigation.setSelectedItemId(R.id.nav_repairs);
                            break;
                        case REPAIRS:
                        case REPAIRS_FROM_WIDGET:
                            bottomNavigation.setSelectedItemId(R.id.nav_repairs);
                            break;
                        case PAPERS:
                            bottomNavigation.setSelectedItemId(R.id.nav_papers);
                            break;
                        case REMINDERS:
                            bottomNavigation.setSelectedItemId(R.id.nav_reminders);
                            break;
                        case MILEAGE_ACTUALIZATION_FROM_WIDGET:
                            bottomNavigation.setSelectedItemId(R.id.nav_repairs);
                            break;
                    }
                    getSupportFragmentManager().executePendingTransactions();
                    // Only a car that was given and still exists is made current, with chips and
                    // fragment rebuilt. The add screen then opens for every type except
                    // REPAIRS_FROM_WIDGET and FUEL without fuel stats, which only land on their
                    // tab.
                    if (reminderCar != -1 && dbHandler.carExists(reminderCar)) {
                        TalnoRaUtil.setCurrentCar(this, reminderCar);
                        refreshCarChips(this, chipGroup);
                        refreshCurrentFragment();
                        if (!(eventInfoType == EventType.REPAIRS_FROM_WIDGET
                                      || (eventInfoType == EventType.FUEL && !TalnoRaUtil.isFuelStatsEnabled(
                                this)))) {
                            showReminderDetails(reminder);
                        }
                    }
                } else {
                    // Non-add operation: the reminder opens for editing on the reminders tab, but
                    // only when it was found by id and its car still exists.
                    if (reminder != null) {
                        bottomNavigation.setSelectedItemId(R.id.nav_reminders);
                        getSupportFragmentManager().executePendingTransactions();
                        if (reminderCar != -1 && dbHandler.carExists(reminderCar)) {
                            TalnoRaUtil.setCurrentCar(this, reminderCar);
                            refreshCarChips(this, chipGroup);
                            refreshCurrentFragment();
                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragment instanceof ReminderListFragment)
                                ((ReminderListFragment) fragment).getAdapter().editReminder(reminder);
                        }
                    }
                }
                // All widget extras are cleared, so a later resume does not reopen the same
                // screen.
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_WIDGET");
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE");
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE");
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.FROM_REMINDER");
                intent.removeExtra("com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO");
            }
        }
        // NO_ID means no chip is checked, which happens when the row was rebuilt with one car or
        // none.
        int checkedChipId = chipGroup.getCheckedChipId();
        if (checkedChipId != View.NO_ID) {
            Chip checkedChip = chipGroup.findViewById(checkedChipId);
            if (checkedChip != null)
                chipGroup.requestChildFocus(checkedChip, checkedChip);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
         // The fragment manager's state is saved here; onCreate relies on it when
         // savedInstanceState is not null.
         super.onSaveInstanceState(outState);
    }

    public FloatingActionButton getFab()
    {
        return fab;
    }

    public AppBarLayout getAppBar()
    {
        return appBar;
    }

    /**
     * Callers that launch through this launcher get refresh results handled by the callback
     * registered in onCreate.
     */
    public ActivityResultLauncher<Intent> getActivityLauncher()
    {
        return activityLauncher;
    }

    /**
     * null until the search view first reports text; after that an empty string means the search
     * box is empty.
     */
    public String getSearchQuery()
    {
        return searchQuery;
    }

    public MaterialToolbar getToolbar()
    {
        return toolbar;
    }
}
