package com.adventnet.servicedesk.common;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the ordered field lists for the change and problem detail pages, as FieldDetail entries
 * with localized labels, followed by the user-defined fields.
 */
public class ProblemAndChangeUtil {

    /**
     * Returns display-only fields: no pick-list options are attached except those carried by
     * user-defined fields. Any module other than "Change" takes the problem layout, and a null
     * module throws. The list order is the order of the add calls.
     */
    public ArrayList getFieldDetails(HashMap detailsRow, ArrayList udfFields, HttpServletRequest request, String module) throws Exception {		//This will give the normal field details
        
        ArrayList fields=new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The two layouts differ in more than labels. Change uses STAGEID, TECHNICIANID and
        // INITIATORID. Problem uses STATUSID, OWNERID, ORIGINATORID, QUEUEID and KNOWNERROR.
        if(module.equals("Change")){
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),detailsRow.get("CATEGORYID"),(String)detailsRow.get("CATEGORY"),true));
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),detailsRow.get("PRIORITYID"),(String)detailsRow.get("PRIORITY"),true));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),detailsRow.get("SUBCATEGORYID"),(String)detailsRow.get("SUBCATEGORY"),true));
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),detailsRow.get("URGENCYID"),(String)detailsRow.get("URGENCY"),true));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),detailsRow.get("ITEMID"),(String)detailsRow.get("ITEM"),true));
            fields.add(new FieldDetail("CHANGETYPEID",bnd.getString("sdp.home.globalview.changetype"),detailsRow.get("CHANGETYPEID"),(String)detailsRow.get("CHANGETYPE"),true));
            fields.add(new FieldDetail("STAGEID",bnd.getString("sdp.requests.common.status"),detailsRow.get("STAGEID"),(String)detailsRow.get("STAGE"),true));
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),detailsRow.get("IMPACTID"),(String)detailsRow.get("IMPACT"),true));
            // SITEID is present only when sites are enabled, so every later field sits one
            // position earlier when they are off. Callers should not rely on fixed indexes.
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),detailsRow.get("SITEID"),(String)detailsRow.get("SITE"),true));
            }
            fields.add(new FieldDetail("TECHNICIANID",bnd.getString("sdp.requests.common.technician"),detailsRow.get("TECHNICIANID"),(String)detailsRow.get("TECHNICIAN"),true));
            fields.add(new FieldDetail("INITIATORID",bnd.getString("sdp.change.details.requestedby"),detailsRow.get("INITIATORID"),(String)detailsRow.get("INITIATOR"),true));
            // Time fields keep the raw stored value and use a single space as the display text, so
            // the text has to be produced from the value.
            fields.add(new FieldDetail("CREATEDTIME",bnd.getString("sdp.change.createdtime"),detailsRow.get("CREATEDTIME")," ",true));
            fields.add(new FieldDetail("SCHEDULEDSTARTTIME",bnd.getString("sdp.common.scheduledstarttime"),detailsRow.get("SCHEDULEDSTARTTIME")," ",true));
            fields.add(new FieldDetail("COMPLETEDTIME",bnd.getString("sdp.change.completedtime"),detailsRow.get("COMPLETEDTIME")," ",true,"Date/Time Field",null));
            fields.add(new FieldDetail("SCHEDULEDENDTIME",bnd.getString("sdp.change.scheduledendtime"),detailsRow.get("SCHEDULEDENDTIME")," ",true));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),detailsRow.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),detailsRow.get("ASSETID")," ",true));
            fields.add(new FieldDetail("APPRSTATUS",bnd.getString("sdp.approve.apprstatus"),detailsRow.get("APPR_STATUSID"),(String)detailsRow.get("APPRSTATUS"),true));//NO I18N
        } else {
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),detailsRow.get("CATEGORYID"),(String)detailsRow.get("CATEGORY"),true));
            fields.add(new FieldDetail("STATUSID",bnd.getString("sdp.requests.common.status"),detailsRow.get("STATUSID"),(String)detailsRow.get("STATUS"),true));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),detailsRow.get("SUBCATEGORYID"),(String)detailsRow.get("SUBCATEGORY"),true));
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),detailsRow.get("URGENCYID"),(String)detailsRow.get("URGENCY"),true));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),detailsRow.get("ITEMID"),(String)detailsRow.get("ITEM"),true));
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),detailsRow.get("PRIORITYID"),(String)detailsRow.get("PRIORITY"),true));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),detailsRow.get("SITEID"),(String)detailsRow.get("SITE"),true));
            }
            fields.add(new FieldDetail("QUEUEID",bnd.getString("sdp.common.queue"),detailsRow.get("GROUP"),(String)detailsRow.get("GROUP"),true));
            fields.add(new FieldDetail("OWNERID",bnd.getString("sdp.requests.common.technician"),detailsRow.get("OWNERID"),(String)detailsRow.get("TECHNICIAN"),true));
            fields.add(new FieldDetail("ORIGINATORID",bnd.getString("sdp.itil.common.reportedby"),detailsRow.get("ORIGINATORID"),(String)detailsRow.get("ORIGINATORNAME"),true));
            fields.add(new FieldDetail("REPORTEDTIME",bnd.getString("sdp.problem.details.reporteddate"),detailsRow.get("REPORTEDTIME")," ",true));
            fields.add(new FieldDetail("DUEBYTIME",bnd.getString("sdp.problem.details.duebydate"),detailsRow.get("DUEBYTIME")," ",true));
            fields.add(new FieldDetail("CLOSEDTIME",bnd.getString("sdp.problem.details.closeddate"),detailsRow.get("CLOSEDTIME")," ",true));
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),detailsRow.get("IMPACTID"),(String)detailsRow.get("IMPACT"),true));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),detailsRow.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),detailsRow.get("ASSETID")," ",true));
            fields.add(new FieldDetail("KNOWNERROR",bnd.getString("sdp.problem.knownerror"),detailsRow.get("KNOWNERROR"),(String)detailsRow.get("KNOWNERROR"),true));
        }
        
        //Now add all the UDF details
        if(udfFields!=null){
            // Each entry is a list read by position: 0 label, 1 value, 2 field name, 3 field type,
            // and 4 the options, read only for "Pick List". A null type or, outside "Date/Time
            // Field", a null value throws NullPointerException.
            for(int cnt=0;cnt<udfFields.size();cnt++){
                ArrayList dets=(ArrayList)udfFields.get(cnt);
                
                if(dets.get(3).toString().equals("Pick List")){
                    fields.add(new FieldDetail((String)dets.get(2),(String)dets.get(0),(String)dets.get(1).toString(),(String)dets.get(1).toString(),true,(String)dets.get(3).toString(),(ArrayList)dets.get(4)));
                }
                else if(dets.get(3).toString().equals("Date/Time Field")){
                    // For date/time fields the value at position 1 must be a Long or null. Any
                    // other type throws ClassCastException.
                    fields.add(new FieldDetail((String)dets.get(2),(String)dets.get(0),(Long)dets.get(1),(String)dets.get(1).toString(),true,(String)dets.get(3).toString(),null));
                }
                else{
                    fields.add(new FieldDetail((String)dets.get(2),(String)dets.get(0),(String)dets.get(1).toString(),(String)dets.get(1).toString(),true,(String)dets.get(3).toString(),null));
                }
            }
        }
        return fields;
    }
    
    /**
     * Returns the same fields as getFieldDetails, but most lookup fields also carry their
     * pick-list options for editing. Every id read from dets through a (Long) cast must be a Long
     * or null.
     */
    public ArrayList getFieldDetailsForEdit(HashMap dets, ArrayList udfFields, HttpServletRequest req,String module) throws Exception {	//This will give the normal field details
        
        ArrayList fields=new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(req);
        WorkOrderUtil wUtil=WorkOrderUtil.getInstance();
        // Sites offered for selection are limited to those of the current user.
        Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
        if(module.equals("Change")){            
            // Each pick list is filled into the request attribute "ListValues" and read back on
            // the next line. Every list uses that one attribute name, so each fill and its read
            // must stay adjacent. Moving a field between them would attach another field's
            // options.
            HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long)dets.get("CATEGORYID")), req, "ListValues");
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),dets.get("CATEGORYID"),(String)dets.get("CATEGORY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long)dets.get("PRIORITYID")), req, "ListValues");
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),dets.get("PRIORITYID"),(String)dets.get("PRIORITY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            // Subcategory options are not loaded here; the field carries a null option list.
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),dets.get("SUBCATEGORYID"),(String)dets.get("SUBCATEGORY"),true,"Pick List",(ArrayList)null));
            HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long)dets.get("URGENCYID")), req, "ListValues");
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),dets.get("URGENCYID"),(String)dets.get("URGENCY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),dets.get("ITEMID"),(String)dets.get("ITEM"),true,"Pick List",(ArrayList)null));
            ChangeAdminUtil cUtil=ChangeAdminUtil.getInstance();
            // Only active change types are offered, looked up with the current CHANGETYPEID.
            HdServiceDeskUtil.getAsArrayList(cUtil.getActiveChangeTypeDefinition((Long)dets.get("CHANGETYPEID")), req, "ListValues");
            fields.add(new FieldDetail("CHANGETYPEID",bnd.getString("sdp.home.globalview.changetype"),dets.get("CHANGETYPEID"),(String)dets.get("CHANGETYPE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition((Long)dets.get("STAGEID")), req, "ListValues");
            fields.add(new FieldDetail("STAGEID",bnd.getString("sdp.requests.common.status"),dets.get("STAGEID"),(String)dets.get("STAGE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition((Long)dets.get("IMPACTID")), req, "ListValues");
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),dets.get("IMPACTID"),(String)dets.get("IMPACT"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                HashMap siteMap=null;
                // The site list comes from the MSP utility under an MSP license and from
                // HdServiceDeskUtil otherwise. Either way it is cast to HashMap.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                    siteMap=(HashMap)MSPFactory.getMSPDeskUtil().getUserSites(loggedUser);
                else
                    siteMap=(HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
                // Site options are built with the default variant, unlike the other pick lists
                // here.
                HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues", 0L);
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),dets.get("SITEID"),(String)dets.get("SITE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            }
            HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(), req, "ListValues");
            fields.add(new FieldDetail("TECHNICIANID",bnd.getString("sdp.requests.common.technician"),dets.get("TECHNICIANID"),(String)dets.get("TECHNICIAN"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            // Without an initiator the display text is "" rather than null.
            if(dets.get("INITIATORID")!=null)
                fields.add(new FieldDetail("INITIATORID",bnd.getString("sdp.change.details.requestedby"),dets.get("INITIATORID"),(String)dets.get("INITIATOR"),true));
            else
                fields.add(new FieldDetail("INITIATORID",bnd.getString("sdp.change.details.requestedby"),null,"",true));
            fields.add(new FieldDetail("CREATEDTIME",bnd.getString("sdp.change.createdtime"),dets.get("CREATEDTIME")," ",true));
            fields.add(new FieldDetail("SCHEDULEDSTARTTIME",bnd.getString("sdp.common.scheduledstarttime"),dets.get("SCHEDULEDSTARTTIME")," ",true));
            // Completed time is the only built-in field typed "Date/Time Field"; the other time
            // fields carry no type.
            fields.add(new FieldDetail("COMPLETEDTIME",bnd.getString("sdp.change.completedtime"),dets.get("COMPLETEDTIME")," ",true,"Date/Time Field",null));
            fields.add(new FieldDetail("SCHEDULEDENDTIME",bnd.getString("sdp.change.scheduledendtime"),dets.get("SCHEDULEDENDTIME")," ",true));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),dets.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),dets.get("ASSETID")," ",true));
            fields.add(new FieldDetail("APPRSTATUS",bnd.getString("sdp.approve.apprstatus"),dets.get("APPR_STATUSID"),(String)dets.get("APPRSTATUS"),true));//NO I18N
        } else {
            HdServiceDeskUtil.getAsArrayList(wUtil.categoryDefinition((Long)dets.get("CATEGORYID")), req, "ListValues");
            fields.add(new FieldDetail("CATEGORYID",bnd.getString("sdp.requests.common.category"),dets.get("CATEGORYID"),(String)dets.get("CATEGORY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(wUtil.statusDefinition((Long)dets.get("STATUSID")), req, "ListValues");
            fields.add(new FieldDetail("STATUSID",bnd.getString("sdp.requests.common.status"),dets.get("STATUSID"),(String)dets.get("STATUS"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("SUBCATEGORYID",bnd.getString("sdp.common.subcategory"),dets.get("SUBCATEGORYID"),(String)dets.get("SUBCATEGORY"),true,"Pick List",(ArrayList)null));
            HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition((Long)dets.get("URGENCYID")), req, "ListValues");
            fields.add(new FieldDetail("URGENCYID",bnd.getString("sdp.itil.common.urgency"),dets.get("URGENCYID"),(String)dets.get("URGENCY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("ITEMID",bnd.getString("sdp.common.item"),dets.get("ITEMID"),(String)dets.get("ITEM"),true,"Pick List",(ArrayList)null));
            HdServiceDeskUtil.getAsArrayList(wUtil.priorityDefinition((Long)dets.get("PRIORITYID")), req, "ListValues");
            fields.add(new FieldDetail("PRIORITYID",bnd.getString("sdp.requests.common.priority"),dets.get("PRIORITYID"),(String)dets.get("PRIORITY"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            if(ServiceDeskUtil.getInstance().isSiteEnabled()){
                HashMap siteMap=null;
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                    siteMap=(HashMap)MSPFactory.getMSPDeskUtil().getUserSites(loggedUser);
                else
                    siteMap=(HashMap)HdServiceDeskUtil.getInstance().getUserSites(loggedUser);
                // Keep the problem's current site selectable even if the user is not associated with it
                if(siteMap!=null && !siteMap.containsKey(dets.get("SITEID")) && dets.get("SITEID")!=null && !"-1".equals(dets.get("SITEID").toString()) && dets.get("SITE")!=null ){
                    // This runs only when SITEID is set, is not "-1", has a name and is not
                    // already listed. The entry is added to the map returned by getUserSites
                    // before the option list is built from it.
                    siteMap.put(dets.get("SITEID"), dets.get("SITE"));
                }
                HdServiceDeskUtil.getAsArrayListWithDefault(siteMap, req, "ListValues", 0L);
                fields.add(new FieldDetail("SITEID",bnd.getString("sdp.requests.common.site"),dets.get("SITEID"),(String)dets.get("SITE"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            }
            // The group list is converted with the extra true flag, unlike the other pick lists.
            LinkedHashMap groupLHM = HdServiceDeskUtil.getInstance().getAllGroupsToSelect(null, null,null,null, null,true,null);
            HdServiceDeskUtil.getAsArrayList(groupLHM, req, "ListValues", true);
            fields.add(new FieldDetail("QUEUEID",bnd.getString("sdp.requests.viewrequest.listview.queue"),dets.get("QUEUEID"),(String)dets.get("TECHNICIAN"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(), req, "ListValues");
            fields.add(new FieldDetail("OWNERID",bnd.getString("sdp.requests.common.technician"),dets.get("OWNERID"),(String)dets.get("TECHNICIAN"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            // Without an originator the display text is "" rather than null.
            if(dets.get("ORIGINATORID")!=null)
                fields.add(new FieldDetail("ORIGINATORID",bnd.getString("sdp.itil.common.reportedby"),dets.get("ORIGINATORID"),(String)dets.get("ORIGINATORNAME"),true));
            else
                fields.add(new FieldDetail("ORIGINATORID",bnd.getString("sdp.itil.common.reportedby"),dets.get("ORIGINATORID"),"",true));
            fields.add(new FieldDetail("REPORTEDTIME",bnd.getString("sdp.problem.details.reporteddate"),dets.get("REPORTEDTIME")," ",true));
            fields.add(new FieldDetail("DUEBYTIME",bnd.getString("sdp.problem.details.duebydate"),dets.get("DUEBYTIME")," ",true));
            fields.add(new FieldDetail("CLOSEDTIME",bnd.getString("sdp.problem.details.closeddate"),dets.get("CLOSEDTIME")," ",true));
            // Impact options here are fetched without passing the current IMPACTID, unlike the
            // change layout.
            HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), req, "ListValues");
            fields.add(new FieldDetail("IMPACTID",bnd.getString("sdp.problem.impact"),dets.get("IMPACTID"),(String)dets.get("IMPACT"),true,"Pick List",(ArrayList)req.getAttribute("ListValues")));
            fields.add(new FieldDetail("SERVICEID",bnd.getString("sdp.itil.common.serviceaffected"),dets.get("SERVICEID")," ",true));
            fields.add(new FieldDetail("ASSETID",bnd.getString("sdp.itil.common.asset"),dets.get("ASSETID")," ",true));
        }
        
        //Now add all the UDF details
        if(udfFields!=null){
            // User-defined fields use the same positional layout as in getFieldDetails: 0 label, 1
            // value, 2 name, 3 type, 4 options for "Pick List".
            for(int cnt=0;cnt<udfFields.size();cnt++){
                ArrayList details=(ArrayList)udfFields.get(cnt);
                if(details.get(3).toString().equals("Pick List")){
                    fields.add(new FieldDetail((String)details.get(2),(String)details.get(0),(String)details.get(1).toString(),(String)details.get(1).toString(),true,(String)details.get(3).toString(),(ArrayList)details.get(4)));
                }
                else if(details.get(3).toString().equals("Date/Time Field")){
                    // The value at position 1 must be a Long or null here, or the cast throws.
                    fields.add(new FieldDetail((String)details.get(2),(String)details.get(0),(Long)details.get(1),(String)details.get(1).toString(),true,(String)details.get(3).toString(),null));
                }  else{
                    fields.add(new FieldDetail((String)details.get(2),(String)details.get(0),(String)details.get(1).toString(),(String)details.get(1).toString(),true,(String)details.get(3).toString(),null));
                }
            }
        }
        
        return fields;
    }
    
    
}
