// Stand-in for the outside workflow builder's field checks; its workflows are not modelled, so no workflow refers to a field and these only log.
package com.calvodex.workflow.util.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeReleaseWFUtil {

    private static Logger logger = Logger.getLogger(ChangeReleaseWFUtil.class.getName());

    private static ChangeReleaseWFUtil util = new ChangeReleaseWFUtil();

    public static ChangeReleaseWFUtil getInstance() {
        return util;
    }

    public void CheckAndHandleInactiveFieldForWF(String entityName, DataObject dataObject, String tableName, String pkColumnName, String displayColumnName) {
        logger.log(Level.FINE, "Field values of {0} ({1}) made inactive; no workflow refers to them", new Object[]{entityName, tableName});
    }

    public void CheckAndHandleDeletedFieldForWF(String tableName, Row row) {
        logger.log(Level.FINE, "Row of {0} deleted; no workflow refers to it: {1}", new Object[]{tableName, row});
    }
}
