/*
 * Lets the user pick a garage car for a home screen widget and reports the choice back to the
 * widget host. The widget id comes from the launching intent, and a car list fragment is shown.
 * finishWithWidgetUpdate redraws the widget and returns RESULT_OK with that id. With exactly one
 * car stored, onResume binds that car directly and closes without showing a choice.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torsavex.android.carapps.talnora.data.GarageCar;
import com.torsavex.android.carapps.talnora.widgets.TalnoRaWidget;
import com.google.android.material.appbar.MaterialToolbar;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;

import common.EventType;
import common.IdRes;
import common.LayoutIds;
import app.talnora.screens.GarageCarListFragment;
import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

public class TalnoRaWidgetConfigureActivity extends AppCompatActivity {
	private FrameLayout container;
	private MaterialToolbar toolbar;
	private int widgetId;

	/**
	 * Redraws the widget before returning RESULT_OK with its id, which the widget host expects in
	 * a configuration result.
	 */
	public void finishWithWidgetUpdate() {
		Context context = this;
		Intent updateIntent = new Intent();
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		TalnoRaWidget.updateWidget(context, appWidgetManager, widgetId);
		setResult(RESULT_OK, updateIntent);
		finish();
	}

	public int getWidgetId() {
		return widgetId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TalnoRaUtil.applyTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.ACTIVITY_WIDGET_CONFIGURE);

		// Stays INVALID_APPWIDGET_ID when the extras or the id are missing.
		widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// finish() does not end onCreate, so the setup below still runs before the activity
		// closes.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		toolbar = findViewById(IdRes.TOOLBAR_WIDGET);
		container = findViewById(IdRes.CONTAINER);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(v -> {
			// Cancel paths still return the widget id, with RESULT_CANCELED.
			setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
			finish();
		});

		OnBackPressedCallback onBackCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_CANCELED, resultValue);
				finish();
			}
		};

		getOnBackPressedDispatcher().addCallback(this, onBackCallback);

		// One listener sets both the toolbar margins and the container's side and bottom margins.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = insets.top;
			mlp.leftMargin = insets.left;
			mlp.rightMargin = insets.right;
			v.setLayoutParams(mlp);
			FrameLayout.MarginLayoutParams containerParams = (FrameLayout.MarginLayoutParams) container.getLayoutParams();
			containerParams.leftMargin = insets.left;
			containerParams.rightMargin = insets.right;
			containerParams.bottomMargin = insets.bottom;
			container.setLayoutParams(containerParams);
			return WindowInsetsCompat.CONSUMED;
		});

		// The list is added only on a first start. After recreation the fragment manager restores
		// it, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			MainActivity.addFragment(this, GarageCarListFragment.newInstance(EventType.GARAGE_FOR_WIDGET), "com.torsavex.android.carapps.talnora.action_GARAGE");
		}
	}

	@Override
	public void onResume() {

		// Checked on every resume. With exactly one car stored, that car is saved for this widget
		// and the activity finishes at once. With zero or several cars, the list stays for the
		// user to choose.
		TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(this);
		ArrayList<GarageCar> garageCars = talnoRaDatabase.queryGarageCars(null);
		if (garageCars.size() == 1) {
			GarageCar garageCar = garageCars.get(0);
			talnoRaDatabase.saveWidget(widgetId, garageCar.getDbId());
			finishWithWidgetUpdate();
		}
		super.onResume();
	}
}
