/*
 * Binds repair and papers events to carinfo_item rows. Each row shows a thumbnail from the file
 * referenced by the event's notes, mileage and category text with filter matches highlighted, and
 * cost breakdowns for repairs. Selection lives on the items through their marked flag, while
 * selecting and selectedCount track the mode; the EventHost starts the action mode, shows the
 * count and supplies context, launcher and fragment manager. A tap opens AddInfoActivity for
 * editing or, in selection mode, toggles the mark. deleteSelected removes marked events from the
 * database and the list, and refresh offers a reminder for the first marked event.
 */
package app.talnora.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.torsavex.android.carapps.talnora.data.PapersCarEventInfo;
import com.torsavex.android.carapps.talnora.data.RepairCarEventInfo;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import common.EventType;
import common.OperationType;
import app.talnora.R;
import app.talnora.ThemeColorAttr;

import app.talnora.model.CarInfo;

import app.data.TalnoRaDatabase;

import app.talnora.screens.EventHost;

import app.talnora.util.TalnoRaUtil;

/**
 * Class <code>RepairEventAdapter</code> is used in order to display repair and papers list items.
 */
public class RepairEventAdapter extends RecyclerView.Adapter<RepairEventAdapter.EventViewHolder>
        implements EditableList {
    /**
     * Supplies context, strings, the activity launcher, the fragment manager and the selection
     * callbacks used throughout.
     */
    private final EventHost host;
    /**
     * Lower-cased once in the constructor, or null when no filter is given.
     */
    private final String filter;

    /**
     * The wildcard type lets setItems take a list of any GeneralInfo subtype, but onBindViewHolder
     * casts each element to BasicCarEventInfo, so every item must be one.
     */
    private ArrayList<? extends GeneralInfo> items;

    /**
     * True from startSelection until exitSelectionMode; switches taps from opening an event to
     * toggling its mark.
     */
    private boolean selecting;
    /**
     * Count of marked items reported to the host; 1 when selection starts, stepped by taps, set by
     * selectAll and zeroed on exit.
     */
    private int selectedCount = 0;

    /**
     * Constructor. Instantiates an event adapter.
     *
     * @param items  The list of events to display.
     * @param host   The event host that uses this adapter.
     * @param filter the filter to use when filtering items.
     */
    public RepairEventAdapter(ArrayList<BasicCarEventInfo> items, EventHost host, String filter) {
        this.host = host;
        // The given list is kept, not copied.
        this.items = items;
        selecting = false;
        if (filter != null) {
            this.filter = filter.toLowerCase();
        } else {
            this.filter = null;
        }
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView photo;
        private final ImageView badge;
        private final TextView title;
        private final TextView subtitle;
        private final TextView notes;
        private final TextView date;
        private final TextView amount;
        private final TextView category;
        private final ConstraintLayout repairBox;
        private final ConstraintLayout papersBox;
        private final ConstraintLayout layout;

        /**
         * Constructor. Creates a new view holder
         *
         * @param itemView The item view of this view holder.
         */
        public EventViewHolder(View itemView) {
            super(itemView);

            // Looks up each child view once per holder; thumbnail and photo are shown one at a
            // time depending on the item's mark.
            thumbnail = itemView.findViewById(R.id.c_eventinfo_photo);
            photo = itemView.findViewById(R.id.c_eventinfo_photo_selected);
            badge = itemView.findViewById(R.id.c_eventinfo_badge);
            title = itemView.findViewById(R.id.c_eventinfo_title);
            subtitle = itemView.findViewById(R.id.c_eventinfo_subtitle);
            notes = itemView.findViewById(R.id.c_repair_notes);
            date = itemView.findViewById(R.id.c_repairs_timestamp);
            amount = itemView.findViewById(R.id.c_repairs_amount);
            category = itemView.findViewById(R.id.c_repairs_category);
            repairBox = itemView.findViewById(R.id.c_repair_box);
            papersBox = itemView.findViewById(R.id.c_papers_box);
            layout = itemView.findViewById(R.id.c_eventinfo_container2);
        }

        /**
         * Method <code>getLayout</code> returns the layout.
         *
         * @return The layout.
         */
        public ConstraintLayout getLayout() {
            return layout;
        }

        /**
         * Method <code>getPhoto</code> returns the selected photo.
         *
         * @return The selected photo.
         */
        public ImageView getPhoto() {
            return photo;
        }

        /**
         * Method <code>getBadge</code> returns the badge.
         *
         * @return The badge.
         */
        public ImageView getBadge() {
            return badge;
        }

        /**
         * Method <code>getNotes</code> returns the notes.
         *
         * @return The notes.
         */
        public TextView getNotes() {
            return notes;
        }

        /**
         * Method <code>getThumbnail</code> returns the thumbnail.
         *
         * @return The thumbnail.
         */
        public ImageView getThumbnail() {
            return thumbnail;
        }

        /**
         * Method <code>getSubtitle</code> returns the subtitle.
         *
         * @return The subtitle.
         */
        public TextView getSubtitle() {
            return subtitle;
        }

        /**
         * Method <code>getRepairBox</code> returns the repair box.
         *
         * @return The repair box.
         */
        public ConstraintLayout getRepairBox() {
            return repairBox;
        }

        /**
         * Method <code>getCategory</code> returns the category.
         *
         * @return The category.
         */
        public TextView getCategory() {
            return category;
        }

        /**
         * Method <code>getTitle</code> returns the title.
         *
         * @return The title.
         */
        public TextView getTitle() {
            return title;
        }

        /**
         * Method <code>getPapersBox</code> returns the papers box.
         *
         * @return The papers box.
         */
        public ConstraintLayout getPapersBox() {
            return papersBox;
        }

        /**
         * Method <code>getAmount</code> returns the amount.
         *
         * @return The amount.
         */
        public TextView getAmount() {
            return amount;
        }

        /**
         * Method <code>getDate</code> returns the date.
         *
         * @return The date.
         */
        public TextView getDate() {
            return date;
        }
    }

    @Override
    public void onBindViewHolder(RepairEventAdapter.EventViewHolder holder, int position) {
        ImageView thumbnail = holder.getThumbnail();
        ImageView photo = holder.getPhoto();
        ImageView badge = holder.getBadge();
        TextView title = holder.getTitle();
        TextView subtitle = holder.getSubtitle();
        TextView notes = holder.getNotes();
        TextView date = holder.getDate();
        TextView amount = holder.getAmount();
        TextView category = holder.getCategory();
        View repairBox = holder.getRepairBox();
        View papersBox = holder.getPapersBox();
        View layout = holder.getLayout();

        // The cast relies on every item being a BasicCarEventInfo.
        BasicCarEventInfo item = (BasicCarEventInfo) items.get(position);

        // A CarInfo built from the item's title supplies the icon used when no file URL is found.
        CarInfo carInfo = new CarInfo(item.getTitle(), host.getContext());
        // The thumbnail URL is derived from the item's notes; a null or empty result falls back to
        // the CarInfo icon.
        String url = TalnoRaUtil.getFileUriString(host.getContext(), item.getNotes());
        // Marked items swap the thumbnail for the photo view plus badge and use the
        // selectedBackground colour, blue if the attribute is missing; unmarked ones use
        // itemBackground with a white fallback.
        if (item.isMarked()) {
            thumbnail.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
            badge.setVisibility(View.VISIBLE);

            if (url != null && !url.isEmpty()) {
                Glide.with(host.getContext()).load(url).into(photo);
            } else {
                photo.setImageResource(carInfo.getIconRes());
            }

            layout.setBackgroundColor(MaterialColors.getColor(host.getContext(), ThemeColorAttr.selectedBackground,
                                                           Color.BLUE));
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
            badge.setVisibility(View.GONE);

            if (url != null && !url.isEmpty()) {
                Glide.with(host.getContext()).load(url).into(thumbnail);
            } else {
                thumbnail.setImageResource(carInfo.getIconRes());
            }

            layout.setBackgroundColor(MaterialColors.getColor(host.getContext(), ThemeColorAttr.itemBackground, Color.WHITE));
        }

        // The plain text serves the empty and match tests, the HTML text the display.
        String plainTitle = item.formatMileage(host.getContext(), false);
        String htmlTitle = item.formatMileage(host.getContext(), true);
        if (plainTitle.isEmpty()) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            // Highlighting needs a non-empty filter found in the plain title; the filter is lower
            // case but the title is not lowered, so only lower-case occurrences match.
            if (filter == null || filter.isEmpty() || !plainTitle.contains(filter)) {
                title.setText(htmlTitle);
            } else {
                title.setText(TalnoRaUtil.highlightMatch(plainTitle, htmlTitle, filter, host.getContext()));
            }
        }
        // %-10s pads the formatted date on the right to at least ten characters, so "abc" becomes
        // "abc" plus seven spaces; longer strings are not cut.
        subtitle.setText(String.format("%-10s", item.formatEventDate(host.getContext())));
        String categoryText = item.getCategory();
        // Category matching lowers the category first, so it ignores case, unlike the title check;
        // the category text goes into the notes view.
        if (filter == null || !categoryText.toLowerCase().contains(filter)) {
            notes.setText(categoryText);
        } else {
            notes.setText(TalnoRaUtil.highlightMatchIgnoreCase(categoryText, filter, host.getContext()));
        }

        // The total cost goes into the date view.
        date.setText(item.formatCost(host.getContext(), true));

        // Repairs put the parts cost in amount inside papersBox and the labor cost in category
        // inside repairBox, hiding each box when its text is empty; other events hide both boxes.
        if (item instanceof RepairCarEventInfo) {
            final RepairCarEventInfo repair = (RepairCarEventInfo) item;
            String partsCost = repair.formatPartsCost(host.getContext(), true);
            String laborCost = repair.formatLaborCost(host.getContext(), true);

            if (partsCost.isEmpty()) {
                papersBox.setVisibility(View.GONE);
            } else {
                papersBox.setVisibility(View.VISIBLE);
                amount.setText(partsCost);
            }

            if (laborCost.isEmpty()) {
                repairBox.setVisibility(View.GONE);
            } else {
                repairBox.setVisibility(View.VISIBLE);
                category.setText(laborCost);
            }
        } else {
            repairBox.setVisibility(View.GONE);
            papersBox.setVisibility(View.GONE);
        }

        // The position is read at tap time because the bound one goes stale after list changes;
        // NO_POSITION means the holder no longer maps to an item.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            GeneralInfo item1 = this.items.get(pos);
            if (!selecting) {
                // Opens the editor for the tapped event; INFO_TYPE is REPAIRS for a
                // RepairCarEventInfo and PAPERS for anything else, sent as enum ordinals.
                Intent intent = new Intent(host.getContext(), AddInfoActivity.class);
                intent.putExtra("com.torsavex.android.carapps.talnora.action" + ".EDIT_EVENT_INFO",
                                item1);

                if (item1 instanceof RepairCarEventInfo) {
                    intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE",
                                    EventType.REPAIRS.ordinal());
                } else {
                    intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE",
                                    EventType.PAPERS.ordinal());
                }

                intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE",
                                OperationType.EDIT_OPERATION.ordinal());
                // Sends the database id of every item in the list, in list order: three events
                // give a three-element long array.
                intent.putExtra("com.torsavex.android.carapps.talnora.action.USED_DB_IDS",
                                this.items.stream().mapToLong(GeneralInfo::getDbId).toArray());
                // Launched through the host so the editor's result goes back to the host's
                // registered callback.
                host.getLauncher().launch(intent);
            } else {
                // Toggle the mark and report the new count; it can reach 0 without ending
                // selection.
                if (item1.isMarked()) {
                    item1.setMarked(false);
                    selectedCount--;
                } else {
                    item1.setMarked(true);
                    selectedCount++;
                }

                host.updateSelectionTitle(selectedCount);
                notifyItemChanged(pos);
            }
        });

        // Only outside selection mode does a long press start selection, mark the pressed item and
        // consume the event; in selection mode it returns false and leaves the event unconsumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (!selecting) {
                // startSelection sets the count to 1 for the item marked below.
                startSelection();

                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return true;
                }
                this.items.get(pos).setMarked(true);

                notifyItemChanged(pos);
                return true;
            }

            return false;
        });
    }

    @Override
    public RepairEventAdapter.EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carinfo_item, parent,
                                                                     false);
        return new EventViewHolder(view);
    }

    /**
     * Method <code>startSelection</code> enters selection mode.
     */
    public void startSelection() {
        // Repeated calls while selecting do nothing, so only one action mode is started.
        if (!selecting) {
            selecting = true;
            host.startActionMode();

            selectedCount = 1;
            host.updateSelectionTitle(1);
        }
    }

    @Override
    public void refresh() {
        // Only the first marked item in list order is considered: the loop breaks after it
        // whatever its type, and the dialog appears only for a repair or papers event.
        for (GeneralInfo item : items) {
            if (item.isMarked()) {
                if (item instanceof RepairCarEventInfo || item instanceof PapersCarEventInfo) {
                    new MaterialAlertDialogBuilder(host.getContext()).setTitle(host.getString(R.string.create_a_reminder))
                                                        .setMessage(host.getString(R.string.should_create_reminder,
                                                                                   item.getCategory()))
                                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                            // Tell the fragment to switch to the reminder page and add a
                                                            // new item.
                                                            Bundle result = new Bundle();
                                                            // On OK the marked event is put in a Bundle and
                                                            // posted as a fragment result under the
                                                            // switch-to-reminders key; the mark itself is not
                                                            // cleared here.
                                                            result.putParcelable("com.torsavex.android" +
                                                                                         ".carapps.talnora.action" +
                                                                                         ".EVENT_INFO_RESULT",
                                                                                 item);
                                                            host.getFragmentManager()
                                                                .setFragmentResult("com.torsavex.android.carapps.talnora.action" +
                                                                                           ".SWITCH_TO_REMINDERS_AND_ADD_FOR",
                                                                                   result);
                                                        })
                                                        .setNegativeButton(android.R.string.cancel,
                                                                           (dialog, which) -> {
                                                                           })
                                                        .show();
                }

                break;
            }
        }
    }

    @Override
    public int getSelectedCount() {
        return selectedCount;
    }

    @Override
    public ArrayList<? extends GeneralInfo> getItems() {
        return items;
    }

    @Override
    public void selectAll() {
        // Marks every item whether or not it was marked, so the count is simply the list size.
        for (GeneralInfo item : items) {
            item.setMarked(true);
        }
        selectedCount = items.size();
        host.updateSelectionTitle(selectedCount);
        notifyDataSetChanged();
    }

    @Override
    public void exitSelectionMode(boolean removeSelection) {
        // Outside selection mode this returns at once, so repeated calls change nothing.
        if (!selecting) {
            return;
        }

        selecting = false;
        selectedCount = 0;

        // With false, marks stay on the items and nothing is redrawn; only the mode flag and count
        // are reset.
        if (removeSelection) {
            for (GeneralInfo item : items) {
                if (item.isMarked()) {
                    item.setMarked(false);
                }
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public void deleteSelected() {
        // Each marked event is deleted from the database as soon as it is found, using a new
        // TalnoRaDatabase instance each time. Unmarked events are kept in order.
        ArrayList<GeneralInfo> list = new ArrayList<>();
        for (GeneralInfo item : items) {
            if (!item.isMarked()) {
                list.add(item);
            } else {
                new TalnoRaDatabase(host.getAppContext()).deleteEvent(item);
            }
        }
        // The list given to the constructor or setItems is not modified; getItems now returns this
        // new list.
        items = list;

        notifyDataSetChanged();
        // Lets the host update its empty-list display after the deletions.
        host.updateEmptyState();
    }

    @Override
    public void setItems(ArrayList<? extends GeneralInfo> items) {
        // Only the reference is swapped; no change notification is sent here.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
