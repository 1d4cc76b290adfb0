package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Microsoft calendar integration (technicians' leave as calendar events): calls go to the
 * calendar connector service at the URL of the CALENDAR_SERVICE_URL setting (category
 * MSCalendar); with none set up, nothing is called.
 */
public class CalendarIntegrationUtil
{
    private static Logger logger = Logger.getLogger(CalendarIntegrationUtil.class.getName());
    private static CalendarIntegrationUtil instance = null;

    private CalendarIntegrationUtil()
    {
    }

    public static synchronized CalendarIntegrationUtil getInstance()
    {
        if (instance == null) {
            instance = new CalendarIntegrationUtil();
        }
        return instance;
    }

    private String post(String path, JSONObject body) throws Exception
    {
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("CALENDAR_SERVICE_URL", "MSCalendar");
        if (url == null || "".equals(url.trim())) {
            logger.log(Level.WARNING, "The Microsoft calendar service URL is not configured. Not calling the calendar service.");
            return null;
        }
        url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return CommonUtil.getInstance().getResponseObjectFromURL(url + path, "POST", body.toString());
    }

    // Calendar calls of one portal are throttled together.
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request)
    {
        return "MSCalendar_" + MDHThreadLocal.getHelpdesk();
    }

    // Subscribes to or unsubscribes from calendar change notifications; true when done.
    public Boolean subscriptionAction(String action) throws Exception
    {
        String response = post("/subscriptions", new JSONObject().put("action", action));
        return response != null && new JSONObject(response).optBoolean("success", false);
    }

    // Reads the calendar events the change notification points at.
    public void readEvents(JSONObject notification) throws Exception
    {
        String response = post("/events/read", notification == null ? new JSONObject() : notification);
        logger.log(Level.FINE, "Calendar events read : {0}", response);
    }

    // Creates, updates or deletes the calendar event of a leave.
    public void calendarInegration(String action, long leaveId) throws Exception
    {
        post("/events", new JSONObject().put("action", action).put("leave_id", leaveId));
    }

    // Adds or removes a technician's calendar from the integration.
    public void userHandle(String action, long userId, String emailId) throws Exception
    {
        post("/users", new JSONObject().put("action", action).put("user_id", userId).put("email_id", emailId));
    }
}
