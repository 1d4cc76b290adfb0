package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The account context of the current thread under an MSP licence (key "1": the account id).
 */
public class MSPThreadLocal {

    private static Logger logger = Logger.getLogger(MSPThreadLocal.class.getName());

    private static final ThreadLocal<HashMap> LOCALS = new ThreadLocal<HashMap>() {
        protected HashMap initialValue() {
            return new HashMap();
        }
    };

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
