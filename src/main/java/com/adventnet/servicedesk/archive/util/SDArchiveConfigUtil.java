/*
 * Reads and writes the settings for scheduled request archiving and for scheduled deletion of
 * requests, and turns them into query criteria for the jobs that run them. Settings live as
 * CATEGORY/PARAMETER/PARAMVALUE rows in GlobalConfig: archive settings under SDARCHIVE and
 * deletion settings under SD_REQUEST_DELETION. saveArchiveRuleAndSettings writes these rows from
 * the admin form, and setArchiveRuleAndSettings fills the form back from cached rows, using
 * defaults for any missing values. getArchiveRuleCriteriaTable turns the stored status, date and
 * duration options into Criteria through getStatusCriteria and getDateAndDurationCriteria.
 * saveArchiveExceptions replaces the Archive_Exceptions rows and, when deletion is enabled, stores
 * a select query whose id is recorded in GlobalConfig. The shared instance comes from getInstance,
 * which also fills ruleStringMap, and saveExceptionsInArchiveTable depends on that map.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared settings helper for archiving and deletion. Callers get the single instance through
 * getInstance rather than the protected constructor, so the rule map and license type are set up
 * before use.
 */
public class SDArchiveConfigUtil {

    public static SDArchiveConfigUtil sdArchiveConfigUtilObj = null;
    /**
     * Shared logger for every method below. Most steps log at INFO or FINE with the method name in
     * the message.
     */
    public static Logger logger = Logger.getLogger(SDArchiveConfigUtil.class.getName());
    /**
     * Read by getRequestColumnsList to decide which request columns are offered. It keeps this
     * default until ObjectHolder's static block replaces it with the value from ServiceDeskUtil.
     */
    private static String licenseType = "Professional";
    /**
     * Protected so the class can be subclassed; the instance is normally built inside
     * ObjectHolder.
     */
    protected SDArchiveConfigUtil() throws Exception {
	
    }
    /**
     * Lazy-holder singleton. The JVM runs this static block once, on the first getInstance call,
     * and class initialisation is thread-safe, so concurrent first callers all see the same fully
     * built instance.
     */
    private static class ObjectHolder {

        public static SDArchiveConfigUtil sdArchiveConfigUtilObj;
        static {
            try {
                ServiceDeskUtil util = ServiceDeskUtil.getInstance();
                // Asks ServiceDeskUtil for an implementation registered under
                // SD_ARCHIVECONFIG_Util. The cast requires it to be this class or a subclass.
                sdArchiveConfigUtilObj = (SDArchiveConfigUtil)util.getUtilClassInstance("SD_ARCHIVECONFIG_Util", 
                    null);
                // With nothing registered, falls back to a plain instance of this class.
                if (sdArchiveConfigUtilObj == null) {
                    sdArchiveConfigUtilObj = new SDArchiveConfigUtil();
                }
		// Must run before any request reaches saveExceptionsInArchiveTable, which reads
		// ruleStringMap without checking it for null.
		sdArchiveConfigUtilObj.initRuleStringMap();
                // Replaces the default license type only after the instance exists. If anything
                // above throws, the default stays.
                licenseType = ServiceDeskUtil.getInstance().getLicenseType();
            }
            catch (Exception e) {
                // A failure here is only logged. The holder field then keeps whatever was assigned
                // before the exception, which can be null, and getInstance returns that.
                logger.log(Level.SEVERE, "Unable to instantiate class for SDArchiveConfigUtil:", e);
            }
        }
    }

    /**
     * The first call triggers ObjectHolder initialisation; later calls return the same cached
     * object.
     */
    public static SDArchiveConfigUtil getInstance()
    {
        return ObjectHolder.sdArchiveConfigUtilObj;
    }
    
    /**
     * Maps the numeric column codes sent by the exceptions form (RULE_CRITERIA_<id>) to the column
     * names stored in Archive_Exceptions.RULE_STRING. It is filled once by initRuleStringMap. The
     * keys are Strings, so TreeMap orders them as text, for example "10" before "2".
     */
    TreeMap ruleStringMap = null;
    /**
     * Inverse of ruleStringMap, built from it by HdServiceDeskUtil.reverseMap.
     */
    TreeMap revRuleStringMap = null;
    
    /**
     * Status options saved under STATUS_CRITERIA. getStatusCriteria builds a filter for the last
     * three options; STATUS_ANY gets no status filter at all.
     */
    static final String STATUS_ANY = "ANY";
    static final String STATUS_RESOLVED_OR_CLOSED = "RESOLVED_OR_CLOSED";//NO I18N
    static final String STATUS_CLOSED_ONLY = "CLOSED_ONLY";//NO I18N
    static final String STATUS_ANY_COMPLETED = "ANY_COMPLETED_STATUS";//NO I18N
    
    /**
     * Date options saved under DATE_CRITERIA. CREATED_DATE tests CREATEDTIME, and any other value
     * tests COMPLETEDTIME in getDateAndDurationCriteria.
     */
    static final String CREATED_DATE = "CREATED_DATE";//NO I18N
    static final String CLOSED_DATE = "CLOSED_DATE";//NO I18N
    
    /**
     * Archive duration options saved under DURATION_CRITERIA. Each one maps to a month or year
     * offset in getDateAndDurationCriteria.
     */
    static final String DURATION_1_MONTH = "1_MONTH";//NO I18N
    static final String DURATION_2_MONTH = "2_MONTH";//NO I18N
    static final String DURATION_3_MONTH = "3_MONTH";//NO I18N
    static final String DURATION_6_MONTH = "6_MONTH";//NO I18N
    static final String DURATION_1_YEAR = "1_YEAR";//NO I18N
    static final String DURATION_2_YEAR = "2_YEAR";//NO I18N
    static final String DURATION_3_YEAR = "3_YEAR";//NO I18N
    
    // CONDITION STRINGS
    static final String CND_STR_CONTAIN			= "CONTAIN";
    static final String CND_STR_DN_CONTAIN		= "D_N_CONTAIN";
    static final String CND_STR_IS			= "IS";
    static final String CND_STR_IS_NOT			= "IS_NOT";
    static final String CND_STR_BEGINS                  = "BEGINS";
    static final String CND_STR_ENDS                    = "ENDS";
    
    /**
     * Builds ruleStringMap and revRuleStringMap. The null check makes repeat calls do nothing, so
     * both maps are filled only once.
     */
    private void initRuleStringMap() throws Exception {
         if (ruleStringMap == null) {
            ruleStringMap = new TreeMap();
            
            // These keys match the keys of getRequestColumnsList, so a code picked in the UI list
            // resolves to a column name here. Code 13 appears in neither map.
            ruleStringMap.put("1","SENDER_EMAIL"); // No I18N
            ruleStringMap.put("2","TO_EMAIL"); // No I18N
            ruleStringMap.put("3","CC_EMAIL"); // No I18N
            ruleStringMap.put("4","TITLE"); // No I18N
            ruleStringMap.put("5","DESCRIPTION"); // No I18N
            ruleStringMap.put("6","REQUESTERID"); // No I18N
            ruleStringMap.put("7","DEPTID"); // No I18N
            ruleStringMap.put("8","RESOURCEID"); // No I18N
            ruleStringMap.put("9","PRIORITYID"); // No I18N
            ruleStringMap.put("10","CATEGORYID"); // No I18N
            ruleStringMap.put("11","LEVELID"); // No I18N
            ruleStringMap.put("12","MODEID"); // No I18N
            ruleStringMap.put("14","QUEUEID"); // No I18N
            ruleStringMap.put("15","OWNERID"); // No I18N
            ruleStringMap.put("49","SUBCATEGORYID"); // No I18N
            ruleStringMap.put("50","ITEMID"); // No I18N
            
            ruleStringMap.put("51","URGENCYID");
            ruleStringMap.put("52","IMPACTID");
            ruleStringMap.put("53","REQUESTTYPEID");
            ruleStringMap.put("54","SITEID");
            ruleStringMap.put("56", "OBOID");
            
            // The cast requires reverseMap to return a TreeMap instance.
            revRuleStringMap = (TreeMap) HdServiceDeskUtil.getInstance().reverseMap(ruleStringMap);
        }
    }

    /**
     * Re-arms the archive schedule. First it finds the SCHEDULE_ID of the Schedule row named
     * DataArchiveSchedule. If there is one, it deletes that schedule's Task_Input rows. Then
     * SDArchiveScheduler schedules the task again with the given start and interval in hours.
     */
    public void enableDataArchvieSchedule(String startDateStr,Long timeIntervalInHours) throws Exception
    {
            Criteria c= new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"DataArchiveSchedule",0);
            Long taskId= (Long)DBUtilities.getInstance().getResultObject("Schedule",c,"SCHEDULE_ID");
        // On the first run there is no Schedule row yet, so getResultObject yields null and there
        // is nothing to clear.
        if(taskId!=null){
           c=new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),taskId,0);
           ResourcesUtil.getInstance().delete(c);
         }
         // Runs after the delete, so inputs from the previous schedule are gone before the new one
         // is registered.
         SDArchiveScheduler.scheduleDataArchiveTask(startDateStr,timeIntervalInHours);
    }

    /**
     * Only suspends the task through SDArchiveScheduler; the GlobalConfig flags are not changed
     * here.
     */
    public void disableDataArchvieSchedule() throws Exception
    {
        SDArchiveScheduler.suspendDataArchiveTask();
    }

    /**
     * Options for the status drop-down, with labels from the request's resource bundle.
     * LinkedHashMap keeps insertion order, so the UI lists them from most restrictive (closed
     * only) to least (any status).
     */
    public LinkedHashMap getAllStatusCriteria(HttpServletRequest request) throws Exception
    {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        LinkedHashMap hm = new LinkedHashMap();
        
        hm.put(STATUS_CLOSED_ONLY,bnd.getString("sdp.archive.adminSetup.closedOnly")); //NO I18N
        hm.put(STATUS_RESOLVED_OR_CLOSED,bnd.getString("sdp.archive.adminSetup.resolvedOrClosed")); //NO I18N
        hm.put(STATUS_ANY_COMPLETED,bnd.getString("sdp.archive.adminSetup.anycompletedstatus")); //NO I18N
        // Choosing ANY leaves getArchiveRuleCriteriaTable without a status entry, so only the date
        // and duration criteria apply.
        hm.put(STATUS_ANY, bnd.getString("sdp.archive.adminSetup.anyStatus")); //NO I18N
        return hm;
    }
    
    /**
     * Options for the date drop-down, in insertion order. The keys are the values
     * getDateAndDurationCriteria compares against.
     */
    public LinkedHashMap getAllDateCriteria(HttpServletRequest request) throws Exception
    {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        LinkedHashMap hm = new LinkedHashMap();
        hm.put(CREATED_DATE,bnd.getString("sdp.archive.adminSetup.created")); // No I18N
        hm.put(CLOSED_DATE,bnd.getString("sdp.archive.adminSetup.closed")); // No I18N 
        return hm;
    }
    
    /**
     * Archive age options. Each key is one of the DURATION_ constants that
     * getDateAndDurationCriteria maps to a month or year offset; the label is the number followed
     * by the singular or plural unit from the bundle.
     */
    public LinkedHashMap getAllDurationCriteria(HttpServletRequest request) throws Exception
    {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        LinkedHashMap hm = new LinkedHashMap();
        
        hm.put(DURATION_1_MONTH, "1 "+bnd.getString("sdp.archive.adminSetup.month")); // No I18N
        hm.put(DURATION_2_MONTH, "2 "+bnd.getString("sdp.archive.adminSetup.months")); // No I18N
        hm.put(DURATION_3_MONTH, "3 "+bnd.getString("sdp.archive.adminSetup.months")); // No I18N
        hm.put(DURATION_6_MONTH, "6 "+bnd.getString("sdp.archive.adminSetup.months")); // No I18N
        hm.put(DURATION_1_YEAR, "1 "+bnd.getString("sdp.archive.adminSetup.year")); // No I18N
        hm.put(DURATION_2_YEAR, "2 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put(DURATION_3_YEAR, "3 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        return hm;
    }
    
    /**
     * Deletion age options. Unlike the archive durations, the keys are plain year counts from "1"
     * to "10". getDateAndDurationCriteria reads them with Integer.parseInt when the type is
     * REQUESTS_DELETION, so "4" means four years back.
     */
    public LinkedHashMap getAllDeletionDurationCriteria(HttpServletRequest request) throws Exception
    {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        LinkedHashMap hm = new LinkedHashMap();
        
        hm.put("1", "1 "+bnd.getString("sdp.archive.adminSetup.year")); // No I18N
        hm.put("2", "2 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("3", "3 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("4", "4 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("5", "5 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("6", "6 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("7", "7 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("8", "8 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("9", "9 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        hm.put("10", "10 "+bnd.getString("sdp.archive.adminSetup.years")); // No I18N
        return hm;
    }
   
    /**
     * Labels for the match conditions offered on each exception row, keyed by the CND_STR_
     * constants. A Hashtable is used, so iteration order is not the order of the puts.
     */
    public Hashtable getMatchingCriteriaList(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        Hashtable ht = new Hashtable();
        ht.put(CND_STR_CONTAIN,bnd.getString("sdp.admin.rule.addrule.condition.contains")); // NO I18N
        ht.put(CND_STR_DN_CONTAIN, bnd.getString("sdp.admin.rule.addrule.condition.dncontain")); // NO I18N
        ht.put(CND_STR_IS,bnd.getString("sdp.admin.rule.addrule.condition.is")); // NO I18N
        ht.put(CND_STR_IS_NOT, bnd.getString("sdp.admin.rule.addrule.condition.isnot")); // NO I18N
        ht.put(CND_STR_BEGINS, bnd.getString("sdp.admin.rule.addrule.condition.begins")); // NO I18N
        ht.put(CND_STR_ENDS, bnd.getString("sdp.admin.rule.addrule.condition.ends")); // NO I18N
        return ht;
    }

    /**
     * Request columns an exception rule can test, keyed by the same numeric codes as
     * ruleStringMap. Hashtable iteration order is unspecified, so any display order must be
     * applied by the caller.
     */
    public Hashtable getRequestColumnsList(HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        Hashtable ht = new Hashtable();
        ht.put("1",bnd.getString("sdp.admin.rule.addrule.criteria.sender")); // NO I18N
        ht.put("2", bnd.getString("sdp.common.mail.to")); // NO I18N
        ht.put("3", bnd.getString("sdp.admin.rule.addrule.criteria.cc")); // NO I18N
        ht.put("4", bnd.getString("sdp.requests.common.title")); // NO I18N
        ht.put("5", bnd.getString("sdp.requests.common.desc")); // NO I18N
        ht.put("6", bnd.getString("sdp.requests.common.reqname")); // NO I18N
        ht.put("7", bnd.getString("sdp.requests.common.dept")); // NO I18N
        ht.put("53", bnd.getString("sdp.requests.common.requesttype")); // NO I18N
        // Code 8 is offered under every license type except Standard, compared without regard to
        // case.
        if(!"Standard".equalsIgnoreCase(licenseType)){ // NO I18N
        ht.put("8", bnd.getString("sdp.admin.rule.addrule.criteria.ciname")); // NO I18N
        }
        ht.put("9", bnd.getString("sdp.requests.common.priority")); // NO I18N
        ht.put("10", bnd.getString("sdp.requests.common.category")); // NO I18N
        ht.put("11",bnd.getString("sdp.requests.common.level"));// NO I18N
        ht.put("12", bnd.getString("sdp.requests.common.mode")); // NO I18N
        ht.put("14", bnd.getString("sdp.common.queue")); // NO I18N
        ht.put("15", bnd.getString("sdp.common.technician")); // NO I18N
        ht.put("56", bnd.getString("sdp.common.obouser")); // NO I18N
        ht.put("49", bnd.getString("sdp.common.subcategory")); // NO I18N
        ht.put("50", bnd.getString("sdp.common.item")); // NO I18N
        ht.put("51", bnd.getString("sdp.itil.common.urgency"));
        ht.put("52", bnd.getString("sdp.problem.impact"));
        // Code 54 is offered only for the Enterprise and MSPEnterprise license types.
        if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType)){
            ht.put("54", bnd.getString("sdp.requests.common.site"));
        }
        return ht;
    }
    
    /**
     * GlobalConfig CATEGORY values: one holds the archive settings and the other the deletion
     * settings.
     */
    static String archiveCategory = "SDARCHIVE";
    static String deletionCategory = "SD_REQUEST_DELETION";

    /**
     * EXCEPTION_TYPE values in Archive_Exceptions. getArchiveRuleCriteriaTable and
     * getDateAndDurationCriteria also use the deletion value to choose the deletion path; any
     * other type takes the archive path.
     */
    static String deletionExceptionType = "REQUESTS_DELETION";
    static String archiveExceptionType = "REQUESTS_ARCHIVE";
    
    /**
     * GlobalConfig parameter, under the deletion category, that holds the QUERYID of the select
     * query saved by saveArchiveExceptions.
     */
    static String archiveRequestDeletionSQID = "ARCHIVE_REQUEST_DELETION_SQID";
    
    /**
     * GlobalConfig PARAMETER names. The status, date, duration and exception names are shared by
     * both categories; CATEGORY tells them apart.
     */
    static String scheduleDeletionParameter = "SCHEDULE_REQUEST_DELETION";
    static String scheduleArchiveParameter = "SCHEDULE_ARCHIVE";
    static String allowExceptionParameter = "ALLOW_EXCEPTION";
    static String statusParameter = "STATUS_CRITERIA";
    static String dateParameter = "DATE_CRITERIA";
    static String durationParameter = "DURATION_CRITERIA";
    static String lastArchiveTimeParameter = "LAST_ARCHIVE_TIME";
    static String archiveMaxCountParameter = "ARCHIVE_MAX_COUNT";
    
    static String archiveTimeLimitParameter = "ARCHIVE_TIME_LIMIT_HRS";

    
    
    /**
     * Reads every SDARCHIVE row straight from the database, bypassing the cache that
     * getArchiveCategoryDOFromCache uses.
     */
    public DataObject getArchiveRuleFromGC() throws Exception
    {
        Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), archiveCategory, 0);
        return ResourcesUtil.getInstance().get("GlobalConfig", c);
    }

    /**
     * Reads every SD_REQUEST_DELETION row straight from the database. saveArchiveRuleAndSettings
     * uses the result to choose between adding and updating.
     */
    public DataObject getScheduleDeletionDO() throws Exception
    {
        Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), deletionCategory, 0);
        return ResourcesUtil.getInstance().get("GlobalConfig", c);
    }   
    
    /**
     * Saves both groups of settings from the form. The deletion rows are written first, then the
     * archive rows, and each group is committed by its own add or update call. A checked checkbox
     * reaches the form as a non-null value, so null means off. Flags are stored as the strings
     * "true" and "false".
     */
    public void saveArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception
    {
        String scheduleArchiveStr = "false";
        String isDeletionEnabled = "false";
        String allowExStr = "false";
        String allowDeletionEx = "false";

        // An exception flag counts only when its schedule is on. For example, archive unchecked
        // with exceptions checked stores "false" for both.
        if(configForm.getEnableArchiveSchedule() != null){
            scheduleArchiveStr = "true";
            if(configForm.getAllowExceptionForArchive() != null){
                allowExStr = "true";
            }
        }
        // Deletion can be turned on only when the FeatureConfigurator flag is set. Otherwise both
        // deletion flags are saved as "false", whatever the form sent.
        if(FeatureConfigurator.IS_REQUEST_DATA_DELETION_ENABLED && configForm.getEnableDeletionSchedule() != null){
            isDeletionEnabled = "true";
            if(configForm.getAllowExceptionForDeletion() != null){
                allowDeletionEx = "true";
            }
        }

        // Row variables are reused for the deletion group and again for the archive group; each
        // block assigns them before use.
        Row row1 = null, row2 = null, row3 = null, rowA = null, rowB = null, rowC = null;
        DataObject dataObject = getScheduleDeletionDO();
        
          String dateCriteriaDeletionStr = configForm.getDateCriteriaDel();
          String durationCriteriaDeletionStr = configForm.getDurationCriteriaDel();
          String statusCriteriaDeletionStr = configForm.getStatusCriteriaDel();
          
         logger.log(Level.FINE,"Is Archive Deletion enabled ???? {0}",isDeletionEnabled);
         logger.log(Level.FINE,"Is Exception for Deletion enabled ??? {0}",allowDeletionEx);
         logger.log(Level.FINE,"Archive Deletion date :: {0}",dateCriteriaDeletionStr);
         logger.log(Level.FINE,"Archive Deletion duration :: {0}",durationCriteriaDeletionStr);
         logger.log(Level.FINE,"Archive Deletion status :: {0}",statusCriteriaDeletionStr);
         
        // No deletion rows exist yet, so a fresh DataObject is built and inserted with add instead
        // of update.
        if(dataObject.isEmpty()){
            logger.log(Level.INFO,"DataObject for deletion is empty @ SaveArchiveSettings");

            // The enable flag and the exception flag are always written. The three criteria rows
            // are written only when deletion is enabled.
            dataObject = ResourcesUtil.getInstance().constructDataObject();
            rowC = new Row("GlobalConfig");
            rowC.set("CATEGORY", deletionCategory);
            rowC.set("PARAMETER", scheduleDeletionParameter);
            rowC.set("PARAMVALUE", isDeletionEnabled);
            dataObject.addRow(rowC);
            
            rowB = new Row("GlobalConfig");
            rowB.set("CATEGORY", deletionCategory);
            rowB.set("PARAMETER", allowExceptionParameter);
            rowB.set("PARAMVALUE", allowDeletionEx);
            dataObject.addRow(rowB);

            if(isDeletionEnabled != null && isDeletionEnabled.equals("true")){              
                row1 = new Row("GlobalConfig");
                row1.set("CATEGORY", deletionCategory);
                row1.set("PARAMETER", dateParameter);
                row1.set("PARAMVALUE", dateCriteriaDeletionStr);
                dataObject.addRow(row1);
                
                row2 = new Row("GlobalConfig");
                row2.set("CATEGORY", deletionCategory);
                row2.set("PARAMETER", durationParameter);
                row2.set("PARAMVALUE", durationCriteriaDeletionStr);
                dataObject.addRow(row2);

                row3 = new Row("GlobalConfig");
                row3.set("CATEGORY", deletionCategory);
                row3.set("PARAMETER", statusParameter);
                row3.set("PARAMVALUE", statusCriteriaDeletionStr);
                dataObject.addRow(row3);
            }
            // The returned DataObject replaces the local one; this method does not use it further.
            dataObject = ResourcesUtil.getInstance().add(dataObject);
            logger.log(Level.INFO, "New DataObject @ DeletionSettings ::: "+dataObject);
        }else{
            // The DataObject holds only deletion-category rows, so looking a row up by PARAMETER
            // alone finds that category's row. Each parameter below is updated in place when its
            // row exists and added otherwise, which also repairs a group with some rows missing.
            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), scheduleDeletionParameter, 0);
            rowC = dataObject.getRow("GlobalConfig", c);
            if(rowC != null){
                rowC.set("PARAMVALUE", isDeletionEnabled);
                dataObject.updateRow(rowC);
            }else{
                rowC = new Row("GlobalConfig");
                rowC.set("CATEGORY", deletionCategory);
                rowC.set("PARAMETER", scheduleDeletionParameter);
                rowC.set("PARAMVALUE", isDeletionEnabled);
                dataObject.addRow(rowC);
            }

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), allowExceptionParameter, 0);
            rowB = dataObject.getRow("GlobalConfig", c);
            if(rowB != null){
                rowB.set("PARAMVALUE", allowDeletionEx);
                dataObject.updateRow(rowB);
            }else{
                rowB = new Row("GlobalConfig");
                rowB.set("CATEGORY", deletionCategory);
                rowB.set("PARAMETER", allowExceptionParameter);
                rowB.set("PARAMVALUE", allowDeletionEx);
                dataObject.addRow(rowB);
            }
            // With deletion off, the criteria rows are not touched, so earlier saved values stay
            // in the database and setArchiveRuleAndSettings shows them again later.
            if(isDeletionEnabled != null && isDeletionEnabled.equals("true")){
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), dateParameter, 0);
                row1 = dataObject.getRow("GlobalConfig", c);
                if(row1 != null){
                    row1.set("PARAMVALUE", dateCriteriaDeletionStr);
                    dataObject.updateRow(row1);
                }else{
                    row1 = new Row("GlobalConfig");
                    row1.set("CATEGORY", deletionCategory);
                    row1.set("PARAMETER", dateParameter);
                    row1.set("PARAMVALUE", dateCriteriaDeletionStr);
                    dataObject.addRow(row1);
                }

                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), durationParameter, 0);
                row2 = dataObject.getRow("GlobalConfig", c);
                if(row2 != null){
                    row2.set("PARAMVALUE", durationCriteriaDeletionStr);
                    dataObject.updateRow(row2);
                }else{
                    row2 = new Row("GlobalConfig");
                    row2.set("CATEGORY", deletionCategory);
                    row2.set("PARAMETER", durationParameter);
                    row2.set("PARAMVALUE", durationCriteriaDeletionStr);
                    dataObject.addRow(row2);
                }

                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), statusParameter, 0);
                row3 = dataObject.getRow("GlobalConfig", c);
                if(row3 != null){
                    row3.set("PARAMVALUE", statusCriteriaDeletionStr);
                    dataObject.updateRow(row3);
                }else{
                    row3 = new Row("GlobalConfig");
                    row3.set("CATEGORY", deletionCategory);
                    row3.set("PARAMETER", statusParameter);
                    row3.set("PARAMVALUE", statusCriteriaDeletionStr);
                    dataObject.addRow(row3);
                }
            }
            // A single update commits the rows updated in place and the rows added above.
            dataObject = ResourcesUtil.getInstance().update(dataObject);
        }

        // The archive criteria are read from the form here, after the deletion group is stored,
        // and are only saved when archiving is enabled.
        String statusCriteriaStr = configForm.getStatusCriteria();
        String dateCriteriaStr = configForm.getDateCriteria();
        String durationCriteriaStr = configForm.getDurationCriteria();
        
        logger.log(Level.FINE,"scheduleArchiveStr @ saveArchiveSettings : {0}",scheduleArchiveStr);
        logger.log(Level.FINE,"allowExStr @ saveArchiveSettings : {0}",allowExStr);
        logger.log(Level.FINE,"statusCriteriaStr @ saveArchiveSettings : {0}",statusCriteriaStr);
        logger.log(Level.FINE,"dateCriteriaStr @ saveArchiveSettings : {0}",dateCriteriaStr);
        logger.log(Level.FINE,"durationCriteriaStr @ saveArchiveSettings : {0}",durationCriteriaStr);

        // Read again from the database, not the cache, so the add-or-update choice reflects what
        // is stored now.
        DataObject dataObj = getArchiveRuleFromGC();
        
        // The first save for the archive category inserts the enable and exception rows, plus the
        // three criteria rows when archiving is on.
        if(dataObj.isEmpty()){
            logger.log(Level.INFO,"DataObject is Empty @ saveArchiveSettings");

            dataObj = ResourcesUtil.getInstance().constructDataObject();
            rowA = new Row("GlobalConfig");
            rowA.set("CATEGORY", archiveCategory);
            rowA.set("PARAMETER", scheduleArchiveParameter);
            rowA.set("PARAMVALUE", scheduleArchiveStr);
            dataObj.addRow(rowA);
            
            rowB = new Row("GlobalConfig");
            rowB.set("CATEGORY", archiveCategory);
            rowB.set("PARAMETER", allowExceptionParameter);
            rowB.set("PARAMVALUE", allowExStr);
            dataObj.addRow(rowB);
            
            // The null check is redundant next to the literal-first equals, but harmless.
            if(scheduleArchiveStr != null && "true".equals(scheduleArchiveStr)){
                row1 = new Row("GlobalConfig");
                row1.set("CATEGORY", archiveCategory);
                row1.set("PARAMETER", statusParameter);
                row1.set("PARAMVALUE", statusCriteriaStr);
                dataObj.addRow(row1);
                
                row2 = new Row("GlobalConfig");
                row2.set("CATEGORY", archiveCategory);
                row2.set("PARAMETER", dateParameter);
                row2.set("PARAMVALUE", dateCriteriaStr);
                dataObj.addRow(row2);
                
                row3 = new Row("GlobalConfig");
                row3.set("CATEGORY", archiveCategory);
                row3.set("PARAMETER", durationParameter);
                row3.set("PARAMVALUE", durationCriteriaStr);
                dataObj.addRow(row3);
            }
            logger.log(Level.FINE, "Goign to Add New DataObject @ saveArchiveSettings : {0}",dataObj);
            dataObj = ResourcesUtil.getInstance().add(dataObj);
            logger.log(Level.FINE, "Added New DataObject @ saveArchiveSettings : {0}",dataObj);

        }else{
            logger.log(Level.FINE, "DataObject @ saveArchiveSettings : {0}",dataObj);

            // Same update-or-add pattern as the deletion group, keyed by PARAMETER within the
            // SDARCHIVE rows.
            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), scheduleArchiveParameter, 0);
            rowA = dataObj.getRow("GlobalConfig", c);
            if(rowA != null){
                rowA.set("PARAMVALUE", scheduleArchiveStr);
                dataObj.updateRow(rowA);
            }else{
                rowA = new Row("GlobalConfig");
                rowA.set("CATEGORY", archiveCategory);
                rowA.set("PARAMETER", scheduleArchiveParameter);
                rowA.set("PARAMVALUE", scheduleArchiveStr);
                dataObj.addRow(rowA);
            }
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), allowExceptionParameter, 0);
            rowB = dataObj.getRow("GlobalConfig", c);
            if(rowB != null){
                rowB.set("PARAMVALUE", allowExStr);
                dataObj.updateRow(rowB);
            }else{
                rowB = new Row("GlobalConfig");
                rowB.set("CATEGORY", archiveCategory);
                rowB.set("PARAMETER", allowExceptionParameter);
                rowB.set("PARAMVALUE", allowExStr);
                dataObj.addRow(rowB);
            }
            
            // With archiving off, stored status, date and duration keep their last values.
            if(scheduleArchiveStr != null && "true".equals(scheduleArchiveStr)){
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), statusParameter, 0);
                row1 = dataObj.getRow("GlobalConfig", c);
                if(row1 != null){
                    row1.set("PARAMVALUE", statusCriteriaStr);
                    dataObj.updateRow(row1);
                }else{
                    row1 = new Row("GlobalConfig");
                    row1.set("CATEGORY", archiveCategory);
                    row1.set("PARAMETER", statusParameter);
                    row1.set("PARAMVALUE", statusCriteriaStr);
                    dataObj.addRow(row1);
                }
                
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), dateParameter, 0);
                row2 = dataObj.getRow("GlobalConfig", c);
                if(row2 != null){
                    row2.set("PARAMVALUE", dateCriteriaStr);
                    dataObj.updateRow(row2);
                }else{
                    row2 = new Row("GlobalConfig");
                    row2.set("CATEGORY", archiveCategory);
                    row2.set("PARAMETER", dateParameter);
                    row2.set("PARAMVALUE", dateCriteriaStr);
                    dataObj.addRow(row2);
                }
                
                c = new Criteria(new Column("GlobalConfig", "PARAMETER"), durationParameter, 0);
                row3 = dataObj.getRow("GlobalConfig", c);
                if(row3 != null){
                    row3.set("PARAMVALUE", durationCriteriaStr);
                    dataObj.updateRow(row3);
                }else{
                    row3 = new Row("GlobalConfig");
                    row3.set("CATEGORY", archiveCategory);
                    row3.set("PARAMETER", durationParameter);
                    row3.set("PARAMVALUE", durationCriteriaStr);
                    dataObj.addRow(row3);
                }
            }
            logger.log(Level.FINE, "Goign to Update DataObject @ saveArchiveSettings : {0}",dataObj);
            // Commits the archive group in one call, separate from the deletion update above.
            dataObj = ResourcesUtil.getInstance().update(dataObj);
            logger.log(Level.FINE, "Updated New DataObject @ saveArchiveSettings : {0}",dataObj);
        }
    }
    
    /**
     * Returns a category's GlobalConfig rows, using CacheUtil under the GLOBALCONFIG region keyed
     * by the category name. On a miss it loads through DataAccessUtil and caches the result tagged
     * with the GlobalConfig table name.
     */
    public DataObject getArchiveCategoryDOFromCache(String category) throws Exception
    {
        DataObject dataObject = (DataObject)CacheUtil.getFromCache("GLOBALCONFIG",category);
        // An empty cached result counts as a miss, so a category with no rows is queried again on
        // every call.
        if(dataObject == null || dataObject.isEmpty()){
            dataObject = DataAccessUtil.getInstance().get("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(null,category));
            ArrayList cacheTableNames = new ArrayList(1);
            cacheTableNames.add("GlobalConfig");
            CacheUtil.addToCache("GLOBALCONFIG",category, dataObject,cacheTableNames);
        }
        return dataObject;
    }
    
    /**
     * Fills the form for display from the cached settings of both categories. It falls back to
     * defaults for missing criteria, then adds the start time and interval of the
     * DataArchiveTemplate schedule if one exists.
     */
    public void setArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception {
        DataObject dataObj = null;
        
        String scheduleArchiveStr = null;
        String allowExStr = null;
        String statusCriteriaStr = null;
        String dateCriteriaStr = null;
        String durationCriteriaStr = null;
        
        String statusCriteriaDelStr = null;
        String dateCriteriaDelStr = null;
        String durationCriteriaDelStr = null;
        
        configForm.getEnableArchiveSchedule();
        String allowDeletionEx = null;
        String isDeletionEnabled = null;
        
        // Uses the cache, so it can show values that differ from the database until the cache
        // entry changes.
        dataObj = getArchiveCategoryDOFromCache(archiveCategory);
  
        // getValue is given a PARAMETER criterion. A missing row leaves the variable null, which
        // the defaults below handle for the criteria strings only.
        if(!dataObj.isEmpty()){
            logger.log(Level.INFO, "DataObject for archiving @ setArchiveRuleAndSettings : {0}",dataObj);
            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), scheduleArchiveParameter, 0);
            scheduleArchiveStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE",c);
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), allowExceptionParameter, 0);
            allowExStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE",c);
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), statusParameter, 0);
            statusCriteriaStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE",c);
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), dateParameter, 0);
            dateCriteriaStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE",c);
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), durationParameter, 0);
            durationCriteriaStr = (String)dataObj.getValue("GlobalConfig", "PARAMVALUE",c);
        }
        // Deletion settings are read the same way from their own category.
        DataObject deletionObject = getArchiveCategoryDOFromCache(deletionCategory);
        if(!deletionObject.isEmpty()){
            logger.log(Level.INFO, "DataObject for deletion @ setArchiveRuleAndSettings : {0}",deletionObject);

            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), statusParameter, 0);
            statusCriteriaDelStr = (String)deletionObject.getValue("GlobalConfig", "PARAMVALUE",c);

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), dateParameter, 0);
            dateCriteriaDelStr = (String)deletionObject.getValue("GlobalConfig", "PARAMVALUE",c);

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), durationParameter, 0);
            durationCriteriaDelStr = (String)deletionObject.getValue("GlobalConfig", "PARAMVALUE",c);

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), scheduleDeletionParameter, 0);
            isDeletionEnabled = (String)deletionObject.getValue("GlobalConfig", "PARAMVALUE",c);

            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), allowExceptionParameter, 0);
            allowDeletionEx = (String)deletionObject.getValue("GlobalConfig", "PARAMVALUE",c);
        }
       
        // Archive defaults when not stored: closed requests only, measured by closed date, older
        // than three years.
        if(statusCriteriaStr == null){
            statusCriteriaStr = STATUS_CLOSED_ONLY;
        }
        if(dateCriteriaStr == null){
            dateCriteriaStr = CLOSED_DATE;
        }
        if(durationCriteriaStr == null){
            durationCriteriaStr = DURATION_3_YEAR;
        }

        logger.log(Level.FINE,"scheduleArchiveStr - Archive @ setArchiveRuleAndSettings : {0}",isDeletionEnabled);
        logger.log(Level.FINE,"allowExStr - Archive @ setArchiveRuleAndSettings : {0}",allowDeletionEx);
        logger.log(Level.FINE,"statusCriteriaStr - Archive @ setArchiveRuleAndSettings : {0}",statusCriteriaStr);
        logger.log(Level.FINE,"dateCriteriaStr - Archive @ setArchiveRuleAndSettings : {0}",dateCriteriaStr);
        logger.log(Level.FINE,"durationCriteriaStr - Archive @ setArchiveRuleAndSettings : {0}",durationCriteriaStr);
        
        // Deletion defaults mirror the archive defaults except the duration. "1" is a year count,
        // as in getAllDeletionDurationCriteria.
        if(statusCriteriaDelStr == null){
            statusCriteriaDelStr = STATUS_CLOSED_ONLY;
        }
        if(dateCriteriaDelStr == null){
            dateCriteriaDelStr = CLOSED_DATE;
        }
        if(durationCriteriaDelStr == null){
            durationCriteriaDelStr = "1";
        }
        
        logger.log(Level.FINE,"scheduleArchiveStr - Deletion @ setArchiveRuleAndSettings : {0}",scheduleArchiveStr);
        logger.log(Level.FINE,"allowExStr - Deletion @ setArchiveRuleAndSettings : {0}",allowExStr);
        logger.log(Level.FINE,"statusCriteriaStr - Deletion @ setArchiveRuleAndSettings : {0}",statusCriteriaDelStr);
        logger.log(Level.FINE,"dateCriteriaStr - Deletion @ setArchiveRuleAndSettings : {0}",dateCriteriaDelStr);
        logger.log(Level.FINE,"durationCriteriaStr - Deletion @ setArchiveRuleAndSettings : {0}",durationCriteriaDelStr);
        
        // The enable and exception flags have no defaults; a null leaves the checkbox unchecked.
        configForm.setEnableArchiveSchedule(scheduleArchiveStr);
        configForm.setAllowExceptionForArchive(allowExStr);
        configForm.setStatusCriteria(statusCriteriaStr);
        configForm.setDateCriteria(dateCriteriaStr);
        configForm.setDurationCriteria(durationCriteriaStr);
        
        // The stored deletion values are copied even when the feature flag is off.
        configForm.setEnableDeletionSchedule(isDeletionEnabled);
        configForm.setDateCriteriaDel(dateCriteriaDelStr);
        configForm.setAllowExceptionForDeletion(allowDeletionEx);
        configForm.setDurationCriteriaDel(durationCriteriaDelStr);
        configForm.setStatusCriteriaDel(statusCriteriaDelStr);
        // Interval is "0" unless a periodic schedule with a start date is found below.
        configForm.setInterval("0");
        
        // Looks up the schedule by the template name DataArchiveTemplate, not the
        // DataArchiveSchedule name used in enableDataArchvieSchedule.
        DataObject schTaskDO = AdminUtil.getInstance().getExistingSchedule("DataArchiveTemplate");

        // A non-periodic or missing schedule leaves the start fields unset and the interval at
        // "0".
        if(!schTaskDO.isEmpty() && schTaskDO.containsTable("Periodic"))
        {
           Row row = schTaskDO.getFirstRow("Periodic");
           if(row != null){
               Date sDate=(Date)row.get("START_DATE");
               if(sDate != null){
                    // Locale.US fixes calendar rules such as the first day of the week. The time
                    // zone is still the JVM default, so hours and minutes are local time.
                    GregorianCalendar cal=new GregorianCalendar(Locale.US);
                    cal.setTime(sDate);
                    // This pattern uses the default locale, so the month abbreviation in the start
                    // date follows the JVM locale.
                    SimpleDateFormat format=new SimpleDateFormat("dd MMM yyyy");
                    configForm.setStartDate(format.format(cal.getTime()));
                    // Hour and minute are written without zero padding; a time of 9:05 gives "9"
                    // and "5".
                    configForm.setHrs(cal.get(Calendar.HOUR_OF_DAY)+"");
                    configForm.setMins(cal.get(Calendar.MINUTE)+"");
                    // TIME_PERIOD is in hours; the form shows the interval in days
                    Long timePeriod = (Long)row.get("TIME_PERIOD");
                    // Integer division drops partial days. 168 hours gives 7 and 36 hours gives 1.
                    // A null TIME_PERIOD would throw on unboxing.
                    int t =(int) (timePeriod/24L);
                    String interval = t+"";
                    logger.log(Level.INFO,"interval @ setArchiveRuleAndSettings : {0}",interval);
                    configForm.setInterval(interval);
                }
           }
        }
        else
            logger.log(Level.INFO,"schTaskDO is NULL @ setArchiveRuleAndSettings ");
    }
    /**
     * Builds the criteria an archive or deletion run uses to select requests. It returns a
     * Hashtable with at most two entries: STATUS_CRITERIA for the status filter and
     * DURATION_CRITERIA for the date filter. The stored status, date and duration must be present,
     * because both helpers call equals on them. isArchiveDelete must be non-null, because it is
     * unboxed in both helpers.
     */
    public Hashtable getArchiveRuleCriteriaTable(String type,Boolean isArchiveDelete) throws Exception{
        String statusCriteriaStr = null;
        String dateCriteriaStr = null;
        String durationCriteriaStr = null;
        
        DataObject dataObj = null;
        // Only REQUESTS_DELETION reads the deletion category; any other type string reads the
        // archive settings.
        if(type.equals(deletionExceptionType))
            dataObj = getArchiveCategoryDOFromCache(deletionCategory);
        else
            dataObj = getArchiveCategoryDOFromCache(archiveCategory);
        
        // Reading whole rows and checking each for null leaves a value null when its parameter was
        // never saved.
        if(!dataObj.isEmpty()){
            logger.log(Level.INFO, "DataObject @ saveArchiveRule : {0}",dataObj);
            Criteria c = new Criteria(new Column("GlobalConfig", "PARAMETER"), statusParameter, 0);
            Row row = dataObj.getRow("GlobalConfig", c);
            if(row != null){
                statusCriteriaStr = (String)row.get("PARAMVALUE");
            }
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), dateParameter, 0);
            row = dataObj.getRow("GlobalConfig", c);
            if(row != null){
                dateCriteriaStr = (String)row.get("PARAMVALUE");
            }
            
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), durationParameter, 0);
            row = dataObj.getRow("GlobalConfig", c);
            if(row != null){
                durationCriteriaStr = (String)row.get("PARAMVALUE");
            }
        }
        logger.log(Level.INFO,"statusCriteriaStr @ saveArchiveRule : {0}",statusCriteriaStr);
        logger.log(Level.INFO,"dateCriteriaStr @ saveArchiveRule : {0}",dateCriteriaStr);
        logger.log(Level.INFO,"durationCriteriaStr @ saveArchiveRule : {0}",durationCriteriaStr);

        // Hashtable rejects null values, which is why each criterion is added only when one was
        // built.
        Hashtable returnTable = new Hashtable();
        Criteria statusCriteria = getStatusCriteria(statusCriteriaStr,isArchiveDelete);
        // A null here, from STATUS_ANY or an unknown option, means the run applies no status
        // restriction.
        if(statusCriteria != null){
            returnTable.put(statusParameter, statusCriteria);
        }
        Criteria dateAndDurationCriteria = getDateAndDurationCriteria(dateCriteriaStr, durationCriteriaStr,type,isArchiveDelete);
        if(dateAndDurationCriteria != null){
            returnTable.put(durationParameter, dateAndDurationCriteria);
        }
        return returnTable;
    }
    /**
     * Turns a status option into a Criteria on the request's status. It first finds the matching
     * StatusDefinition rows, then lists their ids or names. The result is null when the option has
     * no filter or no status definition matches.
     */
    private Criteria getStatusCriteria(String statusCriteriaStr,Boolean isArchiveDelete) throws Exception{
        Criteria returnCrit = null, c0 = null, c1 = null,c=null;

        // Resolved-or-closed matches both internal names. For example, with one Closed and one
        // Resolved definition, the later array gets two entries.
        if(statusCriteriaStr.equals(STATUS_RESOLVED_OR_CLOSED)){
            c0 = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Closed", 0);
            c1 = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Resolved", 0);
            c = c0.or(c1);
        }else if(statusCriteriaStr.equals(STATUS_CLOSED_ONLY)){
            c = new Criteria(new Column("StatusDefinition", "INTERNALNAME"), "Closed", 0);
        }else if(statusCriteriaStr.equals(STATUS_ANY_COMPLETED)){
            // Any completed status means every definition whose ISPENDING is false.
            c = new Criteria(new Column("StatusDefinition", "ISPENDING"), false, 0);
        }
        // STATUS_ANY and unknown option strings leave c null, so the database is not queried and
        // null is returned.
        if(c != null){
            DataObject dataObj = ResourcesUtil.getInstance().get("StatusDefinition", c);
            logger.log(Level.INFO, "dataObj @ getStatusCriteria : {0}",dataObj);
            if(!dataObj.isEmpty()){
                int s = dataObj.size("StatusDefinition");
                // For live requests the filter uses status ids on WorkOrderStates. For archived
                // requests it uses status names on Arc_WorkOrder, which is matched by STATUSNAME
                // rather than by id.
                if(!isArchiveDelete){
                   Long[] idArray = new Long[s]; 
                   int idx = 0;
                   for(Iterator itr = dataObj.get("StatusDefinition","STATUSID"); itr.hasNext(); ){
                   idArray[idx] = (Long)itr.next();
                   idx++;
                   }
                 // Operator 8 takes the whole array, so one Criteria covers every matching status.
                 returnCrit = new Criteria(new Column("WorkOrderStates","STATUSID"),idArray,8);
               }
              else{
                // The array size comes from size(), so it holds exactly one name per
                // StatusDefinition row loaded.
                String[] statusNameArr = new String[s]; 
                int i = 0;  
                for(Iterator itr = dataObj.get("StatusDefinition","STATUSNAME"); itr.hasNext(); ){
                  statusNameArr[i] = (String)itr.next();
                  i++;
                }
               returnCrit = new Criteria(new Column("Arc_WorkOrder","STATUSNAME"),statusNameArr,8);
              }
            }
        }
        logger.log(Level.INFO,"returnCrit @ getStatusCriteria : {0}",returnCrit);
        return returnCrit;
    }
    /**
     * Builds the age filter. It takes today's date, moves back by the stored duration, and forms a
     * cutoff at local midnight of that day. The cutoff is compared with CREATEDTIME or
     * COMPLETEDTIME of WorkOrder, or of Arc_WorkOrder when deleting archived requests.
     */
    private Criteria getDateAndDurationCriteria(String dateCriteriaStr, String durationCriteriaStr,String type,Boolean isArchiveDelete) throws Exception {
        Criteria returnCrit = null,c = null;
        String tableName = "WorkOrder";
        logger.log(Level.INFO,"durationCriteriaStr @ getDateAndDurationCriteria : {0}", durationCriteriaStr);
        // Only year, month and day are kept, so the time of day is dropped from the cutoff.
        GregorianCalendar gCal = new GregorianCalendar();
        int year = gCal.get(Calendar.YEAR);
        int month = gCal.get(Calendar.MONTH);
        int date = gCal.get(Calendar.DATE);
        logger.log(Level.INFO, "current Time  : {0}", new Date(gCal.getTimeInMillis()).toString()); 
        logger.log(Level.INFO, "current year @ getDateAndDurationCriteria : {0}", year);
        logger.log(Level.INFO, "current month @ getDateAndDurationCriteria : {0}", month);
        logger.log(Level.INFO, "current date @ getDateAndDurationCriteria : {0}", date);
        
         // For deletion the duration is a year count, so the month options below are never
         // checked. A value such as "2" moves the cutoff back two years; a non-numeric value makes
         // parseInt throw NumberFormatException.
         if(type.equals(deletionExceptionType)){
             year-=Integer.parseInt(durationCriteriaStr);
             // When deleting from the archive, the filter targets Arc_WorkOrder. Otherwise
             // deletion and archiving both target WorkOrder.
             if(isArchiveDelete){
                 tableName = "Arc_WorkOrder";
             }
         }else if(durationCriteriaStr.equals(DURATION_1_MONTH)){
            // Months can go negative. The lenient calendar built below rolls them into the
            // previous year, so January (0) minus 3 gives -3, which means October of the year
            // before.
            -- month ; 
        }else if(durationCriteriaStr.equals(DURATION_2_MONTH)){
            month -= 2;
        }else if(durationCriteriaStr.equals(DURATION_3_MONTH)){ 
            month -= 3 ; 
        }else if(durationCriteriaStr.equals(DURATION_6_MONTH)){
            month -= 6 ;
        }else if(durationCriteriaStr.equals(DURATION_1_YEAR)){ 
            year -= 1 ; 
        }else if(durationCriteriaStr.equals(DURATION_2_YEAR)){ 
            year -= 2 ; 
        }else if(durationCriteriaStr.equals(DURATION_3_YEAR)){              
            year -= 3 ; 
        }else{
            // An archive duration that matches no constant falls back to one year.
            logger.log(Level.INFO, "No Match for Duration Criteria. Setting to Default 1 YEAR");
            year -= 1 ;
        }
        // The lenient constructor also rolls over day numbers that do not exist. Day 31 moved back
        // into a 30-day month becomes the 1st of the following month.
        gCal = new GregorianCalendar(year,month,date);
        // Epoch milliseconds at local midnight of the cutoff day, the same unit the time columns
        // are compared in below.
        Long timeInMillis = gCal.getTimeInMillis();
        logger.log(Level.INFO, "current Time  : {0}", new Date(timeInMillis).toString()); 
        logger.log(Level.INFO, "current new year @ getDateAndDurationCriteria : {0}", year);
        logger.log(Level.INFO, "current new month @ getDateAndDurationCriteria : {0}", month);
        logger.log(Level.INFO, "current new date @ getDateAndDurationCriteria : {0}", date);
        logger.log(Level.INFO,"dateCriteriaStr @ getDateAndDurationCriteria : {0}",dateCriteriaStr);

        // CREATED_DATE compares CREATEDTIME with the cutoff using operator 6. Any other date
        // option, including null from a missing row, takes the else branch only if the string is
        // non-null, since equals is called on it.
        if(dateCriteriaStr.equals(CREATED_DATE)){
           returnCrit = new Criteria(new Column(tableName, "CREATEDTIME"), timeInMillis, 6);
        }else{
           // For closed dates, COMPLETEDTIME is compared with the cutoff using operator 7 and also
           // with 0 using operator 5. Both conditions are joined with and.
           returnCrit = new Criteria(new Column(tableName, "COMPLETEDTIME"), timeInMillis, 7);
           c = new Criteria(new Column(tableName, "COMPLETEDTIME"), new Long(0), 5);
           returnCrit = returnCrit.and(c);
        }
        logger.log(Level.INFO,"returnCrit @ getDateAndDurationCriteria : {0}",returnCrit);
        return returnCrit;
    }
    
    /**
     * Replaces the stored exception rules for each enabled schedule with the rows checked on the
     * form. It first collects the new rows in one DataObject, then deletes the old rows of those
     * types, then adds the new ones. When deletion is enabled it also stores the deletion select
     * query and records its QUERYID in GlobalConfig.
     */
    public void saveArchiveExceptions(HttpServletRequest request,SDArchiveConfigForm configForm) throws Exception{
        
        DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
        Criteria archiveCrit = null,c = null;
        String[] ruleIdArray = null;
        String isExForDelAllowed = "false";
        
        // Enabled state is taken from the submitted form, not from GlobalConfig. Archive exception
        // ids come from the CHECK_BOX parameters.
        if(configForm.getEnableArchiveSchedule() != null){
            ruleIdArray = request.getParameterValues("CHECK_BOX");
            saveExceptionsInArchiveTable(ruleIdArray,archiveExceptionType,request,dataObj);
            archiveCrit = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), archiveExceptionType, 0);
        }
        // Deletion exceptions use their own checkbox name, CHECK_BOX_DELETION, but go into the
        // same DataObject with a different EXCEPTION_TYPE.
        if(configForm.getEnableDeletionSchedule() != null){
            isExForDelAllowed = "true";
            ruleIdArray = request.getParameterValues("CHECK_BOX_DELETION");
            saveExceptionsInArchiveTable(ruleIdArray,deletionExceptionType,request,dataObj);
            Criteria delCriteria = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_TYPE"), deletionExceptionType, 0);
            if(archiveCrit != null){
                archiveCrit = archiveCrit.or(delCriteria);
            }else{
                archiveCrit = delCriteria;
            }
        }
        // The delete always compares EXCEPTION_ID with 0 using operator 5. The type filter is
        // added only when at least one schedule is enabled; with neither enabled, the delete uses
        // only the EXCEPTION_ID comparison.
        c = new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTION_ID"), new Long(0), 5);
        if(archiveCrit != null){
            c = c.and(archiveCrit);
        }
        // The delete runs before the add, so rows not checked this time are removed and saving
        // twice does not duplicate them.
        DataAccessUtil.getInstance().delete(c);
        // With no checked rows, nothing is added and the old rows of the enabled types stay
        // deleted.
        if(!dataObj.isEmpty()){
            logger.log(Level.INFO, "dataObj @ getExceptionQueryFromRequest : {0}",dataObj);  
            ResourcesUtil.getInstance().add(dataObj);
        }else{
            logger.log(Level.SEVERE,"dataObj is EMPTY @ getExceptionQueryFromRequest");
        }
        
        if(isExForDelAllowed.equals("true")){
            // Builds the deletion query after the new exceptions are written, taking
            // isArchiveDelete as true.
            SelectQuery sql = getSchedulingSelectQueryForRequests(deletionExceptionType,true);
            DataObject dObj =  ResourcesUtil.getInstance().constructDataObject();
            // Converts the query into rows in dObj and returns a row whose QUERYID is read after
            // dObj is added.
            Row row = QueryUtil.addSelectQueryIntoDO(sql, dObj);
            ResourcesUtil.getInstance().add(dObj);

            // Upserts the ARCHIVE_REQUEST_DELETION_SQID row so GlobalConfig points at the query
            // just saved. Only the first matching row is updated.
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), deletionCategory, 0);
            c = new Criteria(new Column("GlobalConfig", "PARAMETER"), archiveRequestDeletionSQID, 0);
            DataObject dataObject = ResourcesUtil.getInstance().get("GlobalConfig",crit.and(c));
            if(!dataObject.isEmpty()){
               Row row1 = dataObject.getFirstRow("GlobalConfig");                     
                if(row1 != null){
                    row1.set("PARAMVALUE", row.get("QUERYID"));
                    dataObject.updateRow(row1);
                    ResourcesUtil.getInstance().update(dataObject);
                }
            }else{
                // The first time, a new GlobalConfig row is inserted under the deletion category.
                dataObject =  ResourcesUtil.getInstance().constructDataObject();
                Row row1 = new Row("GlobalConfig");
                row1.set("CATEGORY", deletionCategory);
                row1.set("PARAMETER", archiveRequestDeletionSQID);
                row1.set("PARAMVALUE", row.get("QUERYID"));
                dataObject.addRow(row1);
                ResourcesUtil.getInstance().add(dataObject);
            }
            logger.log(Level.FINE,"DataObject after updating archive exception queryid ::: {0}",dataObject);
        }
    }
    /**
     * Builds the request-selection query in two steps through SDArchiveQueryUtil: a query for the
     * exception rules of the given type, then an archive rule query built around it. Rendering the
     * SQL for the log asks RelationalAPI to generate it on every call.
     */
    public SelectQuery getSchedulingSelectQueryForRequests(String type,Boolean isArchiveDelete) throws Exception{
        SDArchiveQueryUtil queryUtil = SDArchiveQueryUtil.getInstance();
        SelectQuery exceptionListQuery = queryUtil.getExceptionRuleSelectQuery(type,isArchiveDelete);
        SelectQuery archiveRuleQuery = queryUtil.getArchiveRuleSelectQuery(exceptionListQuery, type,isArchiveDelete);
        logger.log(Level.INFO,"select query @ getSchedulingSelectQueryForRequests : {0} for exception type :: {1}",new Object[]{RelationalAPI.getInstance().getSelectSQL(archiveRuleQuery),type});
        return archiveRuleQuery;
    }
    /**
     * Turns the checked form rows into Archive_Exceptions rows added to the caller's dataObj.
     * Nothing is persisted here; saveArchiveExceptions commits them. A null or empty id array adds
     * nothing.
     */
    public void saveExceptionsInArchiveTable(String[] ruleIdArray,String exType,HttpServletRequest request,DataObject dataObj) throws Exception{
        if(ruleIdArray != null && ruleIdArray.length > 0){
            logger.log(Level.INFO,"Exception type : {0} Length of exception array : {1}",new Object[]{exType,ruleIdArray});
            for (int i = 0; i < ruleIdArray.length; i++) {
                String id = ruleIdArray[i];
                // Each checked id names a group of fields: RULE_CRITERIA_<id>, MATCH_CRITERIA_<id>
                // and SELECT_DATA_<id>.
                String ruleCriteriaVal = request.getParameter("RULE_CRITERIA_" + id);
                if(ruleCriteriaVal != null){
                    // Translates the column code to its name. For example, RULE_CRITERIA_3 = "4"
                    // gives TITLE. Codes that are not in ruleStringMap, such as "13", skip the
                    // row.
                    String ruleCriteria =(String)ruleStringMap.get(ruleCriteriaVal);
                    if(ruleCriteria != null){
                        // The match condition and value are stored as sent and are not checked
                        // against getMatchingCriteriaList.
                        String matchCriteria = request.getParameter("MATCH_CRITERIA_" + id);
                        String selectData = request.getParameter("SELECT_DATA_" + id);
                        logger.log(Level.INFO, "ruleCriteria Length @ getExceptionQueryFromRequest : {0}", ruleCriteria);
                        logger.log(Level.INFO, "matchCriteria Length @ getExceptionQueryFromRequest : {0}", matchCriteria);
                        logger.log(Level.INFO, "selectData Length @ getExceptionQueryFromRequest : {0}", selectData);
                        Row row = new Row("Archive_Exceptions");
                        row.set("RULE_STRING", ruleCriteria);
                        row.set("CONDITION_STRING", matchCriteria);
                        row.set("VALUE", selectData);
                        row.set("EXCEPTION_TYPE", exType);
                        dataObj.addRow(row);
                    }
                }
            }
        }
    }
    /**
     * Reads the SDARCHIVE row whose PARAMETER is LAST_ARCHIVE_TIME straight from the database,
     * without the cache.
     */
    private DataObject getLastArchiveTimeDO() throws Exception{
        Criteria c = new Criteria(new Column("GlobalConfig","CATEGORY"), archiveCategory, 0);
        Criteria c1 = new Criteria(new Column("GlobalConfig","PARAMETER"), lastArchiveTimeParameter, 0);
        c = c.and(c1);
        return ResourcesUtil.getInstance().get("GlobalConfig",c);
    }
    /**
     * Returns null when no last archive time has been saved. Otherwise it returns the first
     * matching PARAMVALUE cast to String.
     */
    public String getLastArchiveTime() throws Exception{
        String timeString = null;
        DataObject dataObj = getLastArchiveTimeDO();
        if(!dataObj.isEmpty()){
            timeString = (String)dataObj.getFirstValue("GlobalConfig","PARAMVALUE");
        }
        return timeString;
    }
    /**
     * Upserts the LAST_ARCHIVE_TIME row with the given epoch milliseconds, autoboxed to Long in
     * PARAMVALUE.
     */
    public void saveLastArchiveTime(long timeInMilliSeconds) throws Exception{
        
        DataObject dataObj = getLastArchiveTimeDO();
            
        // When nothing is stored, the new row is added to the DataObject returned by the lookup,
        // and that DataObject is inserted with add.
        if(dataObj.isEmpty()){
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", archiveCategory);
            row.set("PARAMETER", lastArchiveTimeParameter);
            row.set("PARAMVALUE", timeInMilliSeconds);
            dataObj.addRow(row);
            logger.log(Level.INFO,"Going to Add DataObject @ saveLastArchiveTime : {0}",dataObj);
            dataObj = ResourcesUtil.getInstance().add(dataObj);
            logger.log(Level.INFO,"Added New DataObject @ saveLastArchiveTime : {0}",dataObj);
        }
        else{
            // Only the first matching row is updated if there is more than one.
            Row row = dataObj.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", timeInMilliSeconds);
            dataObj.updateRow(row);
            logger.log(Level.INFO,"Going to Update DataObject @ saveLastArchiveTime : {0}",dataObj);
            dataObj = ResourcesUtil.getInstance().update(dataObj);
            logger.log(Level.INFO,"Updated New DataObject @ saveLastArchiveTime : {0}",dataObj);
        } 
    }
    /**
     * Checks the archive enable flag through ServiceDeskUtil's cached GlobalConfig DataObject, not
     * the database. It returns false when the table, the row or the value is missing.
     */
    public boolean isDataArchiveScheduleEnabled() throws Exception{
	DataObject dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if(dObject.containsTable("GlobalConfig")){
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SDARCHIVE", 0);
            // The literals here are the same values as archiveCategory and
            // scheduleArchiveParameter.
            cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "SCHEDULE_ARCHIVE", 0);
            Row row = dObject.getRow("GlobalConfig",cri);
            if(row!=null){
                String isArchiveEnabled = (String)row.get("PARAMVALUE");
                if(isArchiveEnabled !=null){
                    // Boolean.valueOf ignores case, so "TRUE" gives true and any value other than
                    // some casing of "true", such as "yes", gives false.
                    return Boolean.valueOf(isArchiveEnabled);
                }
            } 
        }
        return false;
    }   
    
    /**
     * Same check for the deletion enable flag, using the category and parameter fields instead of
     * literals.
     */
    public boolean isSchedulingDeletionEnabled() throws Exception{
	DataObject dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if(dObject.containsTable("GlobalConfig")){
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), deletionCategory, 0);
            cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), scheduleDeletionParameter, 0);
            Row row = dObject.getRow("GlobalConfig",cri);
            if(row!=null){
                String isDeletionEnabled = (String)row.get("PARAMVALUE");
                if(isDeletionEnabled !=null){
                    // new Boolean(String) parses the same way as Boolean.valueOf, and the result
                    // is unboxed to the primitive return type.
                    return new Boolean (isDeletionEnabled);
                }
            } 
        }
        return false;
    }
}
