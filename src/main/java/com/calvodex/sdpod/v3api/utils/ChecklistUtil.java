package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checklists of requests: the checklists given (or those of the template) copied onto a request.
 */
public class ChecklistUtil {

    private static Logger logger = Logger.getLogger(ChecklistUtil.class.getName());

    /**
     * Adds each checklist given to the request, under /requests/{id}/checklists; with no list, the
     * template's checklists are read from the template's own checklist entity when there is one.
     */
    public static void copyChecklistGroupDetails(Long woId, Long templateId, JSONArray checklists, boolean skipAuthorization) throws Exception {
        JSONArray toCopy = checklists;
        if (toCopy == null && templateId != null && Entity.getByName("request_template_checklist") != null) {
            JSONObject listInfo = new JSONObject().put("row_count", 100);
            toCopy = SDPAPIUtil.getJSONArrayForEntity("request_template_checklist", listInfo, "/request_templates/" + templateId + "/checklists", true, true);
        }
        if (toCopy == null || toCopy.length() == 0) {
            return;
        }
        if (Entity.getByName("request_checklist") == null) {
            throw new SDPAPIException(4007);
        }
        for (int i = 0; i < toCopy.length(); i++) {
            JSONObject checklist = new JSONObject(toCopy.getJSONObject(i).toString());
            checklist.remove("id");
            APIRequest add = SDPAPIUtil.invokeAddAPI("request_checklist", "/requests/" + woId + "/checklists", checklist, null, true, skipAuthorization, false, false, null, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(add)) {
                throw new SDPAPIException(4001, "checklists");
            }
        }
    }
}
