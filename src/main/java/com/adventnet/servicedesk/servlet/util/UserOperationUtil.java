/*
 * Gives one lazily created shared instance that asks ServiceDeskUtil whether a user is a
 * technician.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

public class UserOperationUtil {

    private static Logger logger = Logger.getLogger(UserOperationUtil.class.getName());


    private static UserOperationUtil instance = null;

    public static synchronized UserOperationUtil getInstance() {
        if (instance == null) {
            instance = new UserOperationUtil();
        }
        return instance;
    }

    /**
     * Returns isTechnicianCheck's answer unchanged and lets its exceptions propagate to the
     * caller.
     */
    public boolean isTechnician(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }
}
