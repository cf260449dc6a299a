/*
 * Two shared comparators sort spreadsheet column definitions (CTCol) by their index span: minOrder
 * ranks by start index and breaks ties through maxOrder, which ranks by end index alone.
 */
package app.ranges;

import java.util.Comparator;

import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;

public class ColumnComparators {
    // Orders columns by their first index, then by their last index.
    public static final Comparator<CTCol> minOrder = new Comparator<CTCol>() {
        @Override
        public int compare(CTCol col1, CTCol col2) {
            long min1 = col1.getMin();
            long min2 = col2.getMin();
            if(min1 < min2)
                return -1;
            else if(min1 > min2)
                return 1;
            else
                return maxOrder.compare(col1, col2);
        }
    };

    // Orders columns by their last index.
    public static final Comparator<CTCol> maxOrder = new Comparator<CTCol>() {
        @Override
        public int compare(CTCol col1, CTCol col2) {
            long max1 = col1.getMax();
            long max2 = col2.getMax();
            if(max1 < max2)
                return -1;
            else if(max1 > max2)
                return 1;
            else
                return 0;
        }
    };
}
