package app.ranges;

public class RangeUtil {
    // Returns the overlap of two [min, max] ranges, or {-1, -1} when they don't overlap.
    public static long[] intersect(long[] r1, long[] r2) {
        switch (compareRanges(r1, r2)) {
            case 0:
                return new long[]{r2[0], r1[1]};
            case 1:
                return new long[]{r1[0], r2[1]};
            case 2:
                return r2;
            case 3:
                return r1;
            default:
                return new long[]{-1,-1};
        }
    }

    /*
     * 0: r1 starts before r2 and ends inside it
     * 1: r1 starts inside r2 and ends after it
     * 2: r2 lies within r1
     * 3: r1 lies within r2
     * -1: no overlap
     */
    public static int compareRanges(long[] r1, long[] r2) {
        long min1 = r1[0];
        long max1 = r1[1];
        long min2 = r2[0];
        long max2 = r2[1];

        if(min1 >= min2) {
            if(max1 <= max2)
                return 3;
            if(min1 <= max2)
                return 1;
        }
        else {
            if(max1 >= max2)
                return 2;
            if(max1 >= min2)
                return 0;
        }
        return -1;
    }
}
