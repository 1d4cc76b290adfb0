/*
 * Acts as a facade over the bridge interface: nearly every method forwards its arguments to a
 * module utility and returns that result unchanged, usually through a singleton fetched with
 * getInstance() at call time. The class declares no fields, so it keeps no state between calls,
 * and any caching or call-order rules live in the delegates. A few methods add logic of their own.
 * These are the overload chain that builds a requester form, membership checks that turn lookup
 * tables into Boolean answers, and module-based routing for operational time and change
 * authorization. Others are tolerant parsing of asset ids, URL parsing for an API key check, and
 * assembling a status JSON for AI notifications and the bot. Several integration hooks print
 * exceptions instead of rethrowing them, so their callers carry on after a failure.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.action.SolutionsListViewController;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.util.HDAdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.transformer.WorkOrderTransformer;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.ActivitiesUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.actionplugin.change.ChangeActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.compliance.pii.PIIServiceDeskUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.imports.ProjectImportForMS;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.integrations.DCIntegration;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMPMenuHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMPTechnicianHandler;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.setup.action.ADMPMenuLoader;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.setup.util.UserMergeServicedeskUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.HeaderUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.ProductTourUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.utils.SDPSchedulerUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.webhook.WebHookUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;
import com.calvodex.workflow.util.common.ChangeReleaseWFUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so creating extra instances carries nothing over; each method looks up its
 * delegate again on every call.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface{

	/**
	 * Shortest creation overload. It forwards a null email, which then passes through the
	 * four-string and seven-string overloads to the site-aware one, with login, password, domain
	 * and site all null. Example: ("User One", "Requester", "import") ends with email null,
	 * fullName "User One", userType "Requester", fromModule "import" and siteID null, so no site
	 * is set on the form.
	 */
	public DataObject addUserDetails(String fullName, String userType, String fromModule) throws Exception {
		return addUserDetails(fullName, userType, null,fromModule);
	}

	/**
	 * This overload takes fullName, userType, email, fromModule, but the seven-string overload
	 * expects email first, so the arguments are reordered here. Every argument in these overloads
	 * is a String, so passing values in the wrong positions still compiles; match positions by
	 * name when calling any of them.
	 */
	public DataObject addUserDetails(String fullName, String userType, String email, String fromModule) throws Exception {
		return addUserDetails(email, fullName, userType, null, null, null,fromModule);
	}

	/**
	 * Same as the four-string overload, but siteID goes straight to the site-aware overload;
	 * login, password and domain stay null.
	 */
	public DataObject addUserDetails(String fullName, String userType, String email, String fromModule,Long siteID) throws Exception {
		return addUserDetails(email, fullName, userType, null, null, null,fromModule,siteID);
	}

	/**
	 * Adds login name, password and domain but no site; the null siteID it passes leaves the
	 * form's site untouched.
	 */
	public DataObject addUserDetails(String email, String fullName, String userType, String loginName, String password, String domainName, String fromModule) throws Exception {
		return addUserDetails(email, fullName, userType, loginName, password, domainName,fromModule,null);
	}

	/**
	 * Builds a new RequesterDefForm on each call, fills it through the user admin singleton, and
	 * then adds the user. fromModule is set before the form is filled and the site after it.
	 * domainName is used twice: once to fill the form and again as the domain argument of the
	 * final addUserDetails call.
	 */
	public DataObject addUserDetails(String email, String fullName, String userType, String loginName, String password, String domainName, String fromModule, Long siteID) throws Exception {
		RequesterDefForm reqForm = new RequesterDefForm();
		reqForm.setFromModule(fromModule);
		HdUserAdminUtil.getInstance().setRequesterDefForm(reqForm, fullName, email, loginName, password, domainName);
		// A null siteID and the value -1 both mean no site, so the form's site is left unset.
		// Otherwise the id is stored as its decimal string, for example 12L becomes "12". The
		// comparison with -1 unboxes siteID, and the null check before it keeps that unboxing from
		// throwing.
		if(siteID != null && siteID != -1){
			reqForm.setSite(siteID.toString());
		}
		return HdUserAdminUtil.getInstance().addUserDetails(reqForm, userType, domainName);
	}

	/**
	 * For the three form-based add overloads, the UDFForm must be a RequesterDefForm, or the cast
	 * throws ClassCastException. The only change made here is fromModule, written onto the
	 * caller's own form object, so the caller still sees that value after return.
	 */
	public DataObject addUserDetails(UDFForm form, String userType, String fromModule) throws Exception {
		RequesterDefForm reqform = (RequesterDefForm) form;
		reqform.setFromModule(fromModule);
		return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType);
	}

	/**
	 * Same cast and fromModule step; the domain name is forwarded as given to the three-argument
	 * add.
	 */
	public DataObject addUserDetails(UDFForm form, String userType, String strDomainName, String fromModule) throws Exception {
		RequesterDefForm reqform = (RequesterDefForm) form;
		reqform.setFromModule(fromModule);
		return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType, strDomainName);
	}

	/**
	 * Adds the export/import flag and reaches the four-argument add overload; the three form-based
	 * add overloads differ only in which delegate overload they call.
	 */
	public DataObject addUserDetails(UDFForm form, String userType, String strDomainName, boolean isFromExporImort, String fromModule) throws Exception {
		RequesterDefForm reqform = (RequesterDefForm) form;
		reqform.setFromModule(fromModule);
		return HdUserAdminUtil.getInstance().addUserDetails(reqform, userType, strDomainName, isFromExporImort);
	}

	/**
	 * The save overloads need the same RequesterDefForm cast but, unlike the add overloads, leave
	 * fromModule unchanged before delegating.
	 */
	public DataObject saveUserDetails(UDFForm form, String userType) throws Exception {
		RequesterDefForm reqform = (RequesterDefForm) form;
		return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType);
	}

	/**
	 * Forwards the domain name with the cast form to the matching save overload.
	 */
	public DataObject saveUserDetails(UDFForm form, String userType, String strDomainName) throws Exception {
		RequesterDefForm reqform = (RequesterDefForm) form;
		return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType, strDomainName);
	}

	/**
	 * Forwards the export/import flag as well; apart from that, the same cast-then-save path as
	 * the shorter save overloads.
	 */
	public DataObject saveUserDetails(UDFForm form, String userType, String strDomainName, boolean isFromExporImort) throws Exception {
		RequesterDefForm reqform = (RequesterDefForm) form;
		return HdUserAdminUtil.getInstance().saveUserDetails(reqform, userType, strDomainName, isFromExporImort);
	}

	/**
	 * Approver and service-table lookups go to the service template and service catalog
	 * singletons, with the ids passed unchanged.
	 */
	public boolean isServiceApprover(Long approver) throws Exception {
		return ServiceTemplateUtil.getInstance().isServiceApprover(approver);
	}

	public String getServiceTable(Long serviceID) throws Exception {
		return ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
	}

	/**
	 * Asks the shared service-definition lookup with a null argument and returns its Hashtable as
	 * is.
	 */
	public Hashtable serviceDefinition() throws Exception {
		return SDUtil.serviceDefinition(null);
	}

	/**
	 * Hands column, condition, existing criteria, relation and value to the user-group utility,
	 * which returns the resulting Criteria.
	 */
	public Criteria getCriteria(String column, String condition, Criteria criteria, String relation, String condVal) throws Exception {
		return UserGroupUtil.getInstance().getCriteria(column, condition, criteria, relation, condVal);
	}

	/**
	 * Stores approver settings (cost limit, cost center, status flag and description) for the user
	 * through the service template utility.
	 */
	public void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception {
		ServiceTemplateUtil.getInstance().addApproverDetails(userID, costLimit, costCenterID, appStatus, desc);
	}

	/**
	 * The three project-role helpers below all go through the user admin singleton.
	 */
	public Long getUserDefaultProjectRole(Long userID) throws Exception {
		return HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userID);
	}

	/**
	 * The ActionForm must be a RequesterDefForm, or the cast throws ClassCastException; userDO is
	 * passed along with it.
	 */
	public Boolean setUserDefaultProjectRole(ActionForm form, DataObject userDO) throws Exception {
		return HdUserAdminUtil.getInstance().setUserDefaultProjectRole((RequesterDefForm)form,userDO);
	}

	public String getUserDefaultProjectRoleString(Long userId) throws Exception {
		return HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId);
	}

	/**
	 * Forwards the array of ids and the role id, given as a string, for a bulk role update and
	 * returns the delegate's Boolean.
	 */
	public Boolean updateProjectRoleForUsers(String[] ciIds, String projRoleID) throws Exception {
		return HdUserAdminUtil.getInstance().updateProjectRoleForUsers(ciIds,projRoleID);
	}

	/**
	 * Passes both form snapshots, the entity name, the operation and the entity id to the history
	 * utility in one call.
	 */
	public void createEntityHistory(SDPBaseForm prevForm, SDPBaseForm presentForm, String entity, String operation, Long entityId) throws Exception{
		HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, entity, operation, entityId);
	}
	
	/**
	 * Returns the base form that the common utility builds for the entity name and id that own an
	 * attachment.
	 */
	public SDPBaseForm getAttachmentEntityForm(Long entityID, String entity) throws Exception{
		return CommonUtil.getInstance().getAttachmentEntityForm(entityID, entity);
	}
	
	/**
	 * Works in two steps. It first reads the solution whose id is the attachment form's entity id,
	 * to get that solution's approval status. It then records the comment change with that status,
	 * the attachment's file name and the operation. So the attachment form's entity id must be a
	 * solution id, and the lookup has to run before the update call.
	 */
	public void updateSolutionComments(AttachmentForm form, String operation) throws Exception{
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(form.getEntityID());
		SolutionCommentsUtil.getInstance().updateSolutionComments( form.getEntityID() , solForm.getApprovalStatusID(), form.getFileName(), operation);
	}
	
	/**
	 * The ActionForm must be a QueueDefForm for the cast to succeed; the mapping rename then uses
	 * that form and the given DataObject.
	 */
	public void renameTemplateToGroupMapping(ActionForm queueDefForm, DataObject empWODO) throws Exception {
		TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping((QueueDefForm) queueDefForm, empWODO);
	}

	/**
	 * Builds the group list query for the given criteria; the includeInactiveValues flag decides
	 * whether inactive groups are included, as interpreted by the template-to-group utility.
	 */
	public SelectQueryImpl getGroupsListToRequestQuery(Criteria crit, Boolean includeInactiveValues) throws Exception {
		return TemplateToGroupUtil.getInstance().getGroupsListToRequestQuery(crit, includeInactiveValues);
	}

	/**
	 * Returns true only when categoryID is non-null and is a key of the category definition table;
	 * an empty table gives false. The null test has to come first because Hashtable.containsKey
	 * throws NullPointerException for a null key.
	 */
	public Boolean isValidCategory(Long categoryID) throws Exception{
		Hashtable categoryMap = WorkOrderUtil.getInstance().categoryDefinition();
		if(categoryID != null && !categoryMap.isEmpty() && categoryMap.containsKey(categoryID)){
			return true;	
		}
		return false;
	}
	
	/**
	 * True when subCategoryID is in the HashSet of active subcategories that the work order
	 * utility returns for categoryID.
	 */
	public Boolean isCSAssociated(Long categoryID, Long subCategoryID) throws Exception{
		HashSet subcategorySet = WorkOrderUtil.getInstance().getActiveSubCategoryForCategory(categoryID);
		if(subcategorySet.contains(subCategoryID)){
			return true;
		}
		return false;
	}
	
	/**
	 * Same membership pattern one level down: itemID must be among the active items of the
	 * subcategory.
	 */
	public Boolean isSIAssociated(Long subcategoryID, Long itemID) throws Exception{
		HashSet itemSet = WorkOrderUtil.getInstance().getActiveItemForSubCategory(subcategoryID);
		if(itemSet.contains(itemID)){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks against the sites of the user id that ServiceDeskUtil reports, not a caller-supplied
	 * user. Vector.contains compares with equals, so a Long siteID matches only an element that is
	 * a Long of the same value; an empty vector gives false.
	 */
	public Boolean isValidSite(Long siteID) throws Exception{
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Vector sites = ServiceDeskUtil.getInstance().getSites(userID);
		if(!sites.isEmpty() && sites.contains(siteID)){
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves the site through getReferedSiteID with the constant 4, loads every queue for the
	 * resolved site, and checks whether groupID is among the table's keys. An empty table
	 * short-circuits to false.
	 */
	public Boolean isSGRelated(Long siteId, Long groupID) throws Exception{
		Hashtable groups = QueueUtil.getInstance().getAllQueues(ServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4));
		if(!groups.isEmpty() && groups.keySet().contains(groupID)){
			return true;
		}	
		return false;
	}
	
	/**
	 * Technicians are looked up by the decimal string of groupID (a null id becomes the text
	 * "null"). techID must then be a key of the returned table, and an empty table gives false.
	 */
	public Boolean isGTRelated(Long groupID, Long techID) throws Exception{
		Hashtable techTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(String.valueOf(groupID));
		if(!techTable.isEmpty() && techTable.containsKey(techID)){
			return true;
		}
		return false;
	}
	   
	/**
	 * Change restriction criteria are built by the change management utility from the site id
	 * string and table alias.
	 */
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteID, String tableAlias) throws Exception {
		return ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID, tableAlias);
	}
	
	/**
	 * Change template configuration and the closure-rule UDF update each delegate directly to
	 * their change utilities.
	 */
	public DataObject getChgTpltConfiguration() throws Exception{
		return ChangeTemplateUtil.getInstance().getChgTpltConfiguration();
	}
	
	public void updateUDFFieldsInChgClosureRules(DataObject addFields) throws Exception{
		AccessTheChange.getInstance().updateUDFFieldsInChgClosureRules(addFields);
	}
	
	/**
	 * Assessment, first-call-resolution unmarking and group-info assessment each hand the work
	 * order data to the utility that owns that step.
	 */
	public void workOrderAssessment(DataObject dObj) throws Exception {
		WOAssessmentUtil.getInstance().workOrderAssessment(dObj);
	}

	public void unmarkFCRStatus(DataObject dObj) throws Exception {
		WorkOrderUtil.getInstance().unmarkFCRStatus(dObj);
	}

	public void updateGroupInfoAssessment(Long woId) throws Exception {
		WOAssessmentUtil.getInstance().updateGroupInfoAssessment(woId);
	}
	
	/**
	 * Timer helpers: stop the mark timer for a request at a status, or remove timer entries for a
	 * set of technician ids.
	 */
	public void stopTechMarkTimer(Long reqId, Long statusId) throws Exception {
		TechnicianTimerUtil.getInstance().stopTechMarkTimer(reqId, statusId);
	}

	public void deleteTimerEntriesForTechnicians(String[] techArray) throws Exception {
		TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnicians(techArray);		
	}
	
	/**
	 * Two visibility overloads: this one lets the delegate's three-argument form decide the
	 * public-visibility handling, while the next passes isPublic explicitly.
	 */
	public boolean isUserAllowedToViewEntity(String entity , Long entityID, boolean applyClosedRequestScope) throws Exception {
		return TaskScopeUtils.getInstance().userAllowedToViewEntity(entity , entityID, applyClosedRequestScope);
	}
	
	public boolean isUserAllowedToViewEntity(String entity , Long entityID, boolean applyClosedRequestScope, boolean isPublic) throws Exception {
		return TaskScopeUtils.getInstance().userAllowedToViewEntity(entity , entityID, applyClosedRequestScope, isPublic);
	}
	
	/**
	 * Attachment visibility is checked for the given technician id and entity id; the delegate's
	 * method name keeps its own capitalisation.
	 */
	public boolean isUSerAllowedToViewAttachment(Long techId,Long entityID) throws Exception {
		return TaskScopeUtils.getInstance().USerAllowedToViewAttachment(techId,entityID);
	}
	
	/**
	 * Always passes false as the third argument of the edit check, so callers of this bridge can
	 * set only the entity, the id and isAttachment.
	 */
	public boolean isUserAllowedToEditEntity(String entity , Long entityID, boolean isAttachment) throws Exception {
		return TaskScopeUtils.getInstance().userAllowedToEditEntity(entity , entityID, false, isAttachment);
	}
	
	/**
	 * Existence check for the parent of an entity, done by the task scope utility.
	 */
	public boolean isParentEntityExists(String entity, Long entityID) throws Exception {
		return TaskScopeUtils.getInstance().isParentEntityExists(entity , entityID);
	}
	
	/**
	 * Refreshes the attachment state of a work order through updateWOAttachments on the attachment
	 * utility.
	 */
	public void updateWorkorderStatesAttachment(Long workorderID) throws Exception {
		HdAttachmentUtil.getInstance().updateWOAttachments(workorderID);
	}
	
	/**
	 * Records the attachment operation and file name for the work order, attributed to userID,
	 * through one work order utility call.
	 */
	public void addWorkorderAttachmentHistory(Long userID, Long woID, String operationType, String attachmentName) throws Exception {
		WorkOrderUtil.getInstance().addWOHistoryAndDiffForAttachment(userID, woID, operationType, attachmentName);
	}
	
	/**
	 * Forwards the module, the service category and the list of removed field ids to the template
	 * utility's clean-up across all templates.
	 */
	public void updateRulesForRemovedFields(String module,Long serviceCategoryId,ArrayList fieldIds) throws Exception{
		WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates(module,serviceCategoryId,fieldIds);
	}
	
	/**
	 * Builds the suggestion text with the acknowledgement-mail suggestion helper; the method
	 * declares no checked exception.
	 */
	public String getSuggestionsForNotification(DataObject dObject) {
		return SuggestUtil.getInstance().getSuggestionsForAckMail(dObject);
	}
	
	public boolean matchesRule(DataObject dataObject, Criteria crit) throws Exception {
		return WorkOrderUtil.getInstance().matchesRule(dataObject, crit);
	}
	
	/**
	 * Fixes the module to "request", so this overload always takes the work-order branch of the
	 * four-argument version.
	 */
	public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday) throws Exception {
		return checkOperationalTime(givenTime, siteId, checkForHoliday, "request");
	}

	/**
	 * Picks the checker by module: "request" in any letter case uses WorkOrderUtil, and every
	 * other value, including null, uses HdServiceDeskUtil. Calling equalsIgnoreCase on the literal
	 * keeps a null module from throwing. Example: "Request" goes to the work-order check and
	 * "problem" goes to the general one.
	 */
	public boolean checkOperationalTime(long givenTime, Long siteId, boolean checkForHoliday, String module) throws Exception {
		if ("request".equalsIgnoreCase(module)) {
			return WorkOrderUtil.getInstance().checkOperationalTime(givenTime, siteId, checkForHoliday);
		} else {
			return HdServiceDeskUtil.getInstance().checkOperationalTime(givenTime, siteId, checkForHoliday);
		}
	}
	
	/**
	 * Does nothing for a null or empty list. Otherwise it parses each element's toString as a long
	 * and collects the results, then hands that list to the asset deletion handler. Example:
	 * ["12", 7L, "abc"] yields [12, 7]. If every element is skipped, the handler still runs, with
	 * an empty list.
	 */
	public void updateWOTablesOnAssetDeletion(ArrayList idList) throws Exception{
		if((idList != null) && (idList.size() > 0)){
			ArrayList<Long> assetIdList = new ArrayList<>();
			for(Object obj : idList){
				// The catch is per element, so a NumberFormatException or a NullPointerException
				// from a null entry drops only that entry, and the remaining ids are still
				// collected.
				try{
					Long assetId = Long.parseLong(obj.toString());
					assetIdList.add(assetId);
				}catch(Exception e){
					
				}
			}
			WorkOrderToAssetUtil.getInstance().handleDeleteAsset(assetIdList);
		}
	}
	
	/**
	 * Turns the site-technician model into a new JSONObject built from its toMap() form before
	 * returning it.
	 */
	public JSONObject getSiteTechModel() throws Exception{
		return new JSONObject(WorkOrderUtil.getInstance().getSiteTechModel().toMap());
	}
	
	/**
	 * Same toMap() conversion for the group-technician model.
	 */
	public JSONObject getGroupTechModel() throws Exception{
		return new JSONObject(WorkOrderUtil.getInstance().getGroupTechModel().toMap());
	}
	
	/**
	 * Creates the backing table for a service id through the service definition utility.
	 */
	public void createTableForService(Long serviceID) throws Exception{
		ServiceDefUtil.getInstance().createTableForService(serviceID);
	}

	/**
	 * Project permission checks. isUserPermittedTo passes the action with three null extra
	 * arguments, while canUserAddOrEditProject passes the project id.
	 */
	public Boolean isUserAllowedToViewProjectsTab() throws Exception {
		return ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab();
	}

	public Boolean isUserPermittedTo(String action) throws Exception {
		return ProjectPermissionUtil.getInstance().isUserPermittedTo(action,null,null,null);
	}

	public Boolean canUserAddOrEditProject(Long projectId) throws Exception {
		return ProjectPermissionUtil.getInstance().canUserAddOrEditProject(projectId);
	}
	
	/**
	 * Sends a system error notice with the given subject and message through the work order
	 * utility.
	 */
	public void notifySystemError(String subject, String message) throws Exception {
		WorkOrderUtil.getInstance().notifySystemError(subject, message);
	}
	
	/**
	 * Removes template mappings by queue name rather than by queue id.
	 */
	public void deleteFromTemplateGroupMapping(String queueName) throws Exception {
		WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queueName);
	}
	
	/**
	 * Passes the three aliases and a null fourth argument to the restriction criteria builder and
	 * returns its Criteria.
	 */
	public Criteria getRestrictionRoleCriteria(String woAlias, String wosAlias, String queueAlias) throws Exception {
		Criteria siteCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(woAlias, wosAlias, queueAlias, null);
		return siteCriteria;
	}
	
	/**
	 * Availability status is set, removed or read for a technician id through the technician
	 * availability singleton.
	 */
	public Boolean setTechAvailabilityStatus(Long techID, Long statusID, String comments) throws Exception {
		return TechnicianAvailabilityUtil.getInstance().setTechAvailabilityStatus(techID, statusID, comments);
	}
	
	public Boolean deleteTechAvailabilityStatus(Long techID) throws Exception {
		return TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(techID);
		
	}
	
	public JSONObject getTechAvailabilityInfo(Long techID) throws Exception {
		return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID);
	}
	
	/**
	 * Variant of the info lookup that also passes the user type, for callers that already know it.
	 */
	public JSONObject getTechAvailabilityInfo(Long techID, String userType) throws Exception {
		return TechnicianAvailabilityUtil.getInstance().getTechAvailabilityInfo(techID, userType);
	}
	
	/**
	 * Runs an integration action with the field values and the module context, and returns the
	 * JSON result from the integration utility.
	 */
	public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID) throws Exception {
		return IntegrationUtil.getInstance().executeAction(actionID,fieldValues,module,moduleID,userID);
	}
	
	/**
	 * Returns the service that owns the action id, as resolved by the integration utility.
	 */
	public Long getServiceID(Long actionID) throws Exception {
		return IntegrationUtil.getInstance().getServiceID(actionID);
	}

	/**
	 * Resolves a service id from a table name through the service catalog, not the integration
	 * utility that getServiceID uses.
	 */
	public Long getUDFServiceId(String tableName) throws Exception {
		return ServiceCatalogUtil.getInstance().getServiceId(tableName);
	}
	
	/**
	 * Service details, the ids of all actions in a service and per-action request configuration
	 * all come from the integration utility.
	 */
	public JSONObject getServiceDetails(Long serviceID) throws Exception {
		return IntegrationUtil.getInstance().getServiceDetails(serviceID);
	}
	
	public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {
		return IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
	}
	
	/**
	 * SMS configuration is read from the SMS config singleton: a detail map here and a configured
	 * flag in the next method.
	 */
	public HashMap checkSmsConfigDetails() throws Exception {
		return SmsConfigUtil.getInstance().checkSmsConfigDetails();
	}
	
	@Override
	public Boolean isSMSGatewayConfigured() throws Exception {
		return SmsConfigUtil.getInstance().isSMSGatewayConfigured();
	}
	
	public JSONObject getServiceActionReqConfigDetails(Long actionID) throws Exception {
		return IntegrationUtil.getInstance().getServiceActionReqConfigDetails(actionID);
	}
	
	/**
	 * Returns the logo URL that the header utility derives from the request.
	 */
	public String getLogoURL(HttpServletRequest request) throws Exception{
		return HeaderUtil.getInstance().getLogoURL(request);
	}
	
	/**
	 * Resolution attachment history and lookup; the lookup also passes whether to read archived
	 * data and the attachment key.
	 */
	public void updateResolutionAttachmentDeleteHistory(Long woID, String filename) throws Exception{
		WorkOrderUtil.getInstance().updateResolnAttachDeleteHistory(woID, filename);
	}
	
	public DataObject getWOResolutionAttachments(Long woID, Boolean isArchive, String attachKey) throws Exception{
		return WorkOrderUtil.getInstance().getWOResolutionAttachments(woID, isArchive, attachKey);
	}
	
	/**
	 * Delegates to the same ChatUtil.isChatEnabled call as isChatEnabled further down; the two
	 * methods differ only in name.
	 */
	public boolean isChatEnabledForTheUser(Long userId, String userType) throws Exception{
		return ChatUtil.getInstance().isChatEnabled(userId, userType);
	}
	
	/**
	 * The change access helpers below, up to getChangeStageID and isSuperUserInChange, all go
	 * through the AccessTheChange singleton.
	 */
	public Boolean isUserAssociatedToChange(Long changeID, Long userID) throws Exception {
		return AccessTheChange.getInstance().isUserAssociatedToChange(changeID,userID);
	}
	
	/**
	 * Returns a map of permission tables that the change access utility builds from the
	 * DataObject, auth key, change id, stage position and user id.
	 */
	public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject dObj, String authKey, String changeId, Long stagePosId, Long userid) throws Exception {
		return AccessTheChange.getInstance().getUIPermissionsForChange(dObj, authKey, changeId, stagePosId, userid);
	}
	
	public Long getChangeStageID(String stageName) throws Exception {
		return AccessTheChange.getInstance().getStageId(stageName);
	}
	
	public boolean isSuperUserInChange(String userId, String changeId) throws Exception {
		return AccessTheChange.getInstance().isSuperUser(userId, changeId);
	}
	
	/**
	 * Builds share-based request criteria for the user and table alias.
	 */
	public Criteria getShareRequestCriteria(Long userId, String tableAlias) throws Exception {
		return WorkOrderUtil.getInstance().getShareRequestCriteria(userId, tableAlias);
	}
	
	/**
	 * Only the module "changes", matched in any letter case, is checked, using the operation,
	 * user, non-login key and module id. Every other module is authorized without a check. module
	 * must be non-null, because equalsIgnoreCase is called on it.
	 */
	public boolean hasNotificationAuthorization(String operation, Long userId, String module, String nonLoginKey, Long moduleId) throws Exception {
		if (module.equalsIgnoreCase("changes")) {
			return AccessTheChange.getInstance().hasNotificationAuthorization(operation, userId, nonLoginKey, moduleId);
		} else {
			return true;
		}
	}
	
	@Override
	public boolean isValidEntity(String module, Long moduleId, String operation) throws Exception {
		if (module.equalsIgnoreCase("changes")) {
			// Only the id field is requested. The result is used just for the null test and the
			// deleted_time check.
			JSONArray fieldsRequired = new JSONArray().put("id");
			JSONObject changeJson = ChangeODAPIUtil.getInstance().getFilteredChange(moduleId, true, fieldsRequired);
			boolean isValid = (changeJson != null);
			if (isValid) {
				// operation is compared case-sensitively and must be non-null once the change
				// exists. JSONObject.isNull treats both a missing deleted_time and a JSON null as
				// not deleted, so only an actual value makes the change invalid for adding.
				if (operation.equals("add")) {
					// To find out if change is deleted (trash)
					if (!changeJson.isNull("deleted_time")) {
						isValid = false;
					}
				}
			}
			return isValid;
		}
		return true;
	}
	
	/**
	 * Group deletion clean-up is handled entirely by the queue utility.
	 */
	public void handleGroupDeletion(Long queueId) throws Exception{
		QueueUtil.getInstance().handleGroupDeletion(queueId);
	}
	
	/**
	 * Two trash checks on a request id, isTrashRequest and checkTrash, each going to its own work
	 * order utility method.
	 */
	public Boolean isTrashRequest(Long requestId) throws Exception{
		return WorkOrderUtil.getInstance().isTrashRequest(requestId);
	}
	
	public Boolean checkTrash(Long requestId) throws Exception {
		return WorkOrderUtil.getInstance().checkTrash(requestId);
	}
	
	/**
	 * Detail availability and site restriction for problem or change records, keyed by table alias
	 * and id.
	 */
	public Boolean isDetailAvailable(String tableAlias, Long id) throws Exception{
		return ProblemAndChangeUtil.getInstance().isDetailAvailable(tableAlias, id);
	}
	
	public Boolean checkSiteRestriction(String tableAlias, Long id) throws Exception {
		return ProblemAndChangeUtil.getInstance().checkSiteRestriction(tableAlias, id);
	}
	
	/**
	 * Passes the time value to the chat utility's expiry clean-up and returns the int count that
	 * it reports.
	 */
	public int removeExpiredChatMemoryMessages(Long time) throws Exception{
		
		return ChatUtil.getInstance().removeExpiredChatMemoryMessages(time);
	}
	
	public boolean isAutoReqCreateEnabled() throws Exception{
		return ChatUtil.getInstance().getIsAutoReqCreateEnabled();
	}
	
	/**
	 * Decides from the request, through the header utility, whether the change-password option is
	 * shown.
	 */
	public Boolean showChangePW(HttpServletRequest request) throws Exception{
		return HeaderUtil.getInstance().showChangePW(request);
	}
	
	/**
	 * Adds a note through the notes API helper and returns its Long result. The visibility and
	 * notify flags travel as strings, while the first-response flag is a Boolean.
	 */
	public Long addWorkOrderNotes(Long workorderID,String notesText,Long userID, String isPublic, String notifyTechnician, Boolean markFirstResponse) throws Exception {
		return RequestNotesAPIUtil.getInstance().addNotes(workorderID, notesText, userID, isPublic, notifyTechnician, markFirstResponse);	
	}
	
	/**
	 * Permission is checked for live work orders here and for archived ones through the archive
	 * utility in the next method.
	 */
	public Boolean checkUserAccessPersmission(Long woID) throws Exception {
		return WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
	}
	
	public Boolean checkArcPersmission(Long woID) throws Exception {
		return SDArchiveWOUtil.getInstance().checkUserAccessPersmission(woID);
	}
	
	/**
	 * Returns the associated asset ids as an array; the method declares no checked exception.
	 */
	public Long[] getAssociatedASSETIDs(Long woId) {
		return WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(woId);
	}

	/**
	 * Returns the parent work order id for a request through the conversation utility.
	 */
	public Long getParentWOId(Long requestId) throws Exception {
		return ConversationUtil.getInstance().getParentWoId(requestId);
	}

	/**
	 * Updates the chat notification count for a sender, a receiver and a chat id.
	 */
	public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
		ChatUtil.getInstance().updateChatNotifCount(fromUserId, toUserId, chatId);
	}
	
	/**
	 * Always false when the thread-local directory flag reports ESM. The && short-circuits, so the
	 * chat setting is read only otherwise. Example: an ESM directory with chat switched on still
	 * gives false.
	 */
	public boolean isSDPChatEnabled() throws Exception {
		return (!com.calvodex.mdh.MDHThreadLocal.isESMDirectory() && ChatUtil.getInstance().getIsSDPChatEnabled());
	}
	
	/**
	 * Returns the action implementation that the action execution utility resolves for a class
	 * name.
	 */
	public ActionInterface getActionInterface(String className) throws Exception {
		return ActionExecutionUtil.getInstance().getActionInterface(className);
	}
	
	/**
	 * Checks a user DataObject against the referring field on behalf of the logged-in user id.
	 */
	public Boolean validateRequestUserField(DataObject userDO,Field referringField, Long loggedInUserId) throws Exception{
		return WorkOrderValidationUtil.getInstance().validateRequestUserField(userDO,referringField, loggedInUserId);
	}
	
	public void resetReorderData() throws Exception {
		ServiceCatalogUtil.getInstance().resetReorderData();
	}

	public boolean isNewReqChatEnabled() throws Exception {
		return ChatUtil.getInstance().getIsNewReqChatEnabled();
	}
	
	/**
	 * Asks for the UDF alias map with false and casts the result to HashMap; any other Map type
	 * would make the cast throw ClassCastException.
	 */
	public  HashMap getUDFFieldsForRequest() throws Exception {
		return (HashMap)WorkOrderUtil.getInstance().getUDFAliasesMap(false);
	}
	
	/**
	 * Checks a proposed UDF name against the change default field names through the change
	 * template utility.
	 */
	public boolean checkChangeDefaultFieldNames(String udfName) throws Exception{
		return ChangeTemplateUtil.getInstance().checkChangeDefaultFieldNames(udfName);
	}
	
	/**
	 * The PII helpers below forward their arguments unchanged. They cover dependent tables, field
	 * JSON per base table and consumer, field info, field data, delete-status persistence and
	 * per-module JSON.
	 */
	public ArrayList getDependantTablesForPIIFields(ArrayList dependantList) {
		return PIIServiceDeskUtil.getInstance().getDependantTablesForPIIFields(dependantList);
	}
	
	public JSONArray getPIIFieldsJSONArray(String baseTable,DataObject dObj,SDResourceBundle bnd,String consumer)throws Exception {
		return PIIServiceDeskUtil.getInstance().getPIIFieldsJSONArray(baseTable, dObj, bnd, consumer);
	}
	
	public HashMap getPIIFieldsInfo() throws Exception {
		return PIIServiceDeskUtil.getInstance().getPIIFieldsInfo();
	}
	
	public DataObject getPIIFieldsDataObject(String baseTable,ArrayList fieldIds) throws Exception {
		return PIIServiceDeskUtil.getInstance().getPIIFieldsDataObject(baseTable, fieldIds);
	}
	
	/**
	 * Returns the delegate's persistence outcome as a boolean; this method declares no checked
	 * exception.
	 */
	public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap) {
		return PIIServiceDeskUtil.getInstance().updateAndPersistPIIToDeleteStatus(tableName, idMap);
	}
	
	public JSONObject getJSONObjectForModule(JSONArray piiFields, String modName) throws Exception{
		return PIIServiceDeskUtil.getInstance().getJSONObjectForModule(piiFields, modName);
	}

	/**
	 * Converts userId and changeId with toString, so both must be non-null; the key check itself
	 * works on the string forms.
	 */
	public Boolean hasChangeNonloginAuthorization(String nonLoginKey, Long userId, Long changeId) throws Exception {
		return AccessTheChange.getInstance().checkKeyWithUserid(nonLoginKey, userId.toString(), changeId.toString());
	}
	
	/**
	 * Archived request links: the parent of a request here and the merged request in the next
	 * method, both through the archive utility.
	 */
	public Long getParentArchivedRequest(Long requestId) throws Exception {
		return SDArchiveWOUtil.getInstance().getParentArchivedRequest(requestId);
	}
	
	public Long getMergedArchivedRequest(Long requestId) throws Exception {
		return SDArchiveWOUtil.getInstance().getMergedArchivedRequest(requestId);
	}
	
	/**
	 * Two online checks: this one takes only the user id and may throw, and the next one also
	 * takes the user type and declares no checked exception.
	 */
	public Boolean isTechnicianOnline(Long userId) throws Exception {
		return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(userId);
	}
	
	public Boolean isTechnicianOnline (Long techId, String userType) {
		return TechnicianAvailabilityUtil.getInstance().isTechnicianOnline(techId, userType);
	}
	
	/**
	 * User merge helpers: special-case handling for parent and child users, per-table exclude and
	 * append column maps, and removal of orphan rows for a requester.
	 */
	public void handleSpecialCasesForUserMerge(Long parentId,Long childId,ArrayList<Long> childPortalID)throws Exception
	{
		UserMergeServicedeskUtil.getInstance().handleSpecialCasesForUserMerge(parentId,childId,childPortalID);
	}
	
		public HashMap getExcludeColumns(String baseTable) throws Exception{
		return UserMergeServicedeskUtil.getInstance().getExcludeColumns(baseTable);
	}
	
	public HashMap getAppendColumns(String baseTable) throws Exception{
		return UserMergeServicedeskUtil.getInstance().getAppendColumns(baseTable);
	}
	
	public void deleteOrphanEntriesForRequester(Long userId) throws Exception{
		UserMergeServicedeskUtil.getInstance().deleteOrphanEntriesForRequester(userId);
	}
	
	/**
	 * needToQuery is forwarded so the attachment utility can decide whether to query before
	 * updating resolution attachments.
	 */
	public void updateWOResolutionAttachments(Long woId, boolean needToQuery) throws Exception{
		HdAttachmentUtil.getInstance().updateWOResolutionAttachments(woId, needToQuery);
	}
	/**
	 * Updates the purchase request flag, and in the next method the purchase order flag, on a work
	 * order; isDetach tells the delegate which direction the association changed.
	 */
	public void updateHasPRForWorkOrder(Long woId, boolean isDetach) throws Exception {
		WorkOrderToPurchaseOrderUtil.getInstance().updateHasPRForWorkOrder(woId, isDetach);
	}
	
	public void updateHasPOForWorkOrder(Long woId, boolean isDetach) throws Exception {
		WorkOrderToPurchaseOrderUtil.getInstance().updateHasPOForWorkOrder(woId, isDetach);
	}
	
	/**
	 * Conversation permission and detail lookups; getDetails passes the work order id, the item
	 * id, the API form and the type string.
	 */
	public boolean checkUserPermission(Long woId) throws Exception{
		return ConversationAPIUtil.getInstance().checkUserPermission(woId);
	}
	
	public JSONObject getDetails(Long woId,Long id,SDPAPIForm apiForm,String type) throws Exception{
		return ConversationAPIUtil.getInstance().getDetails(woId, id, apiForm, type);
	}
	
	/**
	 * Returns a Long rather than a Boolean; its meaning is defined by
	 * HdServiceDeskUtil.allowedToModifyRequest.
	 */
	public Long allowedToModifyRequest(Long woID) throws Exception{
		return HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID);
	}
	
	/**
	 * Returns whether the current context is an editor of the work order, as decided by the
	 * authorization utility.
	 */
	public boolean isEditor(Long woId) throws Exception{
		return HdSDAuthorizationUtil.getInstance().isEditor(woId); 
	}
	
	/**
	 * Removes custom notification actions for an array of user ids.
	 */
	public void deleteCustomNotificationActions(Long[] userIds) throws Exception{
		HDAdminOperationalUtil.getInstance().deleteCustomNotificationActions(userIds);
	}

	/**
	 * Module access for changes goes through AccessTheChange, and for releases through
	 * ReleaseAuthUtil in the next method.
	 */
	public Boolean toAccessChangeModule() throws Exception {
		return AccessTheChange.getInstance().toAccessChangeModule();
	}
	
	public  Boolean toAccessReleaseModule() throws Exception {
		return ReleaseAuthUtil.getInstance().canAccessReleaseTab();
	}
	
	/**
	 * Takes a primitive long CI id, so it cannot be null at the call.
	 */
	public  Boolean renderReleaseTabCIAssoc(long ciId) throws Exception {
		return ReleaseUtil.getInstance().renderReleaseInCMDBAssoc(ciId);
	}
	
	/**
	 * Builds the release notification variables for a user and notification type; forSubject
	 * selects the subject variant. It declares no checked exception.
	 */
	public JSONArray getReleaseVariables(Long userId, String notificationType, boolean forSubject){
		return ReleaseUtil.getInstance().getReleaseVariablesJSON(userId,notificationType,forSubject);
	}
	
	/**
	 * Edit check for a release by user; includeTrashCriteria decides whether trashed releases are
	 * considered.
	 */
	public Boolean canEditRelease(Long releaseID, Long userId, boolean includeTrashCriteria) throws Exception{
		return ReleaseAuthUtil.getInstance().canEditRelease(releaseID,userId, includeTrashCriteria);
	}
	
	/**
	 * Reads a personalization value by key and parameter for the current context.
	 */
	public String getUserPersonalization(String personalize_key,String parameter)throws Exception{
		return PersonalizationUtil.getInstance().getUserPersonalization(personalize_key, parameter);
	}

	/**
	 * Returns the license type text from the event notification utility.
	 */
	public String getLicenseTypeInEnglish() throws Exception {
		return EventNotificationUtil.getInstance().getLicenseTypeInEnglish();
	}
	
	/**
	 * Static DC menu helper that receives the request, response and jump URL buffer and returns a
	 * StringBuffer.
	 */
	public StringBuffer getDCJumpToURL(HttpServletRequest request,HttpServletResponse response,StringBuffer jumpUrl )throws Exception{
		return DCMenuLoader.getDCJumpToURL(request, response, jumpUrl);
	}

	/**
	 * Days until SSL certificate expiry, and in the next method the renewal threshold in days,
	 * both as ints from the SSL import utility.
	 */
	public int fetchNumberofDaysToExpiry() throws Exception {
		return ImportSSLUtil.getInstance().fetchNumberofDaysToExpiry();
	}

	public int getSSLRenewalThresholdInDays() throws Exception {
		int days = ImportSSLUtil.getInstance().getSSLRenewalThresholdInDays();
		return days;
	}
	
	/**
	 * DCUtil is used both statically (getDCPluginOption) and through its instance (isWindows,
	 * isDCSeverAndPluginEnabled).
	 */
	public String getDCPluginOption() throws Exception {
		return DCUtil.getDCPluginOption();
	}

	public Boolean isWindows() throws Exception {
		return DCUtil.getInstance().isWindows();
	}
	
	/**
	 * Service catalog flags for module state, template availability, redirection and the default
	 * template association, each a direct Boolean delegate.
	 */
	public Boolean isServiceCatalogModuleEnabled() throws Exception{
		return ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
	}
	
	public Boolean isIncidentTemplatesAvailable() throws Exception{
		return ServiceCatalogUtil.getInstance().isIncidentTemplatesAvailable();
	}
	
	public Boolean isServiceTemplatesAvailable() throws Exception{
		return ServiceCatalogUtil.getInstance().isServiceTemplatesAvailable();
	}
	
	public Boolean isRedirectedToNewRequest() throws Exception{
		return ServiceCatalogUtil.getInstance().isRedirectedToNewRequest();
	}
	
	public Boolean isDefaultTemplateAssocToSCategory() throws Exception{
		return ServiceCatalogUtil.getInstance().isDefaultTemplateAssocToSCategory();
	}
	
	public JSONObject getUserServiceTemplates(Long userId, Long serviceId, String module) throws Exception{
		return ServiceCatalogUtil.getInstance().getUserServiceTemplates(userId, null, module);
	}

	/**
	 * Reports whether technician availability marking is switched on.
	 */
	public Boolean isTechAvailabilityMarkingEnabled() throws Exception {
		return TechnicianAvailabilityUtil.getInstance().isTechAvailabilityMarkingEnabled();
	}
	
	/**
	 * Boolean settings read from HdServiceDeskUtil; showTask returns a String instead of a
	 * Boolean.
	 */
	public Boolean showStandardFreeLicenseUrl() throws Exception {
		return HdServiceDeskUtil.getInstance().showStandardFreeLicenseUrl();
	}
	
	public Boolean isIncidentAndServiceMerged() throws Exception {
		return HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged();
	}
	
	public Boolean isDefaultRequestTemplateDisabled() throws Exception {
		return HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled();
	}
	
	public String showTask() throws Exception {
		return HdServiceDeskUtil.getInstance().showTask();
	}

	public Boolean isRecentItemsDisabled() throws Exception {
		return HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
	}	
	
	public Boolean isQuickCreateEnabled() throws Exception {
		return HdServiceDeskUtil.getInstance().isQuickCreateEnabled();
	}	
	
	/**
	 * Recent items for the user, returned as a Vector built by HdServiceDeskUtil from the user id
	 * and request.
	 */
	public Vector getAllRecentItems(Long userID, HttpServletRequest request) throws Exception {
		return HdServiceDeskUtil.getInstance().getAllRecentItems(userID,request);
	}
	
	/**
	 * The menu JSON comes from the MDMP menu handler's getMenusFromMDM.
	 */
	public JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception{
		return com.calvodex.servicedesk.integrations.mdmp.MDMPMenuHandler.getInstance().getMenusFromMDM();
	}
	
	/**
	 * Hands request, response and the base jump URL buffer to the MDMP menu handler.
	 */
	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer mdmpBaseJumpUrl)throws Exception{
		com.calvodex.servicedesk.integrations.mdmp.MDMPMenuHandler.getInstance().setMDMPURLParams(request, response, mdmpBaseJumpUrl);
	}

	/**
	 * Reports whether the DC and MDMP setups are the same, as tracked by the MDM utility.
	 */
	public Boolean isDCMDMPSame() throws Exception{
		return MDMSDPUtil.getInstance().isDCMDMPSame();
	}

	public Boolean isChatEnabled(Long userId, String usertype) throws Exception {
		return ChatUtil.getInstance().isChatEnabled(userId, usertype);
	}
	
	/**
	 * Deletes service categories by id; basedOnCiid tells the delegate whether the ids are CI ids.
	 * The result comes back as JSON, and no checked exception is declared.
	 */
	public JSONObject deleteServiceCategories(String[] ids, boolean basedOnCiid) {
		return ServiceDefUtil.getInstance().deleteServiceCategories(ids,basedOnCiid);
	}

	/**
	 * Creates a new ADMPMenuLoader on every call, rather than a singleton, and asks it for the
	 * menus allowed for the request.
	 */
	public JSONObject getAllowedAdmpMenus(HttpServletRequest request) {
		ADMPMenuLoader admpMenuloader = new ADMPMenuLoader();
		return admpMenuloader.getAllowedAdmpMenus(request);
	}
	
	/**
	 * Reports whether the request life cycle is configured.
	 */
	public boolean isRLCConfigured() throws Exception {
		return RequestLifeCycleUtil.getInstance().isRLCConfigured();
	}

	/**
	 * Approval reminder helpers return the reminder times for a sent time and site, and whether
	 * each reminder kind is enabled.
	 */
	public Long getApprovalReminderTime(Long apprSentTime,Long siteId)throws Exception{
		return ApprovalReminderUtil.getInstance().getApprovalRemindTime(apprSentTime,siteId);
	}
	
	public boolean isApprovalReminderEnabled()throws Exception{
		return ApprovalReminderUtil.getInstance().isApprovalReminderEnabled();
	}
	
	public boolean isApprovalClarificationReminderEnabled()throws Exception{
		return ApprovalReminderUtil.getInstance().isApprovalClarificationReminderEnabled();
	}
	
	public Long getApprovalClarificationReminderTime(Long apprSentTime,Long siteId)throws Exception{
		return ApprovalReminderUtil.getInstance().getApprovalClarificationRemindTime(apprSentTime,siteId);
	}

	/**
	 * Notification checks and sending for a work order; notify names the notification kind in both
	 * calls.
	 */
	public boolean checkNotifyEnabled(String notify, String mode, Long woID) throws Exception {
		return WorkOrderUtil.getInstance().checkNotifyEnabled(notify,mode,woID);
	}
	
	public void notifyOnRequest(Long woID, Long userId, String notify) throws Exception {
	   WorkOrderUtil.getInstance().notifyOnRequest(woID, userId, notify);
	}
	
	/**
	 * Forwards the work order id and operation text to the queue utility, which decides whether a
	 * queue-edit notification goes out.
	 */
	public void checkAndSendQEditNotification(Long workorderID,String opearationDetail) throws Exception{
		QueueUtil.getInstance().checkAndSendQEditNotification(workorderID,opearationDetail);
	}

	/**
	 * Maps an approval status name to its display name using the given resource bundle.
	 */
	public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bnd) throws Exception {
		return ApprovalUtil.getInstance().getApprovalStatusDisplayName(statusName,bnd);
	}
	
	/**
	 * Handling of requests from unknown users, by requester id: lookup, deletion on rejection,
	 * activation with account, site and department, and recording rejected emails.
	 */
	public DataObject getRequestersWO(Long[] requesterIds) throws Exception {
		return WorkOrderUtil.getInstance().getRequestersWO(requesterIds);
	}
	
	public void deleteWOOnUnknownUserRejection(Long[] requesterIds) throws Exception {
		WorkOrderUtil.getInstance().deleteWOOnUnknownUserRejection(requesterIds);
	}
	
	public void activateUnknownUsersWO(Long[] requesterIds, Long accountId, Long siteId, Long deptId) throws Exception {
		WorkOrderUtil.getInstance().activateUnknownUsersWO(requesterIds, accountId, siteId, deptId);
	}
	/**
	 * Overload that activates from a DataObject and also passes the parent user id.
	 */
	public void activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId,Long parentUserId) throws Exception {
        WorkOrderUtil.getInstance().activateUnknownUsersWO(dobj, accountId, siteId, deptId, parentUserId);
    }
	
	public void addEmailToRejectedEmail(ArrayList userEmail) throws Exception {
	    WorkOrderUtil.getInstance().addEmailToRejectedEmail(userEmail);
	}
	
	/**
	 * Webhook helpers save the JSON text, list all webhooks, read one by id, supply autocomplete
	 * options per module and run an action from meta info.
	 */
	public JSONObject saveWebHookJSON(String webHookStr) throws Exception {
		return WebHookUtil.getInstance().saveWebHookJSON(webHookStr);
	}
	
	public JSONArray getWebHookJSONArray() throws Exception {
		return WebHookUtil.getInstance().getWebHookJSONArray();
	}
	
	public JSONObject getWebHookJSON(Long webHookId,HttpServletRequest request) throws Exception {
		return WebHookUtil.getInstance().getWebHookJSON(webHookId, request);
	}
	
	public JSONArray getAutoCompleteOptions(HttpServletRequest request,String module) throws Exception {
		return WebHookUtil.getInstance().getAutoCompleteOptions(request,module);
	}
	
	public void executeWebHookAction(JSONObject metaInfo) throws Exception {
	    WebHookUtil.getInstance().executeWebHookAction(metaInfo);
	}
	
	/**
	 * Reports whether external chat is enabled.
	 */
	public boolean isSDPExtChatEnabled() throws Exception {
		return ChatUtil.getInstance().getIsExtChatEnabled();
	}

	/**
	 * Builds a new change action executor for the entity "change" on each call and fetches the
	 * change as JSON, with an empty HashMap as the second argument.
	 */
	public JSONObject fetchChangeEntityAsJson(Long changeID) throws Exception {
		ChangeActionExecutor changeExecutor = new ChangeActionExecutor("change");
		return changeExecutor.fetchEntityAsJSON(changeID, new HashMap<>());
	}
	
	/**
	 * Returns the approval id that applies to the current user for the work order.
	 */
	public Long getApprovalIdForUser(Long woId) throws Exception {
		return ApprovalUtil.getInstance().getApprovalIdForUser(woId);
	}
	
	/**
	 * Static read of the DC API key; no checked exception is declared.
	 */
	public String getDCAPIKey() {
		return DCIntegration.getDCAPIKey();
	}

	/**
	 * Returns the product tours that should load for the user.
	 */
	public JSONArray getUserToursToLoad(Long userId) throws Exception{
		return ProductTourUtil.getInstance().getUserToursToLoad(userId);
	}
	
	/**
	 * Returns the static constant HdUserAdminUtil.MANAGERROLE_OWN_REQUEST; nothing is fetched or
	 * computed.
	 */
	public Integer getMANAGERROLE_OWN_REQUEST() throws Exception{
		return HdUserAdminUtil.MANAGERROLE_OWN_REQUEST;
	}
	
    /**
     * Registers a SIP user extension with the telephony utility.
     */
    public void registerExtension(String sipUser) throws Exception {
	    TelephonyUtil.getInstance().registerExtension(sipUser);
    }   
    public Boolean isDCSeverAndPluginEnabled() throws Exception{
    	return DCUtil.getInstance().isDCSeverAndPluginEnabled();
    }

	public Boolean isDCCombatable() throws Exception {
		return false;
	}

	public JSONObject getDCLoginDetails(Long accID) throws Exception {
		return new JSONObject();
	}

	/**
	 * Technician administration: converting technicians to requesters, queue criteria, deleting
	 * technicians and MDMP integration details.
	 */
	public void moveTechniciansAsRequesters(String[] techIdArray,Long userId) throws Exception{
		HDAdminOperationalUtil.getInstance().moveTechniciansAsRequesters(techIdArray, userId);
	}
	
	public Criteria getQueueCriteria(Long loggedInUserId, String queueAlias, String column) throws Exception{
		return HdSelectQueryUtil.getInstance().getQueueCriteria(loggedInUserId, queueAlias, column);
	}
	
	public void deleteTechnicians(String[] techIDArray, Long userID, Boolean isPortalDelete) throws Exception{
		HDAdminOperationalUtil.getInstance().deleteTechnicians(techIDArray, userID, isPortalDelete);
	}
	
	public JSONObject setMDMPIntegrationDetails(Long accID) throws Exception{
		return MDMPTechnicianHandler.getInstance().setMDMPIntegrationDetails(accID);
	}

	/**
	 * Shares the addUserDetails name with the requester overloads, but returns a String and goes
	 * to the MDMP technician handler instead of HdUserAdminUtil.
	 */
	public String addUserDetails(DataObject userDO, JSONObject inputJSON) throws Exception{
		return MDMPTechnicianHandler.getInstance().addUserDetails(userDO, inputJSON);
	}

	/**
	 * Passes the old domain name with the user data and input JSON, so the handler can tell which
	 * domain the user is being moved from.
	 */
	public String updateUserDetails(String oldDomainName, DataObject userDO, JSONObject inputJSON) throws Exception{
		return MDMPTechnicianHandler.getInstance().updateUserDetails(oldDomainName, userDO, inputJSON);
	}
	
	public void deleteUserDetails(List<com.adventnet.persistence.Row> userDetailsList) throws Exception {  
		
	}
	/**
	 * Transfers scheduled report ownership from the listed technicians to the logged-in user id.
	 */
	public void moveScheduledReportsOwnership(Long[] techArray,Long loggedInUserID) throws Exception{
		HDAdminOperationalUtil.getInstance().moveScheduledReportsOwnership(techArray,loggedInUserID);
	}
	/**
	 * Device clean-up and project member updates, each taking an array of user ids as strings.
	 */
	public void removeRegisteredDevices(String[] techIDs) throws Exception{
		HDAdminOperationalUtil.getInstance().removeRegisteredDevices(techIDs);
	}
	public void updateProjectMembers(String[] userId) throws Exception{
		HDAdminOperationalUtil.getInstance().updateProjectMembers(userId);
	}
	
	/**
	 * Returns the default request template id from the template utility.
	 */
	public Long getDefaultTemplateID() throws Exception {
		return WOTemplateUtil.getInstance().getDefaultTemplateID();
	}
	
	/**
	 * Getter and setter pairs for whether requesters can access solutions and forward them; the
	 * setters take the hide flags.
	 */
	public Boolean canRequesterAccessSolution() throws Exception {
		return SolutionUtil.getInstance().checkRequesterCanAccessSolution();
	}
	
	public void setSolutionToRequester(Boolean hideSolutionToRequester) throws Exception {
		SolutionUtil.getInstance().setSolutionToRequester(hideSolutionToRequester);
	}
	
	public Boolean canRequesterAccessForward() throws Exception {
		return SolutionUtil.getInstance().checkRequesterCanAccessForward();
	}
	
	public void setForwardSolutionToRequester(Boolean hideForwardSolutionToRequester) throws Exception {
		SolutionUtil.getInstance().setForwardSolutionToRequester(hideForwardSolutionToRequester);
	}

	/**
	 * Builds the activity list response from input JSON; fromClient is forwarded as given.
	 */
	public ListResponse getActivityList(JSONObject inputJson,Boolean fromClient)throws Exception{
		return ActivitiesUtil.getInstance().getActivityList(inputJson, fromClient);
	}
	/**
	 * The site administration checks below, down to getValidSiteForConfigEntity, all go through
	 * HDAdminOperationalUtil.
	 */
	public Boolean isPMTaskAssociated(Long siteID) throws Exception {
		return HDAdminOperationalUtil.getInstance().isPMTaskAssociated(siteID);
	}
	public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception{
		return HDAdminOperationalUtil.getInstance().inActiveEntityUsedInPortalCriteria();
	}
	public Boolean siteUsedInPortalCriteria(Long siteID) throws Exception{
		return HDAdminOperationalUtil.getInstance().siteUsedInPortalCriteria(siteID);
	}
	public Boolean isRequestTemplateAssociated(Long siteID) throws Exception{
		return HDAdminOperationalUtil.getInstance().isRequestTemplateAssociated(siteID);
	}
	public Boolean isConfigurationReferenced(Long siteID) throws Exception{
		return HDAdminOperationalUtil.getInstance().isConfigurationReferenced(siteID);
	}
	public JSONObject siteReferringEntities(Long siteID) throws Exception{
		return HDAdminOperationalUtil.getInstance().siteReferringEntities(siteID);
	}
	/**
	 * Moves entities of the named type from one site id to another.
	 */
	public void moveEntityToAnotherSite(String entityName,Long fromSiteID,Long toSiteID)throws Exception{
		HDAdminOperationalUtil.getInstance().moveEntityToAnotherSite(entityName,fromSiteID,toSiteID);
	}
	public void updatePortalUserCriteria(JSONObject portalUserCriteriaInput) throws Exception{
		HDAdminOperationalUtil.getInstance().updatePortalUserCriteria(portalUserCriteriaInput);
	}
	
	/**
	 * Validation helpers receive a HashMap that the delegate can fill; the caller keeps the
	 * reference.
	 */
	public void validatePortalUserCriteria(JSONObject portalUserCriteria, HashMap<String, Object> convertedJSONInputToCriteria)throws Exception{
		HDAdminOperationalUtil.getInstance().validatePortalUserCriteria(portalUserCriteria, convertedJSONInputToCriteria);
	}
	
	public void fetchSiteReferringConfigsSiteForValidation(JSONObject referringConfigurationsInput, HashMap<String, Object> convertedJSONInputToCriteria, String inputSiteID)throws Exception{
		HDAdminOperationalUtil.getInstance().fetchSiteReferringConfigsSiteForValidation(referringConfigurationsInput, convertedJSONInputToCriteria, inputSiteID);
	}
	
	public JSONObject getValidSiteForConfigEntity(DataObject siteDO)throws Exception{
		return HDAdminOperationalUtil.getInstance().getValidSiteForConfigEntity(siteDO);
	}
	
	/**
	 * Static integration check on the API class; no checked exception is declared.
	 */
	public Boolean isSite24x7Integrated() {
		return com.calvodex.servicedesk.integrations.site24x7.Site24x7API.isIntegrated();
	}
	
	/**
	 * OLA entries are identified by group name and site, so a group rename must pass both the old
	 * and the new name.
	 */
	public void renameOLAName(String oldGroupName, String newGroupName, Long siteId) throws Exception{
		SLAUtil.getInstance().renameOLAName(oldGroupName,newGroupName,siteId);
	}
	
	public void deleteFromOLA(String groupName, Long siteId) throws Exception{
		SLAUtil.getInstance().deleteFromOLA(groupName,siteId);
	}
	
	/**
	 * Returns the completed statuses; includeInActive decides whether inactive ones are included.
	 */
	public HashMap getAllCompletedStatus(boolean includeInActive) throws Exception {
		return StatusUtil.getInstance().getAllCompletedStatus(includeInActive);
	}
	
	/**
	 * Active closure codes come from requestClosureCodes on the work order utility.
	 */
	public Hashtable getAllActiveRequestClosureCodes() throws Exception{
		return WorkOrderUtil.getInstance().requestClosureCodes();
	}
	
    public Long getStatusId(String statusName) throws Exception {
        return HdServiceDeskUtil.getInstance().getStatusID("Closed");
    }
    
    /**
     * Adds the default AI training data through a static call.
     */
    public void addDefaultAITraining() throws Exception {
    	AIConfigUtil.addDefaultAITraining();
	}
    
    /**
     * Builds the client-side status JSON for AI notifications and the bot. IS_BOT_ENABLED,
     * CAN_SHOW_ICON and SHOW_WELCOME_BANNER are always present. Notification keys are added only
     * for technicians with the required roles, the not-yet-enabled keys only for admins among
     * them, and IS_REQUESTER_CHAT_ACTIVE only for requesters whose lookup succeeds.
     */
    public JSONObject getZiaClientInfo(Long userId) throws Exception {
		JSONObject ziaClientObj = new JSONObject();

		boolean isZiaNotificationsAvailable = false;
		boolean isZiaNotYetEnabled = false;
		// Bot state is read once at the start because both the requester branch and the final icon
		// decision depend on it.
		boolean isBotEnabled = ZiaBotUtil.isZiaBotEnabled();
		boolean isRequesterChatActive = false;

		// userType decides which branch runs; a user type other than "Technician" or "Requester"
		// gets only the always-present keys.
		String userType = ServiceDeskUtil.getInstance().getUserType(userId);

		String[] rolesToHave = { "ModifyRequests", "ModifyChanges", "ModifyPurchaseOrder", "ModifyPR" };
		// Passes the four modify role names, userId and false to the role check. The Boolean read
		// here is stored under CAN_SHOW_UNVERIFIED_NOTIFICATION and is separate from the
		// CAN_SHOW_ICON value computed later.
		if ("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, userId, false)) {
			Boolean canShowZiaIcon = canShowUnverifiedNotification();
			ziaClientObj.put("CAN_SHOW_UNVERIFIED_NOTIFICATION", canShowZiaIcon);

			int approval_count = 0;
			int reopen_count = 0;
			// Counts are fetched only when the unverified-notification property is true, and each
			// one only when its action is enabled for its module. Otherwise that count stays 0.
			if (canShowZiaIcon) {
				if (AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction")) {
					approval_count = AIUtil.getNotificationsCount(null, null, "approvalprediction", userId).getInt("global_count");
				}
				if (AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction")) {
					reopen_count = AIUtil.getNotificationsCount(null, null, "reopenprediction", userId).getInt("global_count");
				}
			}
			// Example: approval 3 and reopen 0 give a total of 3 with IS_NOTIFICATION_AVAILABLE
			// true; two zero counts give false.
			int ziaTotalCount = approval_count + reopen_count;
			isZiaNotificationsAvailable = (ziaTotalCount > 0) ? true : false;

			ziaClientObj.put("TOTAL_NOTIFICATIONS_COUNT", ziaTotalCount);
			ziaClientObj.put("APPROVAL_NOTIFICATIONS_COUNT", approval_count);
			ziaClientObj.put("REOPEN_NOTIFICATIONS_COUNT", reopen_count);
			ziaClientObj.put("IS_NOTIFICATION_AVAILABLE", isZiaNotificationsAvailable);

			// Uses the single-argument role check, which takes no user id. For admins, the
			// not-yet-enabled flag turns true when either prediction action is still pending, and
			// that alone is enough to show the icon.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				boolean isApprovalNotYetEnabled = AIUtil.isZiaActionNotYetEnabled("approvalprediction");
				boolean isReopenNotYetEnabled = AIUtil.isZiaActionNotYetEnabled("reopenprediction");
				ziaClientObj.put("IS_APPROVAL_NOT_YET_ENABLED", isApprovalNotYetEnabled);
				ziaClientObj.put("IS_REOPEN_NOT_YET_ENABLED", isReopenNotYetEnabled);

				isZiaNotYetEnabled = (isApprovalNotYetEnabled || isReopenNotYetEnabled);
			}
		}

		// Runs only for requesters when the bot is enabled. A failure while reading chat state is
		// printed and not rethrown, which leaves the chat-active flag false and
		// IS_REQUESTER_CHAT_ACTIVE absent.
		if ("Requester".equals(userType) && isBotEnabled) {
			try {
				isRequesterChatActive = ZiaBotUtil.isRequesterChatActive(userId);
				ziaClientObj.put("IS_REQUESTER_CHAT_ACTIVE", isRequesterChatActive);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ziaClientObj.put("IS_BOT_ENABLED", isBotEnabled);
		// For technicians the chat-active flag stays false, so an enabled bot alone shows the
		// icon. For requesters the other two flags stay false, so the icon equals bot enabled and
		// no active chat. Example: a requester with the bot on and an active chat gets false.
		boolean canShowZiaIcon = isZiaNotYetEnabled || isZiaNotificationsAvailable || (isBotEnabled && !isRequesterChatActive);
		ziaClientObj.put("CAN_SHOW_ICON", canShowZiaIcon);

		boolean show_welcome_banner = true;
		// Active bot chats are read for the user id from ServiceDeskUtil.getUserId(), not for the
		// userId argument. Any active chat turns the banner off, while an empty array leaves it
		// on.
		JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(ServiceDeskUtil.getInstance().getUserId());
		if (!chatarr.isEmpty()) {
			show_welcome_banner = false;
		}

		ziaClientObj.put("SHOW_WELCOME_BANNER", show_welcome_banner);
		return ziaClientObj;
	}
    
	/**
	 * Boolean.valueOf(String) is true only for "true" in any letter case. A missing property
	 * (null) or any other text gives false, so the result is never null.
	 */
	public Boolean canShowUnverifiedNotification() throws Exception {
		return Boolean.valueOf(AIUtil.getAIProperty("show_unverified_notifications"));
	}
	
	/**
	 * Static AI helpers: read and update the approval prediction option, check that approval
	 * prediction is enabled, count notifications and delete one.
	 */
	public String getApprovalPrediction() throws Exception {
		return AIUtil.getApprovalPrediction();
	}
	
	public void updateApprovalPrediction(String option) throws Exception {
		AIUtil.updateApprovalPrediction(option);
	}
	
	public Boolean isZiaApprovalEnabled() throws Exception {
		return AIUtil.isZiaApprovalEnabled();
	}
	
	public JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception {
		return AIUtil.getNotificationsCount(module, entityId, action);
	}
	
	public void deleteZiaNotification(DataObject dataObject) {
		AIUtil.deleteZiaNotification(dataObject);
	}
	
	/**
	 * Loads the bot through its static utility.
	 */
	public void loadZiaBot() throws Exception {
		ZiaBotUtil.loadZiaBot();
	}
	
	/**
	 * Builds the resource summary text for a notification; showCostDetails decides whether cost
	 * details are included.
	 */
	public String getResourcesSummaryForNotification(DataObject dataObject, Boolean showCostDetails) throws Exception {
		return ApprovalUtil.getInstance().getResourcesSummaryForNotification(dataObject, showCostDetails);
	}
	
	/**
	 * Parses the additional-fields string into a name-to-value map of service UDF fields.
	 */
	public HashMap<String,String> getAllServiceUDFFields(String scAdditionalFieldsStr) throws Exception {
		return ServiceTemplateUtil.getInstance().getAllServiceUDFFields(scAdditionalFieldsStr);
	}
	
	/**
	 * Same lookup that isGTRelated uses, here exposed directly with a string queue id.
	 */
	public Hashtable getQueueTechnicians(String queueID) throws Exception {
		return HdServiceDeskUtil.getInstance().getQueueTechnicians(queueID);
	}
	
	/**
	 * Passes both the old and the new user tables to the chat utility, along with the group and
	 * the acting user.
	 */
	public void updateUsersForGroupChat(Long groupId,Long loggedInUserId,Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
		ChatUtil.getInstance().updateUsersForGroupChat(groupId, loggedInUserId, oldUsersTable, newUsersTable);
	}
	
	/**
	 * Deletes the group's chat entity under the fixed chat type "support_group_chat".
	 */
	public void deleteSupportGroupChat(Long groupId, Long loggedInUserId) throws Exception {
		ChatUtil.getInstance().deleteChatEntity(groupId, "support_group_chat", loggedInUserId);
	}
	
	/**
	 * Collaborator and support-group chat settings and membership changes, each a direct ChatUtil
	 * call.
	 */
	public void endCollaboratorsChat(Long workOrderId) throws Exception {
		ChatUtil.getInstance().endCollaboratorsChat(workOrderId);
	}
	
	public boolean isSupportGroupMandate() throws Exception {
		return ChatUtil.getInstance().isSupportGroupMandate();
	}
	
	public boolean isTechnicianChatEnabled() throws Exception {
		return ChatUtil.getInstance().isTechnicianChatEnabled();
	}
	
	public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
		return ChatUtil.getInstance().isRequeterChatEnabledForTech(userId);
	}
	
	public boolean isCollaboratorsChatEnabled() throws Exception {
		return ChatUtil.getInstance().isCollaboratorsChatEnabled();
	}

	public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception {
		ChatUtil.getInstance().addOrRemoveUserFromChats(userBeanObj, apiRequest, entity_name);
	}

	/**
	 * Group restriction criteria for a table alias, built by the problem-and-change utility.
	 */
	public Criteria getGroupRestrictionCriteria(String tablealias) throws Exception {
		return ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria(tablealias);
	}

	/**
	 * Queue name and owning site id are looked up by queue id through the queue utility.
	 */
	public String getQueueName(Long queueID) throws Exception {
		return QueueUtil.getInstance().getQueueName(queueID);
	}

	public Long getSiteIDForQueueID(Long queueID) throws Exception {
		return QueueUtil.getInstance().getSiteIDForQueueID(queueID);
	}	
	
	/**
	 * Notifies the integration utility once per id, using the id's string form. The try wraps the
	 * whole loop, so the first failure ends it and later ids are not processed. The exception is
	 * printed, not rethrown. A null array or a null element fails the same way.
	 */
	public void handleEntityDelete(String module,Long[] moduleIDs) throws Exception {
	    try{
	        for(Long moduleID:moduleIDs) {
	            IntegrationUtil.getInstance().handleEntityDelete(module,moduleID.toString());
	        }
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Removes unresolved approvals tied to an organization role id.
	 */
	public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {
		ApprovalUtil.getInstance().deleteUnresolvedOrgRoleApprovals(orgRoleId);
	}
	
	/**
	 * Workflow handlers for inactive and deleted fields; neither method declares a checked
	 * exception.
	 */
	public void CheckAndHandleInactiveFieldForWF(String entityName  , DataObject dOb , String tablename ,String pkColumnName , String displayColumnName )
	{
		ChangeReleaseWFUtil.getInstance().CheckAndHandleInactiveFieldForWF(entityName  , dOb , tablename  , pkColumnName , displayColumnName );
	}

	public void CheckAndHandleDeletedFieldForWF(String tableName , com.adventnet.persistence.Row row)
	{
		ChangeReleaseWFUtil.getInstance().CheckAndHandleDeletedFieldForWF(tableName , row );
	}
	
	/**
	 * Always uses the workflow utility for "change". A non-null value routes to
	 * handleUDFValueDelete with that value, and a null value routes to handleUDFDelete for the
	 * whole field. Exceptions are printed and not rethrown.
	 */
	public void CheckAndHandleUDFDeletedFieldForWF(String udfAlias , Long udfId, String value)
	{
		try
		{
			if(value!=null)
				WorkflowUtil.getInstance("change").handleUDFValueDelete(udfId, udfAlias, value);
			else
				WorkflowUtil.getInstance("change").handleUDFDelete(udfId, udfAlias);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps a problem sub-entity name and id back to the owning problem id.
	 */
	public Long getProblemIdForSubEntityId(String problemSubEntityName,Long problemSubEntityId) throws  Exception {
		return ProblemManagementUtil.getInstance().getProblemIdForSubEntityId(problemSubEntityName,problemSubEntityId);
	}
	
	/**
	 * Always reports the entity type "user" together with the action, user id and old and new
	 * beans. Failures are printed and not rethrown, so the caller carries on.
	 */
	public void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldObject,
			EntityBeanObject newObject) {
		try {
			IntegrationUtil.getInstance().handleEntityForIntegration("user", action, userId, oldObject, newObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the assets associated with a requester through the work order utility.
	 */
	public boolean validateAssociatedAssetsForRequester(Long userid) throws Exception{
		return WorkOrderUtil.getInstance().validateAssociatedAssetsForRequester(userid);	
	}
	
	/**
	 * Service category table names, and duplicate-safe UDF display names for a table column, both
	 * come from the service catalog utility.
	 */
	public ArrayList<String> getAllServiceCategoryTables() throws Exception {
		return ServiceCatalogUtil.getInstance().getAllServiceCategoryTables();
	}
	
	public String getModfiedUDFDisplayNameIfHasDuplicate(String tableName,String columnName,String displayName) throws Exception {
		return ServiceCatalogUtil.getInstance().getModfiedUDFDisplayNameIfHasDuplicate(tableName,columnName,displayName);
	}
	
	/**
	 * Attaches service request and task input for a parent id onto the result DataObject.
	 */
	public void attachSReqAndTaskInput(Long parentID, DataObject resultDO) throws Exception
	{
		SDPSchedulerUtil.getInstance().attachSReqAndTaskInput(parentID, resultDO);
	}
	
	/**
	 * Starts from an empty JSONObject, so a lookup that throws returns that empty object instead
	 * of propagating. A lookup that succeeds replaces it with the delegate's result, even when
	 * that result is null.
	 */
	public JSONObject getIntegrationService(String serviceName) {
		JSONObject serviceDetails = new JSONObject();
		try {
			serviceDetails = IntegrationUtil.getInstance().getIntegrationService(serviceName);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return serviceDetails;
	}

	/**
	 * Builds a select query for a global view and view name, with module, values and request
	 * passed as given.
	 */
	public SelectQuery getSelectQuery(String globalViewName, String viewName, String fromModule, HashMap values, HttpServletRequest request) throws Exception {
		return HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName, viewName, fromModule, values, request);
	}

	/**
	 * Narrows the solution list query for the requester's user id, changing the passed query
	 * object.
	 */
	public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userId) throws Exception {
		 SolutionsListViewController.getInstance().applyRequesterCriteria(solutionListQuery,userId);
	}
	/**
	 * Checks whether a role id allows an action through the permission utility.
	 */
	public Boolean checkRoleTOPermisson(Long roleId, String action) throws Exception{
		return PermissionUtil.getInstance().checkRoleTOPermisson(roleId , action);
	}
	
	/**
	 * Announcement search returns ids for a search string, count and user, and details for a list
	 * of ids; trimmed selects the shortened form.
	 */
	public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announceids, boolean trimmed) {
		return SuggestUtil.getInstance().getAnnouncementDetailsAsJSON(announceids,trimmed);
	}
	public ArrayList<Long> getAnnouncementIds(String searchstr,int count,Long userId){
		return SuggestUtil.getInstance().getAnnouncementIds(searchstr,count,userId);
	}

	/**
	 * Returns the base select query for solutions.
	 */
	public SelectQuery getSolutionsSelectQuery() throws Exception {
		return SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
	}
	
	public LinkedHashMap getRequestDetails(String requestID,String... apiVersion) throws Exception {
		return SDPAPIRequestUtil.getInstance().getRequestDetails(requestID);
	}

	/**
	 * Returns resource info as JSON text for a request id and its detail string.
	 */
	public String getResourceInfoInJSON(String requestId, String requestDetails) throws Exception {
		return SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(requestId, requestDetails);
	}
	
	/**
	 * Two findTime overloads: this one takes the offset as separate days, hours and minutes, and
	 * the next as milliseconds. Both pass the site and the three override flags to SLAUtil.
	 */
	public Long findTime(Long startTime, Long daysToAdd, Long hoursToAdd, Long minutesToAdd, Long siteId,Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
		return SLAUtil.getInstance().findTime(startTime, daysToAdd, hoursToAdd, minutesToAdd, siteId,overrideOH, overrideHolidays, overrideWeekends);
	}
	
	public Long findTime(Long startTime, Long milliSecondsToAdd, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
		return SLAUtil.getInstance().findTime(startTime, milliSecondsToAdd, siteId, overrideOH, overrideHolidays, overrideWeekends);
	}
	
	/**
	 * Measures between startTime and endTime with the same site and override flags as findTime.
	 */
	public Long getTimeDuration(Long startTime, Long endTime, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
		return SLAUtil.getInstance().getTimeDuration(startTime, endTime, siteId, overrideOH, overrideHolidays, overrideWeekends);
	}

	/**
	 * Space helpers are static calls on SpaceUtil: location JSON, history for asset moves and
	 * child entities, space names and the space associated with an asset.
	 */
	public JSONObject getLocationObject(String spaceID) throws Exception{
		return SpaceUtil.getLocationObject(spaceID);
	}
	public void addHistoryForSpaceAssetAsso(Long oldSpaceId,Long newSpaceId,Object assetIdObj){
		SpaceUtil.addHistoryForSpaceAssetAsso(oldSpaceId,newSpaceId, assetIdObj);
	}
	
	public void addHistoryForChildEntity(String operation, String desc, DataObject spaceAssetDO) throws Exception{
		SpaceUtil.addHistoryForChildEntity(operation, desc, spaceAssetDO);
	}
	
	public String getNameForSpace(Long spaceID) throws Exception{
		return SpaceUtil.getNameForSpace(spaceID);
	}
	
	public JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId){
		return SpaceUtil.getAssociatedSpaceForAssetAsJSON(assetId);
	}
	
	/**
	 * Reads the credential id from the core configuration of the entity metadata handler.
	 */
	public String getOauthCredentialIDForOpOdMigration() throws Exception{
		return EntityMetaDataHandler.getCoreConfig().getCredentialID();
	}

	/**
	 * Returns the assets associated with a work order as a JSON array.
	 */
	public JSONArray getAssociatedASSETsAsJSON(Long woID){
		return WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(woID);
	}

	/**
	 * Calls initApnsClient method from the MobilePushNotification
	 */
	public void initApnsClient(HashMap proxyDetails) throws Exception {
		MobilePushNotification.getInstance().initApnsClient(proxyDetails);
	}
	
	/**
	 * Updates a solution's status from its parent entity id.
	 */
	public void updateSolutionStatus(Long parentEntityId) throws Exception{
		SolutionUtil.getInstance().updateSolutionStatus(parentEntityId);
	}
	
	/**
	 * Telephony enablement is checked per user id.
	 */
	public boolean isTelephonyEnabled(Long userID) throws Exception {
		return TelephonyUtil.getInstance().isTelephonyEnabled(userID);
	}

	/**
	 * A call counts as active when the listener holds call details for the user; any non-null
	 * details object gives true.
	 */
	public boolean isCallActive(Long userID) {
		return TelephonyListenerImpl.getInstance().getCallDetails(userID) != null;
	}

	/**
	 * User deletion deregisters by user id through TelephonyUtil, while deregisterExtension below
	 * deregisters by extension string through TelephonyServer.
	 */
	public void handleUserDeleteForTelephony(Long userID) throws Exception {
		TelephonyUtil.getInstance().deregisterExtension(userID);
	}
	public void deregisterExtension(String extension) throws Exception {
		TelephonyServer.getInstance().deRegisterExtension(extension);
	}
	
	/**
	 * Returns the dynamic throttle key from the messaging handler singleton.
	 */
	public String getMSTeamsDynamicThrottleKey() throws Exception {
		return MicrosoftTeamsHandler.getInstance().getDynamicThrottleKey();
	}

	/**
	 * Adds a dependency between two tasks within a module entity and returns the delegate's
	 * Boolean.
	 */
	@Override
	public Boolean addTaskDepandencies(Long parentTask, Long dependTask, String module, Long entityid) throws Exception{
		return TaskDependencyUtils.getInstance().addTaskDepandencies(parentTask, dependTask, module, entityid);
	}
	/**
	 * Enabled only when the config value is exactly "true". A null value, "TRUE" or any other text
	 * counts as disabled.
	 */
	public boolean isTimesheetEnabled() throws Exception
	{
		return "true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"));
	}	
	
	/**
	 * Creates a new importer on each call and imports the project from the attachment id with the
	 * given input data.
	 */
	public JSONObject importProject(Long attachmentId, JSONObject inputData) throws Exception {
		return new ProjectImportForMS().importProject(attachmentId, inputData);
	}	
	
	/**
	 * Returns the full path string for a module entity from the task utility.
	 */
	public String getFullPath(String module, Long moduleId) throws Exception{
		return TaskUtil.getInstance().getFullPath(module, moduleId);
	}

	/**
	 * The JSONObject must be a WorkOrder bean, or the cast throws ClassCastException. A new
	 * transformer built for the given entity then applies its get-all date-time handling to that
	 * bean; nothing is returned.
	 */
	public void transformDateFields(JSONObject rowJSONObject, Entity entity) throws Exception {
		com.calvodex.sdpod.v3api.bean.WorkOrder woBean = (com.calvodex.sdpod.v3api.bean.WorkOrder) rowJSONObject;
		com.calvodex.sdpod.v3api.transformer.WorkOrderTransformer wtransformer = new WorkOrderTransformer(entity);
		wtransformer.handleDateTimeValuesForGetAll(woBean);
	}
	
	public void invokeProjectCustomTrigger(String entity, String operation, EntityBeanObject oldJSON, EntityBeanObject newJSON,Map<String, FieldDiff> differingValues, String additionalEntity, JSONObject additionalEntityJSON) throws Exception {
		CustomTriggerUtil.getInstance().invokeCustomTrigger(entity, operation, null, newJSON, differingValues, additionalEntity, additionalEntityJSON);
	}

	/**
	 * Loads a release bean restricted to the requested fields; isTrashed and userId are forwarded
	 * as given.
	 */
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> requiredFields, boolean isTrashed, Long userId) throws Exception{
		return ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId, requiredFields, isTrashed, userId);
	}
	
	/**
	 * Queue escalation handling works directly on the entity bean passed in.
	 */
	public void handleGetQueueEscalation(EntityBeanObject eObj) throws Exception{
		GroupUtil.getInstance().handleGetQueueEscalation(eObj);	
	}
	/**
	 * Derives a throttle key through MSUtil from a fixed service name literal and the request.
	 */
	public String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception {
		return MSUtil.getInstance().getDynamicThrottleKey("outlookOffice", request);
	}
	
	/**
	 * Calendar integration helpers: a throttle key from the request, and a subscription action by
	 * name that returns a Boolean.
	 */
	public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {
		return CalendarIntegrationUtil.getInstance().getMSCalendarDynamicThrottleKey(request);
	}

	public Boolean msSubscriptionAction(String action) throws Exception {
		return CalendarIntegrationUtil.getInstance().subscriptionAction(action);
	}
	
	/**
	 * Checks whether the approval key belongs to an approver of the work order.
	 */
	public boolean isApproverOfRequest(Long woId, String approvalKey) throws Exception {
		return ApprovalUtil.getInstance().isApproverOfRequest(woId, approvalKey);
	}
	
	/**
	 * Integration app helpers look up an app URL, check integration state by app name and check
	 * enablement by module and operation.
	 */
	public String getMEAppURL(String appName) throws Exception {
		return IntegrationUtil.getInstance().getMEAppURL(appName);
	}
	
	public boolean isMEAppIntegrated(String appName) throws Exception{
		return IntegrationUtil.getInstance().isMEAppIntegrated(appName); 
	}
	
	public boolean isMEAppEnabled(String moduleName,String opName) throws Exception{
		return IntegrationUtil.getInstance().isMEAppEnabled(moduleName, opName);
	}
	/**
	 * Returns details of all integration services as a JSON array.
	 */
	public JSONArray getIntegrationServicesDetails() throws Exception {
		return IntegrationUtil.getInstance().getIntegrationServicesDetails();
	}

	/**
	 * Takes the text after the first "apiKey=" in the URL, trimmed, as the key, so the URL must
	 * contain that marker. Protocol, host and port come from java.net.URL, and the port becomes
	 * text through string concatenation; URL.getPort() yields -1 when no port is written. Example:
	 * scheme https, host h, port 8383 and a trailing apiKey= abc send "https", "h", "8383" and
	 * "abc" to the fixed validation path.
	 */
	public String validateDCAPIKey(String url) {
			URL conn_url = null;
			try {
				conn_url = new URL(url);
			}catch(Exception e) {
				e.printStackTrace();
			}
			String dcAPIkey=url.split("apiKey=")[1];
			return DCBundlingUtil.getInstance().requestValidateAPIKey(conn_url.getProtocol(), conn_url.getHost(), ""+conn_url.getPort(),"/DCRequestServlet?action=validateAPIkey", dcAPIkey.trim());
	}

	/**
	 * Validates an MDMP key against the app URL through the MDM utility; no checked exception is
	 * declared.
	 */
	public boolean isMDMPKeyValid(String appUrl, String apiKey) {
		return MDMSDPUtil.getInstance().isMDMPKeyValid(appUrl, apiKey);
	}
	
	/**
	 * Forwards every argument, including deleteAllMenus, to the static nested helper of the
	 * integration API class; nothing is returned.
	 */
	public void testConnectionAndSyncMenus(Boolean deleteAllMenus, JSONObject inputJson, JSONObject outputJson, List paramsList, SDPAPIForm apiForm, MessageUtil messageUtil,Long entityID) {
		Site24x7API.Site24x7APIUtil.testConnectionAndSyncMenus(deleteAllMenus, inputJson, outputJson, paramsList, apiForm, messageUtil,entityID);
	}
	
	/**
	 * Calls getResponse with the given data on the DELETE_ALL_MENUS constant of the nested menu
	 * API.
	 */
	public void SDPMenuAPIGetResponse(Object data) {
		Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(data);
	}

	/**
	 * Static configuration load for the integration API, and next an update of the DC and MDMP
	 * sameness flag; neither declares a checked exception.
	 */
	public void loadSite24x7Configuration() {
		Site24x7API.loadSite24x7Configuration();
	}

	public void updateDCMDMPSameParam() {
		MDMSDPUtil.getInstance().updateDCMDMPSameParam();
	}
	
	/**
	 * Failures while setting up bot commands for the service id are printed and not rethrown.
	 */
	public void initBotCommands(Long serviceId) {
		try {
			SDPBotUtil.getInstance().initBotCommands(serviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the operational hour data map for a site through a static call.
	 */
	public HashMap getOperData(Long siteID) throws Exception {
		return OperationalHourUtil.getOperData(siteID);
	}

	/**
	 * Bot support group mappings are read by service name, deleted by support group id and mapped
	 * from an integration config object.
	 */
	public JSONArray getSupportGroupsMapping(String serviceName) throws Exception{
		return SDPBotUtil.getInstance().getSupportGroupsMapping(serviceName);
	}

	public void deleteSupportGroupMapping(Long supportGroupID) throws Exception {
		SDPBotUtil.getInstance().deleteSupportGroupMapping(supportGroupID);
	}

	/**
	 * Delegates to getAllUsetAssets, the name as it appears on WorkOrderToAssetUtil.
	 */
	public Hashtable getAllUserAssets() throws Exception {
		return WorkOrderToAssetUtil.getInstance().getAllUsetAssets();
	}

	/**
	 * Returns the default configuration value for a column name, typed as Object.
	 */
	public Object getDefaultConfigValue(String columnName) throws Exception {
		return HdServiceDeskUtil.getInstance().getDefaultConfigValue(columnName);
	}

	public void mapSupportGroups(String serviceName, JSONObject integConfigObj) throws Exception {
		 SDPBotUtil.getInstance().mapSupportGroups(serviceName,integConfigObj);
		 
	}
	
}
