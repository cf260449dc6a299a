package work.core;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Used to write to logs, wrapping {@link Log}.
 */
public abstract class Logger {

    /**
     * Longest part of a caller's tag that formatTag keeps. With the three-character prefix, a
     * formatted tag is at most 23 characters.
     */
    private static final int MAX_TAG_LENGTH = 20;
    /**
     * Volatile so that the read outside the lock in getInstance sees the fully published instance.
     */
    private static volatile Logger instance = null;
    private static final Object LOCK = new Object();

    /**
     * The level is not stored here. Subclasses such as LogcatLogger keep their own copy.
     */
    public Logger(int level) {
    }

    /**
     * Gets the default {@link Logger}, creating a debug-level logcat logger if none is set.
     *
     * @return The current instance of the default {@link Logger}
     */
    public static @NonNull Logger getInstance() {
        // Creates the default lazily under the lock, so concurrent first callers share one
        // instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new LogcatLogger(DEBUG);
            }
        }
        // Read after the lock is released. Once set, the instance is never replaced, so every
        // caller gets the same logger.
        return instance;
    }

    /**
     * Sets the {@link Logger} to use if none has been set yet.
     *
     * @param logger The new {@link Logger} to use
     */
    public static void setLogger(@NonNull Logger logger) {
        // Only the first logger is kept. After getInstance or an earlier call has set one, this
        // call does nothing, so it must run before any logging.
        synchronized (LOCK) {
            if (instance == null) {
                instance = logger;
            }
        }
    }

    /**
     * Prefixes a tag with "WM-" and cuts it to at most {@link #MAX_TAG_LENGTH} characters.
     *
     * @param tag A non-null {@link String} tag
     */
    public static String formatTag(@NonNull String tag) {
        int length = tag.length();
        // The capacity of 23 is the 3-character prefix plus the 20-character maximum.
        StringBuilder formattedTag = new StringBuilder(23);
        formattedTag.append("WM-");
        // A 25-character tag keeps its first 20 characters, giving 23 in all. A 5-character tag
        // gives 8.
        if (length >= MAX_TAG_LENGTH) {
            formattedTag.append(tag.substring(0, MAX_TAG_LENGTH));
        } else {
            formattedTag.append(tag);
        }
        return formattedTag.toString();
    }

    /**
     * Writes a message at the {@code verbose} level.
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public abstract void verbose(@NonNull String tag, @NonNull String message);

    /**
     * Writes a message at the {@code debug} level.
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public abstract void debug(@NonNull String tag, @NonNull String message);

    /**
     * Writes a message at the {@code debug} level including an exception.
     *
     * @param tag       Used to identify the source of a log message.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void debug(
            @NonNull String tag,
            @NonNull String message,
            @NonNull Throwable throwable);

    /**
     * Writes a message at the {@code info} level.
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public abstract void info(@NonNull String tag, @NonNull String message);

    /**
     * Writes a message at the {@code info} level including an exception.
     *
     * @param tag       Used to identify the source of a log message.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void info(
            @NonNull String tag,
            @NonNull String message,
            @NonNull Throwable throwable);

    /**
     * Writes a message at the {@code warning} level.
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public abstract void warning(@NonNull String tag, @NonNull String message);

    /**
     * Writes a message at the {@code warning} level including an exception.
     *
     * @param tag       Used to identify the source of a log message.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void warning(
            @NonNull String tag,
            @NonNull String message,
            @NonNull Throwable throwable);

    /**
     * Writes a message at the {@code error} level.
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public abstract void error(@NonNull String tag, @NonNull String message);

    /**
     * Writes a message at the {@code error} level including an exception.
     *
     * @param tag       Used to identify the source of a log message.
     * @param message   The message you would like logged.
     * @param throwable An exception to log
     */
    public abstract void error(
            @NonNull String tag,
            @NonNull String message,
            @NonNull Throwable throwable);

    /**
     * A logger that writes to logcat.
     */
    public static class LogcatLogger extends Logger {

        /**
         * Minimum android.util.Log priority that is written. Lower-priority calls are dropped.
         */
        private final int level;

        public LogcatLogger(int level) {
            super(level);
            this.level = level;
        }

        /**
         * Tags are passed to Log unchanged. Callers apply formatTag themselves if they want the
         * prefix and the length limit.
         */
        @Override
        public void verbose(@NonNull String tag, @NonNull String message) {
            // Log priorities rise from VERBOSE to ERROR, so each method writes only when the
            // configured level is at or below its own priority. A level of DEBUG drops only
            // verbose output.
            if (level <= VERBOSE) {
                Log.v(tag, message);
            }
        }

        @Override
        public void debug(@NonNull String tag, @NonNull String message) {
            if (level <= DEBUG) {
                Log.d(tag, message);
            }
        }

        @Override
        public void debug(
                @NonNull String tag,
                @NonNull String message,
                @NonNull Throwable throwable) {
            if (level <= DEBUG) {
                Log.d(tag, message, throwable);
            }
        }

        @Override
        public void info(@NonNull String tag, @NonNull String message) {
            if (level <= INFO) {
                Log.i(tag, message);
            }
        }

        @Override
        public void info(
                @NonNull String tag,
                @NonNull String message,
                @NonNull Throwable throwable) {
            if (level <= INFO) {
                Log.i(tag, message, throwable);
            }
        }

        @Override
        public void warning(@NonNull String tag, @NonNull String message) {
            if (level <= WARN) {
                Log.w(tag, message);
            }
        }

        @Override
        public void warning(
                @NonNull String tag,
                @NonNull String message,
                @NonNull Throwable throwable) {
            if (level <= WARN) {
                Log.w(tag, message, throwable);
            }
        }

        @Override
        public void error(@NonNull String tag, @NonNull String message) {
            // With a level above ERROR, such as ASSERT, even errors are not written.
            if (level <= ERROR) {
                Log.e(tag, message);
            }
        }

        @Override
        public void error(
                @NonNull String tag,
                @NonNull String message,
                @NonNull Throwable throwable) {
            if (level <= ERROR) {
                Log.e(tag, message, throwable);
            }
        }
    }
}
