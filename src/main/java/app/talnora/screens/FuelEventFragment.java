/*
 * Runs the editor screen for one refuel event, either adding a new entry or editing one loaded
 * from the database. onCreateView reads the operation type from the arguments and binds the views.
 * It then fills the fields from the stored event, from defaults plus launch arguments, or from
 * saved state. Focus-loss listeners on the total-cost, unit-cost and volume fields keep three
 * cached doubles in step and fill in whichever value is missing. saveInfo builds a
 * FuelCarEventInfo from the field text and either sets it as the activity result or merges it into
 * a caller's list. Attachment handling is delegated to the ImageAttachmentHelper methods, which
 * use the launchers, adapter and lastUri/lastFile capture target held here.
 */
package app.talnora.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.talnora.adapters.FileAdapter;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;
import app.garage.VehicleUnits;
import app.ui.ImageAttachmentHelper;
import app.ui.NativeAdPresenter;

import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import talnora.IdRes;
import talnora.LayoutIds;
import common.OperationType;
import talnora.StringArrayRes;
import talnora.StringRes;

/**
 * Editor for a refuel event: costs, volume, fuel type, mileage, date, time, notes and attachments.
 */
public class FuelEventFragment extends Fragment implements ImageAttachmentHelper, NativeAdPresenter {
    /**
     * Reuses the helper interface's tag, so this screen's log lines share a tag with the
     * attachment helper's.
     */
    private static final String logTag = ImageAttachmentHelper.logTag;


    private ConstraintLayout rootLayout;

    private ImageView fuelIcon;

    private TextInputLayout distanceLayout;
    private TextInputEditText totalCostEdit;

    private TextInputLayout unitCostLayout;
    private TextInputEditText unitCostEdit;

    private TextInputLayout volumeLayout;
    private TextInputEditText volumeEdit;

    private TextInputLayout fuelTypeLayout;
    private AutoCompleteTextView fuelTypeDropdown;

    private SwitchMaterial fullTankSwitch;

    /**
     * The adapter below holds the attachment items whose JSON form is stored with the event.
     */
    private RecyclerView attachmentList;
    private FileAdapter attachmentAdapter;

    private MaterialCardView summaryCard;
    private TextView summaryText;
    private NativeAdView adView;
    private TextInputLayout mileageLayout;
    private TextInputEditText mileageEdit;

    private TextInputLayout dateLayout;
    private TextInputEditText dateEdit;
    private TextInputEditText timeEdit;
    private TextInputLayout timeLayout;
    private TextInputEditText notesEdit;

    private Button saveButton;

    /**
     * Both launchers are registered in onCreateView and handed to the attachment helper through
     * getActivityLauncher and getPickerLauncher.
     */
    private ActivityResultLauncher<Intent> intentLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;

    /**
     * Bottom sheet shown when saveButton is tapped; a new instance is made on every onCreateView.
     */
    private AddInfoSheet attachmentSheet;

    /**
     * Capture target set through setCaptureUri/setCaptureFile, passed to handleAttachmentResult,
     * and written to saved state only when non-null.
     */
    private Uri lastUri;
    private File lastFile;

    private Snackbar snackbar;
    private MaterialTimePicker timePicker;
    private MaterialDatePicker<Long> datePicker;
    /**
     * Event loaded from the database in edit mode; it stays null in add mode and is carried
     * through saved state either way.
     */
    private FuelCarEventInfo editedInfo;

    /**
     * Chosen date in UTC milliseconds, kept apart from the time and joined with it only in
     * saveInfo; -1 means no date, which setDate shows as an empty field.
     */
    private long pickedDateMillis;
    /**
     * Time exactly as shown in timeEdit; saveInfo and createTimePicker split it with
     * getTimeComponent.
     */
    private String pickedTime;

    /**
     * Mileage pre-filled from the launch arguments in add mode, or -1; saveInfo treats an
     * unchanged pre-fill as no input.
     */
    private int knownMileage = -1;

    /**
     * Cached values of the three linked price fields, -1 meaning unknown; only the focus-loss
     * listeners and state restore change them, and they may hold more precision than the rounded
     * text shown.
     */
    private double volume = -1, totalCost = -1, unitCost = -1;

    private OperationType operationType = OperationType.ADD_OPERATION;

    /**
     * Builds and shows the date dialog under a fixed tag, so the touch handler can tell that one
     * is already open and state restore can find it again.
     */
    private MaterialDatePicker<Long> createDatePicker() {
        // A value of -1 means no date has been chosen, and the picker then starts at the value
        // from todayInUtcMilliseconds().
        long selectedDate = pickedDateMillis;
        if (selectedDate == -1L) {
            selectedDate = MaterialDatePicker.todayInUtcMilliseconds();
        }
        MaterialDatePicker<Long> datePicker = AbstractOperationFragment.createDatePicker(requireContext(), selectedDate);
        // The listener is lost when the fragment is recreated, which is why onCreateView attaches
        // the same logic again to a dialog found by this tag.
        datePicker.addOnPositiveButtonClickListener(selection -> {
            pickedDateMillis = selection;
            dateEdit.setText(TalnoRaUtil.formatDate(requireContext(), pickedDateMillis));
        });
        datePicker.show(requireActivity().getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
        return datePicker;
    }

    /**
     * Opens a 24-hour clock dialog set to the hour and minute parsed from the text now in
     * timeEdit, not from pickedTime.
     */
    private MaterialTimePicker createTimePicker() {
        String displayedTime = timeEdit.getText().toString();
        int hourOfDay = TalnoRaUtil.getTimeComponent(displayedTime, true);
        int minuteOfDay = TalnoRaUtil.getTimeComponent(displayedTime, false);
        MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(hourOfDay)
                .setMinute(minuteOfDay)
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .build();
        // Writes both the visible text and pickedTime, because saveInfo reads only pickedTime.
        timePicker.addOnPositiveButtonClickListener((listener) -> {
            String formattedTime = TalnoRaUtil.formatHourMinute(timePicker.getHour(), timePicker.getMinute());
            timeEdit.setText(formattedTime);
            pickedTime = formattedTime;
        });
        timePicker.show(requireActivity().getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_TIME_DIALOG");
        return timePicker;
    }

    public void focusRoot() {
        rootLayout.requestFocus();
    }

    /**
     * Forwards a result to the helper with the capture target stored before the capture was
     * started.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        handleAttachmentResult(requireContext(), lastFile, lastUri, attachmentAdapter, saveButton, attachmentList, requestCode, resultCode, data);
    }


    /**
     * Collects every field into one FuelCarEventInfo. With forResult false it sets the activity
     * result; with forResult true it merges a changed edited event into existingDataset. It
     * returns false only when the mileage fails validation, and in that case nothing is sent or
     * changed.
     */
    public boolean saveInfo(boolean forResult, ArrayList<BasicCarEventInfo> existingDataset) {
        // A UTC calendar matches pickedDateMillis, which comes from the Material date picker in
        // UTC; the time's hour and minute then replace that day's time fields.
        Calendar dateTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        long pickedDate = pickedDateMillis;
        String currentPickedTime = pickedTime;

        dateTimeCal.setTimeInMillis(pickedDate);
        dateTimeCal.set(Calendar.HOUR_OF_DAY, TalnoRaUtil.getTimeComponent(currentPickedTime, true));
        dateTimeCal.set(Calendar.MINUTE, TalnoRaUtil.getTimeComponent(currentPickedTime, false));
        // Seconds and milliseconds are zeroed so the same date and time always give the same
        // timestamp, which the equals check against the stored event depends on.
        dateTimeCal.set(Calendar.SECOND, 0);
        dateTimeCal.set(Calendar.MILLISECOND, 0);

        // -1 marks an event that has no database row yet.
        long dbId = (operationType == OperationType.EDIT_OPERATION) ? editedInfo.getDbId() : -1L;
        String mileageText = mileageEdit.getText().toString();
        int mileage = -1;
        // A blank mileage stays -1 and skips validation; a mileage that is entered is checked
        // against the event's combined date and time.
        if (!mileageText.isEmpty()) {
            mileage = Integer.parseInt(mileageText);
            if (!EventEditorFragment.validateMileage(requireContext(), mileageLayout, mileage, dateTimeCal.getTimeInMillis())) {
                return false;
            }
        }

        // total cost
        String totalCostStr = totalCostEdit.getText().toString();
        // Each blank price field becomes -1, the same "unknown" marker the cached values use.
        double enteredTotalCost = totalCostStr.isEmpty() ? -1 : Double.parseDouble(totalCostStr);

        // price per unit
        String costPerUnitStr = unitCostEdit.getText().toString();
        double enteredUnitCost = costPerUnitStr.isEmpty() ? -1 : Double.parseDouble(costPerUnitStr);

        // fuel units
        String unitCountStr = volumeEdit.getText().toString();
        double enteredVolume = unitCountStr.isEmpty() ? -1 : Double.parseDouble(unitCountStr);

        // fuel type
        String fuelStation = fuelTypeDropdown.getText().toString().trim();
        // A blank fuel type is stored as the default type string; onCreateView turns that string
        // back into an empty dropdown when editing.
        fuelStation = fuelStation.isEmpty() ? getString(StringRes.DEFAULT_FUEL_TYPE) : fuelStation;

        // notes
        String cleanNotes = notesEdit.getText().toString();

        boolean fullTank = fullTankSwitch.isChecked();
        FuelCarEventInfo pendingInfo = new FuelCarEventInfo(dbId, TalnoRaUtil.getCurrentCarId(requireContext()),
                dateTimeCal.getTimeInMillis(), mileage, enteredTotalCost, fuelStation,
                enteredUnitCost, enteredVolume, fullTank, -1, cleanNotes,
                attachmentAdapter.filesToJson());

        // Counts a new event as untouched only when every field still holds its initial value: no
        // prices, default fuel type, today's date, the pre-filled mileage, empty notes and exactly
        // one attachment item. Time and the full-tank switch are not part of this check.
        boolean unchanged = dbId == -1L;
        unchanged = unchanged && (enteredTotalCost == -1) && (enteredUnitCost == -1) &&
                (enteredVolume == -1) && (fuelStation.equals(getString(StringRes.DEFAULT_FUEL_TYPE)))
                && (pickedDate == MaterialDatePicker.todayInUtcMilliseconds())
                && (mileage == knownMileage) && cleanNotes.isEmpty()
                && (attachmentAdapter.getItems().size() == 1);

        // Sets the result only when something was entered, but returns true either way, so
        // saveAndFinish closes the screen even when no result was set.
        if (!forResult) {
            // send the info back if anything was entered
            if (!unchanged) {
                Intent editIntent = new Intent();
                editIntent.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");
                editIntent.putExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", pendingInfo);
                // The operation type travels as its ordinal, so the receiver must map it through
                // the same enum order.
                editIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", operationType.ordinal());
                requireActivity().setResult(Activity.RESULT_OK, editIntent);
            }
            return true;
        }

        // check if we made any change
        if (dbId == -1L || pendingInfo.equals(new TalnoRaDatabase(requireContext())
                .getEventById(dbId))) {
            return true;
        }

        // update the in-memory list
        for (int i = 0; i < existingDataset.size(); i++) {
            if (existingDataset.get(i).getDbId() == dbId) {
                existingDataset.set(i, pendingInfo);
                return true;
            }
        }

        // the edited info is not in the list yet
        existingDataset.add(pendingInfo);
        return true;
    }

    /**
     * -1 clears the field; any other value is formatted as a date.
     */
    public void setDate(long selectedDate) {
        pickedDateMillis = selectedDate;
        if (selectedDate != -1L) {
            dateEdit.setText(TalnoRaUtil.formatDate(requireContext(), pickedDateMillis));
        } else {
            dateEdit.setText("");
        }
    }

    /**
     * Null and empty both clear the field, and pickedTime keeps the value exactly as given.
     */
    public void setTime(String selectedTime) {
        pickedTime = selectedTime;
        if (selectedTime != null && !selectedTime.isEmpty()) {
            timeEdit.setText(selectedTime);
        } else {
            timeEdit.setText("");
        }
    }

    /**
     * Hiding the keyboard and focusing the root first takes focus off any price field, so its
     * focus-loss listener rewrites the derived values before saveInfo reads the text.
     */
    public void saveAndFinish() {
        TalnoRaUtil.hideKeyboard(requireActivity());
        focusRoot();
        if (!saveInfo(false, null)) {
            return;
        }

        requireActivity().finish();
    }

    /**
     * @param existingDataset list that gets the saved info when it was changed
     * @return false if the entered mileage is not valid, true otherwise
     */
    public boolean saveForResult(ArrayList<BasicCarEventInfo> existingDataset) {
        TalnoRaUtil.hideKeyboard(requireActivity());
        focusRoot();
        return saveInfo(true, existingDataset);
    }

    @Override
    public ActivityResultLauncher<Intent> getActivityLauncher() {
        return intentLauncher;
    }

    @Override
    public ActivityResultLauncher<PickVisualMediaRequest> getPickerLauncher() {
        return pickerLauncher;
    }

    /**
     * A missing operation-type argument selects the first enum constant.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        operationType = OperationType.values()[requireArguments().getInt("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE",
                0)];

        View rootView = inflater.inflate(LayoutIds.FRAGMENT_FUEL_EVENT_EDITOR, container, false);

        rootLayout = rootView.findViewById(IdRes.ID_ROOT_LAYOUT);

        // views
        fuelIcon = rootView.findViewById(IdRes.ID_FUEL_ICON);

        distanceLayout = rootView.findViewById(IdRes.ID_FUEL_DISTANCE_LAYOUT);
        totalCostEdit = rootView.findViewById(IdRes.ID_FUEL_DISTANCE_EDIT);

        unitCostLayout = rootView.findViewById(IdRes.ID_FUEL_PER_LITER_LAYOUT);
        unitCostEdit = rootView.findViewById(IdRes.ID_FUEL_PER_LITER_EDIT);

        volumeLayout = rootView.findViewById(IdRes.ID_FUEL_LITERS_LAYOUT);
        volumeEdit = rootView.findViewById(IdRes.ID_FUEL_LITERS_EDIT);

        fuelTypeLayout = rootView.findViewById(IdRes.ID_FUEL_TYPE_LAYOUT);
        fuelTypeDropdown = rootView.findViewById(IdRes.ID_FUEL_TYPE_DROPDOWN);

        fullTankSwitch = rootView.findViewById(IdRes.ID_FULL_TANK_SWITCH);

        summaryCard = rootView.findViewById(IdRes.ID_FUEL_SUMMARY_CARD);
        summaryText = rootView.findViewById(IdRes.ID_FUEL_SUMMARY_TEXT);
        adView = rootView.findViewById(IdRes.ID_FUEL_SUMMARY_AD_VIEW);

        mileageLayout = rootView.findViewById(IdRes.ID_MILEAGE_LAYOUT);
        mileageEdit = rootView.findViewById(IdRes.ID_MILEAGE_EDIT);

        dateLayout = rootView.findViewById(IdRes.ID_DATE_LAYOUT);
        dateEdit = rootView.findViewById(IdRes.ID_DATE_EDIT);

        timeEdit = rootView.findViewById(IdRes.ID_TIME_EDIT);
        timeLayout = rootView.findViewById(IdRes.ID_TIME_LAYOUT);

        notesEdit = rootView.findViewById(IdRes.ID_NOTES_EDIT);
        saveButton = rootView.findViewById(IdRes.ID_SAVE_BUTTON);

        attachmentSheet = AddInfoSheet.newInstance();
        // images
        attachmentList = rootView.findViewById(IdRes.ID_IMAGE_LIST);
        attachmentAdapter = setupAttachmentGrid(this, savedInstanceState, saveButton,
                attachmentList, attachmentSheet);

        // Registered here each time the view is created, and the helper reaches them through the
        // getters above.
        intentLauncher = registerRemoveLauncher(this, attachmentAdapter,
                saveButton, attachmentList);
        pickerLauncher = registerMultiplePicker(this, attachmentAdapter, saveButton,
                attachmentList);

        // saveButton opens the attachment sheet rather than saving; saving goes through
        // saveAndFinish or saveForResult.
        saveButton.setOnClickListener((view) -> showAttachmentSheet((AppCompatActivity) requireActivity(), attachmentSheet));

        // restrict the input
        TalnoRaUtil.addDecimalFilter(totalCostEdit, true);
        TalnoRaUtil.addNumericFilter(unitCostEdit, true, 3);
        TalnoRaUtil.addNumericFilter(volumeEdit, true, 3);
        TalnoRaUtil.addDecimalFilter(mileageEdit, false);

        // dropdown
        List<String> items = Arrays.asList(getResources().getStringArray(StringArrayRes.FUEL_TYPES));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), LayoutIds.DROPDOWN_ITEM, items);
        fuelTypeDropdown.setAdapter(adapter);

        // set the unit and currency symbols
        distanceLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(requireContext()));
        unitCostLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(requireContext()) + "/" + TalnoRaUtil.getVolumeUnitSymbol(requireContext()));
        volumeLayout.setSuffixText(TalnoRaUtil.getVolumeUnitSymbol(requireContext()));
        mileageLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(requireContext()));

        unitCostLayout.setHint(getString(StringRes.RESOURCE_FLOAT_LITERS_FORMAT, TalnoRaUtil.getVolumeUnitName(requireContext())));

        // On first creation the fields are filled here; after recreation only the plain fields are
        // restored, and the views restore their own text.
        if (savedInstanceState == null) {
            // editing an existing entry
            if (operationType == OperationType.EDIT_OPERATION) {
                long dbId = requireArguments().getLong("com.torsavex.android.carapps.talnora.action.ELEMENT_DB_ID");
                TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
                editedInfo = (FuelCarEventInfo) db.getEventById(dbId);

                // A deleted or missing row closes the screen at once, skipping the rest of the
                // setup.
                if (editedInfo == null) {
                    requireActivity().finish();
                    return rootView;
                }

                // Set date, time and notes
                setDate(TalnoRaUtil.startOfDay(editedInfo.getEventDate()));
                setTime(TalnoRaUtil.formatTimeOfDay(editedInfo.getEventDate(), true));
                notesEdit.setText(editedInfo.getNotes2());
                // Attachments are loaded from the event's getPlace value, the same field that
                // receives filesToJson when saving.
                attachmentAdapter.loadFiles(editedInfo.getPlace());

                totalCostEdit.setText(editedInfo.formatCost(requireContext(), false));
                unitCostEdit.setText(editedInfo.formatPricePerUnit(requireContext(), false));
                volumeEdit.setText(editedInfo.formatVolume(requireContext(), false));

                // The default fuel type is shown as an empty dropdown, so saving without a change
                // maps it back to the same default.
                if (editedInfo.getStation().equals(getString(StringRes.DEFAULT_FUEL_TYPE))) {
                    fuelTypeDropdown.setText("", false);
                } else {
                    fuelTypeDropdown.setText(editedInfo.getStation(), false);
                }

                mileageEdit.setText(editedInfo.formatMileage(requireContext(), false));

                // Seeding the cached values lets the first focus change derive a missing value
                // from the stored numbers.
                volume = editedInfo.getVolume();
                totalCost = editedInfo.getCost();
                unitCost = editedInfo.getPricePerUnit();

                fullTankSwitch.setChecked(editedInfo.isFullTank());
                fuelIcon.setImageResource(TalnoRaUtil.selectResId(editedInfo.isFullTank()));
            } else {
                // Add mode: the pre-filled mileage is kept so saveInfo can recognize it as not
                // entered by the user.
                knownMileage = requireArguments().getInt("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", -1);

                if (knownMileage != -1) {
                    mileageEdit.setText(Integer.toString(knownMileage));
                } else {
                    mileageEdit.setText("");
                }

                setDate(MaterialDatePicker.todayInUtcMilliseconds());
                setTime(TalnoRaUtil.formatTimeOfDay(System.currentTimeMillis(), false));

                notesEdit.setText("");
                totalCostEdit.setText("");
                unitCostEdit.setText("");
                volumeEdit.setText("");

                fullTankSwitch.setChecked(false);

                // restore the last fuel type for the new event
                String lastFuelStation = requireArguments().getString("com.torsavex.android.carapps.talnora.action.LAST_FUEL_TYPE");
                // Null, empty and the default type all leave the dropdown blank.
                if (lastFuelStation == null || lastFuelStation.isEmpty() || lastFuelStation.equals(getString(StringRes.DEFAULT_FUEL_TYPE))) {
                    fuelTypeDropdown.setText("", false);
                } else {
                    fuelTypeDropdown.setText(lastFuelStation, false);
                }

                // Focus starts on total cost, the first of the three linked price fields.
                totalCostEdit.requestFocus();
            }
        }
        // restoring from saved state
        else {
            // we could still be editing
            editedInfo = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.FULL_FUEL_INFO");
            pickedDateMillis = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.PICKER_DATE_VALUE");
            pickedTime = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.PICKER_TIME_VALUE");
            knownMileage = savedInstanceState.getInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT");

            // Dialogs survive recreation inside the fragment manager, but their listeners do not,
            // so the same handlers are attached again here.
            Fragment dateFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
            if (dateFragment != null && dateFragment instanceof MaterialDatePicker) {
                MaterialDatePicker<Long> datePicker = (MaterialDatePicker<Long>) dateFragment;

                datePicker.addOnPositiveButtonClickListener((selection) -> {
                    pickedDateMillis = selection;
                    dateEdit.setText(TalnoRaUtil.formatDate(requireContext(), pickedDateMillis));
                });
            }

            Fragment timeFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_TIME_DIALOG");
            if (timeFragment != null && timeFragment instanceof MaterialTimePicker) {
                MaterialTimePicker timePicker = (MaterialTimePicker) timeFragment;
                timePicker.addOnPositiveButtonClickListener((listener) -> {
                    String formattedTime = TalnoRaUtil.formatHourMinute(timePicker.getHour(), timePicker.getMinute());
                    timeEdit.setText(formattedTime);
                    pickedTime = formattedTime;
                });
            }

            // These keys exist only when the values were non-null at save time.
            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE")) {
                lastUri = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE");
            }

            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE")) {
                lastFile = new File(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE"));
            }

            // onSaveInstanceState always writes all three values, so they are restored together or not at all.
            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FUEL_TOTAL_COST") &&
                    savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FUEL_UNIT_COST") &&
                    savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FUEL_VOLUME")) {
                volume = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.FUEL_VOLUME");
                totalCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.FUEL_TOTAL_COST");
                unitCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.FUEL_UNIT_COST");
            }

        }

        // Runs on every path, so the attachment views match the adapter after a fresh load as well
        // as after a restore.
        updateAttachmentViews(attachmentAdapter, saveButton, attachmentList);

        // set up date and time pickers
        dateEdit.setInputType(InputType.TYPE_NULL);
        dateEdit.setKeyListener(null);
        dateEdit.setOnTouchListener((v, event) -> {
            // The dialog opens on finger lift and only when none is already shown under the tag,
            // so repeated taps do not stack dialogs; returning false keeps the default touch
            // handling.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Fragment dateDialogFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
                if (dateDialogFragment == null ||
                        !(dateDialogFragment instanceof MaterialDatePicker)) {
                    datePicker = createDatePicker();
                }
            }
            return false;
        });

        timeEdit.setInputType(InputType.TYPE_NULL);
        timeEdit.setKeyListener(null);
        // Same rules as the date field: no keyboard input, opens on finger lift, and at most one
        // dialog at a time.
        timeEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Fragment timeDialogFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_TIME_DIALOG");
                if (timeDialogFragment == null || !(timeDialogFragment instanceof MaterialTimePicker)) {
                    timePicker = createTimePicker();
                }
            }
            return false;
        });

        // remove any errors
        mileageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The mileage error clears only once text is present; clearing the field leaves an
                // earlier error visible.
                if (s.length() != 0) {
                    mileageLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The icon follows the switch; edit mode also sets it directly, since setChecked(false) on
        // a switch that is already off triggers no callback.
        fullTankSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                fuelIcon.setImageResource(TalnoRaUtil.selectResId(fullTankSwitch.isChecked())));


        // On leaving unit cost, a known unit cost with known volume recomputes the total,
        // replacing any entered total; with unknown volume it derives volume from the total.
        // Example: unit 1.5 and volume 40 give total 60; unit 1.5 and total 60 with no volume give
        // volume 40. A zero unit cost never divides.
        unitCostEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String perUnitCostText = ((TextInputEditText) v).getText().toString();
                if (perUnitCostText.isEmpty()) {
                    unitCost = -1;
                } else {
                    unitCost = Double.parseDouble(perUnitCostText);
                }

                // fill in the missing value
                if (unitCost != -1) {
                    if (volume == -1) {
                        if (totalCost != -1 && unitCost > 0) {
                            volume = totalCost / unitCost;
                        }
                    } else {
                        totalCost = unitCost * volume;
                    }
                }

                // Both dependent fields are rewritten from the cached values, so the text shows
                // the rounded form of what the cache holds.
                if (totalCost == -1) {
                    totalCostEdit.setText("");
                } else {
                    totalCostEdit.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                }

                if (volume == -1) {
                    volumeEdit.setText("");
                } else {
                    volumeEdit.setText(TalnoRaUtil.formatDecimals(volume, 3));
                }
            }
        });

        // On leaving volume, a known volume with known unit cost recomputes the total; with
        // unknown unit cost it derives the unit cost from the total when volume is above zero.
        // Example: total 60 and volume 40 with no unit cost give unit cost 1.5.
        volumeEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String unitCountStr = ((TextInputEditText) v).getText().toString();
                if (unitCountStr.isEmpty()) {
                    volume = -1;
                } else {
                    volume = Double.parseDouble(unitCountStr);
                }

                // fill in the missing value
                if (volume != -1) {
                    if (unitCost == -1) {
                        if (totalCost != -1 && volume > 0) {
                            unitCost = totalCost / volume;
                        }
                    } else {
                        totalCost = unitCost * volume;
                    }
                }

                if (totalCost == -1) {
                    totalCostEdit.setText("");
                } else {
                    totalCostEdit.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                }

                if (unitCost == -1) {
                    unitCostEdit.setText("");
                } else {
                    unitCostEdit.setText(TalnoRaUtil.formatDecimals(unitCost, 3));
                }
            }
        });
        // On leaving total cost, a blank total is rebuilt as unit cost times volume when both are
        // known. A known total derives unit cost from volume when unit cost is unknown; otherwise
        // it recomputes volume, so unit cost is kept. Example: total 90 with unit 1.5 gives volume
        // 60.
        totalCostEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String totalCostStr = ((TextInputEditText) v).getText().toString();
                if (totalCostStr.isEmpty()) {
                    totalCost = -1;
                } else {
                    totalCost = Double.parseDouble(totalCostStr);
                }

                // total cost is empty: compute it from the other two values
                if (totalCost == -1) {
                    if (unitCost != -1 && volume != -1) {
                        totalCost = unitCost * volume;
                    }
                } else {
                    if (unitCost == -1) {
                        if (volume != -1 && volume > 0) {
                            unitCost = totalCost / volume;
                        }
                    } else if (unitCost > 0) {
                        volume = totalCost / unitCost;
                    }
                }

                if (totalCost == -1) {
                    totalCostEdit.setText("");
                } else {
                    totalCostEdit.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                }

                if (unitCost == -1) {
                    unitCostEdit.setText("");
                } else {
                    unitCostEdit.setText(TalnoRaUtil.formatDecimals(unitCost, 3));
                }

                if (volume == -1) {
                    volumeEdit.setText("");
                } else {
                    volumeEdit.setText(TalnoRaUtil.formatDecimals(volume, 3));
                }
            }
        });

        // The flag is cleared before the hint is shown, so the hint appears only on the first
        // refuel screen for these preferences, even if it is never dismissed.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        boolean firstTime = pref.getBoolean("first_refuel", true);
        if (firstTime) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("first_refuel", false);
            editor.apply();
            // The hint stays until OK is pressed, and up to ten lines are allowed so long text is
            // not cut off.
            snackbar = Snackbar.make(((AddInfoActivity) requireActivity()).getToolbar(),
                    StringRes.FIRST_REFUEL_HINT, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, (v) -> snackbar.dismiss());
            TextView tvSnack = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            tvSnack.setMaxLines(10);
            snackbar.show();
        }
        return rootView;
    }

    /**
     * Taking focus off the fields first lets any pending focus-loss listener update the cached
     * values while the screen stops.
     */
    @Override
    public void onStop() {
        focusRoot();
        super.onStop();
        Log.i(logTag, "Stopped");
    }

    @Override
    public void setCaptureUri(Uri newUri) {
        lastUri = newUri;
    }

    @Override
    public void setCaptureFile(File newFile) {
        lastFile = newFile;
    }

    /**
     * Writes every restored field; the capture Uri and file are written only when set, which is
     * why the restore path checks for their keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST", attachmentAdapter.getItems());

        if (lastUri != null) {
            savedInstanceState.putParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE", lastUri);
        }

        if (lastFile != null) {
            savedInstanceState.putString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE", lastFile.getAbsolutePath());
        }

        savedInstanceState.putParcelable("com.torsavex.android.carapps.talnora.action.FULL_FUEL_INFO", editedInfo);
        savedInstanceState.putLong("com.torsavex.android.carapps.talnora.action.PICKER_DATE_VALUE", pickedDateMillis);
        savedInstanceState.putString("com.torsavex.android.carapps.talnora.action.PICKER_TIME_VALUE", pickedTime);
        savedInstanceState.putInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT", knownMileage);
        savedInstanceState.putDouble("com.torsavex.android.carapps.talnora.action.FUEL_TOTAL_COST", totalCost);
        savedInstanceState.putDouble("com.torsavex.android.carapps.talnora.action.FUEL_UNIT_COST", unitCost);
        savedInstanceState.putDouble("com.torsavex.android.carapps.talnora.action.FUEL_VOLUME", volume);
    }

    /**
     * The native ad is loaded into the summary card only when both the global ad setting and the
     * record-count check allow it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (TalnoRaUtil.shouldShowAds(requireContext()) && shouldShowAdAfterRecords(requireContext())) {
            loadAndShowNativeAd(requireActivity(), view, summaryCard, adView, summaryText);
        }
    }

}
