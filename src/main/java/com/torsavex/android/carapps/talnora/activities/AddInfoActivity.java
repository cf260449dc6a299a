/*
 * Hosts a swipeable pager of editor pages that add or edit car events and reminders, and returns
 * the saved items to the caller as an activity result. onCreate reads the entry type, the
 * operation and the page ids from the launching intent, builds the adapter and opens the page of
 * the edited item. Each time the user leaves a page, that page's fragment saves into infosToSave
 * or remindersToSave, and the swipe is undone if the save fails. These lists survive recreation
 * through the saved state. Toolbar actions, back presses, activity results and permission results
 * are routed to whichever fragment is on screen.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.androidplot.util.PixelUtils;
import com.torsavex.android.carapps.talnora.data.BasicCarEventInfo;
import com.torsavex.android.carapps.talnora.data.CarReminder;
import com.google.android.material.appbar.MaterialToolbar;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;

import app.talnora.adapters.InfoPagerAdapter;
import common.EventType;
import common.IdRes;
import common.LayoutIds;
import common.MenuIds;
import common.OperationType;
import common.StringRes;
import app.talnora.model.CarInfo;
import app.talnora.model.MenuEvent;
import app.talnora.screens.EventEditorFragment;
import app.talnora.screens.FuelEventFragment;
import app.talnora.screens.ReminderEditFragment;
import app.ui.ImageAttachmentHelper;
import app.talnora.util.TalnoRaUtil;

public class AddInfoActivity extends AppCompatActivity {
	private ViewPager2 viewPager;
	private InfoPagerAdapter pagerAdapter;

	private EventType infoType;
	private OperationType operationType;
	private int currentPosition;
	/**
	 * Database ids of the pages, one per pager position. In add mode this is the single
	 * placeholder -1.
	 */
	private long[] usedDbIds;

	/**
	 * Filled by each page's save as the user swipes away from it, and by the final save. The whole
	 * list is sent back in the result.
	 */
	private ArrayList<BasicCarEventInfo> infosToSave;
	private ArrayList<CarReminder> remindersToSave;

	private MaterialToolbar toolbar;

	/**
	 * Linear search for the position of idToFind. When the id is absent it returns 0, so the pager
	 * falls back to its first page. For ids {7, 12, 30} and 12 it returns 1.
	 */
	protected int indexOfId(long[] idsToSearch, long idToFind) {
		for (int i = 0; i < idsToSearch.length; i++) {
			if (idsToSearch[i] == idToFind) {
				return i;
			}
		}
		return 0;
	}

	public MaterialToolbar getToolbar() {
		return toolbar;
	}

	public void sendInfoResult(MenuEvent resultEvent) {
		// Finds the visible page's fragment by its pager tag, "f" plus the current index. Only a
		// fragment that handles attachments receives the menu event; other fragments ignore it.
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
		if (topFragment instanceof ImageAttachmentHelper) {
			((ImageAttachmentHelper) topFragment).onMoreMenuItemSelected(this, resultEvent);
		}
	}

	public void sendInfoResultForType(CarInfo carInfo, boolean selected) {
		// Passes a car choice to the visible event or reminder editor. Fuel pages and other
		// fragments ignore it.
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
		if (topFragment instanceof EventEditorFragment) {
			((EventEditorFragment) topFragment).selectCar(carInfo, selected);
		} else if (topFragment instanceof ReminderEditFragment) {
			((ReminderEditFragment) topFragment).selectCar(carInfo, selected);
		}
	}

	/**
	 * Saves the visible page into the matching list and returns every collected item. If the
	 * fragment's save reports false, the activity stays open so the input can be corrected. The
	 * result always carries the edit operation ordinal. markDone and markDoneReminder reach the
	 * result only for reminder pages.
	 */
	public void finishWithResult(boolean markDone, CarReminder markDoneReminder) {
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
		if (topFragment instanceof EventEditorFragment) {
			if (((EventEditorFragment) topFragment).saveEventInfoToList(infosToSave)) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");
				resultIntent.putParcelableArrayListExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT_ARRAY", infosToSave);
				resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		} else if (topFragment instanceof FuelEventFragment) {
			if (((FuelEventFragment) topFragment).saveForResult(infosToSave)) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");
				resultIntent.putParcelableArrayListExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT_ARRAY", infosToSave);
				resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		} else if (topFragment instanceof ReminderEditFragment) {
			if (((ReminderEditFragment) topFragment).saveToList(remindersToSave)) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.torsavex.android.carapps.talnora.action.SEND_EVENT_INFO_RESULT");
				resultIntent.putParcelableArrayListExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT_ARRAY", remindersToSave);
				// Null when called from the back press or from the toolbar save in edit mode.
				resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.EVENT_INFO_RESULT", markDoneReminder);
				resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_OPERATION_TYPE", OperationType.EDIT_OPERATION.ordinal());
				resultIntent.putExtra("com.torsavex.android.carapps.talnora.action.EDIT_RESULT_REMINDER_MARK_AS_DONE", markDone);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
	}

	/**
	 * Lets the reminder page reread its default intervals. It has no effect on other pages.
	 */
	public void reloadIntervalDefaults() {
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
		if (topFragment instanceof ReminderEditFragment) {
			((ReminderEditFragment) topFragment).loadIntervalDefaults();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go only to event or fuel pages; reminder pages don't receive them.
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
		if (topFragment instanceof EventEditorFragment) {
			((EventEditorFragment) topFragment).handleActivityResult(requestCode, resultCode, data);
		} else if (topFragment instanceof FuelEventFragment) {
			((FuelEventFragment) topFragment).handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, so the views inflated below use it.
		TalnoRaUtil.applyTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.ACTIVITY_ADD_INFO);

		Intent flowInitialIntent = getIntent();

		// Type and operation arrive as enum ordinals. A missing extra selects the first constant,
		// and an ordinal outside the enum throws.
		infoType = EventType.values()[flowInitialIntent.getIntExtra("com.torsavex.android.carapps.talnora.action.INFO_TYPE", 0)];
		operationType = OperationType.values()[flowInitialIntent.getIntExtra("com.torsavex.android.carapps.talnora.action.EDIT_OPERATION_TYPE", 0)];

		CarReminder fromReminder = null;
		int lastKnownMileage = -1;
		BasicCarEventInfo newReminderFromEventInfo = null;
		String lastFuelType = "";

		// Defaults for add mode: a single placeholder id and the first page.
		usedDbIds = new long[]{-1};
		currentPosition = 0;
		if (infoType == EventType.REMINDERS) {
			if (operationType == OperationType.EDIT_OPERATION) {
				// Edit mode requires USED_DB_IDS and the edited reminder in the intent. The page
				// opened is the one whose id matches the reminder, or page 0 when none matches.
				usedDbIds = flowInitialIntent.getLongArrayExtra("com.torsavex.android.carapps.talnora.action.USED_DB_IDS");
				CarReminder editedReminder = flowInitialIntent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.EDIT_REMINDER");
				currentPosition = indexOfId(usedDbIds, editedReminder.getDbId());
			} else {
				// Add mode takes the mileage hint (-1 when unknown) and, optionally, an event to
				// base the new reminder on.
				lastKnownMileage = flowInitialIntent.getIntExtra("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", -1);
				newReminderFromEventInfo = flowInitialIntent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.ADD_REMINDER_FROM_INFO");
			}
		} else {
			if (operationType == OperationType.EDIT_OPERATION) {
				usedDbIds = flowInitialIntent.getLongArrayExtra("com.torsavex.android.carapps.talnora.action.USED_DB_IDS");
				BasicCarEventInfo editedEventInfo = flowInitialIntent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.EDIT_EVENT_INFO");
				currentPosition = indexOfId(usedDbIds, editedEventInfo.getDbId());
			} else {
				lastKnownMileage = flowInitialIntent.getIntExtra("com.torsavex.android.carapps.talnora.action.KNOWN_MILEAGE_FOR_TODAY", -1);
				// The reminder this new event starts from and the last fuel type are both
				// optional. The fuel type stays empty when it is absent.
				fromReminder = flowInitialIntent.hasExtra("com.torsavex.android.carapps.talnora.action.FROM_REMINDER") ? flowInitialIntent.getParcelableExtra("com.torsavex.android.carapps.talnora.action.FROM_REMINDER") : null;
				if (flowInitialIntent.hasExtra("com.torsavex.android.carapps.talnora.action.LAST_FUEL_TYPE")) {
					lastFuelType = flowInitialIntent.getStringExtra("com.torsavex.android.carapps.talnora.action.LAST_FUEL_TYPE");
				}
			}
		}
		viewPager = findViewById(IdRes.VIEW_PAGER);
		// The adapter gets every value read above. Values not set in the chosen branch keep their
		// defaults (-1, null or empty).
		pagerAdapter = new InfoPagerAdapter(this, usedDbIds, lastKnownMileage, fromReminder, infoType, operationType, newReminderFromEventInfo, lastFuelType);
		viewPager.setAdapter(pagerAdapter);

		// false jumps without animation. The page callback is registered only below, so this jump
		// is not treated as leaving page 0.
		viewPager.setCurrentItem(currentPosition, false);

		// PixelUtils needs the context to convert dp; 25 dp becomes the gap between pages.
		PixelUtils.init(this);
		viewPager.setPageTransformer(new MarginPageTransformer((int) PixelUtils.dpToPix(25)));

		// On a fresh start the lists are empty. After recreation they hold what earlier page
		// switches already saved.
		if (savedInstanceState == null) {
			infosToSave = new ArrayList<>();
			remindersToSave = new ArrayList<>();
		} else {
			infosToSave = savedInstanceState.getParcelableArrayList("com.torsavex.android.carapps.talnora.action.INFOS_TO_SAVE_LIST");
			remindersToSave = savedInstanceState.getParcelableArrayList("com.torsavex.android.carapps.talnora.action.REMINDERS_TO_SAVE_LIST");
		}

		ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
			// Starts at the page opened above, so the first swipe saves that page.
			int previousPosition = currentPosition;

			@Override
			public void onPageSelected(int position) {
				// This check also stops the re-entry caused by snapping back. Say the user swipes
				// from page 1 to page 2 with invalid input on page 1. setCurrentItem(1) fires this
				// method again with position 1, which equals previousPosition and returns here.
				if (position == previousPosition) {
					return;
				}
				// The page is only left when the previous page could be saved; otherwise it is shown again
				Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("f" + previousPosition);
				boolean isEventFragment = previousFragment instanceof EventEditorFragment;
				boolean isReminderFragment = previousFragment instanceof ReminderEditFragment;
				boolean isFuelFragment = previousFragment instanceof FuelEventFragment;
				if (isEventFragment) {
					if (!((EventEditorFragment) previousFragment).saveEventInfoToList(infosToSave)) {
						viewPager.setCurrentItem(previousPosition);
						return;
					}
				} else if (isReminderFragment) {
					if (!((ReminderEditFragment) previousFragment).saveToList(remindersToSave)) {
						viewPager.setCurrentItem(previousPosition);
						return;
					}
				} else if (isFuelFragment) {
					if (!((FuelEventFragment) previousFragment).saveForResult(infosToSave)) {
						viewPager.setCurrentItem(previousPosition);
						return;
					}
				} else {
					// A previous page that is none of the three editors, or that is not found by
					// its tag, also blocks leaving.
					viewPager.setCurrentItem(previousPosition);
					return;
				}
				// previousPosition moves only after a successful save, so a later failure snaps
				// back to the last page the user stayed on.
				viewPager.setCurrentItem(position);
				previousPosition = position;
				TalnoRaUtil.hideKeyboard(AddInfoActivity.this);
			}
		};

		viewPager.registerOnPageChangeCallback(pageChangeCallback);

		OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// In edit mode, back saves and returns the collected items, just like the save
				// item. In add mode the visible fragment runs its own save-and-close.
				if (operationType == OperationType.EDIT_OPERATION) {
					finishWithResult(false, null);
				} else {
					Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
					if (topFragment instanceof EventEditorFragment) {
						((EventEditorFragment) topFragment).onSaveClicked();
					} else if (topFragment instanceof ReminderEditFragment) {
						((ReminderEditFragment) topFragment).saveAndClose();
					} else if (topFragment instanceof FuelEventFragment) {
						((FuelEventFragment) topFragment).saveAndFinish();
					}
				}
			}
		};

		getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

		toolbar = findViewById(IdRes.TOOLBAR_ADD_INFO);
		setSupportActionBar(toolbar);
		// The navigation button closes without saving and without setting a result.
		toolbar.setNavigationOnClickListener(v -> finish());

		toolbar.setOnMenuItemClickListener(menuItem -> {
			int itemId = menuItem.getItemId();
			if (itemId == IdRes.MENU_SAVE) {
				if (operationType == OperationType.EDIT_OPERATION) {
					finishWithResult(false, null);
				} else {
					Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
					if (topFragment instanceof EventEditorFragment) {
						((EventEditorFragment) topFragment).onSaveClicked();
					} else if (topFragment instanceof ReminderEditFragment) {
						((ReminderEditFragment) topFragment).saveAndClose();
					} else if (topFragment instanceof FuelEventFragment) {
						((FuelEventFragment) topFragment).saveAndFinish();
					}
				}
			} else if (itemId == IdRes.MENU_DELETE) {
				// Only reminder pages handle delete, and onCreateOptionsMenu shows the item only
				// while a reminder is being edited.
				Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
				if (topFragment instanceof ReminderEditFragment) {
					((ReminderEditFragment) topFragment).confirmDelete();
				}
			} else {
				// Returning false leaves unknown items to other handlers.
				return false;
			}
			return true;
		});

		// The toolbar takes the top, left and right insets as margins. The pager takes the bottom,
		// so the two views do not both pad the same edge.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = insets.top;
			mlp.leftMargin = insets.left;
			mlp.rightMargin = insets.right;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		ViewCompat.setOnApplyWindowInsetsListener(viewPager, (v, windowInsets) -> {
			// Adding the IME inset lifts the pages above the keyboard. Returning CONSUMED stops
			// the insets from reaching child views.
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.leftMargin = insets.left;
			mlp.rightMargin = insets.right;
			mlp.bottomMargin = insets.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		// Reminders have no title branch of their own and get the generic edit or add title.
		if (operationType == OperationType.EDIT_OPERATION) {
			if (infoType == EventType.REPAIRS) {
				getSupportActionBar().setTitle(StringRes.TITLE_REPAIRS_EDIT);
			} else if (infoType == EventType.PAPERS) {
				getSupportActionBar().setTitle(StringRes.TITLE_PAPERS_EDIT);
			} else if (infoType == EventType.FUEL) {
				getSupportActionBar().setTitle(StringRes.TITLE_FUEL_EDIT);
			} else {
				getSupportActionBar().setTitle(StringRes.TITLE_OTHER_EDIT);
			}
		} else {
			if (infoType == EventType.REPAIRS) {
				getSupportActionBar().setTitle(StringRes.TITLE_REPAIRS_ADD);
			} else if (infoType == EventType.PAPERS) {
				getSupportActionBar().setTitle(StringRes.TITLE_PAPERS_ADD);
			} else if (infoType == EventType.FUEL) {
				getSupportActionBar().setTitle(StringRes.TITLE_FUEL_ADD);
			} else {
				getSupportActionBar().setTitle(StringRes.TITLE_DEFAULT_ADD);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.MENU_ADD_INFO, menu);
		// Delete is shown only when an existing reminder is being edited.
		if (infoType == EventType.REMINDERS && operationType == OperationType.EDIT_OPERATION) {
			toolbar.getMenu().findItem(IdRes.MENU_DELETE).setVisible(true);
		} else {
			toolbar.getMenu().findItem(IdRes.MENU_DELETE).setVisible(false);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to event or fuel pages before the default handling runs.
		Fragment topFragment = getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
		if (topFragment instanceof EventEditorFragment) {
			((EventEditorFragment) topFragment).handleAttachmentPermissionsResult(this, requestCode, permissions, grantResults);
		} else if (topFragment instanceof FuelEventFragment) {
			((FuelEventFragment) topFragment).handleAttachmentPermissionsResult(this, requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps items already saved by page switches across recreation; onCreate reads them back
		// under the same keys.
		outState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.INFOS_TO_SAVE_LIST", infosToSave);
		outState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.REMINDERS_TO_SAVE_LIST", remindersToSave);
	}
}
