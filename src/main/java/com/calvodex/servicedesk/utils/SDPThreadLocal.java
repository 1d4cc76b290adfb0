package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * Per-thread map of values handed between layers that do not pass them as arguments: the request
 * (under "locale") for resource bundles, reopen-prediction inputs and the like. Whoever sets it on a
 * thread removes it when the work ends.
 */
public class SDPThreadLocal {

    private static final ThreadLocal<HashMap> LOCALS = new ThreadLocal<HashMap>();

    public static HashMap get() {
        return LOCALS.get();
    }

    public static void set(HashMap locals) {
        LOCALS.set(locals);
    }

    public static void remove() {
        LOCALS.remove();
    }
}
