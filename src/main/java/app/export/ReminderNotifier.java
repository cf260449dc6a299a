/*
 * Decides, for each reminder of the given cars, whether a due-date or remaining-distance
 * notification is due, and posts it together with a group summary. checkAll reads each car's unit
 * and last mileage, then runs the date check and the mileage check on every reminder. Both checks
 * build a message and pass it to postReminder. postReminder drops a reminder notified fewer than
 * five days earlier; otherwise it saves currentTime as notifiedAt and shows the notification.
 * Static helpers create the two notification channels on API 26 and up, build an ongoing
 * notification on the background channel, and post an auto-backup notice.
 */
package app.export;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;
import app.garage.ServiceNames;
import app.garage.VehicleUnits;
import app.talnora.model.CarInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GarageCar;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.DrawableIds;
import app.common.StringRes;

/**
 * Checks with the in memory reminders if a notification post needs to be made.
 */
public class ReminderNotifier {
    /**
     * Reminders checked by checkAll. postReminder updates their notifiedAt in place before writing
     * each one to the database.
     */
    private ArrayList<CarReminder> reminders;
    /**
     * Serves as "now" for the day counts in the date and throttle checks, and is stored as
     * notifiedAt.
     */
    private final long currentTime;
    /**
     * Passed to getLastMileageOnDay, so the mileage check compares against the last mileage
     * recorded on this reference day.
     */
    private final long referenceTime;
    private final Context context;
    private ArrayList<GarageCar> cars;
    /**
     * Off/on durations in milliseconds: no delay, vibrate 300, pause 500, vibrate 300. Used by the
     * reminders channel and, below Oreo, by each reminder notification.
     */
    private static final long[] vibrationPattern  = new long[] { 0, 300, 500, 300 };

    public ReminderNotifier(Context context, ArrayList<GarageCar> cars, ArrayList<CarReminder> reminders,
                            long currentTime, long referenceTime) {
        this.reminders = reminders;
        this.currentTime = currentTime;
        this.referenceTime = referenceTime;
        this.context = context;
        this.cars = cars;
    }

    /**
     * Creates and build a notification.
     */
    public static Notification buildNotification(Context context, String title,
                                                 String actionTitle, PendingIntent cancelIntent,
                                                 int priority) {
        // This channel id must match the background channel created in createChannels; on API 26
        // and up a notification on a channel that does not exist is not shown. setOngoing keeps
        // the notification from being swiped away, and the single action fires cancelIntent.
        return new NotificationCompat.Builder(context, "com.torsavex.android.carapps.talnora.action.NOTIFICATION_BACKGROUND_CHANNEL_ID")
                .setContentTitle(title)
                .setTicker(title)
                .setSmallIcon(DrawableIds.notificationSmallIcon)
                .setPriority(priority)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, actionTitle, cancelIntent)
                .build();
    }

    /**
     * Creates one channel per call. Callers choose the reminders channel, which vibrates at
     * default importance, or the background channel, which is silent at low importance.
     */
    public static void createChannels(Context context, final boolean remindersChannel) {
        // NotificationChannel exists only from API 26, so older versions skip this; there,
        // vibration and sound are set on each notification in showReminderNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            String name, description;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (remindersChannel) {
                name = context.getString(StringRes.remindersChannelName);
                description = context.getString(StringRes.remindersChannelDescription);
                channel = NotificationChannelFactory.create(
                        "com.torsavex.android.carapps.talnora.action.NOTIFICATION_REMINDERS_CHANNEL_ID", name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Only the reminders channel gets the vibration pattern; once a channel exists,
                // the platform keeps the user's own settings for it.
                channel.setVibrationPattern(vibrationPattern);

            } else {
                name = context.getString(StringRes.backgroundChannelName);
                description = context.getString(StringRes.backgroundChannelDescription);
                channel = NotificationChannelFactory.create(
                        "com.torsavex.android.carapps.talnora.action.NOTIFICATION_BACKGROUND_CHANNEL_ID", name,
                        NotificationManager.IMPORTANCE_LOW);
            }

            channel.setDescription(description);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The map holds only cars from the cars list, so a reminder for any other car falls back to
     * the default unit.
     */
    private String getCarUnitOrDefault(HashMap<Long, String> map, final long key) {
        if (map.containsKey(key))
            return map.get(key);
        else
            return VehicleUnits.getDefaultUnit(context);
    }

    /**
     * Linear search over cars. An unknown car id yields "", which leaves the car name in the
     * reminder title empty.
     */
    private String findCarName(final long dbId) {
        for (GarageCar car : cars) {
            if (car.getDbId() == dbId)
                return car.getName();
        }
        return "";
    }

    /**
     * Get difference in days (cropped) between two dates
     * @param later later date
     * @param earlier earlier date
     * @return difference in days
     */
    public static int daysBetween(final long later, final long earlier) {
        // Divides as double, then casts, which truncates toward zero. 36 hours gives 1.5, so 1;
        // minus 36 hours gives -1.5, so -1; anything within 24 hours either way gives 0.
        return (int) ((later - earlier) / (1000.0 * 60 * 60 * 24));
    }

    private String getReminderTitle(CarReminder reminder) {
        // The car name fills the format string, then a space and the reminder's own name follow.
        return context.getString(StringRes.reminderTitleFormat, findCarName(reminder.getCarId()))
                + " " + reminder.getName();
    }

    private void checkDateReminder(final CarReminder reminder) {
        // -1 means the reminder has no due date, so only the mileage check applies to it.
        if (reminder.getStartDate() == -1)
            return;

        String message = "";
        // Whole days from now until the due date. Only exactly 30, 14, 1 and 0 produce a message,
        // so a run on any other day posts nothing for this check.
        int days = daysBetween(reminder.getStartDate(), currentTime);
        if (days == 30 || days == 14) {
            // Known service types get the service wording; all others get the generic reminder
            // wording. The same split recurs in every branch below.
            if (ServiceNames.isKnownService(reminder.getServiceType())) {
                message = context.getString(StringRes.serviceDueInDays, days);
            } else {
                message = context.getString(StringRes.reminderDueInDays, days);
            }
        }

        else if (days == 1) {
            if (ServiceNames.isKnownService(reminder.getServiceType())) {
                message = context.getString(StringRes.serviceDueTomorrow);
            } else {
                message = context.getString(StringRes.reminderDueTomorrow);
            }
        }

        // A day count can match only one of these conditions, so using a separate if here does not
        // change the result. A value of 0 covers a due date up to a day before or after
        // currentTime.
        if (days == 0) {
            if (ServiceNames.isKnownService(reminder.getServiceType())) {
                message = context.getString(StringRes.serviceDueToday);
            } else {
                message = context.getString(StringRes.reminderDueToday);
            }
        }

        // An empty message means no threshold matched. postReminder may still skip a matching
        // message because of its five-day throttle.
        if (!message.isEmpty()) {
            postReminder(reminder, message + "\n" + reminder.getTitle2(),
                         getReminderTitle(reminder));
        }
    }

    private void checkMileageReminder(final HashMap<Long, Integer> mileages,
                                      final HashMap<Long, String> carUnits,
                                      final CarReminder reminder) {
        String message = "";
        int mileageInScope = -1;
        // A reminder whose car has no mileage entry stays at -1 and is skipped.
        if (mileages.containsKey(reminder.getCarId()))
            mileageInScope = mileages.get(reminder.getCarId());
        int distance;

        if (mileageInScope != -1 && reminder.getMileage() != -1) {
            // Remaining distance until the reminder's target mileage; it is negative once the
            // target has been passed.
            distance = reminder.getMileage() - mileageInScope;

            //We will show a different notification message depending on the remaining distance
            int farLimit, midLimit, nearLimit;
            String carUnit = getCarUnitOrDefault(carUnits, reminder.getCarId());
            String carUnitName = VehicleUnits.getShortUnitName(context, carUnit);
            // Thresholds are chosen by the car's unit string: 100/30/10 for "mh", 2000/500/200 for
            // "miles", and 3000/1000/500 for any other unit.
            if (carUnit.equals("mh")) {
                farLimit = 100;
                midLimit = 30;
                nearLimit = 10;
            } else if (carUnit.equals("miles")){
                farLimit = 2000;
                midLimit = 500;
                nearLimit = 200;
            } else {
                farLimit = 3000;
                midLimit = 1000;
                nearLimit = 500;
            }

            // A distance above farLimit, or a negative one (already overdue), produces no message.
            if (distance <= farLimit && distance >= midLimit) {
                if (ServiceNames.isKnownService(reminder.getServiceType())) {
                    message = context.getString(StringRes.serviceDueInDistance, farLimit, carUnitName);
                } else {
                    message = context.getString(StringRes.reminderDueInDistance, farLimit, carUnitName);
                }
            } else if (distance < midLimit && distance >= nearLimit) {
                if (ServiceNames.isKnownService(reminder.getServiceType())) {
                    message = context.getString(StringRes.serviceDueInDistance, midLimit, carUnitName);
                } else {
                    message = context.getString(StringRes.reminderDueInDistance, midLimit, carUnitName);
                }
            } else if (distance < nearLimit && distance >= 0)
            {
                if (ServiceNames.isKnownService(reminder.getServiceType())) {
                    message = context.getString(StringRes.serviceDueInDistance, nearLimit, carUnitName);
                } else {
                    message = context.getString(StringRes.reminderDueInDistance, nearLimit, carUnitName);
                }
            }

            // While the distance stays in a band, every run produces a message again; only
            // postReminder's five-day gap limits how often it is posted.
            if (!message.isEmpty()) {
                postReminder(reminder, message + "\n" + reminder.getTitle2(),
                             getReminderTitle(reminder));
            }
        }
    }

    public static void showAutobackupNotification(Context context) {
        final long currentTime = System.currentTimeMillis();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_AUTOBACKUP_NOTIFICATION", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Intents that differ only in extras resolve to the same PendingIntent. A unique action
        // per call keeps each notification's PendingIntent separate, even with request code 0 and
        // FLAG_UPDATE_CURRENT.
        intent.setAction(String.valueOf(currentTime));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT |
                                                                        PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "com.torsavex.android.carapps.talnora.action.NOTIFICATION_BACKGROUND_CHANNEL_ID")
                .setSmallIcon(DrawableIds.notificationSmallIcon)
                .setContentTitle(context.getString(StringRes.autobackupNotificationTitle))
                .setContentText(context.getString(StringRes.autobackupNotificationText))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        context.getString(StringRes.autobackupNotificationText)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The cast keeps the low 32 bits of the time, so successive auto-backup notices normally
        // get different ids and stack instead of replacing each other.
        notificationManager.notify((int) currentTime, builder.build());
    }

    private void showReminderNotification(int logoResourceId, String title, String message,
                                          final CarReminder reminder) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_NOTIFICATION", true);
        // The reminder travels with the intent so that MainActivity can see which reminder was
        // tapped.
        intent.putExtra("com.torsavex.android.carapps.talnora.action.FROM_NOTIFICATION_REMINDER", reminder);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Using the reminder's id as the action gives each reminder its own PendingIntent, so one
        // reminder's extras do not overwrite another's.
        intent.setAction(String.valueOf(reminder.getDbId()));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT |
                                                                        PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "com.torsavex.android.carapps.talnora.action.NOTIFICATION_REMINDERS_CHANNEL_ID")
                .setSmallIcon(DrawableIds.notificationSmallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("reminder")
                .setGroup("com.torsavex.android.carapps.talnora.action.GROUP_CAR_NOTIFICATIONS")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Without channels, vibration and sound come from preferences, and both default to on when
        // the setting is absent.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref.getBoolean("vibration_setting_pre_oreo", true))
                builder.setVibrate(vibrationPattern);
            else
                builder.setVibrate(new long[] {0});

            if (sharedPref.getBoolean("sound_setting_pre_oreo", true)) {
                builder.setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else {
                builder.setSound(null);
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Bitmap summaryIcon = BitmapFactory.decodeResource(context.getResources(),
                                                           DrawableIds.notificationLargeIcon);

        //Create the group summary notification of the reminders
        Intent summaryIntent = new Intent(context, MainActivity.class);
        summaryIntent.putExtra("com.torsavex.android.carapps.talnora.action.OPEN_FROM_NOTIFICATION", true);
        summaryIntent.putExtra("com.torsavex.android.carapps.talnora.action.FROM_NOTIFICATION_REMINDER",
                               (Parcelable) null);
        summaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A fixed action of "0" and a null reminder extra make the tap on the summary open the
        // activity without a specific reminder.
        summaryIntent.setAction(String.valueOf(0));

        PendingIntent summaryPendingIntent = PendingIntent.getActivity(
                context, 0, summaryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String summaryTitle = context.getString(StringRes.remindersChannelDescription);
        Notification summaryNotification = new NotificationCompat.Builder(
                context, "com.torsavex.android.carapps.talnora.action.NOTIFICATION_REMINDERS_CHANNEL_ID")
                .setSmallIcon(DrawableIds.notificationSmallIcon)
                .setLargeIcon(summaryIcon)
                .setContentTitle(summaryTitle)
                .setContentText(summaryTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(summaryTitle))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("reminder")
                .setGroup("com.torsavex.android.carapps.talnora.action.GROUP_CAR_NOTIFICATIONS")
                .setContentIntent(summaryPendingIntent)
                .setGroupSummary(true)
                .setAutoCancel(false)
                .build();


        // Only general service and paper reminders with an image path load that image as the large
        // icon. The load is asynchronous, so posting happens in the callbacks after this method
        // has returned.
        if ((reminder.getServiceType().equals("service_general") ||
                reminder.getServiceType().equals("paper_general")) &&
                reminder.getImagePath() != null) {
            Glide.with(context).asBitmap()
                .load(TalnoRaUtil.getFileUriString(context, reminder.getImagePath()))
                .into(new CustomTarget<Bitmap>() {
                    // Nothing to release: the bitmap has already been passed to the builder.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                    @Override
                    public void onResourceReady(Bitmap resource,
                                  Transition<? super Bitmap> transition) {
                        builder.setLargeIcon(resource);
                        if (TalnoRaUtil.hasNotificationPermission(context)) {
                            // The reminder's id, cast to int, is the notification id, so posting
                            // the same reminder again replaces its earlier notification instead of
                            // adding one.
                            notificationManager.notify((int) reminder.getDbId(), builder.build());
                            notificationManager.notify(0, summaryNotification);
                        }
                    }
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // If the image cannot be loaded, the icon for the service type is used, as
                        // in the branch without an image.
                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                                                                   logoResourceId);
                        builder.setLargeIcon(icon);

                        if (TalnoRaUtil.hasNotificationPermission(context)) {
                            notificationManager.notify((int) reminder.getDbId(), builder.build());
                            notificationManager.notify(0, summaryNotification);
                        }
                    }
                });
            } else {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), logoResourceId);
            builder.setLargeIcon(icon);

            // Every posting path checks the notification permission first. Without it, nothing is
            // posted, though notifiedAt has already been saved.
            if (TalnoRaUtil.hasNotificationPermission(context)) {
                notificationManager.notify((int) reminder.getDbId(), builder.build());
                notificationManager.notify(0, summaryNotification);
            }
        }
    }

    private void postReminder(final CarReminder reminder,
                              final String message,
                              final String title) {
        final long notifiedAt = reminder.getNotifiedAt();

        //Don't add the same notification again if just posted
        if (notifiedAt != -1) {
            // Example: notified 3 days ago gives 3, which is below 5, so return. At 5 or more days
            // the reminder is posted again.
            if (daysBetween(currentTime, notifiedAt) < 5)
                return;
        }

        // Maps the service type to the icon resource that showReminderNotification uses as the
        // fallback large icon.
        final CarInfo carInfo = new CarInfo(reminder.getServiceType(), context);
        // notifiedAt is updated in memory and written to the database before the notification is
        // shown. This also makes any later check of the same reminder in this run see a gap of 0
        // days and skip.
        reminder.setNotifiedAt(currentTime);
        TalnoRaDatabase db = new TalnoRaDatabase(context);
        db.updateReminder(reminder.getDbId(), reminder);

        showReminderNotification(carInfo.getIconRes(), title, message, reminder);
    }

    /**
     * Checks all reminders for due dates and mileages and posts the needed notifications.
     */
    public void checkAll() {
        // Both maps are filled once per run, with one mileage query per car, and shared by every
        // reminder's mileage check.
        HashMap<Long, String> carUnits = new HashMap<>();
        HashMap<Long, Integer> mileages = new HashMap<>();
        TalnoRaDatabase db = new TalnoRaDatabase(context);

        for (GarageCar car : cars) {
            carUnits.put(car.getDbId(), car.getVehicleUnitsOrDefault(context));
            mileages.put(car.getDbId(), db.getLastMileageOnDay(referenceTime, car.getDbId()));
        }

        // The date check runs first. Because both checks share notifiedAt, a reminder posted by
        // the date check is not posted again by the mileage check in the same run.
        for (CarReminder reminder : reminders) {
            checkDateReminder(reminder);
            checkMileageReminder(mileages, carUnits, reminder);
        }
    }
}
