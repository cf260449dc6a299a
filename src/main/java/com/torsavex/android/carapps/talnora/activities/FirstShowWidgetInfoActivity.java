/*
 * Shows a dialog-style window with no title bar and a transparent background, offering to pin the
 * widget or close. The light or dark theme is chosen from the stored "selected_theme" preference
 * before anything else happens. Either button finishes the activity.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.preference.PreferenceManager;

import app.talnora.screens.SettingsFragment;

import res.IdRes;
import res.LayoutIds;
import res.StyleIds;

public class FirstShowWidgetInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that inflated views use it;
        // a missing key falls back to "light", and any value other than "dark" gives the light
        // theme.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getString("selected_theme", "light").equals("dark")) {
            setTheme(StyleIds.themeDark);
        } else {
            setTheme(StyleIds.themeLight);
        }

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside the dialog does not dismiss it, so the two buttons are the way out.
        this.setFinishOnTouchOutside(false);

        setContentView(LayoutIds.activityFirstShowWidgetInfo);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final FirstShowWidgetInfoActivity activity = this;

        // The pin request is issued first, then the screen closes whatever the outcome.
        findViewById(IdRes.addWidgetButton).setOnClickListener(view -> {
            SettingsFragment.requestWidgetPin(activity);
            activity.finish();
        });

        findViewById(IdRes.closeButton).setOnClickListener(view -> activity.finish());
    }
}
