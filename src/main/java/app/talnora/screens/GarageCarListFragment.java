/*
 * Lists the garage's cars from a database query, filtered by the host activity's search text when
 * there is one. Drag reordering runs through an ItemTouchHelper that is rebuilt on every load.
 * Cars edited in another activity come back through resultLauncher into saveCar, which writes the
 * car to the database and updates the adapter's list in place. If the car's position would change,
 * saveCar re-sorts the list. A result can also make the car current and close the host.
 */
package app.talnora.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.talnora.adapters.GarageAdapter;
import common.EventType;
import app.talnora.core.LayoutIds;
import common.OperationType;
import app.talnora.helpers.GarageItemTouchCallback;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;

import com.torsavex.android.carapps.talnora.activities.GarageActivity;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import java.util.ArrayList;
import java.util.Collections;

public class GarageCarListFragment extends BaseEventListFragment {

    private ActivityResultLauncher<Intent> resultLauncher;

    private GarageAdapter adapter;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Linear search by database id; returns -1 when no car matches.
     */
    private int indexOfCar(ArrayList<GarageCar> cars, long dbId) {
        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i).getDbId() == dbId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same linear search by database id; saveCar uses it to find an edited car before replacing
     * it.
     */
    private int indexOfCarById(ArrayList<GarageCar> cars, long dbId) {

        for (int i = 0; i < cars.size(); i++) {
            if (cars.get(i).getDbId() == dbId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The type ordinal is stored under view_type and turned back into an EventType in
     * onCreateView.
     */
    public static GarageCarListFragment newInstance(EventType type) {
        GarageCarListFragment fragment = new GarageCarListFragment();
        Bundle args = new Bundle();
        args.putInt("view_type", type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    // Orders by order number, then buy date, then database id
    private void sortCars(ArrayList<GarageCar> cars) {
        // Ascending on each key; saveCar reverses the result, so the shown list runs from the
        // highest order number down. For example, orders 3, 1, 2 sort to 1, 2, 3 and then display
        // as 3, 2, 1.
        Collections.sort(cars, (car1, car2) -> {
            if (car1.getOrderNumber() < car2.getOrderNumber()) {
                return -1;
            } else if (car1.getOrderNumber() > car2.getOrderNumber()) {
                return 1;
            } else {
                if (car1.getBuyDate() < car2.getBuyDate()) {
                    return -1;
                } else if (car1.getBuyDate() > car2.getBuyDate()) {
                    return 1;
                } else {
                    if (car1.getDbId() < car2.getDbId()) {
                        return -1;
                    } else if (car1.getDbId() > car2.getDbId()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * The search text is used only when the host is a GarageActivity with a non-empty query;
     * otherwise null goes to loadCars.
     */
    @Override
    public void loadData() {
        String query = null;
        if (requireActivity() instanceof GarageActivity) {
            GarageActivity garageActivity = (GarageActivity) requireActivity();
            if (garageActivity.getSearchQuery() != null && !garageActivity.getSearchQuery().isEmpty()) {
                query = garageActivity.getSearchQuery();
            }
        }

        loadCars(query);
    }

    /**
     * Needs the adapter that loadCars creates; onCreateView loads before returning.
     */
    @Override
    int getItemCount() {
        return adapter.getItems().size();
    }

    /**
     * Does nothing for this list; car changes go through saveCar.
     */
    @Override
    public void applyItemChange(GeneralInfo info, boolean isNew) {

    }

    /**
     * Builds a new adapter on each load and refreshes the empty state once it is attached.
     */
    public void loadCars(String filter) {
        TalnoRaDatabase db = new TalnoRaDatabase(requireContext());
        ArrayList<GarageCar> cars = db.queryGarageCars(filter);
        adapter = new GarageAdapter(cars, this, filter, getType());

        GarageItemTouchCallback itemTouchCallback = new GarageItemTouchCallback(adapter);

        // The previous helper is detached first, so only the new callback, bound to the new
        // adapter, handles drags.
        if (itemTouchHelper != null)
            itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);

        itemTouchHelper.attachToRecyclerView(getRecyclerView());

        getRecyclerView().setAdapter(adapter);

        updateEmptyState();
    }

    public ActivityResultLauncher<Intent> getResultLauncher() {
        return resultLauncher;
    }

    public GarageAdapter getAdapter() {
        return adapter;
    }

    /**
     * Needs a prior loadCars, which creates itemTouchHelper.
     */
    public void startDrag(GarageAdapter.GarageViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    /**
     * A new car gets the next order number (max + 1), goes to the front of the list and is
     * inserted to obtain its id. An edited car is updated in the database and replaced at its
     * index; if it is not in the list, the list is left alone.
     */
    public void saveCar(GarageCar car, OperationType operationType) {

        ArrayList<GarageCar> cars = adapter.getItems();

        boolean hasSortingChanged;

        int carIndexBeforeSorting;

        long dbId;
        if (operationType == OperationType.ADD_OPERATION) {
            TalnoRaDatabase db = new TalnoRaDatabase(getContext());
            int max = db.getMaxCarOrder();
            car.setOrderNumber(max + 1);
            cars.add(0, car);
            dbId = db.insertCar(car);
            // The same object is already in the list, so the id set after insertion shows there
            // too.
            car.setDbId(dbId);

            carIndexBeforeSorting = 0;
        } else {
            TalnoRaDatabase db = new TalnoRaDatabase(getContext());
            dbId = car.getDbId();
            db.updateCar(dbId, car);
            int indexOfModifiedCar = indexOfCarById(cars, dbId);

            if (indexOfModifiedCar == -1) {
                return;
            }

            cars.set(indexOfModifiedCar, car);

            carIndexBeforeSorting = indexOfModifiedCar;
        }

        // A descending copy is compared with the current list. If they match, only the single
        // insert or change is notified; otherwise the list is replaced by the sorted copy and
        // refreshed as a whole. For example, a new car with order 5 ahead of orders 4 and 3
        // matches, so it is only inserted at 0.
        ArrayList<GarageCar> sortedCars = new ArrayList<>(cars);
        sortCars(sortedCars);
        Collections.reverse(sortedCars);

        hasSortingChanged = !sortedCars.equals(cars);

        if (!hasSortingChanged) {
            if (operationType == OperationType.ADD_OPERATION) {
                adapter.notifyItemInserted(0);
                getRecyclerView().scrollToPosition(0);
            } else {
                adapter.notifyItemChanged(carIndexBeforeSorting);
            }
        } else {
            adapter.setItems(sortedCars);
            adapter.notifyItemRangeChanged(0, sortedCars.size());
            int indexOfAddedOrChangedCar = indexOfCar(sortedCars, dbId);
            if (indexOfAddedOrChangedCar != -1) {
                getRecyclerView().scrollToPosition(indexOfAddedOrChangedCar);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.garageCarList, container, false);

        initViews(inflater, container, savedInstanceState, v, false);

        Bundle args = getArguments();

        setType(EventType.values()[args.getInt("view_type", 0)]);

        // A RESULT_OK result with the garage action carries the car, its operation ordinal and an
        // open flag. Opening makes that car current and ends the host activity.
        resultLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();

                if (intent != null) {
                    String action = intent.getAction();

                    if (action.equals("com.torsavex.android.carapps.talnora.action.SEND_GARAGE_CAR_RESULT")) {
                        GarageCar car = intent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.GARAGE_CAR_RESULT");
                        boolean openThisCar = intent.getBooleanExtra("com.torsavex.android.carapps.talnora.action.GARAGE_CAR_OPEN_THIS_CAR_RESULT", false);
                        int operationTypeOrdinal = intent.getIntExtra("com.torsavex.android.carapps.talnora.action.EDIT_CAR_RESULT_OPERATION_TYPE", 0);
                        saveCar(car, OperationType.values()[operationTypeOrdinal]);

                        if (openThisCar) {
                            TalnoRaUtil.setCurrentCar(requireActivity(), car.getDbId());
                            requireActivity().finish();
                        }
                    }
                }
            }
        });

        // Loads last so the list and getItemCount have an adapter as soon as the view exists.
        loadData();

        return v;

    }
}
