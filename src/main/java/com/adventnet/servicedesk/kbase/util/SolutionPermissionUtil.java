/*
 * Decides whether the signed-in user may forward a solution by checking only their ViewSolutions
 * role, and is reached through a lazily created shared instance.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

public class SolutionPermissionUtil {

    private static Logger logger = Logger.getLogger(SolutionPermissionUtil.class.getName());


    private static SolutionPermissionUtil instance = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SolutionPermissionUtil getInstance() {
        if (instance == null) {
            instance = new SolutionPermissionUtil();
        }
        return instance;
    }

    // The solution may be forwarded by the signed-in user when they may view solutions.
    public boolean isUserPermittedForSolutionForward(Long solutionId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
    }
}
