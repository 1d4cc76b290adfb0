package com.adventnet.servicedesk.common;

import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Orders ids and names: numbers by value, anything else by its text, ignoring case.
 */
public class CompareImpl implements Comparator {

    private static Logger logger = Logger.getLogger(CompareImpl.class.getName());

    public int compare(Object first, Object second) {
        if (first instanceof Number && second instanceof Number) {
            return Long.compare(((Number) first).longValue(), ((Number) second).longValue());
        }
        int result = String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
        return result != 0 ? result : String.valueOf(first).compareTo(String.valueOf(second));
    }
}
