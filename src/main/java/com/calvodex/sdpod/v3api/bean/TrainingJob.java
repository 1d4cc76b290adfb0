package com.calvodex.sdpod.v3api.bean;

/**
 * A training job of a Zia module and the number of rows it trains on.
 */
public class TrainingJob extends EntityBeanObject {

    public Long getRows() {
        return isNull("rows") ? null : optLong("rows");
    }

    public void setRows(Number rows) {
        put("rows", rows == null ? org.json.JSONObject.NULL : (Object) rows.longValue());
    }
}
