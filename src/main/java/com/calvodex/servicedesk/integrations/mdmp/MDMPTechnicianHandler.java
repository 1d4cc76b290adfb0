package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps technicians in step with the integrated mobile device manager: technicians added or
 * changed here are added or changed there.
 */
public class MDMPTechnicianHandler
{
    private static Logger logger = Logger.getLogger(MDMPTechnicianHandler.class.getName());
    private static MDMPTechnicianHandler instance = null;

    private MDMPTechnicianHandler()
    {
    }

    public static synchronized MDMPTechnicianHandler getInstance()
    {
        if (instance == null) {
            instance = new MDMPTechnicianHandler();
        }
        return instance;
    }

    // The integration details for the account: whether it is set up and where it runs.
    public JSONObject setMDMPIntegrationDetails(Long accountId) throws Exception
    {
        JSONObject details = new JSONObject();
        String url = com.calvodex.sdpod.v3api.integrations.IntegrationUtil.getInstance().getMEAppURL(MDMSDPUtil.APP_NAME);
        details.put("is_integrated", url != null && !"".equals(url));
        details.put("account_id", accountId);
        if (url != null) {
            details.put("server_url", url);
        }
        return details;
    }

    private JSONObject getUserInput(DataObject userDO, JSONObject inputJSON) throws Exception
    {
        JSONObject user = new JSONObject(inputJSON == null ? "{}" : inputJSON.toString());
        if (userDO != null && userDO.containsTable("AaaUser")) {
            Row userRow = userDO.getFirstRow("AaaUser");
            user.put("user_name", userRow.get("FIRST_NAME"));
            user.put("user_id", userRow.get("USER_ID"));
        }
        return user;
    }

    // Adds the technician on the device manager; its answer as text.
    public String addUserDetails(DataObject userDO, JSONObject inputJSON) throws Exception
    {
        return MDMSDPUtil.getInstance().requestMDM("admin/users", getUserInput(userDO, inputJSON), MDMSDPUtil.POST_API).toString();
    }

    public String updateUserDetails(String oldDomainName, DataObject userDO, JSONObject inputJSON) throws Exception
    {
        JSONObject user = getUserInput(userDO, inputJSON);
        user.put("old_domain_name", oldDomainName);
        return MDMSDPUtil.getInstance().requestMDM("admin/users/update", user, MDMSDPUtil.POST_API).toString();
    }
}
