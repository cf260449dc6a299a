/*
 * Contract for list adapters of GeneralInfo items: counting and selecting all items, leaving
 * selection mode, deleting marked items, replacing items and refreshing.
 */
package app.talnora.adapters;

import com.torsavex.android.carapps.talnora.data.GeneralInfo;

import java.util.ArrayList;

public interface EditableList {
    int getSelectedCount();
    ArrayList<? extends GeneralInfo> getItems();
    void selectAll();
    void exitSelectionMode(boolean unselect);
    void deleteSelected();
    void setItems(ArrayList<? extends GeneralInfo> itemsSelected);
    void refresh();
}
