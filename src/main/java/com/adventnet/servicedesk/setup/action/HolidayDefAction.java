/*
 * Handles the admin holiday screen as a Struts action that adds, updates, loads for editing, or
 * deletes rows of the HolidayDefinition table, picked by the "mode" request parameter. execute
 * checks the caller's role, then runs the branch for that mode; deletes go one id at a time
 * through deleteHoliday. A holiday saved without a site gets the default site id, and its changes
 * are copied to or removed from referring sites through AdminOperationalUtil. Results reach the
 * page through request attributes and success or failure messages, and successful writes and
 * failures are written to the system log.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HolidayDefAction extends CommonAction {

    private static Logger logger = Logger.getLogger(HolidayDefAction.class.getName());

    private StringBuffer holidBuf = new StringBuffer();
    /**
     * Lets SDAdmin callers in, and lets SDSiteAdmin callers in only when the site admin permitted
     * settings contain 2; everyone else goes to AuthError. Unless a mode branch returns AuthError,
     * every request ends on the "holidaysPage" forward.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
        if (!request.isUserInRole("SDAdmin") && !(request.isUserInRole("SDSiteAdmin") && permittedConfigs.contains(2))) {
            return mapping.findForward("AuthError");
        }
        StringBuffer holidBuf = new StringBuffer();
        try {
            // Any exception from the common setup is printed and ignored, so the holiday handling
            // still runs afterwards.
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String viewPage = "holidaysPage";
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String date1 = request.getParameter("date");
        logger.log(Level.FINE,"date : {0}", date1);
        String description = request.getParameter("description");
        logger.log(Level.FINE,"description : {0}", description);
        String siteID = request.getParameter("siteID");
        boolean isRecurring = false;
        // Only the parameter's presence matters: "isRecurring=false" or an empty value still makes
        // the holiday recurring.
        if(request.getParameter("isRecurring") != null){
            isRecurring=true;
        }
        String message = null;
        String status = null;
        String dateID = request.getParameter("itemID");
        String mode = request.getParameter("mode");
        // With no mode the method does no holiday work and just forwards to the holidays page.
        if ( mode != null) {
        // date format configured for the current user
        ServiceDeskUtil.getInstance();
        String defaultFormat = ServiceDeskUtil.getDateFormatForUser(MDHUsers.getInstance().getUserId());
        SimpleDateFormat format = new SimpleDateFormat(defaultFormat);
        
            if ("add".equals(mode)) {
                // The write branches (add, update, delete) turn away any method other than POST
                // with the AuthError forward, compared without regard to case.
                if(!"post".equalsIgnoreCase(request.getMethod())){
                    return mapping.findForward("AuthError"); 
                }
                // Parsing comes before the try block, so a date that does not match the user's
                // format leaves execute with a ParseException instead of setting result to
                // Failure.
                Date date = format.parse(date1);
                
                try {
                DataObject hdDO = ResourcesUtil.getInstance().constructDataObject();
                Row hdRow = new Row("HolidayDefinition");
                hdRow.set("HOLIDAYDATE",new java.sql.Date(date.getTime()));
                hdRow.set("DESCRIPTION",description);
                // The literal string "null" counts as no site, the same as a missing parameter,
                // and the row then takes the default site id.
                if((siteID != null) && (!siteID.equals("null"))){
                    hdRow.set("SITEID", new Long(siteID));
                }
                else{
                    hdRow.set("SITEID",ServiceDeskUtil.getInstance().getDefaultSiteId());
                }
               
                hdRow.set("ISRECURRING",new Boolean(isRecurring));

                hdDO.addRow(hdRow); 
                // Builds the text for the system log entry from the submitted values; SiteID
                // records the raw parameter, which may be null or "null".
                holidBuf.append("Holiday Date: "+new java.sql.Date(date.getTime())+",");
                holidBuf.append("Description:"+description+",");
                holidBuf.append("IsRecurring" +isRecurring+",");
                holidBuf.append("SiteID:"+siteID);
                 // This check reads back the SITEID just set, so it runs only when the stored site
                 // is null. It then searches for another row with a null site on the same date. A
                 // match throws a DataAccessException, which the catch below reports as a failure.
                 if(hdDO.getValue("HolidayDefinition", "SITEID", (Criteria) null) == null){
                    
                    Criteria nullDup = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), null, 0);
                    nullDup = nullDup.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), hdDO.getValue("HolidayDefinition", "HOLIDAYDATE", (Criteria) null), 0));
                    if(DataAccessUtil.getInstance().get("HolidayDefinition",nullDup).containsTable("HolidayDefinition"))
                    {
                        throw new DataAccessException("Duplicate entry for key");
                    }
                }
                  DataObject holidayAdded = ResourcesUtil.getInstance().add(hdDO);
                  
                  // A holiday added with no site is read back by its date and added to the sites
                  // that refer to the Holidays configuration, with crit1 as the matching rule.
                  if((siteID == null) || ("null".equals(siteID))){
                      Criteria crit1 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), holidayAdded.getFirstValue("HolidayDefinition", "HOLIDAYDATE"), 0);
                      DataObject dob = AdminOperationalUtil.getInstance().getHolidayDefDO(null ,crit1);
                      AdminOperationalUtil.getInstance().addConfigToReferedSites(dob, "Holidays", crit1);
                  }
                 logger.log(Level.FINEST,"Holiday DO added successfully : {0}", holidayAdded);
                 HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.success"));
                 request.setAttribute("result", "Success");
                 ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays",holidBuf.toString(), "", 2 , 1);
                } 
                 catch(DataAccessException dae){
                     if(dae.getErrorCode() == -9999){
                    message = "Exception Duplicate enrty for the Holiday";
                    }
                    status = "400";
                    request.setAttribute("result", "Failure");
            }
                catch(Exception e){
                    request.setAttribute("result", "Failure");
                   
                logger.log(Level.SEVERE,"Exception while adding the Holiday :", e);
                HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.addholiday.failure"),false);
                  ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday :"+dateID, e.toString(), 1 , 1);  
                }
                logger.log(Level.FINE,"going out add operation1 ");

            } else if ("update".equals(mode)) {
                if(!"post".equalsIgnoreCase(request.getMethod())){
                   return mapping.findForward("AuthError"); 
                }
                Date date = format.parse(date1);
                // Loads the stored row by HOLIDAYDEFINITIONID, the "itemID" parameter, before any
                // change.
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
                sqImpl.addSelectColumn(Column.getColumn(null, "*"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), dateID, 0));
                DataObject holidayDO = DataAccessUtil.getInstance().get(sqImpl);
                DataObject holidayBefUpdateDO = null;
                Criteria crit1 = null,crit2 = null;
                if((siteID == null) || ("null".equals(siteID))){
                    crit1 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), dateID, 0);
                    holidayBefUpdateDO = AdminOperationalUtil.getInstance().getHolidayDefDO(null ,crit1);
                }
                try {
                    logger.log(Level.FINEST,"Holiday DO before modification : {0}", holidayDO);
                    // Fields are set only when the id matched a row; otherwise the unchanged,
                    // empty object goes on to the update call.
                    if (holidayDO.containsTable("HolidayDefinition")) {
                    holidayDO.set("HolidayDefinition", "HOLIDAYDATE", new java.sql.Date(date.getTime()));
                    holidayDO.set("HolidayDefinition", "DESCRIPTION", description);
                    if((siteID != null) && (!siteID.equals("null"))){
                        holidayDO.set("HolidayDefinition", "SITEID", new Long(siteID));
                    }
                    else{
                        holidayDO.set("HolidayDefinition","SITEID",ServiceDeskUtil.getInstance().getDefaultSiteId());
                    }
                    holidayDO.set("HolidayDefinition", "ISRECURRING", new Boolean(isRecurring));
                }
                    // Same null-site duplicate check as in add, with an extra condition on the
                    // row's own HOLIDAYDEFINITIONID using comparison 1 instead of 0.
                    if(holidayDO.getValue("HolidayDefinition", "SITEID", (Criteria) null) == null){
                    
                    Criteria nullDup = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), null, 0);
                    nullDup = nullDup.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), holidayDO.getValue("HolidayDefinition", "HOLIDAYDATE", (Criteria) null), 0));
                    nullDup = nullDup.and(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), holidayDO.getValue("HolidayDefinition", "HOLIDAYDEFINITIONID", (Criteria) null), 1));
                    if(DataAccessUtil.getInstance().get("HolidayDefinition",nullDup).containsTable("HolidayDefinition"))
                    {
                        throw new DataAccessException("Duplicate entry for key");
                    }
                    }
                  DataObject updt = ResourcesUtil.getInstance().update(holidayDO);
                  // Propagation to referring sites happens only if the row read before the update
                  // had a null site. crit1 finds the row by id, and crit2 matches the old date, so
                  // the sites can find their copy even when the date has changed.
                  if((holidayBefUpdateDO != null ) && (holidayBefUpdateDO.getValue("HolidayDefinition", "SITEID", (Criteria) null) == null))
                  {
                      crit2 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), holidayBefUpdateDO.getFirstValue("HolidayDefinition", "HOLIDAYDATE"), 0);
                      AdminOperationalUtil.getInstance().updateReferredSitesSettings(holidayBefUpdateDO,"Holidays",crit1,crit2,(SelectQueryImpl) null);
                  }
                 logger.log(Level.FINEST,"Holiday DO after modification : {0}", updt);
                 // The update log text starts with the holiday id and then repeats the fields
                 // logged by add.
                 holidBuf.append("Holiday Id:"+dateID +",");
                 holidBuf.append("Holiday Date: "+new java.sql.Date(date.getTime())+",");
                 holidBuf.append("Description:"+description+",");
                 holidBuf.append("IsRecurring" +isRecurring+",");
                 holidBuf.append("SiteID:"+siteID);
                 HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.success"));
                 request.setAttribute("result", "Success");
                 ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays",holidBuf.toString(), "", 2, 2);
                }catch (Exception e) {
                    request.setAttribute("result", "Failure");
            logger.log(Level.SEVERE,"Exception while updating Holiday details :", e);
            HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.saveholiday.failure"),false);
                 ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday Id:"+dateID, e.toString(), 1, 2);
        }
            } 
            else if ("edit".equals(mode)) {
                // Builds an HTML fragment of divs for the edit form: HID holds the requested id,
                // and if the row exists, HDATE, HDESC, HSITE and HISR follow. The id and
                // description go through encodeHTML. The date is written in the user's date
                // format, so a stored date shows as it would be typed back into add or update.
                StringBuffer buffer = new StringBuffer();
                buffer.append("<div id='HID'>");
                buffer.append(XSSEncoder.getInstance().encodeHTML(dateID));
                buffer.append("</div>"); 
                // This branch only reads, so it has no POST check.
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
                sqImpl.addSelectColumn(Column.getColumn(null, "*"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), dateID, 0));
                DataObject holidayDO = DataAccessUtil.getInstance().get(sqImpl);
                try {
                    logger.log(Level.FINE,"The holidayDO is {0}", holidayDO);
                    if (holidayDO.containsTable("HolidayDefinition")) {
                    Row hRow = holidayDO.getRow("HolidayDefinition");
                    String dateS = format.format((java.sql.Date)(hRow.get("HOLIDAYDATE")));
                    buffer.append("<div id='HDATE'>"+dateS+"</div>");
                    buffer.append("<div id='HDESC'>"+XSSEncoder.getInstance().encodeHTML((String)hRow.get("DESCRIPTION"))+"</div>");
                    // Casting null to Long or Boolean in string concatenation prints "null", so a
                    // row without a site gives the text null in HSITE.
                    buffer.append("<div id='HSITE'>"+(Long)hRow.get("SITEID")+"</div>");
                    buffer.append("<div id='HISR'>"+(Boolean)hRow.get("ISRECURRING")+"</div>");
                }
                // The fragment is set on the request even when no row matched, and then holds only
                // the HID div.
                request.setAttribute("HolidayDetails", buffer);
                } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while fetching the Holiday details :", e);
                HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure"),false);
                status = "400";
                message = "Fail=" + e;
                }
            }
             else if (mode.equals("delete")) {
                if(!"post".equalsIgnoreCase(request.getMethod())){
                    return mapping.findForward("AuthError"); 
                }
                // Each selected id is deleted on its own, so one failure does not stop the others.
                // message keeps only the outcome of the last id.
                String[] holidays = request.getParameterValues("holidayID");  
                for (int i = 0; i < holidays.length; i++) {
                    message = deleteHoliday(request, holidays[i]);
                }
            }
        }
        holidBuf = new StringBuffer();
        return mapping.findForward(viewPage); 
    }
    /**
     * Deletes one holiday by id and returns "Success" or "Fail :" followed by the exception. It
     * also adds the page message and a system log entry for that outcome.
     */
    private String deleteHoliday(HttpServletRequest request, String id) throws Exception {
        String message = null;
        try {
           Criteria crit = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), new Long(id), 0);
           // The row is read before the delete because its SITEID and HOLIDAYDATE are needed after
           // the row is gone.
           DataObject dob = AdminOperationalUtil.getInstance().getHolidayDefDO(null ,crit);
           ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID"), new Long(id), 0));
           // Only a holiday with a null site was copied to referring sites, so only then are the
           // site configs with the same date removed. For example, a site-less holiday on a given
           // date removes every referring Holidays config matching that date.
           if(dob.getFirstValue("HolidayDefinition", "SITEID")==null){
               crit = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), dob.getFirstValue("HolidayDefinition", "HOLIDAYDATE"), 0);
               AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit,"Holidays");
           }
           HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.deleteholiday.success"));
           message = "Success";
           ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Deleted the Holiday :"+id, "", 2, 3);
        } catch(DataAccessException dae){
            logger.log(Level.SEVERE, "Exception occurred while deleting Holiday : ", dae);
            // Maps database error names to localized texts: "no data" when the row is missing,
            // "referenced" when other rows point at it, and a default for the rest.
            // handleException picks the text from the exception's error code.
            Hashtable ht = new Hashtable();
            ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.nodata"));
            ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.referenced"));
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"));
            HdServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
            message = "Fail :" + dae;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting Holiday : ", e);
            HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.holiday.editholiday.failure.defaulterror"),true);
            message = "Fail :" + e;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Holidays","Exception while adding the Holiday Id:"+id, e.toString(), 1, 3);
        }
        return message;
    }
}
