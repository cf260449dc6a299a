/*
 * Screen for entering a new refuel record or editing an existing one. It collects date, time,
 * mileage, total cost, unit cost, volume, fuel type, a full-tank flag, notes and attachments, and
 * on save packs them into a FuelCarEventInfo returned to the caller through setResult. onCreate
 * reads the operation type from the intent, then fills the fields from the edited event, from
 * new-entry defaults, or from saved instance state. The three fuel amounts are kept as doubles
 * with -1 meaning unset, and three focus listeners share them to derive the missing amount from
 * the other two. Saving runs from the toolbar action or system back: focus is moved away first so
 * those listeners update the fields, then prepareResult validates and builds the result before
 * finish.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import app.talnora.adapters.FileAdapter;

import common.OperationType;
import talnora.R;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import app.talnora.screens.AddInfoSheet;

import app.ui.ImageAttachmentHelper;
import app.talnora.screens.AbstractOperationFragment;
import app.ui.NativeAdPresenter;
import app.talnora.screens.EventEditorFragment;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.talnora.model.MenuEvent;

import app.garage.VehicleUnits;

import app.talnora.util.TalnoRaUtil;

/**
 * Implements both helper interfaces so their default methods can run on this activity; several
 * overrides below only forward to those defaults, while getActivityLauncher, getPickerLauncher,
 * setCaptureUri and setCaptureFile expose this activity's own state to them.
 */
public class AddRefuelActivity extends AppCompatActivity implements ImageAttachmentHelper, NativeAdPresenter
{
    /**
     * Selected date in milliseconds; -1 means no date, which setDate shows as an empty field and
     * createDatePicker replaces with today. New entries start from
     * MaterialDatePicker.todayInUtcMilliseconds, a UTC midnight.
     */
    private long dateMillis;

    /**
     * Time text as shown in the time field; prepareResult takes the hour and minute from it
     * through TalnoRaUtil.getTimeComponent.
     */
    private String timeText;

    /**
     * Mileage passed in for today on a new entry, or -1; prepareResult treats an entered mileage
     * equal to it as unchanged, and it is saved so that comparison still holds after recreation.
     */
    private int knownMileage = -1;

    /**
     * The three fuel amounts use -1 as not set and are updated only by the focus listeners, by
     * onCreate and by state restore.
     */
    private double volume = -1;

    private double totalCost = -1;

    private double unitCost = -1;

    /**
     * Passed as its ordinal in intents and bundles, so the enum order must be the same wherever
     * the ordinal is read back.
     */
    private OperationType operationType = OperationType.ADD_OPERATION;

    private FileAdapter attachmentsAdapter;

    private TextInputLayout dateLayout;

    private TextInputEditText dateField;

    private TextInputLayout notesLayout;

    private TextInputEditText timeField;

    private TextInputLayout mileageLayout;

    private TextInputEditText mileageField;

    private TextInputEditText totalCostField;

    private TextInputEditText unitCostField;

    private TextInputEditText volumeField;

    private AutoCompleteTextView fuelTypeField;

    private MaterialCardView adCardView;

    private TextView adTitleView;

    private NativeAdView nativeAdView;

    private TextInputEditText notesField;

    private SwitchMaterial fullTankSwitch;

    private MaterialToolbar toolbar;

    private ScrollView scrollView;

    private Button attachmentButton;

    private AddInfoSheet attachmentSheet;

    private RecyclerView recyclerView;

    /**
     * Both launchers are created once in onCreate and handed to the attachment helper through
     * getPickerLauncher and getActivityLauncher.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;

    private ActivityResultLauncher<Intent> activityLauncher;
    private FuelCarEventInfo eventInfo;
    private ImageView fuelIcon;
    private TextInputLayout totalCostLayout;
    private TextInputLayout unitCostLayout;
    private TextInputLayout volumeLayout;
    private TextInputLayout fuelTypeLayout;
    /**
     * Target of the last camera capture, set by the helper through setCaptureFile and
     * setCaptureUri, kept across recreation by onSaveInstanceState and passed to
     * handleActivityResult when the result arrives.
     */
    private File lastFile;
    private Uri lastUri;
    /**
     * Hold the latest picker created by a touch on the date or time field.
     */
    private MaterialDatePicker<Long> datePicker;
    private MaterialTimePicker timePicker;

    /**
     * Forwards an activity result to the helper's handleAttachmentResult together with the capture
     * file and URI recorded before the launch.
     */
    public void handleActivityResult( Context context, File file, Uri uri, FileAdapter adapter, Button button, RecyclerView view, int requestCode, int resultCode, Intent intent )
    {
        handleAttachmentResult(context, file, uri, adapter, button, view, requestCode, resultCode, intent);
    }

    /**
     * Builds the FuelCarEventInfo from the current field contents and may set it as the activity
     * result. It returns false only when mileage validation fails, which keeps saveAndFinish from
     * finishing; a true return does not mean a result was set.
     */
    public boolean prepareResult( )
    {
        final long dateValue = dateMillis;
        final String timeStr = timeText;

        // Date and time are combined in UTC, matching the UTC midnight the date picker produces.
        // Example: dateMillis at UTC midnight and getTimeComponent returning 14 and 30 give that
        // day at 14:30:00.000 UTC.
        final Calendar dateAndTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateAndTime.setTimeInMillis(dateValue);
        dateAndTime.set(Calendar.HOUR_OF_DAY, TalnoRaUtil.getTimeComponent(timeStr, true));
        dateAndTime.set(Calendar.MINUTE, TalnoRaUtil.getTimeComponent(timeStr, false));
        // Seconds and milliseconds are cleared so the stored timestamp carries only the chosen
        // minute.
        dateAndTime.set(Calendar.SECOND, 0);
        dateAndTime.set(Calendar.MILLISECOND, 0);

        // -1 marks a new record; only an edit carries the id of the original event, so the caller
        // can update it.
        long eventId = -1;
        if ( operationType == OperationType.EDIT_OPERATION )
        {
            // conservo l'id originale per l'aggiornamento
            eventId = eventInfo.getDbId();
        }

        // An empty field leaves mileage at -1 and skips validation; a non-empty one is checked by
        // EventEditorFragment.validateMileage against the combined timestamp, and a failed check
        // aborts the save.
        int mileage = -1;
        final String mileageStr = mileageField.getText().toString();
        if ( !mileageStr.isEmpty() )
        {
            mileage = Integer.parseInt(mileageStr);

            if ( EventEditorFragment.validateMileage(this, mileageLayout, mileage, dateAndTime.getTimeInMillis()) == false )
                return false;
        }

        // The costs and volume are parsed again from the field text into locals that shadow the
        // member fields; empty text gives -1.
        double totalCost = -1;
        final String totalCostStr = totalCostField.getText().toString();
        if ( !totalCostStr.isEmpty()  )
        {
            totalCost = Double.parseDouble(totalCostStr);
        }

        double unitCost = -1;
        final String unitCostStr = unitCostField.getText().toString();
        if ( !unitCostStr.isEmpty() )
        {
            unitCost = Double.parseDouble(unitCostStr);
        }

        double volume = -1;
        final String volumeStr = volumeField.getText().toString();
        if ( !volumeStr.isEmpty() )
        {
            volume = Double.parseDouble(volumeStr);
        }

        // A blank fuel type is stored as the fuel_type_not_set string, which onCreate maps back to
        // an empty dropdown when editing.
        String fuelType = fuelTypeField.getText().toString().trim();
        if ( fuelType.isEmpty() )
            fuelType = getString(R.string.fuel_type_not_set);
        final String additionalNotes = notesField.getText().toString();
        final boolean isFullRefuel = fullTankSwitch.isChecked();

        // Attachments are stored as the JSON from filesToJson, the same form onCreate hands back
        // to loadFiles through getPlace when editing.
        FuelCarEventInfo info = new FuelCarEventInfo(eventId,
                TalnoRaUtil.getCurrentCarId(this), dateAndTime.getTimeInMillis(), mileage,
                totalCost, fuelType,
                unitCost, volume,
                isFullRefuel, -1, additionalNotes,
                attachmentsAdapter.filesToJson());

        // il risultato viene impostato solo se almeno un parametro del refuel è stato modificato
        if ( eventId != -1 ||
                totalCost != -1 ||
                unitCost != -1 ||
                volume != -1 ||
                !fuelType.equals(getString(R.string.fuel_type_not_set)) ||
                dateValue != MaterialDatePicker.todayInUtcMilliseconds() ||
                mileage != knownMileage ||
                !additionalNotes.isEmpty() ||
                attachmentsAdapter.getItems().size() != 1 )
        {
            // Every edit sets a result; a new entry sets one only if some value differs from the
            // defaults onCreate fills in. Example: an untouched new entry has id -1, all amounts
            // -1, the not-set fuel type, today's date, mileage equal to knownMileage and empty
            // notes, so only the attachment count can trigger a result, and only if it differs
            // from one. A fuel type prefilled from LAST_FUEL_TYPE already differs, so that entry
            // always returns a result.
            Intent result = new Intent();
            // The action string and extra keys are what the caller reads; the operation type goes
            // back as an ordinal.
            result.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");
            result.putExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", info);
            result.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", operationType.ordinal());
            setResult(RESULT_OK, result);
        }

        return true;
    }

    /**
     * Stores the date and mirrors it in the field; -1 clears the field instead of formatting.
     */
    public void setDate(long date)
    {
        dateMillis = date;

        if ( date != -1 )
            dateField.setText(TalnoRaUtil.formatDate(this, dateMillis));
        else
            dateField.setText("");
    }

    @Override
    public void onMoreMenuItemSelected(Activity activity, MenuEvent event)
    {
        ImageAttachmentHelper.super.onMoreMenuItemSelected(activity, event);
    }

    /**
     * Stores the time text and shows it; null or empty text clears the field.
     */
    public void setTime(String time)
    {
        timeText = time;

        if ( time != null && !time.isEmpty() )
            timeField.setText(timeText);
        else
            timeField.setText("");
    }

    @Override
    public ActivityResultLauncher<Intent> getActivityLauncher()
    {
        return activityLauncher;
    }

    @Override
    public ActivityResultLauncher<PickVisualMediaRequest> getPickerLauncher()
    {
        return pickerLauncher;
    }

    @Override
    public void populateNativeAdView( Activity activity, View parentView, NativeAd nativeAd, View adView, NativeAdView actualAdView, TextView titleView )
    {
        NativeAdPresenter.super.populateNativeAdView(activity, parentView, nativeAd, adView, actualAdView, titleView);
    }

    /**
     * Shared save path for the toolbar action and system back. Focus moves to the root layout
     * before prepareResult, so the focus-lost listener of a cost or volume field still being
     * edited runs first and any derived value is in the fields when they are parsed. When
     * validation fails the activity stays open.
     */
    public void saveAndFinish( )
    {
        TalnoRaUtil.hideKeyboard(this);

        removeFieldFocus();

        if ( prepareResult() == false )
            return;

        finish();
    }

    @Override
    public void showAttachmentSheet( AppCompatActivity activity, AddInfoSheet attachmentSheet )
    {
        ImageAttachmentHelper.super.showAttachmentSheet(activity, attachmentSheet);
    }

    public void handlePermissionsResult( Activity activity, int requestCode, String[] permissions, int[] grantResults )
    {
        handleAttachmentPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void removeAttachment( FileAdapter adapter, Button button, RecyclerView view, String str )
    {
        ImageAttachmentHelper.super.removeAttachment(adapter, button, view, str);
    }

    /**
     * Thin wrappers over the helper's registration and setup methods; each receives the same
     * adapter, button and list used throughout onCreate.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> registerMediaPicker( AppCompatActivity activity, FileAdapter adapter, Button button, RecyclerView view )
    {
        return registerMultiplePicker(activity, adapter, button, view);
    }

    public ActivityResultLauncher<Intent> registerActivityLauncher( AppCompatActivity activity, FileAdapter adapter, Button button, RecyclerView view )
    {
        return registerRemoveLauncher(activity, adapter, button, view);
    }

    public FileAdapter createAttachmentsAdapter( Activity activity, Bundle bundle, Button button, RecyclerView view, AddInfoSheet attachmentSheet )
    {
        return setupAttachmentGrid(activity, bundle, button, view, attachmentSheet);
    }

    /**
     * Used in onCreate together with TalnoRaUtil.shouldShowAds; both must return true before an ad
     * is loaded.
     */
    public boolean canShowAds( Context context )
    {
        return shouldShowAdAfterRecords(context);
    }

    @Override
    public void updateAttachmentViews( FileAdapter adapter, Button button, RecyclerView view )
    {
        ImageAttachmentHelper.super.updateAttachmentViews(adapter, button, view);
    }

    @Override
    public void setCaptureUri( Uri uri )
    {
        lastUri = uri;
    }

    @Override
    public void setCaptureFile( File file )
    {
        lastFile = file;
    }

    /**
     * Results delivered through this callback go to the attachment helper with the last capture
     * target.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        handleActivityResult(this, lastFile, lastUri, attachmentsAdapter, attachmentButton, recyclerView, requestCode, resultCode, intent);
    }

    /**
     * Order matters here: views are looked up before the attachment adapter and launchers are
     * built from them, fields are filled from the intent or saved state next, and the switch and
     * focus listeners are attached last so setup does not trigger them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        TalnoRaUtil.applyTheme(this, false);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_refuel);

        final Intent intent = getIntent();
        // A missing extra yields ordinal 0; the saved-state branch below may overwrite this value.
        operationType = OperationType.values()[intent.getIntExtra("com.torsavex.android.carapps.talnora.action.EDIT_FUEL_OPERATION_TYPE", 0)];

        fuelIcon = findViewById(R.id.full_tank_icon);
        totalCostLayout = findViewById(R.id.total_cost_layout);
        totalCostField = findViewById(R.id.total_cost_field);
        unitCostLayout = findViewById(R.id.unit_cost_layout);
        unitCostField = findViewById(R.id.unit_cost_field);
        volumeLayout = findViewById(R.id.volume_layout);
        volumeField = findViewById(R.id.volume_field);
        fuelTypeLayout = findViewById(R.id.fuel_type_layout);
        fuelTypeField = findViewById(R.id.fuel_type_field);
        fullTankSwitch = findViewById(R.id.full_tank_switch);
        adCardView = findViewById(R.id.ad_card);
        adTitleView = findViewById(R.id.ad_title);
        nativeAdView = findViewById(R.id.native_ad_view);
        mileageLayout = findViewById(R.id.mileage_layout);
        mileageField = findViewById(R.id.mileage_field);
        dateLayout = findViewById(R.id.date_layout);
        dateField = findViewById(R.id.date_field);
        timeField = findViewById(R.id.time_field);
        notesLayout = findViewById(R.id.notes_layout);
        notesField = findViewById(R.id.notes_field);
        attachmentButton = findViewById(R.id.attachment_button);
        attachmentSheet = AddInfoSheet.newInstance();
        recyclerView = findViewById(R.id.attachments_list);

        // savedInstanceState goes to the adapter setup; it is the bundle that onSaveInstanceState
        // fills with the attachment item list.
        attachmentsAdapter = createAttachmentsAdapter(this, savedInstanceState, attachmentButton, recyclerView, attachmentSheet);

        // The result launchers take the adapter and views, so they are created after both exist.
        activityLauncher = registerActivityLauncher(this, attachmentsAdapter, attachmentButton, recyclerView);
        pickerLauncher = registerMediaPicker(this, attachmentsAdapter, attachmentButton, recyclerView);

        attachmentButton.setOnClickListener(this::onAttachClicked);

        // Input filters on the numeric fields; unit cost and volume get 3, the same number of
        // decimals the focus listeners write back with formatDecimals.
        TalnoRaUtil.addDecimalFilter(totalCostField, true);
        TalnoRaUtil.addNumericFilter(unitCostField, true, 3);
        TalnoRaUtil.addNumericFilter(volumeField, true, 3);
        TalnoRaUtil.addDecimalFilter(mileageField, false);

        // mostra la pubblicità
        if ( TalnoRaUtil.shouldShowAds(this) && canShowAds(this) )
        {
            showNativeAd(this, adCardView, nativeAdView, adTitleView);
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        String[] array = getResources().getStringArray(R.array.fuel_types);
        List<String> items = Arrays.asList(array);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_item, items);
        fuelTypeField.setAdapter(adapter);

        scrollView = findViewById(R.id.scroll_view);

        // aggiunge il padding del toolbar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, AddRefuelActivity::applyTopInsets);

        // aggiunge il padding per la navigation bar in fondo
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, AddRefuelActivity::applyBottomInsets);

        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        if ( operationType == OperationType.EDIT_OPERATION )
            toolbar.setTitle(R.string.edit_refuel);
        else
            toolbar.setTitle(R.string.add_refuel);

        // Suffixes follow the configured currency, volume and mileage units; the unit cost suffix
        // joins the currency and volume symbol with a slash.
        totalCostLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(this));
        unitCostLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(this) + "/" + TalnoRaUtil.getVolumeUnitSymbol(this));
        volumeLayout.setSuffixText(TalnoRaUtil.getVolumeUnitSymbol(this));
        mileageLayout.setSuffixText(VehicleUnits.getCurrentUnitShortName(this));
        unitCostLayout.setHint(getString(R.string.unit_cost_hint, TalnoRaUtil.getVolumeUnitName(this)));

        // A null bundle is a fresh start: edit mode copies the passed event into the fields, add
        // mode fills defaults. Otherwise the views restore their own text and only the member
        // state is read back below.
        if ( savedInstanceState == null )
        {
            if ( operationType == OperationType.EDIT_OPERATION )
            {
                // The event is required in edit mode; getStation supplies the fuel type and
                // getPlace the attachment JSON.
                eventInfo = intent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.EDIT_FUEL_EVENT");

                // The stored timestamp is split into a day start for the date field and a
                // formatted time of day for the time field.
                setDate(TalnoRaUtil.startOfDay(eventInfo.getEventDate()));
                setTime(TalnoRaUtil.formatTimeOfDay(eventInfo.getEventDate(),true));
                notesField.setText(eventInfo.getNotes2());
                attachmentsAdapter.loadFiles(eventInfo.getPlace());

                totalCostField.setText(eventInfo.formatCost(this, false));
                unitCostField.setText(eventInfo.formatPricePerUnit(this, false));
                volumeField.setText(eventInfo.formatVolume(this, false));

                // A record saved with the not-set placeholder shows an empty dropdown, so saving
                // again without a choice writes the placeholder back.
                String fuelType = eventInfo.getStation();
                if ( fuelType.equals(getString(R.string.fuel_type_not_set)) )
                    fuelTypeField.setText("", false);
                else
                    fuelTypeField.setText(eventInfo.getStation(), false);
                mileageField.setText(eventInfo.formatMileage(this, false));

                // The amounts are copied into the member fields so the focus listeners derive from
                // the edited record's values.
                volume = eventInfo.getVolume();
                totalCost = eventInfo.getCost();
                unitCost = eventInfo.getPricePerUnit();

                // The switch listener is attached only at the end of onCreate, so the icon is set
                // here directly.
                fullTankSwitch.setChecked(eventInfo.isFullTank());
                fuelIcon.setImageResource(TalnoRaUtil.selectResId(eventInfo.isFullTank()));
            }
            else
            {
                // -1 when the caller gives no mileage for today; otherwise it prefills the field
                // and becomes the unchanged baseline in prepareResult.
                knownMileage = intent.getIntExtra("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", -1);
                if ( knownMileage != -1 )
                    mileageField.setText(Integer.toString(knownMileage));
                else
                    mileageField.setText("");

                setDate(MaterialDatePicker.todayInUtcMilliseconds());
                setTime(TalnoRaUtil.formatTimeOfDay(System.currentTimeMillis(), false));
                notesField.setText("");
                totalCostField.setText("");
                unitCostField.setText("");
                volumeField.setText("");
                fullTankSwitch.setChecked(false);

                // The last fuel type used is prefilled unless it is missing, empty or the not-set
                // placeholder.
                String lastFuelType = intent.getStringExtra("com.torsavex.android.carapps.talnora.action.LAST_FUEL_TYPE");
                if ( lastFuelType == null || lastFuelType.isEmpty() || lastFuelType.equals(getString(R.string.fuel_type_not_set)) )
                    fuelTypeField.setText("", false);
                else
                    fuelTypeField.setText(lastFuelType, false);

                // nuovo inserimento, imposta l'attenzione sul primo elemento
                totalCostField.requestFocus();
            }
        }
        else
        {
            // ripristina lo stato salvato e i listener dei picker ancora aperti
            if ( savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FULL_FUEL_INFO") == true )
            {
                // onSaveInstanceState always writes FULL_FUEL_INFO, even when eventInfo is null,
                // so this block runs on every restore from that method.
                operationType = OperationType.values()[savedInstanceState.getInt("com.torsavex.android.carapps.talnora.action.EDIT_FUEL_OPERATION_TYPE")];

                eventInfo = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.FULL_FUEL_INFO");

                dateMillis = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.PICKER_DATE_VALUE");
                timeText = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.PICKER_TIME_VALUE");

                knownMileage = savedInstanceState.getInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT");

                // Pickers are fragments and survive recreation, but the listeners added to them do
                // not, so a picker still showing gets a new positive-button listener bound to this
                // instance.
                final Fragment fragmentDate = getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
                if ( fragmentDate != null && fragmentDate instanceof MaterialDatePicker<?> )
                {
                    final MaterialDatePicker<Long> picker = (MaterialDatePicker<Long>) fragmentDate;

                    picker.addOnPositiveButtonClickListener(this::onDateRestored);
                }

                final Fragment fragmentTime = getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_TIME_DIALOG");
                if ( fragmentTime != null && fragmentTime instanceof MaterialTimePicker )
                {
                    MaterialTimePicker picker = (MaterialTimePicker) fragmentTime;
                    picker.addOnPositiveButtonClickListener(x -> this.restoreTimeFromFragment(fragmentTime, x));
                }
            }

            // The capture target is restored so a camera result arriving after recreation can
            // still be placed.
            if ( savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE") == true )
            {
                lastUri = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE");
            }

            if ( savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE") == true )
            {
                lastFile = new File(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE"));
            }

            // All three amounts are written together by onSaveInstanceState, so they are restored
            // only as a set.
            if ( savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FUEL_TOTAL_COST") &&
                    savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FUEL_UNIT_COST") &&
                    savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.FUEL_VOLUME") )
            {
                volume = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.FUEL_VOLUME");
                totalCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.FUEL_TOTAL_COST");
                unitCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.FUEL_UNIT_COST");
            }
        }

        // Runs on every start path so the attachment button and list match the adapter content.
        updateAttachmentViews(attachmentsAdapter, attachmentButton, recyclerView);

        // The date and time fields accept no typing; a touch opens the matching picker instead.
        dateField.setInputType(InputType.TYPE_NULL);
        dateField.setKeyListener(null);
        dateField.setOnTouchListener(this::onDateFieldTouch);

        timeField.setInputType(InputType.TYPE_NULL);
        timeField.setKeyListener(null);
        timeField.setOnTouchListener(this::onTimeFieldTouch);

        // Enabled from the start, so system back always goes through saveAndFinish; a failed
        // validation keeps the activity open.
        final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed( )
            {
                AddRefuelActivity.this.saveAndFinish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        fullTankSwitch.setOnCheckedChangeListener(this::onFullTankChanged);

        unitCostField.setOnFocusChangeListener(this::onUnitCostFocusChanged);
        volumeField.setOnFocusChangeListener(this::onVolumeFocusChanged);
        totalCostField.setOnFocusChangeListener(this::onTotalCostFocusChanged);
    }

    @Override
    protected void onDestroy( )
    {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // The attachment helper sees the permission result before the default handling.
        handlePermissionsResult(this, requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The views keep their own text; this bundle carries the rest: attachments, capture
        // target, edit event, picker values, operation type, known mileage and the three amounts.
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST", attachmentsAdapter.getItems());
        // The capture target is written only when set, which is why onCreate checks for these
        // keys.
        if ( lastUri != null )
            outState.putParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE", lastUri);
        if ( lastFile != null )
            outState.putString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE", lastFile.getAbsolutePath());

        outState.putParcelable("com.torsavex.android.carapps.talnora.action.FULL_FUEL_INFO", eventInfo);
        outState.putLong("com.torsavex.android.carapps.talnora.action.PICKER_DATE_VALUE", dateMillis);
        outState.putString("com.torsavex.android.carapps.talnora.action.PICKER_TIME_VALUE", timeText);
        outState.putInt("com.torsavex.android.carapps.talnora.action.EDIT_FUEL_OPERATION_TYPE", operationType.ordinal());
        outState.putInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT", knownMileage);

        outState.putDouble("com.torsavex.android.carapps.talnora.action.FUEL_TOTAL_COST", totalCost);
        outState.putDouble("com.torsavex.android.carapps.talnora.action.FUEL_UNIT_COST", unitCost);
        outState.putDouble("com.torsavex.android.carapps.talnora.action.FUEL_VOLUME", volume);
    }

    @Override
    public void attachFileFromUri( Context context, Uri content, FileAdapter adapter, Button button, RecyclerView view, boolean flag, int index )
    {
        ImageAttachmentHelper.super.attachFileFromUri(context, content, adapter, button, view, flag, index);
    }

    @Override
    public void launchCameraCapture( Activity activity )
    {
        ImageAttachmentHelper.super.launchCameraCapture(activity);
    }

    public void showNativeAd( Activity activity, View adCardView, NativeAdView actualAdView, TextView titleView )
    {
        loadAndShowNativeAd(activity, null, adCardView, actualAdView, titleView);
    }

    /**
     * Moving focus to the root layout takes it away from the field being edited, so that field's
     * focus listener recalculates.
     */
    public void removeFieldFocus()
    {
        // forza la perdita di fuoco della casella sotto
        ConstraintLayout rootLayout = findViewById(R.id.root_layout);
        rootLayout.requestFocus();
    }

    /**
     * Opens the date dialog at the current date, or today when none is set, under the fixed tag
     * that the touch handler and onCreate use to find it.
     */
    private MaterialDatePicker<Long> createDatePicker( )
    {
        final MaterialDatePicker<Long> dialog = AbstractOperationFragment.createDatePicker(this, (dateMillis == -1 ? MaterialDatePicker.todayInUtcMilliseconds() : dateMillis));

        dialog.addOnPositiveButtonClickListener(date -> onDateSelected(date));
        dialog.show(getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_DATE_DIALOG");

        return dialog;
    }

    /**
     * Starts a 24-hour clock dialog at the hour and minute taken from the time field text.
     */
    private MaterialTimePicker createTimePicker( )
    {
        final String timeStr = timeField.getText().toString();
        final int hour = TalnoRaUtil.getTimeComponent(timeStr, true);
        final int minute = TalnoRaUtil.getTimeComponent(timeStr, false);

        MaterialTimePicker timeDialog = new MaterialTimePicker.Builder().setTimeFormat(TimeFormat.CLOCK_24H).setHour(hour).setMinute(minute)
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK).build();

        timeDialog.addOnPositiveButtonClickListener(x -> this.onTimeSelected(timeDialog, x));
        timeDialog.show(getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_TIME_DIALOG");

        return timeDialog;
    }

    private void onAttachClicked(View x)
    {
        showAttachmentSheet(this, attachmentSheet);
    }

    /**
     * The navigation icon finishes without prepareResult, so no result is set there, unlike the
     * back gesture.
     */
    private void onBackClicked( View x )
    {
        finish();
    }

    /**
     * On focus loss, reads the unit cost and derives a missing amount: if volume is unset it is
     * computed from the total, otherwise the total is recomputed from unit cost times volume.
     * Example: total 50, volume unset and unit cost 2 give volume 25, written back with three
     * decimals.
     */
    private void onUnitCostFocusChanged(View v, boolean hasFocus)
    {
        if ( !hasFocus )
        {
            final String unitCostStr = ((TextInputEditText)v).getText().toString();

            if ( unitCostStr.isEmpty() )
                unitCost = -1;
            else
                unitCost = Double.parseDouble(unitCostStr);

            // calcolo l'altro elemento con un livello di priorità predefinito tra quantità e totale
            if ( unitCost != -1 )
            {
                if ( volume == -1 )
                {
                    // A unit cost of zero or below never divides, so volume stays unset.
                    if ( totalCost != -1 && unitCost > 0 )
                        volume = totalCost / unitCost;
                }
                else
                    totalCost = unitCost * volume;
            }

            // Both other fields are rewritten from the members, so a derived value appears and -1
            // shows as empty.
            if ( totalCost == -1 )
                totalCostField.setText("");
            else
                totalCostField.setText(TalnoRaUtil.formatTwoDecimals(totalCost));

            if ( volume == -1 )
                this.volumeField.setText("");
            else
                this.volumeField.setText(TalnoRaUtil.formatDecimals(volume, 3));
        }
    }

    /**
     * Mirror of the unit cost case with volume as input. Example: volume 40 and unit cost 1.5 make
     * the total 60; with unit cost unset and total 60, unit cost becomes 60 / 40 = 1.5.
     */
    private void onVolumeFocusChanged(View v, boolean hasFocus)
    {
        if ( !hasFocus )
        {
            final String volumeStr = ((TextInputEditText)v).getText().toString();

            if ( volumeStr.isEmpty() )
                volume = -1;
            else
                volume = Double.parseDouble(volumeStr);

            if ( volume != -1 )
            {
                if ( unitCost == -1 )
                {
                    if ( totalCost != -1 && volume > 0 )
                        unitCost = totalCost / volume;
                }
                else
                    totalCost = unitCost * volume;
            }

            if ( totalCost == -1 )
                totalCostField.setText("");
            else
                totalCostField.setText(TalnoRaUtil.formatTwoDecimals(totalCost));

            if ( unitCost == -1 )
                this.unitCostField.setText("");
            else
                this.unitCostField.setText(TalnoRaUtil.formatDecimals(unitCost, 3));
        }
    }

    /**
     * Total as input: an empty total is recomputed from unit cost times volume when both exist; a
     * given total fills unit cost from volume if unit cost is unset, otherwise recomputes volume
     * from unit cost. Example: total 60 with unit cost 1.5 gives volume 40, replacing any earlier
     * volume.
     */
    private void onTotalCostFocusChanged(View v, boolean hasFocus)
    {
        if ( !hasFocus )
        {
            final String totalCostStr = ((TextInputEditText)v).getText().toString();

            if ( totalCostStr.isEmpty() )
                totalCost = -1;
            else
                totalCost = Double.parseDouble(totalCostStr);

            if ( totalCost == -1 )
            {
                // calcola il costo in base al costo unitario e al valore, se possibile
                if ( unitCost != -1 && volume != -1 )
                    totalCost = unitCost * volume;
            }
            else
            {
                // è stato impostato un costo, ora controlla se esiste un costo unitario e quantità
                if ( unitCost == -1 )
                {
                    // calcola il costo unitario in base al costo totale e alla quantità (se possibile)
                    if ( volume != -1 )
                    {
                        // Zero volume leaves unit cost unset, avoiding a division by zero.
                        if ( volume > 0 )
                            unitCost = totalCost / volume;
                    }
                }
                else
                {
                    // calcola la quantità (se possibile)
                    if ( unitCost > 0 )
                        volume = totalCost / unitCost;
                }
            }

            if ( totalCost == -1 )
                totalCostField.setText("");
            else
                totalCostField.setText(TalnoRaUtil.formatTwoDecimals(totalCost));

            if ( unitCost == -1 )
                this.unitCostField.setText("");
            else
                this.unitCostField.setText(TalnoRaUtil.formatDecimals(unitCost, 3));

            if ( volume == -1 )
                this.volumeField.setText("");
            else
                this.volumeField.setText(TalnoRaUtil.formatDecimals(volume, 3));
        }
    }

    /**
     * Moves the toolbar clear of the status bar and cutout using margins; the layout params must
     * be margin params or the cast fails. Returning CONSUMED stops these insets from reaching the
     * toolbar's children.
     */
    private static WindowInsetsCompat applyTopInsets( View view, WindowInsetsCompat insets)
    {
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = bars.top;
        lp.leftMargin = bars.left;
        lp.rightMargin = bars.right;
        view.setLayoutParams(lp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Same for the scroll view's bottom and sides; the IME type is included so the bottom margin
     * grows with the keyboard and the lower fields stay reachable.
     */
    private static WindowInsetsCompat applyBottomInsets( View view, WindowInsetsCompat insets)
    {
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = bars.left;
        lp.rightMargin = bars.right;
        lp.bottomMargin = bars.bottom;
        view.setLayoutParams(lp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Only the save action is handled; false leaves other items to other handlers.
     */
    private boolean onMenuItemClick( MenuItem item )
    {
        final int itemId = item.getItemId();

        if ( itemId == R.id.action_save )
        {
            saveAndFinish();

            return true;
        }

        return false;
    }

    /**
     * Listener re-attached to a restored date picker; updates the member and the field like
     * onDateSelected.
     */
    private void onDateRestored(Long selection)
    {
        dateMillis = selection;
        final String dateString = TalnoRaUtil.formatDate(this, dateMillis);
        dateField.setText(dateString);
    }

    /**
     * Reads hour and minute from the restored time picker and updates the field and timeText
     * together.
     */
    private void restoreTimeFromFragment( Fragment fragmentTime, View x )
    {
        MaterialTimePicker timePicker = (MaterialTimePicker) fragmentTime;
        final String timeStr = TalnoRaUtil.formatHourMinute(timePicker.getHour(), timePicker.getMinute());
        timeField.setText(timeStr);
        timeText = timeStr;
    }

    /**
     * Opens the date picker on finger-up unless a fragment with its tag already exists, so
     * repeated taps do not stack dialogs. Returning false leaves the event to the field's own
     * handling.
     */
    private boolean onDateFieldTouch( View v, MotionEvent tEvent )
    {
        final int action = tEvent.getAction();
        if ( action == MotionEvent.ACTION_UP )
        {
            final Fragment fragmentDate = getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_DATE_DIALOG");
            if ( fragmentDate == null || !(fragmentDate instanceof MaterialDatePicker<?>) )
            {
                datePicker = createDatePicker();
            }
        }

        return false;
    }

    /**
     * Same check for the time dialog.
     */
    private boolean onTimeFieldTouch(View v, MotionEvent tEvent)
    {
        final int action = tEvent.getAction();
        if ( action == MotionEvent.ACTION_UP )
        {
            final Fragment fragmentTime = getSupportFragmentManager().findFragmentByTag("com.torsavex.android.carapps.talnora.action_TIME_DIALOG");
            if ( fragmentTime == null || !(fragmentTime instanceof MaterialTimePicker) )
            {
                timePicker = createTimePicker();
            }
        }

        return false;
    }

    private void onFullTankChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The icon resource follows the switch state.
        fuelIcon.setImageResource(TalnoRaUtil.selectResId(fullTankSwitch.isChecked()));
    }

    private void onDateSelected(Long x)
    {
        dateMillis = x;
        final String dateString = TalnoRaUtil.formatDate(this, dateMillis);
        dateField.setText(dateString);
    }

    /**
     * timeText is updated alongside the field because prepareResult and onSaveInstanceState read
     * the member, not the field.
     */
    private void onTimeSelected(MaterialTimePicker dialog, View x)
    {
        final String timeStr = TalnoRaUtil.formatHourMinute(dialog.getHour(), dialog.getMinute());
        timeField.setText(timeStr);
        timeText = timeStr;
    }
}
