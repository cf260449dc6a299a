/*
 * List screen for one type of car event (repairs, papers, fuel and the like), shown newest first.
 * newInstance stores the type in the arguments. onCreateView restores that type and loads events
 * from the database, filtered by the activity's search query, into an adapter suited to the type.
 * After the base class saves an event, applyItemChange inserts or replaces it in the adapter's
 * list, recalculates fuel consumption for fuel lists, and re-sorts. It then notifies the list view
 * with a full refresh or a single-row change, as needed.
 */
package app.talnora.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import java.util.ArrayList;
import java.util.Collections;

import common.EventType;
import model.LayoutIds;

import app.talnora.adapters.EditableList;
import app.talnora.adapters.EventAdapter;
import app.talnora.adapters.RepairEventAdapter;

import app.data.TalnoRaDatabase;
import app.export.FuelConsumptionUpdater;

public class EventListFragment extends BaseEventListFragment implements EventHost {

	/**
	 * The item list of this adapter is changed in place by applyItemChange.
	 */
	private EditableList adapter;
	
	public static EventListFragment newInstance(EventType type) {
		EventListFragment fragment = new EventListFragment();
		Bundle args = new Bundle();
		// Stored as an ordinal and read back in onCreateView, where a missing value falls back to
		// ordinal 0.
		args.putInt("view_type", type.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Ascending by event date, then by database id. Reversed later, this puts newest first, with
	 * the higher id first on the same date. Example: (date 5, id 2), (5, 7), (3, 1) sorts to
	 * (3,1),(5,2),(5,7) and reverses to (5,7),(5,2),(3,1).
	 */
	private void sortEvents(ArrayList<BasicCarEventInfo> events) {
		Collections.sort(events, (o1, o2) -> {
			if(o1.getEventDate() < o2.getEventDate()) {
				return -1;
			}
			else if(o1.getEventDate() > o2.getEventDate()) {
				return 1;
			}
			else if(o1.getDbId() < o2.getDbId()) {
				return -1;
			}
			else if(o1.getDbId() > o2.getDbId()) {
				return 1;
			}
			return 0;
		});
	}

	/**
	 * Returns the position of the first event with this id, or -1.
	 */
	private int findIndex(ArrayList<BasicCarEventInfo> events,
						  long id) {
		for(int i = 0; i < events.size(); i++) {
			BasicCarEventInfo event = events.get(i);
			if(event.getDbId() == id) {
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
		MainActivity mainActivity = (MainActivity) requireActivity();
		// A null or empty search query becomes null, so the database query gets null when there is
		// no search.
		String query = !(mainActivity.getSearchQuery() != null && !mainActivity.getSearchQuery().isEmpty()) ?
				null :
				mainActivity.getSearchQuery();
		setupAdapter(query);
	}

	@Override
	public void applyItemChange(GeneralInfo eventInfo, boolean isNew) {
		//only items matching this list's event type are applied
		ArrayList<BasicCarEventInfo> data = (ArrayList<BasicCarEventInfo>) adapter.getItems();
		long eventId = eventInfo.getDbId();
		int index;

		// Events whose class does not match this list's type are ignored, for example a fuel entry
		// saved while the repairs list is shown.
		if(eventInfo instanceof RepairCarEventInfo && getType() == EventType.REPAIRS ||
				eventInfo instanceof PapersCarEventInfo && getType() == EventType.PAPERS ||
				eventInfo instanceof FuelCarEventInfo && getType() == EventType.FUEL) {
			if(isNew) {
				// A new event is put at the top first; the sort below moves it if it is not the
				// newest.
				index = 0;
				data.add(0, (BasicCarEventInfo) eventInfo);
			}
			else {
				index = findIndex(data, eventId);
				// An edited event that is not in the list, for example because the search filter
				// hides it, leaves the list unchanged.
				if(index == -1) {
					return;
				}
				data.set(index, (BasicCarEventInfo) eventInfo);
			}

			boolean isFuelAdapter = eventInfo instanceof FuelCarEventInfo;
			boolean hasFuelConsumptionChanged = false;
			if(isFuelAdapter) {
				FuelConsumptionUpdater calculator = new FuelConsumptionUpdater(getContext());
				TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
				// Consumption is recalculated over the whole list, and other rows' values may
				// change, so a reported change forces a full refresh below.
				hasFuelConsumptionChanged = calculator.updateFuelConsumption(db, data);
			}

			ArrayList<BasicCarEventInfo> tempEvents = new ArrayList<>(data);
			sortEvents(tempEvents);
			Collections.reverse(tempEvents);
			// If sorting changed the order, or consumption changed, the sorted copy replaces the
			// items, every row is rebound and the list scrolls to the saved event. Otherwise only
			// the inserted or edited row is notified.
			if(!tempEvents.equals(data) || hasFuelConsumptionChanged) {
				adapter.setItems(tempEvents);
				((RecyclerView.Adapter) adapter).notifyItemRangeChanged(0, tempEvents.size());

				int indexOfTheSame = indexOfId(tempEvents, eventId);
				if(indexOfTheSame != -1) {
					getRecyclerView().scrollToPosition(indexOfTheSame);
				}
			}
			else {
				if(isNew) {
					((RecyclerView.Adapter) adapter).notifyItemInserted(0);
					getRecyclerView().scrollToPosition(0);
				}
				else {
					((RecyclerView.Adapter) adapter).notifyItemChanged(index);
				}
			}
			updateEmptyState();
		}
	}

	/**
	 * A new adapter is built on every call, replacing any previous one along with its selection
	 * state.
	 */
	public void setupAdapter(String query) {
		TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
		ArrayList<BasicCarEventInfo> data = db.queryEvents(
				getType(),
				-1L,
				-1L,
				query);

		if(getType() == EventType.FUEL) {
			// FUEL uses EventAdapter and every other type uses RepairEventAdapter.
			adapter = new EventAdapter(data, this, query);
		}
		else {
			adapter = new RepairEventAdapter(data, this, query);
		}
		getRecyclerView().setAdapter((RecyclerView.Adapter) adapter);

		updateEmptyState();
	}

	@Override
	public Context getAppContext() {
		return requireContext().getApplicationContext();
	}

	public EditableList getAdapter() {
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

		// The type must be set before loadData, because the query and the adapter choice depend on
		// it.
		setType(EventType.values()[getArguments().getInt("view_type", 0)]);
		loadData();

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
