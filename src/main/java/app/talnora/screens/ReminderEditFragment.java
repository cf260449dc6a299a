/*
 * Screen for adding or editing a car reminder, which pairs a target mileage and target date with a
 * base mileage and base date that the target is counted from. onCreateView picks the mode from the
 * arguments, then fills the fields from a stored reminder (edit), from passed event info or
 * interval defaults (add), or reads state back after recreation. Focus-lost listeners and
 * onDateChanged keep target, distance and months consistent with the base, which comes from the
 * stored reminder when editing and from getMileage and reminderDate when adding. saveReminder
 * validates the inputs and either hands the built reminder to the activity as a result or merges
 * it into a caller's list.
 */
package app.talnora.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.talnora.util.TalnoRaUtil;
import app.common.DrawableIds;
import common.EventType;
import app.common.IdRes;
import app.common.LayoutIds;
import common.OperationType;
import app.common.StringRes;
import app.data.TalnoRaDatabase;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.talnora.model.CarInfo;
import app.model.ServiceEntry;
import app.garage.ServiceCatalog;
import app.garage.VehicleUnits;

import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ReminderEditFragment extends AbstractOperationFragment {
    private TextInputEditText mileageEdit;
    private TextInputEditText distanceEdit;
    private TextInputEditText dateEdit;
    private TextInputEditText monthsEdit;
    /**
     * Stored reminder in edit mode, loaded by id or restored from saved state; its getNextMileage
     * and getDueDate are the base in every edit-mode calculation, so it must be non-null there.
     * Null in add mode.
     */
    private CarReminder reminder;
    private TextInputLayout mileageLayout;
    private TextInputLayout distanceLayout;
    private TextInputLayout dateLayout;
    private TextInputLayout monthsLayout;
    private TextInputLayout clearLayout;
    private ConstraintLayout rootLayout;
    /**
     * Base date in add mode, in epoch milliseconds: the passed event date or today; -1 means
     * unknown. Saved and restored across recreation.
     */
    private long reminderDate = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.reminderEditFragment, container, false);
        rootLayout = view.findViewById(IdRes.reminderRootLayout);
        // The mode arrives as an OperationType ordinal; a missing argument gives the first
        // constant, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        OperationType opType = OperationType.values()[getArguments().getInt("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", 0)];
        setOperationType(opType);
        initCommonViews(view, savedInstanceState);
        TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(requireContext());
        setInfoSheet(CarInfoSheet.newInstance(EventType.REMINDERS, talnoRaDatabase.getCarVehicleType(requireContext())));
        mileageEdit = view.findViewById(IdRes.reminderMileageEdit);
        mileageLayout = view.findViewById(IdRes.reminderMileageLayout);
        // Both mileage fields show the current distance unit as their suffix.
        mileageLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(requireContext()));
        distanceEdit = view.findViewById(IdRes.reminderDistanceEdit);
        distanceLayout = view.findViewById(IdRes.reminderDistanceLayout);
        distanceLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(requireContext()));
        TalnoRaUtil.addDecimalFilter(distanceEdit, false);
        dateEdit = view.findViewById(IdRes.reminderDateEdit);
        monthsEdit = view.findViewById(IdRes.reminderMonthsEdit);
        dateLayout = view.findViewById(IdRes.reminderDateLayout);
        monthsLayout = view.findViewById(IdRes.reminderMonthsLayout);
        TalnoRaUtil.addDecimalFilter(monthsEdit, false);
        clearLayout = view.findViewById(IdRes.reminderClearLayout);
        // Clearing only empties the text; saveReminder reads an empty date text as no target date
        // (-1) whatever value the picker still holds.
        clearLayout.setEndIconOnClickListener(v -> {
            monthsEdit.setText("");
            getDateInput().setText("");
        });
        // Fields are filled only on first creation; after recreation only reminder and
        // reminderDate are read back from the bundle.
        if(savedInstanceState == null) {
            if (getOperationType() == OperationType.EDIT_OPERATION) {
                reminder = talnoRaDatabase.getReminderById(getArguments().getLong("com.torsavex.android.carapps.talnora.action.ELEMENT_DB_ID"));
                // A missing reminder for the passed id ends the activity and returns the view
                // before any listener is attached.
                if (reminder == null) {
                    requireActivity().finish();
                    return view;
                }
                // -1 marks an unset target date, so the picker is cleared instead of set.
                if(reminder.getStartDate() == -1)
                    clearDate();
                else
                    setPickerValue(reminder.getStartDate());
                getMileageInput().setText(reminder.formatMileage(requireContext(), false));
                getPriceInput().setText(reminder.getTitle2());
                mileageEdit.setText(reminder.formatBaseMileage(requireContext(), false));
                // Distance is target minus base and is shown only when both are set; e.g. a target
                // of 65000 over a base of 50000 shows 15000.
                if(reminder.getMileage() != -1 && reminder.getNextMileage() != -1) {
                    int distance = reminder.getMileage() - reminder.getNextMileage();
                    distanceEdit.setText(Integer.toString(distance));
                }
                long dueDate = reminder.getDueDate();
                if(dueDate == -1)
                    dateEdit.setText("");
                else
                    dateEdit.setText(TalnoRaUtil.formatDate(requireContext(), dueDate));
                // Months between base and target dates; a zero or negative result leaves the field
                // blank.
                if(reminder.getStartDate() != -1 && reminder.getDueDate() != -1) {
                    int months = TalnoRaUtil.monthsBetween(reminder.getDueDate(), reminder.getStartDate());
                    if(months > 0)
                        monthsEdit.setText(Integer.toString(months));
                    else
                        monthsEdit.setText("");
                }
                CarInfo carInfo = ServiceCatalog.findService(reminder.getServiceKey(), requireContext());
                // A service key the catalog lacks still gets an entry built from the key, so the
                // reminder can be shown and selected.
                if(carInfo == null) {
                    carInfo = new ServiceEntry(reminder.getServiceKey(), null);
                    carInfo.init(requireContext());
                }
                selectCar(carInfo, false);
                initFromInfo(reminder, savedInstanceState);
                setImageUrl(reminder.getImageUrl());
            } else {
                BasicCarEventInfo initialInfo = getArguments().getParcelable("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_FROM_INFO");
                if (initialInfo != null) {
                    CarInfo carInfo = ServiceCatalog.findService(initialInfo.getServiceKey(), requireContext());
                    if (carInfo == null) {
                        carInfo = new ServiceEntry(initialInfo.getServiceKey(), null);
                        carInfo.init(requireContext());
                    }
                    selectCar(carInfo, false);
                    setImageUrl(initialInfo.getImageUrl());
                } else
                    selectCar(ServiceCatalog.findService("service_general", requireContext()), true);
                // The base comes from the passed event's mileage and date, or today at UTC
                // midnight when none was passed; loadIntervalDefaults reads both and the service
                // selected above, so it must run after them.
                if (initialInfo != null) {
                    setMileage(initialInfo.getMileage());
                    reminderDate = initialInfo.getEventDate();
                } else
                    reminderDate = com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds();
                loadIntervalDefaults();
                if (initialInfo != null)
                    getDescriptionInput().setText(initialInfo.getDescription());
                // Without event info, getMileage is read after initFromReminder gets the known
                // mileage for today; any target mileage loadIntervalDefaults filled is cleared and
                // the base goes into mileageEdit.
                if (initialInfo == null) {
                    initFromReminder(getArguments().getInt("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY"), null, savedInstanceState);
                    getMileageInput().setText("");
                    if (getMileage() != -1) {
                        String mil = Integer.toString(getMileage());
                        mileageEdit.setText(mil);
                    }
                }
            }
        } else {
            if(savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FULL_REMINDER")) reminder = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.FULL_REMINDER");
            if(savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.SAVED_REMINDER_DATE_FROM_INTENT")) {
                reminderDate = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.SAVED_REMINDER_DATE_FROM_INTENT");
            }
        }
        // Keep the mileage, distance and months fields in sync when one of them loses focus.
        getMileageInput().setOnFocusChangeListener((v, hasFocus) -> {
            // On leaving the target mileage field, distance is the typed target minus the base;
            // e.g. 62000 typed over a base of 50000 shows 12000. Unknown base, empty input or a
            // non-positive result blanks the distance.
            if(!hasFocus) {
                String mil = ((TextInputEditText) v).getText().toString();
                int distance = -1;
                if(getOperationType() == OperationType.EDIT_OPERATION) {
                    if(reminder.getNextMileage() != -1 && !mil.isEmpty())
                        distance = Integer.parseInt(mil) - reminder.getNextMileage();
                } else {
                    if(getMileage() != -1 && !mil.isEmpty())
                        distance = Integer.parseInt(mil) - getMileage();
                }
                if(distance > 0)
                    distanceEdit.setText(Integer.toString(distance));
                else
                    distanceEdit.setText("");
            }
        });
        distanceEdit.setOnFocusChangeListener((v, hasFocus) -> {
            // Reverse of the mileage listener: target is distance plus base, e.g. 8000 over 50000
            // gives 58000; the target is left as it was when the result isn't positive.
            if(!hasFocus) {
                String dist = ((TextInputEditText) v).getText().toString();
                int mileage = -1;
                if(getOperationType() == OperationType.EDIT_OPERATION) {
                    if(reminder.getNextMileage() != -1 && !dist.isEmpty())
                        mileage = Integer.parseInt(dist) + reminder.getNextMileage();
                } else {
                    if(getMileage() != -1 && !dist.isEmpty())
                        mileage = Integer.parseInt(dist) + getMileage();
                }
                if(mileage > 0)
                    getMileageInput().setText(Integer.toString(mileage));
            }
        });
        monthsEdit.setOnFocusChangeListener((v, hasFocus) -> {
            // Target date is the base date plus the typed months through TalnoRaUtil.addMonths;
            // with no base or no months the target date is cleared.
            if(!hasFocus) {
                long newDate = -1;
                String months = ((TextInputEditText) v).getText().toString();
                if(getOperationType() == OperationType.EDIT_OPERATION) {
                    if(reminder.getDueDate() != -1 && !months.isEmpty())
                        newDate = TalnoRaUtil.addMonths(reminder.getDueDate(), Integer.parseInt(months));
                } else {
                    if(getReminderDate() != -1 && !months.isEmpty())
                        newDate = TalnoRaUtil.addMonths(getReminderDate(), Integer.parseInt(months));
                }
                if(newDate > 0)
                    setPickerValue(newDate);
                else
                    clearDate();
            }
        });
        return view;
    }

    @Override
    public void onStop() {
        // Moving focus to the root first lets a field that still has focus fire its focus-lost
        // listener, so linked fields are synced before the fragment stops.
        requestRootFocus();
        super.onStop();
        Log.i(TAG, "Stopped");
    }

    @Override
    public void onDateChanged() {
        // Runs after the target date changes: months from base to the new target, blank when there
        // is no base or the count isn't positive.
        int months = -1;
        if(getOperationType() == OperationType.EDIT_OPERATION) {
            if (reminder.getDueDate() != -1)
                months = TalnoRaUtil.monthsBetween(reminder.getDueDate(), getPickerValue());
        } else {
            if(getReminderDate() != -1)
                months = TalnoRaUtil.monthsBetween(getReminderDate(), getPickerValue());
        }
        if(months > 0)
            monthsEdit.setText(Integer.toString(months));
        else
            monthsEdit.setText("");
    }

    public long getReminderDate() {
        return reminderDate;
    }

    public void requestRootFocus() {
        rootLayout.requestFocus();
    }

    @Override
    public void onCarChanged(CarInfo carInfo) {

    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        showAd(view);
    }

    /**
     * On confirm, widgets of the current car are refreshed and the stored reminder goes to
     * AddInfoActivity.finishWithResult with true, so the host must be an AddInfoActivity; the
     * title is the trimmed description.
     */
    public void confirmDelete() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getDescriptionInput().getText().toString().trim())
                .setMessage(getString(StringRes.confirmDeleteMessage))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> { })
                .setPositiveButton(getString(StringRes.deleteAction), (dialog, which) -> {
                    MainActivity.refreshWidgetsForCar(getContext(), TalnoRaUtil.getCurrentCarId(requireContext()));
                    ((AddInfoActivity) requireActivity()).finishWithResult(true, reminder);
                }).show();
    }

    /**
     * Returns false only when both target mileage and target date are missing, after showing an
     * alert; every later path returns true.
     */
    public boolean saveReminder(boolean markAsDone, boolean saveToList, ArrayList<CarReminder> arrayList) {
        long pickerValue = getPickerValue();
        String dateInput = getDateInput().getText().toString();
        // The picker can keep a value while the date text is empty, so the text decides whether a
        // target date exists.
        if(dateInput.isEmpty())
            pickerValue = -1;
        String str = getMileageInput().getText().toString();
        int mileage = -1;
        if (!str.isEmpty())
            mileage = Integer.parseInt(str);
        // A reminder needs at least a mileage or a date.
        if(mileage == -1 && pickerValue == -1) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(StringRes.missingMileageOrDateTitle))
                    .setMessage(getString(StringRes.missingMileageOrDateMessage))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> { })
                    .setIcon(DrawableIds.alertIcon).show();
            return false;
        }
        String description = getDescriptionInput().getText().toString().trim();
        String categoryKey = getSelectedCarInfo().getKey();
        String title2 =  getPriceInput().getText().toString();
        long notifiedAt = -1;
        long dueDate = com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds();
        int nextMileage = -1;
        OperationType opType = getOperationType();
        // Editing keeps the stored reminder's notifiedAt and base; adding uses reminderDate (today
        // if -1) and getMileage as the base.
        if(opType == OperationType.EDIT_OPERATION) {
            notifiedAt = reminder.getNotifiedAt();
            dueDate = reminder.getDueDate();
            nextMileage = reminder.getNextMileage();
        } else {
            if(reminderDate != -1)
                dueDate = reminderDate;
            if(getMileage() != -1)
                nextMileage = getMileage();
        }
        // dbId -1 marks a new reminder. The local reminder shadows the field from here on.
        long dbId = opType == OperationType.EDIT_OPERATION ? getDbId() : -1;
        CarReminder reminder = new CarReminder(dbId, TalnoRaUtil.getCurrentCarId(requireContext()), categoryKey, description, pickerValue, mileage, title2, notifiedAt, dueDate, nextMileage, getImageUrl());
        boolean anythingSet = true;
        // A new reminder still on service_general with no description, second title or image
        // counts as untouched and is not returned as a result, yet the method still returns true.
        if (dbId == -1 && description.isEmpty() && categoryKey.equals("service_general") && title2.isEmpty() && getImageUrl() == null)
            anythingSet = false;
        TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(requireContext());
        // List mode acts only on reminders already in the database: one equal to its stored copy
        // is left out, a changed one replaces the list entry with the same id or is appended. New
        // reminders are not added; arrayList must be non-null when dbId is set.
        if(saveToList) {
            if(dbId != -1) {
                CarReminder reminderById = talnoRaDatabase.getReminderById(dbId);
                if(!reminder.equals(reminderById)) {
                    // Replace the changed reminder in place, or append it if it isn't listed yet.
                    for(int i = 0; i < arrayList.size(); i++) {
                        if(arrayList.get(i).getDbId() == dbId) {
                            arrayList.set(i, reminder);
                            return true;
                        }
                    }
                    arrayList.add(reminder);
                }
            }
        } else if(anythingSet) {
            if(opType == OperationType.ADD_OPERATION) {
                // An added reminder with no known base mileage takes the database mileage for its
                // base date as nextMileage; the local mileage is reused here and no longer holds
                // the target.
                if(getMileage() == -1) {
                    mileage = talnoRaDatabase.getMileageOnDay(dueDate, true, -1  );
                    reminder.setNextMileage(mileage);
                }
            }
            // The result carries the reminder, the mode ordinal and the done flag back to the host
            // activity.
            Intent intent = new Intent();
            intent.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");
            intent.putExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", reminder);
            intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", opType.ordinal());
            intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_REMINDER_MARK_AS_DONE", markAsDone);
            requireActivity().setResult(Activity.RESULT_OK, intent);
        }
        return true;
    }

    public void saveAndClose() {
        TalnoRaUtil.hideKeyboard(requireActivity());
        // Focusing the root lets a focused field push its value into linked fields before
        // saveReminder reads them; the activity finishes only when validation passes.
        requestRootFocus();
        if(!saveReminder(false, false, null))
            return;
        requireActivity().finish();
    }

    /**
     * Same sequence as saveAndClose, but merges into arrayList and leaves the activity open.
     */
    public boolean saveToList(ArrayList<CarReminder> arrayList) {
        TalnoRaUtil.hideKeyboard(requireActivity());
        requestRootFocus();
        return saveReminder(false, true, arrayList);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // reminder is null in add mode; reminderDate is stored even when -1.
        savedInstanceState.putParcelable("com.torsavex.android.carapps.talnora.action.FULL_REMINDER", reminder);
        savedInstanceState.putLong("com.torsavex.android.carapps.talnora.action.SAVED_REMINDER_DATE_FROM_INTENT", reminderDate);
    }

    /**
     * Base date is the stored reminder's due date when editing, else reminderDate; with no base
     * (-1) the current time is used. It is cut to midnight UTC and shown as the base in dateEdit.
     */
    public void applyMonthsInterval(int monthsInterval) {
        long newDate;
        if(getOperationType() == OperationType.EDIT_OPERATION)
            newDate = reminder.getDueDate();
        else
            newDate = getReminderDate();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if(newDate != -1)
            calendar.setTime(new Date(newDate));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dateEdit.setText(TalnoRaUtil.formatDate(requireContext(), calendar.getTimeInMillis()));

        // -1 means no month interval, so months and target date are cleared; otherwise the target
        // is base plus months, and Calendar.add pins the day to the month's end, so the 31st plus
        // one month into a 30-day month lands on the 30th.
        if(monthsInterval == -1) {
            monthsEdit.setText("");
            clearDate();
        } else {
            monthsEdit.setText(Integer.toString(monthsInterval));
            calendar.add(Calendar.MONTH, monthsInterval);
            setPickerValue(calendar.getTimeInMillis());
        }
    }

    /**
     * Base mileage is the stored reminder's next mileage when editing, else getMileage; -1 means
     * unknown.
     */
    public void applyMileageInterval(int mileageInterval) {
        int newMileage;
        if(getOperationType() == OperationType.EDIT_OPERATION)
            newMileage = reminder.getNextMileage();
        else
            newMileage = getMileage();

        // -1 means no mileage interval: target and distance are blanked, and the base is still
        // shown when known.
        if(mileageInterval == -1) {
            getMileageInput().setText("");
            distanceEdit.setText("");
            if(newMileage != -1) {
                String mil = GeneralInfo.formatQuantity(newMileage, requireContext(), null, false);
                mileageEdit.setText(mil);
            }
        } else {
            if(newMileage != -1) {
                int targetMileage = newMileage + mileageInterval;
                // The target is capped at 9999999: a base of 9995000 plus 10000 yields 9999999,
                // not 10005000.
                if(targetMileage > 9999999)
                    targetMileage = 9999999;
                String mil = GeneralInfo.formatQuantity(targetMileage, requireContext(), null, false);
                getMileageInput().setText(mil);
                mil = GeneralInfo.formatQuantity(newMileage, requireContext(), null, false);
                mileageEdit.setText(mil);
            }
            // Distance is shown even when no base is known and so no target could be set.
            String dist = GeneralInfo.formatQuantity(mileageInterval, requireContext(), null, false);
            distanceEdit.setText(dist);
        }
    }

    public void loadIntervalDefaults() {
        // The selected info must be a ServiceEntry, or the cast throws ClassCastException.
        ServiceEntry entry = (ServiceEntry) getSelectedCarInfo();
        TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
        String vehicleType = db.getCarVehicleType(requireContext());
        // Intervals are built for the car's vehicle type from the catalog entries, the car's own
        // interval settings and its units, keyed by service key.
        HashMap<String, EventInterval> intervalMap = GarageCar.buildIntervals(requireContext(), ServiceCatalog.findEntriesForVehicle(requireContext(), vehicleType, false), db.getCarIntervals(requireContext()), vehicleType, db.getVehicleUnits(requireContext()));
        int months = -1;
        int mileage = -1;
        // A service with no interval keeps -1 for both, which makes the two apply methods below
        // clear their target fields.
        if(intervalMap.containsKey(entry.getKey())) {
            months = intervalMap.get(entry.getKey()).getMonths();
            mileage = intervalMap.get(entry.getKey()).getMileage();
        }
        applyMileageInterval(mileage);
        applyMonthsInterval(months);
    }
}
