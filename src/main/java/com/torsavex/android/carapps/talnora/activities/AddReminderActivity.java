/*
 * Runs the screen that creates or edits a car reminder due at a mileage, a date, or both. onCreate
 * reads the add-or-edit mode from the intent and fills the form either from the reminder passed in
 * or from defaults: catalog intervals for the selected service type, plus a start mileage and date
 * taken from the intent or from today. Focus listeners keep due mileage and mileage interval in
 * step, and months interval and due date in step, each measured from a base value. In edit mode
 * the base is the reminder's own base mileage and date; in add mode it is the current mileage and
 * defaultDateMillis. Saving builds a CarReminder and returns it in the activity result, after
 * first moving focus to the root so pending listener updates land. The reminder and
 * defaultDateMillis survive recreation through the saved instance state.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import core.DialogResourceIds;
import core.ViewIds;
import core.LayoutIds;
import common.OperationType;
import common.EventType;
import core.StringIds;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import app.model.ServiceEntry;
import app.talnora.model.CarInfo;
import app.data.TalnoRaDatabase;
import app.garage.VehicleUnits;
import app.garage.ServiceCatalog;
import app.talnora.screens.CarInfoSheet;
import app.talnora.util.TalnoRaUtil;

/** Activity to add or edit a reminder. */
public class AddReminderActivity extends BaseTalnoRaActivity {
  /**
   * View references bound in onCreate after setContentView; the focus listeners and interval
   * helpers read them, and onCreate attaches the listeners and calls loadDefaultIntervals only
   * after they are set.
   */
  private TextInputEditText currentMileageInput;
  private TextInputLayout currentMileageLayout;
  private TextInputEditText mileageIntervalInput;
  private TextInputLayout mileageIntervalLayout;
  private TextInputEditText dateInput;
  private TextInputEditText monthsIntervalInput;

  private TextInputLayout dateLayout;
  private TextInputLayout monthsIntervalLayout;
  /**
   * Found under the due-date layout id; its end icon clears the months interval and the due date
   * together.
   */
  private TextInputLayout clearFieldsLayout;

  /**
   * Set only in edit mode, from the intent or from restored state, and stays null in add mode;
   * that is why each read of it sits behind an EDIT_OPERATION check.
   */
  private CarReminder reminder;

  /**
   * -1 means unset. In add mode it holds the intent's date or today in UTC millis, and it is the
   * base for month calculations there.
   */
  private long defaultDateMillis = -1;

  /**
   * Button handlers with nothing to do, since the alert dialog dismisses itself when a button is
   * clicked.
   */
  private static void ignoreDialogClick(DialogInterface dialog, int which) {}

  private static void onAlertOkClicked(DialogInterface dialog, int which) {}

  /**
   * Saves with the mark-as-done flag set and closes only if saving succeeded. As in saveReminder,
   * the focused input loses focus first, so its listener recomputes the linked field.
   */
  private void saveAndFinish(DialogInterface dialog, int arg) {
    focusRoot();
    // On failure the missing-due alert is already showing, and the activity stays open so the user
    // can enter a value.
    if (saveReminderData(true)) {
      finish();
    }
  }

  /**
   * Returns true for the two handled items. Returning false for any other item leaves it
   * unconsumed.
   */
  private boolean onMenuItemSelected(MenuItem item) {
    if (item.getItemId() == ViewIds.actionSave) {
      saveReminder();
      return true;
    } else if (item.getItemId() == ViewIds.actionMarkDone) {
      AddReminderActivity activity = this;
      // Mark-as-done asks for confirmation first; only the positive button saves with the flag
      // set.
      new MaterialAlertDialogBuilder(this)
          .setTitle(reminder.getLabel())
          .setMessage(getString(StringIds.markAsDoneMessage))
          .setNegativeButton(android.R.string.cancel, (dialog, arg) -> ignoreDialogClick(dialog, arg))
          .setPositiveButton(getString(StringIds.markAsDone), (dialog, arg) -> activity.saveAndFinish(dialog, arg))
          .show();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Clears only the months interval and due date; the base date shown in dateInput and all mileage
   * fields stay as they are.
   */
  private void clearIntervalFields(View v) {
    monthsIntervalInput.setText("");
    getDueDateInput().setText("");
  }

  /**
   * Runs when the due mileage field loses focus and derives the interval as due minus base.
   * Example: base 50000 and due 65000 give 15000. If the base is unknown, the text is empty, or
   * the difference is not positive, the interval field is cleared.
   */
  private void onMileageFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      String text = ((TextInputEditText) view).getText().toString();
      String value;
      int startValue;
      int newValue = -1;
      if (getOperationType() == OperationType.EDIT_OPERATION) {
        if (reminder.getBaseMileage() != -1 && !text.isEmpty()) {
          startValue = reminder.getBaseMileage();
          newValue = Integer.parseInt(text) - startValue;
        }
      } else {
        if (getCurrentMileage() != -1 && !text.isEmpty()) {
          startValue = getCurrentMileage();
          newValue = Integer.parseInt(text) - startValue;
        }
      }
      if (newValue > 0) {
        value = Integer.toString(newValue);
        mileageIntervalInput.setText(value);
      } else {
        mileageIntervalInput.setText("");
      }
    }
  }

  /**
   * Reverse of onMileageFocusChanged: due mileage = interval + base, so 10000 on a base of 42000
   * gives 52000. Unlike the due-mileage listener, a non-positive result leaves the due mileage
   * untouched instead of clearing it.
   */
  private void onMileageIntervalFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      String text = ((TextInputEditText) view).getText().toString();
      int startValue;
      int newValue = -1;
      if (getOperationType() == OperationType.EDIT_OPERATION) {
        if (reminder.getBaseMileage() != -1 && !text.isEmpty()) {
          startValue = reminder.getBaseMileage();
          newValue = Integer.parseInt(text) + startValue;
        }
      } else {
        if (getCurrentMileage() != -1 && !text.isEmpty()) {
          startValue = getCurrentMileage();
          newValue = Integer.parseInt(text) + startValue;
        }
      }
      if (newValue > 0) {
        getDueMileageInput().setText(Integer.toString(newValue));
      }
    }
  }

  /**
   * Due date = base date plus the typed months through TalnoRaUtil.addMonths. An unknown base,
   * empty text, or a non-positive result clears the due date.
   */
  private void onMonthsFocusChanged(View view, boolean hasFocus) {
    if (!hasFocus) {
      String text = ((TextInputEditText) view).getText().toString();
      long result = -1;
      if (getOperationType() == OperationType.EDIT_OPERATION) {
        if (reminder.getBaseDate() != -1 && !text.isEmpty()) {
          result = TalnoRaUtil.addMonths(reminder.getBaseDate(), Integer.parseInt(text));
        }
      } else {
        if (getDefaultDate() != -1 && !text.isEmpty()) {
          result = TalnoRaUtil.addMonths(getDefaultDate(), Integer.parseInt(text));
        }
      }
      if (result > 0) {
        setDueDate(result);
      } else {
        clearDueDate();
      }
    }
  }

  @Override
  public void onTypeSelected(CarInfo type) {}

  @Override
  public void saveReminder() {
    // The keyboard is hidden and the root focused before reading values, so a field that still had
    // focus gets its linked field recomputed first.
    TalnoRaUtil.hideKeyboard(this);
    focusRoot();
    if (!saveReminderData(false)) {
      return;
    }
    finish();
  }

  @Override
  public void refreshMonthsInterval() {
    // Inverse of onMonthsFocusChanged: counts the months from the base date to the current due
    // date and shows them only when positive.
    String value;
    int newValue;
    newValue = -1;
    if (getOperationType() == OperationType.EDIT_OPERATION) {
      if (reminder.getBaseDate() != -1) {
        newValue = TalnoRaUtil.monthsBetween(reminder.getBaseDate(), getDueDate());
      }
    } else {
      if (getDefaultDate() != -1) {
        newValue = TalnoRaUtil.monthsBetween(getDefaultDate(), getDueDate());
      }
    }
    if (newValue > 0) {
      value = Integer.toString(newValue);
      monthsIntervalInput.setText(value);
    } else {
      monthsIntervalInput.setText("");
    }
  }

  public long getDefaultDate() {
    return defaultDateMillis;
  }

  /**
   * Takes focus away from whichever input holds it, so that input's focus listener runs with
   * hasFocus false.
   */
  public void focusRoot() {
    ((ConstraintLayout) findViewById(ViewIds.rootLayout)).requestFocus();
  }

  /**
   * Puts the entered reminder into the activity result.
   *
   * @param markAsDone Sent with the result as the mark-as-done flag.
   * @return False if neither a due mileage nor a due date is set.
   */
  public boolean saveReminderData(boolean markAsDone) {
    String value;
    // The stored due date counts only while the due-date text is non-empty, so a cleared field
    // wins over any stored value.
    long dueDate = getDueDate();
    int dueMileage = -1;

    if (getDueDateInput().getText().toString().isEmpty()) {
      dueDate = -1;
    }
    value = getDueMileageInput().getText().toString();
    if (!value.isEmpty()) {
      dueMileage = Integer.parseInt(value);
    }
    // At least one of due mileage or due date is required; without either an alert is shown and
    // false tells the caller not to finish.
    if (dueMileage == -1 && dueDate == -1) {
      new MaterialAlertDialogBuilder(this)
          .setTitle(getString(StringIds.missingDueTitle))
          .setMessage(getString(StringIds.missingDueMessage))
          .setPositiveButton(android.R.string.ok, (dialog, arg) -> onAlertOkClicked(dialog, arg))
          .setIcon(DialogResourceIds.alertIcon)
          .show();
      return false;
    }

    String reminderText = getTextInput().getText().toString().trim();

    String calculatedType = getSelectedType().getKey();
    String comments = getCommentsInput().getText().toString();
    // Base date saved with the reminder: today in UTC by default, replaced by the reminder's base
    // date in edit mode or by defaultDateMillis in add mode.
    long calculatedDate = com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds();

    long notificationTime = -1;
    int baseKm = -1;
    // Edit keeps the reminder's existing base mileage, base date and notification time. Add starts
    // with notificationTime -1 and uses the current mileage only when it is known.
    if (getOperationType() == OperationType.EDIT_OPERATION) {
      baseKm = reminder.getBaseMileage();
      calculatedDate = reminder.getBaseDate();
      notificationTime = reminder.getNotifiedAt();
    } else {
      if (defaultDateMillis != -1) {
        calculatedDate = defaultDateMillis;
      }
      if (getCurrentMileage() != -1) {
        baseKm = getCurrentMileage();
      }
    }
    // -1 marks a new reminder; edit mode reuses the event id so the result refers to the existing
    // one.
    long reminderId = -1;
    if (getOperationType() == OperationType.EDIT_OPERATION) {
      reminderId = getEventId();
    }
    CarReminder reminderSaveData =
        new CarReminder(
            reminderId,
            TalnoRaUtil.getCurrentCarId(this),
            calculatedType,
            reminderText,
            dueDate,
            dueMileage,
            comments,
            notificationTime,
            calculatedDate,
            baseKm,
            getAttachments());
    // A new reminder with nothing entered leaves the result unset.
    if (reminderId == -1
        && reminderText.isEmpty()
        && calculatedType.equals("service_general")
        && comments.isEmpty()
        && getAttachments() == null) {} else {
      TalnoRaDatabase db = null;
      // In add mode with no known current mileage, the next mileage is filled from the database
      // lookup for the base date.
      if (getOperationType() == OperationType.ADD_OPERATION) {
        db = new TalnoRaDatabase(this);
        if (getCurrentMileage() == -1) {
          reminderSaveData.setNextMileage(db.getMileageOnDay(calculatedDate, true, -1));
        }
      }

      // The receiver gets the reminder, the operation type as an ordinal and the mark-as-done
      // flag; the ordinal must be decoded with the same enum order, as onCreate does with
      // OperationType.values().
      Intent result = new Intent();
      result.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");

      result.putExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", reminderSaveData);
      result.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", getOperationType().ordinal());
      result.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_REMINDER_MARK_AS_DONE", markAsDone);
      setResult(RESULT_OK, result);
    }
    // True even when the result was left unset, so the caller still closes the screen.
    return true;
  }

  /**
   * The base is the reminder's base date in edit mode or defaultDateMillis in add mode; with no
   * base the calendar keeps the current time. -1 months becomes 12. The time is cut to midnight
   * UTC, the base date and months are written to their fields, and the due date becomes base plus
   * months. Calendar.add clamps the day, so day 31 plus one month into a 30-day month gives day
   * 30.
   */
  public long applyMonthsInterval(int monthsInterval) {
    long referenceValue;
    if (getOperationType() == OperationType.EDIT_OPERATION) {
      referenceValue = reminder.getBaseDate();
    } else {
      referenceValue = getDefaultDate();
    }
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    if (referenceValue != -1) {
      calendar.setTime(new Date(referenceValue));
    }
    if (monthsInterval == -1) {
      monthsInterval = 12;
    }
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    dateInput.setText(TalnoRaUtil.formatDate(this, calendar.getTimeInMillis()));
    monthsIntervalInput.setText(Integer.toString(monthsInterval));
    calendar.add(Calendar.MONTH, monthsInterval);
    long value = calendar.getTimeInMillis();
    setDueDate(value);
    return value;
  }

  /**
   * -1 means no interval is known: due mileage and interval are cleared, and the base mileage is
   * shown if it is known. Otherwise due = base + interval, capped at 9999999; for example 9995000
   * + 10000 = 10005000 becomes 9999999. With an unknown base, only the interval is written and the
   * due mileage keeps its text.
   */
  public void updateMileageFields(int mileageInterval) {
    int baseKm;
    if (getOperationType() == OperationType.EDIT_OPERATION) {
      baseKm = reminder.getBaseMileage();
    } else {
      baseKm = getCurrentMileage();
    }
    if (mileageInterval == -1) {
      getDueMileageInput().setText("");
      mileageIntervalInput.setText("");
      if (baseKm != -1) {
        currentMileageInput.setText(
            GeneralInfo.formatQuantity(
                baseKm,
                this,
                null,
                false));
      }
    } else {
      if (baseKm != -1) {
        int mileageDue = baseKm + mileageInterval;
        // Upper limit for the due mileage.
        if (mileageDue > 9999999) {
          mileageDue = 9999999;
        }
        getDueMileageInput()
            .setText(
                GeneralInfo.formatQuantity(
                    mileageDue,
                    this,
                    null,
                    false));
        currentMileageInput.setText(
            GeneralInfo.formatQuantity(
                baseKm,
                this,
                null,
                false));
      }
      mileageIntervalInput.setText(
          GeneralInfo.formatQuantity(
              mileageInterval,
              this,
              null,
              false));
    }
  }

  /**
   * Builds the interval map for the car's vehicle type from the catalog entries, the car's own
   * intervals and its units, then looks up the selected type's key. A missing key leaves both
   * values at -1, so the mileage fields are cleared and the months default to 12. The selected
   * type must be a ServiceEntry because of the cast.
   */
  public void loadDefaultIntervals() {
    int monthsInterval, mileageInterval;
    mileageInterval = monthsInterval = -1;
    ServiceEntry spec = (ServiceEntry) getSelectedType();
    TalnoRaDatabase db = new TalnoRaDatabase(this);
    String vehicleType = db.getCarVehicleType(this);
    HashMap<String, EventInterval> carServices =
        GarageCar.buildIntervals(
            this,
            ServiceCatalog.findEntriesForVehicle(this, vehicleType, false),
            db.getCarIntervals(this),
            vehicleType,
            db.getVehicleUnits(this));
    if (carServices.containsKey(spec.getKey())) {
      monthsInterval = carServices.get(spec.getKey()).getMonths();
      mileageInterval = carServices.get(spec.getKey()).getMileage();
    }
    updateMileageFields(mileageInterval);
    applyMonthsInterval(monthsInterval);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView so the inflated views pick it
    // up.
    TalnoRaUtil.applyTheme(this, false);
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activityAddReminder);
    setupViews(savedInstanceState);

    TalnoRaDatabase db = new TalnoRaDatabase(this);
    setTypeSheet(CarInfoSheet.newInstance(EventType.REMINDERS, db.getCarVehicleType(this)));
    Intent intent = getIntent();
    // The mode comes from an ordinal extra; an absent extra gives 0, the first OperationType
    // constant.
    setOperationType(OperationType.values()[intent.getIntExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", 0)]);

    CarInfo reminderType;

    AddReminderActivity activity = this;

    getToolbar().setOnMenuItemClickListener(item -> activity.onMenuItemSelected(item));

    if (getOperationType() == OperationType.EDIT_OPERATION) {
      getToolbar().setTitle(StringIds.editReminderTitle);
      // Mark-as-done only makes sense for an existing reminder, so it is shown only in edit mode.
      getToolbar().getMenu().findItem(ViewIds.actionMarkDone).setVisible(true);
    } else {
      getToolbar().setTitle(StringIds.addReminderTitle);
      getToolbar().getMenu().findItem(ViewIds.actionMarkDone).setVisible(false);
    }


    currentMileageInput = findViewById(ViewIds.currentMileageInput);
    currentMileageLayout = findViewById(ViewIds.currentMileageLayout);
    currentMileageLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(this));

    mileageIntervalInput = findViewById(ViewIds.mileageIntervalInput);
    mileageIntervalLayout = findViewById(ViewIds.mileageIntervalLayout);
    mileageIntervalLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(this));
    TalnoRaUtil.addDecimalFilter(mileageIntervalInput, false);

    dateInput = findViewById(ViewIds.dateInput);
    monthsIntervalInput = findViewById(ViewIds.monthsIntervalInput);

    dateLayout = findViewById(ViewIds.dateLayout);
    monthsIntervalLayout = findViewById(ViewIds.monthsIntervalLayout);
    TalnoRaUtil.addDecimalFilter(monthsIntervalInput, false);

    clearFieldsLayout = findViewById(ViewIds.dueDateLayout);

    clearFieldsLayout.setEndIconOnClickListener(v -> activity.clearIntervalFields(v));

    // Fields are filled only on a fresh start; on recreation this method restores just reminder
    // and defaultDateMillis.
    if (savedInstanceState == null) {
      if (getOperationType() == OperationType.EDIT_OPERATION) {
        reminder = intent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.EDIT_REMINDER");

        // The reminder's start date fills the due date; -1 clears it.
        if (reminder.getStartDate() == -1) {
          clearDueDate();
        } else {
          setDueDate(reminder.getStartDate());
        }

        getDueMileageInput().setText(reminder.formatMileage(this, false));
        getCommentsInput().setText(reminder.getComments());

        currentMileageInput.setText(reminder.formatBaseMileage(this, false));
        // The interval is shown only when both due and base mileage are known, as due minus base.
        if (reminder.getDueMileage() != -1 && reminder.getBaseMileage() != -1) {
          int mileageInterval = reminder.getDueMileage() - reminder.getBaseMileage();
          mileageIntervalInput.setText(Integer.toString(mileageInterval));
        }
        long calculatedDate = reminder.getBaseDate();
        if (calculatedDate == -1) {
          dateInput.setText("");
        } else {
          dateInput.setText(TalnoRaUtil.formatDate(this, calculatedDate));
        }

        if (reminder.getStartDate() != -1 && reminder.getBaseDate() != -1) {
          // Months from the base date to the start date, shown only when positive, so equal dates
          // leave the field empty.
          int monthDiff = TalnoRaUtil.monthsBetween(reminder.getBaseDate(), reminder.getStartDate());

          if (monthDiff > 0) {
            monthsIntervalInput.setText(Integer.toString(monthDiff));
          } else {
            monthsIntervalInput.setText("");
          }
        }

        // The type is looked up by the reminder's title; an unknown key gets an initialized
        // ServiceEntry so it can still be selected.
        reminderType = ServiceCatalog.findService(reminder.getTitle(), this);
        if (reminderType == null) {
          reminderType = new ServiceEntry(reminder.getTitle(), null);
          reminderType.init(this);
        }
        setSelectedType(reminderType, false);
        bindEvent(reminder, savedInstanceState);
        setAttachments(reminder.getNotes());
      } else {
        if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_TYPE")) {
          reminderType =
              ServiceCatalog.findService(
                  intent.getStringExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_TYPE"), this);
          if (reminderType == null) {
            reminderType =
                new ServiceEntry(
                    intent.getStringExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_TYPE"), null);
            reminderType.init(this);
          }
          setSelectedType(reminderType, false);
        } else {
          // With no type extra, "service_general" is selected; saveReminderData compares against
          // the same key to detect an empty new reminder.
          setSelectedType(ServiceCatalog.findService("service_general", this), true);
        }
        // Take mileage and date from the intent when both are given, otherwise start from today.
        if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_MILEAGE")
            && intent.hasExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_DATE")) {
          // Both values default to -1 if the extras hold no usable value.
          setCurrentMileage(
              intent.getIntExtra(
                  "com.torsavex.android.carapps.talnora.action.ADD_REMINDER_MILEAGE",
                  -1));
          defaultDateMillis = intent.getLongExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_DATE", -1);
        } else {
          defaultDateMillis = com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds();
        }

        // Must run after the selected type, current mileage and defaultDateMillis are set, since
        // it reads all three to fill the interval fields.
        loadDefaultIntervals();

        if (intent.hasExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_TEXT")) {
          String cachedText = intent.getStringExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_TEXT");
          getTextInput().setText(cachedText);
        }

        // Without a type extra, the intent's extras are applied, any due mileage filled by
        // loadDefaultIntervals is cleared, and the known current mileage is shown as a plain
        // integer.
        if (!intent.hasExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_TYPE")) {
          applyIntentExtras(intent, savedInstanceState);

          getDueMileageInput().setText("");
          if (getCurrentMileage() != -1) {
            currentMileageInput.setText(Integer.toString(getCurrentMileage()));
          }
        }
      }
    } else {
      if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FULL_REMINDER")) {
        reminder = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.FULL_REMINDER");
      }
      if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.SAVED_REMINDER_DATE_FROM_INTENT")) {
        defaultDateMillis = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.SAVED_REMINDER_DATE_FROM_INTENT");
      }
    }

    // Listeners are attached after population on both fresh start and recreation; each acts only
    // when its field loses focus.
    getDueMileageInput()
        .setOnFocusChangeListener(
            ((view, hasFocus) -> activity.onMileageFocusChanged(view, hasFocus)));
    mileageIntervalInput.setOnFocusChangeListener(
        (view, hasFocus) -> activity.onMileageIntervalFocusChanged(view, hasFocus));
    monthsIntervalInput.setOnFocusChangeListener(
        (view, hasFocus) -> activity.onMonthsFocusChanged(view, hasFocus));

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the reminder (null in add mode) and defaultDateMillis for onCreate's restore branch.
    super.onSaveInstanceState(outState);
    outState.putParcelable("com.torsavex.android.carapps.talnora.action.FULL_REMINDER", reminder);
    outState.putLong("com.torsavex.android.carapps.talnora.action.SAVED_REMINDER_DATE_FROM_INTENT", defaultDateMillis);
  }
}
