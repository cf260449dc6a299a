/*
 * Base for the list screens of car events, reminders and cars: it holds the list view, the
 * empty-state text, the list type, the contextual action mode and a launcher for editor
 * activities. Subclasses must call initViews from onCreateView before loadData, because
 * updateEmptyState and onResume use the view fields it sets. launchAddEvent closes any selection
 * and starts an editor. Its result returns to the launcher registered in onCreate, which calls
 * onEventSaved. That method writes the item to the database, hands it to the subclass's
 * applyItemChange to update the visible list, and for a newly added car event with a known service
 * interval offers to add a matching reminder.
 */
package app.talnora.screens;

import app.garage.VehicleUnits;
import app.garage.ServiceCatalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.torsavex.android.carapps.talnora.activities.AddCarActivity;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;
import java.util.Map;

import common.EventType;
import model.IdRes;
import model.StringRes;
import common.OperationType;

import app.talnora.adapters.EditableList;
import app.talnora.adapters.GarageAdapter;

import callbacks.ListActionModeCallback;

import app.data.TalnoRaDatabase;

import app.talnora.util.TalnoRaUtil;

public abstract class BaseEventListFragment extends Fragment {

	/**
	 * Null until startActionMode runs; it is finished in onDestroy and before an add screen is
	 * launched.
	 */
	private ActionMode actionMode;
	/**
	 * Set in onCreate; it receives results only from the editors that launchAddEvent starts for
	 * non-garage types.
	 */
	private ActivityResultLauncher<Intent> launcher;

	private RecyclerView recyclerView;
	private TextView emptyText;

	/**
	 * Set by subclasses when their view is created; it picks the empty-state message and which
	 * editor launchAddEvent opens.
	 */
	private EventType type;

	/**
	 * Short unit name captured in onCreate, so onResume can tell whether the unit setting changed
	 * while the screen was away.
	 */
	private String unitSetting;

	public ActionMode getActionMode() {
		return actionMode;
	}

	public ActivityResultLauncher<Intent> getLauncher() {
		return launcher;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public EventType getType() {
		return type;
	}

	/**
	 * Call only while an action mode started by startActionMode is active; invalidate makes the
	 * callback prepare its menu again for the new count.
	 */
	public void updateSelectionTitle(int selectedCount) {
		actionMode.setTitle(getString(StringRes.selected) + " " + selectedCount);
		actionMode.invalidate();
	}

	/**
	 * Shows either the list or the empty text, based on the subclass's item count. A type with no
	 * matching branch keeps whatever text the view already had.
	 */
	public void updateEmptyState() {
		if(getItemCount() == 0) {
			recyclerView.setVisibility(View.GONE);
			EventType currentType = type;
			if(currentType == EventType.REPAIRS) {
				emptyText.setText(StringRes.no_repairs);
			}
			else if(currentType == EventType.PAPERS) {
				emptyText.setText(StringRes.no_papers);
			}
			else if(currentType == EventType.FUEL) {
				emptyText.setText(StringRes.no_fuel_entries);
			}
			else if(currentType == EventType.REMINDERS) {
				emptyText.setText(StringRes.no_reminders);
			}
			else if(currentType == EventType.GARAGE) {
				emptyText.setText(StringRes.no_cars);
			}
			emptyText.setVisibility(View.VISIBLE);

			// Runs only when the list has become empty, so the host activity can refresh what it
			// shows from its data.
			TalnoRaUtil.refreshActivityData(requireActivity());
		}
		else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
	}

	public void setType(EventType type) {
		this.type = type;
	}

	/**
	 * Linear scan that returns the position of the first item with this database id, or -1 when
	 * none matches.
	 */
	protected int indexOfId(ArrayList<? extends GeneralInfo> array, long id) {
		for(int i = 0; i < array.size(); i++) {
			GeneralInfo item = array.get(i);
			if(item.getDbId() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The reminder is attached to the intent only in the final branch (types other than fuel,
	 * reminders and garage); pass null for a plain add.
	 */
	public void launchAddEvent(CarReminder reminder) {
		TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
		// Latest mileage recorded for today, where today is the UTC midnight value from the date
		// picker; it is passed to every editor except the car editor.
		int knownMileageForToday = db.getLastMileageOnDay(MaterialDatePicker.todayInUtcMilliseconds(), -1L);
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		// Any selection is cleared, and the contextual bar is closed, before the editor opens,
		// whichever of the two adapter kinds the list uses.
		if(adapter instanceof EditableList) {
			EditableList editableList = (EditableList) adapter;
			editableList.exitSelectionMode(true);

			if(getActionMode() != null) {
				getActionMode().finish();
			}
		}
		else if(adapter instanceof GarageAdapter) {
			GarageAdapter garageAdapter = (GarageAdapter) adapter;
			garageAdapter.exitSelectionMode(true);

			if(getActionMode() != null) {
				getActionMode().finish();
			}
		}
		if(type == EventType.FUEL) {
			String lastFuelType = db.getLastFuelType();
			Intent intent = new Intent(requireContext(), AddInfoActivity.class);
			// Type and operation travel as enum ordinals, so the receiving activity must use the
			// same constant order.
			intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", type.ordinal());
			intent.putExtra("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", knownMileageForToday);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.LAST_FUEL_TYPE", lastFuelType);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
			launcher.launch(intent);
		}
		else if(type == EventType.REMINDERS) {
			Intent intent = new Intent(requireContext(), AddInfoActivity.class);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", knownMileageForToday);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", type.ordinal());
			intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
			launcher.launch(intent);
		}
		else if(type == EventType.GARAGE) {
			// Cars are added through GarageCarListFragment's own result launcher, so that result
			// does not reach the handler registered in onCreate; for any other fragment this
			// branch launches nothing.
			Intent intent = new Intent(requireContext(), AddCarActivity.class);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_CAR_OPERATION_TYPE",
					OperationType.ADD_OPERATION.ordinal());

			if(this instanceof GarageCarListFragment) {
				GarageCarListFragment fragment = (GarageCarListFragment) this;
				fragment.getResultLauncher().launch(intent);
			}
		}
		else {
			Intent intent = new Intent(requireContext(), AddInfoActivity.class);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", knownMileageForToday);
			intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", type.ordinal());
			intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
			if(reminder != null) {
				intent.putExtra("com.torsavex.android.carapps.talnora.action.FROM_REMINDER", reminder);
			}
			launcher.launch(intent);
		}
	}

	public void startActionMode() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The host must be an AppCompatActivity; the callback gets this fragment so it can reach
		// the selection state and the title update.
		actionMode = activity.startSupportActionMode(new ListActionModeCallback(this));
	}

	/**
	 * For an add, the item is inserted and the new row id is stored on it; for an edit, the
	 * existing row is updated by its id. Items that are neither car events nor reminders are not
	 * written, but are still passed to applyItemChange.
	 */
	public void onEventSaved(GeneralInfo eventInfo,
							 OperationType operationType) {

		long eventId = eventInfo.getDbId();

		TalnoRaDatabase db = new TalnoRaDatabase(getContext());
		if(operationType == OperationType.ADD_OPERATION) {
			if(eventInfo instanceof BasicCarEventInfo) {
				eventId = db.insertEvent((BasicCarEventInfo) eventInfo);
			}
			else if(eventInfo instanceof CarReminder) {
				eventId = db.insertReminder((CarReminder) eventInfo);
			}
			// Must happen before applyItemChange so the list can find and scroll to the item by
			// its new id.
			eventInfo.setDbId(eventId);
		}
		else {
			if(eventInfo instanceof BasicCarEventInfo) {
				db.updateEvent(eventInfo.getDbId(), (BasicCarEventInfo) eventInfo);
			}
			else if(eventInfo instanceof CarReminder) {
				db.updateReminder(eventInfo.getDbId(), (CarReminder) eventInfo);
			}
		}
		applyItemChange(eventInfo, operationType == OperationType.ADD_OPERATION);

		// The reminder offer is made only for newly added car events, never for edits or for
		// reminders.
		if(eventInfo instanceof BasicCarEventInfo &&
				operationType == OperationType.ADD_OPERATION) {

			String vehicleType = db.getCarVehicleType(requireContext());
			// Intervals come from the service catalog entries for the car's vehicle type, merged
			// with the car's stored intervals and units, and are looked up by the event title.
			Map<String, EventInterval> map = GarageCar.buildIntervals(requireContext(),
					ServiceCatalog.findEntriesForVehicle(getContext(), vehicleType, false),
					db.getCarIntervals(requireContext()),
					vehicleType,
					db.getVehicleUnits(requireContext()));

			EventInterval interval = map.get(eventInfo.getTitle());

			// offer a reminder when the new event has a known service interval
			if(interval != null &&
					(interval.getMileage() != -1 || interval.getMonths() != -1)) {

				new MaterialAlertDialogBuilder(requireContext()).setTitle(getString(StringRes.add_reminder_title))
						.setMessage(getString(StringRes.add_reminder_message, eventInfo.getCategory()))
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							Bundle bundle = new Bundle();
							bundle.putParcelable("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", eventInfo);
							// Posts the saved event to the parent fragment manager under a fixed
							// key; whichever listener is registered for that key on the parent
							// handles the switch to reminders.
							getParentFragmentManager().setFragmentResult("com.torsavex.android.carapps.talnora.action.SWITCH_TO_REMINDERS_AND_ADD_FOR", bundle);
						})
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
						})
						.show();
			}
		}
	}

	/**
	 * Used by updateEmptyState to decide between the list and the empty text.
	 */
	abstract int getItemCount();

	public abstract void loadData();

	/**
	 * Updates the in-memory list after onEventSaved has written the item; isNew is true only for
	 * adds.
	 */
	public abstract void applyItemChange(GeneralInfo eventInfo, boolean isNew);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		unitSetting = VehicleUnits.getCurrentUnitShortName(requireContext());

		// Registered here because activity-result launchers must be registered before the fragment
		// is started.
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent intent = result.getData();
				// Only results carrying the send-result action are handled; other successful
				// results are ignored.
				if(intent != null && intent.getAction().equals("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT")) {
					// A batch result saves each item as an edit. It can then mark a reminder as
					// done, which deletes that reminder and asks the parent to open an add screen
					// prefilled from it.
					if(intent.hasExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT_ARRAY")) {
						ArrayList<GeneralInfo> resultInfos = intent.getParcelableArrayListExtra(
								"com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT_ARRAY");
						for(GeneralInfo eventInfo : resultInfos) {
							onEventSaved(eventInfo, OperationType.EDIT_OPERATION);
						}

						if(intent.hasExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_REMINDER_MARK_AS_DONE")) {
							boolean markAsDone = intent.getBooleanExtra(
									"com.torsavex.android.carapps.talnora.action.EDIT_RESULT_REMINDER_MARK_AS_DONE",
									false);
							if(markAsDone) {
								GeneralInfo tempItem = intent.getParcelableExtra(
										"com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT");
								TalnoRaDatabase db = new TalnoRaDatabase(getContext());
								// The reminder is loaded again from the database by id; if it no
								// longer exists, nothing is deleted or posted.
								CarReminder reminder = db.getReminderById(tempItem.getDbId());
								if(reminder != null) {
									db.deleteReminder(reminder);
									Bundle bundle = new Bundle();
									bundle.putParcelable("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT",
											reminder);
									getParentFragmentManager().setFragmentResult("com.torsavex.android.carapps.talnora.action.SWITCH_TO_ADD_FROM_REMINDER", bundle);
								}
							}
						}
					}
					else if(intent.hasExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT")) {
						GeneralInfo eventInfo = intent.getParcelableExtra(
								"com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT");
						// If the operation extra is missing, the first OperationType constant is
						// used.
						OperationType operationType = OperationType.values()[intent.getIntExtra(
								"com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE",
								0)];
						onEventSaved(eventInfo, operationType);
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		// The contextual bar is closed before the fragment is destroyed, so it does not stay on
		// the activity.
		if(actionMode != null) {
			actionMode.finish();
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		// When the unit setting changed, all rows are rebound so values show in the new unit; this
		// assumes the list already has an adapter.
		String tempShortUnitName = VehicleUnits.getCurrentUnitShortName(requireContext());
		if(!tempShortUnitName.equals(unitSetting)) {
			unitSetting = tempShortUnitName;
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		super.onResume();
	}

	/**
	 * Looks up only the list and the empty-text view from the inflated layout.
	 */
	public void initViews(LayoutInflater inflater,
						  ViewGroup container,
						  Bundle savedInstanceState,
						  View result,
						  boolean needListView) {

		recyclerView = result.findViewById(IdRes.recycler_view);
		emptyText = result.findViewById(IdRes.empty_text);
	}
}
