/*
 * Supplies the ViewPager2 pages of AddInfoActivity, with one page per database id in elementIds.
 * Every page is the same fragment class, chosen by the event type: the reminder editor, the fuel
 * editor or the general event editor. Each page gets a Bundle holding its own id plus arguments
 * shared by all pages: known mileage, source reminder, type, operation, last fuel type and
 * reminder-from-info data.
 */
package app.talnora.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;

import common.EventType;
import common.OperationType;
import app.talnora.screens.EventEditorFragment;
import app.talnora.screens.FuelEventFragment;
import app.talnora.screens.ReminderEditFragment;

public class InfoPagerAdapter extends FragmentStateAdapter {
    private AddInfoActivity activity;
    private int knownMileage;
    /**
     * One database id per page. Its length sets the page count, and page position indexes it
     * directly.
     */
    private long[] elementIds;
    private CarReminder fromReminder;
    private EventType infoType;
    private OperationType operationType;
    private BasicCarEventInfo addReminderInfo;
    private String lastFuelType;
    public InfoPagerAdapter(@NonNull AddInfoActivity activity,
                            long[] elementIds, int knownMileage,
                            CarReminder fromReminder, EventType infoType,
                            OperationType editOperation, BasicCarEventInfo addReminderInfo,
                            String lastFuelType
    ) {
        super(activity);
        this.activity = activity;
        this.elementIds = elementIds;
        this.knownMileage = knownMileage;
        this.fromReminder = fromReminder;
        this.infoType = infoType;
        this.operationType = editOperation;
        this.addReminderInfo = addReminderInfo;
        this.lastFuelType = lastFuelType;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment result;
        // The choice depends only on infoType, not on the position, so all pages share one editor
        // class.
        if(infoType == EventType.REMINDERS){
            result = new ReminderEditFragment();
        }
        else if(infoType == EventType.FUEL) {
            result = new FuelEventFragment();
        }
        else{
            result = new EventEditorFragment();
        }
        Bundle bundle = new Bundle();
        // The id is the only argument that differs between pages. Every other value is identical
        // for each page.
        bundle.putLong("com.torsavex.android.carapps.talnora.action.ELEMENT_DB_ID", elementIds[position]);
        bundle.putInt("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", knownMileage);
        bundle.putParcelable("com.torsavex.android.carapps.talnora.action.FROM_REMINDER", fromReminder);
        // The enums travel as ordinals. The receiving fragment has to map them back through the
        // same constant order, so reordering EventType or OperationType constants changes what
        // arrives.
        bundle.putInt("com.torsavex.android.carapps.talnora.action.INFO_TYPE", infoType.ordinal());
        bundle.putInt("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", operationType.ordinal());
        bundle.putString("com.torsavex.android.carapps.talnora.action.LAST_FUEL_TYPE", lastFuelType);
        bundle.putParcelable("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_FROM_INFO", addReminderInfo);
        result.setArguments(bundle);
        return result;
    }

    @Override
    public int getItemCount() {
        return elementIds.length;
    }
}
