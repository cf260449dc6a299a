/*
 * Holds a repair event's parts cost, labor cost and one text field on top of the shared car-event
 * data kept by BasicCarEventInfo, and carries all of it through Android Parcels. The parcel
 * constructor must read the base fields first, through super, and then partsCost, laborCost and
 * notes3 in the same order that writeToParcel writes them. equals and hashCode extend the base
 * results with the same three fields.
 */
package com.torsavex.android.carapps.talnora.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class RepairCarEventInfo extends BasicCarEventInfo implements Parcelable {
    private final String notes3;
    private final double partsCost;
    private final double laborCost;

    /**
     * comment, attachedFiles and customCategoryUrl go to the base; partsCost, laborCost and notes3 are
     * stored here, so the argument order does not follow the field layout.
     */
    public RepairCarEventInfo(long id, long carId, long eventDate, int mileage, String name, String subType, double cost, String comment, double partsCost, double laborCost, String vendorCode, String attachedFiles, String customCategoryUrl) {
        // cost goes to the base separately from partsCost and laborCost, and nothing here checks
        // that cost equals their sum: each value is stored as passed.
        super(id, carId, eventDate, mileage, name, subType, cost, comment, attachedFiles, customCategoryUrl);

        this.partsCost = partsCost;
        this.laborCost = laborCost;
        // notes3 is filled from the vendorCode argument.
        this.notes3 = vendorCode;
    }

    public double getLaborCost() {
        return laborCost;
    }

    public String formatLaborCost(Context context, boolean includeCurrency) {
        // Uses the inherited formatAmount, so labor cost goes through the same formatting call as
        // the event's other amounts.
        return formatAmount(laborCost, context, includeCurrency);
    }

    public String getNotes3() {
        return notes3;
    }

    public double getPartsCost() {
        return partsCost;
    }

    public String formatPartsCost(Context context, boolean includeCurrency) {
        return formatAmount(partsCost, context, includeCurrency);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, and super.equals then compares the shared
        // fields.
        if (!(o instanceof RepairCarEventInfo)) return false;
        if (!super.equals(o)) return false;
        RepairCarEventInfo that = (RepairCarEventInfo) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how Objects.hash hashes the boxed Doubles.
        return Double.compare(partsCost, that.partsCost) == 0 &&
                Double.compare(laborCost, that.laborCost) == 0 &&
                Objects.equals(notes3, that.notes3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), partsCost, laborCost, notes3);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first. The three reads in the Parcel constructor must follow this
        // exact order, or every value after a mismatch is misread.
        super.writeToParcel(dest, flags);
        dest.writeDouble(partsCost);
        dest.writeDouble(laborCost);
        dest.writeString(notes3);
    }

    /**
     * Android finds this static CREATOR by name when rebuilding a RepairCarEventInfo from a
     * Parcel.
     */
    public static final Creator<RepairCarEventInfo> CREATOR
            = new Creator<RepairCarEventInfo>() {
        public RepairCarEventInfo createFromParcel(Parcel in) {
            return new RepairCarEventInfo(in);
        }

        public RepairCarEventInfo[] newArray(int size) {
            return new RepairCarEventInfo[size];
        }
    };

    public RepairCarEventInfo(Parcel in) {
        // Reads the base fields first, then the three local fields in writeToParcel order.
        super(in);
        partsCost = in.readDouble();
        laborCost = in.readDouble();
        notes3 = in.readString();
    }
}
