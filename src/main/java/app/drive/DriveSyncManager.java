/*
 * Syncs the app's database tables and attachment files with the Drive appDataFolder on one
 * background thread, and wraps Google sign-in, sign-out and permission checks. refreshFileList
 * fills the shared name-to-id map that findFileId, uploadFile, restoreTable, ensureLocalFile,
 * countMissingFiles and deleteStaleFiles read, so it has to run before them; each branch of
 * performSync calls it first. performSync picks upload, restore or cleanup by ActionType and
 * checks the CancellationToken between steps. When isNotification is set it reports progress
 * through local broadcasts, and it completes the returned Task with null or with the exception
 * that stopped it.
 */
package app.drive;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import common.ActionType;
import app.talnora.R;
import app.talnora.util.TalnoRaUtil;
import app.data.TalnoRaDatabase;

import com.torsavex.android.carapps.talnora.activities.PreferencesActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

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

public class DriveSyncManager {
    private final Drive driveService;
    /**
     * A single worker thread, so performSync jobs submitted to one instance run one at a time in
     * submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    // Maps remote file names to their Drive file ids
    private HashMap<String, String> fileIdsByName;

    /**
     * Builds a Drive client that acts as the signed-in account with the appdata and per-file
     * scopes, the same two scopes requested in getSignInClient and checked in hasDrivePermissions.
     */
    public DriveSyncManager(@NonNull GoogleSignInAccount account, @NonNull Context context) {
        List<String> scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/drive.appdata");
        scopes.add("https://www.googleapis.com/auth/drive.file");
        var credential = GoogleAccountCredential.usingOAuth2(context, scopes);
        credential.setSelectedAccount(account.getAccount());
        // The server root comes from the setting drive_root_url, Google's when it is unset.
        String rootUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("drive_root_url", Drive.DEFAULT_ROOT_URL);
        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Car Notes").setRootUrl(rootUrl).build();
    }

    /**
     * Posts a progress value as a local broadcast on the shared progress action; after
     * cancellation is requested nothing is sent, so listeners get no further updates.
     */
    private void sendProgressBroadcast(@NonNull final Context context, final int value, @NonNull CancellationToken cancelToken) {
        if (cancelToken.isCancellationRequested()) {
            return;
        }
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_RESULT_ACTION");
        progressIntent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_VALUE", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);
    }

    /**
     * Deletes each remote file from the last listing whose name is not in activeFileNames, so an
     * empty set deletes everything listed. Does nothing before any refresh, stops between
     * deletions once cancelled, and a failing delete throws and leaves the remaining entries in
     * place.
     */
    private void deleteStaleFiles(@NonNull HashSet<String> activeFileNames, @NonNull CancellationToken cancelToken) throws IOException {
        if (fileIdsByName == null) {
            return;
        }
        for (var entry : fileIdsByName.entrySet()) {
            if (cancelToken.isCancellationRequested()) {
                return;
            }
            var fileName = entry.getKey();
            var fileId = entry.getValue();
            if (!activeFileNames.contains(fileName)) {
                driveService.files().delete(fileId).execute();
            }
        }
    }

    /**
     * Streams <name>.json from the cached listing into db.importTable and returns false without
     * touching the table when no such file was listed. For example, a folder holding only
     * garage_table.json gives true for garage_table and false for the other three; the stream is
     * closed even if the import throws.
     */
    private boolean restoreTable(@NonNull TalnoRaDatabase db, @NonNull String name) throws IOException, JSONException {
        var fileId = findFileId(name + ".json");
        if (fileId != null) {
            try (var is = driveService.files().get(fileId).executeMediaAsInputStream()) {
                db.importTable(name, is);
            }
            return true;
        }
        return false;
    }

    /**
     * Asks for the email and the same two Drive scopes that the constructor and
     * hasDrivePermissions use.
     */
    @NonNull
    private static GoogleSignInClient getSignInClient(@NonNull FragmentActivity fa) {
        var opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"), new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();
        return GoogleSignIn.getClient(fa, opts);
    }

    /**
     * Returns null when no account has signed in.
     */
    @Nullable
    public static GoogleSignInAccount getSignedInAccount(@NonNull Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    /**
     * Counts the names that have no copy on the chosen side. With isDriveSync, these are names
     * absent from the cached Drive listing, which needs refreshFileList first; otherwise they are
     * names with no file in the pictures directory, and every name counts when that directory is
     * missing. For example, three attachments with one already on Drive give 2.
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
                var docDir = TalnoRaUtil.getPicturesDirectory(context);
                if (!docDir.exists() || !new File(docDir, name).exists()) {
                    ++result;
                }
            }
        }
        return result;
    }

    /**
     * True only when the account holds both Drive scopes the client is built with.
     */
    public static boolean hasDrivePermissions(@NonNull GoogleSignInAccount account) {
        return GoogleSignIn.hasPermissions(account,
                new Scope("https://www.googleapis.com/auth/drive.file"),
                new Scope("https://www.googleapis.com/auth/drive.appdata"));
    }

    /**
     * Launches sign-in through the activity's launcher, so the activity must be a
     * PreferencesActivity or the cast throws. With fromSilent, access is revoked first and the
     * intent is launched once revocation completes, whether it succeeded or failed.
     */
    public static void signIn(@NonNull FragmentActivity activity, boolean fromSilent) {
        var client = getSignInClient(activity);
        if (fromSilent) {
            client.revokeAccess().addOnCompleteListener(activity, (task) -> {
                var launcher = ((PreferencesActivity) activity).getSignInLauncher();
                launcher.launch(client.getSignInIntent());
            });
        } else {
            var launcher = ((PreferencesActivity) activity).getSignInLauncher();
            launcher.launch(client.getSignInIntent());
        }
    }

    /**
     * Revocation starts after sign-out completes, whatever its outcome; the stored email is
     * cleared both when revocation succeeds and when it fails, each with its own dialog.
     */
    public static void signOut(@NonNull FragmentActivity activity) {
        var client = getSignInClient(activity);
        client.signOut().addOnCompleteListener(activity, (task) -> {
            client.revokeAccess().addOnSuccessListener((unused) -> {
                new MaterialAlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_disconnect_success)).setMessage(activity.getString(R.string.dialog_text_disconnect_success)).setPositiveButton(android.R.string.ok, (dialog, which) -> {}).show();
                TalnoRaUtil.setAccountEmail(activity, "");
            }).addOnFailureListener((exception) -> {
                new MaterialAlertDialogBuilder(activity).setTitle(activity.getString(R.string.dialog_title_disconnect_error)).setMessage(activity.getString(R.string.dialog_text_disconnect_error) + ": " + exception.getLocalizedMessage()).setPositiveButton(android.R.string.ok, (dialog, which) -> {}).setIcon(R.drawable.baseline_error_24).show();
                TalnoRaUtil.setAccountEmail(activity, "");
            });
        });
    }

    /**
     * Uploads a local file under its own name, creating the Drive entry first when the cached
     * listing has none. The name is recorded in outActiveFileNames so deleteStaleFiles keeps that
     * file.
     */
    private void uploadFile(
            @NonNull String contentType,
            @NonNull File inputFile,
            @NonNull HashSet<String> outActiveFileNames) throws IOException {

        var targetName = inputFile.getName();
        var fileId = findFileId(targetName);
        if (fileId == null) {
            fileId = createFile(contentType, targetName);
        }
        outActiveFileNames.add(targetName);
        updateFile(fileId, contentType, inputFile);
    }

    /**
     * Uses the same action as sendProgressBroadcast but carries the indeterminate flag instead of
     * a value; performSync sets it true around listing, restoring and deleting. Nothing is sent
     * after cancellation.
     */
    private void sendIndeterminateBroadcast(@NonNull final Context context, final boolean value, @NonNull CancellationToken cancelToken) {
        if (cancelToken.isCancellationRequested()) {
            return;
        }
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_RESULT_ACTION");
        progressIntent.putExtra("com.torsavex.android.carapps.talnora.action.GOOGLE_DRIVE_PROGRESS_INDETERMINATE", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);
    }

    /**
     * Reads only the cached listing, so it returns null for an unknown name, before the first
     * refreshFileList, and for files created since the last refresh.
     */
    @Nullable
    public String findFileId(@NonNull String fileName) {
        return fileIdsByName == null ? null : fileIdsByName.get(fileName);
    }

    /**
     * Creates a metadata-only entry in appDataFolder and returns its id; the content is attached
     * later by updateFile or uploadStream, and the cached listing is not updated.
     */
    @NonNull
    public String createFile(@Nullable String mimeType, @NonNull String fileName) throws IOException {
        @SuppressWarnings("ConstantConditions") com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList("appDataFolder"))
                .setMimeType(mimeType)
                .setName(fileName);
        var file = driveService.files().create(metadata).execute();

        // A null response becomes an IOException, so callers handle it like any other request
        // failure.
        if (file == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return file.getId();
    }

    /**
     * Writes the file's media into targetFile, creating or truncating it; the output stream is
     * closed even when the download throws.
     */
    public void downloadFile(@NonNull final String fileId, @NonNull File targetFile) throws IOException {
        try (var outputStream = new FileOutputStream(targetFile)) {
            driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
        }
    }

    /**
     * Returns true only when the file was absent locally and the cached listing had an entry to
     * download. It returns false when the documents directory is unavailable, the file already
     * exists, or Drive has no entry; performSync advances download progress only on true.
     */
    public boolean ensureLocalFile(@NonNull Context context, @NonNull String localFileName) throws IOException {
        var documentsDir = TalnoRaUtil.ensureDocumentsDir(context);
        if (null == documentsDir) return false;
        var file = new File(documentsDir, localFileName);
        if (!file.exists()) {
            String fileId = findFileId(localFileName);
            if (null != fileId) {
                downloadFile(fileId, file);
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the cache from scratch, paging through appDataFolder 20 entries at a time and
     * fetching only id and name, until no next-page token comes back. The map is replaced before
     * the first request, so a failure or null page mid-way leaves a partial listing; when names
     * repeat, the entry listed later wins.
     */
    public void refreshFileList() throws IOException {
        fileIdsByName = new HashMap<>();
        String pageToken = null;
        do {
            @SuppressWarnings("ConstantConditions") var result = driveService.files().list().setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageSize(20)
                    .setPageToken(pageToken)
                    .execute();
            if (null == result) return;
            pageToken = result.getNextPageToken();
            for (var file : result.getFiles()) {
                var fileName = file.getName();
                var fileId = file.getId();
                fileIdsByName.put(fileName, fileId);
            }
        } while (pageToken != null);
    }

    /**
     * Sends contentsFile's bytes as the new media of an existing entry with the given content
     * type, and sets the remote name to the local file name.
     */
    public void updateFile(
            @NonNull String fileId,
            @NonNull String contentType,
            @NonNull File contentsFile) throws IOException {

        @SuppressWarnings("ConstantConditions") com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File().setName(contentsFile.getName());
        FileContent content = new FileContent(
                contentType
                , new File(contentsFile.getAbsolutePath())
        );
        driveService.files().update(fileId, metadata, content).execute();
    }

    /**
     * Same as updateFile, but the bytes come from an already opened stream of unknown length.
     */
    public void uploadStream(
            @NonNull String fileId,
            @Nullable String contentType,
            @NonNull String targetName,
            @NonNull InputStream source) throws IOException {

        @SuppressWarnings("ConstantConditions") com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File().setName(targetName);
        InputStreamContent content = new InputStreamContent(contentType, source);
        driveService.files().update(fileId, metadata, content).execute();
    }

    /**
     * Uploads an attachment only when the cached listing lacks it, reading it through the content
     * resolver from the URI that TalnoRaUtil builds for the name. Returns true only for a new
     * upload; the Drive entry is created only after the stream opens, so an attachment that cannot
     * be opened leaves no empty remote file.
     */
    public boolean uploadContentUri(@NonNull Context context, @NonNull String targetName) throws IOException {
        var fileId = findFileId(targetName);
        if (null == fileId) {
            var uri = Uri.parse(TalnoRaUtil.getFileUriString(context, targetName));
            InputStream is;
            try {
                var res = context.getContentResolver();
                is = res.openInputStream(uri);
            } catch (IOException e) {
                return false;
            }
            fileId = createFile(null, targetName);
            uploadStream(fileId, null, targetName, is);
            return true;
        }
        return false;
    }

    /**
     * Queues the work and returns at once. The Task fails with the exception that stopped the run
     * and otherwise succeeds with null, even when cancelled partway.
     */
    public Task<Void> performSync(
            @NonNull Context context,
            @NonNull ActionType actionType,
            @NonNull CancellationToken cancelToken,
            boolean isNotification) {

        var taskCompletionSource = new TaskCompletionSource<Void>();
        executor.execute(() -> {
            try {
                var db = new TalnoRaDatabase(context);
                if (actionType == ActionType.CLOUD_UPLOAD) {
                    if (isNotification) {
                        sendIndeterminateBroadcast(context, true, cancelToken);
                    }
                    HashSet<String> activeFileNames = db.getFilesInUse();
                    HashSet<String> remoteActiveFileNames = new HashSet<>();
                    refreshFileList();
                    // The denominator is the attachments not yet on Drive plus the four table
                    // exports. For example, 6 attachments with 4 already uploaded give 2 + 4 = 6
                    // steps, and the first step reports 1*100/6 = 16 by integer division.
                    int filesToUpload = countMissingFiles(context, activeFileNames, true) + 4;
                    int count = 0;
                    if (isNotification) {
                        sendProgressBroadcast(context, count, cancelToken);
                    }
                    if (!cancelToken.isCancellationRequested()) {
                        // Tables are exported and uploaded one at a time in a fixed order, each
                        // skipped once cancellation is requested.
                        uploadFile("application/json", db.exportTable("garage_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.isCancellationRequested()) {
                        uploadFile("application/json", db.exportTable("car_events_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.isCancellationRequested()) {
                        uploadFile("application/json", db.exportTable("car_reminders_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.isCancellationRequested()) {
                        uploadFile("application/json", db.exportTable("notes_table", context), remoteActiveFileNames);
                        if (isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    // Only attachments missing from Drive are uploaded and counted; ones already
                    // present return false and leave progress unchanged.
                    for (var name : activeFileNames) {
                        if (cancelToken.isCancellationRequested()) {
                            break;
                        }
                        if (uploadContentUri(context, name) && isNotification) {
                            ++count;
                            sendProgressBroadcast(context, count * 100 / filesToUpload, cancelToken);
                        }
                    }
                    if (!cancelToken.isCancellationRequested()) {
                        // Local cleanup uses only the database's file set. The table file names
                        // are merged in afterwards, so deleteStaleFiles keeps the attachments and
                        // the four tables and removes everything else listed.
                        TalnoRaUtil.deleteUnusedFiles(activeFileNames, context);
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
                    refreshFileList();
                    if (!cancelToken.isCancellationRequested()) {
                        success = restoreTable(db, "garage_table");
                    }
                    boolean eventsSuccess = false;
                    if (!cancelToken.isCancellationRequested()) {
                        eventsSuccess = restoreTable(db, "car_events_table");
                    }
                    boolean remindersSuccess = false;
                    if (!cancelToken.isCancellationRequested()) {
                        remindersSuccess = restoreTable(db, "car_reminders_table");
                    }
                    boolean notesSuccess = false;
                    if (!cancelToken.isCancellationRequested()) {
                        notesSuccess = restoreTable(db, "notes_table");
                    }
                    HashSet<String> attachmentNames = new HashSet<>();
                    int filesToDownload = 0;
                    if (!cancelToken.isCancellationRequested()) {
                        // Read after the import, so it reflects the restored data; on cancellation
                        // the set stays empty and the download loop does nothing.
                        attachmentNames = db.getFilesInUse();
                        filesToDownload = countMissingFiles(context, attachmentNames, false);
                    }
                    int count = 0;
                    if (isNotification) {
                        sendIndeterminateBroadcast(context, false, cancelToken);
                        sendProgressBroadcast(context, count, cancelToken);
                    }
                    for (var name : attachmentNames) {
                        if (cancelToken.isCancellationRequested()) {
                            break;
                        }
                        boolean fileSuccess = ensureLocalFile(context, name);
                        // With nothing missing locally, each step reports 100; otherwise only
                        // successful downloads advance the count. For example, 4 missing files
                        // report 25, 50, 75 and 100, and a name that is not downloaded repeats the
                        // last value.
                        int progress = filesToDownload == 0 ? 100 : fileSuccess ? ++count * 100 / filesToDownload : count * 100 / filesToDownload;
                        if (isNotification) {
                            sendProgressBroadcast(context, progress, cancelToken);
                        }
                    }
                    // Unreferenced local files are removed only when all four tables were found
                    // and the run was not cancelled, so a partial restore skips this step.
                    if (!cancelToken.isCancellationRequested() && success && eventsSuccess && remindersSuccess && notesSuccess) {
                        if (isNotification) {
                            sendIndeterminateBroadcast(context, true, cancelToken);
                        }
                        TalnoRaUtil.deleteUnusedFiles(attachmentNames, context);
                    }
                } else {
                    if (isNotification) {
                        sendIndeterminateBroadcast(context, true, cancelToken);
                    }
                    refreshFileList();
                    // Cleanup passes an empty keep-set, deleting every file in the last listing.
                    deleteStaleFiles(new HashSet<>(), cancelToken);
                }
            } catch (Exception ex) {
                // Steps finished before the exception are not undone.
                taskCompletionSource.setException(ex);
                return;
            }
            taskCompletionSource.setResult(null);
        });
        return taskCompletionSource.getTask();
    }
}
