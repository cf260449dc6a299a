/*
 * Gives the widget's list its rows through a ReminderRemoteViewsFactory built from the application
 * context and the binding intent.
 */
package com.torsavex.android.carapps.talnora.widgets;

import app.widget.ReminderRemoteViewsFactory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TalnoRaRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ReminderRemoteViewsFactory(getApplicationContext(), intent);
    }
}
