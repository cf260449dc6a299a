package dialogs;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's alert dialogs: Material's alert dialog builder.
 */
public class DialogBuilder extends MaterialAlertDialogBuilder {
    public DialogBuilder(Context context) {
        super(context);
    }
}
