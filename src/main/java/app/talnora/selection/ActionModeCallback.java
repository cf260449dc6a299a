package app.talnora.selection;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import app.talnora.R;
import app.talnora.adapters.FileAdapter;

/**
 * Action mode of the attachment grid, started by a long press on a file: select all, or remove
 * the marked files from the list. Ending the mode clears the marks.
 */
public class ActionModeCallback implements ActionMode.Callback {
    private static final int SELECT_ALL = 1;
    private static final int DELETE = 2;

    private final FileAdapter adapter;

    public ActionModeCallback(Object owner, FileAdapter adapter, Button deleteButton,
                              RecyclerView recyclerView) {
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        menu.add(Menu.NONE, SELECT_ALL, 0, R.string.files_select_all);
        menu.add(Menu.NONE, DELETE, 1, R.string.files_delete);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == SELECT_ALL) {
            adapter.selectAll();
        } else if (item.getItemId() == DELETE) {
            adapter.deleteSelected();
            mode.finish();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.exitSelectionMode(true);
    }
}
