/*
 * Stores one service interval as a type key, a mileage and a month count, and converts it to JSON
 * and Parcel form. formatIntervals joins a map of intervals into a bracketed JSON array built from
 * toJson, whose keys come from the @SerializedName annotations; GarageCar.parseIntervals reads the
 * same three keys back. A value of -1 in mileage or months stands for empty and shows as an empty
 * string in the text getters.
 */
package com.torsavex.android.carapps.talnora.data;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;

import app.garage.ServiceCatalog;
import app.model.ServiceEntry;

public class EventInterval implements Parcelable {

    @SerializedName("intervalType")
    private String type;

    @SerializedName("intervalMileage")
    private int mileage;

    @SerializedName("intervalMonths")
    private int months;


    public EventInterval(String type, int mileage, int months) {
        this.type = type;
        this.mileage = mileage;
        this.months = months;
    }


    /**
     * Formats intervals as comma-separated string in square brackets
     * @param intervals list of intervals
     * @param skipDefaults if true then intervals equal to default ones will not be included in the list
     * @return list of formatted intervals
     */
    public static String formatIntervals(HashMap<String, EventInterval> intervals, Context context,
                                         boolean skipDefaults, String vehicleType, String vehicleUnits) {

        // Keys are visited in HashMap order, so the order of entries in the output is not fixed.
        // Example: with skipDefaults true and two entries, one matching its catalogue defaults in
        // both mileage and months, the result is "[" plus the other entry's JSON plus "]"; when
        // the map is empty or every entry is skipped the result is "" rather than "[]".
        StringBuilder sb = new StringBuilder();
        Collection<String> keys = intervals.keySet();
        for (String key: keys){
            EventInterval interval = intervals.get(key);
            int changedMileage = interval.getMileage();
            int changedMonths = interval.getMonths();

            boolean count = true;
            if (skipDefaults) {
                // A key that ServiceCatalog does not know is always kept, since there are no
                // defaults to compare it with.
                ServiceEntry service = ServiceCatalog.findService(key, context);
                if (service != null) {
                    // Mileage defaults depend on vehicle units while month defaults are asked for
                    // with null units and the flag set, the same calls GarageCar.buildIntervals
                    // makes, so an interval left at its built default is recognised here.
                    int defaultMileage = service.getDefaultInterval(vehicleType, vehicleUnits, false);
                    int defaultMonths = service.getDefaultInterval(vehicleType, null, true);
                    if (defaultMonths == changedMonths && defaultMileage == changedMileage) {
                        count = false;
                    }
                }
            }

            if (count){
                if (sb.length() > 0){
                    sb.append(", ");
                }
                sb.append(interval.toJson());
            }
        }
        // Brackets are added only around a non-empty list.
        if (sb.length() > 0) {
            sb.insert(0, "[");
            sb.append("]");
        }
        return sb.toString();
    }


    public int getMonths() {
        return months;
    }


    /**
     * -1 gives "", any other value its decimal text, e.g. 12 gives "12".
     */
    public String getMonthsText() {
        if (months == -1) {
            return "";
        }
        return Integer.toString(months);
    }


    public String getMileageText() {
        if (mileage == -1) {
            return "";
        }
        return Integer.toString(mileage);
    }


    public int getMileage() {
        return mileage;
    }


    /**
     * A new Gson is made per call; output uses the keys intervalType, intervalMileage and
     * intervalMonths, e.g. {"intervalType":"x","intervalMileage":10000,"intervalMonths":12}.
     */
    public String toJson(){
        return new Gson().toJson(this);
    }


    @Override
    public String toString() {
        return "EventInterval{" +
                "intervalType='" + type + '\'' +
                ", intervalMileage='" + mileage + '\'' +
                ", intervalMonths='" + months + '\'' +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Order is type, mileage, months, and the Parcel constructor reads them back in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(mileage);
        dest.writeInt(months);
    }


    public EventInterval(Parcel in) {
        type = in.readString();
        mileage = in.readInt();
        months = in.readInt();
    }

    public static final Parcelable.Creator<EventInterval> CREATOR = new Parcelable.Creator<EventInterval>() {
        @Override
        public EventInterval createFromParcel(Parcel in) {
            return new EventInterval(in);
        }

        @Override
        public EventInterval[] newArray(int size) {
            return new EventInterval[size];
        }
    };

}
