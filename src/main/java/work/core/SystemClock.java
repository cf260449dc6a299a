/*
 * Implements Clock with the device's wall-clock time from System.currentTimeMillis.
 */
package work.core;

public class SystemClock implements Clock {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
