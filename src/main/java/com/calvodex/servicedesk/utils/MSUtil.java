package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft 365 integration helpers: approval mails as actionable (adaptive card) messages and
 * the key that throttles calls from the Microsoft services.
 */
public class MSUtil {

    private static Logger logger = Logger.getLogger(MSUtil.class.getName());

    private static MSUtil instance = null;

    public static synchronized MSUtil getInstance() {
        if (instance == null) {
            instance = new MSUtil();
        }
        return instance;
    }

    /**
     * The mail content as an adaptive card (JSON text) with Approve and Reject actions on the
     * approval of entityInfo ("module", "module_id", "level_number" (the level's id),
     * "approval_id"): its v3 approve and reject operations, for the service given.
     */
    public String getAdaptiveCardJSONStr(String content, Long userId, Object originator, String service, JSONObject entityInfo) throws Exception {
        JSONObject card = new JSONObject();
        card.put("type", "AdaptiveCard");
        card.put("version", "1.0");
        card.put("body", new JSONArray().put(new JSONObject().put("type", "TextBlock").put("text", org.jsoup.Jsoup.parse(content == null ? "" : content).text()).put("wrap", true)));
        JSONArray actions = new JSONArray();
        if (entityInfo != null) {
            String url = ServiceDeskUtil.getInstance().getScheme() + "://" + com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getSDWebUrl()
                    + "/api/v3/" + entityInfo.optString("module") + "s/" + entityInfo.opt("module_id") + "/approval_levels/" + entityInfo.opt("level_number") + "/approvals/" + entityInfo.opt("approval_id") + "/";
            for (String action : new String[]{"Approve", "Reject"}) {
                actions.put(new JSONObject().put("type", "Action.Http").put("title", action).put("method", "PUT").put("url", url + action.toLowerCase())
                        .put("body", new JSONObject().put("action", action.toLowerCase()).put("user", userId).toString()));
            }
        }
        card.put("actions", actions);
        card.put("originator", originator == null ? service : originator.toString());
        return "<script type=\"application/adaptivecard+json\">" + card + "</script>" + (content == null ? "" : content);
    }

    /** The throttle key of a call from the service: the service and the calling address. */
    public String getDynamicThrottleKey(String service, HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        String address = forwarded != null && !forwarded.isEmpty() ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
        return service + ":" + address;
    }
}
