/*
 * Holds the state and views shared by a reminder editor: subclasses call setupViews once the
 * layout is set, then applyIntentExtras and bindEvent, and supply onTypeSelected, saveReminder and
 * refreshMonthsInterval. The due date, event id, base mileage, attachments and selected type key
 * survive recreation through the bundle. The restore in setupViews and the first-start-only
 * setters split the work so intent data never overwrites restored state.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import app.talnora.model.CarInfo;
import app.talnora.screens.CarInfoSheet;
import app.talnora.util.TalnoRaUtil;
import common.OperationType;
import talnora.R;

/**
 * Base of AddReminderActivity: the toolbar, the text, comment, due mileage and due date fields, the
 * selected type, the base mileage and whether an entry is added or edited. A picked due date calls
 * refreshMonthsInterval.
 */
public abstract class BaseTalnoRaActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    private TextInputEditText textInput;
    private TextInputEditText commentsInput;
    private TextInputEditText dueMileageInput;
    private TextInputEditText dueDateInput;
    /**
     * New editors add unless a subclass switches to editing.
     */
    private OperationType operationType = OperationType.ADD_OPERATION;
    private CarInfoSheet typeSheet;
    private CarInfo selectedType;
    /**
     * Stays -1 until bindEvent or a restored bundle supplies a database id.
     */
    private long eventId = -1;
    /**
     * Doubles as the picker's initial selection, so an unset date opens the picker on today, as
     * UTC milliseconds.
     */
    private long dueDate = MaterialDatePicker.todayInUtcMilliseconds();
    /**
     * Stays -1 until set; it is also the fallback when the intent carries no mileage extra.
     */
    private int currentMileage = -1;
    private String attachments;

    public abstract void onTypeSelected(CarInfo type);

    public abstract void saveReminder();

    public abstract void refreshMonthsInterval();

    protected void setupViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar);
        textInput = findViewById(R.id.textInput);
        commentsInput = findViewById(R.id.commentsInput);
        dueMileageInput = findViewById(R.id.dueMileageInput);
        dueDateInput = findViewById(R.id.dueDateInput);
        // Without a key listener the field takes no typing, so the date can only come from the
        // picker.
        dueDateInput.setKeyListener(null);
        dueDateInput.setOnClickListener(v -> {
            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(dueDate).build();
            picker.addOnPositiveButtonClickListener(selection -> {
                // The date is stored before refreshMonthsInterval runs, so the subclass reads the
                // new value through getDueDate.
                setDueDate(selection);
                refreshMonthsInterval();
            });
            picker.show(getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action_ADD_DATE_DIALOG");
        });
        // A non-null bundle means recreation: the values come back under the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.SAVED_DB_ID");
            dueDate = savedInstanceState.getLong("com.torsavex.android.carapps.talnora.action.PICKER_VALUE");
            currentMileage = savedInstanceState.getInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT");
            attachments = savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.CATEGOR_IMAGE_URL");
            // Only the type's key is saved, so the type is rebuilt from it with this activity as
            // context.
            selectedType = new CarInfo(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO"), this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("com.torsavex.android.carapps.talnora.action.SAVED_DB_ID", eventId);
        outState.putLong("com.torsavex.android.carapps.talnora.action.PICKER_VALUE", dueDate);
        outState.putInt("com.torsavex.android.carapps.talnora.action.MILEAGE_FROM_INTENT", currentMileage);
        outState.putString("com.torsavex.android.carapps.talnora.action.CATEGOR_IMAGE_URL", attachments);
        outState.putString("com.torsavex.android.carapps.talnora.action.SELECTED_CAR_INFO", selectedType.getKey());
    }

    /** First start only: the mileage given by the intent becomes the base mileage. */
    protected void applyIntentExtras(Intent intent, Bundle savedInstanceState) {
        // On recreation the bundle has already restored the mileage, so the intent is read only on
        // first start.
        if (savedInstanceState == null) {
            setCurrentMileage(intent.getIntExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_MILEAGE", currentMileage));
        }
    }

    /** First start only: takes the entry's database id and puts its name into the text field. */
    protected void bindEvent(GeneralInfo info, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            eventId = info.getDbId();
            textInput.setText(info.getCategory());
        }
    }

    /**
     * General service and paper types keep a free text, any other type puts its title into the text
     * field.
     */
    public void setSelectedType(CarInfo type, boolean clear) {
        // For the two general keys the text field holds the user's own text, cleared only when
        // switching from an earlier type. Example: bindEvent puts "Oil" in the field, a first pick
        // of paper_general keeps "Oil" because selectedType is still null, and a later pick of
        // service_general empties it.
        if (type.getKey().equals("service_general") || type.getKey().equals("paper_general")) {
            if (selectedType != null) {
                textInput.setText("");
            }
        } else {
            textInput.setText(type.getName());
        }
        // Stored before the callback so onTypeSelected can also read it through getSelectedType.
        selectedType = type;
        onTypeSelected(type);
    }

    public CarInfo getSelectedType() {
        return selectedType;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
        dueDateInput.setText(TalnoRaUtil.formatDate(this, dueDate));
    }

    public void clearDueDate() {
        // The field shows nothing, yet getDueDate then returns today's milliseconds rather than a
        // marker for no date.
        dueDate = MaterialDatePicker.todayInUtcMilliseconds();
        dueDateInput.setText("");
    }

    public long getDueDate() {
        return dueDate;
    }

    public TextInputEditText getDueDateInput() {
        return dueDateInput;
    }

    public TextInputEditText getDueMileageInput() {
        return dueMileageInput;
    }

    public TextInputEditText getTextInput() {
        return textInput;
    }

    public TextInputEditText getCommentsInput() {
        return commentsInput;
    }

    public MaterialToolbar getToolbar() {
        return toolbar;
    }

    public void setTypeSheet(CarInfoSheet typeSheet) {
        this.typeSheet = typeSheet;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public int getCurrentMileage() {
        return currentMileage;
    }

    public void setCurrentMileage(int currentMileage) {
        this.currentMileage = currentMileage;
    }

    public long getEventId() {
        return eventId;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }
}
