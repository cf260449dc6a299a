/*
 * Lists GarageCar rows for two uses chosen by infoType. In GARAGE mode a tap opens AddCarActivity
 * to edit the car, and a long press starts multi-select with the checked count shown in the host's
 * title. During selection on an unfiltered list a long press starts a drag, and its moves are
 * written back as car order values. With any other infoType a tap stores the car for the widget
 * being set up by TalnoRaWidgetConfigureActivity and finishes that activity. A non-null query
 * turns on highlighting, hides the drag handle and blocks dragging, and the constructor and
 * deleteSelected then leave stored orders alone.
 */
package app.talnora.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torsavex.android.carapps.talnora.activities.AddCarActivity;
import com.torsavex.android.carapps.talnora.activities.TalnoRaWidgetConfigureActivity;
import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;
import java.util.Collections;

import com.google.android.material.color.MaterialColors;
import common.ColorRes;
import common.DrawableIds;
import common.EventType;
import common.IdRes;
import common.LayoutIds;
import common.OperationType;
import common.ThemeColorAttr;
import app.data.TalnoRaDatabase;
import app.talnora.screens.GarageCarListFragment;
import touch.ItemTouchTargets;
import app.talnora.util.TalnoRaUtil;

public class GarageAdapter extends RecyclerView.Adapter<GarageAdapter.GarageViewHolder> implements ItemTouchTargets.ItemTouchListener {
    private final GarageCarListFragment host;
    /**
     * Display order is index order; saveCarOrder maps index i to order size - 1 - i.
     */
    private ArrayList<GarageCar> cars;
    private boolean selectionMode;
    private int selectedCount = 0;
    private final EventType infoType;
    /**
     * Null means the full, unfiltered garage; the handle, drag start and order renumbering all
     * depend on that.
     */
    private final String filter;

    public GarageAdapter(ArrayList<GarageCar> cars, GarageCarListFragment host, String query, EventType infoType) {
        this.host = host;
        this.cars = cars;
        selectionMode = false;
        this.infoType = infoType;
        if (query != null) {
            filter = query.toLowerCase();
        } else {
            filter = null;
            // Without a query the list is renumbered on creation so stored orders match current
            // positions; a filtered list leaves them untouched.
            saveCarOrder();
        }
    }

    @Override
    public GarageAdapter.GarageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.garageCarItem, parent, false);
        return new GarageAdapter.GarageViewHolder(view);
    }

    /**
     * Stores the link from the given widget id to the car.
     */
    private void saveWidgetCar(int widgetId, long carId) {
        TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(host.getContext());
        talnoRaDatabase.saveWidget(widgetId, carId);
    }

    @Override
    public void onBindViewHolder(GarageAdapter.GarageViewHolder holder, int i) {
        ImageView carPhoto = holder.getPhotoView();
        ImageView carImage = holder.getSecondaryIcon();
        ImageView selectBox = holder.getBadgeView();
        TextView carName = holder.getTitleView();
        TextView lastUsed = holder.getSubtitleView();
        TextView licensePlate = holder.getDetailView();
        ImageView vSwitch = holder.getCheckView();
        View eventList = holder.getBottomLayout();
        View carItem = holder.getTopLayout();

        GarageCar car = cars.get(i);
        String carImgUrl = car.getImageUrl(host.requireContext());

        // The reorder handle appears only in selection mode on an unfiltered list, in place of the
        // bottom layout; on a theme that TalnoRaUtil does not report as light it is tinted with
        // checkTint.
        if (selectionMode && filter == null) {
            vSwitch.setVisibility(View.VISIBLE);
            if (!TalnoRaUtil.isLightTheme(host.requireContext()))
                ImageViewCompat.setImageTintList(vSwitch, ColorStateList.valueOf(host.requireContext().getResources().getColor(ColorRes.checkTint)));
            eventList.setVisibility(View.GONE);
        } else {
            vSwitch.setVisibility(View.GONE);
            eventList.setVisibility(View.VISIBLE);
        }

        // A checked car shows its picture in carImage along with the select badge, and an
        // unchecked one shows it in carPhoto. Without an image URL the picture falls back by type
        // string: 'bike' and 'car' get their own drawables, and anything else, such as 'truck',
        // gets the generic vehicle one. Glide loads either into the view asynchronously.
        if (car.isChecked()) {
            carPhoto.setVisibility(View.GONE);
            carImage.setVisibility(View.VISIBLE);
            selectBox.setVisibility(View.VISIBLE);
            if (carImgUrl == null || carImgUrl.isEmpty()) {
                if (car.getType().equals("bike"))
                    Glide.with(host.requireContext()).load(DrawableIds.bike).into(carImage);
                else if (car.getType().equals("car"))
                    Glide.with(host.requireContext()).load(DrawableIds.car).into(carImage);
                else
                    Glide.with(host.requireContext()).load(DrawableIds.vehicle).into(carImage);
            } else
                Glide.with(host.requireContext()).load(carImgUrl).into(carImage);
            carItem.setBackgroundColor(MaterialColors.getColor(host.requireContext(), ThemeColorAttr.selectedItemColor, 0xff0000ff));
        } else {
            carPhoto.setVisibility(View.VISIBLE);
            carImage.setVisibility(View.GONE);
            selectBox.setVisibility(View.GONE);
            if (carImgUrl == null || carImgUrl.isEmpty()) {
                if (car.getType().equals("bike"))
                    Glide.with(host.requireContext()).load(DrawableIds.bike).into(carPhoto);
                else if (car.getType().equals("car"))
                    Glide.with(host.requireContext()).load(DrawableIds.car).into(carPhoto);
                else
                    Glide.with(host.requireContext()).load(DrawableIds.vehicle).into(carPhoto);
            } else
                Glide.with(host.requireContext()).load(carImgUrl).into(carPhoto);
            carItem.setBackgroundColor(MaterialColors.getColor(host.requireContext(), ThemeColorAttr.itemBackgroundColor, 0xffffffff));
        }

        String name = car.getName();
        // Matched case-insensitively by lowercasing the name against the lowercased filter; the
        // plate below gets the same check.
        if (filter != null && name.toLowerCase().contains(filter)) {
            CharSequence fulled = TalnoRaUtil.highlightMatchIgnoreCase(name, filter, host.requireContext());
            carName.setText(fulled);
        } else {
            carName.setText(name);
        }

        String plateNumber = car.getLicensePlate();
        if (plateNumber == null || plateNumber.isEmpty()) {
            licensePlate.setText("");
            licensePlate.setVisibility(View.GONE);
        } else {
            licensePlate.setVisibility(View.VISIBLE);
            if (filter != null && plateNumber.toLowerCase().contains(filter)) {
                CharSequence fulledLP = TalnoRaUtil.highlightMatchIgnoreCase(plateNumber, filter, host.requireContext());
                licensePlate.setText(fulledLP);
            } else {
                licensePlate.setText(plateNumber);
            }
        }

        long buyDate = car.getBuyDate();
        // -1 means the car has no buy date, so the row is hidden.
        if (buyDate != -1) {
            lastUsed.setVisibility(View.VISIBLE);
            lastUsed.setText(GeneralInfo.formatDate(buyDate, host.requireContext()));
        } else {
            lastUsed.setVisibility(View.GONE);
            lastUsed.setText("");
        }

        holder.itemView.setOnClickListener(view -> {
            // The position is read at tap time; NO_POSITION means the holder no longer maps to a
            // car, so the tap is ignored.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            GarageCar gc = cars.get(pos);
            if (infoType == EventType.GARAGE) {
                // action occurring at garage.
                if (!selectionMode) {
                    // The car itself and EDIT_OPERATION's ordinal go to the editor, which is
                    // launched through the launcher the host provides.
                    Intent intent = new Intent(host.requireContext(), AddCarActivity.class);
                    intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_CAR", gc);
                    intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_CAR_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
                    host.getResultLauncher().launch(intent);
                    return;
                }
                // In selection mode a tap flips the checked flag and moves selectedCount by one;
                // only this row is rebound.
                if (gc.isChecked()) {
                    gc.setChecked(false);
                    selectedCount--;
                } else {
                    gc.setChecked(true);
                    selectedCount++;
                }
                host.updateSelectionTitle(selectedCount);
                notifyItemChanged(pos);
            } else {
                FragmentActivity activity = host.requireActivity();
                // Only a TalnoRaWidgetConfigureActivity host reacts. With any other host the tap
                // does nothing.
                if (activity instanceof TalnoRaWidgetConfigureActivity) {
                    TalnoRaWidgetConfigureActivity act = (TalnoRaWidgetConfigureActivity) activity;
                    // The car id is stored against the widget id first, and only then is the
                    // activity finished through finishWithWidgetUpdate.
                    saveWidgetCar(act.getWidgetId(), gc.getCarId());
                    act.finishWithWidgetUpdate();
                }
            }
        });

        // Always returns true, so a long press never falls through to a tap; outside GARAGE mode
        // it is consumed with no effect.
        holder.itemView.setOnLongClickListener(view -> {
            if (infoType == EventType.GARAGE) {
                if (selectionMode) {
                    // reordering is only offered while the list is not filtered
                    if (filter == null)
                        host.startDrag(holder);
                } else {
                    int pos = holder.getBindingAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION)
                        return true;
                    GarageCar gc = cars.get(pos);
                    // Selection mode is switched on before the car is checked, matching the count
                    // of 1 that enterSelectionMode sets. A full rebind is needed because every
                    // row's handle and bottom layout depend on selectionMode.
                    enterSelectionMode();
                    gc.setChecked(true);
                    notifyDataSetChanged();
                }
            }
            return true;
        });
    }

    /**
     * Ignored when the mode is already on; otherwise it starts the host's action mode with a count
     * of 1.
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
        return cars.size();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Sets the count to the list size rather than adding to it, so checking cars that are already
     * checked does not inflate it.
     */
    public void selectAll() {
        for (GarageCar car : cars)
            car.setChecked(true);
        selectedCount = cars.size();
        host.updateSelectionTitle(selectedCount);
        notifyDataSetChanged();
    }

    public ArrayList<GarageCar> getItems() {
        return cars;
    }

    /**
     * Resets the count whenever the mode was on; flags are cleared and rows rebound only when
     * isChanged is true.
     */
    public void exitSelectionMode(boolean isChanged) {
        if (selectionMode) {
            selectionMode = false;
            selectedCount = 0;
            if (isChanged) {
                for (GarageCar car : cars) {
                    if (car.isChecked())
                        car.setChecked(false);
                }
                notifyDataSetChanged();
            }
        }
    }

    // swap.
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves one car by adjacent swaps, shifting the cars in between by one place. Moving from
        // 1 to 3 in [A, B, C, D]: swap(1,2) gives [A, C, B, D], then swap(2,3) gives [A, C, D, B].
        // The adapter is told of a single move, and the new order is saved each time this runs.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; ++i) {
                Collections.swap(cars, i, i+1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; --i) {
                Collections.swap(cars, i, i-1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        saveCarOrder();
    }

    /**
     * Drag start and end need no handling here; both callbacks are empty.
     */
    @Override
    public void onItemSelected(GarageAdapter.GarageViewHolder holder) {
    }

    @Override
    public void onItemCleared(GarageAdapter.GarageViewHolder holder) {
    }

    /**
     * Gives index i the order size - 1 - i, so the first row holds the highest value: three cars
     * get 2, 1, 0. Only cars whose order changed are updated in memory and collected. Just that
     * subset is handed to updateCarOrder, which receives an empty list when nothing moved.
     */
    private void saveCarOrder() {
        TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(host.getContext());

        ArrayList<GarageCar> reorderedCars = new ArrayList<>();
        for (int i = 0; i < cars.size(); ++i) {
            GarageCar car = cars.get(i);
            int old_corder = car.getOrder();
            int new_corder = cars.size() - 1 - i;
            if (old_corder != new_corder) {
                car.setOrder(new_corder);
                reorderedCars.add(car);
            }
        }

        talnoRaDatabase.updateCarOrder(reorderedCars);
    }

    /**
     * Counts the checked cars in this list and compares that number with the count
     * queryGarageCars(null) returns from the database. A list holding fewer cars than the database
     * therefore gives false even when every car shown is checked.
     */
    public boolean allCarsSelected() {
        int selected = 0;
        for (GarageCar garageCar : cars) {
            if (garageCar.isChecked()) selected++;
        }
        TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(host.getContext());
        int allCars = talnoRaDatabase.queryGarageCars(null).size();
        return selected == allCars;
    }

    /**
     * Checked cars are deleted from the database one by one, and the rest keep their relative
     * order in the new list. The host's empty state is refreshed after the rows are rebound.
     */
    public void deleteSelected() {
        ArrayList<GarageCar> retainedCars = new ArrayList<>();
        for (GarageCar car : cars) {
            if (car.isChecked()) {
                TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(host.getContext());
                talnoRaDatabase.deleteCar(car);
            } else
                retainedCars.add(car);
        }
        // On the unfiltered list the remaining cars are renumbered so their orders again run from
        // size - 1 down to 0. A filtered subset keeps its orders, as in the constructor.
        cars = retainedCars;
        if (filter == null)
            saveCarOrder();
        notifyDataSetChanged();
        host.updateEmptyState();
    }

    public void setItems(final ArrayList<GarageCar> items) {
        // Replaces the list reference only; the caller has to notify the adapter for rows to
        // change.
        cars = items;
    }

    /**
     * Caches the row's views once per holder; topLayout reads the same headLayout id as the event
     * rows.
     */
    public class GarageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView photoView;
        private final ImageView secondaryIcon;
        private final ImageView badgeView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView detailView;
        private final ImageView checkView;
        private final ConstraintLayout topLayout;
        private final ConstraintLayout bottomLayout;

        public GarageViewHolder(View view) {
            super(view);

            photoView = view.findViewById(IdRes.carPhoto);
            secondaryIcon = view.findViewById(IdRes.carImage);
            badgeView = view.findViewById(IdRes.carSelectBox);
            titleView = view.findViewById(IdRes.carName);
            subtitleView = view.findViewById(IdRes.carLastUsed);
            detailView = view.findViewById(IdRes.carLicensePlate);
            checkView = view.findViewById(IdRes.carCheck);
            topLayout = view.findViewById(IdRes.headLayout);
            bottomLayout = view.findViewById(IdRes.carBottomLayout);
        }

        public ConstraintLayout getTopLayout() {
            return topLayout;
        }

        public ConstraintLayout getBottomLayout() {
            return bottomLayout;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getPhotoView() {
            return photoView;
        }

        public ImageView getSecondaryIcon() {
            return secondaryIcon;
        }

        public ImageView getBadgeView() {
            return badgeView;
        }

        public TextView getDetailView() {
            return detailView;
        }

        public ImageView getCheckView() {
            return checkView;
        }
    }
}
