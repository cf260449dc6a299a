/*
 * Holds one dated car event (date, mileage, cost, a second text, a place) on top of the
 * GeneralInfo id, car, title, category and notes, and turns its numbers into display text. The
 * protected format helpers share one convention: exactly -1.0 means empty and yields "", otherwise
 * the number goes through TalnoRaUtil and, when useUnit is set, gets a unit suffix from
 * TalnoRaUtil or VehicleUnits for the given Context. Subclasses such as FuelCarEventInfo call
 * these helpers for their own fields. Parceling writes the GeneralInfo fields first and these five
 * after them.
 */
package com.torsavex.android.carapps.talnora.data;

import app.garage.VehicleUnits;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import app.talnora.util.TalnoRaUtil;

public class BasicCarEventInfo extends GeneralInfo implements Parcelable {

    private final long eventDate;
    private final int mileage;
    private final double cost;
    private final String notes2;

    private final String place;


    public BasicCarEventInfo(long dbId, long carId, long eventDate, int mileage, String label, String title, double cost,
                             String notes2, String place, String notes) {
        super(dbId, carId, title, label, notes);
        this.eventDate = eventDate;
        this.mileage = mileage;
        this.cost = cost;
        this.notes2 = notes2;
        this.place = place;
    }


    public String getPlace() {
        return place;
    }


    /**
     * With kmpl set, the input is inverted before formatting: 8 becomes 100/8 = 12.5 and the unit
     * reads distance/volume. Without kmpl the value is formatted as is with volume/100 distance. A
     * zero input returns "" in the kmpl branch, so 100 is never divided by zero.
     */
    protected String formatConsumption(double consumption, Context context, boolean useUnit, boolean kmpl){

        if (consumption == -1.0){ // considered empty
            return "";
        }

        String result;
        if (kmpl){
            if (consumption == 0){
                return "";
            }
            result = TalnoRaUtil.formatTwoDecimals(100/consumption);
            if (useUnit){
                result += " " + VehicleUnits.getCurrentUnitShortName(context) + "/"
                        + TalnoRaUtil.getVolumeUnitSymbol(context);
            }
        }
        else {
            result = TalnoRaUtil.formatTwoDecimals(consumption);
            if (useUnit){
                result += " " + TalnoRaUtil.getVolumeUnitSymbol(context) + "/100 "
                        + VehicleUnits.getCurrentUnitShortName(context);
            }
        }
        return result;
    }


    public String getNotes2() {
        return notes2;
    }


    /**
     * Two decimals plus, with useUnit, a space and the currency unit; -1.0 returns "" whatever
     * useUnit is.
     */
    protected String formatAmount(double amount, Context context, boolean useUnit){
        if (amount == -1.0){ // considered empty
            return "";
        }

        String result = TalnoRaUtil.formatTwoDecimals(amount);

        if (useUnit){
            result += " " + TalnoRaUtil.getCurrencyUnit(context);
        }
        return result;
    }


    public int getMileage() {
        return mileage;
    }


    /**
     * The int mileage goes through GeneralInfo.formatQuantity with no suffix, so -1 gives "" and,
     * with useUnit, space-grouped digits are followed by the current distance unit.
     */
    public String formatMileage(Context context, boolean useUnit){
        return formatQuantity(this.mileage, context, null, useUnit);
    }

    public long getEventDate() {
        return eventDate;
    }


    public String formatEventDate(Context context){
        return formatDate(this.eventDate, context);
    }

    public double getCost() {
        return cost;
    }


    public String formatCost(Context context, boolean useUnit){
        return formatAmount(this.cost, context, useUnit);
    }


    /**
     * Rates keep three decimals instead of two and, with useUnit, are labelled as currency per
     * volume unit.
     */
    protected String formatRate(double rate, Context context, boolean useUnit){
        if (rate == -1.0){ // considered empty
            return "";
        }

        String result = TalnoRaUtil.formatDecimals(rate, 3);

        if (useUnit){
            result += " " + TalnoRaUtil.getCurrencyUnit(context) + "/" + TalnoRaUtil.getVolumeUnitSymbol(context);
        }
        return result;
    }


    /**
     * Three decimals with only the volume unit symbol appended; FuelCarEventInfo uses it for
     * volume.
     */
    protected String formatWithUnit(double value, Context context, boolean useUnit){
        if (value == -1.0){ // considered empty
            return "";
        }

        String result = TalnoRaUtil.formatDecimals(value, 3);

        if (useUnit){
            result += " " + TalnoRaUtil.getVolumeUnitSymbol(context);
        }
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicCarEventInfo)) {
            return false;
        }
        if (!super.equals(o)){
            return false;
        }
        BasicCarEventInfo basicCarEventInfo = (BasicCarEventInfo) o;
        return eventDate == basicCarEventInfo.eventDate &&
                mileage == basicCarEventInfo.mileage &&
                Double.compare(basicCarEventInfo.cost, cost) == 0 &&
                Objects.equals(notes2, basicCarEventInfo.notes2) &&
                Objects.equals(place, basicCarEventInfo.place);
    }


    /**
     * Only this class's five fields are hashed; equals also requires them to match, so equal
     * objects still get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(eventDate, mileage, cost, notes2, place);
    }


    /**
     * Appends after the GeneralInfo fields in the order the Parcel constructor below reads them;
     * subclasses write their own fields after place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(eventDate);
        dest.writeInt(mileage);
        dest.writeDouble(cost);
        dest.writeString(notes2);
        dest.writeString(place);
    }


    public BasicCarEventInfo(Parcel in) {
        super(in);
        eventDate = in.readLong();
        mileage = in.readInt();
        cost = in.readDouble();
        notes2 = in.readString();
        place = in.readString();
    }

    /**
     * Rebuilds objects of exactly this class; each subclass declares its own CREATOR so it is read
     * back as its own type.
     */
    public static final Parcelable.Creator<BasicCarEventInfo> CREATOR = new Parcelable.Creator<BasicCarEventInfo>() {
        @Override
        public BasicCarEventInfo createFromParcel(Parcel in) {
            return new BasicCarEventInfo(in);
        }

        @Override
        public BasicCarEventInfo[] newArray(int size) {
            return new BasicCarEventInfo[size];
        }
    };
}
