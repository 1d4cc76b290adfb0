package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.util.Hashtable;
import java.util.Vector;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class SDArchiveRuleUtil {

    private static Logger logger = Logger.getLogger(SDArchiveRuleUtil.class.getName());


    private static SDArchiveRuleUtil instance = null;

    public static synchronized SDArchiveRuleUtil getInstance() {
        if (instance == null) {
            instance = new SDArchiveRuleUtil();
        }
        return instance;
    }

    // The rule's field (RULE_STRING) -> {table, column} of the live requests.
    private static String[] liveColumn(String rule) {
        if ("SENDER_EMAIL".equals(rule)) {
            return new String[]{"AaaContactInfo", "EMAILID"};
        } else if ("DESCRIPTION".equals(rule)) {
            return new String[]{"WorkOrderToDescription", "FULLDESCRIPTION"};
        } else if ("RESOURCEID".equals(rule)) {
            return new String[]{"WorkOrderToAsset", "ASSETID"};
        } else if ("QUEUEID".equals(rule)) {
            return new String[]{"WorkOrder_Queue", "QUEUEID"};
        } else if ("PRIORITYID".equals(rule) || "CATEGORYID".equals(rule) || "SUBCATEGORYID".equals(rule) || "ITEMID".equals(rule)
                || "LEVELID".equals(rule) || "OWNERID".equals(rule)) {
            return new String[]{"WorkOrderStates", rule};
        }
        return new String[]{"WorkOrder", rule};
    }

    // The same for archived requests: the names Arc_WorkOrder keeps instead of some ids, with the
    // definition table (and its key and name columns) that turns the rule's ids into those names.
    private static String[] archivedColumn(String rule) {
        if ("SENDER_EMAIL".equals(rule)) {
            return new String[]{"AaaContactInfo", "EMAILID"};
        } else if ("RESOURCEID".equals(rule)) {
            return new String[]{"Arc_WorkOrderToAsset", "ASSETID"};
        } else if ("PRIORITYID".equals(rule)) {
            return new String[]{"Arc_WorkOrder", "PRIORITYNAME", "PriorityDefinition", "PRIORITYID", "PRIORITYNAME"};
        } else if ("CATEGORYID".equals(rule)) {
            return new String[]{"Arc_WorkOrder", "CATEGORYNAME", "CategoryDefinition", "CATEGORYID", "CATEGORYNAME"};
        } else if ("SUBCATEGORYID".equals(rule)) {
            return new String[]{"Arc_WorkOrder", "SUBCATEGORYNAME", "SubCategoryDefinition", "SUBCATEGORYID", "NAME"};
        } else if ("ITEMID".equals(rule)) {
            return new String[]{"Arc_WorkOrder", "ITEMNAME", "ItemDefinition", "ITEMID", "NAME"};
        } else if ("LEVELID".equals(rule)) {
            return new String[]{"Arc_WorkOrder", "LEVELNAME", "LevelDefinition", "LEVELID", "LEVELNAME"};
        } else if ("QUEUEID".equals(rule)) {
            return new String[]{"Arc_WorkOrder", "QUEUENAME", "QueueDefinition", "QUEUEID", "QUEUENAME"};
        }
        return new String[]{"Arc_WorkOrder", rule};
    }

    private static boolean isTextRule(String rule) {
        return "SENDER_EMAIL".equals(rule) || "TITLE".equals(rule) || "DESCRIPTION".equals(rule)
                || "TO_EMAIL".equals(rule) || "CC_EMAIL".equals(rule);
    }

    // The condition of an archive exception rule: the field (RULE_STRING), how it matches
    // (CONDITION_STRING: IS, IS_NOT, CONTAIN, D_N_CONTAIN, BEGINS, ENDS) and the values (a comma
    // list: ids, or texts). The tables the condition reads are put in tablesToJoin for the caller
    // to join; archived requests (isArchiveDelete) are matched on the archive's tables. An exception
    // keeps the requests it matches out of the run, so the criteria select those it does not match.
    public Criteria getCriteria(String rule, String condition, String values, Hashtable tablesToJoin, Boolean isArchiveDelete) throws Exception {
        boolean archived = Boolean.TRUE.equals(isArchiveDelete);
        String[] target = archived ? archivedColumn(rule) : liveColumn(rule);
        String table = target[0];
        if (!archived && "WorkOrder_Fields".equals(table)) {
            table = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
        }
        tablesToJoin.put(table, table);
        Column column = Column.getColumn(table, target[1]);
        Vector data = new Vector();
        if (values != null) {
            for (String part : values.split(",")) {
                if (part.trim().length() > 0) {
                    data.add(part.trim());
                }
            }
        }
        String cond = condition == null ? "IS" : condition;
        if (isTextRule(rule) || target.length > 2) {
            if (target.length > 2) {
                data = idsToNames(data, target[2], target[3], target[4]);
            }
            int comparator = "IS".equals(cond) ? QueryConstants.EQUAL : "IS_NOT".equals(cond) ? QueryConstants.NOT_EQUAL
                    : "D_N_CONTAIN".equals(cond) ? QueryConstants.NOT_LIKE : QueryConstants.LIKE;
            return exclude(getStringCriteria(column, data, cond, comparator), column, cond);
        }
        ArrayList ids = new ArrayList();
        for (Object value : data) {
            if (String.valueOf(value).matches("-?\\d+")) {
                ids.add(Long.valueOf(String.valueOf(value)));
            }
        }
        boolean negate = "IS_NOT".equals(cond) || "D_N_CONTAIN".equals(cond);
        if (ids.isEmpty()) {
            return new Criteria(column, null, negate ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
        }
        Criteria criteria = new Criteria(column, ids.toArray(), negate ? QueryConstants.NOT_IN : QueryConstants.IN);
        if (negate) {
            // A request without the field does not have any of the values either.
            criteria = criteria.or(new Criteria(column, null, QueryConstants.EQUAL));
        }
        return exclude(criteria, column, cond);
    }

    // The requests a rule's condition does not match; one without the field matches no positive condition.
    private static Criteria exclude(Criteria matched, Column column, String cond) {
        if ("IS_NOT".equals(cond) || "D_N_CONTAIN".equals(cond)) {
            return matched.negate();
        }
        return matched.negate().or(new Criteria(column, null, QueryConstants.EQUAL));
    }

    private static Vector idsToNames(Vector ids, String table, String keyColumn, String nameColumn) throws Exception {
        Vector names = new Vector();
        for (Object id : ids) {
            String text = String.valueOf(id);
            if (!text.matches("\\d+")) {
                names.add(text);
                continue;
            }
            Row row = DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), Long.valueOf(text), QueryConstants.EQUAL)).getFirstRow(table);
            if (row != null && row.get(nameColumn) != null) {
                names.add(row.get(nameColumn));
            }
        }
        return names;
    }

    // The text condition on the column for each value: CONTAIN (*value*), BEGINS (value*), ENDS
    // (*value), D_N_CONTAIN (not *value*), IS, IS_NOT; case does not matter. A request matches
    // one of the values (OR), or for the negative conditions none of them (AND).
    public Criteria getStringCriteria(Column column, Vector values, String condition, int comparator) throws Exception {
        boolean negative = "D_N_CONTAIN".equals(condition) || "IS_NOT".equals(condition) || comparator == QueryConstants.NOT_LIKE
                || comparator == QueryConstants.NOT_EQUAL;
        Criteria result = null;
        for (Object valueObj : values) {
            String value = String.valueOf(valueObj).trim();
            if (value.length() == 0) {
                continue;
            }
            String escaped = value.replace("\\", "\\\\").replace("*", "\\*");
            Object pattern;
            int cmp;
            if ("CONTAIN".equals(condition) || "D_N_CONTAIN".equals(condition)) {
                pattern = "*" + escaped + "*";
                cmp = negative ? QueryConstants.NOT_LIKE : QueryConstants.LIKE;
            } else if ("BEGINS".equals(condition)) {
                pattern = escaped + "*";
                cmp = QueryConstants.LIKE;
            } else if ("ENDS".equals(condition)) {
                pattern = "*" + escaped;
                cmp = QueryConstants.LIKE;
            } else {
                pattern = value;
                cmp = negative ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
            }
            Criteria one = new Criteria(column, pattern, cmp, false);
            result = result == null ? one : (negative ? result.and(one) : result.or(one));
        }
        if (result == null) {
            result = new Criteria(column, null, negative ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL);
        }
        return result;
    }
}
