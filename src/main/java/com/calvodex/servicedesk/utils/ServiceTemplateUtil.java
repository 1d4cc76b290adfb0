/*
 * Reads and writes service-template data through DataAccess on each call, with no caching. It
 * covers the additional-field columns of the service category tables, approver mappings per
 * template and stage, whether cost may be shown and what cost details a template carries, and the
 * template-to-SLA associations. The only shared state is the singleton, which getInstance creates
 * after the base WOTemplateUtil instance exists. The SLA methods start from getSlaAssociationDO,
 * which reads the SC_TemplateSLAAssociation rows of one template. resetDefaultAssociation runs
 * before another association becomes default, so that getDefaultSlaAssociationId meets at most one
 * default row.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request-template util for service (catalog) templates: WOTemplateUtil's field layout plus the
 * service side: approvers, cost, SLA associations, the service categories' additional fields.
 */
public class ServiceTemplateUtil extends WOTemplateUtil {

    private static Logger logger = Logger.getLogger(ServiceTemplateUtil.class.getName());

    private static ServiceTemplateUtil instance = null;

    public static synchronized ServiceTemplateUtil getInstance() throws Exception {
        // If the base getInstance throws, instance stays null, because the assignment comes after
        // that call, and the next call tries again.
        if (instance == null) {
            // the base class sets up the utils it shares with its subclasses
            WOTemplateUtil.getInstance();
            instance = new ServiceTemplateUtil();
        }
        return instance;
    }

    /** The additional fields of the service categories (the ServiceCatalog_Fields columns). */
    public ArrayList getUDFFields(boolean serviceFields) throws Exception {
        if (!serviceFields) {
            // Without service fields, the base class's own list is returned unchanged.
            return getUDFFields();
        }
        ArrayList fields = new ArrayList();
        // Keys come in category-table order, then alias-row order; a column name found in two
        // category tables appears once, at its first position.
        fields.addAll(getAllServiceUDFFields(null).keySet());
        return fields;
    }

    /**
     * Column name to display name of the service categories' additional fields; a comma-separated
     * list given keeps only those columns.
     */
    public HashMap<String, String> getAllServiceUDFFields(String scAdditionalFieldsStr) throws Exception {
        HashMap<String, String> fields = new LinkedHashMap<String, String>();
        List<String> wanted = null;
        // A null or blank list means every column; otherwise "colA, colB" becomes the names colA
        // and colB, which are matched exactly and case-sensitively against COLUMNNAME.
        if (scAdditionalFieldsStr != null && !scAdditionalFieldsStr.trim().isEmpty()) {
            wanted = new ArrayList<String>();
            for (String name : scAdditionalFieldsStr.split(",")) {
                wanted.add(name.trim());
            }
        }
        // Runs one ColumnAliases query per category table; a repeated column keeps its first
        // position in the LinkedHashMap but takes the later table's alias.
        for (String table : ServiceCatalogUtil.getInstance().getAllServiceCategoryTables()) {
            DataObject aliasDO = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table, QueryConstants.EQUAL));
            Iterator it = aliasDO.getRows("ColumnAliases");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String column = (String) row.get("COLUMNNAME");
                if (wanted == null || wanted.contains(column)) {
                    fields.put(column, (String) row.get("ALIASNAME"));
                }
            }
        }
        return fields;
    }

    /** Cost is shown to technicians, and to a requester on their own request. */
    public boolean isUserAllowedToViewCost(Long woId) throws Exception {
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            return true;
        }
        // A requester needs a request to check against; without one, cost stays hidden.
        if (woId == null) {
            return false;
        }
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        // False when the request row is missing or the API context has no user; otherwise the
        // request's REQUESTERID must equal the caller's id.
        return !woDO.isEmpty() && userId != null && userId.equals(woDO.getFirstValue("WorkOrder", "REQUESTERID"));
    }

    /**
     * The template's cost details as its callers read them: the service cost (a Double) and its
     * description, or none when no question of the template's resources has priced options. A
     * template keeps no price of its own, so its service cost is 0 and the priced answers add to it.
     */
    public ArrayList getTemplateCostDetails(Long templateId) throws Exception {
        ArrayList costDetails = new ArrayList();
        if (templateId == null) {
            return costDetails;
        }
        Iterator it = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true).getRows("Questions");
        // The isEmpty condition stops the scan at the first priced question, so the list holds
        // either nothing or exactly two entries: 0.0 and an empty description.
        while (it.hasNext() && costDetails.isEmpty()) {
            if (ServiceCatalogUtil.getInstance().getQuestionDetails((Long) ((Row) it.next()).get("QUESTIONID")).getBoolean("isCostEnabled")) {
                costDetails.add(0D);
                costDetails.add("");
            }
        }
        return costDetails;
    }

    /** Service template id to the ids of its approvers (all stages). */
    public Map getServiceApproverDetails() throws Exception {
        Map<Long, List<Long>> approvers = new LinkedHashMap<Long, List<Long>>();
        // A null criteria reads every mapping row, across all templates and stages.
        Iterator it = DataAccess.get("ServiceApproverMapping", (Criteria) null).getRows("ServiceApproverMapping");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long templateId = (Long) row.get("SERVICETEMPLATEID");
            List<Long> list = approvers.get(templateId);
            // A template whose rows all have a null ESCALATETOID still gets a key mapped to an
            // empty list; an approver at two stages is listed twice.
            if (list == null) {
                list = new ArrayList<Long>();
                approvers.put(templateId, list);
            }
            if (row.get("ESCALATETOID") != null) {
                list.add((Long) row.get("ESCALATETOID"));
            }
        }
        return approvers;
    }

    /** The approvers of a service template at one stage. */
    public List getApproversForService(long templateId, int stage) throws Exception {
        List<Long> approvers = new ArrayList<Long>();
        // The stage is widened to long, so the criteria compares STAGEID against a Long value.
        Iterator it = DataAccess.get("ServiceApproverMapping", new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), (long) stage, QueryConstants.EQUAL))).getRows("ServiceApproverMapping");
        while (it.hasNext()) {
            Object approver = ((Row) it.next()).get("ESCALATETOID");
            if (approver != null) {
                approvers.add((Long) approver);
            }
        }
        return approvers;
    }

    /** The users who approve service requests of some template. */
    public Set<Long> getServiceApproversList(boolean activeOnly) throws Exception {
        // The LinkedHashSet drops approvers repeated across templates and stages and keeps the
        // order in which they were first seen.
        Set<Long> approvers = new LinkedHashSet<Long>();
        for (Object list : getServiceApproverDetails().values()) {
            approvers.addAll((List<Long>) list);
        }
        return approvers;
    }

    public boolean isServiceApprover(Long approver) throws Exception {
        // A null id answers false without reading the mappings; any other id reads every mapping
        // row on each call.
        return approver != null && getServiceApproversList(false).contains(approver);
    }

    /** A user becomes a service approver: an SRApproverDetails row holds their approval status. */
    public void addApproverDetails(Long userId, Double costLimit, Long costCenterId, boolean approverStatus, String description) throws Exception {
        DataObject dobj = DataAccess.get("SRApproverDetails", new Criteria(Column.getColumn("SRApproverDetails", "ID"), userId, QueryConstants.EQUAL));
        // With no row yet, a row is added with the id and status; otherwise only APPROVERSTATUS of
        // the existing row is changed.
        if (dobj.isEmpty()) {
            Row row = new Row("SRApproverDetails");
            row.set("ID", userId);
            row.set("APPROVERSTATUS", approverStatus);
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            dobj.set("SRApproverDetails", "APPROVERSTATUS", approverStatus);
            DataAccess.update(dobj);
        }
        logger.log(Level.INFO, "Approver details of {0} saved (cost limit {1}, cost center {2})", new Object[]{userId, costLimit, costCenterId});
    }

    private DataObject getSlaAssociationDO(Long templateId) throws Exception {
        return DataAccess.get("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL));
    }

    public Boolean hasSLAAssociations(Long templateId) throws Exception {
        // A null id answers false without a query.
        return templateId != null && !getSlaAssociationDO(templateId).isEmpty();
    }

    /** The SLA associations of the template, the current one marked selected. */
    public JSONArray getSlaAssociations(Long templateId, Long currentAssociationId, Long userId) throws Exception {
        JSONArray associations = new JSONArray();
        if (templateId == null) {
            return associations;
        }
        Iterator it = getSlaAssociationDO(templateId).getRows("SC_TemplateSLAAssociation");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // is_default_sla is false when the column is null; selected is true only for the row
            // whose ID equals currentAssociationId, so a null current id selects none.
            associations.put(new JSONObject().put("id", row.get("ID")).put("sla", row.get("SLA")).put("is_default_sla", Boolean.TRUE.equals(row.get("IS_DEFAULT_SLA")))
                    .put("selected", row.get("ID") != null && row.get("ID").equals(currentAssociationId)));
        }
        return associations;
    }

    /** An association can be set on a request when it exists. */
    public boolean isAllowedSLAAssociation(Long userId, Long associationId) throws Exception {
        // Only existence is checked, by association id, whatever template the association belongs
        // to.
        return associationId != null && !DataAccess.get("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), associationId, QueryConstants.EQUAL)).isEmpty();
    }

    public Long getDefaultSlaAssociationId(Long templateId) throws Exception {
        return getDefaultSlaAssociationId(templateId, false);
    }

    /** The template's default SLA association; with fallBackToFirst, its first association when none is default. */
    public Long getDefaultSlaAssociationId(Long templateId, boolean fallBackToFirst) throws Exception {
        if (templateId == null) {
            return null;
        }
        Long first = null;
        Iterator it = getSlaAssociationDO(templateId).getRows("SC_TemplateSLAAssociation");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // The first row flagged default is returned at once, and first remembers the first
            // row's ID for the fallback. Example: rows A and B, neither default, give A with
            // fallBackToFirst and null without it; if B is default, B is returned either way.
            if (Boolean.TRUE.equals(row.get("IS_DEFAULT_SLA"))) {
                return (Long) row.get("ID");
            }
            first = first == null ? (Long) row.get("ID") : first;
        }
        return fallBackToFirst ? first : null;
    }

    /** Before another association becomes the default, the template's default is cleared. */
    public void resetDefaultAssociation(Long templateId) throws Exception {
        DataObject dobj = getSlaAssociationDO(templateId);
        // With no rows nothing is written; otherwise the null criteria sets IS_DEFAULT_SLA false
        // on every association of the template before one update.
        if (!dobj.isEmpty()) {
            dobj.set("SC_TemplateSLAAssociation", "IS_DEFAULT_SLA", Boolean.FALSE, (Criteria) null);
            DataAccess.update(dobj);
        }
    }

    public List<Long> getAssociatedTemplates(Long slaId) throws Exception {
        List<Long> templates = new ArrayList<Long>();
        Iterator it = DataAccess.get("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "SLA"), slaId, QueryConstants.EQUAL)).getRows("SC_TemplateSLAAssociation");
        while (it.hasNext()) {
            Object template = ((Row) it.next()).get("TEMPLATE");
            // Values go through toString and Long.valueOf so any numeric column type becomes a
            // Long, and the contains check keeps each template once.
            if (template != null && !templates.contains(Long.valueOf(template.toString()))) {
                templates.add(Long.valueOf(template.toString()));
            }
        }
        return templates;
    }

    public Integer getAssociatedTemplatesCount(Long slaId) throws Exception {
        // Counts distinct templates, since getAssociatedTemplates already removes duplicates.
        return getAssociatedTemplates(slaId).size();
    }

    public List<Long> getAssociatedSlas(Long templateId) throws Exception {
        List<Long> slas = new ArrayList<Long>();
        Iterator it = getSlaAssociationDO(templateId).getRows("SC_TemplateSLAAssociation");
        while (it.hasNext()) {
            Object sla = ((Row) it.next()).get("SLA");
            // Uses the same duplicate removal as getAssociatedTemplates, here over the SLAs of one
            // template.
            if (sla != null && !slas.contains(Long.valueOf(sla.toString()))) {
                slas.add(Long.valueOf(sla.toString()));
            }
        }
        return slas;
    }
}
