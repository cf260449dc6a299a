/*
 * Feeds a list of fuel events into RecyclerView rows and manages a multi-select mode over them.
 * Each bind casts the item to FuelCarEventInfo, fills or hides the row's views depending on
 * whether each formatted text is empty, and highlights text that matches the lowercased search
 * filter. Outside selection mode a tap opens AddInfoActivity through the host's launcher to edit
 * the event. A long press turns selection mode on, after which taps toggle each item's selected
 * flag while selectedCount and the host's title follow along. deleteSelected removes the selected
 * events from the database, keeps the others as the new list and passes them to
 * FuelConsumptionUpdater.
 */
package app.talnora.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.FuelCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;

import com.google.android.material.color.MaterialColors;
import common.EventType;
import common.IdRes;
import common.LayoutIds;
import common.OperationType;
import common.ThemeColorAttr;
import app.data.TalnoRaDatabase;
import app.export.FuelConsumptionUpdater;
import app.talnora.screens.EventListFragment;
import app.talnora.util.TalnoRaUtil;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> implements EditableList {
    private final EventListFragment host;
    /**
     * Declared with a wildcard so setItems accepts any GeneralInfo list, but onBindViewHolder
     * casts each entry to FuelCarEventInfo and deleteSelected casts kept entries to
     * BasicCarEventInfo, so entries of other types throw ClassCastException there.
     */
    private ArrayList<? extends GeneralInfo> items;
    private boolean selectionMode;
    /**
     * Kept in step by hand on each toggle and in selectAll, enterSelectionMode and
     * exitSelectionMode; it is never recounted from the items' selected flags.
     */
    private int selectedCount = 0;
    /**
     * Lowercased once in the constructor, or null when no query was given; the bind code tests
     * text against it without lowercasing it again.
     */
    private final String filter;

    public EventAdapter(ArrayList<BasicCarEventInfo> data, EventListFragment host, String query) {
        this.host = host;
        this.items = data;
        selectionMode = false;
        if (query != null)
            filter = query.toLowerCase();
        else
            filter = null;
    }

    @Override
    public EventAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.fuelEventItem, parent, false);
        return new EventAdapter.EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventAdapter.EventViewHolder holder, int i) {
        ImageView etHead = holder.getEtHead();
        ImageView eiBox = holder.getEiBox();
        ImageView selectBox = holder.getSelectBox();
        TextView infoTypeView = holder.getInfoTypeView();
        TextView dateView = holder.getDateView();
        TextView addressView = holder.getAddressView();
        TextView costView = holder.getCostView();
        TextView quantityView = holder.getQuantityView();
        TextView dateValueView = holder.getDateValueView();
        TextView noteValueView = holder.getNoteValueView();
        TextView mileageVindView = holder.getMileageVindView();
        TextView fuelCompanyView = holder.getFuelCompanyView();
        ConstraintLayout dateLayout = holder.getDateLayout();
        ConstraintLayout notesLayout = holder.getNotesLayout();
        ConstraintLayout headLayout = holder.getHeadLayout();
        ConstraintLayout mileageVindLayout = holder.getMileageVindLayout();
        ConstraintLayout fuelCompanyLayout = holder.getFuelCompanyLayout();

        FuelCarEventInfo info = (FuelCarEventInfo) items.get(i);
        // Both branches set every visibility and background the row uses, because a recycled
        // holder would otherwise keep the look of the item it showed before. A selected row hides
        // the head icon and shows the icon box and select badge instead. Either way the icon comes
        // from TalnoRaUtil.selectResId for the full-tank flag, and the background is a theme
        // attribute with a literal fallback color.
        if (info.isSelected()) {
            etHead.setVisibility(View.GONE);
            eiBox.setVisibility(View.VISIBLE);
            selectBox.setVisibility(View.VISIBLE);
            eiBox.setImageResource(TalnoRaUtil.selectResId(info.isFullTank()));
            headLayout.setBackgroundColor(MaterialColors.getColor(host.requireContext(), ThemeColorAttr.selectedItemColor, 0xff0000ff));
        } else {
            etHead.setVisibility(View.VISIBLE);
            eiBox.setVisibility(View.GONE);
            selectBox.setVisibility(View.GONE);
            etHead.setImageResource(TalnoRaUtil.selectResId(info.isFullTank()));
            headLayout.setBackgroundColor(MaterialColors.getColor(host.requireContext(), ThemeColorAttr.itemBackgroundColor, 0xffffffff));
        }

        // The filter is matched against the unit-less mileage, while the text with unit is what
        // gets shown; highlightMatch receives both. An empty mileage text hides the view. The
        // match uses contains on the text as formatted, against the already lowercased filter.
        String title = info.formatMileage(host.requireContext(), false);
        String titleWithUnit = info.formatMileage(host.requireContext(), true);
        if (title.isEmpty())
            infoTypeView.setVisibility(View.GONE);
        else {
            infoTypeView.setVisibility(View.VISIBLE);
            if (filter != null && !filter.isEmpty() && title.contains(filter))
                infoTypeView.setText(TalnoRaUtil.highlightMatch(title, titleWithUnit, filter, host.requireContext()));
            else
                infoTypeView.setText(titleWithUnit);
        }

        // %-10s left-justifies the date and pads it with spaces to at least ten characters, so an
        // eight-character date gains two trailing spaces; longer text is not cut.
        dateView.setText(String.format("%-10s", info.formatEventDate(host.requireContext())));
        // addressView is given the event's time of day, formatted by TalnoRaUtil.formatTimeOfDay.
        addressView.setText(TalnoRaUtil.formatTimeOfDay(info.getEventDate(), true));

        String station = info.getStation();
        // The station is compared case-insensitively by lowercasing it against the already lowercased
        // filter.
        if (filter != null && station.toLowerCase().contains(filter))
            quantityView.setText(TalnoRaUtil.highlightMatchIgnoreCase(station, filter, host.requireContext()));
        else
            quantityView.setText(station);

        String cost = info.formatCost(host.requireContext(), true);

        String volume = info.formatVolume(host.requireContext(), true);
        String price = info.formatPricePerUnit(host.requireContext(), true);

        // Cost, volume and price each hide their view or layout when their text is empty.
        if (cost.isEmpty()) {
            costView.setVisibility(View.GONE);
        } else {
            costView.setVisibility(View.VISIBLE);
            costView.setText(cost);
        }

        // The volume goes into dateValueView and the price into noteValueView, and it is their
        // enclosing layouts that are hidden or shown.
        if (volume.isEmpty()) {
            dateLayout.setVisibility(View.GONE);
        } else {
            dateLayout.setVisibility(View.VISIBLE);
            dateValueView.setText(volume);
        }

        if (price.isEmpty()) {
            notesLayout.setVisibility(View.GONE);
        } else {
            notesLayout.setVisibility(View.VISIBLE);
            noteValueView.setText(price);
        }

        // A mileage of -1 means none is recorded, and both mileage rows are hidden. Otherwise the
        // two rows show formatConsumption with only the last flag differing.
        if (info.getMileage() == -1) {
            mileageVindLayout.setVisibility(View.GONE);
            fuelCompanyLayout.setVisibility(View.GONE);

        } else {
            mileageVindView.setText(info.formatConsumption(host.requireContext(), true, false));
            mileageVindLayout.setVisibility(View.VISIBLE);
            fuelCompanyView.setText(info.formatConsumption(host.requireContext(), true, true));
            fuelCompanyLayout.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind, replacing those of the item the holder showed
        // before. The position is read when tapped, not captured from i, because items may have
        // moved since binding; NO_POSITION means the holder no longer maps to an item, and the tap
        // is dropped.
        holder.itemView.setOnClickListener(view -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            GeneralInfo ci = items.get(pos);

            if (!selectionMode) {
                // The editor gets the FUEL type and EDIT_OPERATION as enum ordinals, the tapped
                // item itself, and the database ids of the whole list.
                Intent intent = new Intent(host.requireContext(), AddInfoActivity.class);
                intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", EventType.FUEL.ordinal());
                intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_EVENT_INFO", ci);
                intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
                // Collects getDbId of each item in list order into a primitive array; three events
                // with ids 4, 9 and 12 give {4, 9, 12}.
                long[] databaseIds = items.stream()
                        .map(GeneralInfo::getDbId)
                        .mapToLong(Long::longValue)
                        .toArray();
                intent.putExtra("com.torsavex.android.carapps.talnora.action.USED_DB_IDS", databaseIds);
                host.getLauncher().launch(intent);
                return;
            }

            // In selection mode a tap flips the item's flag and moves selectedCount by one;
            // notifyItemChanged rebinds only this row so it redraws in its new state.
            if (ci.isSelected()) {
                ci.setSelected(false);
                selectedCount--;
            } else {
                ci.setSelected(true);
                selectedCount++;
            }
            host.updateSelectionTitle(selectedCount);
            notifyItemChanged(pos);
        });

        // Outside selection mode a long press starts the mode and selects the pressed item,
        // returning true so no tap follows. Inside selection mode it returns false and leaves the
        // press unconsumed, so the view treats the release as a tap and the item is toggled.
        holder.itemView.setOnLongClickListener(view -> {
            if (!selectionMode) {
                // enterSelectionMode sets selectedCount to 1, matching the single item marked
                // below.
                enterSelectionMode();
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return true;
                GeneralInfo ci = items.get(pos);
                ci.setSelected(true);
                notifyItemChanged(pos);
                return true;
            }
            return false;
        });
    }

    /**
     * Does nothing if the mode is already on. Otherwise it asks the host to start its action mode
     * and sets the count to 1, so callers are expected to mark exactly one item as selected.
     */
    public void enterSelectionMode() {
        if (!selectionMode) {
            selectionMode = true;
            host.startActionMode();
            selectedCount = 1;
            host.updateSelectionTitle(selectedCount);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Sets the count to the list size rather than adding to it: five items with two already
     * selected give 5, not 7. It does not switch selectionMode on itself; notifyDataSetChanged
     * redraws all rows.
     */
    @Override
    public void selectAll() {
        for (GeneralInfo info : items)
            info.setSelected(true);
        selectedCount = items.size();
        host.updateSelectionTitle(selectedCount);
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<? extends GeneralInfo> getItems() {
        return items;
    }

    /**
     * Leaves the mode only if it is on, and then always resets the count to 0. Selected flags are
     * cleared and rows rebound only when isChanged is true; with false the items' flags stay as
     * they are.
     */
    @Override
    public void exitSelectionMode(boolean isChanged) {
        if (selectionMode) {
            selectionMode = false;
            selectedCount = 0;
            if (isChanged) {
                for (GeneralInfo info : items) {
                    if (info.isSelected())
                        info.setSelected(false);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Required by EditableList; the body is empty, so calls have no effect.
     */
    @Override
    public void refresh() {}

    /**
     * Walks the list once: each selected entry is deleted from the database through its own
     * TalnoRaDatabase, and the others are kept in their original order, so [A, B, C] with B
     * selected leaves [A, C]. The kept list replaces items before FuelConsumptionUpdater receives
     * it, then all rows are rebound and the host refreshes its empty state.
     */
    @Override
    public void deleteSelected() {
        ArrayList<BasicCarEventInfo> talnoRaEvents = new ArrayList<>();
        for (GeneralInfo info : items) {
            if (info.isSelected()) {
                TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(host.getContext());
                talnoRaDatabase.deleteEvent(info);
            } else {
                talnoRaEvents.add((BasicCarEventInfo) info);
            }
        }
        items = talnoRaEvents;
        FuelConsumptionUpdater eventWriter = new FuelConsumptionUpdater(host.getContext());
        TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(host.getContext());
        eventWriter.updateFuelConsumption(talnoRaDatabase, talnoRaEvents);
        notifyDataSetChanged();
        host.updateEmptyState();
    }

    @Override
    public void setItems(final ArrayList<? extends GeneralInfo> items) {
        // Only swaps the list reference; nothing is redrawn until the caller issues a notify call.
        this.items = items;
    }

    /**
     * Looks up each child view once when the holder is created, so binds use the cached references
     * instead of calling findViewById.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        private final ImageView etHead;
        private final ImageView eiBox;
        private final ImageView selectBox;
        private final TextView infoTypeView;
        private final TextView dateView;
        private final TextView addressView;
        private final TextView costView;
        private final TextView quantityView;
        private final ConstraintLayout dateLayout;
        private final ConstraintLayout notesLayout;
        private final ConstraintLayout headLayout;
        private final TextView noteValueView;
        private final TextView dateValueView;
        private final TextView mileageVindView;
        private final TextView fuelCompanyView;
        private final ConstraintLayout mileageVindLayout;
        private final ConstraintLayout fuelCompanyLayout;

        public EventViewHolder(View itemView) {
            super(itemView);

            etHead = itemView.findViewById(IdRes.eventHead);
            eiBox = itemView.findViewById(IdRes.eventIcon);
            selectBox = itemView.findViewById(IdRes.eventSelectBox);
            infoTypeView = itemView.findViewById(IdRes.infoType);
            dateView = itemView.findViewById(IdRes.eventDate);
            addressView = itemView.findViewById(IdRes.eventAddress);
            costView = itemView.findViewById(IdRes.eventCost);
            quantityView = itemView.findViewById(IdRes.eventQuantity);
            dateLayout = itemView.findViewById(IdRes.dateLayout);
            notesLayout = itemView.findViewById(IdRes.notesLayout);
            headLayout = itemView.findViewById(IdRes.headLayout);
            noteValueView = itemView.findViewById(IdRes.noteValue);
            dateValueView = itemView.findViewById(IdRes.dateValue);
            mileageVindView = itemView.findViewById(IdRes.mileageVind);
            fuelCompanyView = itemView.findViewById(IdRes.fuelCompany);
            mileageVindLayout = itemView.findViewById(IdRes.mileageVindLayout);
            fuelCompanyLayout = itemView.findViewById(IdRes.fuelCompanyLayout);
        }

        public ConstraintLayout getHeadLayout() {
            return headLayout;
        }

        public ConstraintLayout getFuelCompanyLayout() {
            return fuelCompanyLayout;
        }

        public TextView getFuelCompanyView() {
            return fuelCompanyView;
        }

        public ConstraintLayout getMileageVindLayout() {
            return mileageVindLayout;
        }

        public TextView getMileageVindView() {
            return mileageVindView;
        }

        public ImageView getEiBox() {
            return eiBox;
        }

        public ImageView getSelectBox() {
            return selectBox;
        }

        public ImageView getEtHead() {
            return etHead;
        }

        public TextView getDateView() {
            return dateView;
        }

        public TextView getQuantityView() {
            return quantityView;
        }

        public TextView getInfoTypeView() {
            return infoTypeView;
        }

        public ConstraintLayout getDateLayout() {
            return dateLayout;
        }

        public TextView getDateValueView() {
            return dateValueView;
        }

        public TextView getAddressView() {
            return addressView;
        }

        public TextView getCostView() {
            return costView;
        }

        public ConstraintLayout getNotesLayout() {
            return notesLayout;
        }

        public TextView getNoteValueView() {
            return noteValueView;
        }
    }
}
