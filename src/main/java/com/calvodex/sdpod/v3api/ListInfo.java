/*
 * Parses the list_info of a list request once, in the constructor, into paging, sort, field,
 * search, filter and grouping settings, and rejects bad paging or sort values with error 4001
 * naming the key. Handlers read the parsed values and may override some through the setters. The
 * original JSON is kept, and getResponseJSON builds the list_info echoed in the response from the
 * current paging and sort values plus the search, filter and field keys copied as sent. The
 * no-argument constructor skips parsing, which leaves the defaults: 10 rows from index 1,
 * ascending, no sort field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a GET list call: paging (row_count, start_index, page), sorting (sort_field,
 * sort_order, sort_fields), fields_required, search_fields, search_criteria, filter_by, group_by,
 * get_total_count.
 */
public class ListInfo {

    private static Logger logger = Logger.getLogger(ListInfo.class.getName());

    public static final int DEFAULT_ROW_COUNT = 10;

    private JSONObject listInfo;
    private int rowCount = DEFAULT_ROW_COUNT;
    private int startIndex = 1;
    private String sortField;
    private JSONArray sortFields;
    private boolean ascending = true;
    /**
     * Lets callers tell the default ascending apart from an asked-for order; it is set by
     * sort_order in the input or by setAscending.
     */
    private boolean sortOrderGiven = false;
    private List<String> requiredFields;
    private List<SearchInput> searchInput;
    /**
     * Kept raw, as whatever JSON value was sent (object, array or text), for later interpretation.
     */
    private Object searchCriteria;
    /**
     * Never filled by parse; only setSearchRule sets it.
     */
    private Rule searchRule;
    private JSONMap filterBy;
    private List<String> groupByFields;
    private boolean getTotalCount = false;
    private String globalSearchString;
    private JSONObject allowedValuesInfo;

    /** A search_fields entry: field name and the value to match (or the sub-fields of a lookup). */
    public static class SearchInput {
        private String fieldName;
        private Object value;

        public SearchInput(String fieldName, Object value) {
            this.fieldName = fieldName;
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        /**
         * JSON null and a missing value both come back as null; any other value, including a
         * nested object, is returned as its toString text.
         */
        public String getFieldValue() {
            return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
        }

        public Object getValue() {
            return value;
        }

        /** For a lookup searched by its own fields, e.g. {"requester":{"name":"x"}}. */
        public JSONObject getRefEntitySearch() {
            // A plain text or number value gives null here, so callers can branch between a direct
            // match and a lookup search.
            return value instanceof JSONObject ? (JSONObject) value : null;
        }
    }

    /** A map that prints itself as JSON, so callers can rebuild a JSONObject from its text. */
    public static class JSONMap extends LinkedHashMap<String, Object> {
        public JSONMap(JSONObject obj) {
            // Copies the entries through toMap, so nested objects become maps and arrays become
            // lists, in the JSONObject's own key order.
            super(obj.toMap());
        }

        @Override
        public String toString() {
            // Wrapping in a new JSONObject turns the entries back into JSON text, giving e.g.
            // {"name":"Open"} rather than the map's default {name=Open}.
            return new JSONObject(this).toString();
        }
    }

    public ListInfo() {
        this.listInfo = new JSONObject();
    }

    public ListInfo(JSONObject listInfo) throws SDPAPIException {
        // A null list_info parses as empty, so every default stays.
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        parse();
    }

    private void parse() throws SDPAPIException {
        try {
            if (listInfo.has("row_count")) {
                rowCount = listInfo.getInt("row_count");
            }
            if (listInfo.has("start_index")) {
                startIndex = listInfo.getInt("start_index");
            }
            // page counts only when start_index is absent, and it uses the rowCount read just
            // above: row_count 20 with page 3 gives (3 - 1) * 20 + 1 = 41, and without row_count
            // the default 10 gives 21.
            if (listInfo.has("page") && !listInfo.has("start_index")) {
                startIndex = (listInfo.getInt("page") - 1) * rowCount + 1;
            }
        } catch (Exception e) {
            // A value that is not an integer, e.g. row_count "ten", is reported as error 4001.
            throw new SDPAPIException(4001, listInfo.has("row_count") ? "row_count" : "start_index");
        }
        // Zero rows is allowed. A negative row_count or a start_index below 1 fails, including one
        // derived from page 0 or less, e.g. page 0 with 10 rows gives -9.
        if (rowCount < 0 || startIndex < 1) {
            throw new SDPAPIException(4001, rowCount < 0 ? "row_count" : "start_index");
        }
        Object sf = listInfo.opt("sort_field");
        // An empty or non-string sort_field is ignored, which leaves no sort field.
        if (sf instanceof String && !((String) sf).isEmpty()) {
            sortField = (String) sf;
        }
        sortFields = listInfo.optJSONArray("sort_fields");
        if (listInfo.has("sort_order")) {
            String order = listInfo.optString("sort_order");
            // "A" and "D" are the short forms the product's own calls use (ProductTourUtil)
            if (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order) && !"A".equals(order) && !"D".equals(order)) {
                throw new SDPAPIException(4001, "sort_order");
            }
            // asc and desc match in any case, but the short forms match only as capital A and D;
            // any other sort_order has already thrown before ascending is set.
            ascending = "asc".equalsIgnoreCase(order) || "A".equals(order);
            sortOrderGiven = true;
        }
        JSONArray fields = listInfo.optJSONArray("fields_required");
        if (fields != null) {
            requiredFields = new ArrayList<String>();
            for (int i = 0; i < fields.length(); i++) {
                requiredFields.add(fields.getString(i));
            }
        }
        JSONObject search = listInfo.optJSONObject("search_fields");
        if (search != null) {
            searchInput = new ArrayList<SearchInput>();
            // Each key becomes one SearchInput, in the JSONObject's key order; its value may be
            // text or a nested object for a lookup.
            for (String key : search.keySet()) {
                searchInput.add(new SearchInput(key, search.get(key)));
            }
        }
        searchCriteria = listInfo.opt("search_criteria");
        JSONObject filter = listInfo.optJSONObject("filter_by");
        if (filter != null) {
            filterBy = new JSONMap(filter);
        }
        JSONArray groupBy = listInfo.optJSONArray("group_by");
        if (groupBy != null) {
            groupByFields = new ArrayList<String>();
            for (int i = 0; i < groupBy.length(); i++) {
                groupByFields.add(groupBy.getString(i));
            }
        }
        // Off unless get_total_count is true, given as a boolean or the text true.
        getTotalCount = listInfo.optBoolean("get_total_count", false);
        String gs = listInfo.optString("global_search", null);
        // An empty global_search counts as none.
        if (gs != null && !gs.isEmpty()) {
            globalSearchString = gs;
        }
        allowedValuesInfo = listInfo.optJSONObject("allowed_values_info");
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public JSONArray getSortFields() {
        return sortFields;
    }

    /** The sort given as an object, e.g. {"sort_field":..,"sort_order":..}; null when none. */
    public JSONObject getSortJSON() {
        return listInfo.optJSONObject("sort");
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
        // Any call counts as a given order, even one that sets the default ascending.
        this.sortOrderGiven = true;
    }

    public boolean isSortOrderGiven() {
        return sortOrderGiven;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setFieldsRequired(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public List<SearchInput> getSearchInput() {
        return searchInput;
    }

    public Object getSearchCriteria() {
        return searchCriteria;
    }

    public Rule getSearchRule() {
        return searchRule;
    }

    public void setSearchRule(Rule searchRule) {
        this.searchRule = searchRule;
    }

    public Map<String, Object> getFilterBy() {
        return filterBy;
    }

    public String getFilterName() {
        // Null when there is no filter_by or it has no name; a non-string name comes back as its
        // text.
        return filterBy == null || filterBy.get("name") == null ? null : filterBy.get("name").toString();
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public boolean isGetTotalCount() {
        return getTotalCount;
    }

    public String getGlobalSearchString() {
        return globalSearchString;
    }

    public JSONObject getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    public void setAllowedValuesInfo(JSONObject allowedValuesInfo) {
        this.allowedValuesInfo = allowedValuesInfo;
    }

    /** The list_info written back in a list response. */
    public JSONObject getResponseJSON(int count, boolean hasMoreRows, Long totalCount) {
        JSONObject obj = new JSONObject();
        obj.put("has_more_rows", hasMoreRows);
        obj.put("start_index", startIndex);
        // row_count here is the number of rows actually returned, not the requested one;
        // start_index echoes the parsed or overridden value.
        obj.put("row_count", count);
        // The order is written only next to a single sort field, e.g. sort_field subject with
        // descending gives sort_order desc.
        if (sortField != null) {
            obj.put("sort_field", sortField);
            obj.put("sort_order", ascending ? "asc" : "desc");
        }
        if (sortFields != null) {
            obj.put("sort_fields", sortFields);
        }
        // These keys are copied from the request JSON as sent, so values replaced through the
        // setters, such as setFieldsRequired, do not show here.
        if (listInfo.has("search_fields")) {
            obj.put("search_fields", listInfo.get("search_fields"));
        }
        if (listInfo.has("search_criteria")) {
            obj.put("search_criteria", listInfo.get("search_criteria"));
        }
        if (listInfo.has("filter_by")) {
            obj.put("filter_by", listInfo.get("filter_by"));
        }
        if (listInfo.has("fields_required")) {
            obj.put("fields_required", listInfo.get("fields_required"));
        }
        // total_count appears only when the caller passes a count.
        if (totalCount != null) {
            obj.put("total_count", totalCount);
        }
        return obj;
    }
}
