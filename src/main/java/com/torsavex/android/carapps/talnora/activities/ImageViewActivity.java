/*
 * Displays a swipeable pager of the picture items passed in the launching intent, starting on the
 * one whose URL matches a given current URL. The toolbar delete action asks for confirmation, then
 * finishes with RESULT_OK and a remove action carrying the URL of the page on screen; the removal
 * itself is left to the caller. The share action builds an ACTION_SEND intent from a file-provider
 * URI and a MIME type, and shows the same error dialog if either cannot be resolved. Insets become
 * toolbar margins, and pages are separated by a 25 dp gap.
 */
package com.torsavex.android.carapps.talnora.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.androidplot.util.PixelUtils;
import com.torsavex.android.carapps.talnora.data.FileItem;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;

import app.talnora.adapters.ImagePagerAdapter;
import app.talnora.util.TalnoRaUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import res.DrawableIds;
import res.IdRes;
import res.LayoutIds;
import res.StringRes;

public class ImageViewActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private ViewPager2 viewPager;

    private ImagePagerAdapter imageAdapter;
    private String initialUrl;
    /**
     * Holds only the filtered pictures, so a pager position is an index into this list, not into
     * the intent's original list.
     */
    private ArrayList<FileItem> files;


    /**
     * A linear scan that returns the first index whose non-null URL equals url. If there is no
     * match, url is null or the list is empty, it returns 0. For example, with URLs [a, null, b],
     * "b" gives 2 and "c" gives 0.
     */
    public static int indexOfUrl(String url, ArrayList<FileItem> files) {
        for (int i = 0; i < files.size(); i++) {
            FileItem f = files.get(i);
            if (f.getUrl() != null && f.getUrl().equals(url))
                return i;
        }
        return 0;
    }

    protected void onCreate(Bundle savedInstanceState) {
        TalnoRaUtil.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityImageView);

        toolbar = findViewById(IdRes.imageToolbar);
        toolbar.setTitle(StringRes.imageViewTitle);

        toolbar.setNavigationOnClickListener(view -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == IdRes.actionDelete) {
                // The current page is read only when OK is pressed, so the URL sent back belongs
                // to the image shown at that moment; cancel just dismisses the dialog.
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(getString(StringRes.deleteTitle))
                        .setMessage(getString(StringRes.deleteMessage))
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            Intent data = new Intent();
                            data.setAction("com.torsavex.android.carapps.talnora.action.REMOVE_IMAGE_OR_FILE");
                            data.putExtra("com.torsavex.android.carapps.talnora.action.IMAGE_OR_FILE_URL", files.get(viewPager.getCurrentItem()).getUrl());
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                        })
                        .setIcon(DrawableIds.alertIcon);
                dialog.show();
                return true;
            } else if (item.getItemId() == IdRes.actionShare) {
                // The position is read once, so the URI and MIME type both come from the same file
                // even if the pager moves.
                int i = viewPager.getCurrentItem();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                Uri screenshotUri = TalnoRaUtil.getFileProviderUriByName(this, files.get(i).getUrl());
                // When no shareable URI can be built, an error dialog is shown and the item still
                // counts as handled.
                if (screenshotUri == null) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(StringRes.shareErrorTitle))
                            .setMessage(getString(StringRes.shareErrorMessage))
                            .setPositiveButton(android.R.string.ok, (dialogInterface, i2) -> {
                            })
                            .setIcon(DrawableIds.alertIcon);
                    dialog.show();
                    return true;
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                String mimeType = TalnoRaUtil.getMimeType(files.get(i).getUrl());
                if (mimeType != null) {
                    shareIntent.setType(mimeType);
                    // setFlags replaces any existing flags with the read grant, letting the
                    // receiving app open the content URI.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, null));
                    return true;
                } else {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                            .setTitle(getString(StringRes.shareErrorTitle))
                            .setMessage(getString(StringRes.shareErrorMessage))
                            .setPositiveButton(android.R.string.ok, (dialogInterface, i2) -> {
                            })
                            .setIcon(DrawableIds.alertIcon);
                    dialog.show();
                    return true;
                }
            }
            return false;
        });

        // Only the top, left and right insets are applied, as toolbar margins; the bottom inset is
        // ignored here.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = insets.top;
            layoutParams.leftMargin = insets.left;
            layoutParams.rightMargin = insets.right;
            view.setLayoutParams(layoutParams);

            return WindowInsetsCompat.CONSUMED;
        });

        Intent intent = getIntent();

        // only real pictures are shown, the "add" placeholder item is skipped
        files = new ArrayList<>();
        // Non-picture entries and the add placeholder are dropped, so a list of only those leaves
        // the pager empty.
        for (FileItem f : intent.<FileItem>getParcelableArrayListExtra("com.torsavex.android.carapps.talnora.action.ALL_IMAGES_OR_FILES"))
            if (f.isPicture() && !f.isAddItem())
                files.add(f);

        initialUrl = intent.getStringExtra("com.torsavex.android.carapps.talnora.action.CURRENT_IMAGE_URL");

        viewPager = findViewById(IdRes.viewPager);
        imageAdapter = new ImagePagerAdapter(this, files);

        viewPager.setAdapter(imageAdapter);
        // If the initial URL is not among the filtered pictures, indexOfUrl falls back and the
        // pager opens on the first page.
        viewPager.setCurrentItem(indexOfUrl(initialUrl, files));

        // PixelUtils is initialised with this context before dpToPix converts the 25 dp page gap
        // to pixels.
        PixelUtils.init(this);

        viewPager.setPageTransformer(new MarginPageTransformer((int) PixelUtils.dpToPix(25)));
    }

    /**
     * The home item closes the activity; every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves nothing of its own; files and the start page are rebuilt from the intent in onCreate.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
