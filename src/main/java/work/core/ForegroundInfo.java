/*
 * Immutable value holding a notification id, the Notification to show and a foreground service
 * type, with value-based equality over all three fields.
 */
package work.core;

import android.app.Notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ForegroundInfo {

    private final int mNotificationId;
    /**
     * Stays 0 when built through the two-argument constructor.
     */
    private final int mForegroundServiceType;
    @NonNull
    private final Notification mNotification;

    public ForegroundInfo(
            int notificationId,
            @NonNull Notification notification) {
        this(notificationId, notification, 0);
    }

    public int getForegroundServiceType() {
        return mForegroundServiceType;
    }

    @NonNull
    public Notification getNotification() {
        return mNotification;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Compares exact classes, so only another ForegroundInfo can be equal.
        if (o == null || ForegroundInfo.class != o.getClass()) return false;

        ForegroundInfo that = (ForegroundInfo) o;

        if (mNotificationId != that.mNotificationId) return false;
        if (mForegroundServiceType != that.mForegroundServiceType) return false;
        // The Notification is compared through its own equals, so equality follows that type's
        // definition.
        return mNotification.equals(that.mNotification);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order as equals. For id 5, type 0 and
        // a notification hash h, the result is 31 * (31 * 5 + 0) + h = 4805 + h, wrapping on int
        // overflow.
        int result = mNotificationId;
        result = 31 * result + mForegroundServiceType;
        result = 31 * result + mNotification.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ForegroundInfo{"
                + "mNotificationId=" + mNotificationId
                + ", mForegroundServiceType=" + mForegroundServiceType
                + ", mNotification=" + mNotification
                + '}';
    }

    /**
     * @param notificationId        The id of the notification.
     * @param notification          The {@link Notification} object.
     * @param foregroundServiceType The foreground service type.
     */
    public ForegroundInfo(
            int notificationId,
            @NonNull Notification notification,
            int foregroundServiceType) {
        // Assigns all three fields once; no validation happens here.
        mNotificationId = notificationId;
        mNotification = notification;
        mForegroundServiceType = foregroundServiceType;
    }
}
