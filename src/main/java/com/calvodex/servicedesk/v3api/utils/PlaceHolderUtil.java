package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Resolves the "$(name)" placeholders criteria and defaults may hold, e.g. "$(closed_status)"
 * or "$(current_user)", to their values for a field. A name maps to the resolver method
 * get&lt;Name&gt; (closed_status to getClosedStatus) of this class or a subclass.
 */
public class PlaceHolderUtil {

    private static Logger logger = Logger.getLogger(PlaceHolderUtil.class.getName());

    private static PlaceHolderUtil placeHolderUtil = null;

    public static synchronized PlaceHolderUtil getInstance() {
        if (placeHolderUtil == null) {
            placeHolderUtil = new PlaceHolderUtilExt();
        }
        return placeHolderUtil;
    }

    public static boolean isPlaceHolder(Object value) {
        return value instanceof String && ((String) value).startsWith("$(") && ((String) value).endsWith(")");
    }

    /**
     * The value of the placeholder for the field; null when the placeholder is unknown or cannot
     * be resolved.
     */
    public Object getPlaceHolderReplaceValue(String placeHolder, Field field, EntityOperation operation) {
        String name = placeHolder.trim();
        if (isPlaceHolder(name)) {
            name = name.substring(2, name.length() - 1);
        }
        // the names the request widgets' drill-downs give (WidgetConvenienceOpUtil) for the statuses and the OLA timer
        name = name.equals("is_pending") ? "pending_statuses" : name.equals("is_completed") ? "completed_statuses" : name.equals("OLA_TIMER") ? "OLA_timer" : name;
        try {
            switch (name) {
                case "current_user":
                case "logged_in_user":
                    return EntityBeanUtil.getTempObject(field.getRefEntity(), SDPAPIUtil.getCurrentUser());
                case "today":
                case "now":
                case "current_time":
                    return System.currentTimeMillis();
                default:
                    StringBuilder methodName = new StringBuilder("get");
                    for (String part : name.split("_")) {
                        if (!part.isEmpty()) {
                            methodName.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
                        }
                    }
                    Method method = getClass().getMethod(methodName.toString(), Field.class);
                    return method.invoke(this, field);
            }
        } catch (NoSuchMethodException e) {
            logger.log(Level.INFO, "Unknown placeholder {0}", placeHolder);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot resolve placeholder " + placeHolder, e);
        }
        return null;
    }

    /**
     * The status "Open" as a reference of the field's entity.
     */
    public Object getOpenStatus(Field field) {
        try {
            return EntityBeanUtil.getTempObject(field.getRefEntity(), HdServiceDeskUtil.getInstance().getStatusID("Open"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the Open status", e);
            return null;
        }
    }

    /**
     * The completed statuses ("Resolved", "Closed") as references of the field's entity.
     */
    public Object getCompletedStatuses(Field field) {
        JSONArray statuses = new JSONArray();
        try {
            for (String statusName : new String[]{"Resolved", "Closed"}) {
                Long statusId = HdServiceDeskUtil.getInstance().getStatusID(statusName);
                if (statusId != null) {
                    statuses.put(EntityBeanUtil.getTempObject(field.getRefEntity(), statusId));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the completed statuses", e);
        }
        return statuses;
    }
}
