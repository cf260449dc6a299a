/*
 * Shows one image in a zoomable view. The path argument is turned into a file URI string, and the
 * image is rotated by its EXIF orientation tag.
 */
package app.talnora.screens;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.talnora.core.IdRes;
import app.talnora.core.LayoutIds;
import app.talnora.util.TalnoRaUtil;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import androidx.exifinterface.media.ExifInterface;

public class PhotoViewerFragment extends Fragment {

    private SubsamplingScaleImageView imageView;
    private String imageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.photoViewer, container, false);
    }

    // Maps the EXIF orientation tag to a rotation in degrees
    private int getExifRotation(String imageUrl) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(imageUrl);
        } catch (Exception e) {
            return 0;
        }

        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();

        imageUrl = TalnoRaUtil.getFileUriString(requireContext(), args.getString("com.torsavex.android.carapps.talnora.action.URL_PARAMETER"));

        imageView = view.findViewById(IdRes.photoView);

        Uri fileUri = Uri.parse(imageUrl);

        imageView.setImage(ImageSource.uri(fileUri));
        // The rotation is read from the URI's path, so it only takes effect when that path names a
        // readable file.
        imageView.setOrientation(getExifRotation(fileUri.getPath()));

    }

}
