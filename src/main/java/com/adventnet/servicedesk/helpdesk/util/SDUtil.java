/*
 * Looks up display names and id maps for the helpdesk definition tables (impact, urgency, request
 * type, service, stage, risk, status, category and others) and builds the holiday calendars used
 * when due times are counted. The methods that return maps go through two private wrappers over
 * WorkOrderUtil's definition helpers. The single-name lookups go through value and name, which
 * read the first row matching an id and fall back to a default the caller gives. Most methods are
 * static, and a lazily created singleton serves the instance methods that search a map by its
 * values. SDUtil itself keeps no cache, so each call reads the data store again.
 */
package com.adventnet.servicedesk.helpdesk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.Logger;

public class SDUtil {

    private static Logger logger = Logger.getLogger(SDUtil.class.getName());

    public static final String emailBusinessRuleStr = "BusinessRule_E-Mail";
    public static final String smsBusinessRuleStr = "BusinessRule_SMS";

    private static SDUtil instance = null;

    /**
     * Synchronized so that two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized SDUtil getInstance() {
        if (instance == null) {
            instance = new SDUtil();
        }
        return instance;
    }

    /**
     * Builds the single-column equality criteria that value uses to find a row by its id.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // The definition rows as id to name; the deleted ones only when asked.
    private static Hashtable definition(String table, String idColumn, String nameColumn, boolean withDeleted) throws Exception {
        return WorkOrderUtil.getInstance().definition(table, idColumn, nameColumn, null, withDeleted);
    }

    // The definition holding the selected id even when it is deleted.
    private static Hashtable definitionWith(String table, String idColumn, String nameColumn, Long selectedId) throws Exception {
        // Wrapping the result in a new Hashtable copies its mappings, so a caller that changes the
        // returned table does not change the map WorkOrderUtil returned.
        return new Hashtable(WorkOrderUtil.getInstance().definitionWith(table, idColumn, nameColumn, selectedId));
    }

    /**
     * A null id returns null without querying. Otherwise the first row matching the id is used, so
     * if ids were duplicated only one row would count. The result is null when no row matches or
     * when the column is null.
     */
    private static Object value(String table, String idColumn, Object id, String column) throws Exception {
        if (id == null) {
            return null;
        }
        Row row = DataAccess.get(table, eq(table, idColumn, id)).getFirstRow(table);
        return row == null ? null : row.get(column);
    }

    /**
     * Falls back to the default in three cases: a null id, no matching row, or a null name column.
     * For example, getPriorityName(null, "-") returns "-" without reading the store.
     */
    private static String name(String table, String idColumn, Long id, String nameColumn, String defaultValue) throws Exception {
        Object name = value(table, idColumn, id, nameColumn);
        return name == null ? defaultValue : name.toString();
    }

    public static Hashtable impactDefinition() throws Exception {
        return definition("ImpactDefinition", "IMPACTID", "NAME", false);
    }

    public static Hashtable impactDefinition(Long selectedId) throws Exception {
        return definitionWith("ImpactDefinition", "IMPACTID", "NAME", selectedId);
    }

    public static Hashtable impactDefinition(Long selectedId, boolean withDeleted) throws Exception {
        // When withDeleted is true the selected id plays no part, because every row is returned,
        // deleted ones included. When it is false, only the selected id is kept even if that row
        // is deleted.
        return withDeleted ? definition("ImpactDefinition", "IMPACTID", "NAME", true) : impactDefinition(selectedId);
    }

    public static Hashtable urgencyDefinition() throws Exception {
        return definition("UrgencyDefinition", "URGENCYID", "NAME", false);
    }

    public static Hashtable urgencyDefinition(Long selectedId) throws Exception {
        return definitionWith("UrgencyDefinition", "URGENCYID", "NAME", selectedId);
    }

    public static Hashtable urgencyDefinition(Long selectedId, boolean withDeleted) throws Exception {
        return withDeleted ? definition("UrgencyDefinition", "URGENCYID", "NAME", true) : urgencyDefinition(selectedId);
    }

    public static HashMap requestTypeDefinition() throws Exception {
        // Copied into a HashMap, so this overload returns a different map type from the other
        // definition methods.
        return new HashMap(definition("RequestTypeDefinition", "REQUESTTYPEID", "NAME", false));
    }

    public static Hashtable requestTypeDefinition(Long selectedId) throws Exception {
        return definitionWith("RequestTypeDefinition", "REQUESTTYPEID", "NAME", selectedId);
    }

    public static Hashtable requestTypeDefinition(Long selectedId, Boolean withDeleted) throws Exception {
        // Takes a Boolean object, and a null withDeleted counts as false.
        return Boolean.TRUE.equals(withDeleted) ? definition("RequestTypeDefinition", "REQUESTTYPEID", "NAME", true) : requestTypeDefinition(selectedId);
    }

    public static Hashtable serviceDefinition() throws Exception {
        return definition("ServiceDefinition", "SERVICEID", "NAME", false);
    }

    public static Hashtable serviceDefinition(Long selectedId) throws Exception {
        return definitionWith("ServiceDefinition", "SERVICEID", "NAME", selectedId);
    }

    public static Hashtable serviceDefinition(Long selectedId, boolean withDeleted) throws Exception {
        return withDeleted ? definition("ServiceDefinition", "SERVICEID", "NAME", true) : serviceDefinition(selectedId);
    }

    public static Hashtable stageDefinition() throws Exception {
        return definition("StageDefinition", "STAGEID", "NAME", false);
    }

    public static Hashtable stageDefinition(Long selectedId) throws Exception {
        return definitionWith("StageDefinition", "STAGEID", "NAME", selectedId);
    }

    public static Hashtable stageDefinition(Long selectedId, boolean withDeleted) throws Exception {
        return withDeleted ? definition("StageDefinition", "STAGEID", "NAME", true) : stageDefinition(selectedId);
    }

    public static Hashtable riskDefinition(Long selectedId, boolean withDeleted) throws Exception {
        // Risk has only this combined form, which chooses between the two wrappers the same way
        // the other three-argument overloads do.
        return withDeleted ? definition("RiskDefinition", "RISKID", "NAME", true) : definitionWith("RiskDefinition", "RISKID", "NAME", selectedId);
    }

    public Map getAllStatusName() throws Exception {
        // Keyed by status id, with the STATUSNAME column as the value.
        return definition("StatusDefinition", "STATUSID", "STATUSNAME", false);
    }

    public Map getImpactMap() throws Exception {
        return impactDefinition();
    }

    // Statuses by name, with their ids.
    public static Hashtable getStatusNameIdMap() throws Exception {
        Hashtable byName = new Hashtable();
        // Swaps keys and values. If two statuses share a name, only one id survives, and which one
        // depends on the iteration order of the map.
        for (Object entry : definition("StatusDefinition", "STATUSID", "STATUSNAME", false).entrySet()) {
            byName.put(((Map.Entry) entry).getValue(), ((Map.Entry) entry).getKey());
        }
        return byName;
    }

    // The key whose value is the name (ignoring case), null when none.
    public Object getKeyForValue(Map map, String value) {
        if (map == null || value == null) {
            return null;
        }
        for (Object entry : map.entrySet()) {
            // The text of each value is compared without regard to case, so values that are not
            // strings match by their string form. The first match in iteration order wins.
            if (value.equalsIgnoreCase(String.valueOf(((Map.Entry) entry).getValue()))) {
                return ((Map.Entry) entry).getKey();
            }
        }
        return null;
    }

    public Long getKeyForValueFromMap(Map map, String value) {
        Object key = getKeyForValue(map, value);
        // The key is parsed from its text, so a key that is not numeric throws
        // NumberFormatException instead of returning null.
        return key == null ? null : Long.valueOf(key.toString());
    }

    public static String getCategoryName(Long id, String defaultValue) throws Exception {
        return name("CategoryDefinition", "CATEGORYID", id, "CATEGORYNAME", defaultValue);
    }

    public static String getSubCategoryName(Long id, String defaultValue) throws Exception {
        return name("SubCategoryDefinition", "SUBCATEGORYID", id, "NAME", defaultValue);
    }

    public static String getItemName(Long id, String defaultValue) throws Exception {
        return name("ItemDefinition", "ITEMID", id, "NAME", defaultValue);
    }

    public static String getImpactName(Long id, String defaultValue) throws Exception {
        return name("ImpactDefinition", "IMPACTID", id, "NAME", defaultValue);
    }

    public static String getUrgencyName(Long id, String defaultValue) throws Exception {
        return name("UrgencyDefinition", "URGENCYID", id, "NAME", defaultValue);
    }

    public static String getPriorityName(Long id, String defaultValue) throws Exception {
        return name("PriorityDefinition", "PRIORITYID", id, "PRIORITYNAME", defaultValue);
    }

    public static String getLevelName(Long id, String defaultValue) throws Exception {
        return name("LevelDefinition", "LEVELID", id, "LEVELNAME", defaultValue);
    }

    public static String getModeName(Long id, String defaultValue) throws Exception {
        return name("ModeDefinition", "MODEID", id, "MODENAME", defaultValue);
    }

    public static String getRequestTypeName(Long id, String defaultValue) throws Exception {
        return name("RequestTypeDefinition", "REQUESTTYPEID", id, "NAME", defaultValue);
    }

    public static String getStatusName(Long id, String defaultValue) throws Exception {
        return name("StatusDefinition", "STATUSID", id, "STATUSNAME", defaultValue);
    }

    public static String getStatusInternalName(Long id, String defaultValue) throws Exception {
        return name("StatusDefinition", "STATUSID", id, "INTERNALNAME", defaultValue);
    }

    public static String getSiteName(Long id, String defaultValue) throws Exception {
        // A null id returns the default without calling ServiceDeskUtil. A null name from
        // ServiceDeskUtil also gives the default.
        String name = id == null ? null : ServiceDeskUtil.getInstance().getSiteName(id);
        return name == null ? defaultValue : name;
    }

    public static String getUserName(Long id, String defaultValue) throws Exception {
        String name = id == null ? null : ServiceDeskUtil.getInstance().getUserName(id);
        return name == null ? defaultValue : name;
    }

    public static String getTechName(Long id, String defaultValue) throws Exception {
        // Technicians are resolved by the same user-name lookup as any other user.
        return getUserName(id, defaultValue);
    }

    public static Long getCategoryId(Long subCategoryId) throws Exception {
        // The CATEGORYID column of the sub-category row is cast to Long. It is null for a null id
        // or when no row matches.
        return (Long) value("SubCategoryDefinition", "SUBCATEGORYID", subCategoryId, "CATEGORYID");
    }

    public static Long getSubCategoryId(Long itemId) throws Exception {
        return (Long) value("ItemDefinition", "ITEMID", itemId, "SUBCATEGORYID");
    }

    public static Long getStageID(String stageName) throws Exception {
        // Matches on the stage name instead of an id and takes the first matching row. Returns
        // null when no stage has that name.
        Row row = DataAccess.get("StageDefinition", new Criteria(Column.getColumn("StageDefinition", "NAME"), stageName, QueryConstants.EQUAL, false)).getFirstRow("StageDefinition");
        return row == null ? null : (Long) row.get("STAGEID");
    }

    public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception {
        return ServiceDeskUtil.getTimeAsString(userId, time, defaultValue);
    }

    // The time in the signed-in user's format.
    public static String getTimeAsString(Long time, String defaultValue) throws Exception {
        // Formats with the id of the user that ServiceDeskUtil reports for the current call.
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, defaultValue);
    }

    public static String getDateAsString(Long userId, Long time, String defaultValue, boolean withYear) throws Exception {
        // withYear is boxed because ServiceDeskUtil takes a Boolean.
        return ServiceDeskUtil.getDateAsString(userId, time, defaultValue, Boolean.valueOf(withYear));
    }

    // The holidays of the site (-1: those of no site) as calendars; recurring ones in this year and the next too (a due time counted
    // across the new year).
    public static ArrayList getHolidays(Long siteId) throws Exception {
        // A null siteId and -1 both select the rows whose SITEID is null.
        Criteria criteria = siteId == null || siteId.longValue() == -1 ? eq("HolidayDefinition", "SITEID", null) : eq("HolidayDefinition", "SITEID", siteId);
        ArrayList holidays = new ArrayList();
        // The current year comes from a calendar in the default time zone and locale.
        int thisYear = new GregorianCalendar().get(GregorianCalendar.YEAR);
        Iterator rows = DataAccess.get("HolidayDefinition", criteria).getRows("HolidayDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Rows without a date are skipped, so they add no entry.
            if (row.get("HOLIDAYDATE") == null) {
                continue;
            }
            GregorianCalendar holiday = new GregorianCalendar();
            // The stored date is always added once, in its own year, whether or not the holiday
            // recurs.
            holiday.setTime((java.util.Date) row.get("HOLIDAYDATE"));
            holidays.add(holiday);
            // Only recurring holidays gain extra copies, one for each of this year and next year
            // that differs from the stored year. Stored in an earlier year Y0 with the current
            // year Y, the result holds Y0, Y and Y+1. Stored in Y, it holds Y and Y+1, with no
            // duplicate. A non-recurring holiday yields just one entry.
            for (int year = thisYear; year <= thisYear + 1; year++) {
                if (Boolean.TRUE.equals(row.get("ISRECURRING")) && holiday.get(GregorianCalendar.YEAR) != year) {
                    // The clone keeps the month, day and time of day. A 29 February moved into a
                    // year that is not a leap year rolls to 1 March, because GregorianCalendar is
                    // lenient by default.
                    GregorianCalendar recurring = (GregorianCalendar) holiday.clone();
                    recurring.set(GregorianCalendar.YEAR, year);
                    holidays.add(recurring);
                }
            }
        }
        return holidays;
    }
}
