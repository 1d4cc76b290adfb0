/*
 * Holds the context of one request operation as plain mutable fields, so the steps of a single
 * call can pass flags, values from before the change and partly built list queries to each other
 * without putting them on the bean. Most members are a setter and getter pair with no logic: an
 * earlier step writes and a later step reads, so a value set late is not seen by a step that
 * already ran. populateChangesFromBean derives the template and resource change flags from an old
 * and a new bean. mergeToOperationSpecificHistoryDO folds history rows into one data object that
 * it creates on first use. Two add methods keep their lists free of nulls and repeats, and clone
 * duplicates four collections while sharing every other field.
 */
package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.logging.Logger;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What one API call on a request carries between its handler, listener, transformer and utilities
 * beside the bean: flags set by the caller (mail, import, split...), values kept from before the
 * change, and the pieces of the list query being built.
 */
public class WorkOrderTransientObject implements Cloneable {

    private static Logger logger = Logger.getLogger(WorkOrderTransientObject.class.getName());

    /**
     * Primitive flags such as this one start false and their setters cannot store null.
     */
    private boolean skipRequestLifeCycle;
    private boolean skipRequestSimpleTimer;
    /**
     * The wrapped Boolean flags start as Boolean.FALSE, but most of their setters take a Boolean,
     * so a null passed in is stored and returned by the getter, and unboxing that value throws
     * NullPointerException.
     */
    private Boolean skipTemplateMandatoryFieldsCheck = Boolean.FALSE;
    /**
     * Raw list with no element type, stored and returned by reference: a caller that later edits
     * the list it passed in, or the one it got back, changes what this object holds.
     */
    private ArrayList templateTaskList;
    private boolean isFromImportRequest;
    private Boolean skipRLCMandatoryValidation = Boolean.FALSE;
    /**
     * The history data object set by the caller is kept apart from operationSpecificHistoryDO,
     * which only mergeToOperationSpecificHistoryDO fills.
     */
    private DataObject historyDO;
    private Boolean isFromSplitRequest = Boolean.FALSE;
    private Boolean isInternalScheduleDirectDelete = Boolean.FALSE;
    private Boolean isFromMail = Boolean.FALSE;
    private Boolean ignoreInvalidFieldsForRequester = Boolean.FALSE;
    private Boolean skipValidTemplateCheck = Boolean.FALSE;
    private Boolean isInternalAPICall = Boolean.FALSE;
    private Boolean isCreatedFromBouncedMail = Boolean.FALSE;
    private Boolean canIncludeTechnicianAsRequester = Boolean.FALSE;
    /**
     * Raw map stored by reference, and shared with any clone.
     */
    private HashMap requestMailProperties;
    private RequestMail requestMail;
    private boolean canResetRLCForInvalidTransition;
    private boolean ignoreNewValueForInvalidTransition;
    private boolean skipServiceModuleEnabledCheck;
    /**
     * Set only through setOldWOBean; populateChangesFromBean takes its beans as arguments and does
     * not read this field.
     */
    private WorkOrder oldWOBean;
    /**
     * Starts empty and has no setter, so it is never null; addToDeleteAttachmentList keeps it free
     * of null and repeated ids, in order of first addition.
     */
    private ArrayList<Long> attachmentToDeleteList = new ArrayList<Long>();
    private boolean forMoveTicket;
    /**
     * Has no setter, so callers fill the live map returned by getAttachmentDetailsMap, keyed by
     * file.
     */
    private Map<File, Long> attachmentDetailsMap = new HashMap<File, Long>();
    /**
     * Written only by populateChangesFromBean and has no setter, so it stays false until that
     * method sees a new template id that differs from the old one.
     */
    private boolean isTemplateChanged;
    private Boolean addResolutionToLinkedRequests = Boolean.FALSE;
    private JSONObject noteComments;
    private boolean removeOnHoldScheduler;
    private boolean skipTechAutoAssign;
    private boolean isTechAssignedByTAA;
    /**
     * This value and statusBeforeBR are only stored and returned here; a caller sets them and a
     * later step reads them back unchanged.
     */
    private Long techBeforeApplyingBR;
    private boolean isTemplateChangedInBR;
    private boolean requestTemplateTaskListPresent;
    private Long requestTemplateId;
    private Boolean isAddRecentItemsEnabled = Boolean.FALSE;
    private boolean fromApproval;
    private boolean nMIPreview;
    private DataObject oldDataObject;
    private HashSet templateFields;
    private boolean resetLifeCycle;
    private boolean skipRLCBeforeRoleValidation;
    private boolean skipRLCDuringRulesValidation;
    private boolean skipRLCBeforeRulesValidation;
    private boolean returnI18NValuesForRLCMandatoryException;
    private Boolean skipTemplateMandatoryForListView = Boolean.FALSE;
    /**
     * Starts empty with no setter, so callers fill the list returned by getOrgRoleList. Unlike the
     * four collections copied in clone, this list and approveUserList stay shared between an
     * object and its clones.
     */
    private ArrayList<Long> orgRoleList = new ArrayList<Long>();
    private ArrayList<String> approveUserList = new ArrayList<String>();
    private RequestLifeCycleExecutor lifeCycleExecutor;
    private Long statusBeforeBR;
    private boolean skipBusinessRules;
    private boolean skipCustomTrigger;
    private String loadUdfFor = "";
    private boolean isStatusChangedInBR;
    private DataObject dOForAfterDBEvent;
    private DataObject dataObjectOfEntity;
    private boolean skipTransformForInternalGET;
    private JSONObject assignComments;
    private boolean isNotesAdded;
    private HashMap<Long,Long> woProjects;
    private HashMap<Long,Boolean> requestDependency;
    private boolean skipCheckForClosingRules;
    private boolean isExport;
    /**
     * Holds the template id seen before the first template change; populateChangesFromBean sets it
     * only while it is still null, and setOldRequestTemplateId may overwrite it at any time.
     */
    private Long oldRequestTemplateId;
    /**
     * Stays null until mergeToOperationSpecificHistoryDO receives a non-null data object.
     */
    private DataObject operationSpecificHistoryDO;
    private boolean isLoggedInUserAnEditor;
    private WOConvenienceOperations currentConvenienceOperation;
    private boolean isResourcesChanged;
    private boolean isFromReqReply;
    /**
     * Starts with WorkOrder as its only entry, so the base table leads the join list before any
     * addJoinTables call.
     */
    private ArrayList<String> joinTables = new ArrayList<String>(Arrays.asList("WorkOrder"));
    /**
     * Starts empty with no setter; getFilterFields returns this same array for callers to append
     * to, and clone shares it.
     */
    private JSONArray filterFields = new JSONArray();
    private SelectQuery listApiNewQuery;
    /**
     * Starts empty, but setWoIdsSelectedInGetAll stores whatever it receives, null included, which
     * is why clone checks this field for null.
     */
    private ArrayList<Long> woIdsSelectedInGetAll = new ArrayList<Long>();
    private Criteria listviewApiCriteria;
    private boolean isSystemUserAsRequester;
    private WorkOrder oldWOBeanForValidation;
    private boolean isFromPMTask;
    /**
     * Set only together with isFromPMTask through setIsFromPMTask.
     */
    private Long pmTaskID;
    private DataObject siteDetailsDO;
    private DataObject personalityDO;
    private boolean isTimerStoppedBySystem;
    private String fromModule;
    private Long copiedFromId;
    private Boolean isFromQuickCreate = Boolean.FALSE;
    private EntityMessages responseMessage;
    private boolean isTemplateTaskListModified;

    /**
     * Stays null until setWorklogDetails is called; the getter does not substitute an empty map.
     */
    private HashMap<String, JSONObject> worklogDetails;

    // Work to run once if the request's transaction fails after it was queued (a history entry
    // that must survive the rollback, for instance); the handler runs it and empties it.
    public Optional<Function> transactionFailureFunction = Optional.empty();

    public void setSkipRequestLifeCycle(boolean skipRequestLifeCycle) {
        this.skipRequestLifeCycle = skipRequestLifeCycle;
    }

    public void setSkipRequestSimpleTimer(boolean skipRequestSimpleTimer) {
        this.skipRequestSimpleTimer = skipRequestSimpleTimer;
    }

    public void setSkipTemplateMandatoryFieldsCheck(Boolean skipTemplateMandatoryFieldsCheck) {
        this.skipTemplateMandatoryFieldsCheck = skipTemplateMandatoryFieldsCheck;
    }

    public void setTemplateTaskList(ArrayList templateTaskList) {
        this.templateTaskList = templateTaskList;
    }

    public void setIsFromImportRequest(boolean isFromImportRequest) {
        this.isFromImportRequest = isFromImportRequest;
    }

    public void setSkipRLCMandatoryValidation(Boolean skipRLCMandatoryValidation) {
        this.skipRLCMandatoryValidation = skipRLCMandatoryValidation;
    }

    public void setHistoryDO(DataObject historyDO) {
        this.historyDO = historyDO;
    }

    public void setIsFromSplitRequest(Boolean isFromSplitRequest) {
        this.isFromSplitRequest = isFromSplitRequest;
    }

    /**
     * Null ids are ignored and an id already listed is not added again; contains scans the list,
     * so each call takes time linear in its length. Example: adding 12, 12, null and 7 leaves [12,
     * 7].
     */
    public void addToDeleteAttachmentList(Long attachmentId) {
        if (attachmentId != null && !attachmentToDeleteList.contains(attachmentId)) {
            attachmentToDeleteList.add(attachmentId);
        }
    }

    /**
     * Takes a primitive that is boxed into the Boolean field, so unlike setIsFromSplitRequest this
     * setter can never store null.
     */
    public void setIsInternalScheduleDirectDelete(boolean isInternalScheduleDirectDelete) {
        this.isInternalScheduleDirectDelete = isInternalScheduleDirectDelete;
    }

    public void setIsFromMail(Boolean isFromMail) {
        this.isFromMail = isFromMail;
    }

    public void setIgnoreInvalidFieldsForRequester(Boolean ignoreInvalidFieldsForRequester) {
        this.ignoreInvalidFieldsForRequester = ignoreInvalidFieldsForRequester;
    }

    public void setSkipValidTemplateCheck(Boolean skipValidTemplateCheck) {
        this.skipValidTemplateCheck = skipValidTemplateCheck;
    }

    public void setIsInternalAPICall(Boolean isInternalAPICall) {
        this.isInternalAPICall = isInternalAPICall;
    }

    public void setIsCreatedFromBouncedMail(Boolean isCreatedFromBouncedMail) {
        this.isCreatedFromBouncedMail = isCreatedFromBouncedMail;
    }

    public void setCanIncludeTechnicianAsRequester(Boolean canIncludeTechnicianAsRequester) {
        this.canIncludeTechnicianAsRequester = canIncludeTechnicianAsRequester;
    }

    public void setRequestMailProperties(HashMap requestMailProperties) {
        this.requestMailProperties = requestMailProperties;
    }

    public void setRequestMail(RequestMail requestMail) {
        this.requestMail = requestMail;
    }

    public void setCanResetRLCForInvalidTransition(boolean canResetRLCForInvalidTransition) {
        this.canResetRLCForInvalidTransition = canResetRLCForInvalidTransition;
    }

    public void setIgnoreNewValueForInvalidTransition(boolean ignoreNewValueForInvalidTransition) {
        this.ignoreNewValueForInvalidTransition = ignoreNewValueForInvalidTransition;
    }

    public void setSkipServiceModuleEnabledCheck(boolean skipServiceModuleEnabledCheck) {
        this.skipServiceModuleEnabledCheck = skipServiceModuleEnabledCheck;
    }

    public WorkOrder getOldWOBean() {
        return oldWOBean;
    }

    /**
     * Returns the live list, not a copy; adding to it directly skips the null and repeat checks of
     * addToDeleteAttachmentList.
     */
    public ArrayList<Long> getAttachmentToDeleteList() {
        return attachmentToDeleteList;
    }

    public boolean getForMoveTicket() {
        return forMoveTicket;
    }

    public Map<File, Long> getAttachmentDetailsMap() {
        return attachmentDetailsMap;
    }

    /** Notes what the edit changes: the template and the resource (service question) answers. */
    public void populateChangesFromBean(WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
        // When either bean is missing, the method returns at once without touching
        // isTemplateChanged, isResourcesChanged or oldRequestTemplateId, so values from an earlier
        // call remain.
        if (woOldBean == null || woNewBean == null) {
            return;
        }
        Long oldTemplateId = woOldBean.getTemplateID();
        Long newTemplateId = woNewBean.getTemplateID();
        // A change needs a non-null new id that differs from the old one. Old 5 and new 7 gives
        // true; old 5 and new null gives false, as does old 7 and new 7; old null and new 7 gives
        // true.
        isTemplateChanged = newTemplateId != null && !newTemplateId.equals(oldTemplateId);
        // Only the first detected change records its old id. Calls with 5 to 7 and then 7 to 9
        // leave oldRequestTemplateId at 5. After the old-null case it stays null, so a later
        // change may still fill it.
        if (isTemplateChanged && oldRequestTemplateId == null) {
            oldRequestTemplateId = oldTemplateId;
        }
        // Recomputed on every call that has both beans, whatever the template result. An exception
        // from this call propagates after isTemplateChanged and oldRequestTemplateId have already
        // been updated.
        isResourcesChanged = WorkOrderAPIUtil.getInstance().isResourceModified(woOldBean, woNewBean);
    }

    public boolean getIsTemplateChanged() {
        return isTemplateChanged;
    }

    public void setAddResolutionToLinkedRequests(Boolean addResolutionToLinkedRequests) {
        this.addResolutionToLinkedRequests = addResolutionToLinkedRequests;
    }

    public void setNoteComments(JSONObject noteComments) {
        this.noteComments = noteComments;
    }

    public void setAssignComments(JSONObject assignComments) {
        this.assignComments = assignComments;
    }

    public boolean getRemoveOnHoldScheduler() {
        return removeOnHoldScheduler;
    }

    public void mergeToOperationSpecificHistoryDO(DataObject historyDO) throws Exception {
        // A null argument is ignored and does not create the data object, so
        // getOperationSpecificHistoryDO returns null when nothing was merged.
        if (historyDO == null) {
            return;
        }
        // Created on first use so callers can merge several history objects without setting one up
        // first.
        if (operationSpecificHistoryDO == null) {
            operationSpecificHistoryDO = DataAccess.constructDataObject();
        }
        // Every call merges into the same object, so history from all calls builds up here for as
        // long as this transient object is used.
        operationSpecificHistoryDO.merge(historyDO);
    }

    public boolean getSkipTechAutoAssign() {
        return skipTechAutoAssign;
    }

    public void setIsTechAssignedByTAA(boolean isTechAssignedByTAA) {
        this.isTechAssignedByTAA = isTechAssignedByTAA;
    }

    public void setCurrentConvenienceOperation(WOConvenienceOperations currentConvenienceOperation) {
        this.currentConvenienceOperation = currentConvenienceOperation;
    }

    public Long getTechBeforeApplyingBR() {
        return techBeforeApplyingBR;
    }

    public boolean getIsTemplateChangedInBR() {
        return isTemplateChangedInBR;
    }

    public ArrayList getTemplateTaskList() {
        return templateTaskList;
    }

    public boolean isRequestTemplateTaskListPresent() {
        return requestTemplateTaskListPresent;
    }

    public DataObject getHistoryDO() {
        return historyDO;
    }

    /** A table the list query must join; each is kept once, WorkOrder first. */
    public void addJoinTables(String tableName) {
        // Null names are ignored, and names are compared with equals, so two names that differ
        // only in case count as separate tables. Example: adding Priority twice and null once
        // leaves [WorkOrder, Priority].
        if (tableName != null && !joinTables.contains(tableName)) {
            joinTables.add(tableName);
        }
    }

    public void setRequestTemplateId(Long requestTemplateId) {
        this.requestTemplateId = requestTemplateId;
    }

    public void setIsAddRecentItemsEnabled(boolean isAddRecentItemsEnabled) {
        this.isAddRecentItemsEnabled = isAddRecentItemsEnabled;
    }

    public void setFromApproval(boolean fromApproval) {
        this.fromApproval = fromApproval;
    }

    public void setNMIPreview(boolean nMIPreview) {
        this.nMIPreview = nMIPreview;
    }

    public void setOldDataObject(DataObject oldDataObject) {
        this.oldDataObject = oldDataObject;
    }

    public void setOldWOBean(WorkOrder oldWOBean) {
        this.oldWOBean = oldWOBean;
    }

    /**
     * Raw set that stays null until setTemplateFields stores one by reference.
     */
    public HashSet getTemplateFields() {
        return templateFields;
    }

    public boolean getCanResetRLCForInvalidTransition() {
        return canResetRLCForInvalidTransition;
    }

    public boolean getResetLifeCycle() {
        return resetLifeCycle;
    }

    public boolean getSkipRLCBeforeRoleValidation() {
        return skipRLCBeforeRoleValidation;
    }

    public boolean getSkipRLCDuringRulesValidation() {
        return skipRLCDuringRulesValidation;
    }

    public Boolean getSkipRLCMandatoryValidation() {
        return skipRLCMandatoryValidation;
    }

    public boolean getSkipRLCBeforeRulesValidation() {
        return skipRLCBeforeRulesValidation;
    }

    public boolean getIgnoreNewValueForInvalidTransition() {
        return ignoreNewValueForInvalidTransition;
    }

    public boolean getSkipRequestLifeCycle() {
        return skipRequestLifeCycle;
    }

    public boolean getReturnI18NValuesForRLCMandatoryException() {
        return returnI18NValuesForRLCMandatoryException;
    }

    public Boolean getIsFromMail() {
        return isFromMail;
    }

    public void setSkipTemplateMandatoryForListView(Boolean skipTemplateMandatoryForListView) {
        this.skipTemplateMandatoryForListView = skipTemplateMandatoryForListView;
    }

    public boolean isNMIPreview() {
        return nMIPreview;
    }

    public boolean getFromApproval() {
        return fromApproval;
    }

    public ArrayList<Long> getOrgRoleList() {
        return orgRoleList;
    }

    public ArrayList<String> getApproveUserList() {
        return approveUserList;
    }

    public RequestLifeCycleExecutor getLifeCycleExecutor() {
        return lifeCycleExecutor;
    }

    public void setLifeCycleExecutor(RequestLifeCycleExecutor lifeCycleExecutor) {
        this.lifeCycleExecutor = lifeCycleExecutor;
    }

    public void setStatusBeforeBR(Long statusBeforeBR) {
        this.statusBeforeBR = statusBeforeBR;
    }

    public void setTechBeforeApplyingBR(Long techBeforeApplyingBR) {
        this.techBeforeApplyingBR = techBeforeApplyingBR;
    }

    public boolean getSkipBusinessRules() {
        return skipBusinessRules;
    }

    public boolean getSkipCustomTrigger() {
        return skipCustomTrigger;
    }

    public boolean getSkipRequestSimpleTimer() {
        return skipRequestSimpleTimer;
    }

    public String getLoadUdfFor() {
        return loadUdfFor;
    }

    public void setLoadUdfFor(String loadUdfFor) {
        this.loadUdfFor = loadUdfFor;
    }

    public void setIsStatusChangedInBR(boolean isStatusChangedInBR) {
        this.isStatusChangedInBR = isStatusChangedInBR;
    }

    public void setIsTemplateChangedInBR(boolean isTemplateChangedInBR) {
        this.isTemplateChangedInBR = isTemplateChangedInBR;
    }

    public Long getStatusBeforeBR() {
        return statusBeforeBR;
    }

    public void setDOForAfterDBEvent(DataObject dOForAfterDBEvent) {
        this.dOForAfterDBEvent = dOForAfterDBEvent;
    }

    public DataObject getDataObjectOfEntity() {
        return dataObjectOfEntity;
    }

    public void setSkipTransformForInternalGET(boolean skipTransformForInternalGET) {
        this.skipTransformForInternalGET = skipTransformForInternalGET;
    }

    public JSONObject getAssignComments() {
        // none given: an empty object, which adds no note
        return assignComments == null ? new JSONObject() : assignComments;
    }

    public void setIsNotesAdded(boolean isNotesAdded) {
        this.isNotesAdded = isNotesAdded;
    }

    /**
     * While unset, this returns a new empty object on each call, so anything put into the returned
     * object is lost; only an object given to setNoteComments is kept.
     */
    public JSONObject getNoteComments() {
        return noteComments == null ? new JSONObject() : noteComments;
    }

    public DataObject getDOForAfterDBEvent() {
        return dOForAfterDBEvent;
    }

    public Boolean getAddResolutionToLinkedRequests() {
        return addResolutionToLinkedRequests;
    }

    public void setWoProjects(HashMap<Long,Long> woProjects) {
        this.woProjects = woProjects;
    }

    public void setRequestDependency(HashMap<Long,Boolean> requestDependency) {
        this.requestDependency = requestDependency;
    }

    public void setWorklogDetails(HashMap<String,JSONObject> worklogDetails) {
        this.worklogDetails = worklogDetails;
    }

    public boolean getSkipTransformForInternalGET() {
        return skipTransformForInternalGET;
    }

    public boolean getIsNotesAdded() {
        return isNotesAdded;
    }

    public HashMap<Long,Long> getWoProjects() {
        return woProjects;
    }

    public HashMap<Long,Boolean> getRequestDependency() {
        return requestDependency;
    }

    public HashMap<String, JSONObject> getworklogDetails() {
        return worklogDetails;
    }

    public void setSkipCheckForClosingRules(boolean skipCheckForClosingRules) {
        this.skipCheckForClosingRules = skipCheckForClosingRules;
    }

    public boolean getSkipCheckForClosingRules() {
        return skipCheckForClosingRules;
    }

    public Boolean getSkipTemplateMandatoryFieldsCheck() {
        return skipTemplateMandatoryFieldsCheck;
    }

    public Boolean getIsAddRecentItemsEnabled() {
        return isAddRecentItemsEnabled;
    }

    public void setIsExport(boolean isExport) {
        this.isExport = isExport;
    }

    public Long getOldRequestTemplateId() {
        return oldRequestTemplateId;
    }

    public void setOldRequestTemplateId(Long oldRequestTemplateId) {
        this.oldRequestTemplateId = oldRequestTemplateId;
    }

    public Long getRequestTemplateId() {
        return requestTemplateId;
    }

    public Boolean getIsInternalScheduleDirectDelete() {
        return isInternalScheduleDirectDelete;
    }

    public boolean getIsExport() {
        return isExport;
    }

    public void setDataObjectOfEntity(DataObject dataObjectOfEntity) {
        this.dataObjectOfEntity = dataObjectOfEntity;
    }

    public DataObject getOperationSpecificHistoryDO() {
        return operationSpecificHistoryDO;
    }

    public boolean getIsLoggedInUserAnEditor() {
        return isLoggedInUserAnEditor;
    }

    public WOConvenienceOperations getCurrentConvenienceOperation() {
        return currentConvenienceOperation;
    }

    public boolean getIsTechAssignedByTAA() {
        return isTechAssignedByTAA;
    }

    public boolean getIsResourcesChanged() {
        return isResourcesChanged;
    }

    public boolean getIsFromReqReply() {
        return isFromReqReply;
    }

    /**
     * Live list: adding to it directly skips the null and repeat checks of addJoinTables.
     */
    public ArrayList<String> getJoinTables() {
        return joinTables;
    }

    public JSONArray getFilterFields() {
        return filterFields;
    }

    public void setListApiNewQuery(SelectQuery listApiNewQuery) {
        this.listApiNewQuery = listApiNewQuery;
    }

    /**
     * Stores the list it is given rather than a copy, and may store null, which
     * getWoIdsSelectedInGetAll then returns.
     */
    public void setWoIdsSelectedInGetAll(ArrayList<Long> woIdsSelectedInGetAll) {
        this.woIdsSelectedInGetAll = woIdsSelectedInGetAll;
    }

    public void setListviewApiCriteria(Criteria listviewApiCriteria) {
        this.listviewApiCriteria = listviewApiCriteria;
    }

    public void setTemplateFields(HashSet templateFields) {
        this.templateFields = templateFields;
    }

    public ArrayList<Long> getWoIdsSelectedInGetAll() {
        return woIdsSelectedInGetAll;
    }

    public Criteria getListviewApiCriteria() {
        return listviewApiCriteria;
    }

    public SelectQuery getListApiNewQuery() {
        return listApiNewQuery;
    }

    public Boolean getCanIncludeTechnicianAsRequester() {
        return canIncludeTechnicianAsRequester;
    }

    public Boolean getIsInternalAPICall() {
        return isInternalAPICall;
    }

    public boolean getIsSystemUserAsRequester() {
        return isSystemUserAsRequester;
    }

    public WorkOrder getOldWOBeanForValidation() {
        return oldWOBeanForValidation;
    }

    public boolean getIsFromPMTask() {
        return isFromPMTask;
    }

    // A request raised by a scheduled maintenance (PM task): the maintenance's id.
    public void setIsFromPMTask(boolean isFromPMTask, Long pmTaskID) {
        // The flag and the id are stored together exactly as passed, so passing false with an id
        // still keeps the id, and getPMTaskID returns it.
        this.isFromPMTask = isFromPMTask;
        this.pmTaskID = pmTaskID;
    }

    public Long getPMTaskID() {
        return pmTaskID;
    }

    public DataObject getSiteDetailsDO() {
        return siteDetailsDO;
    }

    public void setSiteDetailsDO(DataObject siteDetailsDO) {
        this.siteDetailsDO = siteDetailsDO;
    }

    public DataObject getOldDataObject() {
        return oldDataObject;
    }

    public DataObject getPersonalityDO() {
        return personalityDO;
    }

    public Boolean getSkipValidTemplateCheck() {
        return skipValidTemplateCheck;
    }

    public Boolean getIsFromSplitRequest() {
        return isFromSplitRequest;
    }

    public boolean getIsFromImportRequest() {
        return isFromImportRequest;
    }

    public void setIsTimerStoppedBySystem(boolean isTimerStoppedBySystem) {
        this.isTimerStoppedBySystem = isTimerStoppedBySystem;
    }

    public HashMap getRequestMailProperties() {
        return requestMailProperties;
    }

    public RequestMail getRequestMail() {
        return requestMail;
    }

    public String getFromModule() {
        return fromModule;
    }

    public Long getCopiedFromId() {
        return copiedFromId;
    }

    public Boolean getIsCreatedFromBouncedMail() {
        return isCreatedFromBouncedMail;
    }

    public boolean getIsTimerStoppedBySystem() {
        return isTimerStoppedBySystem;
    }

    public void setIsFromQuickCreate(Boolean isFromQuickCreate) {
        this.isFromQuickCreate = isFromQuickCreate;
    }

    public void setSkipCustomTrigger(boolean skipCustomTrigger) {
        this.skipCustomTrigger = skipCustomTrigger;
    }

    public EntityMessages getResponseMessage() {
        return responseMessage;
    }

    public void setIsTemplateTaskListModified(boolean isTemplateTaskListModified) {
        this.isTemplateTaskListModified = isTemplateTaskListModified;
    }

    /**
     * Overrides the flag computed by populateChangesFromBean, and a later populateChangesFromBean
     * call with both beans overrides this value in turn.
     */
    public void setIsResourcesChanged(boolean isResourcesChanged) {
        this.isResourcesChanged = isResourcesChanged;
    }

    public void setRequestTemplateTaskListPresent(boolean requestTemplateTaskListPresent) {
        this.requestTemplateTaskListPresent = requestTemplateTaskListPresent;
    }

    /**
     * Stored as given; nothing here merges messages, so a second call replaces the first.
     */
    public void setResponseMessage(EntityMessages responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * A copy for another request made from the same input (one request per group of a mail):
     * values are shared, the lists and maps that collect per-request results are copied.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies every field value into the new object, so data objects, JSON
            // objects, beans, the life-cycle executor, the raw maps and transactionFailureFunction
            // are shared by both objects afterwards.
            WorkOrderTransientObject copy = (WorkOrderTransientObject) super.clone();
            // Each of these four collections is copied into a new container that holds the same
            // elements. Adding to or removing from one object's list leaves the other unchanged,
            // but the elements themselves are shared, and a null field stays null in the copy.
            copy.attachmentToDeleteList = attachmentToDeleteList == null ? null : new ArrayList<Long>(attachmentToDeleteList);
            copy.attachmentDetailsMap = attachmentDetailsMap == null ? null : new HashMap<File, Long>(attachmentDetailsMap);
            copy.joinTables = joinTables == null ? null : new ArrayList<String>(joinTables);
            copy.woIdsSelectedInGetAll = woIdsSelectedInGetAll == null ? null : new ArrayList<Long>(woIdsSelectedInGetAll);
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable and its superclass is Object, so super.clone does not
            // throw here; wrapping the checked exception spares clone a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
