/*
 * Runs the contextual action bar over whichever adapter the fragment's RecyclerView holds at the
 * moment of each callback, so one instance serves every list kind. Each callback branches on the
 * adapter's type, testing EditableList before ReminderAdapter and GarageAdapter, and forwards
 * select-all, delete or exit-selection to it. Deleting and the reminder item both finish the mode,
 * which in turn runs onDestroyActionMode and clears the marks.
 */
package callbacks;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import app.talnora.adapters.EditableList;
import app.talnora.adapters.RepairEventAdapter;
import app.talnora.adapters.GarageAdapter;
import app.talnora.adapters.ReminderAdapter;
import app.talnora.screens.BaseEventListFragment;

import talnora.R;

/**
 * Action mode of the event, reminder and garage lists, started by a long press on an item: select
 * all, delete the marked items, and for a marked repair or papers event offer a reminder. Ending
 * the mode clears the marks.
 */
public class ListActionModeCallback implements ActionMode.Callback {
    /**
     * Source of the RecyclerView; the adapter is never cached, so a swapped adapter is seen by the
     * next callback.
     */
    private final BaseEventListFragment fragment;

    public ListActionModeCallback(BaseEventListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.list_selection_menu, menu);
        // The reminder item shows only when the adapter is a RepairEventAdapter at creation time;
        // with a reminder or garage adapter it stays hidden.
        menu.findItem(R.id.action_create_reminder)
                .setVisible(fragment.getRecyclerView().getAdapter() instanceof RepairEventAdapter);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the menu was not changed, so the visibility set in
        // onCreateActionMode stays as it is.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        RecyclerView.Adapter<?> adapter = fragment.getRecyclerView().getAdapter();
        if (item.getItemId() == R.id.action_select_all) {
            if (adapter instanceof EditableList) {
                ((EditableList) adapter).selectAll();
            } else if (adapter instanceof ReminderAdapter) {
                ((ReminderAdapter) adapter).selectAll();
            } else if (adapter instanceof GarageAdapter) {
                ((GarageAdapter) adapter).selectAll();
            }
            // Select all keeps the mode open; an adapter of none of the three types is left
            // untouched, but the click still counts as handled.
            return true;
        } else if (item.getItemId() == R.id.action_delete_selected) {
            if (adapter instanceof EditableList) {
                ((EditableList) adapter).deleteSelected();
            } else if (adapter instanceof ReminderAdapter) {
                ((ReminderAdapter) adapter).deleteSelected();
            } else if (adapter instanceof GarageAdapter) {
                ((GarageAdapter) adapter).deleteSelected();
            }
            // Finishing here triggers onDestroyActionMode, which exits selection mode on the same
            // adapter.
            mode.finish();
            return true;
        } else if (item.getItemId() == R.id.action_create_reminder) {
            ((EditableList) adapter).refresh();
            mode.finish();
            return true;
        }
        // Items other than the three known ones are reported as unhandled.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        RecyclerView.Adapter<?> adapter = fragment.getRecyclerView().getAdapter();
        if (adapter instanceof EditableList) {
            ((EditableList) adapter).exitSelectionMode(true);
        } else if (adapter instanceof ReminderAdapter) {
            ((ReminderAdapter) adapter).exitSelectionMode(true);
        } else if (adapter instanceof GarageAdapter) {
            ((GarageAdapter) adapter).exitSelectionMode(true);
        }
    }
}
