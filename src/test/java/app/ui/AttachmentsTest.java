/*
 * Drives the repair editor and the note screen through their attach flow under Robolectric and
 * checks where the picked files end up. setUp writes three small files into the cache. attachAll
 * then opens the attach sheet twice: it answers the image picker with a two-item clip and the file
 * picker with one document, so each test starts from three attachments. Every step that posts work
 * is followed by idle(), because sheets, results and grid updates appear only once the main looper
 * has run. storedFiles reads the grid's entries back, and the tests compare those names across
 * closing, reopening, sharing and deleting.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.TalnoRaDatabase;
import app.talnora.adapters.FileAdapter;
import app.talnora.screens.AddInfoSheet;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.appbar.MaterialToolbar;
import com.torsavex.android.carapps.talnora.activities.AddInfoActivity;
import com.torsavex.android.carapps.talnora.activities.AppNoteActivity;
import com.torsavex.android.carapps.talnora.activities.ImageViewActivity;
import com.torsavex.android.carapps.talnora.data.FileItem;
import com.torsavex.android.carapps.talnora.data.GarageCar;

import common.EventType;
import common.OperationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import talnora.R;

/** Attachments of the editors and the note, the photo viewer, and the note itself. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
    /**
     * Prefix joined to the attach sheet's fragment tag and to the editor's extra keys.
     */
    private static final String A = "com.torsavex.android.carapps.talnora.action.";

    private Context context;
    private Uri front;
    private Uri back;
    private Uri invoice;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "picked");
        dir.mkdirs();
        // Each file holds its own name as text, so the three differ in content as well as in name.
        front = file(dir, "front.jpg", "front");
        back = file(dir, "back.jpg", "back");
        invoice = file(dir, "invoice.pdf", "invoice");
    }

    /**
     * Writes content into dir/name, replacing any earlier file, and returns a file-scheme Uri to
     * it, which is the form the picker answers carry here.
     */
    private static Uri file(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return Uri.fromFile(file);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks and delivered results take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tile(RecyclerView grid, int position) {
        // A RecyclerView creates no view holders until it has been measured and laid out, so
        // without these calls the lookup below returns null; the 1000 by 1000 box fits all tiles
        // used here.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the attach button, then the sheet's option (0 photo, 1 image, 2 file). */
    private static void choose(AppCompatActivity activity, View attachButton, int option) {
        attachButton.performClick();
        idle();
        // The sheet is a fragment added after the click, so it can be found only after idle() has
        // run.
        AddInfoSheet sheet = (AddInfoSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(A + "IMAGE_OR_FILE_ATTACH_BOTTOM_SHEET_TAG");
        tile(sheet.requireView().findViewById(R.id.recyclerView), option).performClick();
        idle();
    }

    private static void answer(Activity activity, Intent data) {
        // Takes the activity the screen last started for a result, the picker, and delivers
        // RESULT_OK with data as if the user had picked it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Attaches two images through the image picker and a document through the file picker. */
    private void attachAll(AppCompatActivity activity, View attachButton) {
        // Option 1 is the image picker; its answer carries two URIs in ClipData, as a multiple
        // selection does, so front and back arrive in one result.
        choose(activity, attachButton, 1);
        Intent images = new Intent();
        ClipData clip = ClipData.newRawUri(null, front);
        clip.addItem(new ClipData.Item(back));
        images.setClipData(clip);
        answer(activity, images);
        // Option 2 is the file picker, whose single answer comes as the intent's data and gives
        // the third attachment.
        choose(activity, attachButton, 2);
        answer(activity, new Intent().setData(invoice));
    }

    private ArrayList<String> storedFiles(FileAdapter adapter) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : adapter.getItems()) {
            // The grid holds an add tile with no file, so it is skipped; for every other entry the
            // stored URL must resolve to a file that exists.
            if (!item.isAddItem()) {
                assertTrue(new File(TalnoRaUtil.getFilePath(context, item.getUrl())).exists());
                names.add(item.getUrl());
            }
        }
        return names;
    }

    private ActivityController<AppNoteActivity> openNote() {
        // setup() runs create, start and resume, so a second call after a back press gives a fresh
        // note that must load whatever the first one stored.
        ActivityController<AppNoteActivity> note =
                Robolectric.buildActivity(AppNoteActivity.class, new Intent(context, AppNoteActivity.class)).setup();
        idle();
        return note;
    }

    private static FileAdapter grid(Activity activity) {
        return (FileAdapter) ((RecyclerView) activity.findViewById(R.id.IMAGE_LIST)).getAdapter();
    }

    @Test
    public void editorAttachesImagesAndDocument() {
        // The editor works on the current car, so a car is stored and made current first.
        long car = new TalnoRaDatabase(context).insertCar(
                new GarageCar(-1, null, "Blue van", -1, "", "", "", "", 0, "car", "km"));
        TalnoRaUtil.setCurrentCar(context, car);
        Intent intent = new Intent(context, AddInfoActivity.class);
        // The editor reads enum ordinals: REPAIRS selects the event type and ADD_OPERATION a new
        // record.
        intent.putExtra(A + "INFO_TYPE", EventType.REPAIRS.ordinal());
        intent.putExtra(A + "EDIT_OPERATION_TYPE", OperationType.ADD_OPERATION.ordinal());
        AddInfoActivity editor = Robolectric.buildActivity(AddInfoActivity.class, intent).setup().get();
        idle();
        // "f0" is the tag ViewPager2's fragment adapter gives its first page.
        Fragment page = editor.getSupportFragmentManager().findFragmentByTag("f0");

        // On this page the view with id saveButton is the one that opens the attach sheet.
        attachAll(editor, page.requireView().findViewById(R.id.saveButton));

        RecyclerView grid = page.requireView().findViewById(R.id.attachmentsList);
        ArrayList<String> files = storedFiles((FileAdapter) grid.getAdapter());
        // Two images and one document, kept in the order they were attached, so the last entry is
        // the pdf.
        assertEquals(3, files.size());
        assertTrue(files.get(2).endsWith(".pdf"));
    }

    @Test
    public void noteKeepsTextAndAttachmentsAfterBack() {
        AppNoteActivity note = openNote().get();
        attachAll(note, note.findViewById(R.id.SAVE_BUTTON));
        ((EditText) note.findViewById(R.id.NOTE_TEXT)).setText("Winter tyres in the cellar");
        ArrayList<String> files = storedFiles(grid(note));
        assertEquals(3, files.size());

        // The back press alone must store the text and all three attachments: the reopened note is
        // expected to show the same text and the same file names in the same order.
        note.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(note.isFinishing());

        AppNoteActivity reopened = openNote().get();
        assertEquals("Winter tyres in the cellar",
                ((EditText) reopened.findViewById(R.id.NOTE_TEXT)).getText().toString());
        assertEquals(files, storedFiles(grid(reopened)));
    }

    @Test
    public void viewerPagesImagesDeletesAndShares() {
        AppNoteActivity note = openNote().get();
        attachAll(note, note.findViewById(R.id.SAVE_BUTTON));
        ArrayList<String> files = storedFiles(grid(note));

        // Tapping the first image starts the viewer for a result, and the test builds that viewer
        // from the recorded intent.
        tile(note.findViewById(R.id.IMAGE_LIST), 0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(note).getNextStartedActivityForResult();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, request.intent).setup().get();
        idle();
        ViewPager2 pager = viewer.findViewById(R.id.viewPager);
        // Only the two images are paged; the pdf is not.
        assertEquals(2, pager.getAdapter().getItemCount());
        // Moving to page 1 without animation makes the back image the current one for share and
        // delete.
        pager.setCurrentItem(1, false);
        idle();

        MaterialToolbar toolbar = viewer.findViewById(R.id.imageToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.actionShare, 0);
        // Sharing starts a chooser, so the share intent is read from its EXTRA_INTENT. Its stream
        // must be a content URI of the app's file provider that ends in the stored name of the
        // back image.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals(context.getPackageName() + ".fileprovider", shared.getAuthority());
        assertEquals(files.get(1), shared.getLastPathSegment());

        // Delete asks for confirmation, and the positive button removes the image and finishes the
        // viewer.
        toolbar.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(viewer.isFinishing());
        // The viewer's result code and intent are handed to the note as its activity result, which
        // updates the note's grid.
        shadowOf(note).receiveResult(request.intent, shadowOf(viewer).getResultCode(),
                shadowOf(viewer).getResultIntent());
        idle();

        // Dropping index 1 leaves front and invoice, and those two must match the grid and still
        // exist as files.
        files.remove(1);
        assertEquals(files, storedFiles(grid(note)));
    }
}
