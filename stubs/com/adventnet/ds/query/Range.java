// Stand-in for the outside persistence framework: the rows a query returns.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * The start index is 1-based (0 is taken as 1); a count of 0 or less means every row from the
 * start.
 */
public class Range implements Serializable {

    private int startIndex;
    private int numOfRows;

    public Range(int startIndex, int numOfRows) {
        this.startIndex = startIndex;
        this.numOfRows = numOfRows;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfRows() {
        return numOfRows;
    }

    public int getNumberOfObjects() {
        return numOfRows;
    }

    /** Rows skipped before the first one returned. */
    public int getOffset() {
        return Math.max(startIndex - 1, 0);
    }

    public String toString() {
        return "Range[" + startIndex + ", " + numOfRows + "]";
    }
}
