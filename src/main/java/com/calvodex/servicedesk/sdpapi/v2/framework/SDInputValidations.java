/*
 * Checks whether a name is already taken by another record of an entity, using a fixed table of
 * entity, table, name column and id column. Only TaskTemplate has an entry.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

public class SDInputValidations {

    private static Logger logger = Logger.getLogger(SDInputValidations.class.getName());

    private static SDInputValidations instance = null;

    // Entity to its table, name column and id column.
    private static final String[][] UNIQUE_NAMES = {{"TaskTemplate", "TaskTemplateDetails", "TEMPLATENAME", "TEMPLATEID"}};

    public static synchronized SDInputValidations getInstance() {
        if (instance == null) {
            instance = new SDInputValidations();
        }
        return instance;
    }

    /** Whether another record of the entity (not the one given) already has the name, case ignored. */
    public boolean checkUniqueValueExists(String entity, Object value, Object excludeId) throws Exception {
        for (String[] unique : UNIQUE_NAMES) {
            // Only the first row whose entity matches is used, because the method returns inside
            // the loop.
            if (unique[0].equals(entity)) {
                Criteria criteria = new Criteria(Column.getColumn(unique[1], unique[2]), value, QueryConstants.EQUAL, false);
                if (excludeId != null) {
                    // excludeId may be any object whose text is a whole number, such as "12" or
                    // 12L; any other text makes Long.valueOf throw NumberFormatException.
                    criteria = criteria.and(new Criteria(Column.getColumn(unique[1], unique[3]), Long.valueOf(excludeId.toString()), QueryConstants.NOT_EQUAL));
                }
                DataObject dobj = DataAccess.get(unique[1], criteria);
                return !dobj.isEmpty();
            }
        }
        // An entity with no row in the table is refused with an exception rather than reported as
        // unique.
        throw new IllegalArgumentException("No unique name check for " + entity);
    }
}
