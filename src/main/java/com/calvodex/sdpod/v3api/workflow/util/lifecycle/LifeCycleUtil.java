package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helpers shared by life cycles of all modules.
 */
public class LifeCycleUtil {

    private static Logger logger = Logger.getLogger(LifeCycleUtil.class.getName());

    public static final String LIFECYCLE_TRANSIENT_OBJECT = "LIFECYCLE_TRANSIENT_OBJECT";

    /**
     * The life cycle state of the request, made when first asked for; null without a request.
     */
    public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest apiRequest) {
        if (apiRequest == null) {
            return null;
        }
        Object obj = apiRequest.getTransientValue(LIFECYCLE_TRANSIENT_OBJECT);
        if (!(obj instanceof LifeCycleTransientObject)) {
            obj = new LifeCycleTransientObject();
            apiRequest.setTransientValue(LIFECYCLE_TRANSIENT_OBJECT, obj);
        }
        return (LifeCycleTransientObject) obj;
    }

    /**
     * The node a life cycle starts from: the "Open" status.
     */
    public static JSONObject getStartNode() throws Exception {
        Long openStatus = HdServiceDeskUtil.getInstance().getStatusID("Open");
        return new JSONObject().put("entity_id", openStatus).put("name", "Open").put("is_start_node", true);
    }

    /**
     * The text of a key in the user's language, with its parameters; the key itself when it has
     * no text.
     */
    public static String getI18NedMessage(String key, Object[] params, Long userId) {
        if (key == null) {
            return null;
        }
        String text = key;
        try {
            SDResourceBundle bundle = userId != null ? new SDResourceBundle(userId) : new SDResourceBundle();
            text = bundle.getString(key);
        } catch (Exception e) {
            logger.log(Level.FINE, "No text for " + key, e);
        }
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
