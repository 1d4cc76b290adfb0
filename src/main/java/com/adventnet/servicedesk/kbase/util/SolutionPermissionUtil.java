package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

public class SolutionPermissionUtil {

    private static Logger logger = Logger.getLogger(SolutionPermissionUtil.class.getName());


    private static SolutionPermissionUtil instance = null;

    public static synchronized SolutionPermissionUtil getInstance() {
        if (instance == null) {
            instance = new SolutionPermissionUtil();
        }
        return instance;
    }

    // A solution may be forwarded by a user who may view solutions.
    public boolean isUserPermittedForSolutionForward(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", userId);
    }
}
