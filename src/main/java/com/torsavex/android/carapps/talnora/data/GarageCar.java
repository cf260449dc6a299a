/*
 * Holds one car's record: id, image path, name, purchase date, plate, comment, attached files and
 * service intervals as JSON strings, vehicle type and units, list order and a selection flag. The
 * static buildIntervals and parseIntervals turn the intervals JSON into a map keyed by service
 * type, starting from each ServiceEntry's defaults and overlaying saved values, the reverse of
 * EventInterval.formatIntervals. dbId, orderNumber and selected can change after construction; the
 * other fields are fixed. Parceling covers every field except selected.
 */
package com.torsavex.android.carapps.talnora.data;

import app.garage.VehicleUnits;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ServiceEntry;

import app.talnora.util.TalnoRaUtil;

public class GarageCar implements Parcelable {

    /**
     * Mutable through setDbId; getId and getCarId both return it.
     */
    private long dbId;

    private final String imageUrl;
    private final String name;
    private final long buyDate;
    private final String vehicleType;
    private final String vehicleUnits;
    private final String plateNumber;
    private final String comment;
    private final String attachedFilesJson;
    private final String intervalsJson;
    /**
     * Also exposed as getIndex, getOrder and setOrder; selected likewise as isChecked and
     * setChecked.
     */
    private int orderNumber;
    private boolean selected;


    public GarageCar(long dbId, String imageUrl, String name, long buyDate, String plateNumber, String comment,
                     String attachedFilesJson, String intervalsJson, int orderNumber, String vehicleType, String vehicleUnits) {

        this.dbId = dbId;
        this.imageUrl = imageUrl;
        this.name = name;
        this.buyDate = buyDate;
        this.plateNumber = plateNumber;
        this.comment = comment;
        this.attachedFilesJson = attachedFilesJson;
        this.intervalsJson = intervalsJson;
        this.vehicleType = vehicleType;
        this.vehicleUnits = vehicleUnits;
        this.orderNumber = orderNumber;
        // A new car always starts unselected.
        this.selected = false;
    }


    public String getAttachedFilesJson() {
        return attachedFilesJson;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getVehicleUnits() {
        return vehicleUnits;
    }


    /**
     * Only an empty string triggers the fallback to VehicleUnits.getDefaultUnit; any non-empty
     * stored value is returned as is.
     */
    public String getVehicleUnitsOrDefault(Context context) {
        if (!vehicleUnits.isEmpty()){
            return vehicleUnits;
        }
        return VehicleUnits.getDefaultUnit(context);
    }


    public boolean isSelected() {
        return selected;
    }


    public void setDbId(long dbId) {
        this.dbId = dbId;
    }


    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public String getComment() {
        return comment;
    }


    public long getBuyDate() {
        return buyDate;
    }


    public long getDbId() {
        return dbId;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The raw imageUrl stays as stored; only this call turns it into a URI string through
     * TalnoRaUtil.
     */
    public String resolveImageUrl(Context context){
        return TalnoRaUtil.getFileUriString(context, imageUrl);
    }


    public String getImageUrl() {
        return imageUrl;
    }


    @Override
    public String toString() {
        return "GarageCar{" +
                "dbId=" + dbId +
                ", imageUrl='" + imageUrl + '\'' +
                ", name='" + name + '\'' +
                ", buyDate=" + buyDate +
                ", vehicleType='" + vehicleType + '\'' +
                ", vehicleUnits='" + vehicleUnits + '\'' +
                ", plateNumber='" + plateNumber + '\'' +
                ", comment='" + comment + '\'' +
                ", attachedFilesJson='" + attachedFilesJson + '\'' +
                ", intervalsJson='" + intervalsJson + '\'' +
                ", orderNumber=" + orderNumber +
                ", selected=" + selected +
                '}';
    }


    public String getIntervalsJson() {
        return intervalsJson;
    }


    /**
     * Order is dbId, imageUrl, name, buyDate, plateNumber, comment, attachedFilesJson,
     * intervalsJson, vehicleType, vehicleUnits, orderNumber; the Parcel constructor must read in
     * the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dbId);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeLong(buyDate);
        dest.writeString(plateNumber);
        dest.writeString(comment);
        dest.writeString(attachedFilesJson);
        dest.writeString(intervalsJson);
        dest.writeString(vehicleType);
        dest.writeString(vehicleUnits);
        dest.writeInt(orderNumber);
    }


    /**
     * selected is not in the parcel, so after reading it keeps Java's default false.
     */
    public GarageCar(Parcel in) {
        dbId = in.readLong();
        imageUrl = in.readString();
        name = in.readString();
        buyDate = in.readLong();
        plateNumber = in.readString();
        comment = in.readString();
        attachedFilesJson = in.readString();
        intervalsJson = in.readString();
        vehicleType = in.readString();
        vehicleUnits = in.readString();
        orderNumber = in.readInt();
    }


    public static final Parcelable.Creator<GarageCar> CREATOR = new Parcelable.Creator<GarageCar>() {
        @Override
        public GarageCar createFromParcel(Parcel in) {
            return new GarageCar(in);
        }

        @Override
        public GarageCar[] newArray(int size) {
            return new GarageCar[size];
        }
    };


    public String getName() {
        return name;
    }


    public int getOrderNumber() {
        return orderNumber;
    }


    public String getPlateNumber() {
        return plateNumber;
    }


    // The names the callers use for these fields.
    public long getId() {
        return dbId;
    }

    public long getCarId() {
        return dbId;
    }

    public String getNickname() {
        return name;
    }

    public long getDate() {
        return buyDate;
    }

    public String getPlate() {
        return plateNumber;
    }

    public String getLicensePlate() {
        return plateNumber;
    }

    public String getNote() {
        return comment;
    }

    public String getFiles() {
        return attachedFilesJson;
    }

    public String getIntervalsData() {
        return intervalsJson;
    }

    public String getType() {
        return vehicleType;
    }

    /**
     * Unlike the no-argument getVehicleUnits, this applies the default-unit fallback for an empty
     * value.
     */
    public String getVehicleUnits(Context context) {
        return getVehicleUnitsOrDefault(context);
    }

    /**
     * Unlike getImageUrl(), this returns the resolved URI string rather than the stored path.
     */
    public String getImageUrl(Context context) {
        return resolveImageUrl(context);
    }

    public int getIndex() {
        return orderNumber;
    }

    public int getOrder() {
        return orderNumber;
    }

    public void setOrder(int order) {
        orderNumber = order;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        selected = checked;
    }

    /**
     * Builds a map of intervals with the default values of each service and applies the saved intervals on top.
     * @param context android context
     * @param services list of supported services
     * @param jsonIntervals saved intervals
     * @return map of interval values for each type of service
     */
    public static HashMap<String, EventInterval> buildIntervals(Context context, ArrayList<ServiceEntry> services, String jsonIntervals, String vehicleType, String vehicleUnits){

        // One entry per service, keyed by getKey, so a later service with the same key replaces an
        // earlier one. Example: a service with defaults 10000 and 12 and a saved entry for that
        // key with 15000 and 6 ends up as 15000 and 6, while saved types not in services are
        // dropped.
        HashMap<String, EventInterval> intervals = new HashMap<>();

        int defaultMileage;
        int defaultTimeInterval;
        for (ServiceEntry service : services){
            // Mileage defaults take the vehicle units; month defaults are asked for with null
            // units and the flag set, matching the check in EventInterval.formatIntervals.
            defaultMileage = service.getDefaultInterval(vehicleType, vehicleUnits, false);
            defaultTimeInterval = service.getDefaultInterval(vehicleType, null, true);

            intervals.put(service.getKey(), new EventInterval(service.getKey(), defaultMileage, defaultTimeInterval));
        }

        // Apply to our intervals those that have been saved
        return parseIntervals(jsonIntervals, intervals);
    }


    /**
     * Parses intervals from text into memory.
     * @param jsonIntervals serialized intervals
     * @param intervals existing intervals to be modified. Param can be null.
     * @return HashMap that contain custom intervals
     */
    public static HashMap<String, EventInterval> parseIntervals(String jsonIntervals, HashMap<String, EventInterval> intervals){
        // without existing intervals every parsed interval is taken
        boolean acceptAll = intervals == null;
        // acceptAll is fixed before the null map is replaced, so a caller-supplied map, even an
        // empty one, filters parsed entries to its existing keys; an empty map therefore accepts
        // nothing.
        if (intervals == null){
            intervals = new HashMap<>();
        }

        try {
            // Null or empty text leaves the map unchanged.
            if (jsonIntervals != null && !jsonIntervals.isEmpty()) {
                JSONArray array = new JSONArray(jsonIntervals);
                JSONObject object;
                String intervalType;
                int intervalMileage;
                int intervalMonths;
                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);

                    // getString and getInt throw JSONException on a missing or non-numeric key;
                    // the catch below then ends the whole loop, keeping entries already put and
                    // dropping the rest.
                    intervalType = object.getString("intervalType");
                    intervalMileage = object.getInt("intervalMileage");
                    intervalMonths = object.getInt("intervalMonths");

                    // When a type appears twice in the array, the later entry overwrites the
                    // earlier one.
                    if (!acceptAll && !intervals.containsKey(intervalType)) {
                        continue;
                    }

                    intervals.put(intervalType, new EventInterval(intervalType, intervalMileage, intervalMonths));
                }
            }
        } catch (JSONException ignored) {}

        // Returns the same map object that was passed in, modified in place, or the new one when
        // null was passed.
        return intervals;
    }
}
