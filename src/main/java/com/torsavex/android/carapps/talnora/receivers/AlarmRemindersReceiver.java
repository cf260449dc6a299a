/*
 * Loads every reminder and every garage car from the database and hands them to
 * ReminderNotifier.checkAll, together with today's and yesterday's midnight timestamps in UTC.
 * onReceive runs this for any broadcast it gets. sendReminderNotifications is static, so other
 * code can trigger the same check without a broadcast.
 */
package com.torsavex.android.carapps.talnora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.data.TalnoRaDatabase;

import app.export.ReminderNotifier;

public class AlarmRemindersReceiver extends BroadcastReceiver {
    public static final String TAG = AlarmRemindersReceiver.class.getSimpleName();


    public static void sendReminderNotifications(Context context) {
        TalnoRaDatabase dbHelper = new TalnoRaDatabase(context);

        ArrayList<CarReminder> reminders = dbHelper.queryReminders(-1L);
        // This is today's date at UTC midnight. The calendar below builds the day before in the
        // same zone, so both values are aligned to UTC midnights.
        long todayDate = MaterialDatePicker.todayInUtcMilliseconds();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The calendar is already at today's UTC midnight, so this steps back one whole day. On
        // the 1st of a month it rolls over to the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        long yesterdayDate = calendar.getTimeInMillis();

        ReminderNotifier remindersNotifier = new ReminderNotifier(context, dbHelper.queryGarageCars(null),
                reminders, todayDate, yesterdayDate);

        remindersNotifier.checkAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received notifications process broadcast");

        sendReminderNotifications(context);
    }
}
