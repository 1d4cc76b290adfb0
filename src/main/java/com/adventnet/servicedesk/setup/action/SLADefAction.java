/*
 * Runs the SLA admin screen as a Struts action. It adds, updates, deletes, reorders and loads
 * service level agreements. Each SLA is an SLADefinition row with five SLAEscalation rows (levels
 * one to four plus one first-response row), the EscalateToMediator and EscalateToN rows that hold
 * its recipients, and a saved select query that decides which requests it matches. The execute
 * method first puts shared page data on the request, then branches on the pressed button or the
 * mode parameter, and ends with a forward or, for deletes, a direct XML reply. Saving turns up to
 * twenty encoded criteria rows into one Criteria through getSLASelectQuery and getRuleCriteria;
 * loading walks that Criteria back into the instance Vectors through getCriteriaContents, then
 * getCriteriaDisplayValues and setRowValues refill the form rows. Because those Vectors are
 * instance fields, getCriteriaContents relies on setSLADefFormValues having replaced them just
 * before.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.servlet.util.SiteOperationUtil;
import com.adventnet.servicedesk.setup.form.SLADefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getModifiedDOForUpdate, getModifiedDOForAdd, setSLADefFormValues and createSLASelectQuery are
 * protected, so a subclass can override them. In this class the two getModified methods hand back
 * the DataObject they receive, unchanged.
 */
public class SLADefAction extends Action {

    private static Logger logger = Logger.getLogger(SLADefAction.class.getName());
    /**
     * Performs every get, add, update and delete of SLA DataObjects in this class. It is set once
     * in the constructor and shared by all the methods below.
     */
    protected ResourcesUtil rUtil = null;
    private HdServiceDeskUtil sdUtil = null;
    /**
     * Splits comma-separated form strings into Vectors (makeVector) and joins Vectors back into
     * strings (makeString, makeSeparatedString). It is used both when saving and when loading
     * criteria rows.
     */
    private StringUtil strUtil = new StringUtil();

    private AssetUtil assetUtil = null;

    /**
     * These are per-kind buckets for criteria values. getCriteriaContents fills them while it
     * walks a stored query's Criteria tree, setSLADefFormValues replaces each with a new Vector
     * before that walk, and getCriteriaDisplayValues reads them afterwards to rebuild the form
     * rows.
     */
    private Vector userVec = null;
    private Vector deptVec = null;
    private Vector assetVec = null;
    private Vector priorityVec = null;
    private Vector urgencyVec = null;
    private Vector impactVec = null;
    private Vector requestTypeVec = null;
    private Vector levelVec = null;
    private Vector supportPlanVec = null;
    private Vector accountVec = null;
    private Vector siteVec = null;
    private Vector categoryVec = null;
    private Vector subcategoryVec = null;
    private Vector itemcategoryVec = null;
    private Vector itServiceVec = null;
    private Vector queueVec = null;
    /**
     * getCriteriaContents sets this to true once any branch of the stored Criteria joins its
     * children with AND. setSLADefFormValues turns it into the andor request attribute ("on" or
     * "off"), and it is reset to false before each load.
     */
    private boolean logicalOper = false;
    private Vector vipVec = null;
    private Vector pocVec = null;
    private Vector prodVec = null;
    /**
     * Holds the comparator of the last point-of-contact criterion read. A comparator of 0 pushes
     * "true" into pocVec; any other value pushes "false".
     */
    private int pocOper = -1;
    /**
     * udfValue gathers every additional-field value in the order the walk meets them. udfName
     * lists each additional-field column name once, in the order each was first seen.
     */
    private Vector udfValue = null;
    private Vector udfName = null;
    /**
     * Maps an additional-field column name to the comparator of the first criterion seen for it.
     */
    private HashMap udfMap = new HashMap();
    /**
     * Maps each additional-field column name to a Vector of all values found for it across the
     * Criteria tree. getCriteriaDisplayValues reads it once per name in udfName.
     */
    private HashMap udfMap1 = new HashMap();
    /**
     * Holds the comparator of the most recent additional-field criterion met by
     * getCriteriaContents.
     */
    private int udfVecOper = -1;
    private StringBuffer delBuf = new StringBuffer();
    private SDResourceBundle bnd = null;

    /**
     * Caches the three singleton helpers. If any getInstance call throws, the exception escapes
     * and the action is not created.
     */
    public SLADefAction() throws Exception {
        assetUtil = AssetUtil.getInstance();
        sdUtil = HdServiceDeskUtil.getInstance();
        rUtil = ResourcesUtil.getInstance();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        new SDResourceBundle(request);
        logger.log(Level.INFO, "Inside SLADefAction ......... ");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        SLADefForm f = (SLADefForm) form;
        // The code treats each button value as non-null only when that button was part of the
        // submission. The nested null checks below choose the branch from these values, testing
        // add first, then update.
        String updateButton = f.getUpdateButton();
        String updateAndAddNew = f.getUpdateAndAddNew();
        String cancel = f.getCancel();
        String addButton = f.getAddButton();
        String addAndAddNew = f.getAddAndAddNew();
        String saveOrder = f.getSaveOrder();

        // The login name is used only in the audit texts written to the system log for update, add
        // and delete.
        String userName = HdServiceDeskUtil.getInstance().getLoginName();
        Map priorityValues = new Hashtable();
        Map levelValues = new Hashtable();
        JSONArray priorityJson = new JSONArray();
        JSONArray levelJson = new JSONArray();
        // Priority and level definitions are turned into JSON arrays and published as the priority
        // and level request attributes for the page.
        priorityValues = WorkOrderUtil.getInstance().priorityDefinition();
        levelValues = WorkOrderUtil.getInstance().levelDefinition();
        SLAUtil.getInstance().hashToJson(priorityValues, priorityJson);
        SLAUtil.getInstance().hashToJson(levelValues, levelJson);
        request.setAttribute("priority", priorityJson);
        request.setAttribute("level", levelJson);

        // The admin's saved site preference is read from personalization under a key built from
        // the user id. A missing value, "-1" or the text "null" falls back to the default site.
        // Any other value must parse as a Long, or a NumberFormatException leaves execute.
        String siteIdVal = PersonalizationUtil.getInstance().getUserPersonalization("ADMIN_USERSITEPREFERENCE" + "_" + ServiceDeskUtil.getInstance().getUserId(), "id");
        Long siteIDL;
        if (siteIdVal == null || "-1".equals(siteIdVal) || "null".equals(siteIdVal)) {
            siteIDL = ServiceDeskUtil.getInstance().getDefaultSiteId();
        } else {
            siteIDL = new Long(siteIdVal);
        }
        // Starts at a full day, 24 × 60 = 1440 minutes, and is only recalculated when the site is
        // not 24x7.
        Long operMinPerDay = new Long("1440");
        HashMap operHr = OperationalHourUtil.getInstance().returnSiteCommonDetails(null, siteIDL);
        boolean is24X7  = (Boolean)operHr.get("is24X7");
        if(!is24X7){
            String startTimeHrs = (String) operHr.get("startTimeHrs");
            String startTimeMins = (String) operHr.get("startTimeMins");
            String endTimeHrs = (String) operHr.get("endTimeHrs");
            String endTimeMins = (String) operHr.get("endTimeMins");
            // Each hour or minute string is parsed to a Long before it is passed on; a missing
            // string is passed as null. The span from start to end time is computed by
            // calculateTimeDifference.
            Long overallTime = OperationalHourUtil.getInstance().calculateTimeDifference(startTimeHrs!=null?Long.valueOf(Long.parseLong(startTimeHrs)):null, startTimeMins!=null?Long.valueOf(Long.parseLong(startTimeMins)):null, endTimeHrs!=null?Long.valueOf(Long.parseLong(endTimeHrs)):null, endTimeMins!=null?Long.valueOf(Long.parseLong(endTimeMins)):null);
            String breakStartTimeHrs = (String) operHr.get("breakStartTimeHrs");
            String breakStartTimeMins = (String) operHr.get("breakStartTimeMins");            
            String breakEndTimeHrs = (String) operHr.get("breakEndTimeHrs");
            String breakEndTimeMins = (String) operHr.get("breakEndTimeMins");            
            Long breakTime = OperationalHourUtil.getInstance().calculateTimeDifference(breakStartTimeHrs!=null?Long.valueOf(Long.parseLong(breakStartTimeHrs)):null, breakStartTimeMins!=null?Long.valueOf(Long.parseLong(breakStartTimeMins)):null, breakEndTimeHrs!=null?Long.valueOf(Long.parseLong(breakEndTimeHrs)):null, breakEndTimeMins!=null?Long.valueOf(Long.parseLong(breakEndTimeMins)):null);
            // The working time per day is the opening span minus the break span. If
            // calculateTimeDifference reports minutes, 09:00–18:00 with a 13:00–14:00 break gives
            // 540 − 60 = 480.
            operMinPerDay = overallTime - breakTime;
        }
        
        request.setAttribute("opermins", operMinPerDay);
        logger.log(Level.FINE, "operMinPerDay:::" + operMinPerDay);
        logger.log(Level.FINE, " updateButton : " + updateButton
                + " updateAndAddNew : " + updateAndAddNew
                + " cancel : " + cancel
                + " addButton : " + addButton
                + " addAndAddNew : " + addAndAddNew
                + " saveOrder : " + saveOrder);

        sdUtil.getLoggedInUserID(request);

        // Builds pick lists 0–23 and 0–59 for the hour and minute selectors through
        // getAsArrayList, under the names hoursList and minutesList.
        getAsArrayList(24, request, "hoursList");
        getAsArrayList(60, request, "minutesList");

        // The list view is the default; paths that need the detail form switch this to "detView"
        // before the tail of execute stores it on the form.
        String divToShow = "listView";

        String slaIDStr = request.getParameter("id");
        String mode = request.getParameter("mode");
        String editOrder = request.getParameter("editOrder");
        ArrayList<Vector> escTechList =  new ArrayList();
        // escTechList receives one recipient Vector per notifyList slot. The add branch reads slot
        // i % 5, so slot 0 belongs to the first-response escalation and slots 1 to 4 to the
        // levels.
        SLAUtil.getInstance().getEscalationValues(request, "notifyList", escTechList);
        // Any submit button, or delete mode, on a request whose method is not POST is refused with
        // the AuthError forward. As a result, data changes only through POST.
        if(!"POST".equalsIgnoreCase(request.getMethod()) && 
           (addButton != null || addAndAddNew != null || updateButton != null || updateAndAddNew != null || saveOrder != null 
            || "delete".equals(mode))){
            return mapping.findForward("AuthError");
        }
        if (addButton == null && addAndAddNew == null) {
            if (updateButton == null && updateAndAddNew == null) {
                // View-for-edit needs both a non-empty id and a non-empty mode, and the id must
                // parse as a Long. Only mode "edit" loads anything; other modes with an id fall
                // through to the shared tail.
                if (slaIDStr != null && !(slaIDStr.equals("")) && mode != null && !(mode.equals(""))) {
					//check whether user has permission to view or edit the sla
			
                    Long slaID = new Long(slaIDStr);
                    f.setSlaID(slaID.toString());
                    if (mode.equals("edit")) {
                        logger.log(Level.FINE, " View SLA");
                        // The detail view is shown only when setSLADefFormValues found the row and
                        // loaded it without an exception; otherwise the list view stays and a
                        // failure message is already on the request.
                        if (setSLADefFormValues(slaID, f, request)) {
                            divToShow = "detView";
                        }
                        // The site permission check runs after loading because the site id it
                        // tests comes from the loaded SLA row, which setSLADefFormValues copies to
                        // the form.
                        if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(f.getSiteId().toString(), "SLA")){
                             return mapping.findForward("AuthError");
                        }
                    }
                } else if (mode != null) {
                    if (mode.equals("delete")) {
                        String message = null;
                        String messTemp = null;
                        String status = null;

                        logger.log(Level.FINE, "inside delete operation1 ");

                        // Delete replies with a small XML document, <result> holding <STATUS> and
                        // <MESSAGE>, written straight to the response instead of going through a
                        // forward.
                        response.setContentType("text/xml");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter pout = response.getWriter();
                        pout.print("<result>");
                        // Each slaID parameter is deleted in turn. deleteSLA returns null when the
                        // row was removed and the SLA name when the row was only marked deleted
                        // because other rows refer to it. With no slaID parameter, sla is null,
                        // the loop throws and the catch reports status 400.
                        String[] sla = request.getParameterValues("slaID");

                        Long slaId = null;
                        try {
                            for (int i = 0; i < sla.length; i++) {
                                slaId = new Long(sla[i]);
                                messTemp = deleteSLA(request, slaId, userName);
                                if (messTemp != null) {
                                    if (message == null) {
                                        // Returned names are XML-encoded before they are joined
                                        // with " , ", so a name cannot break the XML built below.
                                        message = XSSEncoder.getInstance().encodeXML(messTemp);
                                    } else {
                                        message = message + " , " + XSSEncoder.getInstance().encodeXML(messTemp);
                                    }
                                }
                            }
                            if (messTemp == null) {
                                messTemp = message;
                            }
                            // Status 200 means no SLA was kept. Status 300 means at least one was
                            // only marked deleted; its name text is followed by the deletedstate
                            // message. Status 400, set in the catch, means an exception occurred,
                            // and the message names the id being processed at that moment.
                            if (message == null) {
                                message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.deletedsuccess");
                                status = "200";
                            } else {
                                message = messTemp + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.deletedstate");
                                status = "300";
                            }
                        } catch (Exception e) {
                            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.unexpectederror")
                                    + "\"" + slaId + "\"";
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SLA", "Exception while deleting the SLA Id:" +
                                    slaId, e.toString(), 1, 3);
                            status = "400";
                        }
                        pout.print("<STATUS>" + status + "</STATUS>");
                        pout.print("<MESSAGE>" + message + "</MESSAGE>");
                        pout.print("</result>");
                        logger.log(Level.FINE, "going out delete operation1 ");
                        // Returning null tells Struts that the response is already complete, so no
                        // forward is rendered.
                        pout.close();
                        return null;
                    } else if (saveOrder != null) {
                        f.setSaveOrder(null);
                        // colList holds SLA ids in the new display order, separated by commas.
                        // Position i, counted from 0, becomes ORDERID i + 1. For example, "7,3,9"
                        // gives SLA 7 order 1, SLA 3 order 2 and SLA 9 order 3.
                        String colList = f.getColList();
                        Vector colVector = strUtil.makeVector(colList, ",");

                        try {
                            // A null id leaves the query without criteria, so it fetches all SLAs
                            // that have the inner-joined escalation, mediator and query rows. The
                            // nested loops compare each listed id with each SLADefinition row, and
                            // SLAs not named in colList keep their ORDERID.
                            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
                            DataObject slaDO = rUtil.get(sqiSLA);
                            logger.log(Level.FINE, " slaDO " + slaDO);

                            for (int i = 0; i < colVector.size(); i++) {
                                Iterator it1 = slaDO.getRows("SLADefinition");
                                while (it1.hasNext()) {
                                    Row row = (Row) it1.next();
                                    String slaID = ((Long) row.get("SLAID")).toString();

                                    if (slaID.equals((String) colVector.get(i))) {
                                        logger.log(Level.FINE, " slaID " + slaID);
                                        logger.log(Level.FINE, " existing order " + ((Long) row.get("ORDERID")).toString());
                                        logger.log(Level.FINE, " order " + new Long(i + 1));
                                        row.set("ORDERID", new Long(i + 1));
                                        slaDO.updateRow(row);
                                    }
                                }
                            }

                            logger.log(Level.FINE, " slaDO " + slaDO);

                            ServiceDeskUtil.getInstance().populateSystemLog("Admin",
                                    "CHANGE_SLA_ORDER",
                                    "SLA Order changed ",
                                    "",
                                    2,
                                    2);
                            // All new ORDERID values are written in one user transaction. If
                            // anything fails, the catch rolls back and adds the organize failure
                            // message instead.
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            rUtil.update(slaDO);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                            request.setAttribute("refreshSubview", "true");
                            HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                        } catch (Exception e) {
                            System.out.println("e---->"+e);
                            HdServiceDeskUtil.rollback("Exception while rolling back transaction, SLA hierarchy update.");
                            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")), true);
                            logger.log(Level.SEVERE, "Exception while trying to update the sla's order.", e);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin",
                                    "CHANGE_SLA_ORDER",
                                    "Exception while rolling back transaction :",
                                    e.toString(),
                                    1,
                                    2);
                        }
                        // Both success and failure reload the ordered list for the chosen site and
                        // return to the order page.
                        getSLAOrderedView(request);
                        return mapping.findForward("slaOrder");
                    } else if (editOrder != null && editOrder.equals("true")) {
                        // A site admin may open the order page only for a siteID among their
                        // associated sites; a missing, "-1" or "null" siteID is refused as well.
                        // Users without that role skip this check.
                        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                            Long userid = ServiceDeskUtil.getInstance().getUserId();
                            ArrayList assSites = SiteOperationUtil.getInstance().getAssociatedSites(userid);
                            String strSiteID = request.getParameter("siteID");
                            Long siteID = null;
                            if (strSiteID != null && !("-1".equals(strSiteID)) && !("null".equals(strSiteID))) {
                                siteID = new Long(strSiteID);
                            }
                            if (siteID == null || !assSites.contains(siteID)) {
                                return mapping.findForward("AuthError");
                            }
                        }
                        getSLAOrderedView(request);
                        return mapping.findForward("slaOrder");
                    } else if (cancel != null) {
                        // Cancel clears the form back to its blank defaults, so the next render
                        // starts empty.
                        setFormValuesNull(f);
                        f.setCancel(null);
                    }
                }
            } else {
                if (updateAndAddNew != null) {
                    // "Update and add new" keeps the detail form open after saving, while plain
                    // update returns to the list view.
                    divToShow = "detView";
                }
                logger.log(Level.FINE, " Edit SLA");

                // The id and every timing field must parse as a Long. Because these lines run
                // before the try below, a blank or non-numeric value throws NumberFormatException
                // out of execute rather than into the update catches.
                Long slaID = new Long(f.getSlaID());
                String slaName = f.getSlaName();

                Long dueByDays = new Long(f.getDueByDays());
                Long dueByHours = new Long(f.getDueByHours());
                Long dueByMinutes = new Long(f.getDueByMinutes());

                Long frDueByDays = new Long(f.getFrDueByDays());
                Long frDueByHours = new Long(f.getFrDueByHours());
                Long frDueByMinutes = new Long(f.getFrDueByMinutes());

                // First-response timing counts as enabled when any of its three parts is above
                // zero. For example, 0 days, 0 hours and 30 minutes gives "true", while all zeros
                // gives "false".
                String isFrEnabled = "false";
                if (frDueByDays <= 0 && frDueByHours <= 0 && frDueByMinutes <= 0) {
                    isFrEnabled = "false";
                } else {
                    isFrEnabled = "true";
                }

                String siteId = f.getSiteId();
                DataObject slaBefUpdateDO = null;
                SelectQueryImpl befUpdateSQI = null;
                Criteria crit1 = null, crit2 = null;
                // For an SLA with no site id, or the text "null", the stored row and its old
                // select query are captured before the change. After commit,
                // updateReferredSitesSettings receives that old row, the id criterion and the old
                // query.
                if (siteId == null || "null".equals(siteId)) {
                    crit1 = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0);
                    slaBefUpdateDO = AdminOperationalUtil.getInstance().getSLADefintionDO(null, crit1);
                    befUpdateSQI = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) slaBefUpdateDO.getFirstValue("SLA_SelectQuery", "QUERYID"));
                }
                String overrideOperatingHours = f.getOverrideOperatingHours();
                // The checkbox posts "on" when ticked; any other value, including null, is stored
                // as false in OVERRIDEOH.
                if (overrideOperatingHours != null && overrideOperatingHours.equals("on")) {
                    overrideOperatingHours = "true";
                } else {
                    overrideOperatingHours = "false";
                }

                String comments = f.getComments();

                String expiryStatus = "Enabled";

                String checkIsDeleted = f.getIsDeleted();
                logger.log(Level.FINEST, "checkIsDeleted : {0}", checkIsDeleted);
                Boolean isDeleted = Boolean.FALSE;

                // Only the exact text "true" marks the SLA deleted; anything else, including null,
                // keeps ISDELETED false.
                if (checkIsDeleted != null && checkIsDeleted.equals("true")) {
                    isDeleted = Boolean.valueOf(checkIsDeleted);
                }

                logger.log(Level.FINE, " slaName " + slaName);
                logger.log(Level.FINE, " expiryStatus " + expiryStatus);
                logger.log(Level.FINE, " dueByDays " + dueByDays);
                logger.log(Level.FINE, " dueByHours " + dueByHours);
                logger.log(Level.FINE, " dueByMinutes " + dueByMinutes);
                logger.log(Level.FINE, " overrideOperatingHours " + overrideOperatingHours);
                logger.log(Level.FINE, " comments " + comments);

                try {
                    // Reloads the SLA with all its joined rows, so the escalations, recipients,
                    // action states and OLA rows can be changed in this single DataObject. If no
                    // SLADefinition row comes back, the else branch reports a failure.
                    SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
                    DataObject slaDO = rUtil.get(sqiSLA);

                    if (slaDO.containsTable("SLADefinition")) {
                        String sname = (String) slaDO.getFirstValue("SLADefinition", "SLANAME");
                        String comm = (String) slaDO.getFirstValue("SLADefinition", "COMMENTS");
                        // The audit entry is written before any change is attempted, so it records
                        // the attempt even when the update later fails and rolls back.
                        StringBuffer delBuf = new StringBuffer();
                        delBuf.append("User:" + userName + " trying to Update Service Level Agreement\n");
                        delBuf.append("SLAName:" + sname + " ,SLA ID: " + slaID + ", Description:" + comm + " ,SiteId" +siteId );
                        HdServiceDeskUtil.getInstance().populateSystemLog("Admin",
                                "SLA",
                                delBuf.toString(),
                                "",
                                2,
                                2);

                        logger.log(Level.FINE, "Trying to Update Service Level Agreement by " + userName + ":::: " + delBuf.toString());

                        request.setAttribute("slaName", (String) slaDO.getFirstValue("SLADefinition", "SLANAME"));

                        Row slaRow = slaDO.getFirstRow("SLADefinition");
                        Row slaRow_old = slaDO.getFirstRow("SLADefinition");

                        slaRow.set("SLANAME", slaName);
                        slaRow.set("EXPIRYSTATUS", expiryStatus);
                        slaRow.set("DUEBYDAYS", dueByDays);
                        slaRow.set("DUEBYHOURS", dueByHours);
                        slaRow.set("DUEBYMINUTES", dueByMinutes);

                        slaRow.set("FR_DUEBYDAYS", frDueByDays);
                        slaRow.set("FR_DUEBYHOURS", frDueByHours);
                        slaRow.set("FR_DUEBYMINUTES", frDueByMinutes);
                        slaRow.set("IS_FR_ENABLED", Boolean.valueOf(isFrEnabled));

                        slaRow.set("OVERRIDEOH", Boolean.valueOf(overrideOperatingHours));
                        slaRow.set("OVERRIDEHOLIDAYS", Boolean.valueOf(f.getOverrideHolidays()));
                        slaRow.set("OVERRIDEWEEKENDS", Boolean.valueOf(f.getOverrideWeekends()));
                        slaRow.set("COMMENTS", comments);

                        // A missing or "null" site id from the form falls back to the default site
                        // id, the same rule the add branch uses.
                        if (siteId != null && !"null".equals(siteId)) {
                            slaRow.set("SITEID", new Long(siteId));
                        } else {
                            slaRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
                        }
                        if (((slaRow_old.get("SITEID") == null) && (slaRow.get("SITEID") != null)) || ((slaRow_old.get("SITEID") != null) && (slaRow.get("SITEID") == null)) || ((slaRow.get("SITEID") != null) && !(slaRow_old.get("SITEID").toString().equals(slaRow.get("SITEID").toString())))) {
                            slaRow.set("ORDERID", getNextOrder());
                        }
                        slaRow.set("ISDELETED", isDeleted);

                        boolean isDeleted_old = (Boolean) slaRow_old.get("ISDELETED");

                        if ((isDeleted_old && !(isDeleted))) {
                            slaRow.set("ORDERID", getNextOrder());
                        }

                        slaDO.updateRow(slaRow);

                        logger.log(Level.FINE, " slaDO " + slaDO);

                        // A radio value of "escbefore" stores all three escalation times as
                        // negatives, meaning escalate before the due time. setSLADefFormValues
                        // turns them positive again and selects "escbefore" when it loads the SLA.
                        String radio1 = f.getEscalateBefore1();
                        String radio2 = f.getEscalateBefore2();
                        String radio3 = f.getEscalateBefore3();
                        String radio4 = f.getEscalateBefore4();
                        String radio0 = f.getEscalateBefore0();

                        String slaActionString = request.getParameter("actionValues");
                        // actionValues must itself be JSON array text. Wrapping it in brackets and
                        // taking element 0 gives that array back: "[{...}]" becomes "[[{...}]]",
                        // whose element 0 is the original. A missing parameter becomes "[null]",
                        // and parsing "null" as an array then throws into the generic catch.
                        JSONArray slaJson = new JSONArray('[' + slaActionString + ']');
                        JSONArray slaActionValues = new JSONArray(slaJson.get(0).toString());

                        // i from 1 to 4 edits escalation levels 1 to 4 of type SLA, using the form
                        // fields ending in 1 to 4. i = 5 edits the first-response row, type FR_SLA
                        // stored at level 1, from the fields ending in 0.
                        for (int i = 1; i <= 5; i++) {
                            Long escalateAfterDays = null;
                            Long escalateAfterHours = null;
                            Long escalateAfterMinutes = null;
                            String selected = null;
                            String checked = null;
                            String notify = null;
                            String escalationType = "SLA";
                            int level = i;
                            switch (i) {

                                case 1: {
                                    checked = f.getCheckbox1();
                                    selected = f.getSelected1();
                                    notify = f.getNotifyList1();

                                    escalateAfterDays = new Long(f.getEscalateAfterDays1());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours1());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes1());
                                    if (radio1 != null && radio1.equals("escbefore")) {
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType = "SLA";
                                    break;
                                }

                                case 2: {
                                    checked = f.getCheckbox2();
                                    selected = f.getSelected2();
                                    notify = f.getNotifyList2();

                                    Long escalateAfterDays2 = new Long(f.getEscalateAfterDays2());
                                    Long escalateAfterHours2 = new Long(f.getEscalateAfterHours2());
                                    Long escalateAfterMinutes2 = new Long(f.getEscalateAfterMinutes2());
                                    if (radio2 != null && radio2.equals("escbefore")) {
                                        escalateAfterDays2 = -escalateAfterDays2;
                                        escalateAfterHours2 = -escalateAfterHours2;
                                        escalateAfterMinutes2 = -escalateAfterMinutes2;
                                    }

                                    escalateAfterDays = escalateAfterDays2;
                                    escalateAfterHours = escalateAfterHours2;
                                    escalateAfterMinutes = escalateAfterMinutes2;

                                    escalationType = "SLA";
                                    break;
                                }

                                case 3: {
                                    checked = f.getCheckbox3();
                                    selected = f.getSelected3();
                                    notify = f.getNotifyList3();

                                    Long escalateAfterDays3 = new Long(f.getEscalateAfterDays3());
                                    Long escalateAfterHours3 = new Long(f.getEscalateAfterHours3());
                                    Long escalateAfterMinutes3 = new Long(f.getEscalateAfterMinutes3());
                                    if (radio3 != null && radio3.equals("escbefore")) {
                                        escalateAfterDays3 = -escalateAfterDays3;
                                        escalateAfterHours3 = -escalateAfterHours3;
                                        escalateAfterMinutes3 = -escalateAfterMinutes3;
                                    }
                                    escalateAfterDays = escalateAfterDays3;
                                    escalateAfterHours = escalateAfterHours3;
                                    escalateAfterMinutes = escalateAfterMinutes3;

                                    escalationType = "SLA";
                                    break;
                                }

                                case 4: {
                                    checked = f.getCheckbox4();
                                    selected = f.getSelected4();
                                    notify = f.getNotifyList4();

                                    Long escalateAfterDays4 = new Long(f.getEscalateAfterDays4());
                                    Long escalateAfterHours4 = new Long(f.getEscalateAfterHours4());
                                    Long escalateAfterMinutes4 = new Long(f.getEscalateAfterMinutes4());
                                    if (radio4 != null && radio4.equals("escbefore")) {
                                        escalateAfterDays4 = -escalateAfterDays4;
                                        escalateAfterHours4 = -escalateAfterHours4;
                                        escalateAfterMinutes4 = -escalateAfterMinutes4;
                                    }
                                    escalateAfterDays = escalateAfterDays4;
                                    escalateAfterHours = escalateAfterHours4;
                                    escalateAfterMinutes = escalateAfterMinutes4;

                                    escalationType = "SLA";
                                    break;
                                }

                                case 5: {

                                    checked = f.getCheckbox0();
                                    selected = f.getSelected0();
                                    notify = f.getNotifyList0();

                                    escalateAfterDays = new Long(f.getEscalateAfterDays0());
                                    escalateAfterHours = new Long(f.getEscalateAfterHours0());
                                    escalateAfterMinutes = new Long(f.getEscalateAfterMinutes0());
                                    if (radio0 != null && radio0.equals("escbefore")) {
                                        escalateAfterDays = -escalateAfterDays;
                                        escalateAfterHours = -escalateAfterHours;
                                        escalateAfterMinutes = -escalateAfterMinutes;
                                    }
                                    escalationType = "FR_SLA";
                                    level = 1;
                                    break;
                                }
                            }

                            logger.log(Level.FINE, " selected " + selected);

                            // Recipients are read from the request parameter notifyList plus (i %
                            // 5): notifyList1 to notifyList4 for the levels, and notifyList0 when
                            // i is 5.
                            Vector notifyList = strUtil.makeVector(request.getParameter("notifyList" + (i % 5)), ",");
                            
                            // Finds the existing escalation row by SLA id, level and type. The
                            // update expects all five rows to exist; a missing one makes it.next()
                            // throw, which sends the update to the generic catch and its rollback.
                            Criteria c1 = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
                            Criteria c2 = new Criteria(Column.getColumn("SLAEscalation", "LEVEL"), new Long(level), 0);
                            Criteria c3 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, 0);
                            c1 = c1.and(c2).and(c3);
                            Iterator it = slaDO.getRows("SLAEscalation", c1);
                            Row slaEscRow = (Row) it.next();

                            logger.log(Level.FINE, " slaEscRow " + slaEscRow);

                            if (escalateAfterDays != null && !escalateAfterDays.equals("")) {
                                slaEscRow.set("ESCAFTERDAYS", escalateAfterDays);
                            }

                            if (escalateAfterHours != null && !escalateAfterHours.equals("")) {
                                slaEscRow.set("ESCAFTERHOURS", escalateAfterHours);
                            }

                            if (escalateAfterMinutes != null && !escalateAfterMinutes.equals("")) {
                                slaEscRow.set("ESCAFTERMINUTES", escalateAfterMinutes);
                            }

                            logger.log(Level.FINE, " checked " + checked);
                            // STATUS is true only when the checkbox posted "on"; an unticked box
                            // switches the escalation off but keeps its times and recipients.
                            if (checked != null && checked.equals("on")) {
                                slaEscRow.set("STATUS", Boolean.TRUE);
                            } else {
                                slaEscRow.set("STATUS", Boolean.FALSE);
                            }

                            slaDO.updateRow(slaEscRow);
                            // If SLA_WOStates rows already exist for this escalation, SLAUtil
                            // updates its actions from actionValues using slot i. If none exist,
                            // actions are added only when the escalation is switched on.
                            if (slaDO.getRow("SLA_WOStates", new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), slaEscRow.get("ESCALATIONID"), 0)) != null) {
                                SLAUtil.getInstance().updateEscalationValues(i, (Long) slaEscRow.get("ESCALATIONID"), slaActionValues, slaDO);
                            } else if (checked != null && checked.equals("on")) {
                                SLAUtil.getInstance().addEscalationValues(i, slaEscRow.get("ESCALATIONID"), slaActionValues, slaDO);
                            }
                            logger.log(Level.FINE, " slaEscRow ---> slaDO " + slaDO);

                            // All current recipients of this escalation are removed from slaDO and
                            // then rebuilt from the notify list. The saved set therefore matches
                            // exactly what was submitted.
                            slaDO.deleteRows(
                                    "EscalateToN",
                                    new Criteria(
                                            Column.getColumn("EscalateToN", "ESCALATETOID"),
                                            slaEscRow.get("ESCALATETOID"),
                                            0));

                            // The ticket-owner flag is cleared first and set again only if "-1"
                            // appears in the list, so leaving it out switches it off.
                            slaEscRow.set("ESCTOTICKETOWNER", Boolean.FALSE);

                            // Each notify entry is decoded as follows. "-1" means the ticket
                            // owner. "technicians_<id>" adds a user recipient, using the text
                            // after the first underscore, so "technicians_15" gives USERID 15.
                            // "grouproles_<id>" adds a role recipient. Under an MSP license, 301
                            // and 200 add the account-manager and point-of-contact roles. Any
                            // other entry is skipped.
                            for (int k = 0; k < notifyList.size(); k++) {
                                if ("-1".equals(notifyList.get(k))) {
                                    slaEscRow.set("ESCTOTICKETOWNER", Boolean.TRUE);
                                } else if (((String) notifyList.get(k).toString()).startsWith("technicians_")) {
                                    String userId = (notifyList.get(k).toString()).split("_")[1];
                                    logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(k));

                                    Row escalateToNRow = new Row("EscalateToN");
                                    escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                                    escalateToNRow.set("USERID", new Long(userId));
                                    slaDO.addRow(escalateToNRow);
                                } else if (((String) notifyList.get(k).toString()).startsWith("grouproles_")) {
                                    String roleId = (notifyList.get(k).toString()).split("_")[1];

                                    logger.log(Level.FINE, " ORGROLE_ID " + notifyList.get(k));

                                    Row escalateToNRow = new Row("EscalateToN");
                                    escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                                    escalateToNRow.set("ORGROLEID", new Long(roleId));
                                    slaDO.addRow(escalateToNRow);
                                }
                                else{
                                    if(ServiceDeskUtil.isMSPLicense() && notifyList.get(k).toString().equals(String.valueOf(301))){
                                        Row escalateToNRow = new Row("EscalateToN");
                                        escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                                        escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
                                        slaDO.addRow(escalateToNRow);
                                    }
                                    else  if(ServiceDeskUtil.isMSPLicense() && notifyList.get(k).toString().equals(String.valueOf(200))){
                                        Row escalateToNRow = new Row("EscalateToN");
                                        escalateToNRow.set("ESCALATETOID", slaEscRow.get("ESCALATETOID"));
                                        escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
                                        slaDO.addRow(escalateToNRow);
                                    }
                                }
                            }
                            logger.log(Level.FINE, " escalateToNRow ---> slaDO" + slaDO);
                        }
                       
                        // Optional OLA settings arrive as JSON text and are merged into slaDO by
                        // handleOLADetails, with TRUE passed here and FALSE in the add branch.
                        // IS_OLA_CONFIGURED then reflects whether slaDO holds any OLADefinition
                        // rows.
                        if(( request.getParameter("olaDetails") != null )){
                            String olaDetailsString = request.getParameter("olaDetails");
                            JSONObject olaDetails = new JSONObject(olaDetailsString);
                            if(olaDetails != null) {
                                SLAUtil.getInstance().handleOLADetails(olaDetails,slaDO,Boolean.TRUE);
                            }
                        }
                        if (slaDO.containsTable("OLADefinition")) {
                            slaRow.set("IS_OLA_CONFIGURED", Boolean.TRUE);
                        } else {
                            slaRow.set("IS_OLA_CONFIGURED", Boolean.FALSE);
                        }
                        
                        slaDO.updateRow(slaRow);

                        // Subclass hook; whatever DataObject it returns is the one written below.
                        slaDO = getModifiedDOForUpdate(f, slaDO);

                        // In one user transaction, the old criteria link is deleted, a new select
                        // query is stored and linked, site-less SLAs get a duplicate-name check,
                        // and slaDO is written. Any exception reaches the catches, which roll
                        // back.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        if (slaDO.containsTable("SLA_SelectQuery")) {
                            rUtil.delete(new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"), slaID, 0));
                        }
                        SelectQueryImpl sqi = getSLASelectQuery(f);
                        DataObject dataobject = rUtil.constructDataObject();
                        Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                        rUtil.add(dataobject);

                        Long queryID = (Long) row.get("QUERYID");

                        // The new link row ties the SLA to the freshly stored query, using the
                        // QUERYID read from the row after the add.
                        Row slaSQRow = new Row("SLA_SelectQuery");
                        slaSQRow.set("SLAID", slaRow.get("SLAID"));
                        slaSQRow.set("QUERYID", queryID);
                        slaDO.addRow(slaSQRow);

                        // Among SLAs with no site, names must be unique. This SLA's own id is
                        // excluded with comparator 1 (not equal), so it does not match itself. A
                        // match throws a DataAccessException, which the first catch turns into an
                        // error message.
                        if (slaDO.getValue("SLADefinition", "SITEID", (Criteria) null) == null) {
                            Criteria nullDup = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, 0);
                            nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getValue("SLADefinition", "SLANAME", (Criteria) null), 0));
                            // Exclude the SLA being edited from the duplicate name check
                            nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaDO.getValue("SLADefinition", "SLAID", (Criteria) null), 1));
                            if (DataAccessUtil.getInstance().get("SLADefinition", nullDup).containsTable("SLADefinition")) {
                                throw new DataAccessException("Duplicate entry for key");
                            }
                        }
                        rUtil.update(slaDO);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        // Runs only after a successful commit, and only when the SLA had no site
                        // before the change; the name criterion uses the old name.
                        if (slaBefUpdateDO != null && slaBefUpdateDO.getValue("SLADefinition", "SITEID", (Criteria) null) == null) {
                            crit2 = new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaBefUpdateDO.getFirstValue("SLADefinition", "SLANAME"), 0);
                            AdminOperationalUtil.getInstance().updateReferredSitesSettings(slaBefUpdateDO, "SLA", crit1, crit2, befUpdateSQI);
                        }
                        // After a successful save the form is cleared, so "update and add new"
                        // opens an empty detail form.
                        setFormValuesNull(f);
                        HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));

                    } else {
                        String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                        logger.log(Level.SEVERE, msg);
                        HdServiceDeskUtil.addFailureMessage(request, msg, false);
                    }

                } catch (DataAccessException dae) {
                    HdServiceDeskUtil.rollback("Exception while rolling back transaction, update SLA.");
                    logger.log(Level.SEVERE, " Exception while trying to update SLA.", dae);
                    Hashtable ht = new Hashtable();
                    // Each DataAccessException code name is paired with a localized message.
                    // handleException chooses among them by error code, and a code of -9999 is
                    // passed on as 1001.
                    ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                    int errorCode = dae.getErrorCode();
                    if (errorCode == -9999) {
                        errorCode = 1001;
                    }
                    sdUtil.handleException(errorCode, request, ht);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin",
                            "SLA",
                            "Exception while updating the SLA, SLAId: " + slaID + ", SiteId" + siteId,
                            dae.toString(),
                            1,
                            2);
                    // Keeping slaID on the request and switching to the detail view shows the form
                    // again with the values that failed to save.
                    request.setAttribute("slaID", slaID);
                    divToShow = "detView";
                } catch (Exception dae) {
                    HdServiceDeskUtil.rollback("Exception while rolling back transaction, update SLA.");
                    String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                    logger.log(Level.SEVERE, message, dae);
                    HdServiceDeskUtil.addFailureMessage(request, message, true);
                    request.setAttribute("slaID", slaID);
                    divToShow = "detView";
                }
            }
        } else {
            if (addAndAddNew != null) {
                // "Add and add new" keeps the detail form open after saving, while plain add
                // returns to the list view.
                divToShow = "detView";
            }
            logger.log(Level.FINE, " Add SLA");

            String slaName = f.getSlaName();

            // As in the update branch, these parses run outside the try, so a blank or non-numeric
            // field throws out of execute.
            Long dueByDays = new Long(f.getDueByDays());
            Long dueByHours = new Long(f.getDueByHours());
            Long dueByMinutes = new Long(f.getDueByMinutes());

            Long frDueByDays = new Long(f.getFrDueByDays());
            Long frDueByHours = new Long(f.getFrDueByHours());
            Long frDueByMinutes = new Long(f.getFrDueByMinutes());

            String isFrEnabled = "false";
            if (frDueByDays <= 0 && frDueByHours <= 0 && frDueByMinutes <= 0) {
                isFrEnabled = "false";
            } else {
                isFrEnabled = "true";
            }

            String siteId = f.getSiteId();
            String overrideOperatingHours = f.getOverrideOperatingHours();
            if (overrideOperatingHours != null && overrideOperatingHours.equals("on")) {
                overrideOperatingHours = "true";
            } else {
                overrideOperatingHours = "false";
            }

            String comments = f.getComments();

            String expiryStatus = "Enabled";

            logger.log(Level.FINE, " slaName " + slaName);
            logger.log(Level.FINE, " expiryStatus " + expiryStatus);
            logger.log(Level.FINE, " dueByDays " + dueByDays);
            logger.log(Level.FINE, " dueByHours " + dueByHours);
            logger.log(Level.FINE, " dueByMinutes " + dueByMinutes);
            logger.log(Level.FINE, " overrideOperatingHours " + overrideOperatingHours);
            logger.log(Level.FINE, " comments " + comments);

            StringBuffer delBuf = new StringBuffer();
            delBuf.append("User:" + userName + " trying to add new Service Level Agreement\n");
            delBuf.append("SLAName:" + slaName + ", Description:" + comments + ", SiteID:" + siteId);
            // The audit entry is written before the try, so a failed add still leaves a record of
            // the attempt.
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin",
                    "SLA",
                    delBuf.toString(),
                    "",
                    2,
                    1);

            logger.log(Level.FINE, "Trying to add new Service Level Agreement by " + userName + ":::: " + delBuf.toString());

            try {
                // The criteria query is stored first, in its own DataObject and before the user
                // transaction begins, because its QUERYID must exist before SLA_SelectQuery can
                // point to it.
                SelectQueryImpl sqi = getSLASelectQuery(f);
                DataObject dataobject = rUtil.constructDataObject();
                Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                rUtil.add(dataobject);

                Long queryID = (Long) row.get("QUERYID");

                DataObject slaDO = rUtil.constructDataObject();
                Row slaRow = new Row("SLADefinition");
                slaRow.set("SLANAME", slaName);
                slaRow.set("EXPIRYSTATUS", expiryStatus);
                slaRow.set("DUEBYDAYS", dueByDays);
                slaRow.set("DUEBYHOURS", dueByHours);
                slaRow.set("DUEBYMINUTES", dueByMinutes);

                slaRow.set("FR_DUEBYDAYS", frDueByDays);
                slaRow.set("FR_DUEBYHOURS", frDueByHours);
                slaRow.set("FR_DUEBYMINUTES", frDueByMinutes);
                slaRow.set("IS_FR_ENABLED", Boolean.valueOf(isFrEnabled));

                slaRow.set("OVERRIDEOH", Boolean.valueOf(overrideOperatingHours));
                slaRow.set("OVERRIDEHOLIDAYS", Boolean.valueOf(f.getOverrideHolidays()));
                slaRow.set("OVERRIDEWEEKENDS", Boolean.valueOf(f.getOverrideWeekends()));
                slaRow.set("COMMENTS", comments);
                // getOrderID counts the existing SLAs and adds one, so a new SLA is placed at the
                // end of the order.
                slaRow.set("ORDERID", getOrderID());
                if (siteId != null && !"null".equals(siteId)) {
                    slaRow.set("SITEID", new Long(siteId));
                } else {
                    slaRow.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
                }
                slaDO.addRow(slaRow);

                // The link row and the escalation rows below copy SLAID from slaRow before
                // anything is saved, which ties them all to the new SLA inside slaDO.
                Row slaSQRow = new Row("SLA_SelectQuery");
                slaSQRow.set("SLAID", slaRow.get("SLAID"));
                slaSQRow.set("QUERYID", queryID);
                slaDO.addRow(slaSQRow);

                String radio1 = f.getEscalateBefore1();
                String radio2 = f.getEscalateBefore2();
                String radio3 = f.getEscalateBefore3();
                String radio4 = f.getEscalateBefore4();
                String radio0 = f.getEscalateBefore0();

                String slaActionString = request.getParameter("actionValues");
                JSONArray slaJson = new JSONArray('[' + slaActionString + ']');
                JSONArray slaActionValues = new JSONArray(slaJson.get(0).toString());

                // Each pass creates a new EscalateToMediator row. Its ESCALATETOID links the
                // SLAEscalation row to that escalation's EscalateToN recipients. i = 5 is the
                // first-response escalation at level 1, as in the update loop.
                for (int i = 1; i <= 5; i++) {
                    Row escMediatorRow = new Row("EscalateToMediator");
                    Long escalateAfterDays = null;
                    Long escalateAfterHours = null;
                    Long escalateAfterMinutes = null;
                    String selected = null;
                    String checked = null;
                    String notify = null;
                    String escalationType = "SLA";
                    int level = i;

                    switch (i) {

                        case 1: {
                            checked = f.getCheckbox1();
                            selected = f.getSelected1();
                            notify = f.getNotifyList1();

                            escalateAfterDays = new Long(f.getEscalateAfterDays1());
                            escalateAfterHours = new Long(f.getEscalateAfterHours1());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes1());
                            if (radio1 != null && radio1.equals("escbefore")) {
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }

                            escalationType = "SLA";
                            break;
                        }

                        case 2: {
                            checked = f.getCheckbox2();
                            selected = f.getSelected2();
                            notify = f.getNotifyList2();

                            Long escalateAfterDays2 = new Long(f.getEscalateAfterDays2());
                            Long escalateAfterHours2 = new Long(f.getEscalateAfterHours2());
                            Long escalateAfterMinutes2 = new Long(f.getEscalateAfterMinutes2());
                            if (radio2 != null && radio2.equals("escbefore")) {
                                escalateAfterDays2 = -escalateAfterDays2;
                                escalateAfterHours2 = -escalateAfterHours2;
                                escalateAfterMinutes2 = -escalateAfterMinutes2;
                            }

                            escalationType = "SLA";

                            escalateAfterDays = escalateAfterDays2;
                            escalateAfterHours = escalateAfterHours2;
                            escalateAfterMinutes = escalateAfterMinutes2;
                            break;
                        }

                        case 3: {
                            checked = f.getCheckbox3();
                            selected = f.getSelected3();
                            notify = f.getNotifyList3();

                            Long escalateAfterDays3 = new Long(f.getEscalateAfterDays3());
                            Long escalateAfterHours3 = new Long(f.getEscalateAfterHours3());
                            Long escalateAfterMinutes3 = new Long(f.getEscalateAfterMinutes3());
                            if (radio3 != null && radio3.equals("escbefore")) {
                                escalateAfterDays3 = -escalateAfterDays3;
                                escalateAfterHours3 = -escalateAfterHours3;
                                escalateAfterMinutes3 = -escalateAfterMinutes3;
                            }
                            escalateAfterDays = escalateAfterDays3;
                            escalateAfterHours = escalateAfterHours3;
                            escalateAfterMinutes = escalateAfterMinutes3;

                            escalationType = "SLA";
                            break;
                        }

                        case 4: {
                            checked = f.getCheckbox4();
                            selected = f.getSelected4();
                            notify = f.getNotifyList4();

                            Long escalateAfterDays4 = new Long(f.getEscalateAfterDays4());
                            Long escalateAfterHours4 = new Long(f.getEscalateAfterHours4());
                            Long escalateAfterMinutes4 = new Long(f.getEscalateAfterMinutes4());
                            if (radio4 != null && radio4.equals("escbefore")) {
                                escalateAfterDays4 = -escalateAfterDays4;
                                escalateAfterHours4 = -escalateAfterHours4;
                                escalateAfterMinutes4 = -escalateAfterMinutes4;
                            }

                            escalationType = "SLA";

                            escalateAfterDays = escalateAfterDays4;
                            escalateAfterHours = escalateAfterHours4;
                            escalateAfterMinutes = escalateAfterMinutes4;
                            break;
                        }

                        case 5: {
                            checked = f.getCheckbox0();
                            selected = f.getSelected0();
                            notify = f.getNotifyList0();

                            escalateAfterDays = new Long(f.getEscalateAfterDays0());
                            escalateAfterHours = new Long(f.getEscalateAfterHours0());
                            escalateAfterMinutes = new Long(f.getEscalateAfterMinutes0());
                            if (radio0 != null && radio0.equals("escbefore")) {
                                escalateAfterDays = -escalateAfterDays;
                                escalateAfterHours = -escalateAfterHours;
                                escalateAfterMinutes = -escalateAfterMinutes;
                            }
                            escalationType = "FR_SLA";
                            level = 1;
                            break;
                        }
                    }

                    logger.log(Level.FINE, " escalateAfterDays " + escalateAfterDays + " escalateAfterHours " + escalateAfterHours + " escalateAfterMinutes " + escalateAfterMinutes + " selected " + selected);

                    slaDO.addRow(escMediatorRow);

                    logger.log(Level.FINE, " escMediatorRow ---> slaDO " + slaDO);

                    Row slaEscRow = new Row("SLAEscalation");
                    slaEscRow.set("SLAID", slaRow.get("SLAID"));
                    slaEscRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                    slaEscRow.set("ESCALATION_TYPE", escalationType);

                    if (escalateAfterDays != null && !escalateAfterDays.equals("")) {
                        slaEscRow.set("ESCAFTERDAYS", escalateAfterDays);
                    }

                    if (escalateAfterHours != null && !escalateAfterHours.equals("")) {
                        slaEscRow.set("ESCAFTERHOURS", escalateAfterHours);
                    }

                    if (escalateAfterMinutes != null && !escalateAfterMinutes.equals("")) {
                        slaEscRow.set("ESCAFTERMINUTES", escalateAfterMinutes);
                    }
                    
                    slaEscRow.set("ESCTOTICKETOWNER", Boolean.FALSE);
                    // Uses the same recipient codes as the update branch, but reads them from
                    // escTechList slot i % 5 and ties each recipient to the new mediator row. An
                    // empty or null slot adds no recipients.
                    if(escTechList != null) {
                        Vector notifyList = escTechList.get(i % 5);
                        if (notifyList != null && notifyList.size() > 0) {
                            for (int k = 0; k < notifyList.size(); k++) {

                                if ("-1".equals(notifyList.get(k))) {
                                    slaEscRow.set("ESCTOTICKETOWNER", Boolean.TRUE);
                                } else if (((String) notifyList.get(k).toString()).startsWith("technicians_")) {
                                    String userId = (notifyList.get(k).toString()).split("_")[1];
                                    logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(k));

                                    Row escalateToNRow = new Row("EscalateToN");
                                    escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                    escalateToNRow.set("USERID", new Long(userId));
                                    slaDO.addRow(escalateToNRow);
                                } else if (((String) notifyList.get(k).toString()).startsWith("grouproles_")) {
                                    String roleId = (notifyList.get(k).toString()).split("_")[1];

                                    logger.log(Level.FINE, " GROUPROLE_ID " + notifyList.get(k));

                                    Row escalateToNRow = new Row("EscalateToN");
                                    escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                    escalateToNRow.set("ORGROLEID", new Long(roleId));
                                    slaDO.addRow(escalateToNRow);
                                }
                                else{
                                    if(ServiceDeskUtil.isMSPLicense() && notifyList.get(k).toString().equals(String.valueOf(301))){
                                        Row escalateToNRow = new Row("EscalateToN");
                                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                        escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
                                        slaDO.addRow(escalateToNRow);
                                    }
                                    else  if(ServiceDeskUtil.isMSPLicense() && notifyList.get(k).toString().equals(String.valueOf(200))){
                                        Row escalateToNRow = new Row("EscalateToN");
                                        escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                                        escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getPointOfContactRoleId());
                                        slaDO.addRow(escalateToNRow);
                                    }
                                }
                            }
                        }
                    }
                    // LEVEL is set after the recipients, using 1 to 4 for the levels and 1 for the
                    // FR_SLA row.
                    slaEscRow.set("LEVEL", new Long(level));

                    logger.log(Level.FINE, " checked " + checked);
                    // Actions are added only for escalations that are switched on, because a new
                    // SLA has no earlier SLA_WOStates rows to update.
                    if (checked != null && checked.equals("on")) {
                        slaEscRow.set("STATUS", Boolean.TRUE);
                        SLAUtil.getInstance().addEscalationValues(i, slaEscRow.get("ESCALATIONID"), slaActionValues, slaDO);
                    }
                    slaDO.addRow(slaEscRow);

                    logger.log(Level.FINE, " slaEscRow ---> slaDO " + slaDO);
                }
                // For an SLA with no site, any existing site-less SLA with the same name blocks
                // the add. No id is excluded, because this row is not stored yet.
                if (slaDO.getValue("SLADefinition", "SITEID", (Criteria) null) == null) {
                    Criteria nullDup = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, 0);
                    nullDup = nullDup.and(new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getValue("SLADefinition", "SLANAME", (Criteria) null), 0));
                    if (DataAccessUtil.getInstance().get("SLADefinition", nullDup).containsTable("SLADefinition")) {
                        throw new DataAccessException("Duplicate entry for key");
                    }
                }
                if(( request.getParameter("olaDetails") != null )){
                    String olaDetailsString = request.getParameter("olaDetails");
                    JSONObject olaDetails = new JSONObject(olaDetailsString);
                    if(olaDetails != null) {
                        SLAUtil.getInstance().handleOLADetails(olaDetails,slaDO,Boolean.FALSE);
                    }
                }

                if (slaDO.containsTable("OLADefinition")) {
                    slaRow.set("IS_OLA_CONFIGURED", Boolean.TRUE);
                } else {
                    slaRow.set("IS_OLA_CONFIGURED", Boolean.FALSE);
                }
                slaDO.updateRow(slaRow);
                // The subclass hook runs first, then the whole DataObject is added in one
                // transaction; the returned DataObject replaces slaDO, so the check after commit
                // reads the stored SITEID.
                slaDO = getModifiedDOForAdd(f, slaDO);
                ResourcesUtil.getInstance().getUserTransaction().begin();
                slaDO = rUtil.add(slaDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                // After commit, a site-less SLA is reloaded by name and passed to
                // addConfigToReferedSites together with the name criterion.
                if (slaDO.getValue("SLADefinition", "SITEID", (Criteria) null) == null) {
                    Criteria crit1 = new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getFirstValue("SLADefinition", "SLANAME"), 0);
                    DataObject dob = AdminOperationalUtil.getInstance().getSLADefintionDO(null, crit1);
                    AdminOperationalUtil.getInstance().addConfigToReferedSites(dob, "SLA", crit1);
                }


                HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                Long slaID = (Long) slaRow.get("SLAID");
                setFormValuesNull(f);

            } catch (DataAccessException dae) {
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, add new SLA.");
                logger.log(Level.SEVERE, " Excpetion while trying to add new SLA.", dae);
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")));
                int errorCode = dae.getErrorCode();
                if (errorCode == -9999) {
                    errorCode = 1001;
                }
                sdUtil.handleException(errorCode, request, ht);
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin",
                        "SLA",
                        "Exception while adding the SLA :" + slaName + " for the SiteID" + siteId,
                        dae.toString(),
                        1,
                        1);
                divToShow = "detView";

            } catch (Exception dae) {
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, add new SLA.");
                String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE, message, dae);
                HdServiceDeskUtil.addFailureMessage(request, message, true);
                divToShow = "detView";
            }
        }

        // Every path that reaches this point shares this tail. List-view data, the optional
        // additional-field vector and the slaEsc flag are each loaded in their own try, so one
        // failure only adds a message and the page still renders.
        f.setDivToShow(divToShow);
        try {
            HdAdminUtil.getInstance().setCVToRequest("sla", request);
        } catch (Exception dae) {
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title")), true);
            logger.log(Level.SEVERE, " Exception while trying to get the sla's List.", dae);
        }
		
		//Code added for request additional fields
        if (FeatureConfigurator.IS_REQ_ADD_FIELDS_IN_SLA__ENABLED) {
            try {
                // Additional request fields are published as UDFVector only when the feature flag
                // is on; an error here is only logged.
                Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
                request.setAttribute("UDFVector", udfVec);
            } catch (Exception e) {
                logger.log(Level.SEVERE, " Excpetion while getting request additional fields to show in SLA criteria pick list.", e);
            }
        }
        
        try {
                Criteria criteria = null;
                // A null Criteria fetches every DefaultConfigValue row, but only the first is
                // read. If the table is empty, slaEsc is not set at all.
                DataObject dcvDO = DataAccessUtil.getInstance().get("DefaultConfigValue", criteria);
                if (dcvDO.containsTable("DefaultConfigValue")) {
                    Row row = dcvDO.getFirstRow("DefaultConfigValue");
                    boolean enableSLAEsc = (Boolean) row.get("ENABLESLAESC");   
                    if(enableSLAEsc){
                        request.setAttribute("slaEsc", "ENABLED");
                    }else{
                        request.setAttribute("slaEsc", "DISABLED");
                    }
                }
            }
            catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to get values from Default Configuration table", e);
                   HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enablesla.error"), true);
            }

        return mapping.findForward("slaPage");

    }

    /**
     * Called just before the update transaction. This version returns slaDO unchanged; an override
     * may add or change rows, and its result is what gets written.
     */
    protected DataObject getModifiedDOForUpdate(SLADefForm f, DataObject slaDO) throws Exception {
        return slaDO;
    }

    /**
     * Called just before the add transaction. This version returns slaDO unchanged; an override
     * may add or change rows, and its result is what gets added.
     */
    protected DataObject getModifiedDOForAdd(SLADefForm f, DataObject slaDO) throws Exception {
        return slaDO;
    }

    /**
     * Deletes one SLA by id in its own transaction and returns null on success. If the delete
     * fails because the row is still referenced, it rolls back, reloads the SLA, sets ISDELETED
     * and returns the SLA name. Any other failure is rolled back and rethrown. After a real delete
     * of a site-less SLA, deleteReferingSiteConfigs removes the matching configurations by name.
     */
    private String deleteSLA(HttpServletRequest request, Long slaID, String userName) throws Exception {

        String message = null;
        String status = null;
        String sname = null;
        StringBuffer delBuf = new StringBuffer();
        logger.log(Level.FINE, " Delete SLA");

        try {
            // The SLA is read before deleting it, so its name, comments and site are still
            // available for the audit text and the site-less cleanup.
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.get(sqiSLA);

            // The audit entry is written only when the SLA exists; the delete below runs either
            // way.
            if (slaDO.containsTable("SLADefinition")) {
                sname = (String) slaDO.getFirstValue("SLADefinition", "SLANAME");
                String comm = (String) slaDO.getFirstValue("SLADefinition", "COMMENTS");
                delBuf.append("User:" + userName + " trying to delete Service Level Agreement\n");
                delBuf.append("SLAName:" + sname + " ,Description:" + comm + ", SLAId:" + slaID);
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin",
                        "SLA",
                        delBuf.toString(),
                        "",
                        2,
                        3);

                logger.log(Level.FINE, "Trying to delete Service Level Agreement by " + userName + ":::: " + delBuf.toString());
            }
            ResourcesUtil.getInstance().getUserTransaction().begin();
            rUtil.delete(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0));
            ResourcesUtil.getInstance().getUserTransaction().commit();
            if (slaDO.getFirstValue("SLADefinition", "SITEID") == null) {
                Criteria crit = new Criteria(Column.getColumn("SLADefinition", "SLANAME"), slaDO.getFirstValue("SLADefinition", "SLANAME"), 0);
                AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit, "SLA");
            }
            
        } catch (DataAccessException dae) {
            // The name is set before the error is checked, so it becomes the return value only on
            // the referenced path; every other path rethrows instead of returning.
            message = sname;
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
            // The numeric error code is turned into a symbolic name; only ER_ROW_IS_REFERENCED
            // leads to the mark-as-deleted path.
            String errorString = HdServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
            if (errorString != null && errorString.equals("ER_ROW_IS_REFERENCED")) {

                // A referenced SLA cannot be removed, so it is only marked as deleted
                try {
                    SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);

                    DataObject slaDO = rUtil.get(sqiSLA);
                    logger.log(Level.FINE, "The sla details : {0}", slaDO);
                    if (slaDO.containsTable("SLADefinition")) {
                        Row row = slaDO.getFirstRow("SLADefinition");
                        row.set("ISDELETED", Boolean.TRUE);
                        slaDO.updateRow(row);
                        ResourcesUtil.getInstance().update(slaDO);

                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred while making ISDELETED true.", e);
                    e.printStackTrace();
                    throw e;
                }
            } else {
                logger.log(Level.SEVERE, " Excpetion while trying to delete SLA.", dae);
                dae.printStackTrace();
                throw dae;
            }
        } catch (Exception dae) {
            HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete SLA.");
            dae.printStackTrace();
            throw dae;
        }
        return message;
    }

    /**
     * Builds slaArrayList for the order page from active (ISDELETED false), non-service SLAs of
     * one site, sorted by ORDERID. The siteID parameter picks the site and falls back to the
     * default site when it is missing, "-1" or "null"; the chosen id is published as siteID.
     * Errors add a failure message instead of propagating.
     */
    private void getSLAOrderedView(HttpServletRequest request) throws Exception {
        try {
            SelectQueryImpl sqiSLA = new SelectQueryImpl(Table.getTable("SLADefinition"));
            sqiSLA.addSelectColumn(Column.getColumn("SLADefinition", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
            sqiSLA.addSortColumn(sc);
            sqiSLA.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0));

            String strSiteID = request.getParameter("siteID");
            Long siteID = null;
            if (strSiteID != null && !("-1".equals(strSiteID)) && !("null".equals(strSiteID))) {
                siteID = new Long(strSiteID);
            } else {
                siteID = ServiceDeskUtil.getInstance().getDefaultSiteId();
            }
            request.setAttribute("siteID", siteID);
            sqiSLA.setCriteria(sqiSLA.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, 0)));
            sqiSLA.setCriteria(sqiSLA.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.valueOf(false), 0)));
            DataObject slaDO = rUtil.get(sqiSLA);
            logger.log(Level.FINE, " slaDO " + slaDO);
            Iterator it1 = slaDO.getRows("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, 0));

            // The TreeMap is keyed by SLA id text and ordered by CompareImpl, so the list order
            // comes from that comparator rather than from the order rows were read.
            TreeMap hash = new TreeMap(new CompareImpl());
            while (it1.hasNext()) {
                Row row = (Row) it1.next();
                String slaID = ((Long) row.get("SLAID")).toString();
                String slaName = (String) row.get("SLANAME");
                hash.put(slaID, slaName);
            }

            logger.log(Level.FINE, " hash " + hash);
            // slaArrayList is set only when at least one SLA was found, so an empty site leaves
            // the attribute absent.
            if (hash.size() > 0) {
                HdServiceDeskUtil.getAsArrayListTM(hash, request, "slaArrayList");
            }
        } catch (Exception e) {
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.fetch.slaorder"), true);
            logger.log(Level.SEVERE, "Exception while trying to change the sla's order.", e);
        }
    }

    /**
     * Publishes count entries under arrayName, each with id and name set to the text of its index.
     * For example, count 3 gives "0", "1" and "2". A count of 0 or less sets nothing.
     */
    private void getAsArrayList(int count, HttpServletRequest request, String arrayName) {

        ArrayList arrayList = new ArrayList();

        for (int i = 0; i < count; i++) {
            String str =  new Integer(i).toString();
            CommonListForm f = new CommonListForm();
            f.setName(str);
            f.setId(str);
            arrayList.add(f);
        }
        logger.log(Level.FINE, " arrayList " + arrayList);
        if (arrayList.size() > 0) {
            request.setAttribute(arrayName, arrayList);
        }
    }

    /**
     * Loads an SLA into the form and request for the edit view. Returns true when the
     * SLADefinition row was found and read, and false when it is missing or any exception occurs,
     * each case adding a failure message. It resets the criteria state, rebuilds the criteria rows
     * from the stored query, and fills the first-response and level 1 to 4 escalation fields.
     */
    protected boolean setSLADefFormValues(Long slaID, SLADefForm f, HttpServletRequest request) throws Exception {
        request.setAttribute("slaID", slaID);
        logger.log(Level.FINE, " Inside setSLADefFormValues ");
        // All criteria buckets and flags are replaced here, because getCriteriaContents only adds
        // to them and would otherwise mix in values from an earlier load.
        userVec = new Vector();
        deptVec = new Vector();
        assetVec = new Vector();
        priorityVec = new Vector();
        urgencyVec = new Vector();
        impactVec = new Vector();
        requestTypeVec = new Vector();
        categoryVec = new Vector();
        subcategoryVec = new Vector();
        itemcategoryVec = new Vector();
        levelVec = new Vector();
        supportPlanVec = new Vector();
        accountVec = new Vector();
        siteVec = new Vector();
        itServiceVec = new Vector();
        queueVec = new Vector();
        vipVec = new Vector();
        pocVec = new Vector();
        prodVec = new Vector();
        pocOper = -1;
        logicalOper = false;
        udfValue = new Vector();
        udfName = new Vector();
        udfVecOper = -1;

        try {
            SelectQueryImpl sqiSLA = createSLASelectQuery(slaID);
            DataObject slaDO = rUtil.get(sqiSLA);
            JSONArray slaActionValues = new JSONArray();
            if (slaDO.containsTable("SLADefinition")) {
                Row slaRow = slaDO.getFirstRow("SLADefinition");
                String slaName = (String) slaRow.get("SLANAME");
                // String concatenation turns a null SITEID into the text "null", which the update
                // branch treats as no site.
                String siteId = slaRow.get("SITEID") + "";  
                f.setSlaName(slaName);
                f.setSlaID(slaID.toString());
                f.setSiteId(siteId);

                request.setAttribute("slaName", slaName);
                Boolean isDeleted = (Boolean) slaRow.get("ISDELETED");
                f.setIsDeleted(isDeleted.toString());
                // The isDeleted attribute is set only for deleted SLAs, so the page sees it as
                // absent for active ones.
                if (isDeleted) {
                    request.setAttribute("isDeleted", "true");
                }
                if (slaDO.containsTable("SLA_SelectQuery")) {
                    Long queryID = (Long) slaDO.getFirstValue("SLA_SelectQuery", "QUERYID");
                    logger.log(Level.FINE, " queryID " + queryID);

                    SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                    Criteria queryCriteria = sq.getCriteria();
                    logger.log(Level.FINE, " queryCriteria " + queryCriteria);

                    // A stored query without criteria leaves every criteria row empty and sets no
                    // andor attribute.
                    if (queryCriteria != null) {
                        getCriteriaContents(queryCriteria);

                        if (logicalOper) {
                            request.setAttribute("andor", "on");
                        } else {
                            request.setAttribute("andor", "off");
                        }

                        // Form criteria rows are numbered in a fixed order by kind, one row per
                        // non-empty kind. The string argument is the same kind code
                        // getRuleCriteria reads on save. For example, with only user and priority
                        // criteria, row 1 is user (code 1) and row 2 is priority (code 4).
                        int rowCount = 1;

                        if (userVec.size() > 0) {
                            getCriteriaDisplayValues(userVec, "1", rowCount++, request, f);
                        }

                        if (deptVec.size() > 0) {
                            getCriteriaDisplayValues(deptVec, "2", rowCount++, request, f);
                        }

                        if (assetVec.size() > 0) {
                            getCriteriaDisplayValues(assetVec, "3", rowCount++, request, f);
                        }

                        if (priorityVec.size() > 0) {
                            getCriteriaDisplayValues(priorityVec, "4", rowCount++, request, f);
                        }

                        if (categoryVec.size() > 0) {
                            getCriteriaDisplayValues(categoryVec, "5", rowCount++, request, f);
                        }

                        if (subcategoryVec.size() > 0) {
                            getCriteriaDisplayValues(subcategoryVec, "7", rowCount++, request, f);
                        }

                        if (itemcategoryVec.size() > 0) {
                            getCriteriaDisplayValues(itemcategoryVec, "8", rowCount++, request, f);
                        }

                        if (levelVec.size() > 0) {
                            getCriteriaDisplayValues(levelVec, "6", rowCount++, request, f);
                        }

                        if (urgencyVec.size() > 0) {
                            getCriteriaDisplayValues(urgencyVec, "12", rowCount++, request, f);
                        }

                        if (impactVec.size() > 0) {
                            getCriteriaDisplayValues(impactVec, "13", rowCount++, request, f);
                        }

                        if (requestTypeVec.size() > 0) {
                            getCriteriaDisplayValues(requestTypeVec, "14", rowCount++, request, f);
                        }

                        if (itServiceVec.size() > 0) {
                            getCriteriaDisplayValues(itServiceVec, "15", rowCount++, request, f);
                        }

                        if (queueVec.size() > 0) {
                            getCriteriaDisplayValues(queueVec, "16", rowCount++, request, f);
                        }

                        if (siteVec.size() > 0) {
                            getCriteriaDisplayValues(siteVec, "11", rowCount++, request, f);
                        }

                        if (vipVec.size() > 0) {
                            getCriteriaDisplayValues(vipVec, "17", rowCount++, request, f);
                        }
                        // Product and point-of-contact rows are produced only under the licenses
                        // whose joins and columns createSelectQuery adds.
                        if (ServiceDeskUtil.isSCPLicense() && prodVec.size() > 0) {
                            getCriteriaDisplayValues(prodVec, "203", rowCount++, request, f);
                        }
                        if (ServiceDeskUtil.isMSPLicense() && pocVec.size() > 0) {
                            getCriteriaDisplayValues(pocVec, String.valueOf(200), rowCount++, request, f);
                        }
                        // All additional fields share code "0"; getCriteriaDisplayValues then
                        // writes one row per field name, starting at the current rowCount.
                        if (udfValue.size() > 0) {
                            getCriteriaDisplayValues(udfValue, "0", rowCount++, request, f);
                        }
                    }
                }

                // A null due-by value leaves the matching form field as it already was, rather
                // than clearing it.
                Long dueByDays = (Long) slaRow.get("DUEBYDAYS");
                if (dueByDays != null) {
                    f.setDueByDays(dueByDays.toString());
                }

                Long dueByHours = (Long) slaRow.get("DUEBYHOURS");
                if (dueByHours != null) {
                    f.setDueByHours(dueByHours.toString());
                }

                Long dueByMinutes = (Long) slaRow.get("DUEBYMINUTES");
                if (dueByMinutes != null) {
                    f.setDueByMinutes(dueByMinutes.toString());
                }

                Long frDueByDays = (Long) slaRow.get("FR_DUEBYDAYS");
                if (frDueByDays != null) {
                    f.setFrDueByDays(frDueByDays.toString());
                }

                Long frDueByHours = (Long) slaRow.get("FR_DUEBYHOURS");
                if (frDueByHours != null) {
                    f.setFrDueByHours(frDueByHours.toString());
                }

                Long frFueByMinutes = (Long) slaRow.get("FR_DUEBYMINUTES");
                if (frFueByMinutes != null) {
                    f.setFrDueByMinutes(frFueByMinutes.toString());
                }

                // IS_FR_ENABLED, OVERRIDEOH, OVERRIDEHOLIDAYS and OVERRIDEWEEKENDS are unboxed or
                // cast straight from the row, so these columns are expected to be non-null.
                boolean isFrEnabled = (Boolean) slaRow.get("IS_FR_ENABLED");
                if (isFrEnabled) {
                    f.setFrEnabled("on");
                } else {
                    f.setFrEnabled(null);
                }

                boolean overrideOperatingHours = (Boolean) slaRow.get("OVERRIDEOH");
                if (overrideOperatingHours) {
                    f.setOverrideOperatingHours("on");
                } else {
                    f.setOverrideOperatingHours(null);
                }

                f.setOverrideHolidays((Boolean) slaRow.get("OVERRIDEHOLIDAYS"));

                f.setOverrideWeekends((Boolean) slaRow.get("OVERRIDEWEEKENDS"));

                String comments = (String) slaRow.get("COMMENTS");
                f.setComments(comments);

                // First response escalation
                ArrayList<JSONArray> escalationGroupRoles = new ArrayList<JSONArray>();
                // Index 0 of both lists holds the first-response recipients and index n the
                // level-n recipients. ArrayList.add(index, …) needs index ≤ size, so index 0 must
                // be filled first and the levels must come in order 1, 2, 3, 4, which the LEVEL
                // sort below provides.
                ArrayList<JSONArray> escalationUsers = new ArrayList<JSONArray>();
                // One query object is reused for each escalation; only its criteria change, to the
                // current ESCALATETOID.
                SelectQueryImpl roleQry = new SelectQueryImpl(Table.getTable("EscalateToN"));
                roleQry.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                JSONArray roleArray = new JSONArray();
                JSONArray userArray = new JSONArray();
                if (slaDO.containsTable("SLAEscalation")) {

                    Criteria crit = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", 0);

                    // Reads the FR_SLA escalation of this SLA from the rows already loaded, so no
                    // extra query is needed for it.
                    Row frEsc = slaDO.getRow("SLAEscalation", crit);
                    Boolean ticOwner = (Boolean) frEsc.get("ESCTOTICKETOWNER");
                    ((Long) frEsc.get("LEVEL")).intValue();
                    boolean status = (Boolean) frEsc.get("STATUS");
                    roleQry.setCriteria(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), frEsc.get("ESCALATETOID"), 0));

                    DataObject roleDO = rUtil.get(roleQry);
                    Iterator roleIt = roleDO.getRows("EscalateToN");
                    while (roleIt.hasNext()) {
                        Row frRow = (Row) roleIt.next();
                        // A recipient row with a USERID is shown as a user by name; otherwise it
                        // is shown as a role, using ORGROLEID and its display name.
                        Object userId = frRow.get("USERID");
                        if (userId != null) {
                            userArray.put(new JSONObject().put("id", (Long) userId).put("name", sdUtil.getUserName((Long) userId)));
                        } else {
                            roleArray.put(new JSONObject().put("id", frRow.getLong("ORGROLEID")).put("name", RoleUtils.getInstance().getRoleDisplayNameFromId(frRow.getLong("ORGROLEID"))));
                        }
                    }
                    escalationGroupRoles.add(0, roleArray);
                    roleArray = new JSONArray();
                    // The ticket owner appears as a pseudo-user with id -1, matching the "-1"
                    // notify code the save paths look for.
                    if (ticOwner) {
                        userArray.put(new JSONObject().put("id", -1L).put("name", "$Ticket Owner"));
                    }
                    escalationUsers.add(0, userArray);

                    userArray = new JSONArray();

                    Long escalateAfterDays = (Long) frEsc.get("ESCAFTERDAYS");
                    Long escalateAfterHours = (Long) frEsc.get("ESCAFTERHOURS");
                    Long escalateAfterMinutes = (Long) frEsc.get("ESCAFTERMINUTES");
                    long escalateAfterDay = escalateAfterDays.longValue();
                    long escalateAfterHour = escalateAfterHours.longValue();
                    long escalateAfterMinute = escalateAfterMinutes.longValue();
                    // Negative stored parts mean escalate-before. They are shown as positive
                    // numbers, and the before/after radio carries the sign instead. For example, a
                    // stored 0 days, −2 hours and −30 minutes shows as 0, 2 and 30 with
                    // "escbefore".
                    if (escalateAfterDay < 0 || escalateAfterHour < 0 || escalateAfterMinute < 0) {
                        if (escalateAfterDay < 0) {
                            escalateAfterDays = -escalateAfterDays;
                        }
                        if (escalateAfterHour < 0) {
                            escalateAfterHours = -escalateAfterHours;
                        }
                        if (escalateAfterMinute < 0) {
                            escalateAfterMinutes = -escalateAfterMinutes;
                        }
                    }

                    // First-response action values are collected into slaActionValues under slot
                    // 5, the same slot number the save loops pass for it.
                    if (slaDO.containsTable("SLA_WOStates")) {
                        SLAUtil.getInstance().getEscalationActionValues(5, (Long) frEsc.get("ESCALATIONID"), slaActionValues, slaDO);
                    }

                    // The checkbox is shown ticked only for an enabled escalation that has at
                    // least one recipient: a user, a role or the ticket owner.
                    if (status && (escalationUsers.get(0).length() > 0 || escalationGroupRoles.get(0).length() > 0)) {
                        f.setCheckbox0("on");
                        request.setAttribute("checkbox0", "on");
                    }

                    if (status && ticOwner) {
                        f.setCheckbox0("on");
                        request.setAttribute("checkbox0", "on");
                    }

                    if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                        f.setEscalateBefore0("escafter");
                    } else {
                        f.setEscalateBefore0("escbefore");
                    }
                    f.setEscalateAfterDays0(escalateAfterDays.toString());
                    f.setEscalateAfterHours0(escalateAfterHours.toString());
                    f.setEscalateAfterMinutes0(escalateAfterMinutes.toString());
                }

                // The second query reads the escalations other than FR_SLA, sorted by LEVEL
                // ascending, so the indexed list inserts below stay in order.
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLAEscalation"));
                SortColumn sc = new SortColumn(Column.getColumn("SLAEscalation", "LEVEL"), true);
                sqi.addSortColumn(sc);
                Criteria criteria = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
                Criteria criteria1 = new Criteria(new Column("SLAEscalation", "ESCALATION_TYPE"), "FR_SLA", 1);
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATETOID"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "ESCTOTICKETOWNER"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "LEVEL"));
                sqi.addSelectColumn(Column.getColumn("SLAEscalation", "STATUS"));

                sqi.setCriteria(criteria.and(criteria1));

                DataObject escalateToNDO = rUtil.get(sqi);
                logger.log(Level.FINE, " escalateToNDO " + escalateToNDO);

                Iterator it = escalateToNDO.getRows("SLAEscalation");
                while (it.hasNext()) {
                    Row row = (Row) it.next();

                    Boolean ticOwner = (Boolean) row.get("ESCTOTICKETOWNER");
                    int level = ((Long) row.get("LEVEL")).intValue();
                    boolean status = (Boolean) row.get("STATUS");

                    logger.log(Level.FINE, " level " + level);

                    roleQry.setCriteria(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), row.get("ESCALATETOID"), 0));

                    DataObject roleDO = rUtil.get(roleQry);
                    Iterator roleIt = roleDO.getRows("EscalateToN");
                    while (roleIt.hasNext()) {
                        Row roleRow = (Row) roleIt.next();
                        Object userId = roleRow.get("USERID");
                        if (userId != null) {
                            userArray.put(new JSONObject().put("id", (Long) userId).put("name", sdUtil.getUserName((Long) userId)));
                        } else {
                            roleArray.put(new JSONObject().put("id", roleRow.getLong("ORGROLEID")).put("name", RoleUtils.getInstance().getRoleDisplayNameFromId(roleRow.getLong("ORGROLEID"))));
                        }
                    }
                    // Each level's recipients go in at the index equal to its level, next to the
                    // first-response entry at index 0.
                    escalationGroupRoles.add(level, roleArray);
                    roleArray = new JSONArray();
                    if (ticOwner) {
                        userArray.put(new JSONObject().put("id", -1L).put("name", "$Ticket Owner"));
                    }
                    escalationUsers.add(level, userArray);

                    userArray = new JSONArray();

                    Long escalateAfterDays = (Long) row.get("ESCAFTERDAYS");
                    Long escalateAfterHours = (Long) row.get("ESCAFTERHOURS");
                    Long escalateAfterMinutes = (Long) row.get("ESCAFTERMINUTES");

                    long escalateAfterDay = escalateAfterDays.longValue();
                    long escalateAfterHour = escalateAfterHours.longValue();
                    long escalateAfterMinute = escalateAfterMinutes.longValue();

                    if (escalateAfterDay < 0 || escalateAfterHour < 0 || escalateAfterMinute < 0) {
                        if (escalateAfterDay < 0) {
                            escalateAfterDays = -escalateAfterDays;
                        }
                        if (escalateAfterHour < 0) {
                            escalateAfterHours = -escalateAfterHours;
                        }
                        if (escalateAfterMinute < 0) {
                            escalateAfterMinutes = -escalateAfterMinutes;
                        }
                    }

                    // Level action values are collected into slaActionValues under the level
                    // number, matching slots 1 to 4 used when saving.
                    if (slaDO.containsTable("SLA_WOStates")) {
                        SLAUtil.getInstance().getEscalationActionValues(level, (Long) row.get("ESCALATIONID"), slaActionValues, slaDO);
                    }

                    // Levels 1 to 4 each fill their own form fields; a level outside that range is
                    // still added to the recipient lists but fills no form fields.
                    switch (level) {
                        case 1:
                            if (status && (escalationUsers.get(1).length() > 0 || escalationGroupRoles.get(1).length() > 0)) {
                                f.setCheckbox1("on");
                                request.setAttribute("checkbox1", "on");
                            }

                            if (status && ticOwner) {
                                f.setCheckbox1("on");
                                request.setAttribute("checkbox1", "on");
                            }

                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore1("escafter");
                            } else {
                                f.setEscalateBefore1("escbefore");
                            }

                            f.setEscalateAfterDays1(escalateAfterDays.toString());
                            f.setEscalateAfterHours1(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes1(escalateAfterMinutes.toString());
                            break;
                        case 2:
                            if (status && (escalationUsers.get(2).length() > 0 || escalationGroupRoles.get(2).length() > 0)) {
                                f.setCheckbox2("on");
                                request.setAttribute("checkbox2", "on");
                            }

                            if (status && ticOwner) {
                                f.setCheckbox2("on");
                                request.setAttribute("checkbox2", "on");
                            }

                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore2("escafter");
                            } else {
                                f.setEscalateBefore2("escbefore");
                            }

                            f.setEscalateAfterDays2(escalateAfterDays.toString());
                            f.setEscalateAfterHours2(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes2(escalateAfterMinutes.toString());
                            break;
                        case 3:
                            if (status && (escalationUsers.get(3).length() > 0 || escalationGroupRoles.get(3).length() > 0)) {
                                f.setCheckbox3("on");
                                request.setAttribute("checkbox3", "on");
                            }

                            if (status && ticOwner) {
                                f.setCheckbox3("on");
                                request.setAttribute("checkbox3", "on");
                            }

                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore3("escafter");
                            } else {
                                f.setEscalateBefore3("escbefore");
                            }

                            f.setEscalateAfterDays3(escalateAfterDays.toString());
                            f.setEscalateAfterHours3(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes3(escalateAfterMinutes.toString());
                            break;
                        case 4:
                            if (status && (escalationUsers.get(4).length() > 0 || escalationGroupRoles.get(4).length() > 0)) {
                                f.setCheckbox4("on");
                                request.setAttribute("checkbox4", "on");
                            }

                            if (status && ticOwner) {
                                f.setCheckbox4("on");
                                request.setAttribute("checkbox4", "on");
                            }

                            if (escalateAfterDay >= 0 && escalateAfterHour >= 0 && escalateAfterMinute >= 0) {
                                f.setEscalateBefore4("escafter");
                            } else {
                                f.setEscalateBefore4("escbefore");
                            }

                            f.setEscalateAfterDays4(escalateAfterDays.toString());
                            f.setEscalateAfterHours4(escalateAfterHours.toString());
                            f.setEscalateAfterMinutes4(escalateAfterMinutes.toString());
                            break;
                    }
                }
                // When no OLA rows exist, an empty JSON object is published, so olaDetails is
                // always present on the request.
                JSONObject olaDetails = new JSONObject();
                if(slaDO.containsTable("OLADefinition")) {
                    olaDetails = SLAUtil.getInstance().getOLADetails(slaDO);
                }
                request.setAttribute("olaDetails",olaDetails);
                request.setAttribute("actionValues", slaActionValues);
                request.setAttribute("escalationGroupRoles", escalationGroupRoles);
                request.setAttribute("escalationUsers", escalationUsers);
                return true;
            } else {
                String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
                logger.log(Level.SEVERE, msg);
                HdServiceDeskUtil.addFailureMessage(request, msg, false);
            }

        } catch (Exception e) {
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.title"));
            logger.log(Level.SEVERE, message, e);
            HdServiceDeskUtil.addFailureMessage(request, message, true);
        }
        return false;
    }

    /**
     * Returns the form to blank defaults after a save or cancel. Times become "0", recipients,
     * selections and checkboxes become null, the override flags become false, and all twenty
     * criteria values are cleared.
     */
    private void setFormValuesNull(SLADefForm f) {
        f.setSlaID(null);
        f.setSlaName(null);
        f.setFromDate(null);
        f.setToDate(null);
        f.setUserID(null);
        f.setDepartmentID(null);
        f.setAssetID(null);
        f.setPriorityID(null);
        f.setCategoryID(null);
        f.setLevelID(null);
        f.setSupportPlanID(null);
        f.setAccountID(null);
        f.setOverrideOperatingHours(null);
        f.setOverrideHolidays(false);
        f.setOverrideWeekends(false);
        f.setFrEnabled(null);
        f.setDueByDays("0");
        f.setDueByHours("0");
        f.setDueByMinutes("0");
        f.setFrDueByDays("0");
        f.setFrDueByHours("0");
        f.setFrDueByMinutes("0");
        f.setComments(null);
        f.setEscalateAfterDays1("0");
        f.setEscalateAfterHours1("0");
        f.setEscalateAfterMinutes1("0");
        f.setNotifyList1(null);
        f.setSelected1(null);
        f.setCheckbox1(null);
        f.setEscalateAfterDays2("0");
        f.setEscalateAfterHours2("0");
        f.setEscalateAfterMinutes2("0");
        f.setNotifyList2(null);
        f.setSelected2(null);
        f.setCheckbox2(null);
        f.setEscalateAfterDays3("0");
        f.setEscalateAfterHours3("0");
        f.setEscalateAfterMinutes3("0");
        f.setNotifyList3(null);
        f.setSelected3(null);
        f.setCheckbox3(null);
        f.setEscalateAfterDays4("0");
        f.setEscalateAfterHours4("0");
        f.setEscalateAfterMinutes4("0");
        f.setNotifyList4(null);
        f.setSelected4(null);
        f.setCheckbox4(null);
        f.setEscalateAfterDays0("0");
        f.setEscalateAfterHours0("0");
        f.setEscalateAfterMinutes0("0");
        f.setNotifyList0(null);
        f.setSelected0(null);
        f.setCheckbox0(null);
        f.setRowVal1(null);
        f.setRowVal2(null);
        f.setRowVal3(null);
        f.setRowVal4(null);
        f.setRowVal5(null);
        f.setRowVal6(null);
        f.setRowVal7(null);
        f.setRowVal8(null);
        f.setRowVal9(null);
        f.setRowVal10(null);
        f.setRowVal11(null);
        f.setRowVal12(null);
        f.setRowVal13(null);
        f.setRowVal14(null);
        f.setRowVal15(null);
        f.setRowVal16(null);
        f.setRowVal17(null);
        f.setRowVal18(null);
        f.setRowVal19(null);
        f.setRowVal20(null);
    }

    /**
     * Walks a Criteria tree depth first. A leaf, having neither a left nor a right child, adds its
     * value to the bucket chosen by its column name; a branch recurses left, then right. Only the
     * first AND met sets logicalOper, and nothing sets it back, so a tree that mixes AND and OR
     * reports AND.
     */
    private void getCriteriaContents(Criteria customViewCriteria)
            throws Exception {
        Criteria right_criteria = customViewCriteria.getRightCriteria();
        Criteria left_criteria = customViewCriteria.getLeftCriteria();
        if (left_criteria != null || right_criteria != null) {
        } else {
            // At a leaf, the column name alone decides the bucket; the table name is not checked.
            String name = customViewCriteria.getColumn().getColumnName();
            Object value = customViewCriteria.getValue();

            logger.log(Level.FINE, "getCriteriaContents >>> field name : " + name + " value=" + value);

            if ((name.equals("REQUESTERID"))) {
                userVec.add(value);
            } else if ((name.equals("DEPTNAME"))) {
                deptVec.add(value);
            } else if ((name.equals("ASSETID"))) {
                assetVec.add(value);
            } else if ((name.equals("PRIORITYID"))) {
                priorityVec.add(value);
            } else if ((name.equals("URGENCYID"))) {
                urgencyVec.add(value);
            } else if ((name.equals("IMPACTID"))) {
                impactVec.add(value);
            } else if ((name.equals("REQUESTTYPEID"))) {
                requestTypeVec.add(value);
            } else if ((name.equals("LEVELID"))) {
                levelVec.add(value);
            } else if ((name.equals("CATEGORYID"))) {
                categoryVec.add(value);
            } else if ((name.equals("SUBCATEGORYID"))) {
                subcategoryVec.add(value);
            } else if ((name.equals("ITEMID"))) {
                itemcategoryVec.add(value);
            } else if ((name.equals("SERVICEID"))) {
                itServiceVec.add(value);
            } else if ((name.equals("QUEUEID"))) {
                queueVec.add(value);
            } else if ((name.equals("ISVIPUSER"))) {
                vipVec.add(value);
            } else if ((ServiceDeskUtil.isSCPLicense()) && (name.equals("PRODUCT_ID"))) {
                prodVec.add(value);
            } else if (ServiceDeskUtil.isMSPLicense() && name.equals("POCID")) {
                // For point of contact, only the comparator matters. Equal (0) is recorded as
                // "true" and anything else as "false", the reverse of how getRuleCriteria builds
                // POCID criteria from those words.
                pocOper = customViewCriteria.getComparator();
                if(pocOper == 0){
                    pocVec.add("true");
                }
                else{
                    pocVec.add("false");
                }
            }
            else if(name.startsWith("UDF_")) {
                // Additional-field values are kept per field name in udfMap1; the first time a
                // name appears it goes into udfName, with its comparator saved in udfMap. For
                // example, UDF_CHAR1 = a then UDF_CHAR1 = b gives udfName [UDF_CHAR1] and udfMap1
                // {UDF_CHAR1: [a, b]}.
                Vector udfVec = new Vector();
                udfVecOper = customViewCriteria.getComparator();
                logger.log(Level.FINE, "udf operator: {0} ", udfVecOper);
                udfValue.add(value);
                udfVec.add(value);
                if(udfName.contains(name)) {
                    udfVec = (Vector) udfMap1.get(name);
                    udfVec.add(value);
                }else {
                    udfName.add(name);
                    udfMap.put(name, udfVecOper);
                }
                udfMap1.put(name, udfVec);
            }
            // SITEID is tested outside the chain above, so a site criterion is recorded in siteVec
            // on its own.
            if ((name.equals("SITEID"))) {
                siteVec.add(value);
            }
        }

        if (left_criteria != null) {
            getCriteriaContents(left_criteria);
        }

        if (right_criteria != null) {
            // The operator is read only until the first AND is found; the check trims it first.
            if (!logicalOper) {
                String logical_operator = customViewCriteria.getOperator();
                if (logical_operator.trim().equals("AND")) {
                    logicalOper = true;
                }
            }
            getCriteriaContents(right_criteria);
        }
    }

    /**
     * Builds the request query that stored SLA criteria run against. WorkOrder is joined to its
     * states, department, SLA and escalation tables, queue, requester, assets and the dynamic
     * additional-field table, plus product tables under the SCP license and account tables under
     * the MSP license. Every column that getRuleCriteria may choose comes from a table joined
     * here, so a new criterion kind needs a matching join.
     */
    private SelectQueryImpl createSelectQuery() throws Exception {

        // The additional-field table name is looked up at run time, and the same lookup is
        // repeated in getRuleCriteria, so both sides use the same table.
        String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, Join.INNER_JOIN);
        sqi.addJoin(join1);

        String[] joinCol13 = {"DEPTID"};
        String[] joinCol14 = {"DEPTID"};
        Join join12 = new Join("WorkOrder", "DepartmentDefinition", joinCol13, joinCol14, Join.INNER_JOIN);
        sqi.addJoin(join12);
        if (ServiceDeskUtil.isSCPLicense()) {
            String[] joinCol15 = {"WORKORDERID"};
            String[] joinCol16 = {"WORKORDERID"};
            Join join13 = new Join("WorkOrder", "WorkOrder_Product", joinCol15, joinCol16, Join.LEFT_JOIN);
            sqi.addJoin(join13);
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Product", "*"));
        }

        String[] joinCol21 = {"SLAID"};
        String[] joinCol22 = {"SLAID"};
        Join join2 = new Join("WorkOrder", "SLADefinition", joinCol21, joinCol22, Join.LEFT_JOIN);
        sqi.addJoin(join2);

        String[] joinCol31 = {"SLAID"};
        String[] joinCol32 = {"SLAID"};
        Join join3 = new Join("SLADefinition", "SLAEscalation", joinCol31, joinCol32, Join.INNER_JOIN);
        sqi.addJoin(join3);

        String[] joinCol41 = {"SLAID"};
        String[] joinCol42 = {"SLAID"};
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);

        String[] joinCol51 = {"ESCALATETOID"};
        String[] joinCol52 = {"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, Join.INNER_JOIN);
        sqi.addJoin(join5);

        String[] joinCol61 = {"ESCALATETOID"};
        String[] joinCol62 = {"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, Join.LEFT_JOIN);
        sqi.addJoin(join6);

        String[] woJoin = {"WORKORDERID"};
        String[] woqueue = {"QUEUEID"};
        Join queueJoin = new Join("WorkOrder", "WorkOrder_Queue", woJoin, woqueue, Join.LEFT_JOIN);
        sqi.addJoin(queueJoin);

        String[] joinCol71 = {"REQUESTERID"};
        String[] joinCol72 = {"USERID"};
        Join join7 = new Join("WorkOrder", "SDUser", joinCol71, joinCol72, Join.INNER_JOIN);
        sqi.addJoin(join7);

        String[] woasset1 = {"WORKORDERID"};
        String[] woasset2 = {"WORKORDERID"};
        Join join10 = new Join("WorkOrder", "WorkOrderToAsset", woasset1, woasset2, Join.LEFT_JOIN);
        sqi.addJoin(join10);
        
        if(ServiceDeskUtil.isMSPLicense()) {
            String[] joinCol210 = {"WORKORDERID"};
            String[] joinCol220 = {"ACCOUNTID"};
            Join join21 = new Join("WorkOrder", "WorkOrderAccountMapping", joinCol210, joinCol220, Join.LEFT_JOIN);
            sqi.addJoin(join21);
            String[] joinCol230 = {"ORG_ID"};
            Join join22 = new Join("WorkOrderAccountMapping", "AccountDefinition", joinCol220, joinCol230, Join.LEFT_JOIN);
            sqi.addJoin(join22);
            sqi.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
            sqi.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        }

        String[] joinCol23 = {"WORKORDERID"};
        String[] joinCol24 = {"WORKORDERID"};
        Join join23 = new Join("WorkOrder", udfTableName, joinCol23, joinCol24, Join.LEFT_JOIN);
        sqi.addJoin(join23);

        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));

        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        sqi.addSelectColumn(Column.getColumn(udfTableName, "*"));

        return sqi;
    }

    /**
     * Reads one SLA, or every SLA when the id is null, with its escalations, mediator and
     * recipient rows, select-query link, SLA_WOStates rows and OLA rows, sorted by OLA GROUPSET.
     * Because of the inner joins, an SLA lacking escalation, mediator or select-query rows is not
     * returned.
     */
    protected SelectQueryImpl createSLASelectQuery(Long slaID) {

        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));

        Criteria criteria = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0);

        String[] joinCol11 = {"SLAID"};
        String[] joinCol12 = {"SLAID"};
        Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11, joinCol12, Join.INNER_JOIN);
        sqi.addJoin(join1);

        String[] joinCol41 = {"SLAID"};
        String[] joinCol42 = {"SLAID"};
        Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);

        String[] joinCol51 = {"ESCALATETOID"};
        String[] joinCol52 = {"ESCALATETOID"};
        Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51, joinCol52, Join.INNER_JOIN);
        sqi.addJoin(join5);

        String[] joinCol61 = {"ESCALATETOID"};
        String[] joinCol62 = {"ESCALATETOID"};
        Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61, joinCol62, Join.LEFT_JOIN);
        sqi.addJoin(join6);

        String[] joinCol71 = {"ESCALATIONID"};
        String[] joinCol72 = {"ESCALATIONID"};
        Join join7 = new Join("SLAEscalation", "SLA_WOStates", joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join7);

        String[] joinCol81 = {"SLAID"};
        String[] joinCol82 = {"SLAID"};
        Join olaJoin = new Join("SLADefinition", "OLADefinition", joinCol81, joinCol82, Join.LEFT_JOIN);
        sqi.addJoin(olaJoin);
        
        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
        sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));
        sqi.addSortColumn(new SortColumn(Column.getColumn("OLADefinition", "GROUPSET"), true));


        // The id criterion is applied only for a non-null id, which is what lets callers such as
        // getOrderID and the save-order path fetch every SLA.
        if (slaID != null && criteria != null) {
            sqi.setCriteria(criteria);
        }

        return sqi;
    }

    /**
     * Combines the twenty form criteria rows, in order 1 to 20, into one Criteria through
     * getRuleCriteria and sets it on the query from createSelectQuery. An andor value of "and"
     * joins rows with AND; anything else, including null, joins with OR. When no row is usable,
     * the query's criteria is null.
     */
    private SelectQueryImpl getSLASelectQuery(SLADefForm f)
            throws Exception {

        Criteria queryCriteria = null;
        String comp = f.getAndor();
        boolean isAnd = false;

        if (comp != null && comp.equals("and")) {
            isAnd = true;
        }

        String val1 = f.getRowVal1();
        String val2 = f.getRowVal2();
        String val3 = f.getRowVal3();
        String val4 = f.getRowVal4();
        String val5 = f.getRowVal5();
        String val6 = f.getRowVal6();
        String val7 = f.getRowVal7();
        String val8 = f.getRowVal8();
        String val9 = f.getRowVal9();
        String val10 = f.getRowVal10();
        String val11 = f.getRowVal11();
        String val12 = f.getRowVal12();
        String val13 = f.getRowVal13();
        String val14 = f.getRowVal14();
        String val15 = f.getRowVal15();
        String val16 = f.getRowVal16();
        String val17 = f.getRowVal17();
        String val18 = f.getRowVal18();
        String val19 = f.getRowVal19();
        String val20 = f.getRowVal20();

        queryCriteria = getRuleCriteria(val1, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val2, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val3, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val4, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val5, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val6, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val7, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val8, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val9, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val10, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val11, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val12, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val13, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val14, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val15, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val16, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val17, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val18, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val19, queryCriteria, isAnd);
        queryCriteria = getRuleCriteria(val20, queryCriteria, isAnd);

        logger.log(Level.FINE, " queryCriteria {0}", queryCriteria);

        SelectQueryImpl sqi = createSelectQuery();

        logger.log(Level.FINE, "QRY XXX = " + RelationalAPI.getInstance().getSelectSQL(sqi));
        sqi.setCriteria(queryCriteria);
        logger.log(Level.FINE, "constructed query = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
        return sqi;
    }

    /**
     * Parses one encoded row of the form "code,value1,value2,..." into an IN criterion (comparator
     * 8) on the column for that code, then joins it to criteria with AND or OR. For example,
     * "4,2,3" gives WorkOrderStates.PRIORITYID IN (2, 3). An empty, null or "null" row, or a row
     * with a single token, leaves criteria unchanged.
     */
    private Criteria getRuleCriteria(String str, Criteria criteria, boolean isAnd)
            throws Exception {

        logger.log(Level.FINE, " inside getRuleCriteria  \n str " + str + " \n criteria " + criteria + " \n isAnd " + isAnd);

        Vector vec = new Vector();
        int prop = -1;
        Criteria locCriteria = null;

        Column column = null;
        String col = null;
        boolean isCommaToBeReplaced = false;

        if (str != null && !(str.equals("")) && !str.equals("null")) {
            logger.log(Level.FINE, " inside if ");
            vec = strUtil.makeVector(str, ",");
            logger.log(Level.FINE, " vec {0}", vec);

            // With two or more tokens, the first is read as the kind code and removed from both
            // vec and str. A non-numeric first token sets prop to 0 and is left in place; the
            // default branch then reads it as the additional-field column name.
            if (vec.size() > 1) {
                try {
                    prop = new Integer((String) vec.get(0)).intValue();
                    vec.remove(0);
                    str = str.substring(str.indexOf(",") + 1);

                } catch (Exception e) {
                    prop = 0;
                }

            }
            logger.log(Level.INFO, "prop = " + prop);
            logger.log(Level.INFO, "prop = " + vec.size());

            // Nothing is built when the code is still -1 (single token) or when no values remain
            // after the code.
            if (prop >= 0 && vec.size() > 0) {
                switch (prop) {
                    case 1:
                        column = Column.getColumn("WorkOrder", "REQUESTERID");
                        break;
                    case 2:
                        column = Column.getColumn("DepartmentDefinition", "DEPTNAME");
                        break;
                    case 3:
                        column = Column.getColumn("WorkOrderToAsset", "ASSETID");
                        break;
                    case 4:
                        column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                        break;
                    case 5:
                        column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                        break;
                    case 6:
                        column = Column.getColumn("WorkOrderStates", "LEVELID");
                        break;
                    case 7:
                        column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
                        break;
                    case 8:
                        column = Column.getColumn("WorkOrderStates", "ITEMID");
                        break;

                    case 12:
                        column = Column.getColumn("WorkOrderStates", "URGENCYID");
                        break;
                    case 13:
                        column = Column.getColumn("WorkOrderStates", "IMPACTID");
                        break;
                    case 14:
                        column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                        break;
                    case 15:
                        column = Column.getColumn("WorkOrder", "SERVICEID");
                        break;
                    case 16:
                        column = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                        break;

                    case 17:
                        column = Column.getColumn("SDUser", "ISVIPUSER");
                        break;
                    case 200:
                        column = Column.getColumn("AccountDefinition","POCID");
                        break;
                    case 203:
                        column = Column.getColumn("WorkOrder_Product", "PRODUCT_ID");
                        break;

                    default:
                        // For additional fields, the next token names the column in the dynamic
                        // field table and the rest are values. For example, "UDF_CHAR1,x,y" gives
                        // that column IN (x, y).
                        col = (String) vec.get(0);
                        vec.remove(0);
                        str = str.substring(str.indexOf(",") + 1);
                        if(str.contains(",,")) {
                            isCommaToBeReplaced = true;
                        }
                        String udfTableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
                        column = Column.getColumn(udfTableName, col);
                        break;

                }

                if (prop == 11) {
                    column = Column.getColumn("WorkOrder", "SITEID");
                }

                logger.log(Level.FINE, " prop {0}", new Integer(prop));
                logger.log(Level.FINE, " column {0}", column);
                logger.log(Level.FINE, " vec {0}", vec);
                if (column != null) {

                    Criteria c = null;

                    // By this point str holds only the values, so split(",") gives the list used
                    // in the IN criterion.
                    c = new Criteria(column, str.split(","), 8);
                    // For point of contact under an MSP license, the IN criterion is replaced.
                    // Each "true" adds POCID equal to null and any other value adds POCID not
                    // equal to null, ORed together.
                    if (ServiceDeskUtil.isMSPLicense() && prop == 200){
                        c = null;
                        String[] values = str.split(",");
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].equals("true")) {
                                if (c == null) {
                                    c = new Criteria(column, null, 0, false);
                                } else {
                                    c = c.or(new Criteria(column, null, 0, false));
                                }
                            } else {
                                if (c == null) {
                                    c = new Criteria(column, null, 1, false);
                                } else {
                                    c = c.or(new Criteria(column, null, 1, false));
                                }
                            }
                        }
                    }
                    

                    if (locCriteria == null) {
                        locCriteria = c;
                    } else {
                        locCriteria = locCriteria.or(c);
                    }

                    logger.log(Level.FINE, " c {0}", c);
                    logger.log(Level.FINE, " locCriteria {0}", locCriteria);

                }

            }

            // The new row's criterion starts the result when none exists yet; otherwise it is
            // joined with AND or OR according to isAnd.
            if (locCriteria != null) {
                if (criteria != null) {
                    if (isAnd) {
                        criteria = criteria.and(locCriteria);
                    } else {
                        criteria = criteria.or(locCriteria);
                    }
                } else {
                    criteria = locCriteria;
                }
            }
        }
        logger.log(Level.FINE, " criteria {0}", criteria);
        return criteria;
    }

    /**
     * Returns the number of SLADefinition rows from createSLASelectQuery plus one, or 1 when there
     * are none. For example, five SLAs give 6. It counts rows, deleted ones included, rather than
     * reading the largest ORDERID.
     */
    private Long getOrderID() throws Exception {

        Vector orderVec = new Vector();
        SelectQueryImpl sqiSLA = createSLASelectQuery(null);
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
        sqiSLA.addSortColumn(sc);

        DataObject slaDO = rUtil.get(sqiSLA);
        logger.log(Level.FINE, " slaDO " + slaDO);

        if (slaDO.containsTable("SLADefinition")) {
            Iterator it1 = slaDO.getRows("SLADefinition");
            while (it1.hasNext()) {
                Row row = (Row) it1.next();
                orderVec.add((Long) row.get("ORDERID"));
            }
        }
        logger.log(Level.FINE, " orderVec " + orderVec);

        int size = orderVec.size();

        Long order = null;

        if (size > 0) {
            order = new Long(size + 1);
        } else {
            order = new Long(1);
        }

        logger.log(Level.FINE, " order " + order);

        return order;
    }

    /**
     * Writes the stored value string and the display text into form row 1 to 20; any other row
     * number is ignored, so criteria beyond row 20 are dropped.
     */
    private void setRowValues(int row, String values, String names, SLADefForm f) {
        switch (row) {
            case 1:
                f.setRowVal1(values);
                f.setRowName1(names);
                break;
            case 2:
                f.setRowVal2(values);
                f.setRowName2(names);
                break;
            case 3:
                f.setRowVal3(values);
                f.setRowName3(names);
                break;
            case 4:
                f.setRowVal4(values);
                f.setRowName4(names);
                break;
            case 5:
                f.setRowVal5(values);
                f.setRowName5(names);
                break;
            case 6:
                f.setRowVal6(values);
                f.setRowName6(names);
                break;
            case 7:
                f.setRowVal7(values);
                f.setRowName7(names);
                break;
            case 8:
                f.setRowVal8(values);
                f.setRowName8(names);
                break;

            case 9:
                f.setRowVal9(values);
                f.setRowName9(names);
                break;
            case 10:
                f.setRowVal10(values);
                f.setRowName10(names);
                break;
            case 11:
                f.setRowVal11(values);
                f.setRowName11(names);
                break;
            case 12:
                f.setRowVal12(values);
                f.setRowName12(names);
                break;
            case 13:
                f.setRowVal13(values);
                f.setRowName13(names);
                break;
            case 14:
                f.setRowVal14(values);
                f.setRowName14(names);
                break;
            case 15:
                f.setRowVal15(values);
                f.setRowName15(names);
                break;
            case 16:
                f.setRowVal16(values);
                f.setRowName16(names);
                break;

            case 17:
                f.setRowVal17(values);
                f.setRowName17(names);
                break;
            case 18:
                f.setRowVal18(values);
                f.setRowName18(names);
                break;
            case 19:
                f.setRowVal19(values);
                f.setRowName19(names);
                break;
            case 20:
                f.setRowVal20(values);
                f.setRowName20(names);
                break;

        }
    }

    /**
     * Adds one to the ORDERID that getFirstValue returns from the active SLAs, sorted by ORDERID.
     * It falls back to 1 when no active SLA is found or the query fails; the error is only logged.
     */
    private Long getNextOrder() {
        Long order = new Long(1);
        try {
            SelectQueryImpl sqiSLA = createSLASelectQuery(null);
            sqiSLA.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0));

            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
            sqiSLA.addSortColumn(sc);
            DataObject slaDO = rUtil.get(sqiSLA);
            if (slaDO.containsTable("SLADefinition")) {
                Long curOrd = (Long) slaDO.getFirstValue("SLADefinition", "ORDERID");
                order = curOrd + 1;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update the sla's order.", e);
        }
        return order;
    }

    /**
     * Turns one criteria bucket into a form row. It looks up display names for the stored ids by
     * kind code, builds text made of the label, the localized "is" word and the quoted names
     * joined by the localized "or", then stores "code,ids" and that text through setRowValues.
     * Code "0" instead writes one row per additional field, starting at rowCount.
     */
    private void getCriteriaDisplayValues(Vector vec, String critCode, int rowCount, HttpServletRequest request,
            SLADefForm f) throws Exception {

        Vector valueVec = new Vector();
        String critName = null;

        if (critCode != null) {
            if (critCode.equals("1")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname");
                valueVec = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", vec);
            } else if (critCode.equals("2")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.department");
                valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition", null, "DEPTNAME", "DEPTNAME", vec);
                // Department names are de-duplicated through a HashSet, which also drops their
                // original order.
                HashSet hash = new HashSet<String>(valueVec);
                valueVec = new Vector(hash);
            } else if (critCode.equals("3")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.ciname");
                valueVec = DBUtilities.getInstance().getResultVector("Resources", null, "RESOURCEID", "RESOURCENAME", vec);
            } else if (critCode.equals("4")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.priority");
                valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", vec);
            } else if (critCode.equals("5")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.category");
                valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition", null, "CATEGORYID", "CATEGORYNAME", vec);
            } else if (critCode.equals("7")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
                valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition", null, "SUBCATEGORYID", "NAME", vec);
            } else if (critCode.equals("8")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
                valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition", null, "ITEMID", "NAME", vec);
            } else if (critCode.equals("6")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.level");
                valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition", null, "LEVELID", "LEVELNAME", vec);
            } else if (critCode.equals("12")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.itil.common.urgency");
                valueVec = DBUtilities.getInstance().getResultVector("UrgencyDefinition", null, "URGENCYID", "NAME", vec);

            } else if (critCode.equals("13")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.problem.impact");
                valueVec = DBUtilities.getInstance().getResultVector("ImpactDefinition", null, "IMPACTID", "NAME", vec);
            } else if (critCode.equals("14")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.requesttype");
                valueVec = DBUtilities.getInstance().getResultVector("RequestTypeDefinition", null, "REQUESTTYPEID", "NAME", vec);
            } else if (critCode.equals("15")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.serviceaffected");
                valueVec = DBUtilities.getInstance().getResultVector("ServiceDefinition", null, "SERVICEID", "NAME", vec);
            } else if (critCode.equals("16")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.queue");
                valueVec = DBUtilities.getInstance().getResultVector("QueueDefinition", null, "QUEUEID", "QUEUENAME", vec);
            }

            // Codes 11, 17, 203 and 200 are tested in a second chain. Code 17 expects the first
            // element of vec to be a Boolean array, shown as localized yes or no per entry.
            if (critCode.equals("11")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site");
                valueVec = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
            } else if (critCode.equals("17")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.vipuser");
                Boolean[] eachVal = (Boolean[]) vec.get(0);
                for (int i = 0; i < eachVal.length; i++) {
                    Boolean val = eachVal[i];
                    if (val.equals(Boolean.TRUE)) {
                        valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.yes"));
                    } else {
                        valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.no"));
                    }
                }

            } else if (ServiceDeskUtil.isSCPLicense() && critCode.equals("203")) {
                critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.criteria.product");
                valueVec = DBUtilities.getInstance().getResultVector("ComponentDefinition", null, "COMPONENTID", "COMPONENTNAME", vec);
            } else if(ServiceDeskUtil.isMSPLicense()){
                // Point-of-contact values are the words "true" or "false" recorded by
                // getCriteriaContents, shown as localized yes or no.
                if(critCode.equals(String.valueOf(200))) {
                    critName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.account.pointofcontact");
                    for(int i=0 ; i<vec.size() ; i++) {
                        String val = (String) vec.elementAt(i);
                        if(val.equals("true")){
                            valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.yes"));
                        } else {
                            valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.no"));
                        }
                    }
                }
            }
        }

        String nameStr ;
        
        // getUserDefinedFields4BR returns parallel Vectors read here by index: 1 aliases, 3 types,
        // 5 sub-types and 8 column names. A field's label and type are found by matching its
        // column name at the same position.
        if(critCode.equals("0")) {
            valueVec = vec;
            boolean isCommaToBeHandled = false;
            String crit = null;
            Vector udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
            Vector aliasVec = (Vector)udfVec.get(1);
            Vector selValueVec = (Vector)udfVec.get(8);
            Vector udfTypeVec = (Vector)udfVec.get(3);
            Vector udfSubTypeVec = (Vector)udfVec.get(5);
    
            logger.log(Level.INFO, "udfName : {0} ", udfName);
            logger.log(Level.INFO, "udfMap : {0} ", udfMap);
            logger.log(Level.INFO, "udfMap1 : {0} ", udfMap1);
            logger.log(Level.INFO, "udfValue : {0}", udfValue);
            
            for(int i=0 ; i < udfName.size() ; i++) {
                crit = (String) udfName.get(i);
                valueVec = (Vector) udfMap1.get(crit);
                vec = valueVec;
                for(int l=0; l < aliasVec.size() ; l++) {
                    String temp = (String) selValueVec.get(l);
                    if(temp.equals(crit)) {
                        critName = (String) aliasVec.get(l);
                        String udfType = (String) udfTypeVec.get(l);
                        String udfSubType = (String) udfSubTypeVec.get(l);
                        // For single-line or multi-line character fields and for pick lists, "*"
                        // characters are removed from the values stored in the row, while the
                        // display text keeps valueVec as it was.
                        if((udfType.startsWith("UDF_CHAR") && (udfSubType.equals("Single Line") || udfSubType.equals("Multi Line"))) || (udfSubType.equals("Pick List"))) {
                            vec = SLAUtil.getInstance().replaceLocalVec(valueVec,"*","");
                        }    
                    } 
                }     
                logger.log(Level.FINE, " vec {0}", vec);
                logger.log(Level.FINE, " valueVec {0}", valueVec);
                nameStr = strUtil.makeSeparatedString(valueVec, "\" " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'") + " \"");
                if(critName != null) {
                    logger.log(Level.FINE, " nameStr  {0}", nameStr);
                    nameStr = critName.replaceAll("&#39;", "'") + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.is").replaceAll("&#39;", "'") + " \"" + nameStr + "\"";
                    logger.log(Level.FINE, " nameStr  {0}", nameStr);
                    // The stored row value is the field column name followed by the values, joined
                    // by makeStringHandleComma. A field whose name finds no alias gets no row.
                    String str = crit + "," + SLAUtil.getInstance().makeStringHandleComma(vec);
                    setRowValues(rowCount++, str, SLAUtil.getInstance().getAsOrVal(nameStr ,isCommaToBeHandled), f);
                }    
            }
        } else {
            logger.log(Level.FINE, " vec " + vec);
            logger.log(Level.FINE, " valueVec " + valueVec);
            nameStr = strUtil.makeSeparatedString(valueVec, "\" " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or").replaceAll("&#39;", "'") + " \"");
            logger.log(Level.FINE, " nameStr 111 " + nameStr);
            nameStr = critName.replaceAll("&#39;", "'") + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.sla.addsla.is").replaceAll("&#39;", "'") + " \"" + nameStr + "\"";
            logger.log(Level.FINE, " nameStr 222 " + nameStr);
            // The stored row value is the kind code followed by the raw ids, for example "4,2,3",
            // the same shape getRuleCriteria parses when the form is saved.
            String str = critCode + "," + strUtil.makeString(vec);
            setRowValues(rowCount, str, nameStr, f);
        }
    }
}
