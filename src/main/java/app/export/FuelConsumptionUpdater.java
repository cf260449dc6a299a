package app.export;

import android.content.Context;

import app.data.TalnoRaDatabase;

import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import common.EventType;

/**
 * Class that updates consumption values for fuel cost events. Compares a set of events loaded from
 * the database with a set of events possibly altered by the UI.
 * Calculates consumption values for all fuel events and updates the database. Returns if one of the
 * changed events values actually changed.
 */
public class FuelConsumptionUpdater {
    private final Context context;

    public FuelConsumptionUpdater(Context context) {
        this.context = context;
    }

    /**
     * Recomputes consumption for every stored fuel event and writes changed values back, then
     * copies them onto matching entries of editedAllEvents. Returns true only if one of those
     * entries changed. A null list returns false, but the database is still updated.
     */
    public boolean updateFuelConsumption(TalnoRaDatabase db,
                                         ArrayList<BasicCarEventInfo> editedAllEvents) {
        ArrayList<BasicCarEventInfo> allFuelEvents = db.queryEvents(EventType.FUEL, -1, -1, null);

        //Iterate through full list of fuel events recalculating all consumption values
        int prevMileage = -1;
        double fuelSum = -1;
        double consumption;
        FuelCarEventInfo fuelEvent;
        // Walks from the last index to the first. prevMileage holds the mileage of the latest full
        // tank already visited, and fuelSum the fuel quantity added since then; -1 means
        // none.
        for (int i = allFuelEvents.size() - 1; i >= 0; i--) {
            consumption = -1;
            fuelEvent = (FuelCarEventInfo) allFuelEvents.get(i);
            if (fuelEvent.isFullTank()) {
                if (fuelEvent.getMileage() != -1) {
                    if (prevMileage != -1 && fuelEvent.getFuelQuantity() != -1) {
                        // Consumption is fuel per 100 distance units, including partial fills
                        // since the previous full tank: 20 + 30 over 1500 - 1000 = 500 gives 50 *
                        // 100 / 500 = 10.
                        if (fuelSum == -1)
                            fuelSum = fuelEvent.getFuelQuantity();
                        else
                            fuelSum += fuelEvent.getFuelQuantity();

                        if (fuelSum != -1) {
                            int distance = fuelEvent.getMileage() - prevMileage;
                            // A mileage that did not increase leaves consumption at -1, so there is
                            // no division by zero and no negative value.
                            if (distance > 0)
                                consumption = (fuelSum * 100) / distance;
                        }
                    }
                    // Every full tank with a mileage restarts the chain, even when no value could
                    // be computed for it.
                    prevMileage = fuelEvent.getMileage();
                    fuelSum = -1;
                } else if (prevMileage != -1){
                    // A fill with an unknown quantity breaks the chain, so the next full tank gets
                    // no value.
                    if (fuelEvent.getFuelQuantity() == -1) {
                        prevMileage = -1;
                        fuelSum = -1;
                    } else {
                        if (fuelSum == -1) {
                            fuelSum = fuelEvent.getFuelQuantity();
                        } else {
                            fuelSum = fuelSum + fuelEvent.getFuelQuantity();
                        }
                    }
                }
            } else {
                if (prevMileage != -1) {
                    if (fuelEvent.getFuelQuantity() == -1) {
                        prevMileage = -1;
                        fuelSum = -1;
                    } else {
                        if (fuelSum == -1) {
                            fuelSum = fuelEvent.getFuelQuantity();
                        } else {
                            fuelSum = fuelSum + fuelEvent.getFuelQuantity();
                        }
                    }
                }
            }

            // Events without a computable value are reset to -1. Only values that differ are
            // written.
            if (consumption != fuelEvent.getDistance()) {
                fuelEvent.setDistance(consumption);
                db.updateEvent(fuelEvent.getDbId(), fuelEvent);
            }
        }

        //Update the UI's allEvents consumption values

        boolean valuesChanged = false;

        if (editedAllEvents != null) {
            Map<Long, BasicCarEventInfo> storedEventsById = new HashMap<>();
            for (GeneralInfo e : allFuelEvents)
                storedEventsById.put(e.getDbId(), (BasicCarEventInfo) e);

            // Entries whose id is not a stored fuel event are skipped, so the cast below only ever
            // meets fuel events.
            for (GeneralInfo e : editedAllEvents) {
                BasicCarEventInfo f = storedEventsById.get(e.getDbId());
                if (f != null) {
                    fuelEvent = (FuelCarEventInfo) e;
                    if (fuelEvent.getDistance() !=
                            ((FuelCarEventInfo) f).getDistance()) {
                        fuelEvent.setDistance(((FuelCarEventInfo) f).getDistance());
                        valuesChanged = true;
                    }
                }
            }
        }

        return valuesChanged;
    }
}
