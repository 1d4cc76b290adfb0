package com.adventnet.servicedesk.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Requests that depend on other requests: a row of RequestDependency (WORKORDERID, the request
 * that waits, DEPENDSONID, the request it waits for) per dependency. Without that table no request
 * has dependencies.
 */
public class RequestDependencyUtil {

    private static Logger logger = Logger.getLogger(RequestDependencyUtil.class.getName());

    private static final String TABLE = "RequestDependency";

    private static RequestDependencyUtil instance = null;

    public static synchronized RequestDependencyUtil getInstance() {
        if (instance == null) {
            instance = new RequestDependencyUtil();
        }
        return instance;
    }

    private boolean isTablePresent() {
        return MetaDataUtil.getTableDefinitionByName(TABLE) != null;
    }

    private static Criteria eq(String column, Object value) {
        return new Criteria(Column.getColumn(TABLE, column), value, QueryConstants.EQUAL);
    }

    // The request leaves every dependency: those it waits for and those waiting for it.
    public void deleteRequestInDependencyGroup(Long woId) throws Exception {
        if (woId == null || !isTablePresent()) {
            return;
        }
        DataAccess.delete(eq("WORKORDERID", woId).or(eq("DEPENDSONID", woId)));
    }

    // For each request: whether it still waits for a request that is not completed.
    public HashMap getDependencyReqDetails(ArrayList woIds) throws Exception {
        HashMap details = new HashMap();
        if (woIds == null) {
            return details;
        }
        for (Object woId : woIds) {
            Long id = woId instanceof Long ? (Long) woId : Long.valueOf(String.valueOf(woId));
            details.put(id, Boolean.valueOf(hasPendingDependencyRequests(id)));
        }
        return details;
    }

    // The requests the request waits for.
    public ArrayList getDependsOnRequestIds(Long woId) throws Exception {
        ArrayList ids = new ArrayList();
        if (woId == null || !isTablePresent()) {
            return ids;
        }
        Iterator rows = DataAccess.get(TABLE, eq("WORKORDERID", woId)).getRows(TABLE);
        while (rows.hasNext()) {
            Object id = ((Row) rows.next()).get("DEPENDSONID");
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    // How many requests the request waits for.
    public int getReqDependencyCnt(Long woId) throws Exception {
        return getDependsOnRequestIds(woId).size();
    }

    // Whether a request the request waits for is still pending.
    public boolean hasPendingDependencyRequests(Long woId) throws Exception {
        ArrayList dependsOn = getDependsOnRequestIds(woId);
        if (dependsOn.isEmpty()) {
            return false;
        }
        DataObject states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOn.toArray(), QueryConstants.IN));
        Iterator rows = states.getRows("WorkOrderStates");
        while (rows.hasNext()) {
            Long statusId = (Long) ((Row) rows.next()).get("STATUSID");
            if (statusId != null && Boolean.TRUE.equals(HdServiceDeskUtil.getInstance().getIsPending(statusId))) {
                return true;
            }
        }
        return false;
    }
}
