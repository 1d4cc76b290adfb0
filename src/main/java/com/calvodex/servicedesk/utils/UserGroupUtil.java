package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Requester user groups (UserGroupDefinition: GROUPID, NAME, ACCOUNTID; members in
 * UserGroupMembers: GROUPID, USERID) and the rule criteria that define them.
 */
public class UserGroupUtil {

    private static Logger logger = Logger.getLogger(UserGroupUtil.class.getName());

    private static UserGroupUtil instance = null;

    public static synchronized UserGroupUtil getInstance() {
        if (instance == null) {
            instance = new UserGroupUtil();
        }
        return instance;
    }

    /** The ids of the user's groups. */
    public ArrayList<Long> getUserGroupsForUser(long userId) throws Exception {
        ArrayList<Long> groups = new ArrayList<Long>();
        Iterator it = DataAccess.get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)).getRows("UserGroupMembers");
        while (it.hasNext()) {
            groups.add(((Row) it.next()).getLong("GROUPID"));
        }
        return groups;
    }

    /** Group id to name of the groups of the accounts given (all groups of any account when none is given). */
    public HashMap<Long, Object> getSuperGroup(ArrayList<Long> accountIds) throws Exception {
        HashMap<Long, Object> groups = new HashMap<Long, Object>();
        Criteria criteria = accountIds == null || accountIds.isEmpty() ? null : new Criteria(Column.getColumn("UserGroupDefinition", "ACCOUNTID"), accountIds.toArray(), QueryConstants.IN);
        Iterator it = DataAccess.get("UserGroupDefinition", criteria).getRows("UserGroupDefinition");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            groups.put(row.getLong("GROUPID"), row.get("NAME"));
        }
        return groups;
    }

    /**
     * A rule line of a user group as a criteria ("Table.COLUMN" or a column of SDUser, its
     * condition: is, is not, contains, not contains, starts with, ends with, greater than, lesser
     * than), joined to the criteria given by the relation (AND / OR).
     */
    public Criteria getCriteria(String column, String condition, Criteria criteria, String relation, String value) {
        String table = column.contains(".") ? column.substring(0, column.indexOf('.')) : "SDUser";
        String columnName = column.contains(".") ? column.substring(column.indexOf('.') + 1) : column;
        int comparator;
        String cond = condition == null ? "is" : condition.trim().toLowerCase();
        switch (cond) {
            case "is not": comparator = QueryConstants.NOT_EQUAL; break;
            case "contains": comparator = QueryConstants.CONTAINS; break;
            case "starts with": comparator = QueryConstants.STARTS_WITH; break;
            case "ends with": comparator = QueryConstants.ENDS_WITH; break;
            case "greater than": comparator = QueryConstants.GREATER_THAN; break;
            case "lesser than": comparator = QueryConstants.LESS_THAN; break;
            default: comparator = QueryConstants.EQUAL;
        }
        Criteria line = "not contains".equals(cond) ? new Criteria(Column.getColumn(table, columnName), value, QueryConstants.CONTAINS, false).negate()
                : new Criteria(Column.getColumn(table, columnName), value, comparator, false);
        if (criteria == null) {
            return line;
        }
        return "OR".equalsIgnoreCase(relation) ? criteria.or(line) : criteria.and(line);
    }
}
