/*
 * Compares any objects by their text, ignoring case first.
 */
package com.adventnet.servicedesk.common;

import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Alphabetical order of the texts, ignoring case.
 */
public class AlphabeticSortImpl implements Comparator {

    private static Logger logger = Logger.getLogger(AlphabeticSortImpl.class.getName());

    public int compare(Object first, Object second) {
        int result = String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
        // Case-sensitive tie-break: "Apple" sorts before "apple", so only equal texts compare
        // equal.
        return result != 0 ? result : String.valueOf(first).compareTo(String.valueOf(second));
    }
}
