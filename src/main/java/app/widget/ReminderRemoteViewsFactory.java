/*
 * Supplies the rows of an app widget's reminder list. On create and on every data change it loads
 * and sorts the reminders of the car linked to the widget's ID. Each row is then built as
 * RemoteViews with an icon, mileage, date, category, a progress bar and a click fill-in intent.
 * The cached list and current mileage are shared between loading and row building, so the row
 * methods rely on onCreate having run first.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.talnora.adapters.ReminderAdapter;
import app.talnora.screens.ReminderListFragment;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;

import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import app.talnora.res.IdRes;
import app.talnora.res.LayoutIds;

import app.talnora.model.CarInfo;

/**
 * Remote view factory for populating the list view of the app widget.
 */
public class ReminderRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	/**
	 * Read from the launching intent; it is INVALID_APPWIDGET_ID when the extra is missing.
	 */
	private int appWidgetId;
	private ArrayList<CarReminder> reminders;
	/**
	 * The linked car's mileage for today, or -1 when no car is linked; it feeds the mileage and
	 * overall progress calculations.
	 */
	private int currentMileage;

	public ReminderRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		loadReminders();
	}

	@Override
	public void onDataSetChanged() {
		loadReminders();
	}

	private void loadReminders() {
		// A new database helper is made on each reload, and the row methods read only the cached
		// list, not the database.
		TalnoRaDatabase database = new TalnoRaDatabase(context);
		long carId = database.getWidgetCarId(appWidgetId);
		// A widget with no linked car (-1), or whose car no longer exists, shows an empty list and
		// uses a current mileage of -1.
		if (carId != -1 && database.carExists(carId)) {
			reminders = database.queryReminders(carId);
			currentMileage = database.getMileageOnDay(MaterialDatePicker.todayInUtcMilliseconds(), true, carId);
		} else {
			reminders = new ArrayList<>();
			currentMileage = -1;
		}
		// Sorting runs after every load, including the empty-list case, so positions and item IDs
		// follow the sorted order.
		ReminderListFragment.sortReminders(context, reminders, currentMileage);
	}

	@Override
	public void onDestroy() {}

	@Override
	public int getCount() {
		return reminders.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		CarReminder reminder = reminders.get(position);
		RemoteViews view = new RemoteViews(context.getPackageName(), LayoutIds.widgetReminderItem);
		CarInfo carInfo = new CarInfo(reminder.getTitle(), context);

		String imagePath = reminder.getImagePath();
		// A null or empty path falls back to the icon resource that CarInfo derives from the
		// reminder's title.
		if (imagePath == null || imagePath.isEmpty()) {
			view.setImageViewResource(IdRes.reminderIcon, carInfo.getIconRes());
		} else {
			Bitmap b = BitmapFactory.decodeFile(TalnoRaUtil.getFilePath(context, imagePath));
			// decodeFile returns null when the file can't be read or decoded, so the default icon
			// is used in that case as well.
			if (b != null) {
				view.setImageViewBitmap(IdRes.reminderIcon, b);
			} else {
				view.setImageViewResource(IdRes.reminderIcon, carInfo.getIconRes());
			}
		}

		String mileageStr = reminder.formatMileage(context, true);
		// An empty mileage string hides the view entirely instead of leaving a blank line.
		if (mileageStr.isEmpty()) {
			view.setViewVisibility(IdRes.reminderMileage, View.GONE);
		} else {
			view.setViewVisibility(IdRes.reminderMileage, View.VISIBLE);
			view.setTextViewText(IdRes.reminderMileage, mileageStr);
			int mileageProgress = ReminderAdapter.getMileageProgress(reminder, currentMileage);
			// The text color follows the mileage progress, which getProgressColor maps to a color
			// resource.
			int color = context.getResources().getColor(ReminderAdapter.getProgressColor(context, mileageProgress), null);
			view.setTextColor(IdRes.reminderMileage, color);
		}
		// A start date of -1 marks a reminder without a date, and the date row is hidden then.
		if (reminder.getStartDate() != -1) {
			view.setViewVisibility(IdRes.reminderDate, View.VISIBLE);
			view.setTextViewText(IdRes.reminderDate, reminder.formatStartDate(context));
			int startDateProgress = ReminderAdapter.getDistanceProgress(reminder);
			int color = context.getResources().getColor(ReminderAdapter.getProgressColor(context, startDateProgress), null);
			view.setTextColor(IdRes.reminderDate, color);
		} else {
			view.setViewVisibility(IdRes.reminderDate, View.GONE);
		}

		view.setTextViewText(IdRes.reminderCategory, reminder.getCategory());
		int progress = ReminderAdapter.getOverallProgress(reminder, currentMileage);
		// The maximum is 100, so progress is read as a percentage, matching the percent label set
		// below.
		view.setProgressBar(IdRes.reminderProgress, 100, progress, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			view.setColorStateList(IdRes.reminderProgress, "setProgressTintList", ColorStateList.valueOf(context.getResources().getColor(ReminderAdapter.getProgressColor(context, progress), null)));
		} else {
			// Older versions have no public API for the tint, so it is set through reflection.
			Method method = null;
			try {
				method = RemoteViews.class.getMethod("setProgressTintList", int.class, ColorStateList.class);
			} catch (SecurityException | NoSuchMethodException e) {
				e.printStackTrace();
			}
			// If the lookup failed, the bar keeps its layout's default tint, while the percent
			// label is still colored.
			if (method != null) {
				try {
					method.invoke(view, IdRes.reminderProgress, ColorStateList.valueOf(context.getResources().getColor(ReminderAdapter.getProgressColor(context, progress), null)));
				} catch (IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		view.setTextViewText(IdRes.reminderProgressPercent, progress + "%");
		view.setTextColor(IdRes.reminderProgressPercent, context.getResources().getColor(ReminderAdapter.getProgressColor(context, progress), null));

		Bundle extras = new Bundle();
		// The reminder's database ID travels as an extra that is merged into the collection's
		// pending intent template when the row is clicked.
		extras.putLong("com.torsavex.android.carapps.talnora.action.FROM_REMINDER", reminder.getDbId());
		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);
		view.setOnClickFillInIntent(IdRes.reminderItem, fillInIntent);

		return view;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Database IDs serve as item IDs, and hasStableIds below reports them as stable.
		return reminders.get(position).getDbId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
