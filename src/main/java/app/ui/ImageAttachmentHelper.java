/*
 * Lets a host screen attach photos and files to a grid backed by FileAdapter, through camera
 * capture, the system photo picker and a document picker. The implementer supplies the launchers
 * and keeps the capture uri and file that launchCameraCapture hands to its setters; for request
 * code 1 those values are meant to come back into handleAttachmentResult, and document results
 * arrive there with code 2. Multiple-photo picks come back through registerMultiplePicker's
 * callback, and removals through registerRemoveLauncher's. Every add or remove ends in
 * updateAttachmentViews. The register methods call registerForActivityResult, so they must run
 * before the host reaches the started state.
 */
package app.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.talnora.DrawableIds;
import app.talnora.StringRes;
import app.talnora.adapters.FileAdapter;
import app.talnora.model.MenuEvent;
import app.talnora.screens.AddInfoSheet;
import app.talnora.util.TalnoRaUtil;

import com.torsavex.android.carapps.talnora.data.FileItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public interface ImageAttachmentHelper {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this tag for
     * logs and permission requests.
     */
    String logTag = "ImageAttachmentHelper";

    ActivityResultLauncher<Intent> getActivityLauncher();

    /**
     * The image-only picker launched from the pick image menu entry.
     */
    ActivityResultLauncher<PickVisualMediaRequest> getPickerLauncher();

    /**
     * Receives the capture target uri, or null when it could not be created.
     */
    void setCaptureUri(Uri uri);

    /**
     * Receives the file behind the capture uri below Android Q; on Q and above it receives null.
     */
    void setCaptureFile(java.io.File file);

    /**
     * Below Android Q, write and then read permission are requested one at a time with codes 35
     * and 36. handleAttachmentPermissionsResult calls back in here after each grant, until both are
     * held.
     */
    default void launchCameraCapture(Activity activity) {
        // Below Android Q the storage permissions have to be granted first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!TalnoRaUtil.hasWriteStoragePermission(activity)) {
                TalnoRaUtil.requestWriteStoragePermission(activity, logTag, 35);
                return;
            } else if (!TalnoRaUtil.hasReadStoragePermission(activity)) {
                TalnoRaUtil.requestReadStoragePermission(activity, logTag, 36);
                return;
            }
        }

        // The same name feeds whichever branch below creates the capture target.
        final String imageName = TalnoRaUtil.createPhotoName(-1);
        Uri photoUri;
        File capturedFile = null;
        // On Q and above the target is a content uri from createPngMediaUri and no File exists, so
        // capturedFile stays null; below Q a file is created and handed to the camera app through
        // a FileProvider uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoUri = TalnoRaUtil.createPngMediaUri(activity, imageName);
        } else {
            capturedFile = TalnoRaUtil.getPngFile(activity, imageName);
            photoUri = TalnoRaUtil.getFileProviderUri(activity, capturedFile);
        }

        // Both setters run before the null check, so a failed attempt replaces any earlier capture
        // state with a null uri.
        setCaptureUri(photoUri);
        setCaptureFile(capturedFile);

        // A null uri means no target could be made; the user sees an error dialog and no camera
        // starts.
        if (photoUri == null) {
            new MaterialAlertDialogBuilder(activity).setTitle(activity.getString(StringRes.photo_uri_error_title))
                    .setMessage(activity.getString(StringRes.photo_uri_error_message))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(DrawableIds.dialog_icon)
                    .show();
            return;
        }

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no installed app handles ACTION_IMAGE_CAPTURE, nothing is launched and no message is
        // shown.
        if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // With EXTRA_OUTPUT the camera writes the full image to photoUri instead of returning
            // it in the result intent, which is why the stored uri is needed later.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 1 is the one handleAttachmentResult treats as a camera result.
            activity.startActivityForResult(captureIntent, 1);
        }
    }

    /**
     * Copies the content at uri through savePhotoFromUri and adds only the saved file's name to
     * the adapter; isSelection and adapterPosition are passed through unchanged.
     */
    default void attachFileFromUri(Context context, Uri uri, FileAdapter adapter, Button deleteButton,
                                   RecyclerView recyclerView, boolean isSelection, int adapterPosition) {
        String filePath;
        try {
            filePath = TalnoRaUtil.savePhotoFromUri(context, uri, "Car Notes Documents", true,
                    isSelection, adapterPosition);
        } catch (IOException e) {
            // A failed save leaves the adapter and the views untouched and reports nothing.
            return;
        }
        // The last path segment is the file name: a saved path ending in /photo_3.png adds
        // photo_3.png.
        adapter.addFile(Uri.fromFile(new java.io.File(filePath)).getLastPathSegment());
        updateAttachmentViews(adapter, deleteButton, recyclerView);
    }

    default void removeAttachment(FileAdapter adapter, Button deleteButton,
                                  RecyclerView recyclerView, String fileUrl) {
        // A null url, such as a remove result without the url extra, is ignored.
        if (fileUrl == null) {
            return;
        }
        adapter.removeFile(fileUrl);
        updateAttachmentViews(adapter, deleteButton,
                recyclerView);
    }

    /**
     * Each returned uri is attached in order with a 1-based position. Hosts that are neither
     * AppCompatActivity nor Fragment get null.
     */
    default ActivityResultLauncher<PickVisualMediaRequest>
    registerMultiplePicker(Object host, FileAdapter adapter, Button deleteButton,
                           RecyclerView recyclerView) {
        if (host instanceof AppCompatActivity) {
            // PickMultipleVisualMedia(20) caps a pick at 20 items and delivers an empty list on
            // cancel, so nothing is attached then; three picked images get positions 1, 2 and 3.
            return (((AppCompatActivity) host)).registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(20),
                    uris -> {
                        for (int i = 0; i < uris.size(); i++) {
                            Uri uri = uris.get(i);
                            attachFileFromUri(((AppCompatActivity) host), uri, adapter, deleteButton,
                                    recyclerView, true, i + 1);
                        }
                    });
        } else if (host instanceof Fragment) {
            return ((Fragment) host).registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(20),
                    uris -> {
                        for (int i = 0; i < uris.size(); i++) {
                            Uri uri = uris.get(i);
                            // requireContext is read when the result arrives and throws if the
                            // fragment is no longer attached.
                            attachFileFromUri(((Fragment) host).requireContext(), uri, adapter, deleteButton,
                                    recyclerView, true, i + 1);
                        }
                    });
        }
        return null;
    }

    default void handleAttachmentPermissionsResult(@NonNull Activity activity, int requestCode,
                                             @NonNull String[] permissions,
                                             @NonNull int[] grantResults) {
        // Only the two storage request codes used by launchCameraCapture are handled; any other
        // code is ignored here.
        if (requestCode == 35 ||
                requestCode == 36) {
            // An empty result array means the request was interrupted before the user answered.
            if (grantResults.length <= 0) {
                Log.i(logTag, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCameraCapture(activity);
            } else {
                // A denial ends the flow with a dialog; the camera is not started.
                new MaterialAlertDialogBuilder(activity).setTitle(activity.getString(StringRes.permission_denied_title))
                        .setMessage(activity.getString(StringRes.permission_denied_message))
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                })
                        .setIcon(DrawableIds.dialog_icon)
                        .show();
            }
        }
    }

    /**
     * capturedFile and imageUri are read only for request code 1 and should be the values
     * launchCameraCapture passed to setCaptureFile and setCaptureUri; data is read only for code
     * 2.
     */
    default void handleAttachmentResult(@NonNull Context context, java.io.File capturedFile, Uri imageUri,
                                   FileAdapter adapter, Button deleteButton,
                                   RecyclerView recyclerView, int requestCode,
                                   int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Q the camera wrote straight into capturedFile, so its name is listed
                    // before the copy below runs; if that copy throws, the entry stays listed.
                    adapter.addFile(Uri.fromFile(capturedFile).getLastPathSegment());
                    updateAttachmentViews(adapter, deleteButton,
                            recyclerView);
                    String filePath;
                    try {
                        filePath =
                                TalnoRaUtil.savePhotoFromUri(context, imageUri, "Car Notes Documents", false,
                                        true, -1);
                    } catch (IOException e) {
                        return;
                    }
                    // The returned path is scanned so the media store indexes the new file; when
                    // saving throws, no scan happens.
                    MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
                } else {
                    // Add the photo to the list of attached files.
                    attachFileFromUri(context, imageUri, adapter, deleteButton,
                            recyclerView, true, -1);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Delete the unused photo uri if the user didn't take a photo.
                    context.getContentResolver().delete(imageUri, null, null);
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A multiple selection arrives as ClipData with 1-based positions, so two documents
            // get 1 and 2; a single pick arrives in getData with position -1.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    attachFileFromUri(context, uri, adapter, deleteButton,
                            recyclerView, false, i + 1);
                }
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    attachFileFromUri(context, uri, adapter, deleteButton,
                            recyclerView, false, -1);
                }
            }
        }
    }

    default void updateAttachmentViews(FileAdapter adapter, Button deleteButton,
                                       RecyclerView recyclerView) {
        // Exactly one item hides the grid and shows the delete button; zero, two or more items
        // show the grid and hide the button. With items [a] the button shows; with [a, b] the grid
        // shows.
        if (adapter.getItems().size() == 1) {
            recyclerView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Removes an attachment when the started activity returns RESULT_OK with the remove action and
     * the url extra; for a host that is neither AppCompatActivity nor Fragment it returns null.
     */
    default ActivityResultLauncher<Intent> registerRemoveLauncher(Object hostObject, FileAdapter adapter,
                                                 Button deleteButton, RecyclerView recyclerView) {
        if (hostObject instanceof AppCompatActivity) {
            return (((AppCompatActivity) hostObject)).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            // Results with another action leave the list unchanged.
                            if (intent.getAction().equals("com.torsavex.android.carapps.talnora.action.REMOVE_IMAGE_OR_FILE")) {
                                removeAttachment(adapter, deleteButton,
                                        recyclerView, intent.getStringExtra(
                                                "com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_URL"));
                            }
                        }
                    });
        } else if (hostObject instanceof Fragment) {
            return ((Fragment) hostObject).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent.getAction().equals("com.torsavex.android.carapps.talnora.action.REMOVE_IMAGE_OR_FILE")) {
                        removeAttachment(adapter, deleteButton,
                                recyclerView, intent.getStringExtra(
                                        "com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_URL"));
                    }
                }
            });
        }
        return null;
    }

    default void showAttachmentSheet(@NonNull AppCompatActivity activity, @NonNull AddInfoSheet addInfoSheet) {
        // Showing a fragment that is already added fails, so repeated requests while the sheet is
        // open do nothing.
        if (!addInfoSheet.isAdded()) {
            addInfoSheet.show(activity.getSupportFragmentManager(), "com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ATTACH_BOTTOM_SHEET_TAG");
        }
    }

    /**
     * Items are matched by their displayed title, so the three strings must stay distinct. The
     * document picker uses code 2, which handleAttachmentResult handles.
     */
    default void onMoreMenuItemSelected(Activity activity, @NonNull MenuEvent event) {
        if (event.getTitle().equals(activity.getString(StringRes.take_photo))) {
            launchCameraCapture(activity);
        } else if (event.getTitle().equals(activity.getString(StringRes.pick_image))) {
            // Launches whatever picker the implementer returns from getPickerLauncher, limited to
            // images.
            getPickerLauncher().launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        } else if (event.getTitle().equals(activity.getString(StringRes.pick_file))) {
            TalnoRaUtil.openDocumentPicker(activity, 2, true);
        }
    }

    /**
     * Builds the adapter over the restored item list, or an empty list, and installs it on
     * recyclerView with a grid whose column count comes from calculateColumnCount with 70.0F,
     * using the activity that asAppCompatActivity derives from host.
     */
    default FileAdapter setupAttachmentGrid(@NonNull Object host, Bundle savedInstanceState,
                                            Button deleteButton, RecyclerView recyclerView,
                                            AddInfoSheet addInfoSheet) {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        // The key is checked first, so without saved state or without the key the grid starts from
        // an empty list.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST")) {
            fileItems = savedInstanceState.getParcelableArrayList("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST");
            // Clear the selection restored from the saved state.
            if (fileItems != null) {
                for (FileItem fileItem : fileItems) {
                    fileItem.setSelected(false);
                }
            }
        }
        AppCompatActivity activity = TalnoRaUtil.asAppCompatActivity(host);
        FileAdapter fileAdapter = new FileAdapter(fileItems, host, deleteButton, recyclerView,
                addInfoSheet);
        recyclerView.setAdapter(fileAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(activity,
                TalnoRaUtil.calculateColumnCount(activity, 70.0F));
        recyclerView.setLayoutManager(layoutManager);
        return fileAdapter;
    }
}
