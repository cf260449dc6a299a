/*
 * Bottom sheet that lists selectable categories for one EventType and passes the chosen one to its
 * host activity. newInstance stores the type and vehicle type in the arguments, and onCreateView
 * reads them back to choose the list, the adapter settings and the title. Only the ADD_CAR case
 * reads intervals, units and vehicle type from an AddCarActivity host. The other cases pass nulls
 * to the adapter.
 */
package app.talnora.screens;

import app.garage.PaperTypes;
import app.garage.ServiceCatalog;
import app.garage.ServiceNames;
import app.garage.VehicleUnits;

import app.talnora.adapters.EventTypeAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torsavex.android.carapps.talnora.activities.AddCarActivity;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.List;

import common.EventType;
import app.talnora.IdRes;
import app.talnora.LayoutIds;
import app.talnora.StringRes;
import app.talnora.model.CarInfo;

public class CarInfoSheet extends BottomSheetDialogFragment {

  private RecyclerView recyclerView;
  private TextView titleView;
  private EventTypeAdapter adapter;
  private EventType viewType;
  private String vehicleType;

  /**
   * The type is stored by ordinal, so EventType must keep its order for onCreateView to read it
   * back.
   */
  public static CarInfoSheet newInstance(EventType type, String vehicleType) {
    CarInfoSheet sheet = new CarInfoSheet();
    Bundle args = new Bundle();
    args.putInt("view_type", type.ordinal());
    args.putString("vehicle_type", vehicleType);
    sheet.setArguments(args);
    return sheet;
  }

  /**
   * In an AddInfoActivity the choice is sent and the interval defaults are reloaded, in that
   * order. An AddCarActivity receives only the category key. Any other host ignores the selection.
   */
  public void onCarSelected(CarInfo info) {
    FragmentActivity activity = requireActivity();
    if (activity instanceof AddInfoActivity) {
      ((AddInfoActivity) activity).sendInfoResultForType(info, true);
      ((AddInfoActivity) activity).reloadIntervalDefaults();
    } else if (activity instanceof AddCarActivity) {
      ((AddCarActivity) activity).selectInterval(info.getKey());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    View root = inflater.inflate(LayoutIds.carInfoSheet, container, false);
    // With no stored value, the type falls back to ordinal 0 and the vehicle type to "car".
    viewType = EventType.values()[requireArguments().getInt("view_type", 0)];
    vehicleType = requireArguments().getString("vehicle_type", "car");
    recyclerView = root.findViewById(IdRes.recyclerView);
    titleView = root.findViewById(IdRes.sheetTitle);
    if (viewType == EventType.REPAIRS) {
      List<CarInfo> events = ServiceNames.getServicesForVehicle(
        requireContext(), vehicleType);
      adapter = new EventTypeAdapter(events, null, null,
        null, this);
      titleView.setText(StringRes.repairsSheetTitle);
    } else if (viewType == EventType.PAPERS) {
      List<CarInfo> types = PaperTypes.createPaperTypes(requireContext());
      adapter = new EventTypeAdapter(types, null, null,
        null, this);
      titleView.setText(StringRes.papersSheetTitle);
    } else if (viewType == EventType.ADD_CAR) {
      // Defaults apply when the host is not an AddCarActivity: empty intervals, the default unit
      // and "car". In this case the vehicle_type argument is not used.
      FragmentActivity activity = requireActivity();
      HashMap<String, EventInterval> intervals = new HashMap<>();
      String units = VehicleUnits.getDefaultUnit(requireContext());
      String vehicleTypeStr = "car";
      if (activity instanceof AddCarActivity) {
        intervals = ((AddCarActivity) activity).getIntervals();
        units = ((AddCarActivity) activity).getSelectedUnits();
        vehicleTypeStr = ((AddCarActivity) activity).getSelectedVehicleType();
      }

      List<CarInfo> events = ServiceCatalog.getServiceItems(requireContext(), vehicleTypeStr, true);

      // Only this case gives the adapter intervals, a vehicle type and units. The other cases pass
      // null for all three.
      adapter = new EventTypeAdapter(events, intervals,
        vehicleTypeStr, units, this);
      titleView.setText(StringRes.addCarSheetTitle);
    } else {
      // Any type other than REPAIRS, PAPERS and ADD_CAR lists the vehicle's service items under
      // the service items title.
      List<CarInfo> events = ServiceCatalog.getServiceItems(
        requireContext(), vehicleType, false);
      adapter = new EventTypeAdapter(events, null, null,
        null, this);
      titleView.setText(StringRes.serviceItemsSheetTitle);
    }

    recyclerView.setAdapter(adapter);
    return root;
  }
}
