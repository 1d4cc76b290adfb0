/*
 * Reads and writes single keys inside a timer's section objects.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A timer; its settings are grouped in sections such as "associated_templates".
 */
public class TimerBean extends EntityBeanObject {

    public Object getSectionValue(String section, String key) {
        JSONObject sectionObj = optJSONObject(section);
        if (sectionObj == null || sectionObj.isNull(key)) {
            return null;
        }
        return sectionObj.opt(key);
    }

    public void setSectionValue(String section, String key, Object value) {
        JSONObject sectionObj = optJSONObject(section);
        if (sectionObj == null) {
            sectionObj = new JSONObject();
            // A missing or non-object section is replaced through the tracked put. Writes into an
            // existing section only change the nested object.
            put(section, sectionObj);
        }
        sectionObj.put(key, value == null ? JSONObject.NULL : value);
    }
}
