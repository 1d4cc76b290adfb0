/*
 * Loads business-rule workflows for request records, reading the WorkOrder that the execution
 * bindings hold as the new entity object. The module type and the cache key both depend on whether
 * that request is a service request. The site ID is resolved through AdminOperationalUtil and used
 * in two places: as a segment of the cache key, and as the site filter on the top-level rule
 * query. Because both use the same resolved value, the cached rule list and the queried rule list
 * cover the same site.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

public class RequestBusinessRuleWorkFlowFactory extends BusinessRuleWorkFlowFactory {

    public RequestBusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    protected String getModuleType() throws Exception {
        // The cast assumes the bindings carry a WorkOrder, as every method here does.
        if (((WorkOrder) this.workFlowExecutionIO.bindings.getNewEntityObject()).getIsServiceRequest()) {
            return "service_request";
        } else {
            return "incident_request";
        }
    }

    @Override
    protected String getDynamicCacheKey() throws Exception {
        WorkOrder woBean = (WorkOrder)this.workFlowExecutionIO.bindings.getNewEntityObject();
        // With the parent suffix appended later, a service request whose site resolves to 3 yields
        // "SERVICE_3" plus the parent's key, and a request with no site yields only "INCIDENT"
        // plus that key.
        String dynamicCacheKey=woBean.getIsServiceRequest() ? "SERVICE" : "INCIDENT";
        Long siteID = woBean.getSiteID();
        if (siteID != null) {
            siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 5);
        }
        // This is checked again after resolution, so a null resolved value adds no site segment.
        if(siteID!=null) {
            dynamicCacheKey=dynamicCacheKey+"_"+siteID;
        }
        dynamicCacheKey=dynamicCacheKey+super.getDynamicCacheKey();
        return dynamicCacheKey;
    }


    protected SelectQuery modifyWorkFlowRuleListSelectQuery(SelectQuery ruleSelectQuery,Boolean forSubRule,Long actionId) throws Exception {
        WorkOrder woBean = (WorkOrder) workFlowExecutionIO.bindings.getNewEntityObject();
        // Sub-rule queries come back unchanged, with no site join or site filter.
        if(forSubRule){
            return ruleSelectQuery;
        }
        Long siteID = woBean.getSiteID();
        if (siteID != null) {
            siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 5);
        }
        String[] wfGroupID = {"ID"};
        String[] ruleToSiteMappingID = {"GROUPID"};
        // Links each rule group's ID to the GROUPID column of the site mapping table.
        Join siteMapJoin = new Join("WFGroup", "WFRuleSiteToGroupMapping", wfGroupID, ruleToSiteMappingID, 2);
        ruleSelectQuery.addJoin(siteMapJoin);
        ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"));
        Criteria queryCritera = ruleSelectQuery.getCriteria();
        Criteria siteCriteria = new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"),siteID,0);
        // The site condition is ANDed onto any existing criteria, or used alone when the query has
        // none.
        queryCritera = queryCritera != null ? queryCritera.and(siteCriteria) : siteCriteria;
        ruleSelectQuery.setCriteria(queryCritera);
        return ruleSelectQuery;
    }
}
