/*
 * Holds a car reminder: two date and mileage pairs, a second text and a notification timestamp, on
 * top of GeneralInfo's id, car, title, category and notes. nextMileage and notifiedAt are the only
 * fields that can change after construction, through their setters, and both take part in equals
 * and hashCode. The mileage formatters delegate to GeneralInfo.formatQuantity, so -1 displays as
 * empty. Parceling appends the six fields after GeneralInfo's in one fixed order that the Parcel
 * constructor mirrors.
 */
package com.torsavex.android.carapps.talnora.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class CarReminder extends GeneralInfo implements Parcelable {

    private final long startDate;
    private final int mileage;
    private final String title2;
    private long notifiedAt;

    private final long dueDate;
    private int nextMileage;


    public CarReminder(long dbId, long carId, String title, String label, long startDate, int mileage,
                       String title2, long notifiedAt, long dueDate, int nextMileage, String notes) {
        super(dbId, carId, title, label, notes);
        this.startDate = startDate;
        this.mileage = mileage;
        this.title2 = title2;
        this.notifiedAt = notifiedAt;
        this.dueDate = dueDate;
        this.nextMileage = nextMileage;
    }


    public long getDueDate() {
        return dueDate;
    }


    public int getNextMileage() {
        return nextMileage;
    }


    /**
     * Formats nextMileage rather than mileage; formatMileage below is the one that uses mileage.
     */
    public String formatBaseMileage(Context context, boolean useUnit){
        return formatQuantity(nextMileage, context, null, useUnit);
    }


    public String getTitle2() {
        return title2;
    }


    public long getNotifiedAt() {
        return notifiedAt;
    }


    public String formatMileage(Context context, boolean useUnit){
        return formatQuantity(this.mileage, context, null, useUnit);
    }


    public long getStartDate() {
        return startDate;
    }


    public int getMileage() {
        return mileage;
    }


    public String formatStartDate(Context context){
        return formatDate(this.startDate, context);
    }


    /**
     * nextMileage is part of equals and hashCode, so changing it on an instance held as a HashMap
     * key or HashSet element makes it unfindable there.
     */
    public void setNextMileage(int nextMileage) {
        this.nextMileage = nextMileage;
    }


    /**
     * Like setNextMileage, this changes equality and the hash code of the reminder.
     */
    public void setNotifiedAt(long notifiedAt) {
        this.notifiedAt = notifiedAt;
    }


    // The names AddReminderActivity uses: mileage and startDate are the due point, nextMileage
    // and dueDate the base point the reminder counts from.
    public int getDueMileage() { return mileage; }
    public int getBaseMileage() { return nextMileage; }
    public long getBaseDate() { return dueDate; }
    public String getComments() { return title2; }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CarReminder)) {
            return false;
        }
        if (!super.equals(o)){
            return false;
        }
        CarReminder reminder = (CarReminder) o;
        return dueDate == reminder.dueDate &&
                nextMileage == reminder.nextMileage &&
                startDate == reminder.startDate &&
                mileage == reminder.mileage &&
                notifiedAt == reminder.notifiedAt &&
                Objects.equals(title2, reminder.title2);
    }


    /**
     * Folds in super.hashCode, so the GeneralInfo fields, marked included, affect the hash as they
     * affect equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dueDate, nextMileage, startDate, mileage, title2, notifiedAt);
    }


    /**
     * Written after the GeneralInfo fields as startDate, mileage, title2, notifiedAt, dueDate,
     * nextMileage; the Parcel constructor must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeLong(startDate);
        parcel.writeInt(mileage);
        parcel.writeString(title2);
        parcel.writeLong(notifiedAt);
        parcel.writeLong(dueDate);
        parcel.writeInt(nextMileage);
    }


    public CarReminder(Parcel in) {
        super(in);
        startDate = in.readLong();
        mileage = in.readInt();
        title2 = in.readString();
        notifiedAt = in.readLong();
        dueDate = in.readLong();
        nextMileage = in.readInt();
    }

    /**
     * Rebuilds through the Parcel constructor so the object comes back as a CarReminder.
     */
    public static final Parcelable.Creator<CarReminder> CREATOR = new Parcelable.Creator<CarReminder>() {
        @Override
        public CarReminder createFromParcel(Parcel in) {
            return new CarReminder(in);
        }

        @Override
        public CarReminder[] newArray(int size) {
            return new CarReminder[size];
        }
    };
}
