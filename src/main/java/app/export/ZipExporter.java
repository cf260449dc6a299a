/*
 * Backs up four database tables and the files they reference into a zip archive, and restores them
 * from one. exportZip has the database export each table to a file, adds each file as a zip entry,
 * then adds every file listed by getFilesInUse under its own name. importZip unzips into the
 * documents directory, imports each table JSON file found there, then passes the in-use file set
 * to TalnoRaUtil.deleteUnusedFiles. errorMessage is reset at the start of each export or import
 * and set on failure, so getErrorMessage is meaningful only after one of them returns.
 * Cancellation is checked between steps, and a cancelled run still reports success.
 */
package app.export;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.CancellationToken;

import app.common.OutputFile;
import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipExporter {
    /**
     * Chunk size for every copy loop. Buffers passed to writeZipEntry must hold at least this many
     * bytes, since reads ask for bufferSize bytes.
     */
    final private int bufferSize = 1024;

    private final Context context;
    /**
     * Null until the first export or import; empty after a successful one.
     */
    private String errorMessage;

    public ZipExporter(Context context) {
        this.context = context;
    }

    /**
     * Closes the given input once it has been copied. The entry is not closed here: the next
     * putNextEntry or closing the zip stream ends it.
     */
    private void writeZipEntry(String fileName,
                               InputStream input,
                               ZipOutputStream zipOutputStream,
                               byte[] data) throws IOException {
        try (InputStream origin = new BufferedInputStream(input, bufferSize)) {
            ZipEntry entry = new ZipEntry(fileName);
            zipOutputStream.putNextEntry(entry);
            int count;

            while ( (count = origin.read(data, 0, bufferSize)) != -1) {
                zipOutputStream.write(data, 0, count);
            }
        }
    }

    public static void shareZipFile(Context context, Uri exportedUri) {
        TalnoRaUtil.openFile(context, exportedUri, "application/zip", null);
    }


    /**
     * Returns false if any exception occurs, and true otherwise, including when cancelled partway.
     * Entries are written directly under destinationDir using their stored names, and existing
     * files are overwritten.
     */
    private boolean unzipToDirectory(Context context,
                                     Uri sourceUri,
                                     File destinationDir,
                                     CancellationToken cancelSignal){
        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry entry;
            byte[] buffer = new byte[bufferSize];
            // The trailing separator stops a sibling folder from passing the prefix check. For
            // example, with destination /x/docs, an entry "../docs2/a" resolves to /x/docs2/a,
            // which does not start with "/x/docs/".
            String destinationPath = destinationDir.getCanonicalPath() + File.separator;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Cancelling stops extraction but still returns true; importZip checks the token
                // again before importing.
                if (cancelSignal.isCancellationRequested()) {
                    zipIn.closeEntry();
                    break;
                }
                String name = entry.getName();
                File outFile = new File(destinationDir, name);

                // skip entries that would land outside the destination directory
                if (!outFile.getCanonicalPath().startsWith(destinationPath)) {
                    zipIn.closeEntry();
                    continue;
                }

                try (FileOutputStream out = new FileOutputStream(outFile)) {
                    int len;
                    while ((len = zipIn.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                zipIn.closeEntry();
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the Uri of the written zip, or null with errorMessage set. If cancelled, the steps
     * still pending are skipped and a partial archive is returned.
     */
    public Uri exportZip(CancellationToken cancelSignal) {
        errorMessage = "";

        OutputFile f = TalnoRaUtil.createOutputFile(
                context,
                "talnora_zip_exported_",
                ".zip",
                "application/zip");

        if (f == null) {
            errorMessage = "Can not open stream for output file";
            return null;
        }

        Uri fileUri = f.getUri();
        OutputStream outputStream = f.getOutputStream();

        TalnoRaDatabase db;
        db = new TalnoRaDatabase(context);


        // Only the underlying stream is a resource here. On success the zip stream is closed
        // explicitly below; on an exception it is dropped and just this stream is closed.
        try (outputStream) {
            ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
            byte[] buffer = new byte[bufferSize];

            if (!cancelSignal.isCancellationRequested()) {
                // Each table goes in under the name of the file exportTable returns. importZip
                // looks for files named after the table with a .json suffix, so a round trip needs
                // those names to match.
                File dbFile = db.exportTable("garage_table", context);
                writeZipEntry(dbFile.getName(),
                        new FileInputStream(dbFile),
                        zipOutputStream, buffer);
            }

            if (!cancelSignal.isCancellationRequested()) {
                File dbFile = db.exportTable("car_events_table", context);
                writeZipEntry(dbFile.getName(),
                        new FileInputStream(dbFile),
                        zipOutputStream, buffer);
            }

            if (!cancelSignal.isCancellationRequested()) {
                File dbFile = db.exportTable("car_reminders_table", context);
                writeZipEntry(dbFile.getName(),
                        new FileInputStream(dbFile),
                        zipOutputStream, buffer);
            }

            if (!cancelSignal.isCancellationRequested()) {
                File dbFile = db.exportTable("notes_table", context);
                writeZipEntry(dbFile.getName(),
                        new FileInputStream(dbFile),
                        zipOutputStream, buffer);
            }

            // These names are used both as zip entry names and, via getFileUriString, to locate
            // the attached files.
            HashSet<String> filesInUse = db.getFilesInUse();

            for (String s : filesInUse) {
                if (!cancelSignal.isCancellationRequested()) {
                    String attachedFileUriString = TalnoRaUtil.getFileUriString(context, s);
                    Uri attachedFileUri = Uri.parse(attachedFileUriString);

                    ContentResolver cr = context.getContentResolver();
                    InputStream is = cr.openInputStream(attachedFileUri);
                    writeZipEntry(s, is, zipOutputStream, buffer);
                }
            }

            // Closing writes the zip's central directory. It has to happen before the Uri is
            // returned, or the archive would be unreadable.
            zipOutputStream.close();
            // Runs only after the archive was written successfully, using the same in-use set that
            // was exported.
            TalnoRaUtil.deleteUnusedFiles(filesInUse, context);
            return fileUri;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            if (errorMessage == null) {
                errorMessage = "";
            }
        }
        return null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns true on success or cancellation, and false with errorMessage set when the directory,
     * unzip or import fails. Steps run in order: extract, import tables, then delete unused files.
     */
    public boolean importZip(Uri importUri, CancellationToken cancelSignal) {
        errorMessage = "";
        try {
            File dir = TalnoRaUtil.ensureDocumentsDir(context);
            if (dir == null) {
                errorMessage = "Can not open storage dir";
                return false;
            }

            if (!unzipToDirectory(context, importUri, dir, cancelSignal)) {
                errorMessage = "Can not unzip files to storage dir";
                return false;
            }

            TalnoRaDatabase db = new TalnoRaDatabase(context);

            // Tables are imported in the fixed order garage, events, reminders, notes; a table
            // whose JSON file is missing is skipped.
            if (!cancelSignal.isCancellationRequested()) {
                File file = new File(dir, "garage_table.json");
                if (file.exists()) {
                    db.importTableFromJson("garage_table", new FileInputStream(file));
                }
                file = new File(dir, "car_events_table.json");
                if (file.exists()) {
                    db.importTableFromJson("car_events_table", new FileInputStream(file));
                }
                file = new File(dir, "car_reminders_table.json");
                if (file.exists()) {
                    db.importTableFromJson("car_reminders_table", new FileInputStream(file));
                }
                file = new File(dir, "notes_table.json");
                if (file.exists()) {
                    db.importTableFromJson("notes_table", new FileInputStream(file));
                }
            }


            // Runs after the import, so the in-use set reflects the imported data.
            if (!cancelSignal.isCancellationRequested()) {
                HashSet<String> filesInUse = db.getFilesInUse();
                TalnoRaUtil.deleteUnusedFiles(filesInUse, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            if (errorMessage == null) {
                errorMessage = "";
            }
            return false;
        }

        return true;
    }
}
