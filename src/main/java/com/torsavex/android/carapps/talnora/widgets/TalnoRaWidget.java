/*
 * Builds and refreshes the home-screen widgets. updateWidget finds the car stored for a widget id,
 * or falls back to the first garage car and saves that choice. It then points the list at
 * TalnoRaRemoteViewsService and wires each button to a PendingIntent that opens MainActivity with
 * extras for event type, operation and car id. onUpdate runs updateWidget for each id and then
 * asks the list to reload. onDeleted drops the stored configuration of each removed widget.
 */
package com.torsavex.android.carapps.talnora.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.GarageCar;

import java.util.ArrayList;

import common.EventType;
import common.OperationType;
import constants.IdRes;
import constants.LayoutIds;

import app.data.TalnoRaDatabase;

import app.talnora.util.TalnoRaUtil;

public class TalnoRaWidget extends AppWidgetProvider {
    public static PendingIntent createPendingIntent(Context context, EventType eventType,
                                                    OperationType operationType, int appWidgetId,
                                                    long carId, boolean useTemplate) {
        Intent intent = new Intent(context, MainActivity.class);
        // By default the intent is immutable; only the list template below switches to mutable.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(appWidgetId + "." + carId + "." + eventType.ordinal() + "." + operationType.ordinal());
        intent.putExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_WIDGET", true);
        intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", eventType.ordinal());
        intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", operationType.ordinal());
        intent.putExtra("com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO", carId);
        if (useTemplate) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's URI form, extras included, into its data makes the widget id
            // part of the intent's identity, so each widget gets its own template.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // list items fill in this template, so it has to stay mutable
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.WIDGET);

        Intent appIntent = new Intent(context, TalnoRaRemoteViewsService.class);
        TalnoRaDatabase dbHelper = new TalnoRaDatabase(context);
        // If the stored car no longer exists and the garage has cars, the first car is used and
        // saved for this widget. With an empty garage, carId keeps its stored value and is used as
        // is below.
        long carId = dbHelper.getWidgetCarId(appWidgetId);
        if (!dbHelper.carExists(carId)) {
            ArrayList<GarageCar> garageCars = dbHelper.queryGarageCars(null);
            if (!garageCars.isEmpty()) {
                carId = garageCars.get(0).getDbId();
                dbHelper.saveWidget(appWidgetId, carId);
            }
        }
        String carName = dbHelper.getCarNameById(carId);
        // The system binds one list factory for each distinct intent. The unique action and the
        // data URI give each widget its own factory, bound to its own car.
        appIntent.setAction(appWidgetId + "." + carId);
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        appIntent.setData(Uri.parse(appIntent.toUri(Intent.URI_INTENT_SCHEME)));

        views.setRemoteAdapter(IdRes.LIST_VIEW, appIntent);
        // The empty view shows when the factory returns no rows.
        views.setEmptyView(IdRes.LIST_VIEW, IdRes.EMPTY_VIEW);

        views.setOnClickPendingIntent(IdRes.ADD_BUTTON, createPendingIntent(context, EventType.MILEAGE_ACTUALIZATION_FROM_WIDGET, OperationType.ADD_OPERATION, appWidgetId, carId, false));
        views.setOnClickPendingIntent(IdRes.FUEL_BUTTON, createPendingIntent(context, EventType.FUEL, OperationType.ADD_OPERATION, appWidgetId, carId, false));
        views.setOnClickPendingIntent(IdRes.REPAIRS_BUTTON, createPendingIntent(context, EventType.REPAIRS, OperationType.ADD_OPERATION, appWidgetId, carId, false));
        views.setOnClickPendingIntent(IdRes.PAPERS_BUTTON, createPendingIntent(context, EventType.PAPERS, OperationType.ADD_OPERATION, appWidgetId, carId, false));
        views.setOnClickPendingIntent(IdRes.REMINDERS_BUTTON, createPendingIntent(context, EventType.REMINDERS, OperationType.ADD_OPERATION, appWidgetId, carId, false));

        // Clicks on list rows fill their own extras into this reminder-edit template instead of
        // each row carrying a full PendingIntent.
        views.setPendingIntentTemplate(IdRes.LIST_VIEW, createPendingIntent(context, EventType.REMINDERS, OperationType.EDIT_OPERATION, appWidgetId, carId, true));
        views.setOnClickPendingIntent(IdRes.CAR_TITLE, createPendingIntent(context, EventType.REPAIRS_FROM_WIDGET, OperationType.ADD_OPERATION, appWidgetId, carId, false));

        // With an empty car name, the title view is hidden rather than left blank.
        if (carName.isEmpty()) {
            views.setViewVisibility(IdRes.CAR_TITLE, View.GONE);
        } else {
            views.setViewVisibility(IdRes.CAR_TITLE, View.VISIBLE);
            views.setTextViewText(IdRes.CAR_TITLE, carName);
        }
        // The fuel button is shown only while fuel stats are enabled in the app's settings.
        if (TalnoRaUtil.isFuelStatsEnabled(context)) {
            views.setViewVisibility(IdRes.FUEL_BUTTON, View.VISIBLE);
        } else {
            views.setViewVisibility(IdRes.FUEL_BUTTON, View.GONE);
        }

        // updateAppWidget replaces the widget's layout but does not by itself reload the list's
        // data.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        TalnoRaDatabase dbHelper = new TalnoRaDatabase(context);
        for (int appWidgetId : appWidgetIds) {
            // Removes the configuration row for each deleted widget id.
            dbHelper.deleteWidgetConfig(appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
            // After the layout is replaced, this makes the list factory refetch its rows, so the
            // list reflects current reminders.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, IdRes.LIST_VIEW);
        }
    }
}
