package app.export;

import android.app.NotificationChannel;

/**
 * Factory that creates a NotificationChannel.<br>
 * Should only be called when SDK_INT >= 26.
 */
public final class NotificationChannelFactory {
    /**
     * NotificationChannel exists only from API 26, so callers must check SDK_INT first.
     */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
