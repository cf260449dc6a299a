/*
 * Represents one file entry with a stored path or URL, an addItem flag, a picture flag and a
 * selection state. Whether the entry is a picture is decided once, from the file name, when the
 * object is built, and resolvePath turns the stored url into a URI string through TalnoRaUtil.
 * Parceling keeps url and both flags but not selection.
 */
package com.torsavex.android.carapps.talnora.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLConnection;

import app.talnora.util.TalnoRaUtil;

public class FileItem implements Parcelable {

    private final String url;
    private boolean selected;
    private boolean addItem;
    private boolean isPicture; // determines file type


    public FileItem(String url, boolean addItem) {
        this.url = url;
        selected = false;
        this.addItem = addItem;

        // Determine if this is a picture
        if (url != null) {
            // guessContentTypeFromName looks only at the name: "photo.jpg" gives "image/jpeg", so
            // isPicture is true, while an unrecognised extension gives null and so false.
            String type = URLConnection.guessContentTypeFromName(url);
            isPicture = type != null && type.startsWith("image");
        }
        else {
            // A null url counts as a picture.
            isPicture = true;
        }
    }


    public String resolvePath(Context context){
        return TalnoRaUtil.getFileUriString(context, url);
    }


    public String getUrl() {
        return url;
    }


    public boolean isAddItem() {
        return addItem;
    }


    public boolean isPicture() {
        return isPicture;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public boolean isSelected() {
        return selected;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    @Override
    public String toString() {
        return "ImageItem{" +
                "url='" + url + '\'' +
                ", selected=" + selected +
                ", addItem=" + addItem +
                ", isPicture=" + isPicture +
                '}';
    }


    /**
     * Booleans are written as single bytes in the order url, addItem, isPicture, which the Parcel
     * constructor must match; selected is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeByte((byte) (addItem ? 1 : 0));
        dest.writeByte((byte) (isPicture ? 1 : 0));
    }


    public FileItem(Parcel in) {
        url = in.readString();
        selected = false; // selection is not kept across parceling
        addItem = in.readByte() != 0;
        // isPicture is read back from the parcel, not recomputed from url.
        isPicture = in.readByte() != 0;
    }


    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
