/*
 * Shows CarInfo rows in a chooser sheet, each with a name and an icon. For ServiceEntry rows it
 * also shows the month and distance interval looked up by item key. The constructor builds that
 * key-to-interval map once, and only when the first item is a ServiceEntry. If no intervals are
 * passed in, it falls back to the intervals, distance unit and vehicle type stored in the
 * database. Tapping a row hands the item to the host sheet's onCarSelected and then dismisses the
 * sheet.
 */
package app.talnora.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.torsavex.android.carapps.talnora.data.EventInterval;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.talnora.model.CarInfo;
import app.model.ServiceEntry;
import app.data.TalnoRaDatabase;
import res.IdRes;
import res.LayoutIds;
import app.talnora.screens.CarInfoSheet;
import app.talnora.util.TalnoRaUtil;

public class EventTypeAdapter extends RecyclerView.Adapter<EventTypeAdapter.EventTypeViewHolder> {
    /**
     * Item key to interval. It stays null unless the first item is a ServiceEntry, so binding
     * checks for null before every lookup.
     */
    private HashMap<String, EventInterval> intervalsByKey;
    private final CarInfoSheet host;
    private String distanceUnit;
    private final List<? extends CarInfo> items;

    public EventTypeAdapter(List<? extends CarInfo> items, HashMap<String, EventInterval> intervals,
                            String vehicleType, String distanceUnit, CarInfoSheet host) {
        this.items = items;
        this.host = host;
        // Only the first element's type is checked. The list must then be an ArrayList of
        // ServiceEntry, because it is cast that way when the intervals are built below.
        if(items.size() > 0 && items.get(0) instanceof ServiceEntry){
            // Without given intervals, the stored intervals and units are used
            if(intervals == null){
                // The database fills all three values together, so the stored intervals are
                // formatted with the stored unit and vehicle type, not the passed ones.
                TalnoRaDatabase database = new TalnoRaDatabase(host.requireContext());
                intervals = GarageCar.parseIntervals(database.getCarIntervals(host.requireContext()), null);
                distanceUnit = database.getVehicleUnits(host.requireContext());
                vehicleType = database.getCarVehicleType(host.requireContext());
            }
            intervalsByKey = GarageCar.buildIntervals(host.requireContext(), (ArrayList<ServiceEntry>) items,
                    EventInterval.formatIntervals(intervals, host.requireContext(), true, vehicleType, distanceUnit), vehicleType, distanceUnit);
            // The field is set only in this branch. For other item lists it stays null, but
            // binding reads it only for ServiceEntry rows that have a mileage.
            this.distanceUnit = distanceUnit;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EventTypeViewHolder holder, int position) {
        final ImageView iconView = holder.getIconView();
        final TextView textView1 = holder.getTitleText();
        final View itemLayout = holder.getItemLayout();
        final TextView textViewMonth = holder.getMonthCountText();
        final TextView textViewMileage = holder.getValueText();
        final CarInfo item = items.get(position);

        textView1.setText(item.getName());
        iconView.setImageResource(item.getIconRes());
        if(item instanceof ServiceEntry){
            // -1 means no month interval: either the key is absent from the map or the interval
            // itself reports -1. In both cases the text is hidden.
            int months = -1;
            if(intervalsByKey != null && intervalsByKey.containsKey(item.getKey())){
                months = intervalsByKey.get(item.getKey()).getMonths();
            }
            if(months == -1){
                textViewMonth.setVisibility(View.GONE);
            }
            else{
                textViewMonth.setText(TalnoRaUtil.formatLength(host.requireContext(), months, "month_"));
                textViewMonth.setVisibility(View.VISIBLE);
            }
            // Same lookup as the months, done separately. A missing mileage hides only the
            // distance text, so a row can show months alone.
            int mileage = -1;
            if(intervalsByKey != null && intervalsByKey.containsKey(item.getKey())){
                mileage = intervalsByKey.get(item.getKey()).getMileage();
            }
            if(mileage == -1){
                textViewMileage.setVisibility(View.GONE);
            }
            else{
                textViewMileage.setText(GeneralInfo.formatQuantity(
                        mileage,
                        host.requireContext(),
                        distanceUnit,
                        true
                ));
                textViewMileage.setVisibility(View.VISIBLE);
            }
            // Visibility is set in both branches because holders are recycled. A reused holder
            // must not keep the interval area of a ServiceEntry row it showed before.
            itemLayout.setVisibility(View.VISIBLE);
        }
        else{
            itemLayout.setVisibility(View.GONE);
        }
        // The position is read at click time because the bound position can shift. NO_POSITION is
        // returned while the row is being removed, so the click is then ignored.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if(pos == RecyclerView.NO_POSITION){
                return;
            }
            final CarInfo clicked = items.get(pos);
            host.onCarSelected(clicked);
            // Dismisses after the callback, so the host has the selection before the sheet closes.
            host.dismiss();
        });
    }

    /**
     * Looks up the row's views once per inflated row so binding does not search the view tree
     * again.
     */
    public class EventTypeViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout itemLayout;
        private final TextView textViewMonth;
        private final TextView textViewMileage;
        private final ImageView iconView;
        private final TextView titleText;

        public EventTypeViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(IdRes.typeName);
            iconView = (ImageView) itemView.findViewById(IdRes.typeIcon);
            textViewMonth = (TextView) itemView.findViewById(IdRes.dateText);
            textViewMileage = (TextView) itemView.findViewById(IdRes.mileageText);
            itemLayout = (ConstraintLayout) itemView.findViewById(IdRes.intervalLayout);
        }
        public TextView getMonthCountText() {
            return textViewMonth;
        }

        public ConstraintLayout getItemLayout() {
            return itemLayout;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getValueText() {
            return textViewMileage;
        }

        public TextView getTitleText() {
            return titleText;
        }
    }

    @NonNull
    @Override
    public EventTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself. Passing the parent
        // still lets its layout params apply.
        final View view = inflater.inflate(LayoutIds.eventTypeItem, parent, false);
        return new EventTypeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
