package com.adventnet.servicedesk.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

/**
 * Persistence, transactions, the task engine and the resource bundle of the user's language.
 */
public class ResourcesUtil {

    private static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

    // The bundle of conf/ServiceDeskResources*.properties on the class path.
    public static final String BUNDLE_NAME = "conf.ServiceDeskResources";

    private static ResourcesUtil instance = null;

    public static synchronized ResourcesUtil getInstance() {
        if (instance == null) {
            instance = new ResourcesUtil();
        }
        return instance;
    }

    public DataObject constructDataObject() throws Exception {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    // The rows of the personality's dominant table, the given row's, whose values equal the
    // values set in the row.
    public DataObject getForPersonality(String tableName, Row row) throws Exception {
        return DataAccess.get(row.getTableName(), DataAccessUtil.getCriteriaForRow(row.getTableName(), row));
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws Exception {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws Exception {
        return DataAccess.delete(criteria);
    }

    public UserTransaction getUserTransaction() throws Exception {
        return DataAccess.getUserTransaction();
    }

    public CustomViewManager getCustomViewManager() throws Exception {
        return new CustomViewManager();
    }

    public Scheduler getTaskEngine() throws Exception {
        return Scheduler.getInstance();
    }

    // The class that runs the task engine's template of the given name.
    public String getTaskClassName(String taskName) throws Exception {
        DataObject taskDO = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
        if (taskDO.isEmpty()) {
            logger.log(Level.WARNING, "No task class for the template {0}", taskName);
            return null;
        }
        return (String) taskDO.getFirstValue("TaskEngine_Task", "CLASS_NAME");
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    // The bundle of the signed-in user's language (the request's locale when the user chose none).
    public ResourceBundle getResourceBundle(HttpServletRequest request) throws Exception {
        Locale locale = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId != null) {
            locale = getLocale(userId, null);
        }
        if (locale == null && request != null) {
            locale = request.getLocale();
        }
        return getResourceBundle(locale);
    }

    public String getString(ResourceBundle bundle, String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    // The text of the key in the user's language; a key the resources lack reads as itself.
    public String getLocalisedValue(Long userId, String key) throws Exception {
        return new SDResourceBundle(getLocale(userId)).getString(key);
    }

    public Locale getLocale(Long userId) throws Exception {
        return getLocale(userId, Locale.getDefault());
    }

    // The language the user chose (the LOCALE preference), else the given default.
    public Locale getLocale(Long userId, Locale defaultLocale) throws Exception {
        String lang = getUserLocale(userId);
        if (lang == null || lang.trim().length() == 0) {
            if (userId != null && userId.equals(MDHThreadLocal.getUserId()) && MDHThreadLocal.getLocale() != null) {
                return MDHThreadLocal.getLocale();
            }
            return defaultLocale;
        }
        return Locale.forLanguageTag(lang.replace('_', '-'));
    }

    public String getUserLocale(Long userId) throws Exception {
        if (userId == null) {
            return null;
        }
        return ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountIdForUser(userId), "LOCALE");
    }

    // The time zone id the user chose (the TIMEZONE preference), else the server's.
    public String getUserTimeZone(Long userId) throws Exception {
        String timeZone = null;
        if (userId != null) {
            timeZone = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountIdForUser(userId), "TIMEZONE");
        }
        return timeZone != null ? timeZone : TimeZone.getDefault().getID();
    }

    // The language of the resources that serve the locale; the base resources are English.
    public Locale convertLocaleForSDP(Locale locale) {
        Locale held = ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault()).getLocale();
        return Locale.ROOT.equals(held) ? Locale.ENGLISH : held;
    }

    // True when resources in the current user's language are present beside the base ones.
    public boolean isLocalizationSupported() {
        Locale locale = MDHThreadLocal.getLocale() != null ? MDHThreadLocal.getLocale() : Locale.getDefault();
        return !Locale.ROOT.equals(ResourceBundle.getBundle(BUNDLE_NAME, locale).getLocale());
    }
}
