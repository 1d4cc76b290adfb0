/*
 * Serves the v2 API's request calls from the current data. It reads a request's fields into a map
 * keyed by v2 names, adds the request's assets to a v2 answer, checks whether a view name is one
 * the user may choose, and adds a note through RequestNotesAPIUtil. Request ids arrive as strings
 * and are trimmed and parsed to Long, so a non-numeric id ends in NumberFormatException.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The older (v2) API's request operations that integrations still use.
 */
public class SDPAPIRequestUtil {

    private static Logger logger = Logger.getLogger(SDPAPIRequestUtil.class.getName());

    private static SDPAPIRequestUtil instance = null;

    /**
     * Lazily creates the one shared instance; synchronized so concurrent first calls create only
     * one.
     */
    public static synchronized SDPAPIRequestUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIRequestUtil();
        }
        return instance;
    }

    /** The request's fields by their v2 names (WORKORDERID, REQUESTER, SUBJECT, DESCRIPTION, STATUS ...). */
    public LinkedHashMap getRequestDetails(String requestId) throws Exception {
        // A LinkedHashMap keeps the fields in the order put below; an unknown request gives it
        // back empty.
        LinkedHashMap details = new LinkedHashMap();
        Long woId = Long.valueOf(requestId.trim());
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (woDO.isEmpty()) {
            return details;
        }
        Row wo = woDO.getFirstRow("WorkOrder");
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        details.put("WORKORDERID", woId);
        // A request without a requester gets an empty name, while REQUESTERID then holds null.
        details.put("REQUESTER", wo.get("REQUESTERID") == null ? "" : sdUtil.getUserName((Long) wo.get("REQUESTERID")));
        details.put("REQUESTERID", wo.get("REQUESTERID"));
        details.put("SUBJECT", wo.get("TITLE"));
        details.put("DESCRIPTION", wo.get("DESCRIPTION"));
        details.put("CREATEDTIME", wo.get("CREATEDTIME"));
        details.put("DUEBYTIME", wo.get("DUEBYTIME"));
        DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL));
        // Without a states row, TECHNICIAN, STATUSID and PRIORITYID are left out rather than set
        // empty.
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
        // An answer without operation.Details comes back unchanged apart from being re-serialised.
        if (details != null) {
            details.put("ASSETS", WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(Long.valueOf(requestId.trim())));
        }
        return response.toString();
    }

    // A request view the user may pick as their default: a default view the code gives them, or a request filter
    // (by its internal name) they may see.
    public boolean searchRequestFiltersAccess(String viewName) throws Exception {
        // The user's type decides which set of default views is checked.
        boolean isRequester = "Requester".equals(ServiceDeskUtil.getInstance().getUserType());
        // A null name is refused; otherwise a default view name matches directly, and a filter
        // matches when the id found for its name is a key of the request filter map.
        return viewName != null && (WorkOrderUtil.getInstance().getDefaultViews(null, isRequester).containsKey(viewName)
                || CustomFilterUtil.getInstance().getFilterAsMap("request").containsKey(CustomFilterUtil.getInstance().getFilterIDFromName("request", viewName)));
    }

    /** A note on the request from the properties ("notestext", "ispublic"); its id. */
    public Long addNote(String requestId, Properties notesProp, Long userId) throws Exception {
        // Missing properties default to an empty note text and a non-public note.
        String text = notesProp.getProperty("notestext", "");
        String isPublic = notesProp.getProperty("ispublic", "false");
        return RequestNotesAPIUtil.getInstance().addNotes(Long.valueOf(requestId.trim()), text, userId, isPublic, "false");
    }
}
