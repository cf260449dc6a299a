package app.drive;

import G3.e_2;
import G3.x_2;

import X2.j_2;
import X2.k_2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.talnora.ActionType;
import app.talnora.R;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;

import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.b_2;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * One instance keeps a single worker thread, so performSync calls on the same instance run one
 * after another, never at once.
 */
public class DriveSyncManager {
    private final O3.a_2 driveService;
    private final Executor executor = Executors.newSingleThreadExecutor();
    // Maps remote file names to their Drive file ids
    private HashMap<String, String> fileIdsByName;

    public DriveSyncManager(@NonNull GoogleSignInAccount account, @NonNull Context context) {
        List<String> scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/drive.appdata");
        scopes.add("https://www.googleapis.com/auth/drive.file");
        var credential = B3.a_2.d(context, scopes);
        credential.c(account.b());
        driveService = new O3.a_2.a_3(y3.a_2.a(), new L3.a_2(), credential).i("Car Notes").h();
    }

    /**
     * Once the token reports cancellation, no further progress is broadcast.
     */
    private void sendProgressBroadcast(@NonNull final Context context, final int value, @NonNull X2.a_2 cancelToken) {
        if (cancelToken.a()) {
            return;
        }
        Intent successIntent = new Intent();
        successIntent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_RESULT_ACTION");
        successIntent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_VALUE", value);
        c0.a_2.b(context).d(successIntent);
    }

    private void deleteStaleFiles(@NonNull HashSet<String> activeFileNames, @NonNull X2.a_2 cancelToken) throws IOException {
        if (fileIdsByName == null) {
            return;
        }
        // Every listed remote file whose name is not in activeFileNames is deleted, so an empty
        // set removes them all. The map keeps deleted entries.
        for (var entry : fileIdsByName.entrySet()) {
            if (cancelToken.a()) {
                return;
            }
            var fileName = entry.getKey();
            var fileId = entry.getValue();
            if (!activeFileNames.contains(fileName)) {
                driveService.m().b(fileId).j();
            }
        }
    }

    private boolean restoreTable(@NonNull TalnoRaDatabase db, @NonNull String name) throws IOException, JSONException {
        // Each table is stored remotely as "<table name>.json". Returns false, leaving the table
        // untouched, when no such file was listed.
        var fileId = findFileId(name + ".json");
        if (fileId != null) {
            var is = driveService.m().c(fileId).m();
            db.importTable(name, is);
            is.close();
            return true;
        }
        return false;
    }

    @NonNull
    private static b_2 getSignInClient(@NonNull FragmentActivity fa) {
        var opts = new GoogleSignInOptions.a_2(GoogleSignInOptions.S1)
                .b()
                .e(new Scope("https://www.googleapis.com/auth/drive.file"), new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .a();
        return com.google.android.gms.auth.api.signin.a_2.a(fa, opts);
    }

    @Nullable
    public static GoogleSignInAccount getSignedInAccount(@NonNull Context context) {
        return com.google.android.gms.auth.api.signin.a_2.c(context);
    }

    /**
     * The Drive branch reads fileIdsByName without a null check, so refreshFileList must run
     * first.
     */
    private int countMissingFiles(@NonNull Context context, @NonNull HashSet<String> fileNames, boolean isDriveSync) {
        int result = 0;
        if (isDriveSync) {
            for (var name : fileNames) {
                if (!fileIdsByName.containsKey(name)) {
                    ++result;
                }
            }
        } else {
            for (var name : fileNames) {
                // A missing pictures directory counts every name as missing.
                var docDir = TalnoRaUtil.getPicturesDirectory(context);
                if (!docDir.exists() || !new File(docDir, name).exists()) {
                    ++result;
                }
            }
        }
        return result;
    }

    public static boolean hasDrivePermissions(@NonNull GoogleSignInAccount account) {
        return com.google.android.gms.auth.api.signin.a_2.e(account,
                new Scope("https://www.googleapis.com/auth/drive.file"),
                new Scope("https://www.googleapis.com/auth/drive.appdata"));
    }

    public static void signIn(@NonNull FragmentActivity activity, boolean fromSilent) {
        var client = getSignInClient(activity);
        if (fromSilent) {
            client.w().c(activity, (e) -> {
                // Both branches cast the activity to PreferencesActivity, so any other
                // FragmentActivity throws ClassCastException.
                var fragment = ((PreferencesActivity) activity).getSignInLauncher();
                fragment.a(client.u());
            });
        } else {
            var fragment = ((PreferencesActivity) activity).getSignInLauncher();
            fragment.a(client.u());
        }
    }

    public static void signOut(@NonNull FragmentActivity activity) {
        var client = getSignInClient(activity);
        // The stored account email is cleared whether the second step succeeds or fails.
        client.v().c(activity, (e) -> {
            client.w().g((e2) -> {
                new i3.b_2(activity).r(activity.getString(R.string.dialog_title_disconnect_success)).h(activity.getString(R.string.dialog_text_disconnect_success)).I(android.R.string.ok, (d3, i2) -> {}).t();
                TalnoRaUtil.setAccountEmail(activity, "");
            }).e((e2) -> {
                new i3.b_2(activity).r(activity.getString(R.string.dialog_title_disconnect_error)).h(activity.getString(R.string.dialog_text_disconnect_error) + ": " + e2.getLocalizedMessage()).I(android.R.string.ok, (d5, i3) -> {}).A(R.drawable.baseline_error_24).t();
                TalnoRaUtil.setAccountEmail(activity, "");
            });
        });
    }

    private void uploadFile(
            @NonNull String contentType,
            @NonNull File inputFile,
            @NonNull HashSet<String> outActiveFileNames) throws IOException {

        var targetName = inputFile.getName();
        // Reuses the listed file id when the name already exists, so repeated uploads replace
        // content instead of adding duplicates.
        var fileId = findFileId(targetName);
        if (fileId == null) {
            fileId = createFile(contentType, targetName);
        }
        // The name is recorded before the upload so deleteStaleFiles keeps this file.
        outActiveFileNames.add(targetName);
        updateFile(fileId, contentType, inputFile);
    }

    private void sendIndeterminateBroadcast(@NonNull final Context context, final boolean value, @NonNull X2.a_2 cancelToken) {
        if (cancelToken.a()) {
            return;
        }
        Intent successIntent = new Intent();
        successIntent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_RESULT_ACTION");
        successIntent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_INDETERMINATE", value);
        c0.a_2.b(context).d(successIntent);
    }

    @Nullable
    public String findFileId(@NonNull String fileName) {
        return fileIdsByName == null ? null : fileIdsByName.get(fileName);
    }

    @NonNull
    public String createFile(@Nullable String mimeType, @NonNull String fileName) throws IOException {
        @SuppressWarnings("ConstantConditions") P3.a_2 metadata = new P3.a_2()
                .r(Collections.singletonList("appDataFolder"))
                .p(mimeType)
                .q(fileName);
        var fileId = driveService.m().a(metadata).j();

        // A null response is turned into IOException so callers never get a null id.
        if (fileId == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return fileId.m();
    }

    public void downloadFile(@NonNull final String fileId, @NonNull File targetFile) throws IOException {
        var outputStream = new FileOutputStream(targetFile);
        driveService.m().c(fileId).l(outputStream);
        outputStream.close();
    }

    public boolean ensureLocalFile(@NonNull Context context, @NonNull String localFileName) throws IOException {
        var list = TalnoRaUtil.ensureDocumentsDir(context);
        // Returns true only when a download happened. A missing documents directory, an existing
        // local file or an unlisted name all give false.
        if (null == list) return false;
        var file = new File(list, localFileName);
        if (!file.exists()) {
            String fileId = findFileId(localFileName);
            if (null != fileId) {
                downloadFile(fileId, file);
                return true;
            }
        }
        return false;
    }

    public void refreshFileList() throws IOException {
        // The map is replaced before listing. If a page comes back null, it keeps only the pages
        // read so far.
        fileIdsByName = new HashMap<>();
        String pageToken = null;
        do {
            // Pages of up to 20 entries are read until no nextPageToken is returned. Only
            // appDataFolder is listed.
            @SuppressWarnings("ConstantConditions") var result = driveService.m().d().H("appDataFolder")
                    .E("nextPageToken, files(id, name)")
                    .F(20)
                    .G(pageToken)
                    .j();
            if (null == result) return;
            pageToken = result.n();
            for (var file : result.m()) {
                var fileName = file.n();
                var fileId = file.m();
                fileIdsByName.put(fileName, fileId);
            }
        } while (pageToken != null);
    }

    public void updateFile(
            @NonNull String fileId,
            @NonNull String contentType,
            @NonNull File contentsFile) throws IOException {

        @SuppressWarnings("ConstantConditions") P3.a_2 metadata = new P3.a_2().q(contentsFile.getName());
        e_2 content = new e_2(
                contentType
                , new File(contentsFile.getAbsolutePath())
        );
        driveService.m().e(fileId, metadata, content).j();
    }

    public void uploadStream(
            @NonNull String fileId,
            @Nullable String contentType,
            @NonNull String targetName,
            @NonNull InputStream source) throws IOException {

        @SuppressWarnings("ConstantConditions") P3.a_2 metadata = new P3.a_2().q(targetName);
        x_2 content = new x_2(contentType, source);
        driveService.m().e(fileId, metadata, content).j();
    }

    public boolean uploadContentUri(@NonNull Context context, @NonNull String targetName) throws IOException {
        var fileId = findFileId(targetName);
        // Only names with no remote file are uploaded. Existing remote attachments are never sent
        // again.
        if (null == fileId) {
            var uri = Uri.parse(TalnoRaUtil.getFileUriString(context, targetName));
            InputStream is;
            try {
                var res = context.getContentResolver();
                is = res.openInputStream(uri);
            } catch (IOException e) {
                // An unopenable local URI is skipped, not treated as a sync failure.
                return false;
            }
            fileId = createFile(null, targetName);
            uploadStream(fileId, null, targetName, is);
            return true;
        }
        return false;
    }

    public j_2<Void> performSync(
            @NonNull Context context,
            @NonNull ActionType actionType,
            @NonNull X2.a_2 cancelToken,
            boolean isNotification) {

        var taskCompletionSource = new k_2<Void>();
        // Any exception fails the returned task. Cancellation still completes it successfully,
        // with no error.
        executor.execute(() -> {
            try {
                var db = new TalnoRaDatabase(context);
                if (actionType == ActionType.CLOUD_UPLOAD) {
                    if (isNotification) {
                        sendIndeterminateBroadcast(context, true, cancelToken);
                    }
                    HashSet<String> activeFileNames = db.getAttachmentNames();
                    HashSet<String> remoteActiveFileNames = new HashSet<>();
                    refreshFileList();
                    // The four table exports count as four extra steps. With 3 attachments missing
                    // remotely this is 7, and the first table reports 1*100/7 = 14.
                    int filesToUpload = countMissingFiles(context, activeFileNames, true) + 4;
                    int count = 0;
                    if (isNotification) {
                        sendProgressBroadcast(context, count, cancelToken);
                    }
                    if (!cancelToken.a()) {
                        uploadFile("application/json", db.exportTable("garage_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.a()) {
                        uploadFile("application/json", db.exportTable("car_events_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.a()) {
                        uploadFile("application/json", db.exportTable("car_reminders_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.a()) {
                        uploadFile("application/json", db.exportTable("notes_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    for (var name : activeFileNames) {
                        if (cancelToken.a()) {
                            break;
                        }
                        // Progress advances only for new uploads. uploadContentUri returns true
                        // just for names absent remotely, which matches what countMissingFiles
                        // counted.
                        if (uploadContentUri(context, name) && isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.a()) {
                        // Local cleanup runs with attachment names only, before the uploaded table
                        // file names are merged in.
                        TalnoRaUtil.deleteUnusedFiles(activeFileNames, context);
                        // Adding the just-uploaded table files keeps deleteStaleFiles from
                        // removing them remotely.
                        activeFileNames.addAll(remoteActiveFileNames);
                        if (isNotification) {
                            sendIndeterminateBroadcast(context, true, cancelToken);
                        }
                        deleteStaleFiles(activeFileNames, cancelToken);
                    }
                } else if (actionType != ActionType.CLOUD_CLEANUP) {
                    boolean success = false;
                    if (isNotification) {
                        sendIndeterminateBroadcast(context, true, cancelToken);
                    }
                    // restoreTable and ensureLocalFile look names up in the listing built here.
                    refreshFileList();
                    if (!cancelToken.a()) {
                        success = restoreTable(db, "garage_table");
                    }
                    boolean eventsSuccess = false;
                    if (!cancelToken.a()) {
                        eventsSuccess = restoreTable(db, "car_events_table");
                    }
                    boolean remindersSuccess = false;
                    if (!cancelToken.a()) {
                        remindersSuccess = restoreTable(db, "car_reminders_table");
                    }
                    boolean notesSuccess = false;
                    if (!cancelToken.a()) {
                        notesSuccess = restoreTable(db, "notes_table");
                    }
                    HashSet<String> remoteActiveFileNames = new HashSet<>();
                    int filesToUpload = 0;
                    if (!cancelToken.a()) {
                        // Attachment names are read after the tables are restored, so they reflect
                        // the restored data. If cancelled earlier, the set stays empty and the
                        // download loop is skipped.
                        remoteActiveFileNames = db.getAttachmentNames();
                        filesToUpload = countMissingFiles(context, remoteActiveFileNames, false);
                    }
                    int count = 0;
                    if (isNotification) {
                        // Switches the notification from indeterminate to a percentage starting at
                        // 0.
                        sendIndeterminateBroadcast(context, false, cancelToken);
                        sendProgressBroadcast(context, count, cancelToken);
                    }
                    for (var name : remoteActiveFileNames) {
                        if (cancelToken.a()) {
                            break;
                        }
                        boolean fileSuccess = ensureLocalFile(context, name);
                        // With nothing missing locally this reports 100 and avoids dividing by
                        // zero. A failed or skipped file repeats the previous percentage.
                        int index = filesToUpload == 0 ? 100 : fileSuccess ? ++count * 100 / filesToUpload : count * 100 / filesToUpload;
                        if (isNotification) {
                            sendProgressBroadcast(context, index, cancelToken);
                        }
                    }
                    // Local files are pruned only when all four tables were restored, so a partial
                    // restore never deletes local attachments.
                    if (!cancelToken.a() && success && eventsSuccess && remindersSuccess && notesSuccess) {
                        if (isNotification) {
                            sendIndeterminateBroadcast(context, true, cancelToken);
                        }
                        TalnoRaUtil.deleteUnusedFiles(remoteActiveFileNames, context);
                    }
                } else {
                    if (isNotification) {
                        sendIndeterminateBroadcast(context, true, cancelToken);
                    }
                    refreshFileList();
                    // An empty set makes deleteStaleFiles remove every file in appDataFolder.
                    deleteStaleFiles(new HashSet<>(), cancelToken);
                }
            } catch (Exception ex) {
                taskCompletionSource.b(ex);
                return;
            }
            taskCompletionSource.c(null);
        });
        return taskCompletionSource.a();
    }
}
