/*
 * Serves one page per FileItem in a ViewPager2. Each page is a new PhotoViewerFragment whose only
 * argument is that file's URL, and the page count is the list size.
 */
package app.talnora.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.torsavex.android.carapps.talnora.activities.ImageViewActivity;
import com.torsavex.android.carapps.talnora.data.FileItem;

import java.util.ArrayList;

import app.talnora.screens.PhotoViewerFragment;

public class ImagePagerAdapter extends FragmentStateAdapter {
    private ArrayList<FileItem> files;

    public ImagePagerAdapter(ImageViewActivity activity, ArrayList<FileItem> localFiles) {
        super(activity);
        files = localFiles;
    }

    @Override
    public Fragment createFragment(int position) {
        // A fresh fragment is built on each call, and the URL travels in its arguments bundle
        // under the URL_PARAMETER key.
        Fragment fragment = new PhotoViewerFragment();
        Bundle bundle = new Bundle();
        String url = files.get(position).getUrl();
        bundle.putString("com.torsavex.android.carapps.talnora.action.URL_PARAMETER", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

}
