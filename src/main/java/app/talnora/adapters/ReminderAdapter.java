/*
 * Binds reminder rows: an icon or attached image, mileage and date texts, the category, and a
 * progress bar colored by how close the reminder is to due. Static helpers compute date and
 * mileage progress as percentages, with -1 for unknown, and the larger one drives the bar. Outside
 * selection mode a tap opens the reminder in AddInfoActivity. A long press enters selection mode,
 * after which taps toggle marks and update selectedCount, which the host shows as its title.
 * deleteSelected removes every marked reminder and markReminderDone removes one; both delete from
 * the database and list, then refresh the host's empty state and the current car's widgets.
 */
package app.talnora.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.MainActivity;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.torsavex.android.carapps.talnora.data.GeneralInfo;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;

import app.talnora.model.CarInfo;
import com.google.android.material.color.MaterialColors;
import app.data.TalnoRaDatabase;
import app.export.ReminderNotifier;
import res.ColorRes;
import common.EventType;
import res.IdRes;
import res.LayoutIds;
import common.OperationType;
import res.ThemeColorAttr;
import app.talnora.screens.BaseEventListFragment;
import app.talnora.util.TalnoRaUtil;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {
    /**
     * The marks live on the reminder objects themselves, so they survive rebinding. The list is
     * replaced wholesale by deleteSelected and setItems.
     */
    private ArrayList<CarReminder> reminders;
    private final BaseEventListFragment host;
    /**
     * Number of marked reminders shown in the host title. It is kept in step by tap toggles,
     * enterSelectionMode, selectAll and exitSelectionMode.
     */
    private int selectedCount = 0;
    private boolean selectionMode;
    /**
     * Current mileage for all rows. When it is -1, mileage progress is unknown for every reminder.
     */
    private int mileage;

    // A progress of -1 means it could not be computed
    public static int getProgressColor(Context context, int progress){
        if(progress == -1){
            if(TalnoRaUtil.isLightTheme(context)){
                return ColorRes.progressUnknownLight;
            }
            else{
                return ColorRes.progressUnknownDark;
            }
        }
        if(progress <= 50){
            return ColorRes.progressLow;
        }
        if(progress <= 75){
            return ColorRes.progressMedium;
        }
        return ColorRes.progressHigh;
    }
    /**
     * startDate is the due point and dueDate the base, as ReminderEditFragment saves them. Returns
     * -1 when the reminder has no due point. Otherwise it gives (totalDays - daysLeft) * 100 /
     * totalDays with integer division. For example, 100 days in total with 25 left gives 75. A
     * due point before today gives 100.
     */
    public static int getDistanceProgress(CarReminder reminder){
        if(reminder.getStartDate() == -1){
            return -1;
        }
        long now = MaterialDatePicker.todayInUtcMilliseconds();
        // days is the number of days left until the due point and turns negative once it has
        // passed. totalTime spans from the base date to the due point.
        int days = ReminderNotifier.daysBetween(reminder.getStartDate(), now);
        int totalTime = ReminderNotifier.daysBetween(reminder.getStartDate(), reminder.getDueDate());
        if(days < 0){
            return 100;
        }
        // Guards the division when the due point is on or before the base date.
        if(totalTime <= 0){
            return 100;
        }
        return ((totalTime - days) * 100) / (totalTime);
    }
    // The larger of date and mileage progress, 0 when neither is known
    public static int getOverallProgress(CarReminder reminder, int currentMileage){
        int progressDate = ReminderAdapter.getDistanceProgress(reminder);
        int progressMileage = ReminderAdapter.getMileageProgress(reminder, currentMileage);
        if(progressDate == -1 && progressMileage == -1){
            return 0;
        }
        else{
            // An unknown side is -1, so for usual values in the 0 to 100 range Math.max picks the
            // known one.
            return Math.max(progressMileage, progressDate);
        }
    }
    /**
     * Works like the date progress, with getMileage() as the due mileage and getNextMileage() as
     * the base. For example, due 15000, base 10000 and current 13000 give distance 2000 and total
     * 5000, so (5000 - 2000) * 100 / 5000 = 60.
     */
    public static int getMileageProgress(CarReminder reminder, int currentMileage){
        // Any one of the three values being unknown makes the result unknown. The row's text then
        // uses the unknown color.
        if(currentMileage == -1 || reminder.getMileage() == -1 || reminder.getNextMileage() == -1){
            return -1;
        }
        int distance = reminder.getMileage() - currentMileage;
        int totalMileage = reminder.getMileage() - reminder.getNextMileage();
        // The current mileage is already beyond the due mileage.
        if(distance < 0){
            return 100;
        }
        // Guards the division when the due mileage is not above the base.
        if(totalMileage <= 0){
            return 100;
        }
        return ((totalMileage - distance) * 100) / (totalMileage);
    }
    @Override
    public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {
        final ImageView imageView1 = holder.getPrimaryImage();
        final ImageView imageView2 = holder.getSecondaryImage();
        final ImageView imageView3 = holder.getThirdImage();
        final TextView textView1 = holder.getTitleText();
        final TextView textView2 = holder.getSubtitleText();
        final TextView textView3 = holder.getDetailText();
        final TextView textProgress = holder.getPercentText();
        final LinearProgressIndicator progressIndicator = holder.getProgressBar();
        final CarReminder reminder = reminders.get(position);
        final View itemLayout = holder.getItemLayout();
        // The CarInfo built from the title supplies the fallback icon when no image is attached.
        final CarInfo carInfo = new CarInfo(reminder.getTitle(), host.requireContext());
        // The image location comes from the reminder's notes. When one is present, Glide loads it
        // in place of the icon.
        final String fileUri = TalnoRaUtil.getFileUriString(host.requireContext(), reminder.getNotes());
        // Marked rows show the secondary image and the mark view on the selected background.
        // Unmarked rows show only the primary image. All three visibilities are set in each branch
        // because holders are recycled.
        if(reminder.isMarked()){
            imageView1.setVisibility(View.GONE);
            imageView2.setVisibility(View.VISIBLE);
            imageView3.setVisibility(View.VISIBLE);
            if(fileUri == null || fileUri.isEmpty()){
                imageView2.setImageResource(carInfo.getIconRes());
            }
            else{
                Glide.with(host.requireContext())
                        .load(fileUri)
                        .into(imageView2);
            }
            // Color.BLUE is used only if the theme does not resolve the attribute.
            itemLayout.setBackgroundColor(MaterialColors.getColor(host.requireContext(), ThemeColorAttr.selectedItemBackground, Color.BLUE));
        }
        else{
            imageView1.setVisibility(View.VISIBLE);
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            if(fileUri == null || fileUri.isEmpty()){
                imageView1.setImageResource(carInfo.getIconRes());
            }
            else{
                Glide.with(host.requireContext())
                        .load(fileUri)
                        .into(imageView1);
            }
            itemLayout.setBackgroundColor(MaterialColors.getColor(host.requireContext(), ThemeColorAttr.itemBackground, Color.WHITE));
        }
        final String mileageString = reminder.formatMileage(host.requireContext(), true);
        // An empty mileage string hides the text. Otherwise its color follows the mileage progress
        // alone, not the overall value.
        if(mileageString.isEmpty()){
            textView1.setVisibility(View.GONE);
        }
        else{
            textView1.setVisibility(View.VISIBLE);
            textView1.setText(mileageString);
            final int progressMileageColorId = getProgressColor(host.requireContext() ,getMileageProgress(reminder, mileage));
            textView1.setTextColor(host.requireContext().getResources().getColor(progressMileageColorId,null));
        }
        // A reminder without a due date hides the date text. Its color follows only the date
        // progress.
        if(reminder.getStartDate() == -1){
            textView2.setVisibility(View.GONE);
        }
        else{
            textView2.setText(reminder.formatStartDate(host.requireContext()));
            final int progressColorId = getProgressColor(host.requireContext(), getDistanceProgress(reminder));
            textView2.setTextColor(host.requireContext().getResources().getColor(progressColorId,null));
            textView2.setVisibility(View.VISIBLE);
        }
        textView3.setText(reminder.getCategory());
        // The bar and percent text share this value and its color. With neither side known they
        // show 0% in the low color.
        int percentage = getOverallProgress(reminder, mileage);
        progressIndicator.setProgress(percentage);
        final int progressColorId = getProgressColor(host.requireContext(), percentage);
        progressIndicator.setIndicatorColor(host.requireContext().getResources().getColor(progressColorId, null));
        textProgress.setText(percentage + "%");
        textProgress.setTextColor(host.requireContext().getResources().getColor(progressColorId,null));
        // The position is read at click time, so a click on a row that is being removed is
        // ignored.
        holder.itemView.setOnClickListener(v -> {
            int position2 = holder.getBindingAdapterPosition();
            if(position2 == RecyclerView.NO_POSITION){
                return;
            }
            final CarReminder reminder2 = reminders.get(position2);
            // A tap edits the reminder unless selection mode is on. In selection mode it flips the
            // mark, adjusts the count, updates the title and rebinds only that row.
            if(!selectionMode){
                editReminder(reminder2);
            }
            else{
                if(reminder2.isMarked()){
                    reminder2.setMarked(false);
                    selectedCount--;
                }
                else{
                    reminder2.setMarked(true);
                    selectedCount++;
                }
                host.updateSelectionTitle(selectedCount);
                notifyItemChanged(position2);
            }
        });
        // The first long press starts selection mode, which sets the count to 1, then marks the
        // pressed row and consumes the event. In selection mode, returning false leaves the press
        // to the click listener, which toggles the row like a tap.
        holder.itemView.setOnLongClickListener(v -> {
            if(!selectionMode){
                enterSelectionMode();
                int position2 = holder.getBindingAdapterPosition();
                if(position2 == RecyclerView.NO_POSITION){
                    return true;
                }
                final CarReminder reminder2 = reminders.get(position2);
                reminder2.setMarked(true);
                notifyItemChanged(position2);
                return true;
            }
            return false;
        });
    }

    public ReminderAdapter(ArrayList<CarReminder> reminders, BaseEventListFragment host, int mileage) {
        this.host = host;
        this.reminders = reminders;
        selectionMode = false;
        this.mileage = mileage;
    }

    public class ReminderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView primaryImage;
        private final ImageView secondaryImage;
        private final ImageView thirdImage;
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextView detailText;
        private final TextView percentText;
        private final LinearProgressIndicator progressBar;
        private final ConstraintLayout itemLayout;
        public ReminderViewHolder(@NonNull View itemView) {
            super(itemView);
            primaryImage = (ImageView) itemView.findViewById(IdRes.reminderImage);
            secondaryImage = (ImageView) itemView.findViewById(IdRes.selectedImage);
            thirdImage = (ImageView) itemView.findViewById(IdRes.selectedMark);
            titleText = (TextView) itemView.findViewById(IdRes.mileageText);
            subtitleText = (TextView) itemView.findViewById(IdRes.dateText);
            detailText = (TextView) itemView.findViewById(IdRes.categoryText);
            progressBar = (LinearProgressIndicator) itemView.findViewById(IdRes.progressIndicator);
            percentText = (TextView) itemView.findViewById(IdRes.percentText);
            itemLayout = (ConstraintLayout) itemView.findViewById(IdRes.itemLayout);
        }

        public ConstraintLayout getItemLayout() {
            return itemLayout;
        }

        public ImageView getSecondaryImage() {
            return secondaryImage;
        }

        public ImageView getThirdImage() {
            return thirdImage;
        }

        public TextView getDetailText() {
            return detailText;
        }

        public ImageView getPrimaryImage() {
            return primaryImage;
        }


        public TextView getSubtitleText() {
            return subtitleText;
        }


        public TextView getTitleText() {
            return titleText;
        }

        public LinearProgressIndicator getProgressBar() {
            return progressBar;
        }

        public TextView getPercentText() {
            return percentText;
        }
    }

    @NonNull
    @Override
    public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(LayoutIds.reminderItem, parent, false);
        return new ReminderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    /**
     * The editor gets the reminder, the edit operation and the reminder type as ordinals. It also
     * gets the database ids of every listed reminder in list order. Any result returns through the
     * host's launcher.
     */
    public void editReminder(CarReminder reminder){
        Intent intent = new Intent(host.requireContext(), AddInfoActivity.class);
        intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_REMINDER", reminder);
        intent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
        intent.putExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", EventType.REMINDERS.ordinal());
        // GeneralInfo::getDbId gives boxed values, and mapToLong unboxes them into the long[]
        // extra.
        long[] idArray = reminders.stream().map(GeneralInfo::getDbId).mapToLong(l -> l).toArray();
        intent.putExtra("com.torsavex.android.carapps.talnora.action.USED_DB_IDS", idArray);
        host.getLauncher().launch(intent);
    }
    /**
     * Matches by database id, not object identity, and removes only the first match. The empty
     * state and widgets are refreshed even when nothing matched.
     */
    public void markReminderDone(CarReminder event){
        for(int i = 0; i < reminders.size(); i++){
            final CarReminder reminder = reminders.get(i);
            if(reminder.getDbId() == event.getDbId()){
                TalnoRaDatabase database = new TalnoRaDatabase(host.getContext());
                database.deleteReminder(reminder);
                // Removing by index keeps the list and the notifyItemRemoved position in step, and
                // the loop stops right after.
                reminders.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
        host.updateEmptyState();
        MainActivity.refreshWidgetsForCar(host.getContext(), TalnoRaUtil.getCurrentCarId(host.requireContext()));
    }
    /**
     * The guard keeps a second call from restarting the action mode. The count starts at 1 for the
     * row the long press is about to mark.
     */
    public void enterSelectionMode(){
        if(!selectionMode){
            selectionMode = true;
            host.startActionMode();
            selectedCount = 1;
            host.updateSelectionTitle(selectedCount);
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public ArrayList<CarReminder> getItems() {
        return reminders;
    }

    /**
     * Marks every reminder, so the count equals the list size. A full rebind repaints all rows as
     * selected.
     */
    public void selectAll() {
        for(GeneralInfo event : reminders){
            event.setMarked(true);
        }
        selectedCount = reminders.size();
        host.updateSelectionTitle(selectedCount);
        notifyDataSetChanged();
    }

    /**
     * The count resets either way. With unselect false the marks stay on the objects and no rebind
     * happens.
     */
    public void exitSelectionMode(boolean unselect) {
        if(selectionMode){
            selectionMode = false;
            selectedCount = 0;
            if(unselect){
                for(GeneralInfo event : reminders){
                    if(event.isMarked()){
                        event.setMarked(false);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Each marked reminder is deleted from the database, and the unmarked ones form the new list
     * in their old order. A full rebind follows because many positions can shift at once.
     */
    public void deleteSelected() {
        ArrayList<CarReminder> newReminders = new ArrayList<>();
        for(CarReminder event : reminders){
            if(event.isMarked()){
                new TalnoRaDatabase(host.getContext()).deleteReminder(event);
            }
            else{
                newReminders.add(event);
            }
        }
        reminders = newReminders;
        notifyDataSetChanged();
        host.updateEmptyState();
        MainActivity.refreshWidgetsForCar(host.getContext(), TalnoRaUtil.getCurrentCarId(host.requireContext()));
    }

    /**
     * No change notification is sent here. The caller has to trigger a rebind for the new list to
     * show.
     */
    public void setItems(ArrayList<CarReminder> reminders) {
        this.reminders = reminders;
    }

}
