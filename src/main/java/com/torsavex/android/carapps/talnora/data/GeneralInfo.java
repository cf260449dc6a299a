/*
 * Base record for car-related entries, with a database id, the owning car id, title, category,
 * notes and a marked flag, plus static formatters that subclasses reuse. formatQuantity and
 * formatDate turn numbers and timestamps into display text through VehicleUnits and TalnoRaUtil.
 * Alias getters return the same few fields under the names callers use. equals and hashCode
 * include marked, and subclasses extend both as well as the parcel layout.
 */
package com.torsavex.android.carapps.talnora.data;

import app.garage.VehicleUnits;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import app.talnora.util.TalnoRaUtil;

/**
 * Base record holding id, car id, title, category and notes. getLabel returns category, so
 * the subclasses' label arguments land there. marked is not parceled.
 */
public class GeneralInfo implements Parcelable {

    private final String title;
    private final String category;
    private final long carId;
    private final String notes;

    private long dbId;
    private boolean marked;


    public GeneralInfo(long dbId, long carId, String title, String category, String notes) {
        this.dbId = dbId;
        this.title = title;
        this.category = category;
        this.carId = carId;
        this.notes = notes;
        this.marked = false;
    }


    /**
     * -1 means empty. With useUnit, digits are grouped by spaces, e.g. 123456 becomes "123 456"
     * followed by a space and the unit; a non-null suffix picks the unit through getShortUnitName
     * instead of the current unit. Without useUnit the plain integer is returned, so 123456 stays
     * "123456".
     */
    public static String formatQuantity(int value, Context context, String suffix, boolean useUnit){

        if (value == -1){ // considered empty
            return "";
        }

        String result;

        if (useUnit) {
            // Fixed English symbols with a space as grouping separator keep the digits the same
            // whatever the device locale.
            DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
            unusualSymbols.setGroupingSeparator(' ');

            DecimalFormat decimalFormat = new DecimalFormat("###,###,###", unusualSymbols);

            String unit = VehicleUnits.getCurrentUnitShortName(context);
            if (suffix != null) {
                unit = VehicleUnits.getShortUnitName(context, suffix);
            }

            return decimalFormat.format(value) + " " + unit;
        }
        else {
            result = Integer.toString(value);
        }
        return result;
    }


    public static String formatDate(long date, Context context) {
        return TalnoRaUtil.formatDate(context, date);
    }


    public long getDate() {
        return carId;
    }

    public String getNotes() {
        return notes;
    }

    public long getDbId() {
        return dbId;
    }

    public String getCategory() {
        return category;
    }


    //  <editor-fold desc="Standard methods">

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Any subclass passes this instanceof check, so the shown subclasses check their own type
     * before calling here. marked is compared too, so marking an entry changes its equality.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeneralInfo)) {
            return false;
        }

        GeneralInfo generalInfo = (GeneralInfo) o;
        return dbId == generalInfo.dbId &&
                carId == generalInfo.carId &&
                marked == generalInfo.marked &&
                Objects.equals(title, generalInfo.title) &&
                Objects.equals(category, generalInfo.category) &&
                Objects.equals(notes, generalInfo.notes);
    }


    /**
     * marked is hashed, so toggling it on an element held in a HashSet or as a HashMap key makes
     * it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dbId, title, category, carId, notes, marked);
    }

    //  </editor-fold>

    public String getLabel() {
        return category;
    }


    public String getTitle() {
        return title;
    }


    // The names the callers use for these fields: title holds the service or paper key, category
    // the name and notes the custom category image.
    public long getCarId() {
        return carId;
    }

    public String getSubType() {
        return title;
    }

    public String getServiceKey() {
        return title;
    }

    public String getServiceType() {
        return title;
    }

    public String getName() {
        return category;
    }

    public String getDescription() {
        return category;
    }

    public String getCustomCategoryUrl() {
        return notes;
    }

    public String getImageUrl() {
        return notes;
    }

    public String getImagePath() {
        return notes;
    }

    /**
     * Selection here is the marked field itself, so it also affects equals and hashCode.
     */
    public boolean isSelected() {
        return marked;
    }

    public void setSelected(boolean selected) {
        marked = selected;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is dbId, carId, category, title, notes, and the Parcel constructor must match it.
        // Subclasses append their fields after these. marked is not written and comes back false.
        dest.writeLong(dbId);
        dest.writeLong(carId);
        dest.writeString(category);
        dest.writeString(title);
        dest.writeString(notes);
    }


    public boolean isMarked() {
        return marked;
    }


    public void setDbId(long dbId) {
        this.dbId = dbId;
    }


    public void setMarked(boolean marked) {
        this.marked = marked;
    }


    public GeneralInfo(Parcel in) {
        dbId = in.readLong();
        carId = in.readLong();
        category = in.readString();
        title = in.readString();
        notes = in.readString();
    }


    /**
     * Rebuilds a plain GeneralInfo; each subclass has its own CREATOR so a parceled subclass is
     * read back as that subclass.
     */
    public static final Parcelable.Creator<GeneralInfo> CREATOR = new Parcelable.Creator<GeneralInfo>() {
        @Override
        public GeneralInfo createFromParcel(Parcel in) {
            return new GeneralInfo(in);
        }

        @Override
        public GeneralInfo[] newArray(int size) {
            return new GeneralInfo[size];
        }
    };
}
