package com.adventnet.servicedesk;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Named details of an operation's outcome, carried by a ServiceDeskException to the caller.
 */
public class ResultObject {

    private static Logger logger = Logger.getLogger(ResultObject.class.getName());

    private HashMap attributes = new HashMap();

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public String toString() {
        return attributes.toString();
    }
}
