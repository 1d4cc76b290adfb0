package com.calvodex.servicedesk.change;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Change notification helpers: role placeholders in the text ($<RoleName>) and the latest
 * decision at each stage.
 */
public class CCIUtil
{
    private static Logger logger = Logger.getLogger(CCIUtil.class.getName());
    private static CCIUtil instance = null;

    private CCIUtil()
    {
    }

    public static synchronized CCIUtil getInstance()
    {
        if (instance == null) {
            instance = new CCIUtil();
        }
        return instance;
    }

    private String replaceRoles(String text, Long changeId, boolean firstUserOnly) throws Exception
    {
        if (text == null) {
            return null;
        }
        HashMap<Long, ArrayList> roles = CMQueryUtil.getInstance().getGivenChangeRoles(changeId);
        for (Map.Entry<Long, String> role : ChangeAdminUtil.getInstance().getRoleIdVsInternalName().entrySet()) {
            String placeholder = "$" + role.getValue();
            if (!text.contains(placeholder)) {
                continue;
            }
            ArrayList users = roles.get(role.getKey());
            StringBuilder names = new StringBuilder();
            if (users != null) {
                for (Object userId : users) {
                    if (names.length() > 0) {
                        if (firstUserOnly) {
                            break;
                        }
                        names.append(", ");
                    }
                    names.append(ServiceDeskUtil.getInstance().getUserName((Long) userId));
                }
            }
            text = text.replace(placeholder, names.toString());
        }
        return text;
    }

    // Each role placeholder replaced with the names of the users holding the role on the change.
    public String replaceRolesVariables(String text, Long changeId) throws Exception
    {
        return replaceRoles(text, changeId, false);
    }

    // Each role placeholder replaced with the first user holding the role.
    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception
    {
        return replaceRoles(text, changeId, true);
    }

    // Stage id to the last thing decided there, from the change's approval history:
    // {latestDecision (status id), visited (whether the change has been in the stage), comments}.
    public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception
    {
        LinkedHashMap decisions = new LinkedHashMap();
        Iterator history = CMApproval.getInstance().getCABRecommendationHistory(Long.valueOf(changeId)).iterator();
        while (history.hasNext()) {
            HashMap entry = (HashMap) history.next();
            Object stageId = entry.get("stage_id");
            if (stageId == null) {
                continue;
            }
            HashMap<String, String> decision = new HashMap<String, String>();
            decision.put("latestDecision", entry.get("status_id") == null ? null : String.valueOf(entry.get("status_id")));
            decision.put("visited", String.valueOf(ChangeApprovalValidator.getInstance().isStageVisited(Long.valueOf(changeId), new JSONArray().put(stageId))));
            decision.put("comments", entry.get("comments") == null ? null : String.valueOf(entry.get("comments")));
            decisions.put(stageId, decision);
        }
        return decisions;
    }
}
