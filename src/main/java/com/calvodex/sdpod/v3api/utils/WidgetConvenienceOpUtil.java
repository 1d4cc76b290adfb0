package com.calvodex.sdpod.v3api.utils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {

	private static WidgetConvenienceOpUtil widgetConvenienceOpUtil = null;
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());
	private static ArrayList olaWidgetNames = new ArrayList<>();

	static {
		olaWidgetNames.add("OLAViolatedRequests");
		olaWidgetNames.add("OLAViolationByGroup");
		olaWidgetNames.add("RequestsApproachingOLA");
	}

	public static WidgetConvenienceOpUtil getInstance() throws Exception {
		if (widgetConvenienceOpUtil == null) {
			widgetConvenienceOpUtil = new WidgetConvenienceOpUtil();
		}
		return widgetConvenienceOpUtil;
	}

	public APIResult getUniqueSupportGroup(APIRequest apiRequest) throws Exception {

		EntityMessages em = new EntityMessages();

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		try {
			JSONObject widget_support_group = new JSONObject();
			
			// Only the map's values are sent, so the response lists groups without their keys.
			JSONArray returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance()
					.getAllUniqueSupportGroupsToSelect(Boolean.TRUE).values());
			
			widget_support_group.put("group", returnJsonArr);

			response.setData(widget_support_group);

		} catch (Exception ex) {

			ex.printStackTrace();

			em.addFailure(ex);

			logger.log(Level.SEVERE, ex.getMessage(), ex);

		} finally {

			// Prefer the request's own messages when any of them is not a success
			if (apiRequest.er.getMessages() != null) {

				boolean hasFailure = false;

				List<EntityMessages> msgs = apiRequest.er.getMessages();

				for (EntityMessages msg : msgs) {

					// No early break: every message is checked, but one non-success is enough.
					if (MessageType.SUCCESS != msg.getFinalStatus()) {

						hasFailure = true;

					}

				}

				if (hasFailure) {
					
					response.addMessages(apiRequest.er.getMessages());

				} else {

					response.addMessages(em);

				}

			} else {

				response.addMessages(em);
			}
		}

		return new APIResult(response);
	}
	
	
	public APIResult handleWidgetConvenienceOperation(APIRequest apiRequest, String widgetName, boolean isTechnician)
			throws SDPAPIException, Exception {
		
		try {
		
		// Each widget family maps its name to a grouping field. RequestsByService and
		// OpenRequestsByServiceCategory both map to "service_category".
		if ("OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByPriority".equals(widgetName)
				|| "OpenRequestsByMode".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName)
				|| "OpenRequestsByServiceCategory".equals(widgetName)) {

			String paramvalue = null;

			if ("OpenRequestsByLevel".equals(widgetName)) {
				paramvalue = "level";
			} else if ("OpenRequestsByPriority".equals(widgetName)) {
				paramvalue = "priority";
			} else if ("OpenRequestsByMode".equals(widgetName)) {
				paramvalue = "mode";
			} else if ("OpenRequestsByCategory".equals(widgetName)) {
				paramvalue = "category";
			} else if ("OpenRequestsByServiceCategory".equals(widgetName)) {
				paramvalue = "service_category";
			}

			return getOpenRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);

		} else if ("RequestsByTechnician".equals(widgetName) || "RequestsByLevel".equals(widgetName)
				|| "RequestsByPriority".equals(widgetName) || "RequestsByMode".equals(widgetName)
				|| "RequestsByCategory".equals(widgetName) || "RequestsByService".equals(widgetName)) {

			String paramvalue = null;

			if ("RequestsByTechnician".equals(widgetName)) {

				paramvalue = "technician";

			} else if ("RequestsByLevel".equals(widgetName)) {

				paramvalue = "level";

			} else if ("RequestsByPriority".equals(widgetName)) {

				paramvalue = "priority";

			} else if ("RequestsByMode".equals(widgetName)) {

				paramvalue = "mode";

			} else if ("RequestsByCategory".equals(widgetName)) {

				paramvalue = "category";

			} else if ("RequestsByService".equals(widgetName)) {

				paramvalue = "service_category";

			}

			return getRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);

		} else if ("SLAViolationByLevel".equals(widgetName) || "SLAViolationByPriority".equals(widgetName)
				|| "SLAViolationByCategory".equals(widgetName) || "SLAViolationByGroup".equals(widgetName)
				|| "SLAViolationByTechnician".equals(widgetName) || "SLAViolationByServiceCategory".equals(widgetName)) {

			String paramvalue = null;

			if ("SLAViolationByPriority".equals(widgetName)) {
				paramvalue = "priority";
			} else if ("SLAViolationByLevel".equals(widgetName)) {
				paramvalue = "level";
			} else if ("SLAViolationByCategory".equals(widgetName)) {
				paramvalue = "category";
			} else if ("SLAViolationByGroup".equals(widgetName)) {
				paramvalue = "group";
			} else if ("SLAViolationByTechnician".equals(widgetName)) {
				paramvalue = "technician";
			} else if ("SLAViolationByServiceCategory".equals(widgetName)) {
				paramvalue = "service_category";
			}

			return getSLAViolationRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);

		} else if ("SLAViolatedRequests".equals(widgetName)) {

			return getSLAViolatedRequests(apiRequest, widgetName, isTechnician);

		} else if ("NewOpenRequests".equals(widgetName)) {

			return getUnassignedOpenRequests(apiRequest, widgetName, isTechnician);

		} else if ("RequestsApprochingSLA".equals(widgetName)) {

			return getRequestsApprochingSLA(apiRequest, widgetName, isTechnician);

		} else if ("OLAViolatedRequests".equals(widgetName)) {

			return getOLAViolatedRequests(apiRequest, widgetName);

		} else if ("RequestsApproachingOLA".equals(widgetName)) {

			return getRequestsApproachingOLA(apiRequest, widgetName);

		} else if ("OLAViolationByGroup".equals(widgetName)) {

			return getOLAViolationByGroup(apiRequest, widgetName);

		} else if ("RequestsReceivedInLastXDays".equals(widgetName)) {

			return getRequestsReceivedInLastXDays(apiRequest, widgetName, isTechnician);

		} else if("RequestsClosedInLastXDays".equals(widgetName)) {

			return getRequestsClosedInLastXDays(apiRequest, widgetName, isTechnician);

		} else if("RequestSummaryByTime".equals(widgetName)) {

			return getRequestSummaryByTime(apiRequest, widgetName, isTechnician);

		}else if("RequestsInflowByTime".equals(widgetName)) {

			return getRequestsInflowByTime(apiRequest, widgetName, isTechnician);

		}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			throw new SDPAPIException(4004);
		}
		// Reached only when no widget name matched, so an unknown name yields 4001 rather than
		// 4004.
		throw new SDPAPIException(4001);
	}

	

	private JSONObject getSiteCriteriaAsJsonObject(String siteId) throws Exception {
		
		JSONObject site_criteria = new JSONObject();
		
		// Returns null, meaning no site filter, for "0" (trimmed), "-2", or "-1" while sites are
		// disabled. Only "0" is trimmed, so " -1" falls to the site.id branch. siteId must not be
		// null.
		if ((siteId != null && siteId.trim().equals("0")) ||
				(siteId != null && siteId.equals("-2")) ||
				(siteId != null && siteId.equals("-1") &&
						(ServiceDeskUtil.getInstance().isSiteEnabled()==false)
						)
				) {
			
			site_criteria = null;
			
		}
		else if (siteId.equals("-1")) {
			site_criteria.put("field", "site");
			// The cast is needed because a bare null is ambiguous among JSONObject.put overloads.
			site_criteria.put("value", (JSONObject) null);
			site_criteria.put("condition", "is");
			site_criteria.put("logical_operator", "and");
		} else {

			// Any other id becomes an exact match on site.id, joined to other criteria with AND.
			site_criteria.put("field", "site.id");
			site_criteria.put("condition", "is");
			site_criteria.put("value", siteId);
			site_criteria.put("logical_operator", "and");
		}
		return site_criteria;
		
	}
	

}
