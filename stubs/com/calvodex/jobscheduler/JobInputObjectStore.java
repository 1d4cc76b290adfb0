// Stand-in for the outside job scheduler's object store: the in-memory objects handed to a job with its input.
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInputObjectStore {

    private Map<String, Object> objects = new HashMap<String, Object>();

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    public String toString() {
        return "JobInputObjectStore" + objects.keySet();
    }
}
