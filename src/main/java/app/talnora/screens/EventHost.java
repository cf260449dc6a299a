package app.talnora.screens;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

/**
 * The list screen that an event adapter works for: its context, the launcher of the edit screen,
 * the selection title and mode, its strings, its fragment manager and the empty state.
 */
public interface EventHost {
    Context getContext();

    Context getAppContext();

    ActivityResultLauncher<Intent> getLauncher();

    void updateSelectionTitle(int selectedCount);

    void startActionMode();

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    FragmentManager getFragmentManager();

    void updateEmptyState();
}
