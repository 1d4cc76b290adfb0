package com.calvodex.servicedesk.change;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Change notification helpers: role placeholders in the text ($<RoleName>) and the latest
 * decision of each approver.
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

    // Approver to the last thing decided (status id), from the change's approval history.
    public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception
    {
        LinkedHashMap decisions = new LinkedHashMap();
        Iterator history = CMApproval.getInstance().getCABRecommendationHistory(Long.valueOf(changeId)).iterator();
        while (history.hasNext()) {
            HashMap entry = (HashMap) history.next();
            decisions.put(entry.get("approver_id"), entry.get("status_id"));
        }
        return decisions;
    }
}
