/*
 * Keeps template-to-group mappings in step with group names and builds the select query for the
 * groups a request can be assigned to. TemplateToGroupMapping refers to groups by QUEUENAME, so
 * renameTemplateToGroupMapping pushes a rename into it by comparing each QueueDefinition row's
 * original and current name. getGroupsListToRequestQuery only builds the query; running it is left
 * to the caller.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.QueueDefForm;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Templates restricted to groups (TemplateToGroupMapping keeps the group by name).
 */
public class TemplateToGroupUtil {

    private static Logger logger = Logger.getLogger(TemplateToGroupUtil.class.getName());

    private static TemplateToGroupUtil instance = null;

    public static synchronized TemplateToGroupUtil getInstance() {
        if (instance == null) {
            instance = new TemplateToGroupUtil();
        }
        return instance;
    }

    /** A renamed group (its QueueDefinition row in the data object) keeps its templates under the new name. */
    public void renameTemplateToGroupMapping(QueueDefForm form, DataObject groupDO) throws Exception {
        // A data object without group rows carries no rename.
        if (groupDO == null || !groupDO.containsTable("QueueDefinition")) {
            return;
        }
        Iterator it = groupDO.getRows("QueueDefinition");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // The original value is the name the row was loaded with. Only rows whose name
            // actually changed, with both names non-null, trigger an update, so an unchanged save
            // touches no mappings.
            Object oldName = row.getOriginalValue("QUEUENAME");
            Object newName = row.get("QUEUENAME");
            if (oldName != null && newName != null && !oldName.equals(newName)) {
                UpdateQuery query = new UpdateQueryImpl("TemplateToGroupMapping");
                query.setUpdateColumn("QUEUENAME", newName);
                query.setCriteria(new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), oldName, QueryConstants.EQUAL));
                // One bulk update moves every mapping with the old name; the logged count is zero
                // when the group had no templates.
                int count = DataAccess.update(query);
                logger.log(Level.INFO, "{0} template mappings moved from group {1} to {2}", new Object[]{count, oldName, newName});
            }
        }
    }

    /** The groups a request may be assigned to, by name; deleted groups only when asked. */
    public SelectQueryImpl getGroupsListToRequestQuery(Criteria criteria, Boolean includeInactive) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria all = criteria;
        if (!Boolean.TRUE.equals(includeInactive)) {
            // A group counts as active when ISDELETED is anything but true, including null, hence
            // the OR with the null check.
            Criteria active = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                    .or(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
            // The caller's criteria, if any, is ANDed with the active filter; with includeInactive
            // true and no criteria, the query has no filter at all.
            all = all == null ? active : all.and(active);
        }
        query.setCriteria(all);
        // Groups come back sorted by name in ascending order.
        query.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        return query;
    }
}
