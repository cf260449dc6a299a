/*
 * Turns ItemTouchHelper drag gestures into calls on an ItemTouchListener. Each step of a vertical
 * move reports the source and target adapter positions. The start and the end of a drag report the
 * dragged holder, but only when it is a GarageViewHolder.
 */
package app.talnora.helpers;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.talnora.adapters.GarageAdapter;
import touch.ItemTouchTargets;

/**
 * Drags garage cars up and down. A drag starts only through ItemTouchHelper.startDrag, which the
 * list calls on a long press in selection mode; there is no swipe.
 */
public class GarageItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchTargets.ItemTouchListener listener;

    public GarageItemTouchCallback(ItemTouchTargets.ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move took place. For example, a holder at 2 dragged
        // over the one at 1 reports onItemMove(2, 1), and the dragged view then counts as sitting
        // at 1.
        listener.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Swipes are disabled, so any non-idle state here is a drag. The idle call that ends a
        // drag passes a null holder, which the instanceof check also filters out.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof GarageAdapter.GarageViewHolder) {
            listener.onItemSelected((GarageAdapter.GarageViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof GarageAdapter.GarageViewHolder) {
            listener.onItemCleared((GarageAdapter.GarageViewHolder) viewHolder);
        }
    }
}
