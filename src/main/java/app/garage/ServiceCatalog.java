/*
 * Holds a static table of service and paper entries, each with intervals per vehicle type, and
 * looks entries up by key, by localized title or by vehicle type. The lookups call init(context)
 * on the shared array elements themselves, not on copies. findServiceKey turns a displayed title
 * back into a key, and findService returns one entry by its key. findEntriesForVehicle gathers
 * every entry that has an interval for a vehicle type, and getServiceItems hands that result out
 * as a CarInfo list.
 */
package app.garage;

import android.content.Context;

import app.model.ServiceEntry;
import app.talnora.model.CarInfo;

import java.util.ArrayList;

public class ServiceCatalog {
    /**
     * Each entry pairs a key with intervals named car, bike or other, the same strings as
     * VehicleTypes.vehicleTypeKeys. An entry with no interval for a type is left out of that
     * type's results from findEntriesForVehicle. Interval values follow ServiceInterval's argument
     * order, so spark plugs for car store maxKm 60000, minKm 40000, cost 500 and months 24 * 2 =
     * 48. Many values are -1 and are stored as given. Every lookup walks this array in this order.
     */
    public static ServiceEntry[] services = {
            new ServiceEntry(
                    "service_oil",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 15000, 10000, 250, 12),
                            new ServiceInterval("bike", 7000, 5000, 250, 12),
                            new ServiceInterval("other", 15000, 10000, 250, 12),
                    }
            ),
            new ServiceEntry(
                    "service_to",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 15000, 10000, 250, 12),
                            new ServiceInterval("bike", 7000, 5000, 250, 12),
                            new ServiceInterval("other", 15000, 10000, 250, 12),
                    }
            ),
            new ServiceEntry(
                    "service_chain",
                    new ServiceInterval[] {
                            new ServiceInterval("bike", 1500, 1000, -1, 2),
                    }
            ),
            new ServiceEntry(
                    "service_fork",
                    new ServiceInterval[] {
                            new ServiceInterval("bike", 20000, 15000, -1, 24),
                    }
            ),
            new ServiceEntry(
                    "service_tires_change",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, 6),
                            new ServiceInterval("other", -1, -1, -1, 6),
                    }
            ),
            new ServiceEntry(
                    "service_ac_filter",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 30000, 20000, 250, 24),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_engine_air_filter",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 30000, 20000, 250, 24),
                            new ServiceInterval("bike", 15000, 10000, 250, 24),
                            new ServiceInterval("other", 30000, 20000, 250, 24),
                    }
            ),
            new ServiceEntry(
                    "service_brake_fluid",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, 24),
                            new ServiceInterval("bike", -1, -1, -1, 24),
                            new ServiceInterval("other", -1, -1, -1, 24),
                    }
            ),
            new ServiceEntry(
                    "service_spark_plugs",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 60000, 40000, 500, 24 * 2),
                            new ServiceInterval("bike", 50000, 30000, 500, 24),
                            new ServiceInterval("other", 60000, 40000, 500, 24 * 2),
                    }
            ),
            new ServiceEntry(
                    "service_gearbox",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 90000, 60000, 500, 60),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", 90000, 60000, 500, 60),
                    }
            ),
            new ServiceEntry(
                    "service_fuel_filter",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 80000, 50000, 250, 60),
                            new ServiceInterval("bike", 80000, 50000, 250, 60),
                            new ServiceInterval("other", 80000, 50000, 250, 60),
                    }
            ),
            new ServiceEntry(
                    "service_antifreeze",
                    new ServiceInterval[] {
                            new ServiceInterval("car", 90000, 60000, 1000, 60),
                            new ServiceInterval("bike", 20000, 13000, -1, 24),
                            new ServiceInterval("other", 90000, 60000, 1000, 60),
                    }
            ),
            new ServiceEntry(
                    "service_wheels",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_fluid",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_wiper",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_accum",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_paint",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_brake_disks_and_pads",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_brake_pads",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_engine",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_suspension",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "service_general",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
            new ServiceEntry(
                    "paper_osago",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, 12),
                            new ServiceInterval("bike", -1, -1, -1, 12),
                            new ServiceInterval("other", -1, -1, -1, 12),
                    }
            ),
            new ServiceEntry(
                    "paper_kasko",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, 12),
                            new ServiceInterval("bike", -1, -1, -1, 12),
                            new ServiceInterval("other", -1, -1, -1, 12),
                    }
            ),
            new ServiceEntry(
                    "paper_tax",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, 12),
                            new ServiceInterval("bike", -1, -1, -1, 12),
                            new ServiceInterval("other", -1, -1, -1, 12),
                    }
            ),
            new ServiceEntry(
                    "paper_diag_karta",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1,  24),
                            new ServiceInterval("bike", -1, -1, -1, 24),
                            new ServiceInterval("other", -1, -1, -1, 24),
                    }
            ),
            new ServiceEntry(
                    "paper_general",
                    new ServiceInterval[] {
                            new ServiceInterval("car", -1, -1, -1, -1),
                            new ServiceInterval("bike", -1, -1, -1, -1),
                            new ServiceInterval("other", -1, -1, -1, -1),
                    }
            ),
    };

    /**
     * Scans entries in array order and returns the key of the first entry whose localized title
     * equals name exactly. It uses String.equals, so case and the current locale's text matter.
     * With no match, or a null name, it returns an empty string. The two general entries are never
     * candidates, so their titles are never matched.
     */
    public static String findServiceKey(Context context, String name) {
        for (ServiceEntry serviceEntry : ServiceCatalog.services) {
            // This check comes before init, so on this path the general entries are neither
            // initialised nor compared.
            if (serviceEntry.getKey().equals("paper_general") || serviceEntry.getKey().equals("service_general")) {
                continue;
            }
            // A title id of 0 is taken to mean not yet loaded. Android never assigns 0 to a
            // resource, so an entry that already holds a real id skips init on later calls.
            if (serviceEntry.getTitleRes() == 0) {
                serviceEntry.init(context);
            }
            // getString throws Resources.NotFoundException for an id with no string. An entry
            // whose id is still 0 here ends the search with that exception instead of being
            // skipped.
            String keyName = context.getString(serviceEntry.getTitleRes());

            if (keyName.equals(name)) {
                return serviceEntry.getKey();
            }
        }

        // PaperTypes keys such as paper_fine, paper_parking and paper_register have no entry in
        // services, so their titles also end up here.
        return "";
    }

    /**
     * Returns the shared array element itself, or null when no entry has this key. The resource id
     * is loaded on every call, so callers can use getTitleRes() at once.
     */
    public static ServiceEntry findService(String key, Context context) {
        // Keys in services are all distinct, so the first equal key is the only one. A null key
        // never matches and gives null, as do paper_fine, paper_parking and paper_register, which
        // have no entry.
        for (ServiceEntry serviceEntry : ServiceCatalog.services) {
            if (serviceEntry.getKey().equals(key)) {
                serviceEntry.init(context);
                return serviceEntry;
            }
        }

        return null;
    }

    /**
     * An entry is included when any of its intervals is named after vehicle, and the result keeps
     * array order. Entries whose intervals are all -1 still match, because only the name is
     * compared. With excludeGeneral true, paper_general and service_general are left out. With it
     * false, every matching entry is kept.
     */
    public static ArrayList<ServiceEntry> findEntriesForVehicle(Context context, String vehicle, boolean excludeGeneral) {

        ArrayList<ServiceEntry> result = new ArrayList<>();

        // Walks entries in array order. For vehicle bike with excludeGeneral true, the list starts
        // service_oil, service_to, service_chain, service_fork. It omits service_tires_change,
        // service_ac_filter and service_wiper, which have no bike interval.
        for (ServiceEntry serviceEntry : ServiceCatalog.services) {
            // An unknown name such as truck, or null, matches no interval here and leaves the list
            // empty.
            for (ServiceInterval serviceInterval : serviceEntry.getIntervals()) {
                if (serviceInterval.getName().equals(vehicle)) {
                    // Every branch ends in break, so an entry is added at most once even if
                    // several of its intervals shared the name.
                    if (excludeGeneral) {
                        if (serviceEntry.getKey().equals("paper_general") || serviceEntry.getKey().equals("service_general")) {
                            // This break leaves only the inner loop. The outer loop goes on to the
                            // next entry, so only the general entry is dropped, not the rest of
                            // the scan.
                            break;
                        }
                        // init runs only on entries that are added, so skipped entries are not
                        // touched.
                        serviceEntry.init(context);
                        result.add(serviceEntry);
                        break;
                    }
                    // Reached when excludeGeneral is false: the same steps as above, without the
                    // key check.
                    serviceEntry.init(context);
                    result.add(serviceEntry);
                    break;
                }
            }
        }

        return result;
    }

    // The names the callers use for findEntriesForVehicle.
    public static ArrayList<CarInfo> getServiceItems(Context context, String vehicle, boolean excludeGeneral) {
        // The copy compiles because ServiceEntry is a subtype of CarInfo. The new list holds the
        // same shared entries, so changes to an element reach services, while adding or removing
        // items does not.
        return new ArrayList<>(findEntriesForVehicle(context, vehicle, excludeGeneral));
    }
}
