package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list call: the rows under the entity's plural name and the list_info.
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private static Logger logger = Logger.getLogger(ListResponse.class.getName());

    private ListInfo listInfo;
    private int count;
    private boolean hasMoreRows;
    private Long totalCount;

    public ListResponse(String name) {
        super(name, false);
        this.data = new JSONObject[0];
    }

    public ListResponse(String name, JSONArray data, ListInfo listInfo, EntityMessages em, int count, boolean hasMoreRows) {
        super(name, false);
        this.data = toArray(data);
        this.listInfo = listInfo;
        this.count = count;
        this.hasMoreRows = hasMoreRows;
        addMessages(em);
    }

    /** The rows of a list are held as an array of their beans. */
    static JSONObject[] toArray(JSONArray data) {
        if (data == null) {
            return new JSONObject[0];
        }
        JSONObject[] rows = new JSONObject[data.length()];
        for (int i = 0; i < data.length(); i++) {
            rows[i] = data.optJSONObject(i);
        }
        return rows;
    }

    public ListInfo getListInfo() {
        return listInfo;
    }

    public boolean hasMoreRows() {
        return hasMoreRows;
    }

    public int getCount() {
        return count;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    /** The key of the rows when it is not the entity's plural (a list reached under a field named apart from its entity). */
    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    private String dataKey;

    @Override
    protected String getDataKey() {
        if (dataKey != null) {
            return dataKey;
        }
        Entity entity = Entity.getByName(name);
        return entity != null ? entity.getPluralName() : name;
    }

    @Override
    protected Object getStatusJSON() {
        // a list response carries its status as an array, one entry for the whole list
        JSONArray arr = new JSONArray();
        if (messages == null || messages.isEmpty()) {
            arr.put(new EntityMessages().getResponseStatus());
        } else {
            for (EntityMessages m : messages) {
                arr.put(m.getResponseStatus());
            }
        }
        return arr;
    }

    @Override
    public JSONObject getResultJSON() {
        JSONObject result = super.getResultJSON();
        if (listInfo != null) {
            result.put("list_info", listInfo.getResponseJSON(count, hasMoreRows, totalCount));
        }
        return result;
    }
}
