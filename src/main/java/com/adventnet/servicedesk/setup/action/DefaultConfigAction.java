/*
 * Shows and saves the admin default-configuration screen as a Struts action. The screen covers
 * request notification switches, survey settings, purchase terms and the lists of users who
 * receive certain mails. Every call first puts the dropdown option lists into the request, then
 * branches on the form's submit value. With a submit value, the section named by the defModule
 * parameter is written to DefaultConfigValue, PurchaseConfigValue, SurveyConfigValue,
 * GlobalConfig, NotificationContent and the EscalateToMediator/EscalateToN recipient tables.
 * Without one, the same tables are read back into the form. The two StringBuffer fields collect
 * audit text that a save passes to the system log. The notification-type-to-form-name mapping
 * exists in both execute and handleNotificationRow, so both copies must be changed together. The
 * call always ends by forwarding to the defConfigPage path with the module as the task parameter.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.DefaultConfigForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonRuleUtil;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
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

/**
 * Handles both loading and saving of the default configuration. The branch is chosen by whether
 * DefaultConfigForm carries a submit value, and the section is chosen by the defModule request
 * parameter.
 */
public class DefaultConfigAction extends Action {
	private static Logger logger = Logger.getLogger(DefaultConfigAction.class.getName());
	private ResourcesUtil rUtil		= null;
	/**
	 * Shared helper used to split comma-separated id lists into Vectors and to join Vectors of ids
	 * back into strings.
	 */
	private StringUtil strUtil			= new StringUtil();
	/**
	 * Audit text for the survey section. It is emptied at the start of execute, filled while
	 * survey fields are copied, passed to populateSystemLog, and then replaced with a fresh buffer
	 * after each save.
	 */
	private StringBuffer surveybuf		= new StringBuffer();
    /**
     * Audit text for the notification section. execute, populateErrorNotifyList,
     * populateLeaveList, handleNotificationRow and setEMailRequesterOnLoginInfo all append to it.
     * It is emptied at the start of execute so the text logged by a save describes only that save.
     */
    private StringBuffer notifBuf          = new StringBuffer();
    
	/**
	 * Returns either the AuthError forward, null (notDefEsm path), or a forward to defConfigPage
	 * with ?task=<defModule> appended. Save errors are not thrown: they are logged and turned into
	 * failure messages on the request, and the page is still shown. The defModule values the
	 * branches test are purDefconfig, notDefconfig, surveyconfig and notDefEsm.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// Names the section being shown or saved. The same raw value is later encoded into the
		// forward URL.
		String defModule= request.getParameter("defModule");
		
		// CSRF check: notification settings may only be changed through POST
		final String requestMethod = request.getMethod();
		// This early return only happens when the sdpcsrfparam parameter is present. A non-POST
		// notDefconfig request without it goes on, and on a submit it is stopped again by the
		// method check further down.
		if(("notDefconfig".equals(defModule)) && !(requestMethod.equalsIgnoreCase("POST"))){
			String isCsrf = request.getParameter("sdpcsrfparam");
			if(isCsrf !=null){
				return mapping.findForward("AuthError");
			}
		}
		
		logger.log(Level.INFO, " Inside DefaultConfigAction .......... ");
		// Both audit buffers are emptied here so that the text logged by this request holds only
		// this request's changes.
		surveybuf.delete(0, surveybuf.length());
        notifBuf.delete(0,notifBuf.length());
        // tabName is the localised admin header label that the page shows as the active tab.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        DefaultConfigForm dcf=(DefaultConfigForm)form;
		String submit=dcf.getSubmit();

		// The option lists are only needed for rendering. A failure here is logged and the request
		// continues, so the page can still load with empty dropdowns.
		try {
			setConfigurationValues(dcf, request);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to get configuration values : {0}", e);
		}
		
		logger.log(Level.INFO, "defModule : {0}", defModule);
		// A non-empty parameter overrides the form's module and is exposed to the page as the
		// defModule attribute.
		if(defModule != null && !defModule.equals("")){
			dcf.setDefModule(defModule);
			request.setAttribute("defModule", defModule);
		}
		// The request attribute is only overwritten from the form when the form holds exactly the
		// empty string. A null module on the form leaves the attribute untouched.
		if(dcf.getDefModule() != null && dcf.getDefModule().equals("")){
			logger.log(Level.INFO, "dcf.getDefModule : {0}", dcf.getDefModule());
			request.setAttribute("defModule", dcf.getDefModule());
		}
		
		// Read once before the branch and used by both paths. A save updates the approval
		// notification only when this value is non-null and not "0". A load fills
		// emailTechOnNewUser whenever it is not "0".
		String requesterApproval=GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL","SSP_TERNARY_VIEW");
		if(submit!=null)
		{
			logger.log(Level.INFO, " Inside submit != null ");
			dcf.getProperty1();
			dcf.getProperty2();
			dcf.getProperty3();
			dcf.getProperty4();
			dcf.getProperty5();
			String property6=dcf.getProperty6();
			String property7=dcf.getProperty7();
			String property8=dcf.getProperty8();
			String property9=dcf.getProperty9();
			
			dcf.getProperty12();
			String property15=dcf.getProperty15();
			String property16=dcf.getProperty16();
			String property19=dcf.getProperty19();
			String property20=dcf.getProperty20();
			String property22=dcf.getProperty22();
			String emailTechNewReq=dcf.getEmailTechNewReq();
            String smsTechNewReq=dcf.getSmsTechNewReq();
			String selected=dcf.getSelected();
			dcf.getSelectedError();
			String emailReqOnUpdate = dcf.getEmailReqOnUpdate();
			String emailReqOnLoginInfo=dcf.getEmailReqOnLoginInfo();
			String emailReqOnThread=dcf.getEmailReqOnThread();
			String emailTechOnThread=dcf.getEmailTechOnThread();
			boolean emailTechOnRequesterEdit=dcf.getEmailTechOnRequesterEdit();
			String emailTechOnUnpickedQReq=dcf.getEmailTechOnUnpickedQReq();
			String emailTechOnQAdd=dcf.getEmailTechOnQAdd();
			String emailTechOnQEdit=dcf.getEmailTechOnQEdit();
			dcf.getEmailCCUserRecReceived();
			dcf.getEmailCCUserRecResolved();
			dcf.getEmailCCUserRecClosed();
			String enableSurvey = dcf.getEnableSurvey();
			String surveyMode = dcf.getSurveyMode();
			String surFrequency1 = dcf.getSurFrequency1();
			String surFrequency2 = dcf.getSurFrequency2();
			String message = dcf.getMessage();
			String sender = dcf.getSender();
			String succMessage = dcf.getSuccMessage();
			String failMessage = dcf.getFailMessage();
			String thankMessage = dcf.getThankMessage();
			String terms = dcf.getTerms();
			String signAuth = dcf.getSigningAuthority();	
			dcf.getGroupProperty();
			String surveyDescription = dcf.getSurveyDescription();
			// The survey description is passed through removeJunkInNotification and then
			// getCleanHTML before it is stored in DESCRIPTION and written into the audit text.
			surveyDescription=StringUtil.removeJunkInNotification(surveyDescription);
			surveyDescription=StringUtil.getInstance().getCleanHTML(surveyDescription);
			String excludeTechnician=dcf.getExcludeTechnician();
			dcf.getDefaultImpact();
			dcf.getDefaultRequestType();
			dcf.getDefaultUrgency();
			String emailGroupAppOnLeave=dcf.getLeaveApplyGroupNotify();
			String emailGroupCanOnLeave=dcf.getLeaveCancelGroupNotify();
			dcf.getEmailShareTech();
			dcf.getEmailShareUser();

			
			// On a submit, any notDefconfig request whose method is not POST is rejected, whether
			// or not sdpcsrfparam was sent.
			if("notDefconfig".equals(defModule) && !"POST".equalsIgnoreCase(requestMethod)) {
				return mapping.findForward("AuthError");
			}

			// For an org admin on an MDH setup, notDefEsm saves only the login-info mail flag.
			// Returning null tells Struts that no forward follows, so none of the other sections
			// are touched.
			if("notDefEsm".equals(defModule) && MDHSettings.getInstance().isMDHSetup() && request.isUserInRole("SDOrgAdmin")){
		    	if(!"POST".equals(request.getMethod())) {
		    		return mapping.findForward("AuthError");
		    	}
		    	setEMailRequesterOnLoginInfo(emailReqOnLoginInfo);
		    	return null;
		    }

			try
			{
				// All DefaultConfigValue rows are fetched but only the first is edited. If the
				// table has no rows, nothing below is saved, and the success message at the end is
				// still added.
				DataObject dcvDO = DBUtilities.getInstance().getRows("DefaultConfigValue",null);
				
				if(dcvDO.containsTable("DefaultConfigValue"))
				{
					Row row = dcvDO.getFirstRow("DefaultConfigValue");
					
					// The purchase section writes only TERMS and SIGNAUTHORITY. A null value, or
					// the literal strings "null" or "0", leaves the stored value as it was.
					if(defModule != null && defModule.equals("purDefconfig")){
					
						DataObject dpcDO = DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
						Row pcvRow = dpcDO.getFirstRow("PurchaseConfigValue");
						
						if(property6!=null && !property6.equals("") && !property6.equals("null") && !property6.equals("0")) {}
						
						if(!property6.equals("") && property6.equals("0")) {}
                      
						
						if(property7!=null && property7.equals("on"))
						property7="true";
						else
						property7="false";       
						
						if(property8!=null && !property8.equals("null") && !property8.equals("0")) {}
                                           
						if(property9!=null && !property9.equals("null") && !property9.equals("0")) {}
										
						if(terms!=null && !terms.equals("null") && !terms.equals("0"))
						pcvRow.set("TERMS",terms);											

						if(signAuth!=null && !signAuth.equals("null") && !signAuth.equals("0"))
						pcvRow.set("SIGNAUTHORITY",signAuth);				
						
						
						// Merging the purchase rows into dcvDO lets the single update of dcvDO at
						// the end of the section persist both tables together.
						dpcDO.updateRow(pcvRow);
					dcvDO.merge(dpcDO);
												
						}
					else if(defModule != null && defModule.equals("notDefconfig")){
						
						// Checkbox pattern used throughout this section: "on" becomes "true", and
						// anything else, including null, becomes "false". new Boolean(String) then
						// turns that text into the column value, and the same choice is written
						// into the audit text.
						if(property15!=null && property15.equals("on")) {
							property15="true";
							notifBuf.append("\nEmail requester on request closing: \"true\"");
						}else{
							property15="false";
							notifBuf.append("\nEmail requester on request closing: \"false\"");
						}
						
						row.set("EMAILREQONCLOSE",new Boolean(property15));	
                        
						if(property16!=null && property16.equals("on")) {
							property16="true";
							notifBuf.append("\nEmail tech on request assign: \"true\"");
						}else{
							property16="false";
							notifBuf.append("\nEmail tech on request assign: \"false\"");
						}
						row.set("EMAILTECHONASSIGN",new Boolean(property16));	

						if(property19!=null && property19.equals("on")) {
							property19="true";
							notifBuf.append("\nSMS tech on request assign: \"true\"");
						}else{
							property19="false";
							notifBuf.append("\nSMS tech on request assign: \"false\"");
						}
						row.set("SMSTECHONASSIGN",new Boolean(property19));

						if(property20!=null && property20.equals("on")) {
							property20="true";
							notifBuf.append("\nEmail requester on new request: \"true\"");
						}else{
							property20="false";
							notifBuf.append("\nEmail requester on new request: \"false\"");
						}
						row.set("EMAILREQONCREATE",new Boolean(property20));						

						logger.log(Level.FINE, " property22 "+property22);
						// ADMIN_STATUS of the PurchaseNotificationTemplate task input gets 3 when
						// property22 is checked and 4 otherwise. The load path maps 3 back to "on"
						// and 4 back to unchecked.
						Integer taskState = 4;
						if(property22!=null && property22.equals("on")){
						 taskState=3;
						}
					    else{
						 taskState=4;
					    }
						// The status is written only when the task exists and has a Task_Input
						// row. Otherwise the checkbox value is dropped without error.
						DataObject doObject = getScheduleTask("PurchaseNotificationTemplate");
						if(!doObject.isEmpty() && doObject.containsTable("Task_Input")){
							Row row1=doObject.getFirstRow("Task_Input");
							row1.set("ADMIN_STATUS",taskState);
							doObject.updateRow(row1);
							ResourcesUtil.getInstance().update(doObject);							
						}

						// The new-request mail and SMS flags use the same "on" to "true"
						// conversion and are stored on the DefaultConfigValue row.
						if(emailTechNewReq!=null && emailTechNewReq.equals("on")) {
							 emailTechNewReq = "true";
							 notifBuf.append("\nEmail tech on new request: \"true\"");
						}
						 else {
							 emailTechNewReq = "false";
							 notifBuf.append("\nEmail tech on new request: \"false\"");
						 }
						 row.set("EMAILADMINFORNEWREQ",new Boolean(emailTechNewReq));

						 if(smsTechNewReq!=null && smsTechNewReq.equals("on")) {
                             smsTechNewReq = "true";
							 notifBuf.append("\nSMS tech on new request: \"true\"");
						 }
						 else {
							 smsTechNewReq = "false";
							 notifBuf.append("\nSMS tech on new request: \"false\"");
						 }
						 row.set("SMSADMINFORNEWREQ",new Boolean(smsTechNewReq));

						 // All recipients linked to the default row's ESCALATETOID are deleted
						 // before the submitted list is added, so the list replaces the old one
						 // instead of growing it. An empty selection leaves no recipients.
						 ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),row.get("ESCALATETOID"),0));
						 Vector notifyList=new Vector();
						 if (selected!=null && !selected.equals("")) { // selected holds comma separated user ids; one EscalateToN row is added per id
							 notifyList=strUtil.makeVector(selected,",");
							 if(notifyList.size()>0){
								 Row escalateToNRow;
								 int j=0;

								 for(j=0;j<notifyList.size();j++) {
									logger.log(Level.FINE, " USER_ID " +(String)notifyList.get(j));
									escalateToNRow=new Row("EscalateToN");
									escalateToNRow.set("ESCALATETOID",row.get("ESCALATETOID"));
									// On an MSP licence the id "-1" stands for the account
									// managers role. Any other id is parsed as a user id. For
									// example, "5,200,-1" on an MSP licence gives three rows:
									// USERID 5, the point-of-contact ORGROLEID and the
									// account-manager ORGROLEID. Without MSP the same list gives
									// USERIDs 5, 200 and -1. A non-numeric id throws
									// NumberFormatException, which the general catch turns into
									// the default failure message.
									if(ServiceDeskUtil.getInstance().isMSPLicense()&& notifyList.get(j).equals(String.valueOf(200))){
										escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getPointOfContactRoleId()); // 200 stands for the point of contact role
									}else if(ServiceDeskUtil.getInstance().isMSPLicense()&& notifyList.get(j).equals("-1")){
										escalateToNRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
									} else{
										escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
									}
									// The new EscalateToN rows go into dcvDO and are only written
									// by the update of dcvDO at the end of the section.
									dcvDO.addRow(escalateToNRow);
								 }
								 logger.log(Level.FINE, " escalateToNRow ---> dcvDO " +dcvDO);
							 }
							 notifBuf.append("\nTechs to be notified: \"" + selected+"\"");
						}
						// System-error mail settings are saved here in their own GlobalConfig
						// rows. Any exception inside is only logged, so the rest of this save goes
						// on.
						populateErrorNotifyList(dcf);  
						if(emailReqOnUpdate!=null && emailReqOnUpdate.equals("on")) {
							emailReqOnUpdate = "true";
							notifBuf.append("\nEmail requester on request update: \"true\"");
						}
						else {
							emailReqOnUpdate = "false";
							notifBuf.append("\nEmail requester on request update: \"false\"");}
						row.set("EMAILREQONUPDATE",new Boolean(emailReqOnUpdate));	
						// On an MDH setup this flag is saved only through the notDefEsm path, so
						// this section leaves it alone.
						if(!MDHSettings.getInstance().isMDHSetup()){
							setEMailRequesterOnLoginInfo(emailReqOnLoginInfo);
						}		
				
 				


						// The reply-mail flag is kept in GlobalConfig as a "true"/"false" string
						// rather than on DefaultConfigValue.
						if(emailReqOnThread!=null && emailReqOnThread.equals("on")) { 
							emailReqOnThread = "true";
							notifBuf.append("\nEmail requester on email reply: \"true\"");
						 }
						 else { 
							emailReqOnThread = "false"; 
							notifBuf.append("\nEmail requester on email reply: \"false\"");
						}
						logger.log(Level.INFO, "Ack requester on thread : {0}", emailReqOnThread); 

					 
						// Upsert pattern repeated for each GlobalConfig flag below. A missing row
						// is only created when the value is "true", since the load path already
						// reads a missing row as unchecked. An existing row is only updated when
						// its value differs. For example, with no row and the box unchecked
						// nothing is written, while with a stored "true" and the box unchecked the
						// row becomes "false".
						Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
						Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", 2); 
						c = c.and(c1); 
						DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
						logger.log(Level.FINE, "Data for Requester e mail notification on thread update: {0}", dObject); 

						if(dObject.isEmpty()) {
							if(!emailReqOnThread.equalsIgnoreCase("false")) { 
								Row globalRow = new Row("GlobalConfig");  
								globalRow.set("CATEGORY", "EMailNotification"); 
								globalRow.set("PARAMETER", "RequesterAck_Thread_E-Mail"); 
								globalRow.set("PARAMVALUE", emailReqOnThread); 
								dObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(dObject); 
							}
						} else { 
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							// The cast assumes an existing row always has a String PARAMVALUE. A
							// null value there would throw and end the save in the general catch.
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailReqOnThread)) { 
								globalRow.set("PARAMVALUE",emailReqOnThread); 
								dObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(dObject);
							}      
						}  

						// Same conversion and upsert as above, for the parameter
						// Technician_Thread_E-Mail.
						if(emailTechOnThread!=null && emailTechOnThread.equals("on")) { 
							 emailTechOnThread = "true"; 
							 notifBuf.append("\nEmail tech on reply from requester: \"true\"");
						 }
						 else { 
							emailTechOnThread = "false";
							notifBuf.append("\nEmail tech on reply from requester: \"false\"");
						}


						logger.log(Level.INFO, "Notify tech on thread : {0}", emailTechOnThread); 
						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for Requester e mail notification on thread update: {0}", dObject);  

	 					if(dObject.isEmpty()) {
							if(!emailTechOnThread.equalsIgnoreCase("false")) { 
								Row globalRow = new Row("GlobalConfig");  
								globalRow.set("CATEGORY", "EMailNotification"); 
								globalRow.set("PARAMETER", "Technician_Thread_E-Mail"); 
								globalRow.set("PARAMVALUE", emailTechOnThread); 
								dObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(dObject); 
							}
						} else { 
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnThread)) { 
								globalRow.set("PARAMVALUE",emailTechOnThread); 
								dObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(dObject);  
							}      
						}
						// This flag arrives as a boolean. addOrUpdateGlobalConfig stores its
						// "true"/"false" text under Technician_RequesterEdit_E-Mail without the
						// explicit lookup used for the other flags.
						notifBuf.append("\nEmail tech on request edit by requester: \" "+emailTechOnRequesterEdit+"\"");
						ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("EMailNotification", "Technician_RequesterEdit_E-Mail", Boolean.toString(emailTechOnRequesterEdit));
                        // Flag for mailing the group when a request is added to its queue, stored
                        // under EMail_Tech_On_ReqAddToQ with the same insert-only-when-true rule.
                        if(emailTechOnQAdd!=null && emailTechOnQAdd.equals("on")) { 
							emailTechOnQAdd = "true"; 
							notifBuf.append("\nEmail group on new request: \"true\"");
						}
						 else { 
							emailTechOnQAdd = "false";
							notifBuf.append("\nEmail group on new request: \"false\"");
						}

						logger.log(Level.INFO, "Email tech on request addition to queue : {0}", emailTechOnQAdd); 
						Criteria qc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
						Criteria qc1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqAddToQ", 2); 
						qc = qc.and(qc1); 
						DataObject qAddDObject = DataAccessUtil.getInstance().get("GlobalConfig", qc);  
						logger.log(Level.FINE, "Data for tech e mail notification : {0}", qAddDObject); 

						if(qAddDObject.isEmpty()) {
							if(!emailTechOnQAdd.equalsIgnoreCase("false")) { 
								Row globalRow = new Row("GlobalConfig");  
								globalRow.set("CATEGORY", "EMailNotification"); 
								globalRow.set("PARAMETER", "EMail_Tech_On_ReqAddToQ"); 
								globalRow.set("PARAMVALUE", emailTechOnQAdd); 
								qAddDObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(qAddDObject); 
							}
						} else { 
							Row globalRow = qAddDObject.getFirstRow("GlobalConfig"); 
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnQAdd)) { 
								globalRow.set("PARAMVALUE",emailTechOnQAdd); 
								qAddDObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(qAddDObject);  
							}      
						}

						// Flag for mailing the group when a queued request is edited, stored under
						// EMail_Tech_On_ReqEditToQ.
						if(emailTechOnQEdit!=null && emailTechOnQEdit.equals("on")) { 
							emailTechOnQEdit = "true";
							notifBuf.append("\nEmail group on editing request: \"true\"");
						}
						 else { 
							emailTechOnQEdit = "false"; 
							notifBuf.append("\nEmail group on editing request: \"false\"");
						}

						logger.log(Level.INFO, "Email queue tech while request updation : {0}", emailTechOnQEdit); 
						Criteria editQc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
						Criteria editQc1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqEditToQ", 2); 
						editQc = editQc.and(editQc1); 
						DataObject qEditDObject = DataAccessUtil.getInstance().get("GlobalConfig", editQc);  
						logger.log(Level.FINE, "Data for tech e mail notification : {0}", qEditDObject); 

						if(qEditDObject.isEmpty()) {
							if(!emailTechOnQEdit.equalsIgnoreCase("false")) { 
								Row globalRow = new Row("GlobalConfig");  
								globalRow.set("CATEGORY", "EMailNotification"); 
								globalRow.set("PARAMETER", "EMail_Tech_On_ReqEditToQ"); 
								globalRow.set("PARAMVALUE", emailTechOnQEdit); 
								qEditDObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(qEditDObject); 
							}
						} else { 
							Row globalRow = qEditDObject.getFirstRow("GlobalConfig"); 
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnQEdit)) { 
								globalRow.set("PARAMVALUE",emailTechOnQEdit); 
								qEditDObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(qEditDObject);  
							}      
						}
						// Flag for mailing the group about unpicked requests in its queue, stored
						// under EMail_Tech_On_UnpickedReqInQ.
						if(emailTechOnUnpickedQReq!=null && emailTechOnUnpickedQReq.equals("on")) {
							emailTechOnUnpickedQReq = "true";							
							notifBuf.append("\nEmail group on unpicked request: \"true\"");
						}
						 else {
							emailTechOnUnpickedQReq = "false";							
							notifBuf.append("\nEmail group on unpicked request: \"false\"");
						 }
						logger.log(Level.INFO, "Email tech on request addition to queue : {0}", emailTechOnUnpickedQReq);
						Criteria unpickqc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);
						Criteria unpickqc1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_UnpickedReqInQ", 2);
						unpickqc = unpickqc.and(unpickqc1);
						DataObject unpickedDObject = DataAccessUtil.getInstance().get("GlobalConfig", unpickqc);
						logger.log(Level.FINE, "Data for unpicked requests tech e mail notification : {0}", unpickedDObject);
						if(unpickedDObject.isEmpty()) { 
							if(!emailTechOnUnpickedQReq.equalsIgnoreCase("false")){ 
								Row globalRow = new Row("GlobalConfig"); 
								globalRow.set("CATEGORY", "EMailNotification"); 
								globalRow.set("PARAMETER", "EMail_Tech_On_UnpickedReqInQ"); 
								globalRow.set("PARAMVALUE", emailTechOnUnpickedQReq); 
								unpickedDObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(unpickedDObject); 
							}
						} else { 
							Row globalRow = unpickedDObject.getFirstRow("GlobalConfig"); 
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnUnpickedQReq)) { 
								globalRow.set("PARAMVALUE",emailTechOnUnpickedQReq); 
								unpickedDObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(unpickedDObject); 
							}      
						}

						// The leave flags are stored as "on"/"off" rather than "true"/"false" in
						// the LeaveQueueNotification category. The load path compares them against
						// "on", so the two spellings must stay in step.
						if(emailGroupAppOnLeave!=null && emailGroupAppOnLeave.equals("on")) { 
							emailGroupAppOnLeave = "on"; 
							notifBuf.append("\nEmail on Adding leave for group: \"true\"");
						 }
						 else { 
							emailGroupAppOnLeave = "off"; 
							notifBuf.append("\nEmail on Adding leave for group: \"false\"");
						}
						logger.log(Level.INFO, "Notify group on leave : {0}", emailGroupAppOnLeave); 
						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueApplyLeave", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c); 
	 					logger.log(Level.FINE, "Data for Requester e mail notification on leave application : {0}", dObject); 
						// The leave flags follow the same pattern: a missing row is created only
						// for "on", and an existing row is rewritten only when its value changed.
						if(dObject.isEmpty()) {
							if(emailGroupAppOnLeave.equalsIgnoreCase("on")) { 
								Row globalRow = new Row("GlobalConfig");  
								globalRow.set("CATEGORY", "LeaveQueueNotification"); 
								globalRow.set("PARAMETER", "QueueApplyLeave"); 
								globalRow.set("PARAMVALUE", emailGroupAppOnLeave); 
								dObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(dObject); 
							}
						} else { 
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailGroupAppOnLeave)) { 
								globalRow.set("PARAMVALUE",emailGroupAppOnLeave); 
								dObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(dObject); 
							}      
						}  
						// The cancel-leave flag follows the apply-leave flag, under the parameter
						// QueueCancelLeave.
						if(emailGroupCanOnLeave!=null && emailGroupCanOnLeave.equals("on")) { 
							emailGroupCanOnLeave = "on";
							notifBuf.append("\nEmail on Cancelling leave for group: \"true\"");
						 }
						 else { 
							emailGroupCanOnLeave = "off";
							notifBuf.append("\nEmail on Cancelling leave for group: \"false\"");
						}
						logger.log(Level.INFO, "Notify group on leave cancellation : {0}", emailGroupCanOnLeave); 
						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueCancelLeave", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for queue e mail notification on leave cancellation : {0}", dObject); 
						if(dObject.isEmpty()) {
							if(emailGroupCanOnLeave.equalsIgnoreCase("on")) { 
								Row globalRow = new Row("GlobalConfig");  
								globalRow.set("CATEGORY", "LeaveQueueNotification"); 
								globalRow.set("PARAMETER", "QueueCancelLeave"); 
								globalRow.set("PARAMVALUE", emailGroupCanOnLeave); 
								dObject.addRow(globalRow);  
								ResourcesUtil.getInstance().add(dObject); 
							}
						} else { 
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							if(!((String) globalRow.get("PARAMVALUE")).equals(emailGroupCanOnLeave)) { 
								globalRow.set("PARAMVALUE",emailGroupCanOnLeave); 
								dObject.updateRow(globalRow);  
								ResourcesUtil.getInstance().update(dObject); 
							}      
						} 
						// Saves the technician leave-list settings and their recipients in their
						// own GlobalConfig rows. Exceptions are logged there and not passed up.
						populateLeaveList(dcf);
				
						// Without an MSP licence every column is selected. With one, only the four
						// columns handleNotificationRow needs are selected, and a further
						// NOTIFICATIONTYPE criterion on the pattern BusinessRule_* is added.
						SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));	
						if(!ServiceDeskUtil.getInstance().isMSPLicense()){		
							sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
						}else{
							sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
							sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));						
							sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));					
							sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));			
						}
						// Only notification rows whose MODULE is Request or General are updated by
						// this section.
						Criteria crit = 	new Criteria(Column.getColumn("NotificationContent", "MODULE"),"Request",0); 
						crit = crit.or(new Criteria(Column.getColumn("NotificationContent", "MODULE"),"General",0));
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
							Criteria businessRule_exclude_criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"BusinessRule_*",3,false);
							crit = crit.and(businessRule_exclude_criteria);
						}
						sql.setCriteria(crit);
						DataObject daob=DataAccessUtil.getInstance().get(sql);
						Iterator nots=daob.getRows( "NotificationContent" );

						// handleNotificationRow sets ISENABLED from the request parameters and may
						// swap each row's recipient list. The rows are collected in daob and
						// written by one update afterwards.
						while(nots.hasNext())
						{
							Row currRow=(Row)nots.next();	
							currRow= handleNotificationRow(currRow,request);
							daob.updateRow(currRow);
						}
						DataObject upDO = ResourcesUtil.getInstance().update((daob));
						logger.log(Level.FINE, "updated do is:" + upDO);
						
						// The approval notification is handled separately, after the bulk update,
						// by reading the Approval_Tech_Notification row again.
						if(requesterApproval != null && !"0".equals(requesterApproval)){
							String emailTechOnNewUser = dcf.getEmailTechOnNewUser();
							Criteria approvalCrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Approval_Tech_Notification", 0);
							DataObject dobj = DataAccessUtil.getInstance().get("NotificationContent", approvalCrit);
							// Only the first matching row is used. It is expected to exist, since
							// its ESCALATETOID is read straight away.
							Row approvalRow = dobj.getRow("NotificationContent");
							Long escalateToId = (Long) approvalRow.get("ESCALATETOID");
							// When the box is on, the old recipients are removed first. If the
							// technician list is non-empty, a new EscalateToMediator row is
							// created and its ESCALATETOID, read right after the row is created,
							// links each new EscalateToN row and the notification row. With an
							// empty list the old recipients are gone and ISENABLED stays as read.
							if("on".equals(emailTechOnNewUser)){
								if(escalateToId != null){
									approvalCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0);
									ResourcesUtil.getInstance().delete(approvalCrit);
								}
							String tech4RequesterApproval=dcf.getApproveRequesterNotif();
							
								if(!"".equals(tech4RequesterApproval)){
									// The list is comma-separated user ids. For example, "12,15"
									// gives two EscalateToN rows, with USERID 12 and USERID 15.
									String[] techIds = tech4RequesterApproval.split(",");
									int len = techIds.length;
									approvalRow.set("ISENABLED", Boolean.TRUE);
									Row escMedrow = new Row("EscalateToMediator");
									dobj.addRow(escMedrow);
									for ( int i = 0; i < len; i++ ){
										   String userId =  techIds[i];
										   Row escalateToNRow=new Row("EscalateToN");
										   escalateToNRow.set("ESCALATETOID",escMedrow.get("ESCALATETOID"));
					                       escalateToNRow.set("USERID",new Long(userId));
					                       dobj.addRow(escalateToNRow);
									}
									approvalRow.set("ESCALATETOID", escMedrow.get("ESCALATETOID"));
								}
								dcf.setApproveRequesterNotif(tech4RequesterApproval);
								notifBuf.append("\nEmail to technician when unapproved requester is added : \"true\"");
							} else {
								approvalRow.set("ISENABLED", Boolean.FALSE);
								notifBuf.append("\nEmail to technician when unapproved requester is added : \"false\"");
							}
							// dobj holds the notification row plus any new mediator and recipient
							// rows, so one update writes them together.
							dobj.updateRow(approvalRow);
							DataAccessUtil.getInstance().update(dobj);
						}
						// Writes the audit text for the whole notification save, including what
						// the helper methods appended, as one system log entry.
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Notification",notifBuf.toString(),"", 2, 2);
                        // The approval-action user list is read back from GlobalConfig so the page
                        // shows what handleNotificationRow just stored.
                        dcf.setUsersToNotifyOnApprAction(GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify","Notification_For_Approval_Action"));				
					}
					else if(defModule != null && defModule.equals("surveyconfig")){
						
						DataObject scDO = DataAccessUtil.getInstance().get("SurveyConfigValue",(Criteria)null);
						
						if(scDO.containsTable("SurveyConfigValue"))
						{
							Row scRow = scDO.getFirstRow("SurveyConfigValue");
							
							// Same checkbox rule as above: only "on" enables the survey.
							if(enableSurvey!=null && enableSurvey.equals("on")){
								scRow.set("ISSURVEYENABLED",new Boolean(true));
								surveybuf.append("EnableSurvey : true\n");
							}else{
								scRow.set("ISSURVEYENABLED",new Boolean(false));
								surveybuf.append("EnableSurvey : false\n");
							}
							
							// The mode decides which frequency field is used. EVERYNOREQ takes
							// surFrequency1, EVERYUSERNOREQ takes surFrequency2, and any other
							// mode stores 0. For example, mode EVERYNOREQ with surFrequency1 "10"
							// stores FREQUENCY 10 and logs "SurveyMode :everynoreq, Frequency:10".
							// A blank frequency for the chosen mode throws NumberFormatException.
							// A null mode leaves both SURVEYMODE and FREQUENCY unchanged.
							if(surveyMode!=null){
								scRow.set("SURVEYMODE",surveyMode);
								if(surveyMode.equals("EVERYNOREQ")){
									scRow.set("FREQUENCY",new Long(surFrequency1));
									surveybuf.append("SurveyMode :"+surveyMode.toLowerCase()+", Frequency:"+surFrequency1);
								}else if(surveyMode.equals("EVERYUSERNOREQ")){
									scRow.set("FREQUENCY",new Long(surFrequency2));
									surveybuf.append("SurveyMode :"+surveyMode.toLowerCase()+", Frequency:"+surFrequency2);
								}else{
									scRow.set("FREQUENCY",new Long(0));
									surveybuf.append("SurveyMode :"+surveyMode.toLowerCase());
								}
							}                            
							 
							if(excludeTechnician!=null && excludeTechnician.equals("on")){
								scRow.set("EXCLUDETECHNICIAN",Boolean.TRUE);
								surveybuf.append("ExcludeTechnician : true\n");
							}else{
								scRow.set("EXCLUDETECHNICIAN",Boolean.FALSE);
								surveybuf.append("ExcludeTechnician : false\n");
							}

							scRow.set("MESSAGE",message);
							scRow.set("SENDER",sender);
							scRow.set("SUCCESSMESSAGE",succMessage);
							scRow.set("FAILUREMESSAGE",failMessage);
							scRow.set("THANKYOUMESSAGE",thankMessage);
							scRow.set("DESCRIPTION",surveyDescription);
							surveybuf.append("\nMessage : "+message+"\n");
							surveybuf.append("SuccessMessage : "+succMessage+"\n");
							surveybuf.append("FailureMessage : "+failMessage+"\n");
							surveybuf.append("ThankMessage : "+thankMessage+"\n");
							surveybuf.append("Description : "+surveyDescription+"\n");
							scDO.updateRow(scRow);

							// Replace the stored survey criteria with the submitted rule
							DataObject RuleDO =  DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME") , "survey", 0));
							// The stored survey criteria are deleted whether or not a new rule is
							// submitted, so an empty ruleArray leaves the survey with no criteria.
							if(RuleDO.containsTable("CommonRule_SelectQuery")){
								ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME") , "survey", 0));
							}
							RuleDO = ResourcesUtil.getInstance().constructDataObject();
							String jsonString = request.getParameter("ruleArray");
							
				    		JSONArray surveyCritJson = new JSONArray();
				    		if(jsonString != null && !jsonString.isEmpty()){
				    			// The parameter is wrapped in brackets and parsed. Its first
				    			// element is then read as a string and parsed again to get the
				    			// criteria array passed to saveCommonRuleSelectQuery.
				    			JSONArray critJson = new JSONArray('['+jsonString+']');
				    			JSONArray critValueJson = new JSONArray(critJson.getString(0));
				    			RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critValueJson,"survey", RuleDO);
				    			RuleDO = ResourcesUtil.getInstance().add(RuleDO);
					    		// Saved criteria handed back to the page for display
				    			if(RuleDO.containsTable("CommonRule_SelectQuery")){
				    				surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", RuleDO,request);
				    			}
				    			
				    	    }                           
							// ruleCriteria is always set, and stays an empty JSON array when
							// nothing was saved.
							request.setAttribute("ruleCriteria", surveyCritJson);
							
							
							ResourcesUtil.getInstance().update(scDO);
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Settings",surveybuf.toString(),"", 2, 2);
						}
					}


					// The DefaultConfigValue row is written for every module, together with
					// anything merged into or added to dcvDO above. These are the purchase rows
					// and the escalation recipients.
					dcvDO.updateRow(row);
					ResourcesUtil.getInstance().update(dcvDO);
					// Replaces the survey audit buffer so the next request starts with an empty
					// one.
					surveybuf = new StringBuffer();
				}

				// Added only when nothing above threw. Each catch below adds a failure message
				// instead.
				HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
			}
			catch(ServiceDeskException se) {
				logger.log(Level.SEVERE, "ServiceDesk exception :", se);
				HdServiceDeskUtil.addFailureMessage(request, se.getMessage(), false);
			} catch(DataAccessException dae) {
				logger.log(Level.SEVERE,"Exception occurred.",dae);
				// handleException chooses among these messages by the database error code.
				// ER_NO_REFERENCED_ROW gets its own text and Default_Message covers other codes.
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.noreference"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"));
				handleException(dae.getErrorCode(), request, ht);
			} catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while trying to add values for Default Configuration table", e);
				HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
			}
			// Clearing submit on the form keeps a later use of the same form from being taken as
			// another save.
			dcf.setSubmit(null);
		}//submit != null
		else
		{
			logger.log(Level.INFO, " Inside submit == null ");
			try {
					checkSystemErrorNotification(dcf); // loads the system error notification settings into the form
					Criteria criteria = 				null;
					// A null criteria fetches every DefaultConfigValue row. Only the first is read
					// below.
					DataObject dcvDO = 					DataAccessUtil.getInstance().get("DefaultConfigValue",criteria);
					DataObject pcvDO = 					DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
					DataObject scDO = 					DataAccessUtil.getInstance().get("SurveyConfigValue",(Criteria)null);
										
					// Default impact, urgency and request type live in GlobalConfig under
					// DefaultITILRequestValues. A missing parameter row makes the form show "0".
					Criteria defaultITILcr = 			new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"DefaultITILRequestValues",0);
					DataObject defItilDO = 				DataAccessUtil.getInstance().get("GlobalConfig",defaultITILcr);
					
					Criteria defImpCr = 			    new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DefaultImpactValue",0);
					Criteria defUrgenCr = 			    new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DefaultUrgencyValue",0);
					Criteria defReqTypCr = 			    new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DefaultRequestTypeValue",0);
					
					Row impRow=defItilDO.getRow("GlobalConfig",defImpCr);
					Row urgRow=defItilDO.getRow("GlobalConfig",defUrgenCr);
					Row reqTypRow=defItilDO.getRow("GlobalConfig",defReqTypCr);
					
					if(impRow!=null){
						dcf.setDefaultImpact((String)impRow.get("PARAMVALUE"));
					}else {
						dcf.setDefaultImpact("0");
					}

					if(urgRow!=null){
						dcf.setDefaultUrgency((String)urgRow.get("PARAMVALUE"));
					}else {
						dcf.setDefaultUrgency("0");
					}	

					
					if(reqTypRow!=null){
						dcf.setDefaultRequestType((String)reqTypRow.get("PARAMVALUE"));
					}else {
						dcf.setDefaultRequestType("0");
					}

					// Survey fields and DefaultConfigValue fields are filled only when both tables
					// have rows. Otherwise the form keeps whatever values it already had.
					if (dcvDO.containsTable("DefaultConfigValue")  && scDO.containsTable("SurveyConfigValue"))
					{
						Row scRow = scDO.getFirstRow("SurveyConfigValue");
						// These unboxing casts assume ISSURVEYENABLED and EXCLUDETECHNICIAN are
						// never null, and the mode check below assumes SURVEYMODE is set.
						boolean enableSurvey = (Boolean)scRow.get("ISSURVEYENABLED");   
						String surveyMode = (String)scRow.get("SURVEYMODE");   
						Long surFrequency = (Long)scRow.get("FREQUENCY");   
						String message = (String)scRow.get("MESSAGE");   
						String sender = (String)scRow.get("SENDER");   
						String succMessage = (String)scRow.get("SUCCESSMESSAGE");   
						String failMessage = (String)scRow.get("FAILUREMESSAGE");  
						String thankMessage = (String)scRow.get("THANKYOUMESSAGE");  
						String surveyDescription = (String)scRow.get("DESCRIPTION");
						boolean excludeTechnician = (Boolean)scRow.get("EXCLUDETECHNICIAN");

				
						if(enableSurvey){
							dcf.setEnableSurvey("on");
						}else{
							dcf.setEnableSurvey(null);
						}
						if(excludeTechnician){
							dcf.setExcludeTechnician("on");
						}else{
							dcf.setExcludeTechnician(null);
						}
					   dcf.setSurveyMode(surveyMode);
						// This is the reverse of the save rule: the stored frequency goes into the
						// field for its mode and the other field shows "0". For example,
						// EVERYUSERNOREQ with FREQUENCY 5 gives surFrequency1 "0" and
						// surFrequency2 "5".
						if(surveyMode.equals("EVERYNOREQ")){
							dcf.setSurFrequency1(surFrequency.toString());
							dcf.setSurFrequency2("0");
						}else if(surveyMode.equals("EVERYUSERNOREQ")){
							dcf.setSurFrequency1("0");
							dcf.setSurFrequency2(surFrequency.toString());
						}else{
							dcf.setSurFrequency1("0");
							dcf.setSurFrequency2("0");
						}
						dcf.setMessage(message);
						dcf.setSender(sender);
						dcf.setSuccMessage(succMessage);
						dcf.setFailMessage(failMessage);
						dcf.setThankMessage(thankMessage);
						dcf.setSurveyDescription(surveyDescription);


						Row row = dcvDO.getFirstRow("DefaultConfigValue");

						Long reqStatus = (Long)row.get("REQSTATUS"); 
						Long reqPriority = (Long)row.get("REQPRIORITY");  		
						Long reqCategory = (Long)row.get("REQCATEGORY");	
						Long reqLevel = (Long)row.get("REQLEVEL");  			
						Long reqMode = (Long)row.get("REQMODE");

						Long reqGroup =(Long)row.get("REQGROUP");
						boolean notifyReqEmail = (Boolean)row.get("EMAILREQONCLOSE");   
						boolean notifyTechEmail =(Boolean)row.get("EMAILTECHONASSIGN");
						boolean notifyReqCreateEmail = (Boolean)row.get("EMAILREQONCREATE");
						boolean notifyTechSMS =(Boolean)row.get("SMSTECHONASSIGN");
						boolean emailTechNewReq =(Boolean)row.get("EMAILADMINFORNEWREQ");
                        boolean smsTechNewReq =(Boolean)row.get("SMSADMINFORNEWREQ");
						boolean emailReqOnUpdate = (Boolean)row.get("EMAILREQONUPDATE");
						
					

						// Read side of the GlobalConfig flags: "true", in any case, becomes a
						// checked box ("on"), and any other value or a missing row becomes
						// unchecked (null). This matches the save side, which only inserts a row
						// for "true".
						Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
	 					Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Requester_On_Login_Info", 2); 
	 					c = c.and(c1);   
	 					DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for Requester e mail notification : {0}", dObject);
	 					if(!dObject.isEmpty()) {
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							String emailReqOnLoginInfo = (String) globalRow.get("PARAMVALUE");
							if(emailReqOnLoginInfo.equalsIgnoreCase("true")) { 
								dcf.setEmailReqOnLoginInfo("on");
							} else {
								dcf.setEmailReqOnLoginInfo(null);
							}
	 					} else {	
	 						dcf.setEmailReqOnLoginInfo(null);
							
						}

						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for Requester e mail notification on thread: {0}", dObject);
	 					if(!dObject.isEmpty()) {
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							String emailReqOnThread = (String) globalRow.get("PARAMVALUE");
							if(emailReqOnThread.equalsIgnoreCase("true")) { 
								dcf.setEmailReqOnThread("on");
							} else {
								dcf.setEmailReqOnThread(null);
							}
	 					} else {	
	 						dcf.setEmailReqOnThread(null);
							
						}


						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for Requester e mail notification on thread: {0}", dObject);
	 					if(!dObject.isEmpty()) {
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							String emailTechOnThread = (String) globalRow.get("PARAMVALUE");
							if(emailTechOnThread.equalsIgnoreCase("true")) { 
								dcf.setEmailTechOnThread("on"); 
							} else {
								dcf.setEmailTechOnThread(null);
							}
	 					} else {	
	 						dcf.setEmailTechOnThread(null);
							
						}
						
						// Only a true value is copied to the form. A false value leaves the form
						// field as it was.
						if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification", "Technician_RequesterEdit_E-Mail")){
							dcf.setEmailTechOnRequesterEdit(true);
						}

						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
						c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_UnpickedReqInQ", 2); 
						c = c.and(c1);   
						dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
						logger.log(Level.FINE, "Data for technician e mail notification on a unpicked request : {0}", dObject);
						if(!dObject.isEmpty()) {
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							String emailTechOnUnpickedReqInQ = (String) globalRow.get("PARAMVALUE");
							if(emailTechOnUnpickedReqInQ.equalsIgnoreCase("true")) { 
								dcf.setEmailTechOnUnpickedQReq("on"); 
							} else {
								dcf.setEmailTechOnUnpickedQReq(null);
							}
 						} else {	
 							dcf.setEmailTechOnUnpickedQReq(null);
 						}	




						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqAddToQ", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for technician e mail notification on a addition of request queue : {0}", dObject);
	 					if(!dObject.isEmpty()) {
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							String emailTechOnAddReqInQ = (String) globalRow.get("PARAMVALUE");
							if(emailTechOnAddReqInQ.equalsIgnoreCase("true")) { 
								dcf.setEmailTechOnQAdd("on"); 
							} else {
								dcf.setEmailTechOnQAdd(null);
							}
	 					} else {	
	 						dcf.setEmailTechOnQAdd(null);
							
						}



						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);  
	 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqEditToQ", 2); 
	 					c = c.and(c1);   
	 					dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);  
	 					logger.log(Level.FINE, "Data for technician e mail notification on editing a request in queue : {0}", dObject);
	 					if(!dObject.isEmpty()) {
							Row globalRow = dObject.getFirstRow("GlobalConfig"); 
							String emailTechOnEditReqInQ = (String) globalRow.get("PARAMVALUE");
							if(emailTechOnEditReqInQ.equalsIgnoreCase("true")) { 
								dcf.setEmailTechOnQEdit("on");
							} else {
								dcf.setEmailTechOnQEdit(null);
							}
	 					} else {	
	 						dcf.setEmailTechOnQEdit(null);
							
						}
						
						
						// The leave flags are read from the cached GlobalConfig data rather than
						// from a new query, and are compared against "on". A missing row leaves
						// the form field unchanged, and an empty cache clears both.
						dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
						logger.log(Level.FINE, "Data for Group e mail notification on leave application : {0}", dObject);
	 					if(!dObject.isEmpty()) {
	 						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", 2);  
		 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueApplyLeave", 2); 
		 					c = c.and(c1);
		 					Row queueLeaveApplyRow = dObject.getRow("GlobalConfig", c);
                            if(queueLeaveApplyRow != null){
		 						String emailGroupOnLeaveApp = (String) queueLeaveApplyRow.get("PARAMVALUE");
		 						if(emailGroupOnLeaveApp.equalsIgnoreCase("on")) { 
		 							dcf.setLeaveApplyGroupNotify("on");
		 						} else {
		 							dcf.setLeaveApplyGroupNotify(null);
		 						}
		 					}
	 						c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", 2);  
		 					c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueCancelLeave", 2); 
		 					c = c.and(c1);
		 					Row queueLeaveCancelRow = dObject.getRow("GlobalConfig", c);
	 						if(queueLeaveCancelRow != null){
		 						String emailGroupOnLeaveCan = (String) queueLeaveCancelRow.get("PARAMVALUE");
		 						if(emailGroupOnLeaveCan.equalsIgnoreCase("on")) { 
		 							dcf.setLeaveCancelGroupNotify("on");
		 						} else {
		 							dcf.setLeaveCancelGroupNotify(null);
		 						}
		 					}
	 					} else {	
	 						dcf.setLeaveApplyGroupNotify(null);
	 						dcf.setLeaveCancelGroupNotify(null);
	 					}
						// Fills the technician leave-list flags and recipients from the same
						// cache.
						checkLeaveList(dcf);                        
						// These locals keep their initial values, so the tax-rate field is never
						// set and the tax-shipping, shipping-address and billing-address fields
						// are cleared below.
						Double taxRate = 					null;						
						boolean taxShipping = 				false;						
						String shipAddress = 				null;						
						String billAddress = 				null;
						String currency = 						(String)row.get("CURRENCY");
						boolean showWS = 					(Boolean)row.get("SHOWWSOFREQINSS");
						Long escToID = 						(Long)row.get("ESCALATETOID");
						// The recipients of the default row's ESCALATETOID become the comma-joined
						// id list in selected and a name list in notifyList. With no recipients
						// both stay null.
						Vector hash = 						HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
						logger.log(Level.FINE, " getNotifyUsers "+hash);
						String escUser = null;
						String userNameStr=null;
						
						if (hash.size()>0) {
							escUser =strUtil.makeString(hash);
							logger.log(Level.FINE, " escUser "+escUser);
							userNameStr= getUserNameStr(hash);	 			
						}
						dcf.setSelected(escUser);
						dcf.setNotifyList(userNameStr);
						if(reqStatus != null)
							dcf.setProperty1(reqStatus.toString());
						if(reqPriority != null)
							dcf.setProperty2(reqPriority.toString());
						if(reqCategory != null)
							dcf.setProperty3(reqCategory.toString());
						if(reqLevel != null)
							dcf.setProperty4(reqLevel.toString());
						if(reqMode != null)
							dcf.setProperty5(reqMode.toString());
							
						if(reqGroup != null)
							dcf.setGroupProperty(reqGroup.toString());
	 					
						if(taxRate != null)
							dcf.setProperty6(taxRate.toString());
						if(taxShipping)
							dcf.setProperty7("on");
						else
							dcf.setProperty7(null);
						dcf.setProperty8(shipAddress);
						dcf.setProperty9(billAddress);
						
						// Terms and signing authority are copied only when stored values exist.
						if(pcvDO.containsTable("PurchaseConfigValue"))
							{
							Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
							String terms = (String)pcvRow.get("TERMS");
                            if(terms != null)
							    dcf.setTerms(terms);
							String signingAuthority = (String)pcvRow.get("SIGNAUTHORITY");
                            if(signingAuthority!=null)
							    dcf.setSigningAuthority(signingAuthority);
							}

						// Stored booleans become "on" or null, the form values a checkbox renders
						// as checked or unchecked.
						if(notifyReqEmail)
							dcf.setProperty15("on");
						else
							dcf.setProperty15(null);
						if(notifyTechEmail)
							dcf.setProperty16("on");
						else
							dcf.setProperty16(null);
						
						if(notifyTechSMS)
							dcf.setProperty19("on");
						else
							dcf.setProperty19(null);
						if(notifyReqCreateEmail)
							dcf.setProperty20("on");
						else
							dcf.setProperty20(null);
						if(emailTechNewReq)
							dcf.setEmailTechNewReq("on");
						else
							dcf.setEmailTechNewReq(null);
                        if(smsTechNewReq)
                            dcf.setSmsTechNewReq("on");
                        else
                            dcf.setSmsTechNewReq(null);
						if(showWS)
							dcf.setProperty12("on");
						else
							dcf.setProperty12(null);
						if(emailReqOnUpdate) {
							dcf.setEmailReqOnUpdate("on");
						} else {
							dcf.setEmailReqOnUpdate(null);
						}

					
					}
					
					// Unlike the save path, no MODULE criterion is applied here. Without an MSP
					// licence every NotificationContent row is read, and with one only the
					// BusinessRule_* NOTIFICATIONTYPE criterion is set.
					SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));	
					if(!ServiceDeskUtil.getInstance().isMSPLicense()){		
						sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
					}else{
						sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
						sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));						
						sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));					
						sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));	
						Criteria businessRule_exclude_criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"BusinessRule_*",3,false);
						sql.setCriteria(businessRule_exclude_criteria);
					}
					DataObject daob=DataAccessUtil.getInstance().get(sql);
					Iterator nots=daob.getRows( "NotificationContent" );

					while(nots.hasNext())
					{
						Row currRow=(Row)nots.next();
						String notName = (String)currRow.get("NOTIFICATIONTYPE");

						// Maps stored notification types to form property names. Any type not
						// listed keeps its stored name. This copy differs from
						// handleNotificationRow in places. NotifyOnOrgRoleUnResolved_Email maps to
						// NotifyOnOrgRoleUnResolved with a capital N here. The cancel and
						// clarification types keep their stored names here, and
						// NotifyReqOnRequestApproveOrReject is not renamed.
						if(notName.equals("RequestResolved_E-Mail")){
							notName = "emailRequesterOnResolved";
						}else if(notName.equals("RequestReOpened_E-Mail")){
							notName = "emailTechOnReqReopen";
						}else if(notName.equals("RequestCloseTechNotify_E-Mail")){
							notName = "emailTechOnReqClose";
						}else if(notName.equals("EmailCCUsers_NewRequest_E-Mail")){
							notName = "emailCCUserRecReceived";
						}else if(notName.equals("EmailCCUsers_ReqResolved_E-Mail")){
							notName = "emailCCUserRecResolved";
						}else if(notName.equals("EmailCCUsers_ReqClosed_E-Mail")){
							notName = "emailCCUserRecClosed";
						}else if(notName.equals("Auto_IM_RequestWaiting_Editor")){
							notName = "waitingEditor";
						}else if(notName.equals("RequestAssignReqrNotify_E-Mail")){
							notName = "emailReqOnAssignTech";
						}else if(notName.equals("Auto_IM_RequestWaiting_Requester")){
							notName = "waitingRequester";
						}else if(notName.equals("Auto_IM_RequestUpdated_Requester")){
							notName = "updatedRequester";
						}else if(notName.equals("Auto_IM_RequestUpdated_Technician")){
							notName = "updatedTechnician";
						}else if(notName.equals("Auto_IM_RequestWaiting_Requester_EditorModified")){
							notName = "modifiedRequester";
						}else if(notName.equals("Auto_IM_RequestWaiting_EditorCancelled")){
							notName = "cancelledEditor";
						}else if(notName.equals("Auto_IM_RequestWaiting_EditorModified")){
							notName = "modifiedEditor";
						}else if(notName.equals("Notify_Req_On_Tech_Thread_E-Mail")){
							notName = "notifyReqOnTechMail";
						}else if(notName.equals("Task_Assign")){
							notName = "taskAssign";
						}else if(notName.equals("Task_Close")){
							notName = "taskClose";
						}else if(notName.equals("TaskCloseDepNotify_E-Mail")){
							notName = "emaildeptaskclose";
						}else if(notName.equals("DCTaskUpdate")){
							notName = "updateDCTask";
						}else if(notName.equals("EmailCCUsers_ReqReply_E-Mail")){
							notName = "emailCCReqReply";
						}else if(notName.equals("Share_Tech_E-Mail")){
							notName = "emailShareTech";
						}else if(notName.equals("Share_User_E-Mail")){
							notName = "emailShareUser";
						}else if(notName.equals("Approval_Tech_Notification")){
							notName = "emailTechOnNewUser"; 
						}else if(notName.equals("ApproveAction_Request")){
							notName = "notifyOnApprAction";
						}else if("NotifyOnOrgRoleUnResolved_Email".equals(notName)){
							notName = "NotifyOnOrgRoleUnResolved";
						}else if(notName.equals("ServiceSLAUpdate_Requester_E-Mail")){
							notName = "reqServiceSLAUpdate";
						}else if(notName.equals("ServiceSLAUpdate_Technician_E-Mail")){
								notName = "techServiceSLAUpdate";
						}
						
						
						// Unboxing assumes ISENABLED is never null. Disabled rows are skipped
						// entirely, so their form fields and recipient lists are not touched.
						Boolean isChecked = ((Boolean)currRow.get("ISENABLED")).booleanValue();
						if (isChecked){
							
							logger.log(Level.INFO, "NotificationContent >> notification-name:"+notName+"  enabled:"+isChecked);
							// For these names a form setter is found by capitalising the first
							// letter and is called with "on". For example, taskAssign calls
							// setTaskAssign("on"), and NotifyOnOrgRoleUnResolved calls
							// setNotifyOnOrgRoleUnResolved. Names listed in their stored spelling,
							// such as NotifyReqOnRequestApproveOrReject, match rows whose type was
							// not renamed above.
							if(notName.equals("emailRequesterOnResolved") || notName.equals("emailTechOnReqReopen") || notName.equals("taskAssign") || notName.equals("taskClose") || notName.equals("emailTechOnReqClose") ||
									notName.equals("emaildeptaskclose")|| notName.equals("updateDCTask") || notName.equals("emailCCUserRecReceived")||notName.equals("emailCCUserRecResolved")||
										notName.equals("emailCCUserRecClosed")||notName.equals("waitingRequester")||notName.equals("waitingEditor")||
										notName.equals("emailReqOnAssignTech")||notName.equals("updatedRequester") || notName.equals("updatedTechnician")||notName.equals("cancelledEditor")||
										notName.equals("modifiedEditor")||notName.equals("modifiedRequester") || notName.equals("notifyReqOnTechMail") || notName.equals("emailCCReqReply") || notName.equals("emailShareTech") || notName.equals("emailShareUser") || notName.equals("notifyOnApprAction") || notName.equals("NotifyReqOnRequestApproveOrReject") || "NotifyOnOrgRoleUnResolved".equals(notName)|| notName.equals("reqServiceSLAUpdate") || notName.equals("techServiceSLAUpdate")
										|| notName.equals("emailTechOnNewUser") || notName.equals("notifyReqOnRequestMove") ){				
								
							String methodName = "set"+notName.substring(0,1).toUpperCase()+notName.substring(1,notName.length());
							try {
								// getMethod only finds a public setter that takes a single String.
								// A missing setter is logged and the loop goes on with the next
								// row.
								Method mthd = dcf.getClass().getMethod(methodName,(new String()).getClass());
								mthd.invoke(dcf,"on");
							}
							catch(NoSuchMethodException nsme) {
								logger.log(Level.SEVERE, "no such method "+methodName+" found ",nsme);
								
							}
							catch(Exception invExp) {
								logger.log(Level.SEVERE, "Excepting invoking the method "+methodName+"\n",invExp);
								
							}
							} else if(notName.equals("ReqOnRequestingCancel_E-Mail")){
								dcf.setNotifyReqOnRequestingCancel(true);
							} else if(notName.equals("ReqOnRevertCancel_E-Mail")){
								dcf.setNotifyReqOnRevokeCancel(true);
							} else if(notName.equals("ReqOnCancelled_E-Mail")){
								dcf.setNotifyReqOnRequestCanceled(true);
							} else if(notName.equals("TechOnRequestingCancel_E-Mail")){
								dcf.setNotifyTechOnRequestingCancel(true);
							} else if(notName.equals("TechOnRevokeCancel_E-Mail")){
								dcf.setNotifyTechOnRevokeCancel(true);
							} else if(notName.equals("TechOnCancelled_E-Mail")){
								dcf.setNotifyTechOnRequestCanceled(true);
							} else if(notName.equals("RequestingForCancelAll_E-Mail")){
								dcf.setEmailTechsOnReqCancel(true);
							} else if(notName.equals("RevertCancelRequestAll_E-Mail")){
								dcf.setEmailTechsOnRevertReqCancel(true);
							} else if(notName.equals("TechsOnRequestCancelled_E-Mail")){
								dcf.setEmailTechsOnCancelled(true);
							}else if("NotifyReqOnApprovalClarificationAdd".equals(notName)){
								dcf.setNotifyReqOnApprovalClarificationAdd(true);
							}else if("NotifyApprOnApprovalClarificationReply".equals(notName)){
								dcf.setNotifyApprOnApprovalClarificationReply(true);
							}else if("NotifyReqOnApprovalClarificationReply".equals(notName)){
								dcf.setNotifyReqOnApprovalClarificationReply(true);
							}else if("NotifyNewReqOnPendingClarification".equals(notName)){
								dcf.setNotifyNewReqOnPendingClarification(true);
							}	 
							else{	
								// Any other enabled type is exposed to the page as a request
								// attribute with the value "checked", under its mapped or stored
								// name.
								request.setAttribute(notName,"checked");	
							}
								Long escToID = 						(Long)currRow.get("ESCALATETOID");
						// These types have their own recipient lists, loaded from the row's
						// ESCALATETOID. The names are joined with `", "`, so FIRST_NAME values X
						// and Y give the text X", "Y. The final else branch covers
						// TechsOnRequestCancelled_E-Mail.
						if(escToID != null && ("emailTechOnReqClose".equals(notName) || "NotifyOnOrgRoleUnResolved".equals(notName) || notName.equals("RequestingForCancelAll_E-Mail") || notName.equals("RevertCancelRequestAll_E-Mail") || notName.equals("TechsOnRequestCancelled_E-Mail"))) {
								Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
								logger.log(Level.FINE, " getNotifyUsers "+hash);
								String escUser = null;
								String userNameStr=null;
								if (hash.size()>0) {
									escUser =strUtil.makeString(hash);
									logger.log(Level.FINE, " escUser "+escUser);
									Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",hash);
									userNameStr=strUtil.makeSeparatedString(userName,"\", \"");
								}
								if("emailTechOnReqClose".equals(notName)){
									dcf.setSelectedCloseNotify(escUser);
									dcf.setRequestCloseNotifyList(userNameStr);
									
								}else if("NotifyOnOrgRoleUnResolved".equals(notName)){
									dcf.setSelectedUnResolvedNotify(escUser);
									dcf.setUnResolvedRoleNotifyList(userNameStr);
								}
								else if(notName.equals("RequestingForCancelAll_E-Mail")) {
									dcf.setSelectedReqCancelNotify(escUser);
									dcf.setReqCancelNotifyList(userNameStr);
								}
								else if(notName.equals("RevertCancelRequestAll_E-Mail")) {
									dcf.setSelectedRevertCancelNotify(escUser);
									dcf.setReqRevertCancelNotifyList(userNameStr);
								}
								else {
									dcf.setSelectedReqCancelledNotify(escUser);
									dcf.setReqCancelledNotifyList(userNameStr);
								}
								
							} else if(notName.equals("notifyOnApprAction")) {
								dcf.setUsersToNotifyOnApprAction(GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify","Notification_For_Approval_Action"));
								
                            }else if(notName.equals("emailTechOnNewUser") && !"0".equals(requesterApproval)){
								Boolean isEnabled = (Boolean)currRow.get("ISENABLED");
								if(escToID != null){
									Vector vec = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
									String ids = "";
									for(int i=0;i<vec.size();i++){
										ids += ","+vec.get(i);
									}
									if("".equals(ids)){
										dcf.setApproveRequesterNotif(ids);
									}else{
										dcf.setApproveRequesterNotif(ids.substring(1));
									}
									
									
									dcf.setEmailTechOnNewUser(isEnabled.toString());
			}
                            }
						}
					}

					// Status of the purchase notification schedule
					DataObject doObject = getScheduleTask("PurchaseNotificationTemplate");
					if(!doObject.isEmpty() && doObject.containsTable("Task_Input")){
						Integer operStatus = ((Integer)doObject.getFirstValue("Task_Input","ADMIN_STATUS"));
						// Reverse of the save mapping: 3 shows property22 checked and 4 unchecked.
						// Any other status leaves the field as it was.
						if(operStatus.intValue() == 3){
					dcf.setProperty22("on");
				}
						else if(operStatus.intValue()==4)
						{
							dcf.setProperty22(null);	
						}
				}
					// AgingEnabled lets the page reflect whether request aging is on. A save can
					// turn aging off when the resolved mail is disabled.
					Boolean agingEnabled= WorkOrderUtil.getInstance().isAgingEnabled();
					request.setAttribute("AgingEnabled",agingEnabled);				
			}
			catch (DataAccessException dae)
			{
				logger.log(Level.SEVERE,"Exception occurred.",dae);
				Hashtable ht = new Hashtable();
				// A load failure uses the fetch-specific default message. The save path uses its
				// own set of messages.
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"));
				handleException(dae.getErrorCode(), request, ht);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while trying to get values from Default Configuration table", e);
				HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"), true);
			}
		}
		ActionForward af = mapping.findForward("defConfigPage");
		String str = af.getPath();
		// The module value has directory-traversal characters removed and is URL-encoded before
		// being appended as the task query parameter of the defConfigPage path.
		str = str + "?task="+XSSEncoder.getInstance().encodeURL(SecurityUtil.getInstance().removeDirectoryTraversalChars(defModule));
		logger.log(Level.FINE, " str : {0}", str);
		af = new ActionForward(str);
		return af;
	}
	/**
	 * Puts the option lists the page's dropdowns need into request attributes, named for example
	 * statusArrayList and urgencyArrayList, on every call before either branch runs. The unread
	 * list is fixed at NONE, ANALYST and TECHNICIAN.
	 */
	private void setConfigurationValues(DefaultConfigForm f, HttpServletRequest request) throws Exception {
		
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(),request,"statusArrayList");  
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(),request,"priorityArrayList"); 
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(),request,"categoryArrayList");  
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(),request,"levelArrayList");  
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(),request,"modeArrayList");
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().groupDefinition(),request,"groupArrayList");
		HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(),request,"urgencyArrayList");
		HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(),request,"impactArrayList");
		HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(),request,"requestTypeArrayList");
		Vector unReadHash = new Vector();
		unReadHash.add("NONE");
		unReadHash.add("ANALYST");
		unReadHash.add("TECHNICIAN");
		HdServiceDeskUtil.getAsArrayList(unReadHash,request,"unReadArrayList");
	}
	
	/**
	 * Selects every column of TaskEngine_Task and Task_Input joined on TASK_ID, for the task whose
	 * TASK_NAME equals taskName. Both paths call it for PurchaseNotificationTemplate and then
	 * check isEmpty and containsTable before touching the Task_Input row.
	 */
	protected DataObject getScheduleTask(String taskName)throws Exception
	{
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
		sq.addSelectColumn(Column.getColumn("TaskEngine_Task","*"));
		sq.addSelectColumn(Column.getColumn("Task_Input","*"));
		Criteria c=new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"),taskName,0);
		sq.setCriteria(c);
		String [] column1 = {"TASK_ID"};	
		String [] column2 = {"TASK_ID"};
		Join j1= new Join("TaskEngine_Task","Task_Input",column1,column2,2);
	    sq.addJoin(j1);
		DataObject doObject=DataAccessUtil.getInstance().get(sq); 
		return doObject;	
	}

	/**
	 * Passes the error code and the message table to HdServiceDeskUtil. If that fails, it falls
	 * back to the localised default save error, and if the resource bundle fails too, to a fixed
	 * English message, so the request always gets some failure message.
	 */
	private void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {
		try{
			HdServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
		}
		catch(Exception innerE) {
			logger.log(Level.SEVERE,"Exception while handling exception.",innerE);
			try{
				HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
			}
			catch(Exception e){
				HdServiceDeskUtil.addFailureMessage(request, (new String("Database exception setting default configuration.")), true);
				e.printStackTrace();
			}
		}
	}

	/**
	 * System-error mail settings are two GlobalConfig rows under SystemErrorNotification.
	 * EmailSystemError holds "on"/"off". ESCALATETOID holds, as text, the id of the
	 * EscalateToMediator row whose EscalateToN rows are the recipients. The first save creates the
	 * mediator, both rows and the recipients in one add. Later saves update the flag, delete the
	 * old recipients and add the submitted ones. Exceptions are only logged, so the caller's save
	 * goes on either way.
	 */
	private void populateErrorNotifyList(DefaultConfigForm setting){
		
		String toNotify = setting.getEmailSystemError();
		String notificationList = setting.getErrorNotifyList();
		String selectedError = setting.getSelectedError();
		logger.log(Level.FINE, "tontify : {0} :: notificationList : {1} :: selected : {2}", new Object[]{toNotify, notificationList, selectedError});
		try{
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", 0);
			DataObject globalconfDO =  DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			logger.log(Level.INFO, "globalconfDO {0}", globalconfDO);
			
			// Anything other than "on", including null, is stored as "off". The load side passes
			// the stored value straight back to the form.
			if(toNotify!=null && toNotify.equals("on")) {
				notifBuf.append("Email on application error: \"true\"");
			} else {
				toNotify = "off";
				notifBuf.append("Email on application error: \"false\"");
			}
			
			if(globalconfDO.isEmpty()){
				logger.log(Level.INFO, "Inside empty globalconfDO");
				Row escmedrow = new Row("EscalateToMediator");
				globalconfDO.addRow(escmedrow);
				
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY","SystemErrorNotification");
				nameRow.set("PARAMETER","ESCALATETOID");
				// The mediator row's generated ESCALATETOID is read right after the row is created
				// and stored in PARAMVALUE. Later calls read it back as a String and parse it with
				// new Long.
				nameRow.set("PARAMVALUE",escmedrow.get("ESCALATETOID"));
				globalconfDO.addRow(nameRow);  
						
				Row eserow = new Row("GlobalConfig");
				eserow.set("CATEGORY","SystemErrorNotification");
				eserow.set("PARAMETER","EmailSystemError");
				eserow.set("PARAMVALUE",toNotify);
				globalconfDO.addRow(eserow);						
						
				Vector notifyList=new Vector();
				// selectedError is a comma-separated list of user ids. For example, "3,8" adds two
				// EscalateToN rows linked to the new mediator.
				if (selectedError!=null && !selectedError.equals("")) { // selectedError holds comma separated user ids; one EscalateToN row is added per id
					notifyList = StringUtil.getInstance().makeVector(selectedError,",");
					logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
					if(notifyList.size()>0){
						int j=0;
					
						for(j=0;j<notifyList.size();j++){
							logger.log(Level.INFO, " USER_ID " +(String)notifyList.get(j));
							Row escalateToNRow=new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID"));
							escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));		
							globalconfDO.addRow(escalateToNRow);
						}	
					}
				}
				DataObject addDO = ResourcesUtil.getInstance().add(globalconfDO);
				logger.log(Level.INFO, "addDO {0}", addDO);	
			}
			else{
				logger.log(Level.INFO, "globalconfDO not empty");
				Criteria cr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", 0);
				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EmailSystemError", 0);
				cr1 = cr1.and(cr2);
				// If the EmailSystemError or ESCALATETOID row is missing, the resulting exception
				// ends the method before anything from this branch is written.
				Row resultRow = globalconfDO.getRow("GlobalConfig", cr1);
				logger.log(Level.INFO, "resultRow is {0}", resultRow);
				resultRow.set("PARAMVALUE",toNotify);
				globalconfDO.updateRow(resultRow);
				// Narrows the category criterion to the ESCALATETOID parameter row, whose
				// PARAMVALUE names the recipient group to replace.
				criteria = criteria.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",0);	  			
				Row gcrow =globalconfDO.getRow("GlobalConfig",criteria);
				logger.log(Level.INFO, "GCrow is {0}", gcrow);
				// Deleting the old recipients first means the submitted list replaces them. An
				// empty selection leaves the group with no members.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),new Long((String)gcrow.get("PARAMVALUE")),0));					
						
				Vector notifyList=new Vector();
				if (selectedError!=null && !selectedError.equals("")) { // selectedError holds comma separated user ids; one EscalateToN row is added per id
					notifyList = StringUtil.getInstance().makeVector(selectedError,",");
					logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
					if(notifyList.size()>0){
						int j=0;
					
						for(j=0;j<notifyList.size();j++){
							logger.log(Level.INFO, " USER_ID " +(String)notifyList.get(j));
							Row escalateToNRow=new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID",new Long((String)gcrow.get("PARAMVALUE")));
							escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));		
							globalconfDO.addRow(escalateToNRow);
						}	
					}
				}
				DataObject updateDO = ResourcesUtil.getInstance().update(globalconfDO);
				logger.log(Level.INFO, "updateDO {0}", updateDO);
			}
		}
		catch(Exception ssen){
			logger.log(Level.INFO, "Exception while setting system error notification {0}", ssen);
		}
	}

	/**
	 * Fills the form's system-error fields from the rows that populateErrorNotifyList writes. With
	 * no rows, the flag, the ids and the names are all cleared. Otherwise the stored flag text is
	 * copied as is, and the recipient ids and FIRST_NAME values are joined with a comma and with
	 * ", ". Exceptions are only logged.
	 */
	public void checkSystemErrorNotification(DefaultConfigForm setting) {
		try{
			logger.log(Level.INFO, "checkSystemErrorNotification called");
			Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", 0);
			DataObject globalconfDO =  DataAccessUtil.getInstance().get("GlobalConfig", cr);
			logger.log(Level.INFO, "globalconfDO is {0}", globalconfDO);
	
			if(globalconfDO.isEmpty()){
				setting.setEmailSystemError(null);
				setting.setSelectedError(null);
				setting.setErrorNotifyList(null);
			}
			else{
				cr = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "EmailSystemError", 0);
				Row result = globalconfDO.getRow("GlobalConfig", cr);
				logger.log(Level.INFO, "result row is {0} ", result);
				if(result != null){
					String notify = (String) result.get("PARAMVALUE");
					setting.setEmailSystemError(notify);
				}
				else{
					setting.setEmailSystemError(null);
				}
	  	 
				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", 0);
				cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", 0);
				result = globalconfDO.getRow("GlobalConfig", cr2);
	  	 
	  	 
				// If the ESCALATETOID row is missing, the exception is caught below, and
				// selectedError and errorNotifyList keep their earlier values while the flag has
				// already been set.
				Long escToID = new Long((String)result.get("PARAMVALUE"));
				Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
				logger.log(Level.INFO, " getNotifyUsers "+hash);
				String escUser = null;
				String userNameStr=null;
				if (hash.size()>0) {
					escUser =StringUtil.getInstance().makeString(hash);
					logger.log(Level.INFO, " escUser "+escUser);
					Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",hash);
					userNameStr=StringUtil.getInstance().makeSeparatedString(userName,", ");
				}
	  	 		
				setting.setSelectedError(escUser);
				setting.setErrorNotifyList(userNameStr);
			}
		}
		catch(Exception csen){
			logger.log(Level.INFO, "Exception while checking System Error Notification {0}", csen);
		}
	}

	/**
	 * Saves the technician leave-list settings as three GlobalConfig rows under
	 * LeaveListNotification: ESCALATETOID, CancelLeave and ApplyLeave. It follows the same
	 * create-or-replace pattern as populateErrorNotifyList, with the flags stored as "on"/"off"
	 * and selectedLeave as comma-separated user ids. Exceptions are only logged.
	 */
	private void populateLeaveList(DefaultConfigForm setting){
		
		String toNotifyC = setting.getLeaveCancelAdminNotify();
		String toNotifyA = setting.getLeaveApplyAdminNotify();
		String notificationList = setting.getLeaveList();
		String selectedLeave = setting.getSelectedLeave();
		logger.log(Level.FINE, "tonotify : {0} :: notificationList : {1} :: selected : {2}", new Object[]{toNotifyA, toNotifyC, notificationList, selectedLeave});
		try{
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", 0);
			DataObject globalconfDO =  DataAccessUtil.getInstance().get("GlobalConfig", criteria);
			logger.log(Level.FINE, "globalconfDO {0}", globalconfDO);
			
			// Unchecked or missing values become "off" for both the cancel and the apply flag
			// before anything is stored.
			if(toNotifyC!=null && toNotifyC.equals("on")) {
				notifBuf.append("\nEmail on Canceling leave for tech list: \"true\"");
			} else {
				toNotifyC = "off";
				notifBuf.append("\nEmail on Canceling leave for tech list: \"false\"");
			}
			if(toNotifyA!=null && toNotifyA.equals("on")) {
				notifBuf.append("\nEmail on Adding leave for tech list: \"true\"");
			} else {
				toNotifyA = "off";
				notifBuf.append("\nEmail on Adding leave for tech list: \"false\"");
			}
			if(globalconfDO.isEmpty()){
				logger.log(Level.INFO, "Inside empty globalconfDO");
				Row escmedrow = new Row("EscalateToMediator");
				globalconfDO.addRow(escmedrow);
				
				Row nameRow = new Row("GlobalConfig");
				nameRow.set("CATEGORY","LeaveListNotification");
				nameRow.set("PARAMETER","ESCALATETOID");
				nameRow.set("PARAMVALUE",escmedrow.get("ESCALATETOID"));
				globalconfDO.addRow(nameRow);  
						
				Row elcrow = new Row("GlobalConfig");
				elcrow.set("CATEGORY","LeaveListNotification");
				elcrow.set("PARAMETER","CancelLeave");
				elcrow.set("PARAMVALUE",toNotifyC);
				globalconfDO.addRow(elcrow);
					
				Row elarow = new Row("GlobalConfig");
				elarow.set("CATEGORY","LeaveListNotification");
				elarow.set("PARAMETER","ApplyLeave");
				elarow.set("PARAMVALUE",toNotifyA);
				globalconfDO.addRow(elarow);      				
						
				Vector notifyList=new Vector();
				if (selectedLeave!=null && !selectedLeave.equals("")) { // selectedLeave holds comma separated user ids; one EscalateToN row is added per id
					notifyList = StringUtil.getInstance().makeVector(selectedLeave,",");
					logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
					if(notifyList.size()>0){
						int j=0;
					
						for(j=0;j<notifyList.size();j++){
							logger.log(Level.INFO, " USER_ID " +(String)notifyList.get(j));
							Row escalateToNRow=new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID"));
							escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));		
							globalconfDO.addRow(escalateToNRow);
						}	
					}
				}
				DataObject addDO = ResourcesUtil.getInstance().add(globalconfDO);
				logger.log(Level.INFO, "addDO {0}", addDO);	
			}
			else{
				logger.log(Level.INFO, "globalconfDO not empty");
				Criteria cr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", 0);
				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CancelLeave", 0);
				// The category criterion cr1 is reused to pick the CancelLeave row here and the
				// ApplyLeave row next. A missing row throws, and the exception ends the method
				// before the update runs.
				cr2 = cr1.and(cr2);
				Row resultRowC = globalconfDO.getRow("GlobalConfig", cr2);
				logger.log(Level.INFO, "resultRow is {0}", resultRowC);
				resultRowC.set("PARAMVALUE",toNotifyC);
				globalconfDO.updateRow(resultRowC);

				cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ApplyLeave", 0);
				cr2 = cr1.and(cr2);
				Row resultRowA = globalconfDO.getRow("GlobalConfig", cr2);
				logger.log(Level.INFO, "resultRow is {0}", resultRowA);
				resultRowA.set("PARAMVALUE",toNotifyA);
				globalconfDO.updateRow(resultRowA);

				criteria = criteria.and(Column.getColumn("GlobalConfig","PARAMETER"),"ESCALATETOID",0);	  			
				Row gcrow =globalconfDO.getRow("GlobalConfig",criteria);
				logger.log(Level.INFO, "GCrow is {0}", gcrow);
				// Old leave-list recipients are deleted before the submitted ids are added, so the
				// list is replaced, not extended.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),new Long((String)gcrow.get("PARAMVALUE")),0));					
						
				Vector notifyList=new Vector();
				if (selectedLeave!=null && !selectedLeave.equals("")) { // selectedLeave holds comma separated user ids; one EscalateToN row is added per id
					notifyList = StringUtil.getInstance().makeVector(selectedLeave,",");
					logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
					if(notifyList.size()>0){
						int j=0;
					
						for(j=0;j<notifyList.size();j++){
							logger.log(Level.INFO, " USER_ID " +(String)notifyList.get(j));
							Row escalateToNRow=new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID",new Long((String)gcrow.get("PARAMVALUE")));
							escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));		
							globalconfDO.addRow(escalateToNRow);
						}	
					}
				}
				DataObject updateDO = ResourcesUtil.getInstance().update(globalconfDO);
				logger.log(Level.FINE, "updateDO {0}", updateDO);
			}
		}
		catch(Exception ssen){
			logger.log(Level.INFO, "Exception while setting Leave Cancel notification {0}", ssen);
		}
	}

	
	/**
	 * Fills the leave-list fields from the cached GlobalConfig data. An empty cache clears all
	 * four fields. The flags are copied as stored, and a missing CancelLeave or ApplyLeave row
	 * clears that flag. Without an ESCALATETOID row, the ids and names are cleared. Names are
	 * joined with ", ". Despite the throws clause, exceptions are caught and logged.
	 */
	public void checkLeaveList(DefaultConfigForm setting) throws Exception {
		
		try{
			DataObject globalconfDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			logger.log(Level.INFO, "checkLeaveList called");
			logger.log(Level.FINE, "globalconfDO is {0}", globalconfDO);
	
			if(globalconfDO.isEmpty()){
				setting.setLeaveCancelAdminNotify(null);
				setting.setLeaveApplyAdminNotify(null);
				setting.setSelectedLeave(null);
				setting.setLeaveList(null);
			}
			else{
				Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", 0);
				cr = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "CancelLeave", 0);
				Row result = globalconfDO.getRow("GlobalConfig", cr);
				logger.log(Level.INFO, "result row is {0} ", result);
				if(result != null){
					String notify = (String) result.get("PARAMVALUE");
					setting.setLeaveCancelAdminNotify(notify);
				}
				else{
					setting.setLeaveCancelAdminNotify(null);
				}

				Criteria cra = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", 0);
				cra = cra.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ApplyLeave", 0);
				Row result1 = globalconfDO.getRow("GlobalConfig", cra);
				logger.log(Level.INFO, "result row is {0} ", result1);
				if(result1 != null){
					String notify = (String) result1.get("PARAMVALUE");
					setting.setLeaveApplyAdminNotify(notify);
				}
				else{
					setting.setLeaveApplyAdminNotify(null);
				}

				Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", 0);
				cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", 0);
				result = globalconfDO.getRow("GlobalConfig", cr2);
				String escUser = null;
				String userNameStr=null;
				if(result!=null){
					Long escToID = new Long((String)result.get("PARAMVALUE"));
					Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
					logger.log(Level.INFO, " getNotifyUsers "+hash);
					if (hash.size()>0) {
						escUser =StringUtil.getInstance().makeString(hash);
						logger.log(Level.INFO, " escUser "+escUser);
						Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",hash);
						userNameStr=StringUtil.getInstance().makeSeparatedString(userName,", ");
					}
				}
				setting.setSelectedLeave(escUser);
				setting.setLeaveList(userNameStr);
			}
		}
		catch(Exception csen){
			logger.log(Level.INFO, "Exception while checking Leave Cancel Notification {0}", csen);
		}
	}
	
	/**
	 * Maps the row's NOTIFICATIONTYPE to the request parameter that carries its checkbox, then
	 * sets ISENABLED from whether that parameter is present. For types that also carry a recipient
	 * list, it names the parameter holding the ids. The edited row is returned for the caller to
	 * collect into one update. Any name not listed is looked up under its stored type name.
	 */
	protected Row handleNotificationRow(Row currRow,HttpServletRequest request) throws Exception
	{
			String notName = (String)currRow.get("NOTIFICATIONTYPE");
			String usersListParamName = null;
			if(notName.equals("RequestResolved_E-Mail")){
				notName = "emailRequesterOnResolved";
			}else if(notName.equals("RequestReOpened_E-Mail")){
				notName = "emailTechOnReqReopen";
			}else if(notName.equals("RequestCloseTechNotify_E-Mail")){
				notName = "emailTechOnReqClose";
				usersListParamName = "selectedCloseNotify";
			}else if(notName.equals("EmailCCUsers_NewRequest_E-Mail")){
				notName = "emailCCUserRecReceived";
			}else if(notName.equals("EmailCCUsers_ReqResolved_E-Mail")){
				notName = "emailCCUserRecResolved";
			}else if(notName.equals("EmailCCUsers_ReqClosed_E-Mail")){
				notName = "emailCCUserRecClosed";
			}else if(notName.equals("Auto_IM_RequestWaiting_Editor")){
				notName = "waitingEditor";
			}else if(notName.equals("RequestAssignReqrNotify_E-Mail")){
				notName = "emailReqOnAssignTech";
			}else if(notName.equals("Auto_IM_RequestWaiting_Requester")){
				notName = "waitingRequester";
			}else if(notName.equals("Auto_IM_RequestUpdated_Requester")){
				notName = "updatedRequester";
			}else if(notName.equals("Auto_IM_RequestUpdated_Technician")){
				notName = "updatedTechnician";
			}else if(notName.equals("Auto_IM_RequestWaiting_EditorCancelled")){
				notName = "cancelledEditor";
			}else if(notName.equals("Auto_IM_RequestWaiting_EditorModified")){
				notName = "modifiedEditor";
			}else if(notName.equals("Notify_Req_On_Tech_Thread_E-Mail")){
				notName = "notifyReqOnTechMail";
			}else if(notName.equals("Auto_IM_RequestWaiting_Requester_EditorModified")){
				notName = "modifiedRequester";
			}else if(notName.equals("Task_Assign")){
				notName = "taskAssign";
			}else if(notName.equals("Task_Close")){
				notName = "taskClose";
			}else if(notName.equals("TaskCloseDepNotify_E-Mail")){
				notName = "emaildeptaskclose";
			}else if(notName.equals("DCTaskUpdate")){
				notName = "updateDCTask";
			}else if(notName.equals("Auto_IM_RequestUpdated_Technician")){
				notName = "updatedTechnician";
			}else if(notName.equals("EmailCCUsers_ReqReply_E-Mail")){
				notName = "emailCCReqReply";
			}else if(notName.equals("Share_Tech_E-Mail")){
				notName = "emailShareTech";
			}else if(notName.equals("Share_User_E-Mail")){
				notName = "emailShareUser";
			}else if(notName.equals("ApproveAction_Request")){
				notName = "notifyOnApprAction";
			}else if(notName.equals("NotifyReqOnRequestApproveOrReject")){
				notName = "notifyReqOnRequestApproveOrReject";
			}else if(notName.equals("ServiceSLAUpdate_Requester_E-Mail")){
				notName = "reqServiceSLAUpdate";
			}else if(notName.equals("ServiceSLAUpdate_Technician_E-Mail")){
				notName = "techServiceSLAUpdate";
			}else if("NotifyOnOrgRoleUnResolved_Email".equals(notName)){
				notName = "notifyOnOrgRoleUnResolved";
				usersListParamName = "selectedUnResolvedNotify";
			}else if(notName.equals("ReqOnRequestingCancel_E-Mail")){
				notName = "notifyReqOnRequestingCancel";
			}else if(notName.equals("ReqOnRevertCancel_E-Mail")){
				notName = "notifyReqOnRevokeCancel";
			}else if(notName.equals("ReqOnCancelled_E-Mail")){
				notName = "notifyReqOnRequestCanceled";
			}else if(notName.equals("TechOnRequestingCancel_E-Mail")){
				notName = "notifyTechOnRequestingCancel";
			}else if(notName.equals("TechOnRevokeCancel_E-Mail")){
				notName = "notifyTechOnRevokeCancel";
			}else if(notName.equals("TechOnCancelled_E-Mail")){
				notName = "notifyTechOnRequestCanceled";
			} 
			else if(notName.equals("RequestingForCancelAll_E-Mail")){
				notName = "emailTechsOnReqCancel";
				usersListParamName = "selectedReqCancelNotify";
			}
			else if(notName.equals("RevertCancelRequestAll_E-Mail")) {
				notName = "emailTechsOnRevertReqCancel";
				usersListParamName = "selectedRevertCancelNotify";
			}
			else if(notName.equals("TechsOnRequestCancelled_E-Mail")) {
				notName = "emailTechsOnCancelled";
				usersListParamName = "selectedReqCancelledNotify";
			}else if("NotifyApprOnApprovalClarificationReply".equals(notName)){
				notName = "notifyApprOnApprovalClarificationReply";		
			}else if("NotifyReqOnApprovalClarificationAdd".equals(notName)){
				notName = "notifyReqOnApprovalClarificationAdd";			
			}else if("NotifyReqOnApprovalClarificationReply".equals(notName)){
				notName = "notifyReqOnApprovalClarificationReply";			
			}else if("NotifyNewReqOnPendingClarification".equals(notName)){
				notName = "notifyNewReqOnPendingClarification";			
			}
			// Any value counts as checked, because browsers send a checkbox parameter only when
			// the box is ticked.
			String isChecked = request.getParameter(notName);
			logger.log(Level.FINE, "Notificationcontent::: notification-type >> "+notName+" checked="+isChecked);
			if (isChecked != null){
				//Update current row
				currRow.set("ISENABLED",Boolean.TRUE);
				request.setAttribute(notName,"checked");
				notifBuf.append("\n"+notName + ": \"true\"");
				
				if(usersListParamName != null) {
					//Escalate column update
					if(request.getParameter(usersListParamName) != null ){
						DataObject dataObject = new WritableDataObject();
				        Row escRow = new Row("EscalateToMediator");
				        dataObject.addRow(escRow);
				        // The mediator row is added first so the returned DataObject carries the
				        // ESCALATETOID that each EscalateToN row and the notification row then
				        // use.
				        dataObject = ResourcesUtil.getInstance().add(dataObject);
						String userIds = request.getParameter(usersListParamName);
						String userList[] = userIds.split(",");
						for(int cnt = 0 ; cnt < userList.length; cnt++ ){
				        	Row usrRow = new Row("EscalateToN");
				        	usrRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));		        	
				        	// Same id rules as the default list in execute. For example, "7,200"
				        	// on an MSP licence gives USERID 7 and the point-of-contact ORGROLEID.
				        	// A non-numeric id throws out of this method.
				        	if( ServiceDeskUtil.getInstance().isMSPLicense() && userList[cnt].equals(String.valueOf(200))){
				        			usrRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getPointOfContactRoleId()); // 200 stands for the point of contact role
				        	}else if(ServiceDeskUtil.getInstance().isMSPLicense()&& userList[cnt].equals("-1")){
				        			usrRow.set("ORGROLEID", MSPFactory.getMSPDeskUtil().getAccountManagersRoleId());
				        	}else{
				        			usrRow.set("USERID",new Long(userList[cnt]));
				        	}
		        			dataObject.addRow(usrRow);
		        		
		        	}
	        	ResourcesUtil.getInstance().update(dataObject);
				// The row is pointed at the new mediator before the previous mediator is deleted
				// by its old id.
				Long prevValue = (Long)currRow.get("ESCALATETOID");
				currRow.set("ESCALATETOID",dataObject.getFirstValue("EscalateToMediator","ESCALATETOID"));
				if( prevValue != null ){
					Criteria cr = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"),prevValue,0);
					ResourcesUtil.getInstance().delete(cr);
				}
				}
				}else if("notifyOnApprAction".equals(notName) && request.getParameter("usersToNotifyForApprAction")!= null){
					String usersToNotify[] = request.getParameterValues("usersToNotifyForApprAction");
					String usersToNotifyStr = null;
					for( int i = 0; i< usersToNotify.length; i++ ){
						usersToNotifyStr = usersToNotifyStr == null ? usersToNotify[i].trim() : usersToNotifyStr + "," + usersToNotify[i].trim();
					}
					notifBuf.append("\t Users to Notify:" + usersToNotifyStr);
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("UsersToNotify","Notification_For_Approval_Action",usersToNotifyStr);
					
				}
			} else {
				//Current row
				currRow.set("ISENABLED",Boolean.FALSE);
				
				// If notification type is :requestresolved , then disable request aging
				if(notName.equals("emailRequesterOnResolved")){
					// Aging is only turned off when it is currently on. A failure there is logged
					// and does not stop the notification save.
					if(WorkOrderUtil.getInstance().isAgingEnabled())
					{
						try{
							WorkOrderUtil.getInstance().disableAging();
						}
						catch(Exception eda){
							logger.log(Level.SEVERE, "Exception occured while disabling Request Aging",eda);
						}
					}
				} else if("notifyOnApprAction".equals(notName)){
					// Unchecking the approval-action mail also clears its stored user list to the
					// empty string.
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("UsersToNotify","Notification_For_Approval_Action","");
				}
			}
			return currRow;
	}

	/**
	 * Stores the self-service login-details mail flag as "true"/"false" under
	 * EMail_Requester_On_Login_Info, with the same insert-only-when-true and
	 * update-only-when-changed rules as the other GlobalConfig flags. It is called by the
	 * notDefEsm path, and by the notDefconfig path when not on an MDH setup. Database exceptions
	 * go to the caller.
	 */
	private void setEMailRequesterOnLoginInfo(String emailReqOnLoginInfo) throws Exception {
		if(emailReqOnLoginInfo != null && emailReqOnLoginInfo.equals("on")) {
			emailReqOnLoginInfo = "true";
			notifBuf.append("\nSelf-service login details: \"true\"");
		}
		else {
			emailReqOnLoginInfo = "false";
			notifBuf.append("\nSelf-service login details: \"false\"");
		}
		logger.log(Level.INFO, "Email requester on login entry value : {0}", emailReqOnLoginInfo);
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", 2);
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Requester_On_Login_Info", 2);
		c = c.and(c1);

		DataObject dObject = DataAccessUtil.getInstance().get("GlobalConfig", c);
		logger.log(Level.FINE, "Data for Requester e mail notification : {0}", dObject);
		
		if(dObject.isEmpty()) {
			if(!emailReqOnLoginInfo.equalsIgnoreCase("false")) {
				Row globalRow = new Row("GlobalConfig");
				globalRow.set("CATEGORY", "EMailNotification");
				globalRow.set("PARAMETER", "EMail_Requester_On_Login_Info");
				globalRow.set("PARAMVALUE", emailReqOnLoginInfo);
				dObject.addRow(globalRow);
				ResourcesUtil.getInstance().add(dObject);
			}
		} else {
			Row globalRow = dObject.getFirstRow("GlobalConfig");
			if(!((String) globalRow.get("PARAMVALUE")).equals(emailReqOnLoginInfo)) {
				globalRow.set("PARAMVALUE",emailReqOnLoginInfo);
				dObject.updateRow(globalRow);
				ResourcesUtil.getInstance().update(dObject);
			}
		}
	}
		/**
		 * Looks up FIRST_NAME in AaaUser for each id in hash and joins the names with `", "`. For
		 * example, names P and Q give the text P", "Q. execute uses it for the default notify
		 * list.
		 */
		protected String getUserNameStr(Vector hash) throws Exception {
			Vector userName = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",hash);
			String userNameStr=strUtil.makeSeparatedString(userName,"\", \"");
			return userNameStr;
		}
}
