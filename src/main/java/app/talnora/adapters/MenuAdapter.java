/*
 * Shows AddInfoSheet's options as rows of a title and an icon. Tapping a row reports its MenuEvent
 * to the sheet through onOptionSelected and then dismisses the sheet.
 */
package app.talnora.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import common.IdRes;
import common.LayoutIds;

import app.talnora.model.MenuEvent;

import app.talnora.screens.AddInfoSheet;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
    private final AddInfoSheet host;

    /**
     * The list passed in is held as is; the adapter has no method to change it or to signal
     * changes to it.
     */
    private final ArrayList<MenuEvent> items;

    public MenuAdapter(ArrayList<MenuEvent> items, AddInfoSheet host) {
        this.items = items;
        this.host = host;
    }

    @Override
    public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // All rows share one menu item layout.
        View view = inflater.inflate(LayoutIds.menuItem, parent, false);
        return new MenuAdapter.MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuAdapter.MenuViewHolder holder, int i) {
        ImageView menuItemIcon = holder.getIconView();
        TextView menuItemLabel = holder.getLabelView();

        MenuEvent item = items.get(i);
        // Title and icon come straight from the MenuEvent, and the icon is applied as a resource
        // id.
        menuItemLabel.setText(item.getTitle());
        menuItemIcon.setImageResource(item.getIconRes());

        holder.itemView.setOnClickListener(view -> {
            // The position is read at tap time, and NO_POSITION taps are ignored. The chosen
            // option reaches the host before dismiss is called on it.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            MenuEvent option = items.get(pos);
            host.onOptionSelected(option);
            host.dismiss();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the label and icon views once, when the holder is created.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        private final TextView labelView;
        private final ImageView iconView;

        public MenuViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(IdRes.menuItemLabel);
            iconView = itemView.findViewById(IdRes.menuItemIcon);
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getLabelView() {
            return labelView;
        }
    }
}
