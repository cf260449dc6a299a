/*
 * Edits a single note made of free text and attached files, loading it from the database on a
 * first start and writing it back on save or back. Attachment handling comes from
 * ImageAttachmentHelper methods called on this activity. The button opens an AddInfoSheet, and the
 * registered launchers deliver chosen items to the grid adapter. lastUri and lastFile hold the
 * capture target until its result arrives. Both are kept in the instance state, so a result that
 * arrives after recreation can still be matched.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import java.io.File;

import app.talnora.adapters.FileAdapter;
import common.IdRes;
import common.LayoutIds;
import common.StringRes;
import notes.Note;
import app.talnora.screens.AddInfoSheet;
import app.ui.ImageAttachmentHelper;
import app.data.TalnoRaDatabase;
import app.talnora.util.TalnoRaUtil;

public class AppNoteActivity extends AppCompatActivity implements ImageAttachmentHelper {
	/**
	 * Target of the last capture, set through the capture setters and handed to
	 * handleAttachmentResult when a result comes back.
	 */
	private Uri lastUri;
	private File lastFile;
	private ActivityResultLauncher<Intent> imagePickLauncher;
	private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;

	private ScrollView scrollView;
	private RecyclerView imageList;
	private FileAdapter imageAdapter;
	private Button saveButton;
	private MaterialToolbar toolbar;
	private TextInputEditText noteEditText;
	private AddInfoSheet imageHelper;

	/**
	 * Writes the text and the adapter's attachment list, as JSON, in one Note with -1L as its id.
	 * Called on the toolbar save and on back.
	 */
	private void saveNote() {
		TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(this);
		String noteText = noteEditText.getText().toString();
		String filesJson = imageAdapter.filesToJson();
		talnoRaDatabase.saveNote(new Note(-1L, noteText, filesJson));
	}

	@Override
	public void setCaptureUri(Uri uri) {
		lastUri = uri;
	}

	@Override
	public void setCaptureFile(File file) {
		lastFile = file;
	}

	@Override
	public ActivityResultLauncher<Intent> getActivityLauncher() {
		return imagePickLauncher;
	}

	@Override
	public ActivityResultLauncher<PickVisualMediaRequest> getPickerLauncher() {
		return pickerLauncher;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Hands the stored capture target and the attachment views to the helper along with the
		// result.
		handleAttachmentResult(this, lastFile, lastUri, imageAdapter, saveButton, imageList, requestCode, resultCode, resultData);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TalnoRaUtil.applyTheme(this, false);
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.ACTIVITY_APP_NOTE);

		toolbar = findViewById(IdRes.TOOLBAR_NOTE);
		toolbar.setTitle(StringRes.TITLE_NOTE);
		// Navigation closes without saving, unlike back and the save item.
		toolbar.setNavigationOnClickListener(v -> finish());
		toolbar.setOnMenuItemClickListener(menuItem -> {
			int itemId = menuItem.getItemId();
			if (itemId == IdRes.MENU_SAVE) {
				saveNote();
				finish();
			} else {
				return false;
			}
			return true;
		});

		scrollView = findViewById(IdRes.SCROLL_VIEW);

		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = insets.top;
			mlp.leftMargin = insets.left;
			mlp.rightMargin = insets.right;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, windowInsets) -> {
			// Adding the IME inset keeps the scrolling content above the keyboard. The toolbar
			// takes the top inset, so only the sides and bottom are applied here.
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.leftMargin = insets.left;
			mlp.rightMargin = insets.right;
			mlp.bottomMargin = insets.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		noteEditText = findViewById(IdRes.NOTE_TEXT);

		saveButton = findViewById(IdRes.SAVE_BUTTON);
		// The listener reads imageHelper only when clicked, so creating it two lines later is in
		// time.
		saveButton.setOnClickListener(v -> showAttachmentSheet(this, imageHelper));

		imageHelper = AddInfoSheet.newInstance();

		imageList = findViewById(IdRes.IMAGE_LIST);
		// The adapter must exist before the launchers, which receive it. savedInstanceState goes
		// along with it, matching the item list stored in onSaveInstanceState.
		imageAdapter = setupAttachmentGrid(this, savedInstanceState, saveButton, imageList, imageHelper);
		imagePickLauncher = registerRemoveLauncher(this, imageAdapter, saveButton, imageList);

		pickerLauncher = registerMultiplePicker(this, imageAdapter, saveButton, imageList);

		// The stored note is loaded only on a first start. A missing note leaves the fields empty.
		if (savedInstanceState == null) {
			TalnoRaDatabase talnoRaDatabase = new TalnoRaDatabase(this);
			Note note = talnoRaDatabase.getNote();
			if (note != null) {
				noteEditText.setText(note.getText());
				imageAdapter.loadFiles(note.getFilesJson());
			}
		} else {
			// The capture target is restored only if one was pending when the state was saved.
			if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE")) {
				lastUri = savedInstanceState.getParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE");
			}
			if (savedInstanceState.containsKey("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE")) {
				lastFile = new File(savedInstanceState.getString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE"));
			}
		}

		// Sets the button and list to match whatever the adapter now holds.
		updateAttachmentViews(imageAdapter, saveButton, imageList);

		OnBackPressedCallback onBackCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				saveNote();
				finish();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, onBackCallback);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		handleAttachmentPermissionsResult(this, requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_ITEM_LIST", imageAdapter.getItems());
		if (lastUri != null) {
			outState.putParcelable("com.torsavex.android.carapps.talnora.action.LAST_URI_TO_SAVE", lastUri);
		}
		if (lastFile != null) {
			outState.putString("com.torsavex.android.carapps.talnora.action.LAST_FILE_TO_SAVE", lastFile.getAbsolutePath());
		}
	}
}
