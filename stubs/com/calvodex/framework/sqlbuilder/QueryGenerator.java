// Stand-in for the outside SQL builder's query: an entity, the fields asked for and the comparisons it must meet.
package com.calvodex.framework.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

public class QueryGenerator {

    private String entity;
    private List<String> fields = new ArrayList<String>();
    private List<Compare> criteria = new ArrayList<Compare>();

    public QueryGenerator(String entity) {
        this.entity = entity;
    }

    public void addFields(String[] names) {
        for (String name : names) {
            if (name != null) {
                fields.add(name);
            }
        }
    }

    public void addCriteria(Compare compare) {
        criteria.add(compare);
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Compare> getCriteria() {
        return criteria;
    }
}
