/*
 * Checks that a site, group and technician fit together, using the group's QueueDefinition row and
 * the Queue_Technician mapping rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

/**
 * Checks that a site, group and technician go together: the group is of the site, and the
 * technician is of the group.
 */
public class SGTValidator {

    private static Logger logger = Logger.getLogger(SGTValidator.class.getName());

    public static boolean validateSGT(Long siteId, Long groupId, Long technicianId) throws Exception {
        // With no group nothing is checked and the result is true, even when a site or technician
        // is given.
        if (groupId != null) {
            DataObject group = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL));
            if (!group.containsTable("QueueDefinition")) {
                return false;
            }
            Object groupSite = group.getFirstValue("QueueDefinition", "SITEID");
            // A site mismatch fails only when both ids are known, so a group stored with no site
            // passes for any site.
            if (siteId != null && groupSite != null && !groupSite.equals(siteId)) {
                return false;
            }
            if (technicianId != null) {
                // The technician must have a mapping row for this very group; membership in other
                // groups does not count.
                Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL));
                if (!DataAccess.get("Queue_Technician", crit).containsTable("Queue_Technician")) {
                    return false;
                }
            }
        }
        return true;
    }
}
