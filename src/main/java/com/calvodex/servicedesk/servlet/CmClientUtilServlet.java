/*
 * Serves the change-management screens' AJAX calls. The command request parameter is looked up in
 * a name-to-code table built in init, and doPost switches on that code to one handler per command;
 * doGet passes only a fixed set of read-only codes on to doPost. doPost turns every command away
 * while the change module is disabled, opens the response writer and closes it in its finally
 * block, so each handler prints its whole JSON or HTML reply before returning. Handlers read
 * request parameters, hand the work to the shared change-access, change-utility and approval
 * singletons, and reply with a status field. Many handlers catch their own failures; exceptions
 * that escape reach doPost's separate handlers for number-format, service-desk and other errors.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance of this servlet serves concurrent requests, so its fields are set once, in the
 * constructor and in init, and are only read afterwards; per-request data stays in local
 * variables.
 */
public class CmClientUtilServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(CmClientUtilServlet.class.getName());
    
    /**
     * Encodes status names, commenter names and comment text before they are placed into the HTML
     * built by viewStatusComments.
     */
    private XSSEncoder xssEncoder;
    
	/**
	 * Maps each command name to an integer code that doPost and doGet switch on; it is filled in
	 * init and only read after that.
	 */
	private Map queries;

	/**
	 * Change-access singleton that does most of the reading and writing of change data for the
	 * handlers below.
	 */
	private AccessTheChange cmAcc = null;

	private ChangeManagementUtil cmUtil = null;
	
	private ApprovalUtil apprUtil = null;

	/**
	 * Fetches the singletons once, so every request shares the same helper objects; a failure to
	 * obtain any of them is thrown out of the constructor.
	 */
	public CmClientUtilServlet() throws Exception {
		cmAcc = AccessTheChange.getInstance();
		cmUtil = ChangeManagementUtil.getInstance();
		apprUtil = ApprovalUtil.getInstance();
		xssEncoder = XSSEncoder.getInstance();
	}

	@Override
    public void init() throws ServletException {
		super.init();
		// Codes are not consecutive, so a new command needs a code that is unused here and a
		// matching case in doPost, plus one in doGet if it should be reachable over GET.
		queries = new HashMap<String, Integer>();
		queries.put("updateChangeStatus", 1);
		queries.put("editChangeAnalysisInfo", 3);
		queries.put("saveDownTimeInfo", 5);
		queries.put("deleteDownTimeInfo", 6);
		queries.put("editDownTimeInfo", 7);
		queries.put("updateDownTimeInfo", 8);
		queries.put("deleteAnalysisAttachment", 9);
		queries.put("deleteAttachments", 10);
		queries.put("recommendOrRejectChange", 11);
		queries.put("getInfoForCommonList", 12);
		queries.put("getStatusInfo", 15);
		queries.put("saveStatusInfo", 16);
		queries.put("getDefaultStatus_TemplateInfo", 17);
		queries.put("saveChangeClosureInfo", 21);
		queries.put("viewStatusComments", 26);
		queries.put("downtimespotedit", 33);
		queries.put("copychange", 35);
		queries.put("updateCloseMandFields", 37);
		queries.put("updateCIs", 38);
		queries.put("updateServicesAffected", 39);
		queries.put("associateIncidents",40);
		queries.put("associateProblems", 41);
		queries.put("sendApprovalNotification", 42);
		queries.put("takeApprovalAction", 46);
	}

	/**
	 * Anything not matched below, including an unknown or absent command, gets an empty response
	 * with no body.
	 */
	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String commandStr = request.getParameter("command");
		logger.log(Level.INFO, "in CmClientUtilServlet doGet command: " + commandStr);
		// Lookup by a null command (parameter absent) simply returns null, because HashMap accepts
		// a null key.
		Object test = queries.get(commandStr);
		if (test != null) {
			int testCase = Integer.parseInt(test.toString());
			logger.log(Level.FINE, "testCase is " + testCase);
			// Only read-only commands are allowed over GET
			switch (testCase) {
			// Of the registered commands, only editDownTimeInfo, getInfoForCommonList,
			// getStatusInfo, getDefaultStatus_TemplateInfo and viewStatusComments have codes in
			// this list; all others must arrive by POST.
			case 7:
			case 12:
			case 13:
			case 15:
			case 17:
			case 26:
			case 36:
			case 43:
			case 44:
			case 45:
				doPost(request, response);
				break;
			}
		}
	}
	
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// Declared before the try so that the catch blocks can use the bundle and the writer; both
    	// stay null if the resource lookup fails.
    	ResourceBundle bnd = null;
    	PrintWriter out = null;
		try {
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			// The license message is joined into the JSON text unescaped, so it must not contain
			// double quotes.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				String message = bnd.getString("sdp.change.license.error");
				out.print("{\"status\" : \"failure\", \"msg\": \""+message+"\"}");
				return;
			}
			
			String commandStr = request.getParameter("command");
			logger.log(Level.INFO, "in CmClientUtilServlet doPost command: " + commandStr);
			// An unregistered command matches no case and leaves an empty body, which the finally
			// block then closes.
			Object test = queries.get(commandStr);
			if (test != null) {
				int testCase = Integer.parseInt(test.toString());
				logger.log(Level.FINE, "testCase is " + testCase);
				switch (testCase) {
				case 1:
					updateChangeStatus(request, response);
					break;
				case 3:
					editChangeAnalysisInfo(request, response);
					break;
				case 5:
					saveDownTimeInfo(request, response);
					break;
				case 6:
					deleteDownTimeInfo(request, response);
					break;
				case 7:
					editDownTimeInfo(request, response);
					break;
				case 8:
					updateDownTimeInfo(request, response);
					break;
				case 9:
					deleteAnalysisAttachment(request, response);
					break;
				case 10:
					deleteAttachments(request, response);
					break;
				case 11:
					recommendOrRejectChange(request, response);
					break;
				case 12:
					getInfoForCommonList(request, response);
					break;
				case 15:
					getStatusInfo(request, response);
					break;
				case 16:
					saveStatusInfo(request, response);
					break;
				case 17:
					getDefaultStatus_TemplateInfo(request, response);
					break;
				case 26:
					viewStatusComments(request, response);
					break;
				case 33:
					downTimeSpotEdit(request,response);
					break;
				case 35:
					copychange(request, response);
					break;
				case 37:
					updateCloseMandFields(request, response);
					break;
				case 38:
					updateCIsForChange(request,response);
					break;
				case 39:
					updateServicesAffected(request,response);
					break;
				case 40:
					associateIncident(request,response);
					break;
				case 41:
					associateProblem(request,response);
					break;
				case 42:
					// Both IDs are parsed with Long.valueOf; a missing or non-numeric changeID or
					// stageID throws NumberFormatException, which the first catch below turns into
					// the localized unexpected-error reply.
					ChangeOldUIUtil.getInstance().sendApprovalNotification(Long.valueOf(request.getParameter("changeID")), getUserId(request), Long.valueOf(request.getParameter("stageID")));
					out.print("{\"status\" : \"success\"}");
					break;
				case 46:
					// The utility receives the request and response itself and writes its own
					// reply; nothing is printed here.
					ChangeOldUIUtil.getInstance().takeApprovalAction(request, response);
					break;
				}
			}
		} catch (NumberFormatException e) {
			// URLEncoder turns spaces into plus signs, and the replace then turns each plus into
			// %20; for example "Unexpected error" becomes "Unexpected+error" and then
			// "Unexpected%20error". A literal plus in the text was already encoded as %2B, so it
			// is not affected.
			String failureMsg = bnd.getString("sdp.common.unexpectederror");
			failureMsg = URLEncoder.encode(failureMsg, "UTF-8");
			try {
				failureMsg = StringUtil.getInstance().replaceSomeString(failureMsg, "+", "%20");
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "Exception occured.", e);
			}
			logger.log(Level.SEVERE, "Exception occured.", e);
			out.print("{\"status\": \"failure\", \"message\": \"" + failureMsg + "\"}");
			return;
		} catch (ServiceDeskException sde) {
			logger.log(Level.SEVERE, "Exception occurred. Error code:" + sde.getErrorCode() + " Exception: " + sde);
			// Error code 50008 forwards to the authorization error page; every other service-desk
			// error is only logged and leaves the body empty.
			if (sde.getErrorCode() == 50008) {
				request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
			} 
			return;
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception occurred.", e);
			return;
		} finally {
			// Closing here ends the response for every path; a handler's getWriter call returns
			// this same writer, so writes made after the handler returns would be lost.
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Moves a change to a new status within its stage through updateChangeStatusDetails and
	 * replies with the resulting map plus status and key, or with a failure whose message depends
	 * on the error.
	 */
	private void updateChangeStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		PrintWriter out = response.getWriter();

		JSONObject resJSON = null;

		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		String changeID = request.getParameter("changeID");
		String stageID = request.getParameter("stageID");
		String statusID = request.getParameter("statusID");
		String wfID = request.getParameter("wfID");
		// With no user in the session this is null, and userID.toString() below throws a
		// NullPointerException, which the last catch turns into the generic change error message.
		Long userID = getUserId(request);
		String authKey = request.getParameter("key");
		String comments = request.getParameter("comments");
		String actionName = request.getParameter("operation");
		// Only the exact operation value "approve" selects approve mode; any other value, or none,
		// sends "edit".
		String operation = "edit";
		if ((actionName != null) && (actionName.equals("approve"))) {
			operation = "approve";
		}
		logger.log(Level.INFO, "udateChangeStatus(): changeID:" + changeID + " stageID:" + stageID + " statusID:" + statusID + " wfID:" + wfID + " userID:" + userID + " actionname:" + actionName
				+ " operation:" + operation);
		logger.log(Level.FINE, "comments:" + comments);
		try {
			HashMap stMap = cmAcc.updateChangeStatusDetails(authKey, changeID, stageID, userID.toString(), operation, statusID, wfID, comments);
			logger.log(Level.FINE, "udateChangeStatus(): changeID:" + changeID + " result data:" + stMap);
			// An empty result map is read as a lack of permission for the operation and reported
			// with the status value "emptymap" rather than "failure".
			if (stMap.size() == 0) {
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.stage.nopermission.foroperation");
				resJSON = new JSONObject();
				resJSON.put("status", "emptymap");
				resJSON.put("msg", message);
				out.print(resJSON);
			} else {
				// The returned map is reused as the reply body, so each key the access layer puts
				// into it reaches the client beside status and key.
				stMap.put("status", "success");
				stMap.put("key", authKey);
				resJSON = new JSONObject(stMap);
				out.print(resJSON);
			}
		} catch (ServiceDeskException sdpex) {
			String message = null;
			// Code 50001 means the status change needs comments that were not supplied; any other
			// service-desk error is treated as unmet closure or stage rules.
			if (sdpex.getErrorCode() == 50001) {
				message = bnd.getString("sdp.change.status.comments.empty");
				logger.log(Level.WARNING, sdpex.getMessage());
			} else {
				// Build the list of mandatory closure fields that are still missing, grouped by stage
				StringBuilder builder = new StringBuilder("");
				// The mandatory-field details are left in a thread-local by the access layer;
				// resetting right after reading keeps them from showing up in a later request
				// handled by the same thread.
				JSONObject closeMandFields = cmUtil.getCloseMandFieldsFromThreadLocal();
				cmUtil.resetCloseMandFieldsInThreadLocal();
				Boolean isClosing = (Boolean) closeMandFields.get("isclose_by_workflow");
				JSONObject closureList = closeMandFields.getJSONObject("close_mand_fields");
				logger.log(Level.FINE,"udateChangeStatus() :: Closure Mandatory fiels: " + closureList);
				String stageName = "";
				// Builds "Stage: field, field, " per stage; fields whose key contains "UDF_" keep
				// their display name as given, and all others are looked up in the resource
				// bundle.
				for (Iterator<String> outerKeys = closureList.keys(); outerKeys.hasNext();) {
					String key = outerKeys.next();
					JSONObject stageWiseList = closureList.getJSONObject(key);
					stageName = stageWiseList.getString("stage_name");
					builder.append(stageName+": ");
					JSONObject fieldsList = stageWiseList.getJSONObject("fields");
					for (Iterator<String> fieldsItr = fieldsList.keys(); fieldsItr.hasNext();) {
						String fldName = fieldsItr.next();
						String displayname = fieldsList.getString(fldName);
						if(fldName.indexOf("UDF_") < 0)
						{
							displayname = bnd.getString(displayname);
						}
						builder.append(displayname+", ");
					}
				}
				// Example: a single stage "Planning" with fields UDF_1 shown as "Cost" and a
				// bundle key shown as "Reason" builds "Planning: Cost, Reason, "; removing the
				// last comma and trimming gives "Planning: Cost, Reason". With no stages,
				// lastIndexOf returns -1 and deleteCharAt throws, which leaves this method for
				// doPost's general handler.
				builder.deleteCharAt(builder.lastIndexOf(","));
				message = builder.toString().trim();
				// Closing through the workflow uses a one-argument message; otherwise the stage
				// message names the last stage read in the loop above.
				if (isClosing) {
					message = bnd.getString("sdp.change.close.byworkflow.error", new Object[] { message });
				} else {
					message = bnd.getString("sdp.change.stage.byworkflow.error", new Object[] { stageName, message });
				}
			}
			ServiceDeskUtil.addFailureMessage(request, message, true);
			resJSON = new JSONObject();
			resJSON.put("status", "failure");
			resJSON.put("msg", message);
			out.print(resJSON);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception updating the change status" + e.getMessage());
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.change.exception.msg");

			// A non-null exception message replaces the localized text and is also recorded as a
			// failure message; a null message keeps the generic localized text.
			if (e.getMessage() != null) {
				message = e.getMessage();
				ServiceDeskUtil.addFailureMessage(request, message, true);
			}
			resJSON = new JSONObject();
			resJSON.put("status", "failure");
			resJSON.put("msg", message);
			out.print(resJSON);
		}
	}

	/**
	 * Returns the status comment history of a change, or of one stage when stageID is given, as an
	 * HTML fragment inside a JSON object under the key comments.
	 */
	private void viewStatusComments(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		String changeId = request.getParameter("changeID");
		String stageId = null;
		String nonLoginKey = request.getParameter("KEY");
		Long userIDL = getUserId(request);

		if (request.getParameter("stageID") != null) {
			stageId = request.getParameter("stageID");
		}

		logger.log(Level.FINE, "viewStatusComments(): input args; changeId:" + changeId + " stageId:" + stageId + " userID:" + userIDL);
		LinkedHashMap commentsMap = cmAcc.getStatusCommentsForStage(changeId, stageId, userIDL, nonLoginKey);
		logger.log(Level.FINE, "viewStatusComments(): data commentsMap:" + commentsMap);

		StringBuffer sb = new StringBuffer();
		SDResourceBundle bnd = new SDResourceBundle(request);

		if (commentsMap.size() > 0) {
			// Entries are fetched by Integer index, so the map from getStatusCommentsForStage must
			// be keyed 0 to size-1 in display order.
			for (int i = 0; i < commentsMap.size(); i++) {
				LinkedHashMap innerMap = (LinkedHashMap) commentsMap.get(i);
				String comments = "";
				String commentedOn = (String) innerMap.get("commentedon");
				// A missing comment shows the default text; the markers "bywfrule" and "preapp"
				// are swapped for the workflow-rule and pre-approval texts. The check happens
				// after encoding, which leaves these plain words unchanged.
				if (innerMap.get("comments") == null) {
					comments = bnd.getString("sdp.change.status.comments.default");
				} else {
					comments = xssEncoder.encodeHTML(innerMap.get("comments").toString());
					if (comments.equals("bywfrule")) {
						comments = bnd.getString("sdp.changedetails.comment.byworkflow");
					}  else if (comments.equals("preapp")) {
						comments = bnd.getString("sdp.changedetails.comment.bypreapproval");	
					}
				}
				// Alternate rows get the gray background: indexes 0 and 2 are plain and indexes 1
				// and 3 are gray.
				if (i % 2 == 0) {
					sb.append("<div class='rowData'>");
				} else {
					sb.append("<div class='rowData formListBgGray'>");
				}
				sb.append("<div class='grayBorderBotton-e7 pb2'>");
				// Status name and commenter are HTML-encoded before being placed in the message;
				// the commented-on time is used as the map holds it.
				sb.append(bnd.getString("sdp.changedetails.status.comments.setby.on", new Object[] { xssEncoder.encodeHTML(String.valueOf(innerMap.get("statusname"))), xssEncoder.encodeHTML(String.valueOf(innerMap.get("commentedby"))), commentedOn }));
				sb.append("</div><span>");

				sb.append(comments);
				sb.append("</span></div>");
			}
		} else {
			sb.append("<div align='center' class='rowData'>");
			sb.append("<b class='fontGray'>");
			sb.append(bnd.getString("sdp.changedetails.comments.nocomments"));
			sb.append("</b></div>");
		}
		logger.log(Level.FINE, "viewStatusComments(): variable: sb" + sb);
		String content = sb.toString();

		PrintWriter out = response.getWriter();
		logger.log(Level.FINE, "viewStatusComments(): returning content:" + content);
		JSONObject json = new JSONObject();
		json.put("status", "success");
		json.put("comments", content);
		out.print(json);
	}

	/**
	 * Reads the user ID stored in the session; getSession() creates a new session when none
	 * exists, and in that case the result is null.
	 */
	private Long getUserId(HttpServletRequest request) {
		Long userIDL = (Long) request.getSession().getAttribute("userID");
		return userIDL;
	}

	/**
	 * Returns the planning or review analysis text of a change, who entered it and when, plus the
	 * next review date and time split into parts when type is REVIEW and a review date is set.
	 */
	public void editChangeAnalysisInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		new SDResourceBundle(request);
		Long userIDL = getUserId(request);

		try {
			String changeid = request.getParameter("changeid");
			String type = request.getParameter("type");
			String stage = "Planning";
			// The type parameter chooses both the stage and the map keys; for "REVIEW" the stage
			// is Review and the values are read from REVIEW, REVIEW_BY and REVIEW_ON, and any
			// other type uses the Planning stage.
			if ("REVIEW".equalsIgnoreCase(type)) {
				stage = "Review";
			}
			HashMap resDetails = cmAcc.getChangeAnalysisMap(Long.parseLong(changeid), userIDL, request.getParameter("KEY"), stage);
			// URL-encoded with spaces as %20 so the text can be placed into the hand-built JSON
			// string and decoded by the client.
			String content = URLEncoder.encode((String) resDetails.get(type), "UTF-8");
			String contentEnteredBy = URLEncoder.encode((String) resDetails.get(type + "_BY"), "UTF-8");
			contentEnteredBy = StringUtil.getInstance().replaceSomeString(contentEnteredBy, "+", "%20");
			content = StringUtil.getInstance().replaceSomeString(content, "+", "%20");
			String reviewDate = "";
			String hrs = "";
			String mins = "";
			String date[] = null;
			String hours[] = null;
			// A missing or zero NEXT_REVIEW_ON leaves date null, so the reply below omits the
			// review fields.
			if (resDetails.get("NEXT_REVIEW_ON") != null && (Long) resDetails.get("NEXT_REVIEW_ON") != 0 && resDetails.get("NEXT_REVIEW_ON") != "") {
				reviewDate = DateTime.longdateToString((Long) resDetails.get("NEXT_REVIEW_ON"), "yyyy-MM-dd,HH:mm:ss");
				// The format puts a comma between date and time, so date[0] holds the date part
				// and date[1] the time; for example a time part "14:05:00" gives hrs "14" and mins
				// "05".
				date = reviewDate.split(",");
				hours = date[1].split(":");
				if (hours != null && !(hours.equals(""))) {
					hrs = hours[0].trim();
					mins = hours[1].trim();
				}
			}
			if (date != null) {
				logger.log(Level.FINE, "editChangeAnalysisInfo(): changeID:" + changeid + " returning: type:" + type + " content:" + content + " date:" + date[0] + " hrs:" + hrs + " mins:" + mins
						+ " resDetails:" + resDetails);
			} else {
				logger.log(Level.FINE, "editChangeAnalysisInfo(): changeID:" + changeid + " returning: type:" + type + " content:" + content + " resDetails:" + resDetails);
			}
			// Review fields are sent only when type equals "REVIEW" exactly, in upper case, and a
			// review date exists.
			if (type != null && type.equals("REVIEW") && date != null) {
				out.print("{\"status\" : \"success\", \"content\" : \"" + content + "\", \"on\" : \"" + resDetails.get(type + "_ON") + "\", \"by\" : \"" + contentEnteredBy + "\", \"review_date\" : \""
						+ date[0] + "\", \"hours\" : \"" + hrs + "\", \"mins\" : \"" + mins + "\"}");
			} else {
				out.print("{\"status\" : \"success\", \"content\" : \"" + content + "\", \"on\" : \"" + resDetails.get(type + "_ON") + "\", \"by\" : \"" + contentEnteredBy + "\" }");
			}
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failure\"}");
		}
	}

	/**
	 * Saves one or more downtime windows for a change inside a user transaction, then replies with
	 * the saved entries returned by saveDownTime and their count.
	 */
	public void saveDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			LinkedHashMap innerMap = new LinkedHashMap();
			LinkedHashMap outerMap = new LinkedHashMap();
			String changeid = request.getParameter("changeid");
			// The three arrays are parallel: entry i of the description, start and end values
			// belong to the same downtime window, so start and end need at least as many entries
			// as desc.
			String[] desc = request.getParameterValues("downtimedesc");
			String[] start = request.getParameterValues("StartTimeHid");
			String[] end = request.getParameterValues("EndTimeHid");

			if (desc != null) {
				logger.log(Level.FINE, "saveDownTimeInfo(): input args changeid:" + changeid + " desc:" + Arrays.asList(desc) + " start:" + Arrays.asList(start) + " end:" + Arrays.asList(end));
			} else {
				logger.log(Level.FINE, "saveDownTimeInfo(): input args changeid:" + changeid + " desc:" + desc + " start:" + start + " end:" + end);
			}

			// A missing downtimedesc array makes desc null and this loop throws, which goes to the
			// catch below: a "failed" reply and a rollback.
			for (int i = 0; i < desc.length; i++) {
				long sttime = new Long("0");
				long etime = new Long("0");

				// A blank start or end is stored as 0; the array slot is set to "-" but is not
				// read again afterwards.
				if (!start[i].trim().equals("")) {
					sttime = new Long(start[i]);
				} else {
					start[i] = "-";
				}
				if (!end[i].trim().equals("")) {
					etime = new Long(end[i]);
				} else {
					end[i] = "-";
				}
				innerMap = (LinkedHashMap) outerMap.get(i);
				if (innerMap == null) {
					innerMap = new LinkedHashMap();
				}
				innerMap.put("changeid", changeid);
				innerMap.put("desc", desc[i]);
				innerMap.put("start", (Long) sttime);
				innerMap.put("end", (Long) etime);
				// Entries are keyed by their Integer position 0 to n-1, in the order the values
				// were sent.
				outerMap.put(i, innerMap);
			}

			JSONObject dtjson = cmAcc.saveDownTime(outerMap, changeid);
			logger.log(Level.FINE, "saveDownTimeInfo(): returning content:" + dtjson);
			out.print("{\"status\" : \"success\", \"content\": " + dtjson + ", \"length\" :  " + dtjson.length() + " }");
			// The commit follows the success print; any exception before it reaches the catch,
			// which prints "failed" and rolls the transaction back.
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failed\"}");
			ServiceDeskUtil.rollback("Exception while rolling back transaction, save downtime");
		}
	}

	/**
	 * Deletes one downtime entry of a change by its ID and replies with success or, on any
	 * exception, failed.
	 */
	public void deleteDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();

		try {
			String changeid = request.getParameter("changeid");
			String dtid = request.getParameter("dtid");
			logger.log(Level.FINE, "deleteDownTimeInfo(): changeid:" + changeid + " downtimeid:" + dtid);
			cmAcc.deleteDownTime(changeid, dtid);
			out.print("{\"status\" : \"success\"}");
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failed\"}");
		}
	}

	/**
	 * Loads one downtime entry for the edit form and replies with its description, both times
	 * formatted for the current user, and the raw millisecond values.
	 */
	public void editDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		try {
			logger.log(Level.FINE, "editDownTimeInfo(): ");
			String changeid = request.getParameter("changeid");
			String dtid = request.getParameter("dtid");
			Long userIDL = getUserId(request);
			logger.log(Level.FINE, "editDownTimeInfo(): input params: changeid:" + changeid + " downtimeid:" + dtid);
			Hashtable ht = cmAcc.getSingleDownTimeInfo(changeid, dtid);
			String desc = ht.get("desc").toString();
			desc = URLEncoder.encode(desc, "UTF-8");
			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
			Long startL = new Long("0");
			Long endL = new Long("0");
			String start = "";
			new SDResourceBundle(request);
			// A stored time of 0 means no time was set: the display string stays empty and the raw
			// value stays 0.
			if (!ht.get("start").toString().equals("0")) {
				start = cmUtil.getTimeAsString(userIDL, (Long) ht.get("start"));
				startL = (Long) ht.get("start");
			}
			String end = "";
			if (!ht.get("end").toString().equals("0")) {
				end = cmUtil.getTimeAsString(userIDL, (Long) ht.get("end"));
				endL = (Long) ht.get("end");
			}
			logger.log(Level.FINE, "editDownTimeInfo(): changeid:" + changeid + " returing:" + desc + " start:" + start + " end:" + end);
			out.print("{\"status\" : \"success\", \"desc\": \"" + desc + "\", \"start\" : \"" + start + "\", \"end\" : \"" + end + "\", \"startL\" : \"" + startL + "\", \"endL\" : \"" + endL + "\"}");
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failed\"}");
		}
	}

	/**
	 * Updates one downtime entry, then echoes the description and both times formatted for the
	 * user, with the localized N/A text for any time left blank.
	 */
	public void updateDownTimeInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		try {
			String changeid = request.getParameter("changeid");
			Long userIDL = getUserId(request);
			String dtid = request.getParameter("dtid");
			String desc = request.getParameter("desc");
			String start = request.getParameter("start");
			String end = request.getParameter("end");
			SDResourceBundle bnd = new SDResourceBundle(request);
			logger.log(Level.FINE, "updateDownTimeInfo(): input params: changeid:" + changeid + " downtimeid:" + dtid + " desc:" + desc + " start:" + start + " end:" + end);
			cmAcc.updateSingleDownTimeInfo(changeid, dtid, desc, start, end);
			String naStr = bnd.getString("sdp.common.na");
			// The access layer gets the raw parameters; the blank checks and N/A substitution here
			// only shape the reply.
			if (start == null || (start.trim().equals(""))) {
				start = naStr;
			}
			if (end == null || (end.trim().equals(""))) {
				end = naStr;
			}
			// A non-N/A start or end must be a millisecond count; a non-numeric value throws here
			// and the reply becomes "failed" although the update above has already run.
			if (!start.equals(naStr)) {
				start = cmUtil.getTimeAsString(userIDL, new Long(start).longValue());
			}
			if (!end.equals(naStr)) {
				end = cmUtil.getTimeAsString(userIDL, new Long(end).longValue());
			}
			desc = URLEncoder.encode(desc, "UTF-8");
			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
			logger.log(Level.FINE, "updateDownTimeInfo(): returning: changeid:" + changeid + " desc:" + desc + " start:" + start + " end:" + end);
			out.print("{\"status\" : \"success\", \"desc\" : \"" + desc + "\", \"start\" : \"" + start + "\", \"end\": \"" + end + "\"}");
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failed\"}");
		}
	}

	/**
	 * Deletes an attachment from a change's planning or review analysis.
	 */
	public void deleteAnalysisAttachment(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();

		try {
			String changeid = request.getParameter("changeid");
			String attid = request.getParameter("attid");
			String operation = request.getParameter("operation");
			// Example: operation "REVIEW" gives stage "Review" and submodule "Change_REVIEW"; any
			// other operation gives stage "planning" and "Change_" followed by that operation.
			String stage = "planning";
			if ("REVIEW".equalsIgnoreCase(operation)) {
				stage = "Review";
			}
			String subModule = "Change_" + operation;
			String attName = request.getParameter("attname");
			logger.log(Level.FINE, "deleteAnalysisAttachment(): input params: changeid:" + changeid + " attid:" + attid);
			cmAcc.deleteAnalysisAttachment(attid, changeid, subModule, attName, stage);
			out.print("{\"status\" : \"success\"}");
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failed\"}");
		}
	}


	/**
	 * Deletes the given attachment files from the user's notification attachment directory.
	 */
	public void deleteAttachments(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Expects a JSON array of objects, each with a name field holding a file name inside the
		// user's notification attachment folder.
		String attachmentString = request.getParameter("attachments");
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		// The user's UI permissions for this change and stage are read from the MAIN entry;
		// without the edit permission the method throws before any file is touched.
		Hashtable<String, Boolean> permVals = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(null, null, request.getParameter("changeId").toString(),
				new Long(request.getParameter("stageId")), userId).get("MAIN");
		boolean editPerm = permVals.get("edit").booleanValue();
		if (!editPerm) {
			logger.log(Level.SEVERE, "User doesn't have suffiecient privilege");
			// This exception reaches doPost's service-desk handler, which forwards to the error
			// page only for error code 50008.
			throw new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege"));
		}
		JSONArray attachmentArray = new JSONArray(attachmentString);
		// Files are deleted from serverHome/bin/Attachments/Notifications/<userId>/, where userId
		// comes from HdServiceDeskUtil rather than from the session.
		String deleteDir = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + "Notifications" + File.separator + userId
				+ File.separator;
		for (int i = 0; i < attachmentArray.length(); i++) {
			JSONObject attachment = (JSONObject) attachmentArray.get(i);
			String fileName = attachment.getString("name");
			// Directory traversal characters are removed before the name is appended, so the path
			// stays within the user's folder built above.
			fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
			String pathToDelete = deleteDir + fileName;
			File file = new File(pathToDelete);
			// No reply is written; the client gets an empty body whether or not each file was
			// deleted.
			file.delete();
		}
	}

	/**
	 * Validates an approval, then approves or rejects it through the v3 API at the approval level
	 * given in the request, and replies with the API status, workflow update details and an error
	 * code for known failure messages.
	 */
	public void recommendOrRejectChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		String changeId = request.getParameter("ITEMID");
		String nonLoginKey = request.getParameter("KEY");
		String approvalId = request.getParameter("APPROVALID");
		Long userIDL = getUserId(request);
		// Without a session user, for example when acting from a non-login link, the user ID is
		// taken from the BY parameter.
		if (userIDL == null) {
			userIDL = Long.valueOf(request.getParameter("BY"));
		}
		logger.log(Level.FINE, "recommendOrRejectchange(): input params: changeId:" + changeId + " userId:" + userIDL);
		JSONObject resultJSON = new JSONObject();
		// Preset to failed so that any exception caught below still sends a well-formed reply with
		// status failed.
		resultJSON.put("status", "failed");
		try {
			cmAcc.getCurrentStageName(new Long(changeId));
			// The text "null" becomes a null ID for validation; an absent APPROVALID makes
			// parseLong throw, which ends in the failed reply.
			Long approvalIdL = ((approvalId != null) && "null".equals(approvalId)) ? null : Long.valueOf(Long.parseLong(approvalId));
			MDHThreadLocal.setUserSkipValidation(true);
			HashMap<String, Object> validationResult = apprUtil.validateChangeApproval(approvalIdL, Long.valueOf(Long.parseLong(changeId)), userIDL, nonLoginKey);
			Integer errorCode = (Integer) validationResult.get("errorcode");
			// A validation error code is returned to the client as is, and the approval call is
			// skipped.
			if (errorCode != null) {
				resultJSON.put("error_code", errorCode);
			} else {
			// Example: change 5, level 2 and Action "Approve" give
			// "/changes/5/approval_levels/2/approvals/approve"; the lower-cased Action also names
			// the convenience operation below.
			String url = "/changes/" + changeId + "/approval_levels/" + request.getParameter("APPROVALLEVELID") + "/approvals/" + request.getParameter("Action").toLowerCase();
			JSONObject inputJson = new JSONObject();
			JSONObject commentJson = new JSONObject();
			commentJson.put("comments", request.getParameter("COMMENTS"));
			inputJson.put("approval", commentJson);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", Long.valueOf(Long.parseLong(approvalId)), url, EntityOperation.UPDATE, inputJson, userIDL,
					request.getParameter("Action").toLowerCase(), null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null,Boolean.FALSE);
			JSONObject apiResultJson = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			if (apiResultJson.has("approval")) {
				JSONObject approvalJSON = apiResultJson.getJSONObject("approval");
				if (approvalJSON.has("workflow_update")) {
					// When the approval triggered a workflow update, that update object becomes
					// the whole reply, replacing the preset fields, and auto_approved is set to
					// true.
					resultJSON = apiResultJson.getJSONObject("approval").getJSONObject("workflow_update");
					resultJSON.put("auto_approved", true);
				} else {
					resultJSON.put("auto_approved", false);
				}
			}
			SDResourceBundle bnd = new SDResourceBundle(request);
			String responseStatus = apiResultJson.getJSONObject("response_status").getString("status");
			resultJSON.put("status", responseStatus);
			resultJSON.put("userId", userIDL);
			resultJSON.put("key", nonLoginKey);
			// Failure messages are matched against localized texts in the request's locale: stage
			// or level mismatch gives 60004, a deleted approval or level gives 60001, and other
			// messages add no code.
			if (responseStatus.equals("failed")) {
				String responseMessage = ((JSONObject) apiResultJson.getJSONObject("response_status").getJSONArray("messages").get(0)).getString("message");
				if (responseMessage.equals(bnd.getString("api.mla.common.current.stage.notmatched")) || responseMessage.equals(bnd.getString("api.mla.common.current.level.for.approval.notmatched"))) {
					resultJSON.put("error_code", 60004);
				} else if (responseMessage.equals(bnd.getString("api.mla.common.approval.deleted")) || responseMessage.equals(bnd.getString("api.mla.common.approval.level.deleted"))) {
					resultJSON.put("error_code", 60001);
				}
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		out.print(resultJSON.toString());
	}

	/**
	 * Saves an inline edit of one downtime time field and replies with the new value formatted for
	 * the user.
	 */
	private void downTimeSpotEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		Long userIDL = getUserId(request);
		PrintWriter out = response.getWriter();
		new SDResourceBundle(request);
		try {
			Long changeId = new Long(request.getParameter("changeId"));
			Long dtId = new Long(request.getParameter("dtId"));
			String newDate = request.getParameter("modifiedDate");
			Long modifiedDate = new Long(0);
			String stage = request.getParameter("stage");
			// A blank modifiedDate is saved as 0, and that 0 is still formatted for display.
			if (!(newDate.trim().equals(""))) {
				modifiedDate = new Long(newDate);
			}
			String field = request.getParameter("field");
			logger.log(Level.FINE, "downTimeSpotEdit(): input args: changeId:" + changeId + " dtId:" + dtId + " modifiedDate" + modifiedDate + " field" + field);
			cmAcc.saveDTSpotEdit(changeId, dtId, modifiedDate, field, stage);
			String dispVal = cmUtil.getTimeAsString(userIDL, modifiedDate);
			logger.log(Level.FINE, "downTimeSpotEdit(): returing vals: dispVal" + dispVal);
			out.print("{\"status\" : \"success\", \"dispVal\" : \"" + dispVal + "\"}");
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failure\"}");
		}

	}

	/**
	 * Returns the name, description and deleted flag of one entry from the table named by
	 * tableName; change roles also get their user type, internal name and permission model.
	 */
	private void getInfoForCommonList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		new SDResourceBundle(request);
		try {
			String id = request.getParameter("commonid");
			String tableName = request.getParameter("tableName");
			Row row = cmAcc.getInfoForCommonList(id, tableName);

			String nameVal = row.get("NAME").toString();
			// Roles and stage definitions show DISPLAYNAME instead of NAME; a missing tableName
			// throws here and the reply is failure.
			if (tableName.equals("ChangeRoles") || tableName.equals("Change_StageDefinition")) {
				nameVal = row.get("DISPLAYNAME").toString();
			}
			nameVal = URLEncoder.encode(nameVal, "UTF-8");
			nameVal = StringUtil.getInstance().replaceSomeString(nameVal, "+", "%20");
			String descVal = "";
			if (row.get("DESCRIPTION") != null) {
				descVal = row.get("DESCRIPTION").toString();
			}
			descVal = URLEncoder.encode(descVal, "UTF-8");
			descVal = StringUtil.getInstance().replaceSomeString(descVal, "+", "%20");
			Boolean isDeleted = (Boolean) row.get("ISDELETED");
			logger.log(Level.FINE, "getInfoForCommonList(): id:" + id + " tableName:" + tableName);
			if (tableName != null && tableName.equals("ChangeRoles")) {
				String userType = row.get("USERTYPE").toString();
				String internalName = row.get("NAME").toString();
				internalName = URLEncoder.encode(internalName, "UTF-8");
				internalName = StringUtil.getInstance().replaceSomeString(internalName, "+", "%20");
				JSONObject permissionModel = cmAcc.getPermissionEnabledForRoles(id);
				userType = URLEncoder.encode(userType, "UTF-8");
				userType = StringUtil.getInstance().replaceSomeString(userType, "+", "%20");
				logger.log(Level.FINE,
						"getInfoForCommonList() For ChangeRoles: returning values: id:" + id + " name:" + nameVal + " desc:" + descVal + " permissionmodel:" + permissionModel + " isdeleted:"
								+ isDeleted + "' usertype:" + userType + " internalName:" + internalName);
				// The permission model is inserted as a raw JSON object, without quotes; the id
				// goes through Long.parseLong, so a non-numeric id also ends in failure.
				out.print("{\"status\" : \"success\", \"id\" : \"" + Long.parseLong(id) + "\", \"name\" : \"" + nameVal + "\", \"desc\" : \"" + descVal + "\", \"permissionmodel\" : " + permissionModel
						+ ", \"isdeleted\" : \"" + isDeleted + "\", \"usertype\" : \"" + userType + "\", \"internalName\" : \"" + internalName + "\" }");
			} else {
				logger.log(Level.FINE, "getInfoForCommonList() For other case: returning values: id:" + id + " nameVal:" + nameVal + " desc:" + descVal + " isdeleted:" + isDeleted);
				out.print("{\"status\" : \"success\", \"id\" : \"" + Long.parseLong(id) + "\", \"name\": \"" + nameVal + "\", \"desc\" : \"" + descVal + "\", \"isdeleted\" : \"" + isDeleted + "\" }");
			}
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\" : \"failure\"}");
		}
	}

	/**
	 * Returns the settings of one status within a stage, together with its notification template
	 * subject and body, each URL-encoded for the hand-built JSON.
	 */
	private void getStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		String statusid = request.getParameter("statusid");
		String stageid = request.getParameter("stageid");
		// Statuses are keyed by stage and status ID joined with an underscore; for example stage 3
		// and status 7 give "3_7".
		String id = stageid + "_" + statusid;
		logger.log(Level.FINE, "getStatusInfo() input args: statusid:" + statusid + " stageid:" + stageid);
		TreeMap detailsMap = cmAcc.getAllStageVsStatusDetails();
		// There is no try block here: a key with no entry leaves statusdetails null, and the
		// NullPointerException reaches doPost's general handler, leaving the body empty.
		TreeMap statusdetails = (TreeMap) detailsMap.get(id);
		ReadOnlyMap<String, String> notifyMap = new ReadOnlyMap();
		// Without a notification ID the template map stays empty, so subject and notify_desc are
		// sent as empty strings.
		if (statusdetails.get("notifyid") != null && statusdetails.get("notifyid") != "") {
			long notifyId = Long.valueOf(statusdetails.get("notifyid").toString()).longValue();
			notifyMap = cmAcc.getNotificationTemplateInfo(notifyId);
			logger.log(Level.FINE, "getStatusInfo() notifyMap for notifid:" + notifyId + " -notifyMap:" + notifyMap);
		}
		String statusname = "";
		String actionname = "";
		String description = "";
		String notify_id = "";
		String notify_name = "";
		String subject = "";
		String notify_desc = "";
		String isprominent = statusdetails.get("isprominent").toString();
		String isdeleted = statusdetails.get("isdeleted").toString();
		if (statusdetails.get("actionname") != null) {
			actionname = (String) statusdetails.get("actionname");
			actionname = URLEncoder.encode(actionname, "UTF-8");
			actionname = StringUtil.getInstance().replaceSomeString(actionname, "+", "%20");
		}
		if (statusdetails.get("currentstatusdispname") != null) {
			statusname = (String) statusdetails.get("currentstatusdispname");
			statusname = URLEncoder.encode(statusname, "UTF-8");
			statusname = StringUtil.getInstance().replaceSomeString(statusname, "+", "%20");
		}
		if (statusdetails.get("description") != null) {
			description = (String) statusdetails.get("description");
			description = URLEncoder.encode(description, "UTF-8");
			description = StringUtil.getInstance().replaceSomeString(description, "+", "%20");
		}
		if (statusdetails.get("notify_currentstatusid") != null && statusdetails.get("notify_currentstatusid") != "-") {
			notify_id = statusdetails.get("notify_currentstatusid").toString();
		}
		if (statusdetails.get("notify_currentstatusname") != null) {
			notify_name = (String) statusdetails.get("notify_currentstatusname");
			notify_name = URLEncoder.encode(notify_name, "UTF-8");
			notify_name = StringUtil.getInstance().replaceSomeString(notify_name, "+", "%20");
		}
		if (notifyMap.get("subject") != null) {
			subject = (String) notifyMap.get("subject");
			subject = URLEncoder.encode(subject, "UTF-8");
			subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
		}
		if (notifyMap.get("desc") != null) {
			notify_desc = (String) notifyMap.get("desc");
			notify_desc = URLEncoder.encode(notify_desc, "UTF-8");
			notify_desc = StringUtil.getInstance().replaceSomeString(notify_desc, "+", "%20");
		}
		logger.log(Level.FINE,
				"getStatusInfo() return vals: actionname:" + actionname + " statusname:" + statusname + " description:" + description + " notify_id:" + notify_id + " notify_name:" + notify_name
						+ " subject:" + subject + " notify_desc:" + notify_desc + " isprominent:" + isprominent + " isdeleted:" + isdeleted);
		out.print("{\"status\" : \"success\", \"actionname\" : \"" + actionname + "\" , \"statusname\" : \"" + statusname + "\" , \"description\" : \"" + description + "\" , \"notify_id\" : \""
				+ notify_id + "\" , \"notify_name\" : \"" + notify_name + "\" , \"subject\" : \"" + subject + "\" , \"notify_desc\" : \"" + notify_desc + "\" , \"isprominent\" : \"" + isprominent
				+ "\" , \"isdeleted\" : \"" + isdeleted + "\"}");
	}

	/**
	 * Updates a status's name, action name, description, deleted flag and notification from admin
	 * input, and replies with the saved values and a localized success message.
	 */
	private void saveStatusInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			String statusid = request.getParameter("statusid");
			request.getParameter("stageid");
			String statusname = request.getParameter("statusname");
			String actionname = request.getParameter("actionname");
			String description = request.getParameter("description");
			String isdeleted1 = request.getParameter("isdeleted");
			HashMap statusMap = new HashMap();
			statusMap.put("statusname", statusname);
			statusMap.put("statusid", statusid);
			statusMap.put("actionname", actionname);
			statusMap.put("description", description);
			// Boolean.valueOf gives true only for "true" in any case; a missing or other value
			// marks the status as not deleted.
			Boolean isDeleted = Boolean.valueOf(isdeleted1);
			statusMap.put("isdeleted", isDeleted);
			statusMap.put("subject", request.getParameter("subject"));
			statusMap.put("mode", "edit");
			statusMap.put("notify_to", request.getParameter("notify_id"));
			String message = request.getParameter("message");
			// The notification body is passed through removeJunkInNotification before it is
			// stored.
			message = StringUtil.removeJunkInNotification(message);
			statusMap.put("message", message);
			HashMap statusRespMap = cmAcc.updateStatus(statusMap);
			// Success requires updateStatus to be present and true; the flags in the reply come
			// from the access layer's result, not from the request.
			if (statusRespMap.get("updateStatus") != null && (Boolean) statusRespMap.get("updateStatus") == true) {
				String succMsg = bnd.getString("sdp.admin.change.statusupdated.successmsg", new Object[] { statusname });
				String isprominent = statusRespMap.get("isprominent").toString();
				String isdeleted = statusRespMap.get("isdeleted").toString();
				JSONObject result = new JSONObject();
				result.put("status", "success");
				result.put("statusname", statusname);
				result.put("actionname", actionname);
				result.put("desc", description);
				result.put("isdeleted", isdeleted);
				result.put("isprominent", isprominent);
				result.put("successMsg", succMsg);
				out.print(result);
			} else {
				JSONObject result = new JSONObject();
				result.put("status", "failure");
				result.put("message", bnd.getString("sdp.change.exception.msg"));
				out.print(result);
			}
		} catch (Exception e) {
			JSONObject result = new JSONObject();
			result.put("status", "failure");
			result.put("message", bnd.getString("sdp.change.exception.msg"));
			out.print(result);
		}
	}

	/**
	 * Returns the default notification template's subject and message, URL-encoded.
	 */
	private void getDefaultStatus_TemplateInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		try {
			ReadOnlyMap<String, String> defaultTemplate = cmAcc.getDefaultTemplateContent();
			String subject = ((String) defaultTemplate.get("subject")).toString();
			subject = URLEncoder.encode(subject, "UTF-8");
			subject = StringUtil.getInstance().replaceSomeString(subject, "+", "%20");
			String message = ((String) defaultTemplate.get("message")).toString();
			message = URLEncoder.encode(message, "UTF-8");
			message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
			logger.log(Level.FINE, "getDefaultStatus_TemplateInfo() returning vals: subject:" + subject + " message:" + message);
			out.print("{\"status\": \"success\",\"subject\": \"" + subject + "\",\"message\": \"" + message + "\"}");
		} catch (ServiceDeskException sde) {
			// Rethrown so doPost handles it and can forward to the authorization error page for
			// code 50008; other failures print a failure reply here.
			throw sde;
		} catch (Exception e) {
			e.printStackTrace();
			out.print("{\"status\":\"failure\"}");
		}
	}

	/**
	 * Copies a change, runs the workflow on the copy as a status update with a localized comment,
	 * and replies with the new change ID in msg.
	 */
	private void copychange(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = null;
		try {
			out = response.getWriter();

			String changeId = request.getParameter("CHANGEID");
			Long chgIdL = new Long(changeId);
			Long userID = getUserId(request);
			logger.log(Level.INFO, "in CmClientUtilServlet Copy process for changeid" + chgIdL);
			HashMap newchange = cmAcc.copyChange(chgIdL.longValue(), userID);
			Long newId = (Long) newchange.get("CHANGEID");
			boolean isStageUpdate = false;
			boolean isStatusUpdate = true;
			SDResourceBundle bnd = new SDResourceBundle(request);
			ChangeOldUIUtil.getInstance().executeWorkflowFromUI(newId, null, isStatusUpdate, isStageUpdate, bnd.getString("sdp.change.copy.statuscomments"));

			// mandatorySkipped is added only when the copy result carries that key.
			if (newchange.containsKey("MANDATORYSKIPPED")) {
				Boolean status = (Boolean) newchange.get("MANDATORYSKIPPED");
				out.print("{\"status\":\"success\",\"msg\":\"" + newId + "\",\"mandatorySkipped\":\"" + status + "\"}");
			} else {
				out.print("{\"status\":\"success\",\"msg\":\"" + newId + "\"}");
			}
			logger.log(Level.INFO, "in CmClientUtilServlet,after Copy process resultant id" + newId);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while copying a change" + e.getMessage());
			String eMessage = e.getMessage();
			e.printStackTrace();
			// The exception message is placed in the JSON unescaped; a null message appears as the
			// text null.
			out.print("{\"status\" :\"failure\",\"message\":\"" + eMessage + "\"}");
		} finally {
			// Clears the change details kept in a thread-local during the copy, whether it
			// succeeded or not, so they cannot carry over to the next request this thread serves.
			ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
		}

	}
	
	/**
	 * Saves the admin closure-rule configuration sent as JSON in closure_rules; failures reply
	 * with HTTP 500 and a localized message.
	 */
	private void updateCloseMandFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		SDResourceBundle bnd = new SDResourceBundle(request);
		JSONObject responseText = new JSONObject();
		
		try{
			String closureFields = request.getParameter("closure_rules");
			JSONObject newClosureRulesConfig = new JSONObject(closureFields);
			logger.log(Level.FINER, "updateCloseMandFields():: Closure Fields configuration when updating from Admin: " + newClosureRulesConfig);
			cmAcc.updateCloseMandFields(newClosureRulesConfig);
			responseText.put("message",bnd.getString("sdp.setup.closerules.success"));
			response.getWriter().print(responseText.toString());
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while updating Change Closure Rules "+e.getMessage());
			responseText.put("message",bnd.getString("sdp.setup.closerules.failure"));
			response.setStatus(500);
			response.getWriter().print(responseText.toString());
		}
	}

	/**
	 * Updates the configuration items linked to a change, then runs the workflow and replies with
	 * the new stage, status and workflow IDs together with the result message.
	 */
	private void updateCIsForChange(HttpServletRequest request,HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Parsed outside the try, so a missing or non-numeric changeID reaches doPost's
		// NumberFormatException handler instead of the catches below.
		Long changeID = Long.parseLong(request.getParameter("changeID"));
		Long userID = getUserId(request);
		String values = request.getParameter("values");
		JSONObject responseText = new JSONObject();
		try{
			cmAcc.updateCIsForChange(changeID, userID, values);
			responseText.put("message", bnd.getString("sdp.common.processcomp"));
			ArrayList newCIs = cmAcc.getAssetsForChange(changeID);
			responseText.put("CIDetails", new JSONArray(newCIs).toString());
			
		}
		catch(ServiceDeskException sde){
			// Code 50008 reports missing permission for the operation; other errors use the
			// generic save-failure text naming assets.
			response.setStatus(500);
			if (sde.getErrorCode() == 50008) {
				responseText.put("message", bnd.getString("sdp.change.stage.nopermission.foroperation"));
			} else {
				responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[]{bnd.getString("sdp.itil.common.asset")}));
			}
		}catch(Exception e){
			response.setStatus(500);
			responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[]{bnd.getString("sdp.itil.common.asset")}));
		}
		// The workflow runs after the try whether the update succeeded or not, so the stage and
		// status IDs are sent in both cases.
		boolean isStageUpdate = false;
		boolean isStatusUpdate = true;
		EntityBeanObject changeBean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeID, null, isStatusUpdate, isStageUpdate, null);

		JSONObject newStage = changeBean.getJSONObject("stage");
		JSONObject newStatus = changeBean.getJSONObject("status");
		responseText.put("newStageId", newStage.get("id"));
		responseText.put("newStatusId", newStatus.get("id"));
		// wfId is added only when the change bean has a non-null workflow.
		if(!changeBean.isNull("workflow")){
		  responseText.put("wfId", changeBean.getJSONObject("workflow").get("id"));
		}
		response.getWriter().print(responseText);
	}

	/**
	 * Same flow as updateCIsForChange but for affected services; on success the reply also carries
	 * the change's current SLA name and its service list.
	 */
	public void updateServicesAffected(HttpServletRequest request,HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		SDResourceBundle bnd = new SDResourceBundle(request);
		Long changeID = Long.parseLong(request.getParameter("changeID"));
		Long userID = getUserId(request);
		String values = request.getParameter("values");
		JSONObject responseText = new JSONObject();
		try{
			cmAcc.updateServicesForChange(changeID, userID, values);
			responseText.put("message", bnd.getString("sdp.common.processcomp"));
			Long currentSLA = ChangeManagementUtil.getInstance().getChangeSLAID(changeID);
			responseText.put("SLA_Name", ChangeSLAUtil.getInstance().getName(currentSLA));
			ArrayList services = cmAcc.getServicesForChange(changeID);
			responseText.put("ServiceDetails", new JSONArray(services).toString());
			
		}
		catch(ServiceDeskException sde){
			response.setStatus(500);
			if (sde.getErrorCode() == 50008) {
				responseText.put("message", bnd.getString("sdp.change.stage.nopermission.foroperation"));
			} else {
				responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[]{bnd.getString("sdp.itil.common.serviceaffected")}));
			}
		}catch(Exception e){
			response.setStatus(500);
			responseText.put("message", bnd.getString("sdp.admin.common.save.failure.defaulterror", new Object[]{bnd.getString("sdp.itil.common.serviceaffected")}));
		}
		boolean isStageUpdate = false;
		boolean isStatusUpdate = true;
		EntityBeanObject changeBean = ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeID, null, isStatusUpdate, isStageUpdate, null);

		JSONObject newStage = changeBean.getJSONObject("stage");
		JSONObject newStatus = changeBean.getJSONObject("status");
		if(!changeBean.isNull("workflow")){
			responseText.put("wfId", changeBean.getJSONObject("workflow").get("id"));
		  }
		responseText.put("newStageId", newStage.get("id"));
		responseText.put("newStatusId", newStatus.get("id"));
		response.getWriter().print(responseText);
	}
	
	/**
	 * Links or unlinks incidents to a change and, when called from the change tab, replies with
	 * the updated incident count.
	 */
	public void associateIncident(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		String changeID = request.getParameter("CHANGEID");
		Long userIDL=getUserId(request);
		String woIds[] = request.getParameterValues("WORKORDERID");
		String from = request.getParameter("TAB");
		JSONObject responseJson = new JSONObject();
		try{
			// DELETE=true is checked first and wins over ASSOCIATE; with neither set nothing
			// changes and the reply is still success.
			if("true".equals(request.getParameter("DELETE"))){
				// REQUESTTYPE "causedbychange", in any case, selects incidents caused by the
				// change instead of the default kind.
				if("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE"))){
					cmAcc.dissociateIncidentsFromChange(changeID, woIds, userIDL,"causedbychange");
				}else{
					cmAcc.dissociateIncidentsFromChange(changeID, woIds, userIDL);
				}
			}
			else if("true".equals(request.getParameter("ASSOCIATE")))
			{
				if("causedbychange".equalsIgnoreCase(request.getParameter("REQUESTTYPE"))){
					cmAcc.associateIncidentsToChange(changeID, woIds, userIDL,"causedbychange");
				}else{
					cmAcc.associateIncidentsToChange(changeID, woIds, userIDL);
				}
			}	
			
			responseJson.put("status", "success");
			if(from != null && from.equals("change")) {
				// The count adds active and archived incidents of both kinds; for example 2 active
				// and 1 archived of the default kind plus 1 caused by the change give 4.
				Long count =  cmAcc.getIncidentsCount(new Long(changeID)) + cmAcc.getArcIncidentsCount(new Long(changeID));
				Long count1 = cmAcc.getIncidentsCount(new Long(changeID), "causedbychange") + cmAcc.getArcIncidentsCount(new Long(changeID), "causedbychange");
				count = count1 + count;
				responseJson.put("count", count);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			responseJson.put("status", "failed");
		}
		response.getWriter().print(responseJson);
	}
	
	/**
	 * Links or unlinks problems to a change, with the same DELETE-before-ASSOCIATE rule as
	 * associateIncident, and on the change tab replies with the problem count.
	 */
	public void associateProblem(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		String changeID = request.getParameter("CHANGEID");
		Long userIDL=getUserId(request);
		JSONObject responseJson = new JSONObject();
		String problems[] = request.getParameterValues("PROBLEMID");
		String from = request.getParameter("TAB");
		try{
			if("true".equals(request.getParameter("DELETE"))){
				cmAcc.dissociateProblemsFromChange(changeID, problems, userIDL);		
			}
			else
				if("true".equals(request.getParameter("ASSOCIATE")))
				{
					cmAcc.associateProblemsToChange(changeID, problems, userIDL);		
				}	
			
			responseJson.put("status", "success");
			if(from != null && from.equals("change")) {
				int count = cmAcc.getProblemsCount(new Long(changeID));
				responseJson.put("count", count);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			responseJson.put("status", "failed");
		}
		response.getWriter().print(responseJson);
	}
}
