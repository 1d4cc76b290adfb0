/*
 * Reads custom trigger and custom menu configuration through the persistence layer and shapes it
 * for callers. getActionTriggerDO returns the joined DataObject of a module's rules unchanged,
 * while isActionTriggerEnabled only checks for an active rule. Every public menu lookup builds a
 * Criteria and passes it to the private getMenuDetails(Criteria), which runs one joined query and
 * regroups the rows into one JSON per menu. isAllowedMenu then judges one such menu JSON against a
 * request. The lazily created singleton holds no per-instance state.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom menus (MenuAction with their executors, roles and templates) and custom triggers
 * (RuleDefinition) of the request module and the modules that share them.
 */
public class RequestActionExecutionUtil
{
    private static Logger logger = Logger.getLogger(RequestActionExecutionUtil.class.getName());
    private static RequestActionExecutionUtil raUtil = null;

    // RuleDefinition.WHENTOEXEC values: the operation a trigger runs on (4-6 are the CAB actions
    // of ActionExecutionUtil).
    public static final String ADD_OPERATION = "1";
    public static final String EDIT_OPERATION = "2";
    public static final String ADD_EDIT_OPERATION = "3";
    public static final String APPROVE_OPERATION = "7";
    public static final String REJECT_OPERATION = "8";
    public static final String APPROVE_REJECT_OPERATION = "9";
    public static final String REPLY_OPERATION = "10";
    public static final String DELETE_OPERATION = "11";

    private RequestActionExecutionUtil()
    {
    }

    public static synchronized RequestActionExecutionUtil getInstance()
    {
        if (raUtil == null) {
            raUtil = new RequestActionExecutionUtil();
        }
        return raUtil;
    }

    /**
     * The custom triggers of the module with all they need to run: criteria query, actions,
     * external action commands, custom function mapping and web hooks. With a site, only the
     * triggers of that site and those for all sites.
     */
    public DataObject getActionTriggerDO(String module, Long siteId) throws Exception
    {
        // Unlike isActionTriggerEnabled, this query has no ISDEACTIVATED criterion, so deactivated
        // rules are returned too.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RuleDefinition"));
        sq.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
        sq.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
        sq.addSelectColumn(Column.getColumn("Rule_ExternalAction", "*"));
        sq.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
        sq.addSelectColumn(Column.getColumn("Rule_WebHook", "*"));
        // Left joins keep a rule even when it has no query or no action rows.
        sq.addJoin(new Join("RuleDefinition", "Rule_SelectQuery", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("RuleDefinition", "Rule_ActionsMap", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
        // These three tables hang off Rule_ActionsMap by action id, so their rows appear only for
        // rules that have action rows; RuleCFMapping links through its WFACTIONID column.
        sq.addJoin(new Join("Rule_ActionsMap", "Rule_ExternalAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Rule_ActionsMap", "RuleCFMapping", new String[]{"ACTIONID"}, new String[]{"WFACTIONID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("Rule_ActionsMap", "Rule_WebHook", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, false);
        // With a null siteId there is no site filter, and the triggers of every site are returned.
        if (siteId != null) {
            Criteria siteCrit = new Criteria(Column.getColumn("RuleDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
            siteCrit = siteCrit.or(new Criteria(Column.getColumn("RuleDefinition", "SITEID"), null, QueryConstants.EQUAL));
            // The OR is built before the AND, so with siteId 5 the filter reads MODULE = module
            // AND (SITEID = 5 OR SITEID is null).
            criteria = criteria.and(siteCrit);
        }
        sq.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sq);
    }

    // True when the module has at least one active custom trigger.
    public boolean isActionTriggerEnabled(String module)
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("RuleDefinition", "ISDEACTIVATED"), Boolean.FALSE, QueryConstants.EQUAL));
            DataObject ruleDO = DataAccessUtil.getInstance().get("RuleDefinition", criteria);
            return !ruleDO.isEmpty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to check the custom triggers of " + module, ex);
        }
        return false;
    }

    public JSONObject getAllMenuDetails() throws Exception
    {
        // A null criteria leaves the query unfiltered, so every menu of every module is listed.
        return getMenuDetails((Criteria) null);
    }

    public JSONObject getAllMenuDetailsFromServiceID(Long serviceId) throws Exception
    {
        return getMenuDetails(new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceId, QueryConstants.EQUAL));
    }

    public JSONObject getAllMenuDetailsFromServiceID(Long serviceId, Long accountId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceId, QueryConstants.EQUAL);
        // The account criterion is on the left-joined mapping table, so a menu with no account
        // mapping has a null ACCOUNTID and is left out.
        criteria = criteria.and(new Criteria(Column.getColumn("MenuActionAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        return getMenuDetails(criteria);
    }

    // One menu's details, or an empty JSON when there is no such menu.
    public JSONObject getMenuDetails(Long menuId) throws Exception
    {
        // Only the first menu of the result is returned.
        JSONArray menus = getMenuDetails(new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL)).getJSONArray("MENUS");
        return menus.length() > 0 ? menus.getJSONObject(0) : new JSONObject();
    }

    /**
     * {"MENUS": menus}: each menu's MenuAction columns, its executor (EXECUTOR, EXECUTORTYPE), its
     * HTML page (HTML_LOAD / DC_TOOLS), ROLES (id to role name) and TEMPLATES (id to name).
     */
    private JSONObject getMenuDetails(Criteria criteria) throws Exception
    {
        // One joined query loads the menus with their executors, roles, templates and account
        // mappings. The rows are then regrouped per menu from the returned DataObject in memory,
        // with no further queries.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
        sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToExecutor", "*"));
        sq.addSelectColumn(Column.getColumn("ExternalActions", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToRoles", "*"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "*"));
        sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sq.addSelectColumn(Column.getColumn("MenuActionAccountMapping", "*"));
        sq.addJoin(new Join("MenuAction", "MenuToExecutor", new String[]{"MENUID"}, new String[]{"MENUID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MenuToExecutor", "ExternalActions", new String[]{"EXECUTORID"}, new String[]{"EXECUTORID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MenuAction", "MenuToRoles", new String[]{"MENUID"}, new String[]{"MENUID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MenuToRoles", "AaaRole", new String[]{"ROLEID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MenuAction", "MenuToTemplates", new String[]{"MENUID"}, new String[]{"MENUID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MenuToTemplates", "RequestTemplate_List", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("MenuAction", "MenuActionAccountMapping", new String[]{"MENUID"}, new String[]{"MENUID"}, Join.LEFT_JOIN));
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        DataObject menuDO = DataAccessUtil.getInstance().get(sq);

        JSONArray menus = new JSONArray();
        Iterator menuRows = menuDO.getRows("MenuAction");
        while (menuRows.hasNext()) {
            Row menuRow = (Row) menuRows.next();
            Long menuId = (Long) menuRow.get("MENUID");
            JSONObject menu = new JSONObject();
            // Only non-null columns are copied, so a null column is absent from the JSON and the
            // defaults below apply.
            for (Object column : menuRow.getColumns()) {
                Object value = menuRow.get((String) column);
                if (value != null) {
                    menu.put((String) column, value);
                }
            }
            // A missing ISENABLED means enabled, and a missing FOR_TEMPLATES becomes 1, which
            // isAllowedMenu reads as every template.
            if (!menu.has("ISENABLED")) {
                menu.put("ISENABLED", true);
            }
            if (!menu.has("FOR_TEMPLATES")) {
                menu.put("FOR_TEMPLATES", 1);
            }
            Criteria menuCrit = new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, QueryConstants.EQUAL);
            Iterator executorMaps = menuDO.getRows("MenuToExecutor", menuCrit);
            while (executorMaps.hasNext()) {
                Row mapRow = (Row) executorMaps.next();
                Row executorRow = menuDO.getRow("ExternalActions", new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), mapRow.get("EXECUTORID"), QueryConstants.EQUAL));
                // A mapping whose ExternalActions row was not loaded is skipped.
                if (executorRow == null) {
                    continue;
                }
                // A menu may map several executors. HTML_LOAD and DC_TOOLS each get their own key,
                // while every other type writes EXECUTOR and EXECUTORTYPE, so the last such
                // executor iterated wins.
                String executionType = (String) executorRow.get("EXECUTIONTYPE");
                if ("HTML_LOAD".equals(executionType) || "DC_TOOLS".equals(executionType)) {
                    menu.put(executionType, executorRow.get("EXECUTOR"));
                } else {
                    menu.put("EXECUTOR", executorRow.get("EXECUTOR"));
                    menu.put("EXECUTORTYPE", executionType);
                }
            }
            JSONObject roles = new JSONObject();
            Iterator roleMaps = menuDO.getRows("MenuToRoles", new Criteria(Column.getColumn("MenuToRoles", "MENUID"), menuId, QueryConstants.EQUAL));
            while (roleMaps.hasNext()) {
                Row roleMap = (Row) roleMaps.next();
                Row roleRow = menuDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleMap.get("ROLEID"), QueryConstants.EQUAL));
                if (roleRow != null) {
                    // Keys are role ids as strings, and a mapping whose AaaRole row is missing is
                    // left out.
                    roles.put(String.valueOf(roleMap.get("ROLEID")), roleRow.get("NAME"));
                }
            }
            // ROLES and TEMPLATES are added only when non-empty, so an absent key means nothing is
            // mapped.
            if (roles.length() > 0) {
                menu.put("ROLES", roles);
            }
            JSONObject templates = new JSONObject();
            Iterator templateMaps = menuDO.getRows("MenuToTemplates", new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, QueryConstants.EQUAL));
            while (templateMaps.hasNext()) {
                Row templateMap = (Row) templateMaps.next();
                Row templateRow = menuDO.getRow("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateMap.get("TEMPLATEID"), QueryConstants.EQUAL));
                // Unlike roles, a template whose row is missing is still listed with an empty
                // name, so isAllowedMenu still matches its id.
                templates.put(String.valueOf(templateMap.get("TEMPLATEID")), templateRow == null ? "" : templateRow.get("TEMPLATENAME"));
            }
            if (templates.length() > 0) {
                menu.put("TEMPLATES", templates);
            }
            // Only a single account mapping row is read for the menu.
            Row accountRow = menuDO.getRow("MenuActionAccountMapping", new Criteria(Column.getColumn("MenuActionAccountMapping", "MENUID"), menuId, QueryConstants.EQUAL));
            if (accountRow != null) {
                menu.put("accountid", accountRow.get("ACCOUNTID"));
            }
            menus.put(menu);
        }
        JSONObject menuDetails = new JSONObject();
        menuDetails.put("MENUS", menus);
        return menuDetails;
    }

    /**
     * Whether the menu may run on the request: it must be an enabled request menu, and the
     * request's template must be one the menu is offered for.
     */
    public boolean isAllowedMenu(JSONObject menuJSON, String workOrderId) throws Exception
    {
        // A missing ISENABLED counts as enabled, which matches the default getMenuDetails fills
        // in.
        if (menuJSON == null || menuJSON.length() == 0 || !menuJSON.optBoolean("ISENABLED", true)) {
            return false;
        }
        // A missing MODULE counts as Request, and the comparison ignores case.
        String menuModule = menuJSON.optString("MODULE", "Request");
        if (!"Request".equalsIgnoreCase(menuModule)) {
            return false;
        }
        // Every menu is refused while the AutomationBundle module is not enabled.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
            return false;
        }
        Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workOrderId);
        JSONObject templates = menuJSON.optJSONObject("TEMPLATES");
        // An explicit template list overrides FOR_TEMPLATES. With TEMPLATES {"301": ...}, a
        // request on template 301 passes, one on 302 fails, and a request with no template fails.
        if (templates != null && templates.length() > 0) {
            return templateId != null && templates.has(templateId.toString());
        }
        int forTemplates = menuJSON.optInt("FOR_TEMPLATES", 1);
        boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
        // FOR_TEMPLATES 1 allows any template, 2 only non-catalog templates and 3 only catalog
        // templates; any other value refuses. For example, 2 with a catalog template gives false.
        return forTemplates == 1 || (forTemplates == 2 && !isCatalogTemplate) || (forTemplates == 3 && isCatalogTemplate);
    }
}
