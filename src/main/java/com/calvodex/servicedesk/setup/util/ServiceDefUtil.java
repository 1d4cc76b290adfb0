package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service categories (ServiceDefinition). Their additional fields are kept in the shared
 * ServiceCatalog_Fields table, so a new category needs no table of its own.
 */
public class ServiceDefUtil {

    private static Logger logger = Logger.getLogger(ServiceDefUtil.class.getName());

    private static ServiceDefUtil instance = null;

    public static synchronized ServiceDefUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDefUtil();
        }
        return instance;
    }

    /** A new category's fields go into the shared table; the category must exist. */
    public void createTableForService(Long serviceId) throws Exception {
        if (DataAccess.get("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL)).isEmpty()) {
            throw new Exception("No service category " + serviceId);
        }
        logger.log(Level.INFO, "Service category {0} keeps its fields in ServiceCatalog_Fields", serviceId);
    }

    /**
     * Deletes the categories (by id, or by their CI when basedOnCiid) that no template uses:
     * {"deleted": [...], "failed": [...]} of the ids given.
     */
    public JSONObject deleteServiceCategories(String[] ids, boolean basedOnCiid) {
        JSONArray deleted = new JSONArray();
        JSONArray failed = new JSONArray();
        for (String id : ids == null ? new String[0] : ids) {
            try {
                Long value = Long.valueOf(id.trim());
                Criteria criteria = new Criteria(Column.getColumn("ServiceDefinition", basedOnCiid ? "CIID" : "SERVICEID"), value, QueryConstants.EQUAL);
                DataObject dobj = DataAccess.get("ServiceDefinition", criteria);
                boolean used = false;
                Iterator it = dobj.getRows("ServiceDefinition");
                while (it.hasNext()) {
                    Object serviceId = ((Row) it.next()).get("SERVICEID");
                    used = used || !DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL)).isEmpty();
                }
                if (dobj.isEmpty() || used) {
                    failed.put(id);
                } else {
                    DataAccess.delete(criteria);
                    deleted.put(id);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot delete service category " + id, e);
                failed.put(id);
            }
        }
        return new JSONObject().put("deleted", deleted).put("failed", failed);
    }
}
