package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The older (v2) API's request operations that integrations still use.
 */
public class SDPAPIRequestUtil {

    private static Logger logger = Logger.getLogger(SDPAPIRequestUtil.class.getName());

    private static SDPAPIRequestUtil instance = null;

    // The request list views a user may pick as their default.
    private static final List<String> REQUEST_FILTERS = Arrays.asList("All_Requests", "All_Open_Requests", "All_Pending_Requests", "All_Completed_Requests",
            "All_Overdue_Requests", "My_Open_Requests", "My_Pending_Requests", "My_Completed_Requests", "My_Overdue_Requests", "Unassigned_Requests",
            "All_Requests_In_My_Group", "Open_Requests_In_My_Group", "TRASH");

    public static synchronized SDPAPIRequestUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIRequestUtil();
        }
        return instance;
    }

    /** The request's fields by their v2 names (WORKORDERID, REQUESTER, SUBJECT, DESCRIPTION, STATUS ...). */
    public LinkedHashMap getRequestDetails(String requestId) throws Exception {
        LinkedHashMap details = new LinkedHashMap();
        Long woId = Long.valueOf(requestId.trim());
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (woDO.isEmpty()) {
            return details;
        }
        Row wo = woDO.getFirstRow("WorkOrder");
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        details.put("WORKORDERID", woId);
        details.put("REQUESTER", wo.get("REQUESTERID") == null ? "" : sdUtil.getUserName((Long) wo.get("REQUESTERID")));
        details.put("REQUESTERID", wo.get("REQUESTERID"));
        details.put("SUBJECT", wo.get("TITLE"));
        details.put("DESCRIPTION", wo.get("DESCRIPTION"));
        details.put("CREATEDTIME", wo.get("CREATEDTIME"));
        details.put("DUEBYTIME", wo.get("DUEBYTIME"));
        DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (!statesDO.isEmpty()) {
            Row states = statesDO.getFirstRow("WorkOrderStates");
            details.put("TECHNICIAN", states.get("OWNERID") == null ? "" : sdUtil.getUserName((Long) states.get("OWNERID")));
            details.put("STATUSID", states.get("STATUSID"));
            details.put("PRIORITYID", states.get("PRIORITYID"));
        }
        return details;
    }

    /** The v2 answer with the request's assets (resources) added under Details.ASSETS. */
    public String getResourceInfoInJSON(String requestId, String responseJSON) throws Exception {
        JSONObject response = new JSONObject(responseJSON);
        JSONObject operation = response.optJSONObject("operation");
        JSONObject details = operation == null ? null : operation.optJSONObject("Details");
        if (details != null) {
            details.put("ASSETS", WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(Long.valueOf(requestId.trim())));
        }
        return response.toString();
    }

    public boolean searchRequestFiltersAccess(String viewName) {
        return viewName != null && REQUEST_FILTERS.contains(viewName);
    }

    /** A note on the request from the properties ("notestext", "ispublic"); its id. */
    public Long addNote(String requestId, Properties notesProp, Long userId) throws Exception {
        String text = notesProp.getProperty("notestext", "");
        String isPublic = notesProp.getProperty("ispublic", "false");
        return RequestNotesAPIUtil.getInstance().addNotes(Long.valueOf(requestId.trim()), text, userId, isPublic, "false");
    }
}
