/*
 * Edits one repair or papers event for the current car. The form is filled in one of three ways:
 * an existing event is loaded, a new one is seeded from an optional reminder, or saved state is
 * restored. Repair forms keep parts, labor and total cost in fields shared by three focus-loss
 * listeners, where -1 means an empty value and each listener recomputes the others. Saving reads
 * the form back and checks the mileage against neighbouring recorded mileages. It then either
 * hands the built event to the host activity as its result or merges it into a caller's list in
 * select mode.
 */
package app.talnora.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.talnora.adapters.FileAdapter;
import app.talnora.core.DrawableIds;
import common.EventType;
import app.talnora.core.IdRes;
import app.talnora.core.LayoutIds;
import common.OperationType;
import app.talnora.core.StringRes;
import app.talnora.model.CarInfo;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;
import app.ui.ImageAttachmentHelper;

import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

public class EventEditorFragment extends AbstractOperationFragment implements ImageAttachmentHelper {

    /**
     * Rejects a mileage below the mileage recorded for the date or above the first mileage
     * recorded after it. A lookup result of -1 means there is no such record and skips that bound.
     * For example, with 12000 on the date and 15000 later, 11800 fails as too low and 16000 as too
     * high. On failure it sets the error on the given layout, shows a dialog describing the event
     * at the bounding mileage, and returns false; the caller must stop saving then.
     */
    public static boolean validateMileage(Context context, TextInputLayout mileageLayout, int mileage, long date) {
        TalnoRaDatabase db = new TalnoRaDatabase(context);

        int lastMileage = db.getMileageOnDay(date, false, -1L);
        int firstMileageAfterDate = db.getFirstMileageAfter(date);

        // finalMessage goes on the input layout, while message2 carries the event description
        // shown as the dialog body.
        String finalMessage = "";
        String message2 = "";

        if ((lastMileage != -1 && mileage < lastMileage)
                || (firstMileageAfterDate != -1 && mileage > firstMileageAfterDate)) {

            if (lastMileage != -1 && mileage < lastMileage) {
                finalMessage = context.getString(StringRes.mileageTooLow,
                        GeneralInfo.formatQuantity(lastMileage, context, null, true));
                message2 = db.describeEventAtMileage(context, lastMileage);
            }

            // Checked after the low bound, so if both bounds fail, the too-high message and its
            // event replace the too-low ones.
            if (firstMileageAfterDate != -1 && mileage > firstMileageAfterDate) {
                finalMessage = context.getString(StringRes.mileageTooHigh,
                        GeneralInfo.formatQuantity(firstMileageAfterDate, context, null, true));

                message2 = db.describeEventAtMileage(context, firstMileageAfterDate);
            }

            if (!finalMessage.isEmpty()) {
                mileageLayout.setError(finalMessage);

                new MaterialAlertDialogBuilder(context)
                        .setTitle(context.getString(StringRes.errorTitle))
                        .setMessage(message2)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {

                        })
                        .setIcon(DrawableIds.warningIcon)
                        .show();
            }

            return false;
        }
        return true;
    }

    /**
     * Second notes field of repair forms, filled from getNotes3 when editing and passed as notes2
     * to the repair constructor on save.
     */
    private TextInputEditText descriptionInput2;

    private TextInputEditText partsCostInput;
    private TextInputEditText laborCostInput;

    private TextInputEditText totalCostInput;

    /**
     * Layout around descriptionInput2; onCarChanged hides it for the mileage actualization
     * category.
     */
    private TextInputLayout actualizationLayout;

    private TextInputLayout partsLayout;
    private TextInputLayout laborLayout;

    private TextInputLayout totalLayout;

    /**
     * Pending camera capture target, set through setCaptureFile and setCaptureUri and passed to
     * the attachment result handler. It is kept across recreation in the saved state.
     */
    private File photoFile;
    private Uri photoUri;

    private ConstraintLayout rootLayout;

    private RecyclerView attachmentsList;

    /**
     * Chosen from the arguments in onCreateView. Only REPAIRS looks up the repair-only views, so
     * those fields stay null for other types and each use of them sits behind this check.
     */
    EventType infoType;

    /**
     * Its click opens the attachment sheet; it is also passed to the attachment helpers together
     * with the attachment list.
     */
    private Button saveButton;

    private MaterialCardView actualizationCard;
    private MaterialCardView laborCard;

    private FileAdapter attachmentAdapter;

    private AddInfoSheet attachmentHelper;

    /**
     * Last committed cost values, -1 when the matching input is empty. The focus listeners read
     * and update them together, and they are saved and restored as a set of three.
     */
    private double partsCost = -1;
    private double laborCost = -1;
    private double totalCost = -1;

    /**
     * Both launchers are registered in onCreateView and returned by the getters that
     * ImageAttachmentHelper requires.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;

    private ActivityResultLauncher<Intent> intentLauncher;

    @Override
    public ActivityResultLauncher<Intent> getActivityLauncher() {
        return intentLauncher;
    }

    @Override
    public ActivityResultLauncher<PickVisualMediaRequest> getPickerLauncher() {
        return pickerLauncher;
    }

    /**
     * For repair forms, the mileage actualization category hides the actualization card and notes
     * layout and clears all three cost inputs, resetting their values to -1. Any other category
     * shows them again. Papers forms have none of these views, so nothing happens for them.
     */
    @Override
    public void onCarChanged(CarInfo info) {
        if (infoType == EventType.REPAIRS) {
            if (info.getKey().equals("service_mileage_actualization")) {
                actualizationCard.setVisibility(View.GONE);
                laborCard.setVisibility(View.VISIBLE);
                actualizationLayout.setVisibility(View.GONE);

                partsCostInput.setText("");
                laborCostInput.setText("");
                totalCostInput.setText("");
                partsCost = laborCost = totalCost = -1;
            } else {
                actualizationCard.setVisibility(View.VISIBLE);
                laborCard.setVisibility(View.VISIBLE);
                actualizationLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the form in a fixed order: views first, then the category sheet, attachments and
     * launchers, then field values from one of three sources, and last the repair cost listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = requireArguments();

        // Type and operation come from argument ordinals; a missing key gives ordinal 0, the first
        // constant of each enum.
        infoType = EventType.values()[bundle.getInt("com.torsavex.android.carapps.talnora.action.INFO_TYPE", 0)];
        setOperationType(OperationType.values()[bundle.getInt("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", 0)]);

        View v;
        if (infoType == EventType.REPAIRS) {
            v = inflater.inflate(LayoutIds.repairsEditor, container, false);
        } else {
            v = inflater.inflate(LayoutIds.papersEditor, container, false);
        }

        rootLayout = v.findViewById(IdRes.rootLayout);

        initCommonViews(v, savedInstanceState);

        TalnoRaDatabase db = new TalnoRaDatabase(requireContext());

        // The category sheet depends on both the event type and the vehicle type read from the
        // database.
        setInfoSheet(CarInfoSheet.newInstance(infoType, db.getCarVehicleType(requireContext())));

        if (infoType == EventType.REPAIRS) {
            descriptionInput2 = v.findViewById(IdRes.repairNotesInput);

            actualizationLayout = v.findViewById(IdRes.repairNotesLayout);

            partsCostInput = v.findViewById(IdRes.partsCostInput);
            laborCostInput = v.findViewById(IdRes.laborCostInput);

            partsLayout = v.findViewById(IdRes.partsLayout);
            laborLayout = v.findViewById(IdRes.laborLayout);

            // Both repair cost inputs show the currency unit as a suffix, like the total below.
            partsLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(requireContext()));
            laborLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(requireContext()));

            actualizationCard = v.findViewById(IdRes.actualizationCard);
            laborCard = v.findViewById(IdRes.laborCard);

            TalnoRaUtil.addDecimalFilter(partsCostInput, true);
            TalnoRaUtil.addDecimalFilter(laborCostInput, true);
        }

        totalCostInput = v.findViewById(IdRes.totalCostInput);
        totalLayout = v.findViewById(IdRes.totalLayout);

        // The total input exists on both layouts, so it is looked up outside the repair-only
        // block.
        totalLayout.setSuffixText(TalnoRaUtil.getCurrencyUnit(requireContext()));

        saveButton = v.findViewById(IdRes.saveButton);

        TalnoRaUtil.addDecimalFilter(totalCostInput, true);

        // The lambda reads attachmentHelper at click time, so creating it after setting the
        // listener is still in time.
        saveButton.setOnClickListener(view -> {
            showAttachmentSheet((AppCompatActivity) requireActivity(), attachmentHelper);
        });

        attachmentHelper = AddInfoSheet.newInstance();

        attachmentsList = v.findViewById(IdRes.attachmentsList);

        // The adapter is built with savedInstanceState, and both launchers are registered here
        // during view creation.
        attachmentAdapter = setupAttachmentGrid(this, savedInstanceState, saveButton, attachmentsList, attachmentHelper);

        intentLauncher = registerRemoveLauncher(this, attachmentAdapter, saveButton, attachmentsList);

        pickerLauncher = registerMultiplePicker(this, attachmentAdapter, saveButton, attachmentsList);

        // Without saved state the form is filled from the database when editing, or from defaults
        // and an optional reminder when adding. After recreation only the capture target and the
        // cost values are reloaded here.
        if (savedInstanceState == null) {
            if (getOperationType() == OperationType.EDIT_OPERATION) {
                BasicCarEventInfo info = db.getEventById(bundle.getLong("com.torsavex.android.carapps.talnora.action.ELEMENT_DB_ID"));

                // A missing event ends the host activity; the view is still returned because
                // onCreateView must return one.
                if (info == null) {
                    requireActivity().finish();
                    return v;
                }

                if (infoType == EventType.REPAIRS) {
                    descriptionInput2.setText(((RepairCarEventInfo) info).getNotes3());

                    partsCostInput.setText(((RepairCarEventInfo) info).formatPartsCost(requireContext(), false));
                    laborCostInput.setText(((RepairCarEventInfo) info).formatLaborCost(requireContext(), false));

                    // The numeric costs are stored next to their text so the focus listeners start
                    // from the loaded values rather than -1.
                    partsCost = ((RepairCarEventInfo) info).getPartsCost();
                    laborCost = ((RepairCarEventInfo) info).getLaborCost();
                }

                setPickerValue(info.getEventDate());

                getMileageInput().setText(info.formatMileage(requireContext(), false));

                getPriceInput().setText(info.getNotes2());

                totalCostInput.setText(info.formatCost(requireContext(), false));

                // totalCost mirrors the formatted total written just above, for the same reason.
                totalCost = info.getCost();

                selectCar(new CarInfo(info.getTitle(), requireContext()), false);

                initFromInfo(info, savedInstanceState);

                setImageUrl(info.getNotes());

                // Attachments are loaded from the value returned by getPlace.
                attachmentAdapter.loadFiles(info.getPlace());
            } else {
                // Without a reminder the default category for the type is selected. With one, its
                // title, category and notes prefill the form after initFromReminder has run.
                CarReminder reminder = requireArguments().getParcelable("com.torsavex.android.carapps.talnora.action.FROM_REMINDER");

                if (infoType == EventType.REPAIRS) {
                    if (reminder == null) {
                        selectCar(new CarInfo("service_general", requireContext()), true);
                    }
                } else {
                    if (reminder == null) {
                        selectCar(new CarInfo("paper_general", requireContext()), true);
                    }
                }

                // New events default to today's date as UTC midnight milliseconds, the same value
                // saveEventInfo compares against to tell whether the date changed.
                setPickerValue(com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds());

                // The known mileage for today falls back to 0 when the argument is missing.
                initFromReminder(requireArguments().getInt("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY"),
                        reminder, savedInstanceState);

                if (reminder != null) {
                    selectCar(new CarInfo(reminder.getTitle(), requireContext()), false);
                    getDescriptionInput().setText(reminder.getCategory());

                    setImageUrl(reminder.getNotes());
                }
            }
        } else {
            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE")) {
                // The capture target is restored so a result arriving after recreation still
                // reaches handleActivityResult with its file and URI.
                photoUri = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE");
            }

            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE")) {
                photoFile = new File(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE"));
            }

            // Costs are restored only when all three keys are present; onSaveInstanceState always
            // writes them together.
            if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.PARTS_COST") &&
                    savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LABOUR_COST") &&
                    savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.TOTAL_COST")) {
                partsCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.PARTS_COST");
                laborCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.LABOUR_COST");
                totalCost = savedInstanceState.getDouble("com.torsavex.android.carapps.talnora.action.TOTAL_COST");
            }

            // Reapplies the category's visibility rules. For the actualization category this also
            // clears the cost inputs and sets the just-restored costs back to -1.
            onCarChanged(getSelectedCarInfo());
        }

        updateAttachmentViews(attachmentAdapter, saveButton, attachmentsList);

        if (infoType == EventType.REPAIRS) {
            // On focus loss the typed parts cost is committed and the total rebuilt from parts and
            // labor, treating -1 as absent. Parts 30 with labor 20 gives 50.00, parts 30 with
            // empty labor gives 30.00, and both empty clears the total input.
            partsCostInput.setOnFocusChangeListener((skip, focus) -> {
                if (!focus) {
                    String partsCostString = ((TextInputEditText) skip).getText().toString();

                    if (partsCostString.isEmpty()) {
                        partsCost = -1;
                    } else {
                        partsCost = Double.parseDouble(partsCostString);
                    }

                    if (partsCost == -1) {
                        totalCost = laborCost;
                    } else {
                        if (laborCost == -1) {
                            totalCost = partsCost;
                        } else {
                            totalCost = partsCost + laborCost;
                        }
                    }

                    if (totalCost == -1) {
                        totalCostInput.setText("");
                    } else {
                        totalCostInput.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                    }
                }
            });

            // Same rule from the labor side: labor 20 with empty parts gives a total of 20.00.
            laborCostInput.setOnFocusChangeListener((skip, focus) -> {
                if (!focus) {
                    String laborCostString = ((TextInputEditText) skip).getText().toString();

                    if (laborCostString.isEmpty()) {
                        laborCost = -1;
                    } else {
                        laborCost = Double.parseDouble(laborCostString);
                    }

                    if (laborCost == -1) {
                        totalCost = partsCost;
                    } else {
                        if (partsCost == -1) {
                            totalCost = laborCost;
                        } else {
                            totalCost = partsCost + laborCost;
                        }
                    }

                    if (totalCost == -1) {
                        totalCostInput.setText("");
                    } else {
                        totalCostInput.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                    }
                }
            });

            // Recomputes the total from the parts, or derives the missing part from the entered total
            totalCostInput.setOnFocusChangeListener((skip, focus) -> {
                // A cleared total is refilled from whichever costs are set. When a total is typed
                // and both costs are set, the sum wins: parts 30, labor 20 and a typed 60 end up
                // as 50.00.
                if (!focus) {
                    String totalCostString = ((TextInputEditText) skip).getText().toString();

                    if (totalCostString.isEmpty()) {
                        totalCost = -1;
                    } else {
                        totalCost = Double.parseDouble(totalCostString);
                    }

                    if (totalCost == -1) {
                        if (partsCost != -1 && laborCost != -1) {
                            totalCost = partsCost + laborCost;
                            totalCostInput.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                        } else if (partsCost != -1 || laborCost != -1) {
                            if (partsCost == -1) {
                                totalCost = laborCost;
                                totalCostInput.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                            } else {
                                totalCost = partsCost;
                                totalCostInput.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                            }
                        }
                    } else {
                        if (partsCost != -1 && laborCost != -1) {
                            totalCost = partsCost + laborCost;
                            totalCostInput.setText(TalnoRaUtil.formatTwoDecimals(totalCost));
                        } else if (partsCost != -1 || laborCost != -1) {
                            // With only one cost set, the other is derived as total minus the
                            // known one, so labor 20 and total 60 give parts 40.00. A derived 0 is
                            // stored in the field but not written to its input.
                            if (partsCost == -1) {
                                partsCost = totalCost - laborCost;

                                if (partsCost != 0) {
                                    partsCostInput.setText(TalnoRaUtil.formatTwoDecimals(partsCost));
                                }
                            } else {
                                laborCost = totalCost - partsCost;
                                if (laborCost != 0) {
                                    laborCostInput.setText(TalnoRaUtil.formatTwoDecimals(laborCost));
                                }
                            }
                        }
                    }
                }
            });
        }

        return v;
    }

    /**
     * Date changes have no effect on this form.
     */
    @Override
    public void onDateChanged() {

    }

    /**
     * Moves focus to the root layout on repair forms. When the root takes focus, a cost input that
     * still had it loses it, and its listener commits the value before saving or stopping.
     */
    public void requestRootFocus() {
        if (infoType == EventType.REPAIRS) {
            rootLayout.requestFocus();
        }
    }

    /**
     * Passes the pending capture file and URI, with the adapter and attachment views, to the
     * shared attachment result handler.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        handleAttachmentResult(requireContext(), photoFile, photoUri,
                attachmentAdapter, saveButton, attachmentsList,
                requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        // Focus is moved before stopping so a half-edited cost is committed into the values that
        // onSaveInstanceState writes.
        requestRootFocus();

        super.onStop();

        Log.i(TAG, "Stopped");
    }

    /**
     * Builds the event from the form and returns false only when mileage validation fails. With
     * selectMode false the event becomes the activity result if anything was set. With selectMode
     * true, an edited event that differs from its stored copy replaces the entry with the same
     * database id in selectModeResult, or is appended.
     */
    public boolean saveEventInfo(boolean selectMode, ArrayList<BasicCarEventInfo> selectModeResult) {
        long date = getPickerValue();

        String mileageString = getMileageInput().getText().toString();

        int mileage;
        // An empty mileage is stored as -1 and skips validation.
        if (!mileageString.isEmpty()) {
            mileage = Integer.parseInt(mileageString);

            // Validation errors appear on the layout returned by getUnitLayout.
            if (!validateMileage(requireContext(), getUnitLayout(), mileage, date)) {
                return false;
            }
        } else {
            mileage = -1;
        }

        String notes = getDescriptionInput().getText().toString().trim();
        String categoryIdentifier = getSelectedCarInfo().getKey();
        String place = getPriceInput().getText().toString();
        double cost;

        String totalString = totalCostInput.getText().toString();
        if (!totalString.isEmpty()) {
            cost = Double.parseDouble(totalString);
        } else {
            // An empty total is stored as -1, the same empty marker the cost fields use.
            cost = -1;
        }

        // New events keep -1 as database id; only edits carry the existing id.
        long dbId = -1;

        if (getOperationType() == OperationType.EDIT_OPERATION){
            dbId = getDbId();
        }

        BasicCarEventInfo result;

        boolean anythingSet;

        if (infoType == EventType.REPAIRS) {
            String notes2 = descriptionInput2.getText().toString();

            // These locals shadow the cost fields and are parsed from the inputs again, so the
            // saved costs match the visible text.
            double partsCost, laborCost0;

            String partsCostString = partsCostInput.getText().toString();

            if (!partsCostString.isEmpty()) {
                partsCost = Double.parseDouble(partsCostString);
            } else {
                partsCost = -1;
            }

            String laborCostString = laborCostInput.getText().toString();

            if (!laborCostString.isEmpty()) {
                laborCost0 = Double.parseDouble(laborCostString);
            } else {
                laborCost0 = -1;
            }

            result = new RepairCarEventInfo(dbId, TalnoRaUtil.getCurrentCarId(requireContext()),
                    date, mileage, notes, categoryIdentifier,
                    cost,
                place, partsCost, laborCost0, notes2, attachmentAdapter.filesToJson(), getImageUrl());

            // Counts as set when editing, or when any value differs from a fresh form. A fresh
            // form has today's date, the mileage from getMileage, empty texts, the default
            // category, -1 costs, exactly one attachment item and no image URL.
            anythingSet = dbId != -1
                    || date != com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds()
                    || mileage != getMileage()
                    || !notes.isEmpty()
                    || !categoryIdentifier
                    .equals("service_general")
                    || !place.isEmpty()
                    || !notes2.isEmpty()
                    || partsCost != -1
                    || laborCost0 != -1
                    || cost != -1
                    || attachmentAdapter.getItems().size() != 1
                    || getImageUrl() != null;
        } else {
            result = new PapersCarEventInfo(dbId, TalnoRaUtil.getCurrentCarId(requireContext()),
                    date, mileage, notes, categoryIdentifier,
                    cost, place, attachmentAdapter.filesToJson(), getImageUrl());

            anythingSet = dbId != -1
                    || date != com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds()
                    || mileage != getMileage()
                    || !notes.isEmpty()
                    || !categoryIdentifier
                    .equals("paper_general")
                    || !place.isEmpty()
                    || cost != -1
                    || attachmentAdapter.getItems().size() != 1
                    || getImageUrl() != null;
        }

        // When nothing was set, no result is set here and the activity closes with whatever result
        // it already had.
        if (!selectMode) {
            if (anythingSet) {
                Intent data = new Intent();

                data.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");

                data.putExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", result);
                // The operation type travels as its ordinal, matching how the launch arguments
                // carry it.
                data.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE",
                        getOperationType().ordinal());

                requireActivity().setResult(Activity.RESULT_OK, data);
            }
        } else {
            // Only existing events take part in select mode. An event equal to its stored copy
            // leaves the list untouched, and new events are never added.
            if (dbId != -1) {
                BasicCarEventInfo fromDb = new TalnoRaDatabase(requireContext()).getEventById(dbId);

                if (!result.equals(fromDb)) {
                    for (int i = 0; i < selectModeResult.size(); i++) {
                        if (selectModeResult.get(i).getDbId() == dbId) {
                            selectModeResult.set(i, result);
                            // Returning right after the replacement keeps the same event from also
                            // being appended below.
                            return true;
                        }
                    }

                    selectModeResult.add(result);
                }
            }
        }

        return true;
    }

    /**
     * Finishes the activity only when saving succeeded, so a mileage error stays on screen with
     * its dialog.
     */
    public void onSaveClicked() {
        TalnoRaUtil.hideKeyboard(requireActivity());

        requestRootFocus();

        if (!saveEventInfo(false, null)) {
            return;
        }

        requireActivity().finish();
    }

    @Override
    public void setCaptureUri(Uri uri) {
        photoUri = uri;
    }

    /**
     * Select-mode counterpart of onSaveClicked: same keyboard and focus steps, but the event is
     * merged into the list and the activity stays open. False means the mileage was rejected.
     */
    public boolean saveEventInfoToList(ArrayList<BasicCarEventInfo> selectModeResult) {
        TalnoRaUtil.hideKeyboard(requireActivity());

        requestRootFocus();

        return saveEventInfo(true, selectModeResult);
    }

    @Override
    public void setCaptureFile(File file) {
        photoFile = file;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        showAd(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the attachment items, the pending capture target and the three costs. The costs
        // are always written, so a -1 survives recreation as an empty value.
        super.onSaveInstanceState(outState);

        // Save any information needed to restore state.

        outState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST",
                attachmentAdapter.getItems());

        if (photoUri != null) {
            outState.putParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE", photoUri);
        }

        if (photoFile != null) {
            outState.putString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE", photoFile.getAbsolutePath());
        }

        outState.putDouble("com.torsavex.android.carapps.talnora.action.PARTS_COST", partsCost);
        outState.putDouble("com.torsavex.android.carapps.talnora.action.LABOUR_COST", laborCost);
        outState.putDouble("com.torsavex.android.carapps.talnora.action.TOTAL_COST", totalCost);
    }
}
