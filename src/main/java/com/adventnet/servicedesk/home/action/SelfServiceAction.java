/*
 * Serves the administrator screens that lay out the requester self-service portal home page and
 * writes most replies as JSON straight to the response. Each handler does its work only when the
 * caller has the "SDAdmin" permission; the others just return null, and all but getDashboard leave
 * the body empty. A draft layout is stored per user under "ssp_draft" and the shared layout under
 * "ssp_published". Publishing saves the shared layout and then deletes the caller's draft, and
 * getDashboard shows the draft when there is one and the published layout when there is not. The
 * draft handlers accept only POST, and the widget, snippet and header handlers first check that
 * the helpdesk allows database operations.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.PrintWriter;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SelfServiceAction extends DispatchAction{

	private static Logger logger = Logger.getLogger(SelfServiceAction.class.getName());
	
	
	/**
	 * Saves "new_config" as the caller's draft and writes the string returned by saveConfiguration
	 * as the response body.
	 */
	public ActionForward saveDraft(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception {	
		
		// Any method other than POST gets status 400 and the "AuthError" forward before any
		// permission check.
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		}
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
				
		if(isAdmin)
		{
				long sdUserId = ServiceDeskUtil.getInstance().getUserId();
				String dummyVsActualId = SelfServiceUtil.getInstance().saveConfiguration(request, sdUserId, "ssp_draft", request.getParameter("new_config"));
				PrintWriter pw = response.getWriter();
				response.setContentType("application/json");
				pw.println(dummyVsActualId);
				pw.close();
		}
			
		// Null tells Struts the response is already written; a non-admin caller gets an empty 200
		// response.
		return null;
	}
	
	
	/**
	 * Deletes the caller's draft and replies with the published layout, so the editor can show
	 * what is now live.
	 */
	public ActionForward removeDraft(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception {	
		
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		}
		
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{
					long sdUserId = ServiceDeskUtil.getInstance().getUserId();
					SelfServiceUtil.getInstance().removeWidgetInfo(sdUserId, "ssp_draft");
					String sspInfo = SelfServiceUtil.getInstance().getWidgetsInfo("ssp_published");

					PrintWriter pw = response.getWriter();
					response.setContentType("application/json");
					pw.println(sspInfo);
					pw.close();
		}
			
		return null;
	}
	
	
	/**
	 * Publishes "new_config" as the shared layout, removes the publisher's draft and records the
	 * action in the system log.
	 */
	public ActionForward publishDraft(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception {	
		
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return mapping.findForward("AuthError");
		}
		
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{		
				SelfServiceUtil ssu = SelfServiceUtil.getInstance();
				long sdUserId = ServiceDeskUtil.getInstance().getUserId();
				// This overload takes no user id, so the saved layout is the helpdesk-wide
				// published one.
				String dummyVsActualId = ssu.saveConfiguration(request, "ssp_published", request.getParameter("new_config"));
				// The draft is removed only after the save returns; if saving throws, the draft is
				// kept.
				ssu.removeWidgetInfo(sdUserId, "ssp_draft");
				ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
				sdu.populateSystemLog("Admin", "Self Service Portal", sdu.getUserName()+" published configuration to requester home page", "", 2, 2);
				
				PrintWriter pw = response.getWriter();
				response.setContentType("application/json");
				pw.println(dummyVsActualId);
				pw.close();
		}
			
		return null;
	}
	
	/**
	 * Adds or updates an external widget entry from "dummyId" and "title"; the presence of
	 * "updateId" decides which.
	 */
	public ActionForward externalWidgetEntryZC(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
		// A helpdesk that does not allow DB operations makes this throw DataAccessException, so
		// nothing is written.
		if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations())
        {
            logger.log(Level.WARNING,"DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
            throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
        }
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{		
				String dummyId = request.getParameter("dummyId");
				String title = request.getParameter("title");
				String widgetId = request.getParameter("updateId");
				SelfServiceUtil util = SelfServiceUtil.getInstance();
				JSONObject resp;
				// With "updateId" present the existing entry is updated with an empty type;
				// otherwise a new entry is added under "ssp_published".
				if(widgetId != null)
				{
					resp = util.updateWidgetEntryZC(dummyId, title, widgetId, "");
				}
				else
				{
					resp = util.addWidgetEntryZC(dummyId, title, "ssp_published");
				}
				
				response.setContentType("application/json");
				response.setHeader("Content-disposition","attachment; filename=externalWidgetEntry.json");
				response.setCharacterEncoding("UTF-8");
				
				PrintWriter pw = response.getWriter();
				pw.println(resp);
				pw.close();
		}
			
		return null;
	}
	
	
	/**
	 * Stores the posted HTML as a file named from the current time in milliseconds plus ".html",
	 * then adds or updates a widget entry for it.
	 */
	public ActionForward saveHTMlWidgetContent(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
		if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations())
        {
            logger.log(Level.WARNING,"DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
            throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
        }
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{		
				String content = request.getParameter("html_content");
				String widgetId = request.getParameter("id");

				String filePath = SelfServiceUtil.getInstance().SaveContent(request, content, "ssp_html_snippet", String.valueOf(new Date().getTime())+".html");

				// A random UUID becomes the key in fileWidgetAccessIds, mapping to the file path
				// and the saving user's id, and the same UUID is passed as the widget's dummy id.
				String uniqueId = UUID.randomUUID().toString();
				JSONObject accessDetails = new JSONObject();
				accessDetails.put("filePath", filePath);
				accessDetails.put("userId",ServiceDeskUtil.getInstance().getUserId().toString() );
				SelfServiceUtil.fileWidgetAccessIds.put(uniqueId, accessDetails);
				JSONObject respData;

				if(widgetId != null)
					respData = SelfServiceUtil.getInstance().updateWidgetEntryZC(uniqueId, "Untitled Widget", widgetId, "HtmlSnippet");
				else
					respData = SelfServiceUtil.getInstance().addWidgetEntryZC(uniqueId, "Untitled Widget", "ssp_html_snippet");
				// The title and url are dropped from the reply, so the client receives the other
				// fields of the entry.
				respData.remove("widgetTitle");
				respData.remove("url");
				PrintWriter pw = response.getWriter();
				response.setContentType("application/json");
				response.setHeader("Content-disposition","attachment; filename=saveHTMlWidgetContent.json");
				pw.println(respData);
				pw.close();
		}
			
		return null;
	}
	
	
	/**
	 * Deletes an HTML snippet or widget entry, optionally refusing when a saved dashboard still
	 * uses it; the reply always carries "isDeleted".
	 */
	public ActionForward removeHTMlWidgetContent(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
		if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations())
        {
            logger.log(Level.WARNING,"DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
            throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
        }
	
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{
			String widgetId = request.getParameter("id");
			// A missing "id" ends the request with an exception before anything is deleted.
			if(widgetId == null)
				throw new Exception("widget ID is null");
			JSONObject respData = new JSONObject();
			boolean isDelete = true;
			// A missing or non-"true" value parses to false, so the usage check is skipped and the
			// entry is deleted.
			if(Boolean.parseBoolean(request.getParameter("verifyIsUsed")))
			{
				// Operator 12 is applied to the STRUCTURE column with the text widgetsId="<id>" or
				// htmlViewId="<id>"; any CreatorDashboard row returned means the entry is in use
				// and is kept.
				Criteria widgetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"),"widgetsId=\""+widgetId+"\"",12,false);
				Criteria snippetSelectedCri = new Criteria(Column.getColumn("CreatorDashboard", "STRUCTURE"),"htmlViewId=\""+widgetId+"\"",12,false);

				DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", widgetSelectedCri.or(snippetSelectedCri));
				if(dobj.containsTable("CreatorDashboard"))
					isDelete = false;
			}
			if(isDelete)
				respData =  SelfServiceUtil.getInstance().deleteWidgetEntryZC(widgetId);

			// When the entry is kept, the reply holds only "isDeleted": false.
			respData.put("isDeleted", isDelete);
			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=removeHTMlWidgetContent.json");
			pw.println(respData);
			pw.close();
		}
			
		return null;
	}
	
	
	/**
	 * Stores "needHeader" as the ZC_PAGE_HEADER_ENABLED global setting and echoes it back in the
	 * reply.
	 */
	public ActionForward saveHeaderPreferenceZC(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
		if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations())
        {
            logger.log(Level.WARNING,"DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
            throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
        }
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{
			String needHeader = request.getParameter("needHeader");
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ZC_PAGE_HEADER_ENABLED","HOMEPAGE_CONFIG",needHeader);
			// Removes this helpdesk's entry from the shared zcRequesterHompage object.
			ServiceDeskUtil.zcRequesterHompage.remove(String.valueOf(MDHThreadLocal.getHelpdesk()));
			// The log reads "enabled" only for the exact string "true"; any other value is logged
			// as "disabled".
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Requester HomePage", "Header & navigation menu "+(needHeader.equals("true")?"enabled":"disabled"), "INFO", 2, 2);

			PrintWriter pw = response.getWriter();
			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=saveHeaderPreference.json");
			JSONObject needHead = new JSONObject();
			needHead.put("needHeader",needHeader);
			pw.println(needHead);
			pw.close();
		}
			
		return null;
	}
	
	
	/**
	 * Returns every widget from fetchWidgets as UTF-8 JSON sent as a file attachment.
	 */
	public ActionForward getAllwidgets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
		if(isAdmin)
		{
			SelfServiceUtil util = SelfServiceUtil.getInstance();
			JSONObject resp = util.fetchWidgets();

			response.setContentType("application/json");
			response.setHeader("Content-disposition","attachment; filename=getAllwidgets.json");
			response.setCharacterEncoding("UTF-8");

			PrintWriter pw = response.getWriter();
			pw.println(resp);
			pw.close();
		}

		return null;
	}
	
	
	/**
	 * Renders the home-page editor view, filling it with the admin's draft layout or the published
	 * one.
	 */
	public ActionForward getDashboard(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response) throws Exception {	

		String helpdeskId = String.valueOf(MDHThreadLocal.getHelpdesk());
		// When this helpdesk's cached entry has IS_ENABLED true, a redirect to "/ui/ssp/pages" is
		// sent.
		if(ServiceDeskUtil.zcRequesterHompage.has(helpdeskId)) {
			boolean isEnabled = ServiceDeskUtil.zcRequesterHompage.getJSONObject(helpdeskId).getBoolean("IS_ENABLED");
			if(isEnabled) {
				response.sendRedirect("/ui/ssp/pages");
			}
		}
		request.setAttribute("isNewPage","true");
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		boolean isAdmin = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin");
        if (isAdmin) {
        	SelfServiceUtil ssu = SelfServiceUtil.getInstance();
        	long sdUserId = ServiceDeskUtil.getInstance().getUserId();
        	String widgetDetailsJSONString = ssu.getWidgetsInfo(sdUserId, "ssp_draft");
        	request.setAttribute("isFromDraft", true);
        	
        	// A string shorter than three characters counts as no draft; for example "{}" has
        	// length 2, so the published layout is loaded and isFromDraft becomes false.
        	if(widgetDetailsJSONString.length() < 3)
            {
        		widgetDetailsJSONString = ssu.getWidgetsInfo("ssp_published");
        		request.setAttribute("isFromDraft", false);
            }
            request.setAttribute("widgetDetailsJSON",widgetDetailsJSONString );
		}
        // Every caller gets the "view" forward; only admins also receive the widget attributes.
        return mapping.findForward("view");
	}
	
}
