package callbacks;

import android.net.Uri;

import common.ActionType;

/** The export, import and cloud jobs that the settings screen starts. */
public interface ActionCallback {
    void startZipExport();

    void startDriveOperation(ActionType operationType);

    void startZipImport(Uri uri);

    void openZipPicker();

    void startXlsExport();
}
