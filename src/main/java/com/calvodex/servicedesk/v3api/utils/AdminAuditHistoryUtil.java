/*
 * Writes one AdminAuditHistory row per call. populateAdminAuditHistory folds the field diffs and
 * the changed record into a JSON details text. It stores that text together with the module,
 * entity id and operation from the map, the current API user and the current time. The single
 * instance is created lazily behind a synchronized getInstance.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audit history of admin settings: who changed what setting of which module, and when
 * (AdminAuditHistory rows).
 */
public class AdminAuditHistoryUtil {

    private static Logger logger = Logger.getLogger(AdminAuditHistoryUtil.class.getName());

    private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

    private AdminAuditHistoryUtil() {
    }

    public static synchronized AdminAuditHistoryUtil getInstance() {
        if (adminAuditHistoryUtil == null) {
            adminAuditHistoryUtil = new AdminAuditHistoryUtil();
        }
        return adminAuditHistoryUtil;
    }

    /**
     * Adds one audit entry. The map carries "entityId", "module" and "operation"; the diffs (if
     * any) and the record go into its details.
     */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, EntityBeanObject entityBean, Map<String, Object> auditMap) throws Exception {
        JSONObject details = new JSONObject();
        // A null list leaves out the diff key entirely, while an empty list writes an empty array.
        if (fieldDiffs != null) {
            JSONArray diffs = new JSONArray();
            for (FieldDiff diff : fieldDiffs) {
                // String.valueOf turns a null old or new value into the text "null", so a cleared
                // field shows previous or current as "null".
                diffs.put(new JSONObject().put("field", diff.getFieldOrColName()).put("previous", String.valueOf(diff.getOldValue())).put("current", String.valueOf(diff.getNewValue())));
            }
            details.put("diff", diffs);
        }
        if (entityBean != null) {
            details.put("entity", entityBean);
        }
        DataObject auditDO = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("AdminAuditHistory");
        // A key missing from the map is written as null in its column.
        row.set("MODULE", auditMap.get("module"));
        row.set("ENTITYID", auditMap.get("entityId"));
        row.set("OPERATION", auditMap.get("operation"));
        row.set("OPERATIONOWNERID", SDPAPIUtil.getCurrentUser());
        // Epoch milliseconds taken when the row is built.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("DETAILS", details.toString());
        auditDO.addRow(row);
        // The row is added in its own DataObject. A failure here propagates to the caller before
        // the fine log line is written.
        DataAccessUtil.getInstance().add(auditDO);
        logger.fine("Admin audit entry added for " + auditMap);
    }
}
