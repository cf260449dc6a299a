/*
 * Runs the screen for adding or editing a garage car. onCreate reads the operation type from the
 * launching intent. It then fills the form from an incoming GarageCar parcel or from defaults, or
 * restores it from saved state on recreation. The intervals map is keyed by service key, and
 * selectedInterval names the entry whose values the two interval fields show. Each switch of
 * service, unit or vehicle type first writes those fields back through saveInterval and then
 * rebuilds or redisplays. saveCar checks that the name is non-empty and not used by another stored
 * car, builds a GarageCar, and puts it in a RESULT_OK intent. saveAndClose and the save-and-open
 * menu item then finish.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import constants.DrawableIds;
import constants.IdRes;
import constants.LayoutIds;
import common.OperationType;
import common.EventType;
import constants.StringRes;

import app.talnora.adapters.FileAdapter;

import app.data.TalnoRaDatabase;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.garage.ServiceCatalog;

import app.talnora.screens.AddInfoSheet;
import app.talnora.screens.CarInfoSheet;

import app.ui.ImageAttachmentHelper;

import static app.garage.ServiceCatalog.findService;
import static app.garage.ServiceCatalog.findServiceKey;
import static app.garage.VehicleTypes.findVehicleType;
import static app.garage.VehicleTypes.getVehicleTypeName;
import static app.garage.VehicleUnits.findUnitKey;
import static app.garage.VehicleUnits.getCarUnitName;
import static app.garage.VehicleUnits.getDefaultUnit;
import static app.garage.VehicleUnits.getShortUnitName;
import static app.garage.VehicleUnits.getUnitName;
import static app.talnora.screens.AbstractOperationFragment.createDatePicker;
import static app.talnora.util.TalnoRaUtil.addDecimalFilter;
import static app.talnora.util.TalnoRaUtil.applyTheme;
import static app.talnora.util.TalnoRaUtil.checkChipByText;
import static app.talnora.util.TalnoRaUtil.formatDate;
import static app.talnora.util.TalnoRaUtil.getCheckedChipText;
import static app.talnora.util.TalnoRaUtil.getFileUriString;
import static app.talnora.util.TalnoRaUtil.resizePhoto;
import static app.talnora.util.TalnoRaUtil.savePhotoFromUri;

public class AddCarActivity extends AppCompatActivity implements ImageAttachmentHelper {

    private static final String LOG_TAG = AddCarActivity.class.getSimpleName();
    private ScrollView scrollView;
    /**
     * Set through setCaptureUri and setCaptureFile, passed to handleAttachmentResult in
     * onActivityResult, and carried across recreation under the LAST_URI_TO_SAVE and
     * LAST_FILE_TO_SAVE keys.
     */
    private Uri pendingUri;
    private File pendingFile;
    private ImageView imageView;
    private TextInputEditText nameInput;
    private TextInputLayout nameLayout;
    private TextInputEditText dateInput;
    private TextInputEditText plateInput;
    private TextInputEditText noteInput;
    private TextInputEditText intervalInput;
    private TextInputLayout serviceLayout;
    private TextInputLayout daysLayout;
    private TextInputEditText intervalValueInput;
    private TextInputEditText intervalDaysInput;
    private TextInputLayout unitLayout;
    private RecyclerView imageList;
    private ActivityResultLauncher<Intent> intentLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickLauncher;
    private ChipGroup vehicleTypeGroup;
    private ChipGroup unitsGroup;
    private Button submitButton;
    /**
     * Holds the attachment items. onSaveInstanceState writes its items to the bundle, and saveCar
     * stores its filesToJson output in the car.
     */
    private FileAdapter photoAdapter;
    private CarInfoSheet intervalSheet;
    private AddInfoSheet attachmentHelper;
    private String vehicleType, vehicleUnits;
    /**
     * Maps a service catalog key such as "service_oil" to its EventInterval. The vehicle type and
     * unit chip listeners replace the whole map, and getIntervals hands out this same object.
     */
    private HashMap<String, EventInterval> intervals;
    private MaterialToolbar toolbar;
    private MaterialDatePicker<Long> datePicker;
    /**
     * The value -1 means no date has been chosen: showDatePicker then opens on today's UTC date
     * and setDate leaves the field empty.
     */
    private long selectedDate;
    /**
     * Set from the intent in edit mode or from saved state; on a fresh add it stays null, which
     * the delete handler checks for.
     */
    private GarageCar editingCar;
    /**
     * Catalog key, not display text, of the service whose values are shown in intervalValueInput
     * and intervalDaysInput; it starts as "service_oil" and is reset to it on every chip change.
     */
    private String selectedInterval;
    /**
     * Name handed to getFileUriString to find the cover image. After a pick it is only the
     * thumbnail's last path segment, and null or empty shows the placeholder.
     */
    private String imageUrl;
    private ActivityResultLauncher<PickVisualMediaRequest> imagePickLauncher;
    /**
     * Replaced in onCreate by the ordinal from the intent, and later from saved state.
     */
    private OperationType operationType = OperationType.ADD_OPERATION;

    /**
     * Opens the picker on selectedDate, or on today when no date is set. The dialog is shown under
     * the DATE_DIALOG tag, which the date field's touch listener and the restore branch of
     * onCreate both look up.
     */
    private MaterialDatePicker<Long> showDatePicker() {
        long initialSelection = selectedDate == -1
                ? MaterialDatePicker.todayInUtcMilliseconds()
                : selectedDate;

        MaterialDatePicker<Long> newDatePicker = createDatePicker(this, initialSelection);
        // This listener lives only in memory. A picker that the fragment manager recreates after a
        // configuration change comes back without it, so onCreate attaches it again.
        newDatePicker.addOnPositiveButtonClickListener(selection -> {
            selectedDate = selection;
            dateInput.setText(formatDate(this, selection));
        });
        newDatePicker.show(getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
        return newDatePicker;
    }

    /**
     * Reads the two interval fields, with an empty field stored as -1. For example "5000" and ""
     * give EventInterval(key, 5000, -1).
     */
    private void saveInterval(String serviceName, boolean isDisplayName) {
        int interval = intervalValueInput.getText().toString().isEmpty()
                ? -1 : Integer.parseInt(intervalValueInput.getText().toString());

        int intervalDays = intervalDaysInput.getText().toString().isEmpty()
                ? -1 : Integer.parseInt(intervalDaysInput.getText().toString());

        // If isDisplayName, serviceName is the display text of the interval field and is mapped
        // back to its catalog key. Otherwise it is already a key.
        if (isDisplayName) {
            serviceName = findServiceKey(this, serviceName);
        }

        // An empty key stores nothing. put replaces any earlier entry for the same key.
        if (!serviceName.isEmpty()) {
            intervals.put(serviceName, new EventInterval(serviceName, interval, intervalDays));
        }
    }

    /**
     * Records url in imageUrl, so it is saved with the car and in the instance state, then shows
     * either the placeholder or the resolved file.
     */
    private void loadImage(String url) {
        imageUrl = url;
        if (imageUrl == null || imageUrl.isEmpty()) {
            Glide.with(this).load(DrawableIds.PLACEHOLDER_IMAGE).into(imageView);
        } else {
            Glide.with(this).load(getFileUriString(this, imageUrl)).into(imageView);
        }
    }

    /**
     * Finishes only when saveCar succeeds. On failure its validation dialog stays up and the user
     * remains on the form. Both the save item and the back press come here.
     */
    public void saveAndClose() {

        if (!saveCar(false)) {
            return;
        }
        finish();
    }

    /**
     * Returns the launcher registered in onCreate, or null if called before onCreate has run.
     */
    @Override
    public ActivityResultLauncher<Intent> getActivityLauncher() {
        return intentLauncher;
    }

    @Override
    public ActivityResultLauncher<PickVisualMediaRequest> getPickerLauncher() {
        return pickLauncher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The pending capture file and URI, kept by setCaptureFile and setCaptureUri, let the
        // helper locate what the launched activity produced.
        handleAttachmentResult(this, pendingFile, pendingUri, photoAdapter, submitButton, imageList,
                requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, the point where a theme
        // change can still affect the inflated layout.
        applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_ADD_CAR);

        Intent intentParameters = getIntent();
        // A missing extra gives ordinal 0, the first OperationType constant. An ordinal outside
        // the enum's range throws ArrayIndexOutOfBoundsException.
        operationType = OperationType.values()[intentParameters.getIntExtra(
                "com.torsavex.android.carapps.talnora.action.EDIT_CAR_OPERATION_TYPE", 0)];

        imageView = findViewById(IdRes.CAR_IMAGE);
        nameInput = findViewById(IdRes.NAME_INPUT);
        nameLayout = findViewById(IdRes.NAME_LAYOUT);
        dateInput = findViewById(IdRes.DATE_INPUT);
        plateInput = findViewById(IdRes.PLATE_INPUT);
        noteInput = findViewById(IdRes.NOTE_INPUT);
        serviceLayout = findViewById(IdRes.SERVICE_LAYOUT);
        intervalInput = findViewById(IdRes.INTERVAL_INPUT);
        unitLayout = findViewById(IdRes.UNIT_LAYOUT);
        intervalValueInput = findViewById(IdRes.INTERVAL_VALUE_INPUT);
        daysLayout = findViewById(IdRes.DAYS_LAYOUT);
        intervalDaysInput = findViewById(IdRes.INTERVAL_DAYS_INPUT);
        vehicleTypeGroup = findViewById(IdRes.VEHICLE_TYPE_GROUP);
        unitsGroup = findViewById(IdRes.UNITS_GROUP);
        submitButton = findViewById(IdRes.SUBMIT_BUTTON);

        addDecimalFilter(intervalValueInput, false);
        addDecimalFilter(intervalDaysInput, false);

        // Starts empty and is replaced by buildIntervals or parseIntervals further down.
        intervals = new HashMap<>();
        intervalSheet = CarInfoSheet.newInstance(EventType.ADD_CAR, "car");
        // TYPE_NULL plus a null key listener keeps the keyboard out of this field. A tap opens the
        // service sheet instead of allowing typing.
        intervalInput.setInputType(InputType.TYPE_NULL);
        intervalInput.setKeyListener(null);
        intervalInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // Writes the visible values back under the current key before the sheet opens, so
                // they are not lost if the sheet switches to another service.
                saveInterval(selectedInterval, false);

                // Showing a fragment instance that is already added fails, so repeated taps while
                // the sheet is open are ignored.
                if (!intervalSheet.isAdded()) {
                    intervalSheet.show(getSupportFragmentManager(),
                            "com.torsavex.android.carapps.talnora.action.SELECT_INFO_BOTTOM_SHEET_TAG");
                }
            }
            // Returning false lets the field's normal touch handling run as well.
            return false;
        });

        // The lambda reads attachmentHelper when it is clicked, so the assignment on the next line
        // is in place by then.
        submitButton.setOnClickListener(v -> showAttachmentSheet(this, attachmentHelper));
        attachmentHelper = AddInfoSheet.newInstance();
        imageList = findViewById(IdRes.ATTACHMENTS_LIST);

        // The saved state passed in is the bundle that onSaveInstanceState fills with the
        // adapter's items under IMAGE_OR_FILE_ITEM_LIST.
        photoAdapter = setupAttachmentGrid(this, savedInstanceState, submitButton, imageList,
                attachmentHelper);

        // Activity result launchers must be registered before the activity starts, which is why
        // all three are created here in onCreate.
        intentLauncher = registerRemoveLauncher(this, photoAdapter, submitButton, imageList);
        pickLauncher = registerMultiplePicker(this, photoAdapter, submitButton, imageList);

        // Picks one image for the cover. The photo is copied with savePhotoFromUri, then
        // resizePhoto makes a thumbnail, and only the thumbnail is shown and saved. A null uri
        // means the picker was dismissed without a choice.
        imagePickLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {

            if (uri != null) {
                String photoPath = null;
                String thumbPath = null;

                try {

                    // If this throws, photoPath stays null and that null is what resizePhoto
                    // receives next.
                    photoPath = savePhotoFromUri(this, uri, "Car Notes Documents", true, true, -1);
                } catch (IOException e) {
                    // a missing path is handled by the check below
                }

                try {
                    thumbPath = resizePhoto(this, photoPath);
                } catch (IOException e) {
                    // a missing path is handled by the check below
                }

                // A failure in either step ends here: the error dialog is shown and the current
                // cover image is kept.
                if (thumbPath == null || thumbPath.isEmpty()) {
                    new MaterialAlertDialogBuilder(this).setTitle(getString(StringRes.ERROR_TITLE))
                            .setMessage(getString(StringRes.ERROR_MESSAGE))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .setIcon(DrawableIds.ALERT_ICON)
                            .show();
                } else {
                    // Only the file name is kept. loadImage resolves it again through
                    // getFileUriString.
                    loadImage(Uri.fromFile(new File(thumbPath)).getLastPathSegment());
                }
            }
        });

        toolbar = findViewById(IdRes.TOOLBAR);
        // Leaves without calling saveCar, unlike the back press, which saves through saveAndClose.
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == IdRes.SAVE_ITEM) {
                saveAndClose();
                return true;
            } else if (menuItem.getItemId() == IdRes.DELETE_ITEM) {

                new MaterialAlertDialogBuilder(this).setTitle(getString(StringRes.DELETE_TITLE))
                        .setMessage(getString(StringRes.DELETE_MESSAGE))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                            // On a fresh add there is no stored car, so confirming does nothing.
                            if (editingCar != null) {
                                new TalnoRaDatabase(this).deleteCarDependents(editingCar);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        })
                        .setIcon(DrawableIds.ALERT_ICON)
                        .show();
                return true;
            } else if (menuItem.getItemId() == IdRes.SAVE_AND_OPEN_ITEM) {
                // Passes true so the result intent asks the caller to open this car. On a failed
                // save the screen stays and the item is reported as handled.
                boolean saved = saveCar(true);

                if (!saved) {
                    return true;
                }
                finish();
            }

            return false;
        });
        scrollView = findViewById(IdRes.SCROLL_VIEW);

        // Offsets the toolbar's top and side margins by the system bars and display cutout.
        // Returning CONSUMED stops the insets from reaching its children.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            mlp.leftMargin = insets.left;
            mlp.rightMargin = insets.right;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // Adds the IME inset to the bottom margin, so the form's bottom margin grows by the
        // keyboard's height while it is open.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.rightMargin = insets.right;
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        if (operationType == OperationType.EDIT_OPERATION) {
            toolbar.setTitle(StringRes.EDIT_CAR_TITLE);
        } else {
            toolbar.setTitle(StringRes.ADD_CAR_TITLE);
        }

        // A null bundle means a fresh launch; otherwise the form is rebuilt from what
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {

            intervalInput.setText(findService("service_oil", this).getName());
            selectedInterval = "service_oil";

            if (operationType == OperationType.EDIT_OPERATION) {

                // In edit mode this extra must be present, because the very next line dereferences
                // it.
                editingCar = intentParameters.getParcelableExtra("com.torsavex.android.carapps.talnora.action.EDIT_CAR");
                setDate(editingCar.getDate());
                nameInput.setText(editingCar.getName());

                loadImage(editingCar.getImageUrl());

                plateInput.setText(editingCar.getPlate());
                noteInput.setText(editingCar.getNote());
                photoAdapter.loadFiles(editingCar.getFiles());

                vehicleType = editingCar.getVehicleType();
                vehicleUnits = editingCar.getVehicleUnits(this);

                // Combines the catalog entries for this vehicle type with the car's stored
                // intervals data, in the car's own units.
                intervals = GarageCar.buildIntervals(this, ServiceCatalog.findEntriesForVehicle(this, vehicleType, true),
                        editingCar.getIntervalsData(), vehicleType, vehicleUnits);

                checkChipByText(vehicleTypeGroup, getVehicleTypeName(this, vehicleType));
                checkChipByText(unitsGroup, getUnitName(this, vehicleUnits));

                unitLayout.setSuffixText(getCarUnitName(this, editingCar, false));

            } else {

                loadImage("");
                setDate(-1);

                plateInput.setText("");
                noteInput.setText("");
                nameInput.setText("");
                Glide.with(this).load(DrawableIds.PLACEHOLDER_IMAGE).into(imageView);
                nameInput.requestFocus();

                // A car that has not been saved yet has nothing to delete.
                toolbar.getMenu().findItem(IdRes.DELETE_ITEM).setVisible(false);

                // get default unit
                vehicleType = "car";
                vehicleUnits = getDefaultUnit(this);

                intervals = GarageCar.buildIntervals(this, ServiceCatalog.findEntriesForVehicle(this, vehicleType, true),
                        null, vehicleType, vehicleUnits);

                checkChipByText(unitsGroup, getUnitName(this, vehicleUnits));
                unitLayout.setSuffixText(getShortUnitName(this, vehicleUnits));
            }

            // Requires buildIntervals to return a "service_oil" entry; without one, get returns
            // null and this line throws.
            intervalValueInput.setText(intervals.get("service_oil").getMileageText());
            intervalDaysInput.setText(intervals.get("service_oil").getMonthsText());

        } else {

            // onSaveInstanceState always writes this key, even when editingCar is null, so this
            // branch runs on every recreation from this activity's own state.
            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FULL_GARAGE_CAR")) {

                operationType = OperationType.values()[savedInstanceState.getInt(
                        "com.torsavex.android.carapps.talnora.action.EDIT_CAR_OPERATION_TYPE")];
                toolbar.getMenu().findItem(IdRes.DELETE_ITEM).setVisible(operationType == OperationType.EDIT_OPERATION);

                editingCar = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.FULL_GARAGE_CAR");
                selectedDate = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.PICKER_VALUE");
                loadImage(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.IMAGE_URL"));

                // The fragment manager brings back a shown picker under the same tag, but without
                // its positive-button listener, so the listener is attached again here.
                Fragment frag = getSupportFragmentManager().findFragmentByTag(
                        "com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
                if (frag != null && frag instanceof MaterialDatePicker) {
                    ((MaterialDatePicker<Long>) frag).addOnPositiveButtonClickListener(selection -> {
                        selectedDate = selection;
                        dateInput.setText(formatDate(this, selection));
                    });
                }
            }
            if (savedInstanceState.containsKey(("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE"))) {
                pendingUri = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE");
            }
            if (savedInstanceState.containsKey(("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE"))) {
                pendingFile = new File(savedInstanceState.getString(
                        "com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE"));
            }

            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.SELECTED_INTERVAL")) {
                selectedInterval = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.SELECTED_INTERVAL");
            }

            // The vehicle type and units are restored together with the map, because the map was
            // written with them.
            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.INTERVALS_DATA")) {
                intervals = GarageCar.parseIntervals(savedInstanceState.getString(
                        "com.torsavex.android.carapps.talnora.action.INTERVALS_DATA")
                        , null);
                vehicleType = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.VEHICLE_TYPE");
                vehicleUnits = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.VEHICLE_UNITS");
            }
        }

        // Runs after the adapter has been filled from the intent or from saved state, so the
        // attachment views match its items.
        updateAttachmentViews(photoAdapter, submitButton, imageList);

        dateInput.setInputType(InputType.TYPE_NULL);
        dateInput.setKeyListener(null);
        dateInput.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag(
                        "com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
                // Opens a new picker only when none is already showing under the tag, so a second
                // tap does not stack two dialogs.
                if (frag == null || !(frag instanceof MaterialDatePicker)) {
                    datePicker = showDatePicker();
                }
            }
            return false;
        });

        // Tapping the cover launches the single-image picker registered above, limited to images.
        imageView.setOnClickListener(v -> imagePickLauncher.launch(new PickVisualMediaRequest
                .Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build()));

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clears the error that saveCar sets, once the name is non-empty again.
                if (s.length() != 0) {
                    nameLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // For example, switching units writes back the visible fields and resets the view to oil.
        // The map is then serialized with the current type and the previous units, since
        // vehicleUnits is not updated yet, rebuilt for the new unitKey, and the oil values are
        // shown again.
        unitsGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {

            // Unit chip changes follow the same write-back and reset pattern.
            String unitName = getCheckedChipText(group);
            String unitKey = findUnitKey(AddCarActivity.this, unitName);

            // The visible fields are flushed under their shown service, as saveCar does.
            saveInterval(intervalInput.getText().toString(), true);
            // get default interval
            intervalInput.setText(findService("service_oil", AddCarActivity.this).getName());
            selectedInterval = "service_oil";

            String intervalsData = EventInterval.formatIntervals(intervals, this, true,
                    getSelectedVehicleType(), vehicleUnits);

            intervals = GarageCar.buildIntervals(this, ServiceCatalog.findEntriesForVehicle(this,
                    getSelectedVehicleType(), true), intervalsData, getSelectedVehicleType(), unitKey);

            // The suffix shows the short name of the newly chosen unit.
            unitLayout.setSuffixText(getShortUnitName(this, unitKey));

            intervalValueInput.setText(intervals.get("service_oil").getMileageText());
            intervalDaysInput.setText(intervals.get("service_oil").getMonthsText());

            // Assigned last because formatIntervals above must still see the previous units.
            vehicleUnits = unitKey;
        });

        // Works like the units listener, but the vehicle type changes: the map is serialized under
        // the previous type held in this.vehicleType and rebuilt from the new type's catalog
        // entries.
        vehicleTypeGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {

            String vehicleTypeChip = getCheckedChipText(group);
            // This local variable hides the field, so this.vehicleType below still means the
            // previous type until the last line.
            String vehicleType = findVehicleType(AddCarActivity.this, vehicleTypeChip);

            // The visible fields are flushed under their shown service, as saveCar does.
            saveInterval(intervalInput.getText().toString(), true);
            // get default interval
            intervalInput.setText(findService("service_oil", AddCarActivity.this).getName());
            selectedInterval = "service_oil";

            String intervalsData = EventInterval.formatIntervals(intervals, this, true,
                    this.vehicleType, getSelectedUnits());

            intervals = GarageCar.buildIntervals(this, ServiceCatalog.findEntriesForVehicle(this,
                    vehicleType, true), intervalsData, vehicleType, getSelectedUnits());

            intervalValueInput.setText(intervals.get("service_oil").getMileageText());
            intervalDaysInput.setText(intervals.get("service_oil").getMonthsText());

            this.vehicleType = vehicleType;
        });

        // Back goes through saveAndClose: a valid form is saved with its result set before
        // finishing, and a failed check keeps the user on the form.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                saveAndClose();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // The attachment helper gets the permission result before the default handling runs.
        handleAttachmentPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back through setupAttachmentGrid, which receives the saved bundle in onCreate.
        outState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST",
                photoAdapter.getItems());
        if (pendingUri != null) {
            outState.putParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE", pendingUri);
        }
        if (pendingFile != null) {
            outState.putString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE",
                    pendingFile.getAbsolutePath());
        }
        // Written even when null, which is what makes the containsKey check in onCreate true after
        // any recreation.
        outState.putParcelable("com.torsavex.android.carapps.talnora.action.FULL_GARAGE_CAR", editingCar);
        outState.putLong("com.torsavex.android.carapps.talnora.action.PICKER_VALUE", selectedDate);
        outState.putString("com.torsavex.android.carapps.talnora.action.IMAGE_URL", imageUrl);
        outState.putInt("com.torsavex.android.carapps.talnora.action.EDIT_CAR_OPERATION_TYPE", operationType.ordinal());
        outState.putString("com.torsavex.android.carapps.talnora.action.SELECTED_INTERVAL", selectedInterval);
        // Uses false as the third argument, while saveCar and the chip listeners pass true.
        // parseIntervals reads this string back in onCreate.
        outState.putString("com.torsavex.android.carapps.talnora.action.INTERVALS_DATA",
                EventInterval.formatIntervals(intervals, this, false,
                        getSelectedVehicleType(), getSelectedUnits()));
        outState.putString("com.torsavex.android.carapps.talnora.action.VEHICLE_TYPE", vehicleType);
        outState.putString("com.torsavex.android.carapps.talnora.action.VEHICLE_UNITS", vehicleUnits);
    }

    @Override
    public void setCaptureUri(Uri uri) {
        pendingUri = uri;
    }

    @Override
    public void setCaptureFile(File file) {
        pendingFile = file;
    }

    /**
     * Maps the checked chip's label back to a unit key on every call, so it always follows the
     * current chip rather than vehicleUnits.
     */
    public String getSelectedUnits() {
        return findUnitKey(this, getCheckedChipText(unitsGroup));
    }

    /**
     * Returns the live map, so changes made through it are seen by saveInterval and saveCar. A
     * chip change replaces the field with a new map.
     */
    public HashMap<String, EventInterval> getIntervals() {
        return intervals;
    }

    public String getSelectedVehicleType() {
        return findVehicleType(this, getCheckedChipText(vehicleTypeGroup));
    }

    /**
     * Takes a catalog key. The previous service's field values are stored before the switch, and
     * the new key must already be in intervals or the get calls throw.
     */
    public void selectInterval(String interval) {

        saveInterval(selectedInterval, false);

        selectedInterval = interval;

        intervalInput.setText(findService(interval, this).getName());
        intervalValueInput.setText(intervals.get(selectedInterval).getMileageText());
        intervalDaysInput.setText(intervals.get(selectedInterval).getMonthsText());
    }

    /**
     * Validates, builds the car and sets RESULT_OK, but does not finish. On failure, it shows a
     * dialog and returns false. openThisCar is sent as the open-this-car flag.
     */
    public boolean saveCar(boolean openThisCar) {

        long pickerValue = selectedDate;
        String nameString = nameInput.getText().toString().trim();
        // In add mode the id stays -1 and the index 0. Edit mode keeps the stored car's id and
        // index so the result replaces that car.
        long carId = -1L;
        int index = 0;

        if (operationType == OperationType.EDIT_OPERATION) {
            carId = editingCar.getId();
            index = editingCar.getIndex();
        }

        if (nameString.isEmpty()) {

            nameLayout.setError(getString(StringRes.NAME_REQUIRED));
            new MaterialAlertDialogBuilder(this).setTitle(getString(StringRes.VALIDATION_TITLE))
                    .setMessage(getString(StringRes.VALIDATION_MESSAGE))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(DrawableIds.ALERT_ICON)
                    .show();
            return false;
        }

        // Names are compared exactly, with only the input trimmed. Editing car 7 named "Van"
        // passes its own match, while another car named "Van" blocks the save. In add mode any
        // match with a stored car whose id is not -1 blocks it.
        List<GarageCar> garageCars = new TalnoRaDatabase(this).queryGarageCars(null);
        for (GarageCar garageCar : garageCars) {

            if (nameString.equals(garageCar.getName())) {

                if (carId != garageCar.getId()) {

                    nameLayout.setError(getString(StringRes.DUPLICATE_NAME));
                    new MaterialAlertDialogBuilder(this).setTitle(getString(StringRes.VALIDATION_TITLE))
                            .setMessage(getString(StringRes.VALIDATION_MESSAGE))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .setIcon(DrawableIds.ALERT_ICON)
                            .show();
                    return false;
                }
            }
        }

        // Writes back whatever the interval fields show, under the service whose display name is
        // in intervalInput, so the last edits are part of the saved data.
        saveInterval(intervalInput.getText().toString(), true);

        // Type and units are read from the checked chips rather than the vehicleType and
        // vehicleUnits fields.
        String checkedChipText = getCheckedChipText(vehicleTypeGroup);
        String vehicleTypeCode = findVehicleType(this, checkedChipText);

        String unitName = getCheckedChipText(unitsGroup);
        String unitKey = findUnitKey(AddCarActivity.this, unitName);

        // The interval string is built with the chip-derived type and unit, the same ones stored
        // on the car.
        GarageCar garageCar = new GarageCar(carId, imageUrl, nameString,
                pickerValue, plateInput.getText().toString().trim(), noteInput.getText().toString(),
                photoAdapter.filesToJson(), EventInterval.formatIntervals(intervals, this, true,
                vehicleTypeCode, unitKey), index, vehicleTypeCode, unitKey);

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.torsavex.android.carapps.talnora.action.SEND_GARAGE_CAR_RESULT");
        resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.GARAGE_CAR_RESULT", garageCar);
        resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_CAR_RESULT_OPERATION_TYPE",
                operationType.ordinal());
        resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.GARAGE_CAR_OPEN_THIS_CAR_RESULT", openThisCar);

        // Only the result is set here; saveAndClose and the save-and-open item call finish
        // themselves.
        setResult(RESULT_OK, resultIntent);

        return true;
    }

    public void setDate(long timeInMillis) {

        selectedDate = timeInMillis;

        // The value -1 marks "no date" and clears the field; any other value is formatted for
        // display.
        if (timeInMillis != -1) {
            dateInput.setText(formatDate(AddCarActivity.this, timeInMillis));
        } else {
            dateInput.setText("");
        }
    }
}
