package touch;

import app.talnora.adapters.GarageAdapter;

/**
 * What the garage list's drag and drop calls on its adapter.
 */
public final class ItemTouchTargets {

    private ItemTouchTargets() {
    }

    public interface ItemTouchListener {
        void onItemMove(int fromPosition, int toPosition);

        void onItemSelected(GarageAdapter.GarageViewHolder holder);

        void onItemCleared(GarageAdapter.GarageViewHolder holder);
    }
}
