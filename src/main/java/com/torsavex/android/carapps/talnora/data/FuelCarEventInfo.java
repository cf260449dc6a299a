/*
 * Extends the dated car event with fuel-fill data: station, price per unit, volume, a full-tank
 * flag and a mutable distance value. It reuses the protected formatters of BasicCarEventInfo, so
 * -1.0 shows as empty and units follow the given Context. Equality, hashing and parceling cover
 * the parent fields plus these five, with the fuel fields appended to the parcel after the
 * parent's.
 */
package com.torsavex.android.carapps.talnora.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class FuelCarEventInfo extends BasicCarEventInfo implements Parcelable {

    private final String station;
    private final double pricePerUnit;
    private final double volume;
    private final boolean fullTank;

    private double distance;


    public FuelCarEventInfo(long dbId, long carId, long eventDate, int mileage, double cost, String station, double pricePerUnit,
                            double volume, boolean fullTank, double distance, String notes2, String place) {
        // Label and title are passed as empty strings and notes as null, so a fuel event has no
        // category, title or notes of its own.
        super(dbId, carId, eventDate, mileage, "", "", cost, notes2, place, null);
        this.station = station;
        this.pricePerUnit = pricePerUnit;
        this.volume = volume;
        this.fullTank = fullTank;
        this.distance = distance;
    }


    public double getDistance() {
        return distance;
    }


    /**
     * The stored distance value is what gets formatted: with kmpl false it is shown with
     * volume/100 distance units, with kmpl true it is first turned into 100/distance, e.g. 6.25
     * becomes 16.0.
     */
    public String formatConsumption(Context context, boolean useUnit, boolean kmpl){
        return formatConsumption(distance, context, useUnit, kmpl);
    }


    public String getStation() {
        return station;
    }


    public double getPricePerUnit() {
        return pricePerUnit;
    }


    public String formatPricePerUnit(Context context, boolean useUnit) {
        return formatRate(pricePerUnit, context, useUnit);
    }


    public double getVolume() {
        return volume;
    }

    public double getFuelQuantity() {
        return volume;
    }


    public String formatVolume(Context context, boolean useUnit) {
        return formatWithUnit(volume, context, useUnit);
    }


    public boolean isFullTank() {
        return fullTank;
    }

    /**
     * distance takes part in equals and hashCode, so changing it on an instance used as a HashMap
     * key or HashSet element makes it unfindable there.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FuelCarEventInfo)) {
            return false;
        }
        if (!super.equals(obj)){
            return false;
        }
        FuelCarEventInfo fuelCarEventInfo = (FuelCarEventInfo) obj;
        return Double.compare(fuelCarEventInfo.pricePerUnit, pricePerUnit) == 0 &&
                Double.compare(fuelCarEventInfo.volume, volume) == 0 &&
                Double.compare(fuelCarEventInfo.distance, distance) == 0 &&
                fullTank == fuelCarEventInfo.fullTank &&
                Objects.equals(station, fuelCarEventInfo.station);
    }


    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), station, pricePerUnit, volume, distance, fullTank);
    }


    /**
     * Appended after the BasicCarEventInfo fields; fullTank is written as int 1 or 0 and read back
     * as true only for 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(station);
        dest.writeDouble(pricePerUnit);
        dest.writeDouble(volume);
        dest.writeInt(fullTank ? 1 : 0);
        dest.writeDouble(distance);
    }


    public FuelCarEventInfo(Parcel in) {
        super(in);
        station = in.readString();
        pricePerUnit = in.readDouble();
        volume = in.readDouble();
        fullTank = in.readInt() == 1;
        distance = in.readDouble();
    }

    public static final Parcelable.Creator<FuelCarEventInfo> CREATOR = new Parcelable.Creator<FuelCarEventInfo>() {
        @Override
        public FuelCarEventInfo createFromParcel(Parcel in) {
            return new FuelCarEventInfo(in);
        }

        @Override
        public FuelCarEventInfo[] newArray(int size) {
            return new FuelCarEventInfo[size];
        }
    };
}
