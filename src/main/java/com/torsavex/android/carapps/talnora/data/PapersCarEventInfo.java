/*
 * Adds no fields or behaviour to BasicCarEventInfo, so its formatters, equality and parcel layout
 * are exactly the parent's. Its own CREATOR is what makes an unparceled object come back as this
 * type. Because equals is inherited and checks only for BasicCarEventInfo, an instance of this
 * class and a BasicCarEventInfo with the same values compare equal.
 */
package com.torsavex.android.carapps.talnora.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PapersCarEventInfo extends BasicCarEventInfo implements Parcelable {

    public PapersCarEventInfo(long dbId, long carId, long eventDate, int mileage, String label, String title, double cost,
                              String notes2, String place, String notes) {
        super(dbId, carId, eventDate, mileage, label, title, cost, notes2, place, notes);
    }


    // <editor-fold desc="Standard methods">

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is added after the parent's fields, so the Parcel constructor only needs
        // super(in).
        super.writeToParcel(dest, flags);
    }


    public PapersCarEventInfo(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PapersCarEventInfo> CREATOR = new Parcelable.Creator<PapersCarEventInfo>() {
        @Override
        public PapersCarEventInfo createFromParcel(Parcel in) {
            return new PapersCarEventInfo(in);
        }

        @Override
        public PapersCarEventInfo[] newArray(int size) {
            return new PapersCarEventInfo[size];
        }
    };

    // </editor-fold>
}
