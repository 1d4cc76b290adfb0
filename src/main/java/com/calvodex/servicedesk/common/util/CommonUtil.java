/*
 * Turns stored ids and times into display text for the current user, lists assignable technicians
 * and completed status ids, remembers listed ids in the session, and manages the inline image
 * files of descriptions on disk. Name look-ups share getNameFromTable, which reads one column of
 * one row and passes it through the i18n bundle. Inline images follow a path:
 * parseDescStringForInlineImage pulls image paths out of description HTML, updateImageURLInDOB
 * copies them into the task's own folder and rewrites the saved description, and
 * deleteDescriptionInlineImages removes an entity's folder tree. Callers reach everything through
 * the one instance from getInstance.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDFormUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;

/**
 * Display values, look-ups and file helpers shared by the task, project and work log code.
 */
public class CommonUtil
{
    /**
     * Used only to report files that deleteRecursively could not remove.
     */
    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static CommonUtil commonUtil = null;

    // src of an inline image in a description: /inlineimages/<folders>/<file name>
    private static final Pattern INLINE_IMAGE_PATTERN = Pattern.compile("/inlineimages/([^\"'\\s>]+)/([^/\"'\\s>]+)");

    private CommonUtil()
    {
    }

    public static synchronized CommonUtil getInstance()
    {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        return commonUtil;
    }

    public String getBaseServerURL() throws Exception
    {
        return HdNotificationUtil.getInstance().getWebURL();
    }

    public String getDispUserName(Long userId) throws Exception
    {
        // A null id gives an empty string rather than a failed look-up; an unknown user also gives
        // an empty string.
        if (userId == null) {
            return "";
        }
        String name = HdServiceDeskUtil.getInstance().getUserName(userId);
        return name == null ? "" : name;
    }

    public String getDispGroupName(Long groupId) throws Exception
    {
        return getNameFromTable("QueueDefinition", "QUEUEID", "QUEUENAME", groupId);
    }

    public String getDispPriorityName(Long priorityId) throws Exception
    {
        return getNameFromTable("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityId);
    }

    public String getDispStatusName(Long statusId) throws Exception
    {
        return getNameFromTable("StatusDefinition", "STATUSID", "STATUSNAME", statusId);
    }

    public String getDispTasktypeName(Long taskTypeId) throws Exception
    {
        return getNameFromTable("TaskTypeDefinition", "TASKTYPEID", "NAME", taskTypeId);
    }

    public String getDispPorjectStatus(Long statusId) throws Exception
    {
        return getNameFromTable("ProjectStatus", "STATUSID", "NAME", statusId);
    }

    /**
     * Shared by the getDisp*Name methods: a null id or no matching row gives "", otherwise the
     * stored name is used as an i18n key, so a name that is not a key shows as stored.
     */
    private String getNameFromTable(String table, String idColumn, String nameColumn, Long id) throws Exception
    {
        if (id == null) {
            return "";
        }
        Object name = DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL), nameColumn);
        return name == null ? "" : SDResourceBundle.getI18nMsg(name.toString()).toString();
    }

    // Date and time in the current user's format; "-" for no time.
    public String getDispTimeFromLong(Long time) throws Exception
    {
        // Zero and negative times count as no time, the same as null.
        if (time == null || time <= 0) {
            return "-";
        }
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), time, "-");
    }

    // The date alone in the current user's date format.
    public String getDispDateFromLong(Long time) throws Exception
    {
        if (time == null || time <= 0) {
            return "";
        }
        String format = ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId());
        // Falls back to day/month/year when the user has no date format; the date is formatted in
        // the JVM's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format == null ? "dd/MM/yyyy" : format);
        return dateFormat.format(new Date(time));
    }

    public String trimStrLength(String value, int length)
    {
        // The cut keeps the first length characters and adds "...", so the result is three
        // characters longer than length, e.g. "abcdefgh" with 5 gives "abcde...".
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length) + "...";
    }

    // Milliseconds as "<hours> hrs <minutes> mins"; a null time as "0 hrs 0 mins".
    public String getHrs_MinsFromMillis(Long millis, HttpServletRequest request) throws Exception
    {
        // Whole minutes only: 5,430,000 ms is 90 minutes (the 30 extra seconds are dropped) and
        // shows as "1 hrs 30 mins".
        long totalMinutes = millis == null ? 0 : millis / (60 * 1000);
        return (totalMinutes / 60) + " " + SDResourceBundle.getI18nMsg("sdp.common.hrs") + " " + (totalMinutes % 60) + " " + SDResourceBundle.getI18nMsg("sdp.common.mins");
    }

    // The last millisecond of today.
    public Long getEndOfCurrentDay()
    {
        // Uses the JVM's default time zone and locale, unlike the US-locale calendars of the SLA
        // code.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * How far the actual (or, while open, the current) end is from the scheduled end, as the
     * number of days and the text after it, e.g. {"2", " days overdue"}.
     */
    public String[] constructDayDiffStr(Long scheduledEnd, Long end, Boolean isClosed, HttpServletRequest request) throws Exception
    {
        long dayMillis = 24L * 60 * 60 * 1000;
        // Positive means the end came after the scheduled end; zero counts as ahead.
        long diff = end - scheduledEnd;
        // Whole days, rounded down: a difference of 2.5 days gives "2", and anything under a day
        // gives "0".
        long days = Math.abs(diff) / dayMillis;
        String key = diff > 0 ? "sdp.tasks.days.overdue" : "sdp.tasks.days.ahead";
        return new String[]{String.valueOf(days), " " + SDResourceBundle.getI18nMsg(key)};
    }

    public String getCostUnit() throws Exception
    {
        return new CurrencyUtil().getBaseCurrencySymbol();
    }

    // Only administrators and users given the cost role see a technician's cost per hour.
    public boolean isAllowedToViewCostPerHour() throws Exception
    {
        List roles = AuthUtil.getUserCredential().getRoles();
        // A null role list is treated as no roles rather than failing.
        return roles != null && (roles.contains("SDAdmin") || roles.contains("ViewCostPerHour"));
    }

    // Status ids that count as completed for the module's items (the non-pending statuses).
    public JSONArray getCompletedStatusIDs(String module) throws Exception
    {
        JSONArray statusIds = new JSONArray();
        // Every status whose ISPENDING is false counts as completed; ids come out in the order the
        // DataObject returns the rows.
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);
        DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", criteria);
        Iterator rows = statusDO.getRows("StatusDefinition");
        while (rows.hasNext()) {
            statusIds.put(((Row) rows.next()).get("STATUSID"));
        }
        return statusIds;
    }

    /**
     * Technicians a task of the module may be assigned to: the active members of the project
     * for project and milestone tasks, otherwise the technicians of the site.
     */
    public Map getTaskUserList(String module, Long scopeId) throws Exception
    {
        // Insertion order is kept so the list shows members in the order they were read.
        Map users = new LinkedHashMap();
        // A project or milestone task with no scope id falls through to the technician list below.
        if (("project".equals(module) || "milestone".equals(module)) && scopeId != null) {
            Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), scopeId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL));
            DataObject membersDO = DataAccessUtil.getInstance().get("ProjectMembers", criteria);
            Iterator rows = membersDO.getRows("ProjectMembers");
            while (rows.hasNext()) {
                Long userId = (Long) ((Row) rows.next()).get("USERID");
                // Keyed by user id; a member whose name cannot be found still appears, with an
                // empty name.
                users.put(userId, getDispUserName(userId));
            }
            return users;
        }
        // Without a scope id every technician is listed; with one, the scoped overload is used.
        Hashtable technicians = scopeId == null ? HdServiceDeskUtil.getInstance().getAllTechnician() : HdServiceDeskUtil.getInstance().getAllTechnician(scopeId);
        if (technicians != null) {
            users.putAll(technicians);
        }
        return users;
    }

    // Keeps the ids a list page showed in the session, for the previous/next links of the details page.
    public void addEntityIDsToSession(HttpServletRequest request, String key, Long entityId)
    {
        // getSession() creates a session when there is none, so the ids are always kept.
        HttpSession session = request.getSession();
        Set ids = (Set) session.getAttribute(key);
        if (ids == null) {
            ids = new LinkedHashSet();
            // The set is put in the session before the first add, so later adds change the stored
            // set in place; a LinkedHashSet keeps the order of adding and ignores a repeated id.
            session.setAttribute(key, ids);
        }
        ids.add(entityId);
    }

    /**
     * Where an entity's files sit: module / moduleID, then subModule / subModuleID (and a second
     * level) for a task of a request, problem, change, release, project or milestone.
     */
    public HashMap<String, String> getModuleEntityIDs(String entity, SDPBaseForm form) throws Exception
    {
        HashMap<String, String> idMap = new HashMap<String, String>();
        Object module = SDFormUtil.getInstance().getMethodReturnValue("getModule", form, null);
        Object assocId = SDFormUtil.getInstance().getMethodReturnValue("getAssocentity", form, null);
        Object entityId = SDFormUtil.getInstance().getMethodReturnValue("getTaskID", form, null);
        // A milestone's files sit one level deeper: project / projectid, then milestone /
        // assocentity, then the entity / task id. Any other module gives module / assocentity,
        // then entity / task id.
        if ("milestone".equals(module)) {
            idMap.put("module", "project");
            idMap.put("moduleID", String.valueOf(SDFormUtil.getInstance().getMethodReturnValue("getProjectid", form, null)));
            idMap.put("subModule", "milestone");
            // A null value turns into the text "null" here, not an empty string.
            idMap.put("subModuleID", String.valueOf(assocId));
            idMap.put("subModule2", entity);
            idMap.put("subModule2ID", String.valueOf(entityId));
        } else {
            idMap.put("module", String.valueOf(module));
            idMap.put("moduleID", String.valueOf(assocId));
            idMap.put("subModule", entity);
            idMap.put("subModuleID", String.valueOf(entityId));
        }
        return idMap;
    }

    private File getInlineImagesRoot()
    {
        // Relative to the process's working directory, so every inline image path below resolves
        // against it.
        return new File(".." + File.separator + "inlineimages");
    }

    // Removes the inline images kept for an entity's description.
    public void deleteDescriptionInlineImages(String module, String moduleId, String subModulePath) throws Exception
    {
        // With no sub path the whole module/moduleId folder goes, not just one entity's images.
        File directory = new File(getInlineImagesRoot(), module + File.separator + moduleId + (subModulePath == null || "".equals(subModulePath) ? "" : File.separator + subModulePath));
        deleteRecursively(directory);
    }

    private void deleteRecursively(File file)
    {
        // listFiles gives null for a plain file or an unreadable folder, which ends the descent.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed first because a folder can only be deleted once it is
                // empty.
                deleteRecursively(child);
            }
        }
        // A failed delete is only logged, so the method never throws and a partly removed tree can
        // remain.
        if (file.exists() && !file.delete()) {
            logger.log(Level.INFO, "Unable to delete {0}", file.getAbsolutePath());
        }
    }

    // The inline images a description refers to, as their paths under the inline image folder.
    public List<String> parseDescStringForInlineImage(ActionForm form, Object description)
    {
        List<String> images = new ArrayList<String>();
        if (description == null) {
            return images;
        }
        // Group 1 is greedy and may hold slashes, so it takes every folder up to the last one:
        // "/inlineimages/task/12/a.png" gives "task/12" and "a.png", collected as "task/12/a.png".
        Matcher matcher = INLINE_IMAGE_PATTERN.matcher(description.toString());
        while (matcher.find()) {
            images.add(matcher.group(1) + "/" + matcher.group(2));
        }
        return images;
    }

    /**
     * A task made from a template refers to the template's inline images: they are copied into
     * the task's own folder and the saved description is pointed at the copies.
     */
    public void updateImageURLInDOB(DataObject dob, ActionForm form, Object isFromTemplate) throws Exception
    {
        // Both a Boolean true and the text "true" (as a request parameter would give) count as
        // coming from a template.
        if (!Boolean.TRUE.equals(isFromTemplate) && !"true".equals(String.valueOf(isFromTemplate))) {
            return;
        }
        // A task description is preferred over a template description when the DataObject holds
        // both.
        String table = dob.containsTable("TaskDescription") ? "TaskDescription" : (dob.containsTable("TaskTemplateDescription") ? "TaskTemplateDescription" : null);
        if (table == null) {
            return;
        }
        Row descRow = dob.getFirstRow(table);
        Object description = descRow.get("DESCRIPTION");
        Object taskId = descRow.get(descRow.hasColumn("TASKID") ? "TASKID" : "TEMPLATEID");
        // e.g. a task with id 42 gets "task/42"; a template with id 7 gets "task_template/7".
        String targetFolder = ("TaskDescription".equals(table) ? "task" : "task_template") + "/" + taskId;
        String newDescription = description == null ? null : description.toString();
        for (String image : parseDescStringForInlineImage(form, description)) {
            // Images already in the target folder are left as they are, so running this twice does
            // not copy again.
            if (image.startsWith(targetFolder + "/")) {
                continue;
            }
            File source = new File(getInlineImagesRoot(), image);
            File target = new File(getInlineImagesRoot(), targetFolder + File.separator + source.getName());
            // The file is copied only if it exists, but the link below is rewritten either way;
            // REPLACE_EXISTING overwrites a copy of the same name.
            if (source.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            newDescription = newDescription.replace("/inlineimages/" + image, "/inlineimages/" + targetFolder + "/" + source.getName());
        }
        // The row is updated and saved only when at least one link changed, which avoids a
        // database write for a description with no outside images.
        if (newDescription != null && !newDescription.equals(description)) {
            descRow.set("DESCRIPTION", newDescription);
            dob.updateRow(descRow);
            DataAccessUtil.getInstance().update(dob);
        }
    }

    // The form of a task or work log an attachment belongs to, filled from its stored row.
    public SDPBaseForm getAttachmentEntityForm(Long entityId, String entity) throws Exception
    {
        // Matched without regard to case, for both the singular and plural name; any other entity
        // gives null.
        if ("task".equalsIgnoreCase(entity) || "tasks".equalsIgnoreCase(entity)) {
            return com.adventnet.servicedesk.tasks.TaskUtils.getInstance().getTaskDetails(entityId);
        }
        return null;
    }
}
