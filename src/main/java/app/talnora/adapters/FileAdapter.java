/*
 * Shows attached files in a RecyclerView, with one trailing add item that opens the owner's
 * attachment sheet. The files list holds all item state. addFile inserts before the add item,
 * removeFile and deleteSelected swap in a filtered list, and loadFiles and filesToJson convert to
 * and from a JSON array of URL strings. A tap on a picture opens ImageViewActivity, and a tap on
 * another file opens it through a file provider URI. A long press starts an action mode in which
 * taps toggle each item's selected flag, with selectedCount feeding the mode title.
 */
package app.talnora.adapters;

import com.google.gson.Gson;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torsavex.android.carapps.talnora.activities.ImageViewActivity;
import com.torsavex.android.carapps.talnora.data.FileItem;
import com.google.android.material.card.MaterialCardView;

import com.google.gson.reflect.TypeToken;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.talnora.R;
import app.talnora.ThemeColorAttr;

import app.talnora.selection.ActionModeCallback;

import app.talnora.screens.AddInfoSheet;

import app.talnora.util.TalnoRaUtil;

import app.ui.ImageAttachmentHelper;

/**
 * Class <code>FileAdapter</code> implements {@link RecyclerView.Adapter} for creating and binding
 * file items.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    /**
     * The owner has to be an AppCompatActivity, reached through TalnoRaUtil.asAppCompatActivity,
     * and also an ImageAttachmentHelper, because click handling and deleteSelected cast it to that
     * type directly.
     */
    private final Object owner;
    /**
     * Holds the file items with the add item (URL null, add flag true) as the last element, which
     * addFile and selectAll rely on; removeFile, deleteSelected and loadFiles assign a new list
     * rather than editing this one.
     */
    private ArrayList<FileItem> files;
    /**
     * Action mode created by startSelection; updateTitle and closeActionMode read it, so it only
     * has meaning while selecting is true.
     */
    private ActionMode actionMode;
    /**
     * True from startSelection until exitSelectionMode; decides whether a tap opens or toggles an
     * item and whether a long press starts selection.
     */
    private boolean selecting;
    /**
     * Number of selected items shown in the action mode title; set to 1 when selection starts,
     * stepped by taps, set by selectAll and zeroed on exit.
     */
    private int selectedCount = 0;
    private RecyclerView recyclerView;
    private Button deleteButton;
    /**
     * The owner seen as an activity; used for Glide requests, resources, dialogs and intents.
     */
    private Context context;
    /**
     * Passed on to showAttachmentSheet when the add item is tapped.
     */
    private AddInfoSheet listener;

    /**
     * Constructor. Creates a new adapter.
     *
     * @param files        The file items.
     * @param owner        The object that instantiated the adapter.
     * @param deleteButton The delete button of the instantiator.
     * @param recyclerView The recycler view of the instantiator.
     * @param listener     The sheet handed to the attachment helper when the add item is clicked.
     */
    public FileAdapter(ArrayList<FileItem> files, Object owner, Button deleteButton,
                       RecyclerView recyclerView, AddInfoSheet listener) {
        this.owner = owner;
        this.context = TalnoRaUtil.asAppCompatActivity(owner);

        // The caller's list object is kept, not copied, so the add item appended below also
        // appears in the caller's list.
        this.files = files;
        // Only an empty list gets the add item here; a non-empty list is used as given, and
        // addFile treats its last element as the add item.
        if (files.size() == 0) {
            this.files.add(new FileItem(null, true));
        }
        this.selecting = false;
        this.deleteButton = deleteButton;
        this.recyclerView = recyclerView;
        this.listener = listener;
    }

    /**
     * Returns at most the last four characters after the final dot, for the label on non-picture
     * items: "report.pdf" gives "pdf", "archive.backup" gives "ckup", and "name." or "name" give
     * an empty string.
     */
    private String fileExtension(String filePath) {
        if (filePath == null) {
            return "";
        }
        int pos = filePath.lastIndexOf(".");
        if (pos == -1) {
            return "";
        }
        // Step past the dot; if the dot was the last character, nothing is left to return.
        pos++;
        if (pos >= filePath.length()) {
            return "";
        }
        String ext = filePath.substring(pos);
        return ext.length() > 4 ? ext.substring(ext.length() - 4) : ext;
    }

    /**
     * Method <code>addFile</code> adds the specified file url to the items.
     *
     * @param fileUrl The file url to add.
     */
    public void addFile(String fileUrl) {
        // Inserts at size - 1, just before the trailing add item, so the add item stays last: with
        // files = [a, add] the new item lands at index 1. On an empty list the index would be -1
        // and add throws.
        files.add(files.size() - 1, new FileItem(fileUrl, false));
        notifyDataSetChanged();
    }

    /**
     * Finishing the mode lets the ActionModeCallback that startActionMode registered run its
     * end-of-mode handling.
     */
    void closeActionMode(ActionMode actionMode) {
        actionMode.finish();
    }

    /**
     * Method <code>filesToJson</code> returns the file items as a json string.
     *
     * @return The json string.
     */
    public String filesToJson() {
        // Collects the URL of every real item in list order, skipping the add item; Gson turns
        // them into a JSON array such as ["a.jpg","b.pdf"], or "[]" when only the add item is
        // present.
        ArrayList<String> fileId = new ArrayList<>();
        for (FileItem file : files) {
            if (!file.isAddItem()) {
                fileId.add(file.getUrl());
            }
        }

        Gson gson = new Gson();
        return gson.toJson(fileId);
    }


    @Override
    public void onBindViewHolder(FileAdapter.FileViewHolder holder, int position) {
        MaterialCardView card = holder.getCard();
        ImageView view = holder.getImage();
        ImageView icon = holder.getIcon();
        ImageView overlay = holder.getOverlay();
        TextView text = holder.getLabel();

        FileItem file = files.get(position);
        // Add item: clear any Glide load left on a recycled holder so a late image cannot land
        // over the plus icon, then show a stroked card with only the image and icon views visible.
        if (file.isAddItem()) {
            Glide.with(context).clear(view);
            Glide.with(context).clear(icon);
            view.setImageDrawable(null);
            // The light theme uses fixed white backgrounds and the ic_add_24 drawable; other
            // themes take the background from the addItemBackground attribute, falling back to
            // black, and use ic_add_48.
            if (TalnoRaUtil.isLightTheme(context)) {
                view.setBackgroundColor(context.getResources().getColor(R.color.material_color_white_1000));
                icon.setBackgroundColor(context.getResources().getColor(R.color.material_color_white_1000));
                icon.setImageResource(R.drawable.ic_add_24);
            } else {
                view.setBackgroundColor(MaterialColors.getColor(context, ThemeColorAttr.addItemBackground, Color.BLACK));
                icon.setBackgroundColor(MaterialColors.getColor(context, ThemeColorAttr.addItemBackground, Color.BLACK));
                icon.setImageResource(R.drawable.ic_add_48);
            }
            card.setStrokeWidth(1);
            view.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        } else {
            // Real file: no stroke. Selected items render into icon with the overlay shown,
            // unselected ones into image, so the two states use different views.
            card.setStrokeWidth(0);
            view.setBackgroundColor(MaterialColors.getColor(context, ThemeColorAttr.fileBackground,
                                                         Color.BLUE));
            icon.setBackgroundColor(MaterialColors.getColor(context, ThemeColorAttr.fileBackground, Color.BLUE));

            // The light theme uses the 32 square drawable and other themes the 512 one; it shows
            // while Glide loads a picture and is the image for non-picture files.
            int placeholder = TalnoRaUtil.isLightTheme(context) ? R.drawable.transparent_color_square_32 :
                              R.drawable.transparent_color_square_512;
            if (file.isSelected()) {
                view.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.VISIBLE);
                if (file.isPicture()) {
                    Glide.with(context).load(file.resolvePath(context)).placeholder(placeholder).into(icon);
                    text.setVisibility(View.GONE);
                } else {
                    // Cancel any pending picture load on this view before setting the placeholder,
                    // or a recycled holder could later show another file's picture.
                    Glide.with(context).clear(icon);
                    icon.setImageResource(placeholder);
                    text.setVisibility(View.VISIBLE);
                    text.setText(fileExtension(file.getUrl()));
                }
            } else {
                view.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
                if (file.isPicture()) {
                    Glide.with(context).load(file.resolvePath(context)).placeholder(placeholder).into(view);
                    text.setVisibility(View.GONE);
                } else {
                    Glide.with(context).clear(view);
                    view.setImageResource(placeholder);
                    text.setVisibility(View.VISIBLE);
                    text.setText(fileExtension(file.getUrl()));
                }
            }
        }

        // The position is read at tap time through getBindingAdapterPosition because the bound
        // position goes stale after inserts or removals; NO_POSITION means the holder no longer
        // maps to an item.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }

            FileItem item = files.get(pos);
            if (item.isAddItem()) {
                // Handle add item click
                if (selecting) {
                    // Leave selection first, which clears every selected flag, then finish the
                    // action mode; once selecting is false any later exitSelectionMode call
                    // returns early.
                    exitSelectionMode(true);
                    closeActionMode(actionMode);
                }

                // The owner serves both as the activity and as the ImageAttachmentHelper that
                // shows the attachment sheet for listener.
                AppCompatActivity owner = TalnoRaUtil.asAppCompatActivity(this.owner);
                ImageAttachmentHelper attachmentHelper = (ImageAttachmentHelper) this.owner;
                attachmentHelper.showAttachmentSheet(owner, listener);
            } else {
                if (!selecting) {
                    if (item.isPicture()) {
                        // The viewer gets the whole list, add item included, plus the tapped URL
                        // to start from; launching through the helper's launcher sends any result
                        // back to the owner's registered callback.
                        Intent intent = new Intent(context, ImageViewActivity.class);
                        intent.putExtra("com.torsavex.android.carapps.talnora.action" + ".ALL_IMAGES_OR_FILES",
                                        files);
                        intent.putExtra("com.torsavex.android.carapps.talnora.action" + ".CURRENT_IMAGE_URL",
                                        files.get(pos).getUrl());

                        ImageAttachmentHelper attachmentHelper = ((ImageAttachmentHelper)this.owner);
                        attachmentHelper.getActivityLauncher().launch(intent);
                    } else {
                        // Open the file or show an error dialog if it cannot be opened.
                        Uri uri = TalnoRaUtil.getFileProviderUriByName(context, item.getUrl());
                        if (uri != null) {
                            String mimeType = TalnoRaUtil.getMimeType(item.getUrl());
                            if (mimeType == null) {
                                new MaterialAlertDialogBuilder(context).setTitle(context.getString(R.string.file_doesnt_exist))
                                                          .setMessage(context.getString(R.string.click_to_remove_file))
                                                          .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                          })
                                                          .setIcon(R.drawable.ic_error_24)
                                                          .show();
                            } else {
                                TalnoRaUtil.openFile(context, uri, mimeType, null);
                            }
                        } else {
                            new MaterialAlertDialogBuilder(context).setTitle(context.getString(R.string.file_doesnt_exist))
                                                      .setMessage(context.getString(R.string.click_to_remove_file))
                                                      .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                                      })
                                                      .setIcon(R.drawable.ic_error_24)
                                                      .show();
                        }
                    }
                } else {
                    // Toggle the tapped item and keep selectedCount in step; the count can fall to
                    // 0 without leaving selection mode. Only this position is redrawn.
                    if (item.isSelected()) {
                        item.setSelected(false);
                        selectedCount--;
                    } else {
                        item.setSelected(true);
                        selectedCount++;
                    }
                    updateTitle(context, actionMode, selectedCount);
                    notifyItemChanged(pos);
                }
            }
        });

        // A long press starts selection only outside selection mode and never on the add item, and
        // then consumes the event; in selection mode or on the add item it returns false and
        // leaves the event unconsumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (!selecting) {
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return true;
                }

                FileItem item = files.get(pos);
                if (!item.isAddItem()) {
                    // startSelection sets selectedCount to 1, matching the single item flagged
                    // next.
                    startSelection();
                    item.setSelected(true);

                    notifyItemChanged(pos);
                    return true;
                }
            }

            return false;
        });
    }

    @Override
    public FileAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.file_item, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Method <code>removeFile</code> removes the specified file url from the items.
     *
     * @param fileUrl The file url to remove.
     */
    public void removeFile(String fileUrl) {
        // Keeps items whose URL is null (the add item) or differs from fileUrl, so every entry
        // with that URL is dropped and the rest keep their order.
        ArrayList<FileItem> list = new ArrayList<>();
        for (FileItem file : files) {
            if (file.getUrl() == null || !file.getUrl().equals(fileUrl)) {
                list.add(file);
            }
        }
        files = list;
        notifyDataSetChanged();
    }

    void updateTitle(Context context, ActionMode actionMode, int count) {
        // For example, count 3 gives the actionmode_title string followed by " 3".
        actionMode.setTitle(context.getString(R.string.actionmode_title) + " " + count);
    }


    /**
     * Method <code>loadFiles</code> sets the file items from the specified json string.
     *
     * @param files The json string.
     */
    public void loadFiles(String files) {
        // Replaces the list outright; no change notification is sent here.
        this.files = new ArrayList<>();

        Type listType = new TypeToken<List<String>>() {
        }.getType();
        // Gson returns null for a null or "null" input, which leaves just the add item.
        ArrayList<String> fileIds = new Gson().fromJson(files, listType);
        if (fileIds != null) {
            for (String fileId : fileIds) {
                this.files.add(new FileItem(fileId, false));
            }
        }

        // The add item goes last, after any loaded URLs, as addFile expects.
        this.files.add(new FileItem(null, true));
    }

    /**
     * Method <code>startSelection</code> enters selection mode.
     */
    public void startSelection() {
        // Does nothing if already selecting, so a second long press cannot start another action
        // mode.
        if (!selecting) {
            selecting = true;
            actionMode = startActionMode(owner, this, deleteButton, recyclerView);

            selectedCount = 1;
            updateTitle(context, actionMode, 1);
        }
    }

    ActionMode startActionMode(Object owner, FileAdapter adapter, Button deleteButton,
                               RecyclerView recyclerView) {
        // The callback receives the owner, this adapter, the delete button and the recycler view,
        // so it can act on the adapter while the mode is open.
        return TalnoRaUtil.asAppCompatActivity(owner)
                           .startSupportActionMode(new ActionModeCallback(owner, adapter, deleteButton,
                                                                          recyclerView));
    }


    /**
     * Method <code>getItems</code> returns the file items of the adapter.
     *
     * @return The file items.
     */
    public ArrayList<FileItem> getItems() {
        return files;
    }

    /**
     * Method <code>selectAll</code> selects all items.
     */
    public void selectAll() {
        // The add item is skipped, and the count is taken as size - 1: three files plus the add
        // item give 3.
        for (FileItem file : files) {
            if (!file.isAddItem()) {
                file.setSelected(true);
            }
        }
        selectedCount = files.size() - 1;
        updateTitle(context, actionMode, selectedCount);
        notifyDataSetChanged();
    }

    /**
     * Method <code>exitSelectionMode</code> exits selection mode.
     *
     * @param removeSelection unselect all items.
     */
    public void exitSelectionMode(boolean removeSelection) {
        // Outside selection mode this returns at once, so repeated calls change nothing.
        if (!selecting) {
            return;
        }

        selecting = false;
        selectedCount = 0;

        // With false, items keep their selected flags and nothing is redrawn; only the mode flag
        // and count are reset.
        if (removeSelection) {
            for (FileItem file : files) {
                if (file.isSelected()) {
                    file.setSelected(false);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Method <code>deleteSelected</code> deletes selected items.
     */
    public void deleteSelected() {
        // Keeps every unselected item; no code here sets the add item's selected flag, so it stays
        // at the end.
        ArrayList<FileItem> list = new ArrayList<>();
        for (FileItem file : files) {
            if (!file.isSelected()) {
                list.add(file);
            }
        }
        files = list;

        // files is replaced before this call, so the helper receives an adapter that already holds
        // the reduced list.
        ImageAttachmentHelper attachmentHelper = (ImageAttachmentHelper) owner;
        attachmentHelper.updateAttachmentViews(this, deleteButton, recyclerView);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Class <code>FileViewHolder</code> implements {@link RecyclerView.ViewHolder} for creating and
     * binding the file item views.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView card;
        private final ImageView image;
        private final ImageView icon;
        private final ImageView overlay;
        private final TextView label;

        /**
         * Constructor. Creates a new view holder.
         *
         * @param itemView The item view of this view holder.
         */
        public FileViewHolder(View itemView) {
            super(itemView);

            // Child views are looked up once per holder so each bind reuses them.
            card = itemView.findViewById(R.id.card_image);
            image = itemView.findViewById(R.id.image_image);
            icon = itemView.findViewById(R.id.image_icon);
            overlay = itemView.findViewById(R.id.image_overlay);
            label = itemView.findViewById(R.id.image_label);
        }

        /**
         * Method <code>getLabel</code> returns the label.
         *
         * @return The label.
         */
        public TextView getLabel() {
            return label;
        }

        /**
         * Method <code>getCard</code> returns the card.
         *
         * @return The card.
         */
        public MaterialCardView getCard() {
            return card;
        }

        /**
         * Method <code>getImage</code> returns the image view.
         *
         * @return The image view.
         */
        public ImageView getImage() {
            return image;
        }

        /**
         * Method <code>getIcon</code> returns the icon view.
         *
         * @return The icon view.
         */
        public ImageView getIcon() {
            return icon;
        }

        /**
         * Method <code>getOverlay</code> returns the overlay view.
         *
         * @return The overlay view.
         */
        public ImageView getOverlay() {
            return overlay;
        }
    }
}
