/*
 * Lists the reminders of the current car, ordered by the sort setting the user picked. loadData
 * reads the reminders and today's mileage, sorts them and creates the adapter, which also gets
 * that mileage. compareReminders gives a date, then mileage, then id ordering, and sortReminders
 * chooses it or another comparator from the setting. applyItemChange follows the same insert,
 * re-sort and notify steps as the event list, then refreshes the car's widgets.
 */
package app.talnora.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;
import java.util.Collections;

import common.EventType;
import model.LayoutIds;

import app.talnora.adapters.ReminderAdapter;

import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

public class ReminderListFragment extends BaseEventListFragment {

	private ReminderAdapter adapter;

	public static ReminderListFragment newInstance() {
		ReminderListFragment fragment = new ReminderListFragment();
		Bundle args = new Bundle();
		args.putInt("view_type", EventType.REMINDERS.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Here -1 means unset for start date and mileage. Reminders with a start date come first,
	 * ordered by date, then by set mileage before unset, smaller mileage first, then lower id.
	 * Example: A (start 100, mileage -1) and B (start 100, mileage 5000) give B before A.
	 */
	public static int compareReminders(CarReminder o1, CarReminder o2) {

		long s1 = o1.getStartDate();
		long s2 = o2.getStartDate();

		// reminders without a start date go last
		if(s1 == -1L && s2 != -1L) {
			return 1;
		}
		else if(s1 != -1L && s2 == -1L) {
			return -1;
		}
		else if(s1 == -1L && s2 == -1L) {
			int m1 = o1.getMileage();
			int m2 = o2.getMileage();

			// With no start dates, the id decides as soon as either mileage is unset; only equal
			// ids fall through to the mileage comparison.
			if(m1 == -1 || m2 == -1) {
				if(o1.getDbId() < o2.getDbId()) {
					return -1;
				}
				else if(o1.getDbId() > o2.getDbId()) {
					return 1;
				}
			}

			if(m1 < m2) {
				return -1;
			}
			else if(m1 > m2) {
				return 1;
			}

			if(o1.getDbId() < o2.getDbId()) {
				return -1;
			}
			else if(o1.getDbId() > o2.getDbId()) {
				return 1;
			}
		}
		else {
			if(s1 < s2) {
				return -1;
			}
			else if(s1 > s2) {
				return 1;
			}

			int m1 = o1.getMileage();
			int m2 = o2.getMileage();

			if(m1 == -1 && m2 != -1) {
				return 1;
			}
			else if(m1 != -1 && m2 == -1) {
				return -1;
			}
			else if(m1 != -1 && m2 != -1) {

				if(m1 < m2) {
					return -1;
				}
				else if(m1 > m2) {
					return 1;
				}
			}

			if(o1.getDbId() < o2.getDbId()) {
				return -1;
			}
			else if(o1.getDbId() > o2.getDbId()) {
				return 1;
			}
		}

		return 0;
	}

	public static void sortReminders(Context context,
									 ArrayList<CarReminder> reminders, int mileageOnToday) {

		String sortOrder = TalnoRaUtil.getRemindersSortOrder(context);
		// Higher overall progress against today's mileage comes first, and ties use
		// compareReminders. A sort setting matching none of the three strings leaves the list in
		// its original order.
		if(sortOrder.equals("percent")) {
			Collections.sort(reminders, (o1, o2) -> {
				int progress1 = ReminderAdapter.getOverallProgress(o1,
						mileageOnToday);
				int progress2 = ReminderAdapter.getOverallProgress(o2,
						mileageOnToday);
				if(progress1 > progress2) {
					return -1;
				}
				else if(progress1 < progress2) {
					return 1;
				}

				return compareReminders(o1, o2);
			});
		}
		else if(sortOrder.equals("date")) {
			Collections.sort(reminders, ReminderListFragment::compareReminders);
		}
		else if(sortOrder.equals("mileage")) {
			// Reminders with a mileage come before those without, by ascending mileage, and equal
			// mileages fall back to compareReminders.
			Collections.sort(reminders, (o1, o2) -> {
				int m1 = o1.getMileage();
				int m2 = o2.getMileage();

				if(m1 == -1 && m2 != -1) {
					return 1;
				}
				else if(m1 != -1 && m2 == -1) {
					return -1;
				}
				else if((m1 != -1 && m2 != -1) || (m1 == -1 && m2 == -1)) {
					if(m1 < m2) {
						return -1;
					}
					else if(m1 > m2) {
						return 1;
					}
					else {
						return compareReminders(o1, o2);
					}
				}

				return 0;
			});
		}
	}

	/**
	 * Returns the position of the first reminder with this id, or -1.
	 */
	private int findIndex(ArrayList<CarReminder> reminders, long reminderId) {
		for(int i = 0; i < reminders.size(); i++) {
			CarReminder reminder = reminders.get(i);
			if(reminder.getDbId() == reminderId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	int getItemCount() {
		return adapter.getItems().size();
	}

	@Override
	public void loadData() {
		TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
		long currentCarId = TalnoRaUtil.getCurrentCarId(requireContext());
		ArrayList<CarReminder> reminders = db.queryReminders(currentCarId);

		// Today's mileage is shared by the progress-based sort and the adapter, so both see the
		// same value.
		int mileageOnToday = db.getMileageOnDay(com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds(),
				true,
				-1L);
		ReminderListFragment.sortReminders(requireContext(), reminders, mileageOnToday);

		adapter = new ReminderAdapter(
				reminders,
				this,
				mileageOnToday);
		getRecyclerView().setAdapter(adapter);

		updateEmptyState();
	}

	@Override
	public void applyItemChange(GeneralInfo eventInfo, boolean isNew) {

		//check if the item is of type CarReminder
		int index;
		ArrayList<CarReminder> data = adapter.getItems();
		long eventId = eventInfo.getDbId();

		// Items that are not reminders are ignored, so saving a car event never changes this list.
		if(eventInfo instanceof CarReminder) {
			if(isNew) {
				index = 0;
				data.add(0, (CarReminder) eventInfo);
			}
			else {
				index = findIndex(data, eventId);
				if(index == -1) {
					return;
				}
				data.set(index, (CarReminder) eventInfo);
			}
			ArrayList<CarReminder> tempReminders = new ArrayList<>(data);
			TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
			// Mileage is read again so the progress sort reflects the change just saved.
			int mileageOnToday = db.getMileageOnDay(com.google.android.material.datepicker.MaterialDatePicker.todayInUtcMilliseconds(),
					true,
					-1L);
			ReminderListFragment.sortReminders(requireContext(), tempReminders, mileageOnToday);
			// Uses list equality on the elements: if the order changed, all rows are rebound and
			// the list scrolls to the saved reminder; otherwise only the inserted or edited row is
			// notified.
			if(!tempReminders.equals(data)) {
				adapter.setItems(tempReminders);
				adapter.notifyItemRangeChanged(0, tempReminders.size());

				int indexOfTheSame = indexOfId(tempReminders, eventId);
				if(indexOfTheSame != -1) {
					getRecyclerView().scrollToPosition(indexOfTheSame);
				}
			}
			else {
				if(isNew) {
					adapter.notifyItemInserted(0);
					getRecyclerView().scrollToPosition(0);
				}
				else {
					adapter.notifyItemChanged(index);
				}
			}
			
			updateEmptyState();

			// Runs after every applied reminder change, with the reminder's date.
			MainActivity.refreshWidgetsForCar(requireContext(), eventInfo.getDate());
		}
	}

	public ReminderAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View result = inflater.inflate(LayoutIds.fragment_list,
				container,
				false);
		initViews(inflater, container, savedInstanceState, result, true);

		// The type is fixed to reminders here rather than read from the arguments.
		setType(EventType.REMINDERS);
		loadData();

		return result;
	}
}
