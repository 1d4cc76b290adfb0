package com.adventnet.servicedesk.helpdesk.robo.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import java.util.logging.Logger;

public class RoboUtil {

    private static Logger logger = Logger.getLogger(RoboUtil.class.getName());


    private static RoboUtil instance = null;

    public static synchronized RoboUtil getInstance() {
        if (instance == null) {
            instance = new RoboUtil();
        }
        return instance;
    }

    // A template with a robo task (RoboTaskList row of the template).
    public boolean isRoboTemplate(Long templateId) throws Exception {
        return !DataAccess.get("RoboTaskList", new Criteria(Column.getColumn("RoboTaskList", "ROBOTASKID"), templateId, QueryConstants.EQUAL)).isEmpty();
    }

    // Without the robo licence the template's robo task is removed.
    public void disableRoboTask(String templateId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("RoboTaskList", "ROBOTASKID"), Long.valueOf(templateId), QueryConstants.EQUAL));
    }
}
