package com.calvodex.servicedesk.setup.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service desk's part of merging two users into one: what the child user raised goes to the
 * parent, and what only the child had goes.
 */
public class UserMergeServicedeskUtil {

    private static Logger logger = Logger.getLogger(UserMergeServicedeskUtil.class.getName());

    private static UserMergeServicedeskUtil instance = null;

    // Tables and their user column whose rows move to the parent user.
    private static final String[][] MOVED = {{"WorkOrder", "REQUESTERID"}, {"WorkOrderStates", "REQUESTERID"}, {"Conversation", "REQUESTERID"}};

    // Tables whose rows of the merged-away user go with it.
    private static final String[][] ORPHANS = {{"ResourceOwner", "USERID"}, {"TechAvailabilityStatus", "TECHID"}};

    public static synchronized UserMergeServicedeskUtil getInstance() {
        if (instance == null) {
            instance = new UserMergeServicedeskUtil();
        }
        return instance;
    }

    /** The child's requests and conversations become the parent's. */
    public void handleSpecialCasesForUserMerge(Long parentId, Long childId, ArrayList<Long> childPortalIds) throws Exception {
        for (String[] moved : MOVED) {
            UpdateQuery query = new UpdateQueryImpl(moved[0]);
            query.setUpdateColumn(moved[1], parentId);
            query.setCriteria(new Criteria(Column.getColumn(moved[0], moved[1]), childId, QueryConstants.EQUAL));
            int count = DataAccess.update(query);
            logger.log(Level.INFO, "{0} {1} rows moved from user {2} to {3}", new Object[]{count, moved[0], childId, parentId});
        }
    }

    /** The columns the merge leaves as they are: the table's key columns. */
    public HashMap getExcludeColumns(String baseTable) throws Exception {
        HashMap exclude = new HashMap();
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(baseTable);
        if (table != null) {
            for (String column : table.getPrimaryKeyColumns()) {
                exclude.put(column, baseTable);
            }
        }
        return exclude;
    }

    /** The columns whose text the merge appends rather than replaces: long text, descriptions, comments, notes. */
    public HashMap getAppendColumns(String baseTable) throws Exception {
        HashMap append = new HashMap();
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(baseTable);
        if (table != null) {
            for (ColumnDefinition column : table.getColumnList()) {
                String name = column.getColumnName().toUpperCase();
                if (column.getSQLType() == Types.CLOB || column.getSQLType() == Types.LONGVARCHAR
                        || name.endsWith("DESCRIPTION") || name.endsWith("COMMENTS") || name.endsWith("NOTES")) {
                    append.put(column.getColumnName(), baseTable);
                }
            }
        }
        return append;
    }

    public void deleteOrphanEntriesForRequester(Long userId) throws Exception {
        for (String[] orphan : ORPHANS) {
            DataAccess.delete(new Criteria(Column.getColumn(orphan[0], orphan[1]), userId, QueryConstants.EQUAL));
        }
    }
}
