/*
 * Customizes the generic entity handler for releases and for the sub-entities routed through it:
 * authorization, metainfo and allowed-value filtering, action links, trash and restore, history
 * recording and display, and notification placeholder values. For a release add or update,
 * isAuthorized first fills or checks the template and validates stage and status. It then works
 * out from the template's layout which stages the input touches and asks each of those stages'
 * handlers in turn. The stage handler and validator maps, reloaded by every constructor call, also
 * serve convenience operations, metainfo and non-editable fields, while ReleaseListener's pre-save
 * hook runs on built and edited DataObjects. Per-request and per-bean state travels as transient
 * values, such as USER_GIVEN_STAGES, PARENT_RELEASE_JSON and RELEASE_DO on the request, and role,
 * comment and stage data caches on the release bean, so placeholders resolved repeatedly for one
 * bean reuse earlier lookups.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.ReleaseListener;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.release.handler.ReleaseBaseHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(ReleaseHandler.class.getName());

	/**
	 * Keyed by stage internal name, including COMMON, SUBMISSION and the template's stages;
	 * reassigned from releaseAPIUtil in every constructor call, so all instances share whatever
	 * the latest construction loaded.
	 */
	private static LinkedHashMap<String, ReleaseBaseHandler> stageHandlerMap = null;
	/**
	 * Validators keyed like stageHandlerMap; in this handler only the COMMON validator is used,
	 * for role mapping deletions.
	 */
	private static LinkedHashMap<String, ReleaseBaseValidator> stageValidatorMap = null;
	/**
	 * Translates stored notification types in release_notification_add history rows; a type not
	 * listed is passed to the i18n lookup as its own key.
	 */
	private static final Map<String, String> NOTIFICATION_TYPE_TO_I18N = new HashMap<>();
	/**
	 * Consulted for the module of attachment history rows after
	 * ReleaseConstants.DEFAULT_PLANS_I18N_MAP; a module found in neither map goes to the i18n
	 * lookup as it is.
	 */
	private static final Map<String, String> ATTACHMENT_MODULE_TO_I18N;
	/**
	 * Sub-entities whose writes are authorized stage by stage, the same way as release fields,
	 * instead of by view permission alone.
	 */
	private static final List<String> STAGE_SPECIFIC_SUBENTITIES;
	/**
	 * Keyed by the input's context param; a field is left out of metainfo only when the context
	 * matches a key exactly and the field name is in that key's list.
	 */
	private static final Map<String, List<String>> METAINFO_FIELD_EXCLUSION_LIST;
	/**
	 * Turns a sub-entity name into the release field name used when matching stage layouts; names
	 * not listed are used unchanged.
	 */
	private static final Map<String, String> ENTITY_FIELD_MAP;
	/**
	 * Keyed by history operation name; for the listed fields transformHistoryDiffRow drops the
	 * previous value. These are the context fields that addHistoryForChildUpdate records with
	 * equal old and new values.
	 */
	private static final Map<String, List<String>> PREV_VALUE_CORRECTION_FIELDS;
	/**
	 * Field names whose history diff gets a translated display_name when the inherited transform
	 * leaves none.
	 */
	private static final Map<String, String> FIELD_TO_I18N;

	static
	{
		NOTIFICATION_TYPE_TO_I18N.put("RLS_FORWARD", "sdp.requests.viewrequest.forward");
		NOTIFICATION_TYPE_TO_I18N.put("RLS_REPLY", "sdp.requests.viewrequest.reply");
		NOTIFICATION_TYPE_TO_I18N.put("Notify_Release", "sdp.admin.workflow.stencil.notification");

		ATTACHMENT_MODULE_TO_I18N = new HashMap<>();

		ATTACHMENT_MODULE_TO_I18N.put("release_note", "common.notes");

		STAGE_SPECIFIC_SUBENTITIES = Collections.unmodifiableList(Arrays.asList("release_to_release_role"));

		METAINFO_FIELD_EXCLUSION_LIST = new HashMap<>();
		// Example: a metainfo call with context template drops closure_code and the three role
		// fields, while this list leaves status alone.
		METAINFO_FIELD_EXCLUSION_LIST.put("template", Arrays
				.asList(new String[] { "template", "next_review_on", "closure_code", "id", "workflow",
						"notes_present", "deleted_time", "emergency", "short_description",
						ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName() }));

		// Unlike the template list, the workflow list also hides roles, stage, status, comment and
		// the created and completed times.
		METAINFO_FIELD_EXCLUSION_LIST.put("workflow",
				Arrays.asList(new String[] { "short_description", "closure_code", "roles", "id", "workflow",
						"notes_present", "deleted_time",
						ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(),
						"created_time", "completed_time", "stage","comment","status"}));

		METAINFO_FIELD_EXCLUSION_LIST.put("history_filter", Arrays
				.asList(new String[] { "short_description", "roles", "id",
						ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_ENGINEER.getInternalName(),
						ReleaseAdminUtil.ReleaseRoles.RELEASE_REQUESTER.getInternalName(), "comment",
						"deleted_time", "notes_present" }));

		ENTITY_FIELD_MAP = new HashMap<>();

		ENTITY_FIELD_MAP.put("attachment", "attachments");
		ENTITY_FIELD_MAP.put("release_to_release_role", "roles");
		
		PREV_VALUE_CORRECTION_FIELDS = new HashMap<>();
		
		PREV_VALUE_CORRECTION_FIELDS.put("release_note_edit", Arrays.asList(new String[]{"stage"}));
		PREV_VALUE_CORRECTION_FIELDS.put("release_stage_data_edit", Arrays.asList(new String[]{"stage"}));
		PREV_VALUE_CORRECTION_FIELDS.put("release_descriptive_field_edit", Arrays.asList(new String[]{"name", "stage"}));
		PREV_VALUE_CORRECTION_FIELDS.put("release_approval_level_edit", Arrays.asList(new String[]{"stage"}));
		PREV_VALUE_CORRECTION_FIELDS.put("release_task_assign", Arrays.asList(new String[]{"stage", "title"}));

		FIELD_TO_I18N = new HashMap<>();

		FIELD_TO_I18N.put("approval_level", "approval.level.label");
		FIELD_TO_I18N.put("approver", "sdp.approval.approver");
		FIELD_TO_I18N.put("comments", "sdp.approve.comments");
		FIELD_TO_I18N.put("APPROVED_BY_EMAIL", "approvalemail.action.byemail");
		FIELD_TO_I18N.put("change", "sdp.module.singularname.change");
		FIELD_TO_I18N.put("project", "sdp.project.heading.project");
		FIELD_TO_I18N.put("USER_VERIFIED_AS", "zia.approval.verifiedas");
		FIELD_TO_I18N.put("ZIA_PREDICTED_AS", "zia.approval.predictedas");
		FIELD_TO_I18N.put("APPROVAL_MAIL_CONTENT", "zia.approval.mailcontent");
		FIELD_TO_I18N.put("WF_Error", "sdp.common.error");
		FIELD_TO_I18N.put("cause", "workflow.execution.fail.cause");
		FIELD_TO_I18N.put("field", "workflow.execution.fail.field");
		FIELD_TO_I18N.put("errorCode", "workflow.execution.fail.errorcode");
		FIELD_TO_I18N.put("TaskID", "sdp.task.taskid");
		FIELD_TO_I18N.put("Title", "common.title");
		FIELD_TO_I18N.put("Action", "common.action");
		FIELD_TO_I18N.put("Result", "common.result");
	}

	/**
	 * Shared by all instances and set once at class load by the static block below.
	 */
	private static ReleaseUtil releaseUtil = null;
	private static ReleaseAuthUtil releaseAuthUtil = null;
	private static ReleaseAPIUtil releaseAPIUtil = null;
	private static ReleaseAdminUtil releaseAdminUtil = null;

	static
	{
		// A failure here is logged and not rethrown; fields assigned before the exception keep
		// their instances and the rest stay null. releaseAPIUtil is fetched first because the
		// constructor reads the stage maps from it.
		try
		{
			releaseAPIUtil = ReleaseAPIUtil.getInstance();
			releaseUtil = ReleaseUtil.getInstance();
			releaseAuthUtil = ReleaseAuthUtil.getInstance();
			releaseAdminUtil = ReleaseAdminUtil.getInstance();
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
		}
	}

	/**
	 * Needs releaseAPIUtil from the static block; each construction reloads both static stage
	 * maps, which every instance then reads.
	 */
	public ReleaseHandler(Entity entity) throws Exception
	{
		super(entity);

		// Adds the DESCRIPTION column under the field name description to the inherited
		// historyColumns map used for history.
		this.historyColumns.put("description", "DESCRIPTION");

		stageHandlerMap = releaseAPIUtil.getStageHandlers();
		stageValidatorMap = releaseAPIUtil.getStageValidators();
	}

	protected boolean isNewUDFFlow()
	{
		return Boolean.TRUE;
	}

	/**
	 * Builds the inherited metainfo, then lets the COMMON stage handler add data and the
	 * SUBMISSION handler mark fields non-editable. Both work on the fields object in place, so the
	 * returned metainfo carries their changes; getJSONObject throws when the inherited result has
	 * no fields key.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);

		JSONObject metainfoFields = metainfo.getJSONObject("fields");

		stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())
				.addAdditionalDataInMetaInfo(metainfoFields, apiRequest);

		stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())
				.setNonEditableForFields(metainfoFields, apiRequest);

		return metainfo;
	}

	/**
	 * Decides inclusion in a fixed order: disabled modules or sites exclude first, then the
	 * context exclusion list, then two forced inclusions, and only otherwise the inherited rule.
	 * Example: field site with sites disabled returns false before the context is read; field
	 * tasks in context list_view returns true. Any exception is printed and the inherited rule
	 * decides.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
	{
		try
		{
			String fieldName = field.getName();

			if ("assets".equals(fieldName) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
			{
				return false;
			}

			if ("configuration_items".equals(fieldName)
					&& !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
			{
				return false;
			}

			if ("site".equals(fieldName) && !ServiceDeskUtil.getInstance().isSiteEnabled())
			{
				return false;
			}

			// exclude some fields from metainfo
			String contextParam = inputData.getContextParam();

			// A null context never matches here, since no null key is put into the map.
			if (METAINFO_FIELD_EXCLUSION_LIST.containsKey(contextParam)
					&& METAINFO_FIELD_EXCLUSION_LIST.get(contextParam).contains(fieldName))
			{
				return false;
			}

			if ("list_view".equals(inputData.getContextParam()) && "tasks".equals(fieldName))
			{
				return true;
			}
			
			// Fields referring to release_descriptive_field, except descriptive_fields itself, are
			// forced in for every context other than template, history_filter and list_view, a
			// null context included.
			if (!Arrays.asList("template", "history_filter", "list_view").contains(contextParam)
					&& "release_descriptive_field".equals(field.getRefEntityName())
					&& !"descriptive_fields".equals(fieldName))
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * Returns true at once for sub-requests, for requests whose policy skips authorization, and
	 * for metainfo or allowed_values calls by a user who can view the release. All other requests
	 * go through the inherited check and then the release rules below.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject releaseBean,
			APIRequest apiRequest) throws Exception
	{
		String entityName = apiRequest.entity.getName();
		Long userId = apiRequest.userId;

		// && binds tighter than ||, so the middle group means: neither metainfo nor
		// allowed_values, or the user cannot view. Because of short-circuiting, canView runs only
		// for those two convenience operations.
		if ((!apiRequest.requestPolicy.skipAuthorization)
				&& (!"metainfo".equals(apiRequest.convenienceOperationName) && !"allowed_values".equals(apiRequest.convenienceOperationName)
						|| !releaseAuthUtil.canView(releaseBean, userId))
				&& !apiRequest.isSubRequest())
		{
			boolean isAuthorized = super.isAuthorized(info, definedRoles, releaseBean, apiRequest);

			if (!isAuthorized)
			{
				return false;
			}

			// Link checks are settled entirely by releaseAPIUtil, which receives the positive
			// inherited result.
			if (info.isFromLinks())
			{
				return releaseAPIUtil.handleLinks(info, releaseBean, apiRequest, isAuthorized);
			}

			// A partial bean of an existing release without deleted_time is filled by
			// loadFieldsReqForAuthorizeIntoBean before the release checks read it.
			if (releaseBean != null && releaseBean.optLong("id") > -1 && releaseBean.isPartialObject()
					&& !releaseBean.has("deleted_time"))
			{
				releaseUtil.loadFieldsReqForAuthorizeIntoBean(releaseBean);
			}

			EntityOperation operation = apiRequest.operation;

			// For add there is no stored record, so an empty bean of the entity is used as the old
			// bean and later reads of template, stage and status on it find nothing.
			EntityBeanObject oldBean = ((info.oldBean != null) ? info.oldBean
					: EntityBeanObject.getNewBeanObject(Entity.getByName(entityName)));

			Set<String> userGivenFields = new HashSet<>();

			ArrayList<String> stagesToBeAuthorized = new ArrayList<>();

			Long templateId = null;

			if (entityName.equals("release"))
			{
				// if convenient operation, we will handle authorization in the convenient
				// operation methods
				if (apiRequest.convenienceOperationName != null)
				{
					return releaseAuthUtil.checkAuthForConveniceOperation(info, releaseBean, userId,
							apiRequest);
				}
				if (EntityOperation.GET.equals(operation))
				{
					return releaseAuthUtil.canView(releaseBean, userId);
				}
				else if (EntityOperation.DELETE.equals(operation))
				{
					return releaseAuthUtil.canDeleteRelease(releaseBean, userId);
				}
				else if (operation.equals(EntityOperation.ADD))
				{
					// to check if the user is authorized to add defaultfields
					// like stage and status

					fillAndCheckTemplateEntity(releaseBean, oldBean, apiRequest);

					checkAndAuthorizeRelDefaultFields(releaseBean, oldBean, apiRequest);

					// Snapshot taken after both checks, so it also holds keys they merged in, such
					// as a default template on add or the stage copied from the old bean on
					// update.
					userGivenFields = new HashSet<>(releaseBean.keySet());

					// fillAndCheckTemplateEntity has ensured a template object on add, given or
					// defaulted; optLong also reads an id stored as a string.
					templateId = releaseBean.optJSONObject("template").optLong("id");

					// On add the returned stages are not used for authorization; the call runs for
					// its side effect of storing USER_GIVEN_STAGES on the request, and the method
					// then returns true.
					fetchRelStagesFromFields(templateId, releaseBean, userGivenFields, apiRequest);
					return true;
				}
				else if (operation.equals(EntityOperation.UPDATE))
				{
	
					fillAndCheckTemplateEntity(releaseBean, oldBean, apiRequest);

					checkAndAuthorizeRelDefaultFields(releaseBean, oldBean, apiRequest);

					userGivenFields = new HashSet<>(releaseBean.keySet());

					// The input's template wins over the stored one, so a template change is
					// authorized against the new template's stages.
					templateId = (releaseBean.has("template")) ? releaseBean.optJSONObject("template").optLong("id")
							: oldBean.getEntityBeanObject("template").getId();

					stagesToBeAuthorized = fetchRelStagesFromFields(templateId, releaseBean, userGivenFields,
							apiRequest);
				}

				// Reached for update, and for any other operation with an empty stage list and a
				// null template id, in which case no stage handler is asked.
				isAuthorized = handleStageWiseAuthorisation(templateId, stagesToBeAuthorized, oldBean, apiRequest);
			}
			else
			{
				// Stored on the request for later steps that need the parent release; in this
				// branch releaseBean holds the release, not the sub-entity.
				apiRequest.setTransientValue("PARENT_RELEASE_JSON", releaseBean);

				String parentEntName = (apiRequest.navigationInfo != null)
						? apiRequest.navigationInfo.getParentEntity().getName()
						: null;

				// Uses originalEntityOperation, so a sub-entity request that started as a GET
				// needs only view rights even if its current operation differs.
				if (EntityOperation.GET.equals(info.originalEntityOperation))
				{
					isAuthorized = releaseAuthUtil.canView(releaseBean, userId);
				}
				else
				{
					// Role mappings, and attachments directly under a release, count as edits to
					// the release field they map to: release_to_release_role becomes roles, which
					// selects the COMMON stage in fetchRelStagesFromFields, and attachment becomes
					// attachments.
					if (STAGE_SPECIFIC_SUBENTITIES.contains(entityName)
							|| ("attachment".equals(entityName) && "release".equals(parentEntName)))
					{
						if (entityName.equals("release_to_release_role")
								&& EntityOperation.DELETE.equals(operation))
						{
							// The COMMON validator may throw here to block the deletion before any
							// stage check runs.
							stageValidatorMap.get(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())
									.validateSubEntityDeletion(releaseBean, apiRequest, info);
						}

						userGivenFields.add(ENTITY_FIELD_MAP.getOrDefault(entityName, entityName));

						LOGGER.log(Level.FINE, "authorization for subentity : {0}", entityName);

						templateId = releaseBean.optJSONObject("template").optLong("id");

						stagesToBeAuthorized = fetchRelStagesFromFields(templateId, releaseBean,
								userGivenFields, apiRequest);

						isAuthorized = handleStageWiseAuthorisation(templateId, stagesToBeAuthorized,
								releaseBean, apiRequest);
					}
					else
					{
						isAuthorized = releaseAuthUtil.canView(releaseBean, userId);
					}
				}
			}

			return isAuthorized;
		}

		return true;
	}

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception
	{
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * Writes a system log entry only for deletes; every other operation returns before the
	 * inherited logging.
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff)
	{
		if(!operation.equals(EntityOperation.DELETE))
		{
			return;
		}

		LOGGER.log(Level.FINE, "System Log populated for Release "+ operation.name());

		super.populateSystemLog(resultJSON, operation, fieldDiff);
	}

	/**
	 * Removes from the inherited diff list short_description, any field ending in updated_on,
	 * updated_by or deleted_time, and the three role fields. Matches are collected first and
	 * removed after the loop, since removing inside the for-each would make its iterator fail.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
	{
		List<FieldDiff> diffs = super.getDiff(olddo, newdo);

		List<FieldDiff> toRemove = new ArrayList<>();

		for (FieldDiff diff : diffs)
		{
			String fieldName = diff.getFieldOrColName();

			if (fieldName.equals("short_description") || fieldName.endsWith("updated_on")
					|| fieldName.endsWith("updated_by") || fieldName.endsWith("deleted_time")
					|| fieldName.equals("release_manager")
					|| fieldName.equals("release_requester")
					|| fieldName.equals("release_engineer"))
			{
				toRemove.add(diff);
			}
		}

		diffs.removeAll(toRemove);

		return diffs;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// Scoping here depends only on the user id; no other part of the request is passed on.
		releaseAuthUtil.applyScopingRulesForSelectQuery(query, apiRequest.userId);
	}

	/**
	 * Convenience operations found in ReleaseAPIUtil.CONV_OPER_TO_HANDLER_MAP go to the stage
	 * handler named there; unlisted or absent ones take the inherited path.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		String convenienceOperatiton = apiRequest.convenienceOperationName;

		if (convenienceOperatiton != null
				&& ReleaseAPIUtil.CONV_OPER_TO_HANDLER_MAP.containsKey(convenienceOperatiton))
		{
			String convOpStageName = ReleaseAPIUtil.CONV_OPER_TO_HANDLER_MAP.get(convenienceOperatiton);

			return stageHandlerMap.get(convOpStageName).handleconvenienceOperation(apiRequest,
					convenienceOperatiton);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		String entityName = apiRequest.entity.getName();

		DataObject releasDO = super.convertToDO(apiRequest);

		// Only the release itself gets the pre-save hook here, and its DataObject is kept on the
		// request as RELEASE_DO for later steps of the same request; sub-entities get neither.
		if (entityName.equals("release"))
		{
			ReleaseListener.beforeDBEvent(apiRequest, releasDO);

			apiRequest.setTransientValue("RELEASE_DO", releasDO);
		}

		return releasDO;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		super.updateDOForEdit(apiRequest, dobj);

		// Unlike convertToDO there is no entity check, so the hook runs for every edit handled
		// here, after the inherited edit changes are applied.
		ReleaseListener.beforeDBEvent(apiRequest, dobj);
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		// template is always selected; the original required fields are restored afterwards
		List<String> requiredFields = input.getRequiredFields();

		// A null list is left alone, and a list already naming template is not copied.
		if (requiredFields != null && !requiredFields.contains("template"))
		{
			List<String> modifiedRequiredFields = new ArrayList<>(requiredFields);

			modifiedRequiredFields.add("template");

			input.setFieldsRequired(modifiedRequiredFields);
		}

		super.addSelectColumnsToSelectQuery(query, input);

		// Puts back the caller's list, a null one included, so the added template column does not
		// stay in input after this query is built.
		input.setFieldsRequired(requiredFields);
	}

	/**
	 * Narrows allowed values for the stage, status, release manager, site and template fields; the
	 * system user skips every narrowing. Whatever branch runs, the result goes through the
	 * inherited method.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception
	{
		String referringFieldName = referringField.getName();
		if(!apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
			if ("stage".equals(referringFieldName))
			{
				// With no release id the stage field gets no extra criterion.
				if (id != null)
				{
					// Fetches only the manager and stage; a missing release raises SDPAPIException
					// 4002.
					EntityBeanObject releaseObj = releaseUtil.getReleaseBeanWithReqFields(id,
							Arrays.asList(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName(), "stage"));
					if (releaseObj == null)
						throw new SDPAPIException(4002);

					Long relMgrID = releaseObj.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName()) != null
							? Long.valueOf(releaseObj.optJSONObject(ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName())
							.optLong("id"))
							: null;

					// The release manager gets no extra criterion; anyone else gets one on STAGEID
					// with the release's current stage id. A release without a manager gives a
					// null relMgrID, which never equals a user id.
					if(!apiRequest.userId.equals(relMgrID)) {
						Criteria critCurrentStatus = new Criteria(
								Column.getColumn("ReleaseStageDefinition", "STAGEID"), Long.valueOf(releaseObj.getJSONObject("stage").getLong("id")),
								0);
						baseCrit = baseCrit != null ? baseCrit.and(critCurrentStatus) : critCurrentStatus;
					}
				}
				LOGGER.log(Level.FINE, "Release Stage Criteria : {0}", baseCrit);
			}
			else if ("status".equals(referringFieldName))
			{
				if (id != null)
				{
					EntityBeanObject releaseObj = releaseUtil.getReleaseBeanWithReqFields(id);
					if (releaseObj == null)
						throw new SDPAPIException(4002);
					Long stageId = releaseObj.getEntityBeanObject("stage").getId();
					// Holders of the SDReleaseManager role get no status narrowing.
					if (!ServiceDeskUtil.getInstance().getRolesForUser().contains("SDReleaseManager")) {

						Criteria critCurrentStage = new Criteria( new Column("ReleaseStageBasedStatus", "STAGEID"), stageId, 0);
						long statusId = releaseObj.getJSONObject("status").getLong("id");
						Criteria critCurrentStatus = new Criteria(Column.getColumn("ReleaseStageBasedStatus","STATUSID"), Long.valueOf(statusId), 0);
						// Three outcomes for an existing release: an approver for the current
						// stage gets the current status criterion or the current stage criterion;
						// a user who can edit the stage gets the current status criterion or the
						// stage criterion joined with the status type criterion; anyone else gets
						// the current status criterion alone.
						if (!releaseAuthUtil.canApprove(releaseObj, apiRequest.userId, stageId)) {
							if(releaseAuthUtil.canEditStage(releaseObj, stageId, ServiceDeskUtil.getInstance().getUserId())){
								Criteria critNonapproveStatus = new Criteria(
										Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"),
										ReleaseConstants.COMPLETED_STATUS_TYPES, 9);
								// When the input carries a template, the status in its
								// DEFAULT_TEMPLATE_VALUES_FIELDS is added by or to the status type
								// criterion; getLong throws if the template has no id.
								if(apiRequest.inputData.getBeanObjectInInput() != null && apiRequest.inputData.getBeanObjectInInput().has("template")){
									JSONObject templateObj = apiRequest.inputData.getBeanObjectInInput().optJSONObject("template");
									HashMap templateProperties = releaseAdminUtil.getTemplatePropertiesAsMap(templateObj.getLong("id"));
									JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
									critNonapproveStatus = critNonapproveStatus.or(new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), Long.valueOf(defaultValueJSON.optJSONObject("status").optLong("id")), 0));
								}

								baseCrit = baseCrit.and(critCurrentStatus.or(critCurrentStage.and(critNonapproveStatus)));
							}
							else {
								baseCrit = baseCrit.and(critCurrentStatus);
							}
						}
						else {
							baseCrit = baseCrit.and(critCurrentStatus.or(critCurrentStage));
						}
					}
				}
				else {
					// For a new release, non-managers get the status type criterion, widened by
					// the input template's default status as above.
					if (!ServiceDeskUtil.getInstance().getRolesForUser().contains("SDReleaseManager")) {
						Criteria nonapproveCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), ReleaseConstants.COMPLETED_STATUS_TYPES, 9);
						if(apiRequest.inputData.getBeanObjectInInput() != null && apiRequest.inputData.getBeanObjectInInput().has("template")){
							JSONObject templateObj = apiRequest.inputData.getBeanObjectInInput().optJSONObject("template");
							HashMap templateProperties = releaseAdminUtil.getTemplatePropertiesAsMap(templateObj.getLong("id"));
							JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
							nonapproveCriteria = nonapproveCriteria.or(new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), Long.valueOf(defaultValueJSON.optJSONObject("status").optLong("id")), 0));
						}
						baseCrit = baseCrit != null ? baseCrit.and(nonapproveCriteria) : nonapproveCriteria;
					}
				}
				LOGGER.log(Level.FINE, "Release Status Criteria : {0}", baseCrit);
			}
			else if (ReleaseAdminUtil.ReleaseRoles.RELEASE_MANAGER.getInternalName().equals(referringFieldName))
			{
				// Adding join for fetching only release manager users from the LOV list
				joins.add(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" },
						new String[] { "ACCOUNT_ID" }, 1));
				joins.add(new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
						1));

				Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDReleaseManager", 0);
				baseCrit = baseCrit.and(criteria);
			}
			else if("site".equals(referringFieldName))
			{
				// Site narrowing is delegated to the SUBMISSION stage handler.
				baseCrit = stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()).modifyCriteriaForReferEntityAllowedValues(
						baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
			}
			else if("template".equals(referringFieldName))
			{
				// Limits templates to those whose ENTITY_ID is the release module's id.
				Criteria releaseCriteria = new Criteria(Column.getColumn("TemplateDefinition","ENTITY_ID"),CustomModuleUtil.getModuleDetails("release").getId(), 0);
				baseCrit = baseCrit.and(releaseCriteria);
			}
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField,
				referEntData, currentValueInDB, joins, apiRequest);
	}

	/**
	 * Adds close_completed and close_cancelled links beside the inherited close PUT link of an
	 * existing, untrashed release, each named after the close stage and the status, joined by a
	 * hyphen. Example: a release already completed gets no close_completed link, and a non super
	 * user gets no close_cancelled link either; a super user still gets close_cancelled.
	 */
	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject releaseBean,
			boolean forListView, List<String> includeList) throws Exception
	{
		JSONArray links = super.getLinks(eid, apiRequest, releaseBean, forListView, includeList);

		// isTrashedInstance may load extra fields into releaseBean as a side effect.
		if (eid == null || isTrashedInstance(releaseBean))
		{
			return links;
		}

		JSONObject linkJSON;

		Iterator<Object> linkIter = links.iterator();

		while (linkIter.hasNext())
		{
			linkJSON = (JSONObject) linkIter.next();

			// Only the first close link with method put is expanded.
			if ("close".equals(linkJSON.optString("name")) && "put".equals(linkJSON.optString("method")))
			{
				JSONObject tempObject = null;
				EntityBeanObject closeStageEOB = releaseAdminUtil.getStageDetails("close");
				EntityBeanObject completedStatusEOB = releaseAdminUtil
						.getReleaseStatusBeanFromCache(closeStageEOB.getId(), "completed", true);
				EntityBeanObject cancelledStatusEOB = releaseAdminUtil
						.getReleaseStatusBeanFromCache(closeStageEOB.getId(), "cancelled", true);

				// Statuses are compared by id against the cached completed and cancelled statuses
				// of the close stage.
				boolean isCloseCompleted = releaseBean.getJSONObject("status").getLong("id") == completedStatusEOB
						.getLong("id");
				boolean isCloseCancelled = releaseBean.getJSONObject("status").getLong("id") == cancelledStatusEOB
						.getLong("id");

				if (!isCloseCompleted)
				{
					tempObject = apiRequest.er.getLinkAsObject("close_completed", linkJSON.optString("href"),
							linkJSON.optString("method"));

					tempObject.put("display_name", closeStageEOB.getString("name") + " - "
							+ completedStatusEOB.getString("name"));

					links.put(tempObject);
				}
				// Cancelling is offered unless already cancelled, and once completed only to a
				// super user.
				if (!isCloseCancelled && (releaseAuthUtil.isSuperUser(releaseBean, apiRequest.userId) ||!isCloseCompleted))
				{
					tempObject = apiRequest.er.getLinkAsObject("close_cancelled", linkJSON.optString("href"),
							linkJSON.optString("method"));

					tempObject.put("display_name", closeStageEOB.getString("name") + " - "
							+ cancelledStatusEOB.getString("name"));

					links.put(tempObject);
				}

				// Returning here also means links, which grew inside the loop, is never iterated
				// again.
				return links;
			}
		}

		return links;
	}

	/**
	 * Works out which template stages the input touches, walking STAGEDEFINITION_MAP in its
	 * insertion order so the result keeps that order. COMMON is picked on a release add, when the
	 * fields include roles, or when they overlap the general layout list; any other stage is
	 * picked when its layout list is non-empty and shares a field with the input. Example: a stage
	 * whose layout list is [a, b] is picked for fields {b, c}. The list is also stored on the
	 * request as USER_GIVEN_STAGES.
	 */
	private ArrayList<String> fetchRelStagesFromFields(Long templateId, EntityBeanObject releaseBean,
			Set userGivenFields, APIRequest apiRequest) throws Exception
	{
		ArrayList<String> userGivenStages = new ArrayList<>();

		// A null bean returns an empty list before anything is stored on the request.
		if (releaseBean == null)
		{
			return userGivenStages;
		}

		String entityName = apiRequest.entity.getName();

		HashMap templateProperties = releaseAdminUtil.getTemplatePropertiesAsMap(templateId);

		LinkedHashMap layoutWiseFieldList = (LinkedHashMap) templateProperties.get("LAYOUT_WISE_FIELDS");

		LinkedHashMap stageMap = (LinkedHashMap) templateProperties.get("STAGEDEFINITION_MAP");

		Iterator stageItr = stageMap.keySet().iterator();

		while (stageItr.hasNext())
		{
			String stageName = (String) stageItr.next();

			if (stageName.equals(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName()))
			{
				if (((EntityOperation.ADD.equals(apiRequest.operation)) && "release".equals(entityName))
						|| ((userGivenFields != null)
								&& (userGivenFields.contains("roles")
										|| !Collections.disjoint(
												(ArrayList) layoutWiseFieldList.get("general"), userGivenFields))))
				{
					userGivenStages.add(stageName);
				}
			}
			else
			{
				// Works on a copy of the template's layout list for this stage.
				ArrayList stageFields = new ArrayList((ArrayList) layoutWiseFieldList.get(stageName));

				if (stageFields.size() > 0 && !Collections.disjoint(stageFields, userGivenFields))
				{
					userGivenStages.add(stageName);
				}
			}
		}

		apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages);

		LOGGER.log(Level.INFO, "User given stages : {0}", userGivenStages);

		return userGivenStages;
	}

	/**
	 * Asks each listed stage's handler, with that stage's definition from the template, whether
	 * the change is allowed; the first denial stops the loop and is returned. An empty list
	 * returns true.
	 */
	private boolean handleStageWiseAuthorisation(Long templateId, ArrayList<String> stagesToBeAuthorized,
			EntityBeanObject oldReleaseBean, APIRequest apiRequest) throws Exception
	{
		boolean isAuthorized = true;

		LinkedHashMap stageMap = (LinkedHashMap) releaseAdminUtil.getTemplatePropertiesAsMap(templateId)
				.get("STAGEDEFINITION_MAP");

		for (String stgName : stagesToBeAuthorized)
		{
			ReleaseBaseHandler stageInstance = stageHandlerMap.get(stgName);

			JSONObject stageJSON = (JSONObject) stageMap.get(stgName);

			isAuthorized = stageInstance.isAuthorized(stageJSON, oldReleaseBean, apiRequest);

			if (!isAuthorized)
			{
				LOGGER.log(Level.FINE, "isAuthorized permission failed for the stage: {0}", stgName);

				break;
			}
		}

		return isAuthorized;
	}

	/**
	 * Normalizes the template on the incoming bean. An update without template returns at once; a
	 * template given as null or as an empty object raises 4001 for template; an add without
	 * template gets the default release template merged in. Otherwise the given template is
	 * resolved through the allowed-values check against the stored one and its id written back as
	 * a string. A null bean passes every step untouched.
	 */
	private void fillAndCheckTemplateEntity(EntityBeanObject releaseBean, EntityBeanObject oldBean,
			APIRequest apiRequest) throws Exception
	{
		EntityOperation operation = apiRequest.operation;

		if ((EntityOperation.UPDATE.equals(operation)) && (releaseBean != null)
				&& !releaseBean.keySet().contains("template"))
		{
			return;
		}

		if ((releaseBean != null) && (releaseBean.has("template"))
				&& (releaseBean.isNull("template") || releaseBean.optJSONObject("template").length() == 0))
		{
			throw new SDPAPIException(4001, "template");
		}

		if (EntityOperation.ADD.equals(operation) && releaseBean != null
				&& !(releaseBean.has("template")))
		{
			// This local entity lives only in this block; the lookup further down uses the
			// handler's own entity field.
			Entity entity = Entity.getByName(releaseBean.getEntityOrRelationName());

			TemplateBean templateBean = TemplateUtil.getDefaultTemplate(Entity.getByName("release_template"),
					"release");

			EntityBeanObject template_obj = EntityBeanUtil.getTempObject(entity.getName(),
					templateBean.getId());

			releaseBean.merge(new JSONObject().put("template", template_obj));

			return;
		}

		if ((releaseBean != null) && (releaseBean.has("template")))
		{
			// On add the old bean is empty, so no current template id is passed.
			Long currentTemplateId = oldBean.has("template")
					? oldBean.getEntityBeanObject("template").getId()
					: null;

			JSONObject templateObj = releaseBean.getEntityBeanObject("template");

			// A template given without id gets the release module id attached before the
			// allowed-values lookup.
			if (!templateObj.has("id"))
			{
				templateObj.put("module",
						new JSONObject().put("id", CustomModuleUtil.getModuleDetails("release").getId()));
			}

			Long templateId = APIFrameworkUtil.checkAllowedValueAndGetId(entity,
					EntityFields.getFieldByName(entity, "template"), apiRequest.entityId, templateObj,
					currentTemplateId);

			if (templateId == null)
			{
				throw new SDPAPIException(4001, "template");
			}

			// Writing the resolved id back lets later steps, such as fetchRelStagesFromFields,
			// read an id even when the input had none.
			releaseBean.merge(new JSONObject().put("template", templateObj.put("id", templateId.toString())));
		}
	}

	/**
	 * Validates stage and status before authorization. On add, or an update naming either field, a
	 * given value must be a non-empty object and pass the allowed-values check against the stored
	 * value. A stage without id gets the resolved id and is marked partial; a missing stage is
	 * copied from the old bean. When the input has both a stage and a resolvable status, the full
	 * status is merged in and checked against the stage by releaseUtil.
	 */
	private void checkAndAuthorizeRelDefaultFields(EntityBeanObject releaseBean, EntityBeanObject oldBean,
			APIRequest apiRequest) throws Exception
	{
		EntityOperation operation = apiRequest.operation;

		Long userId = apiRequest.userId;

		// to check if both stage and status is given
		if (operation.equals(EntityOperation.ADD)
				&& (releaseBean.has("stage") ^ releaseBean.has("status")))
		{
			// On add both fields or neither must be given: stage alone gives true ^ false, which
			// raises 4012 naming both fields.
			throw new SDPAPIException(4012,
					Arrays.asList(new String[] { "stage", "status" }));
		}

		if (operation.equals(EntityOperation.ADD)
				|| (operation.equals(EntityOperation.UPDATE) && (releaseBean != null)
						&& (releaseBean.keySet().contains("stage") || releaseBean.keySet().contains("status"))))
		{
			// to check whether stage is null
			if (releaseBean.has("stage")
					&& (releaseBean.isNull("stage") || releaseBean.optJSONObject("stage").length() == 0))
			{
				throw new SDPAPIException(4001, "stage");
			}

			// to check whether status is null
			if (releaseBean.has("status")
					&& (releaseBean.isNull("status") || releaseBean.optJSONObject("status").length() == 0))
			{
				throw new SDPAPIException(4001, "status");
			}

			Long currentStageId = oldBean.has("stage") ? oldBean.getEntityBeanObject("stage").getId() : null;

			EntityBeanObject stageObj = releaseBean.getEntityBeanObject("stage");

			if (stageObj != null)
			{
				Long stageId = APIFrameworkUtil.checkAllowedValueAndGetId(entity,
						EntityFields.getFieldByName(entity, "stage"), apiRequest.entityId, stageObj,
						currentStageId);

				if (!stageObj.has("id"))
				{
					stageObj.put("id", stageId.toString());

					stageObj.setPartialObject(true);
				}
			}
			else
			{
				// On update the stored stage is merged in, so later steps see a stage even when
				// only status was sent.
				JSONObject tempObj = oldBean.getEntityBeanObject("stage");

				releaseBean.merge(new JSONObject().put("stage", tempObj));
			}

			Long currentStatusId = oldBean.has("status") ? oldBean.getEntityBeanObject("status").getId() : null;

			EntityBeanObject statusObj = releaseBean.getEntityBeanObject("status");

			if (statusObj != null)
			{
				Long statusId = APIFrameworkUtil.checkAllowedValueAndGetId(entity,
						EntityFields.getFieldByName(entity, "status"), apiRequest.entityId, statusObj,
						currentStatusId);

				// validate the status against the stage
				if (statusId != null && stageObj != null)
				{
					// Runs only when the stage came in the input; an update naming status alone
					// keeps the stage copied from the old bean and skips this pairing check.
					statusObj = releaseAdminUtil.getStatusDetails(statusId, true);

					releaseBean.merge(new JSONObject().put("status", statusObj));

					releaseUtil.validateReleaseStageStatus(null, releaseBean);
				}
			}

		}

	}

	protected boolean isTrashable()
	{
		return true;
	}

	/**
	 * Null is never trashed. An existing bean without deleted_time first has releaseUtil load its
	 * authorization fields into it, so the bean passed in is changed.
	 */
	protected boolean isTrashedInstance(EntityBeanObject ebo)
	{
		if (ebo == null)
		{
			return false;
		}

		if (ebo.optLong("id") > 0 && (!ebo.has("deleted_time")))
		{
			releaseUtil.loadFieldsReqForAuthorizeIntoBean(ebo);
		}

		return releaseUtil.isTrashed(ebo);
	}

	/**
	 * handleTrash writes a timestamp to DELETEDTIME on trash and null on restore, so a null
	 * DELETEDTIME marks a live release; the flag picks which of the two comparators is applied
	 * against that null.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
	{
		if(excludeTrashCriteria)
		{
			return new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
		}
		else
		{
			return new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 1);
		}
	}

	/**
	 * The SUBMISSION handler receives the inherited list together with the bean and operation, and
	 * its return value replaces the list.
	 */
	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject releaseBean, String oper)
	{
		JSONArray nonEditableFields = super.getNonEditableFields(eid, releaseBean, oper);

		nonEditableFields = stageHandlerMap.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())
				.getStageWiseNonEditableFields(eid, releaseBean, oper, nonEditableFields);

		return nonEditableFields;
	}

	/**
	 * Moves each release to trash or restores it, one at a time. For each id the stored DataObject
	 * is cloned, DELETEDTIME is set on the clone, history is written from the clone and the
	 * original, the clone is saved and a system log line added. A failure for one id is recorded
	 * in its EntityMessages and logged, and the loop goes on with the next id.
	 */
	@Override
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData,
			Map<Long, EntityMessages> entitymessages, APIRequest request, boolean moveToTrash)
			throws Exception
	{
		Long deletedTime = null;

		Long releaseId;

		DataObject newObj;

		String title;

		for (Long id : entityData.keySet())
		{
			try
			{
				if (moveToTrash)
				{
					// Read per release, so releases trashed in one call may carry slightly
					// different times; on restore the value stays null.
					deletedTime = System.currentTimeMillis();
				}

				Pair<EntityBeanObject, DataObject> pair = entityData.get(id);

				DataObject dObj = pair.getValue();

				// Cloning keeps dObj unchanged so history can compare old against new.
				newObj = (DataObject) dObj.clone();

				Row release = newObj.getFirstRow("ReleaseDetails");

				release.set("DELETEDTIME", deletedTime);

				newObj.updateRow(release);

				releaseId = release.getLong("RELEASEID");

				title = release.getString("TITLE");

				// History is added before the save, with the unchanged original as the old side.
				addHistoryForOperation(id, moveToTrash ? "move_to_trash" : "restore_from_trash", null, newObj,
						dObj, request.navigationInfo, null, null);

				ResourcesUtil.getInstance().update(newObj);

				if (moveToTrash)
				{
					ServiceDeskUtil.getInstance().populateSystemLog("Release", "",
							"User: " + ServiceDeskUtil.getInstance().getUserName()
									+ " moved the Release to trash: Release ID: " + releaseId + " Title: "
									+ title,
							"", 2, 3);
				}
				else
				{
					ServiceDeskUtil.getInstance().populateSystemLog("Release", "",
							"User: " + ServiceDeskUtil.getInstance().getUserName()
									+ " restored the Release from trash: Release ID: " + releaseId + " Title: "
									+ title,
							"", 2, 2);
				}

			}
			catch(Exception ex)
			{
				EntityMessages em = entitymessages.get(id);

				em.addFailure(ex);

				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Operation strings ending in releasetask become the entity name plus _add, _edit or _delete,
	 * chosen by the first of ADD, UPDATE and DELETE found; e.g. UPDATE_releasetask for an entity
	 * named t gives t_edit. With none of the three the result ends in a bare underscore. Other
	 * operations pass unchanged.
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation,
			Map<String, Long> entityIDMap)
	{
		if (operation.endsWith("releasetask"))
		{
			String operationName = "";

			if (operation.contains("ADD"))
			{
				operationName = "add";
			}
			else if (operation.contains("UPDATE"))
			{
				operationName = "edit";
			}
			else if (operation.contains("DELETE"))
			{
				operationName = "delete";
			}

			return entityObj.getName() + "_" + operationName;
		}

		return operation;
	}

	/**
	 * Returns the value as given, with no lookup of a display name.
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception
	{
		return value;
	}

	/**
	 * A display_name set by the inherited transform is kept; FIELD_TO_I18N fills it only when
	 * missing. getJSONObject and getString throw if the field object or its name is absent.
	 */
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);

		String fieldName = modifiedHistDiff.getJSONObject("field").getString("name");

		if (FIELD_TO_I18N.containsKey(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name"))
		{
			modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString(FIELD_TO_I18N.get(fieldName)));
		}

		return modifiedHistDiff;
	}

	/**
	 * When the current request is marked fromWorkflow, the description becomes the
	 * history.byworkflow key whatever the caller passed; with no current request the description
	 * is kept.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();

		if(apiRequest!=null && Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))) {
			desc="history.byworkflow";
		}

		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}

	/**
	 * Filters child history. Status comments and recent items never get history. Descriptive
	 * fields, attachment fields, role mappings and attachments get none while their parent request
	 * is an add, and an attachment with no child object gets none under a parent update. Stage
	 * data of stages in ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES is skipped after resolving
	 * its stage id to an internal name. What passes gets the workflow description override and
	 * goes to the inherited method.
	 */
	@Override
	public void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
		if (Arrays.asList("release_status_comment", "recent_item").contains(childEntity.getName()))
		{
			return;
		}

		if (Arrays.asList("release_descriptive_field", "release_attachment_field",
				"release_to_release_role", "attachment").contains(childEntity.getName()))
		{
			APIRequest req = APIContext.getAPIRequest();

			// Only sub-requests carry a parent request; top-level requests skip both checks.
			if (req instanceof APIRequest.SubApiRequest && ((APIRequest.SubApiRequest) req).getParentRequest().operation.equals(EntityOperation.ADD))
			{
				return;
			}

			if (req instanceof APIRequest.SubApiRequest
					&& ((APIRequest.SubApiRequest) req).getParentRequest().operation.equals(EntityOperation.UPDATE) && "attachment".equals(childEntity.getName())
					&& childObj == null)
			{
				return;
			}
		}

		if (childObj != null && "release_stage_data".equals(childEntity.getName())
				&& ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.contains(releaseAdminUtil
						.getStageDetails(Long.valueOf(childObj.optLong("stage")), false).optString("internal_name")))
		{
			return;
		}

		APIRequest apiRequest = APIContext.getAPIRequest();

		if(apiRequest!=null && Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow"))) {
			desc="history.byworkflow";
		}

		super.addHistoryForChildOperation(id, childEntity, operation, desc, childObj, childDO, entityIDMap);
	}

	/**
	 * Adds context to child update history. With no differences nothing is recorded, and release
	 * note updates are dropped entirely. Otherwise the stage id, and for descriptive fields the
	 * name, or for task assignment the title, are appended as diffs with equal old and new values;
	 * transformHistoryDiffRow later blanks their previous value via PREV_VALUE_CORRECTION_FIELDS.
	 * The caller's list is modified in place.
	 */
	@Override
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc,
			List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo)
			throws Exception
	{
		if(differingValues != null && !differingValues.isEmpty())
		{
			if (childEntity.getName().equals("release_note"))
			{
				return;
			}

			APIRequest apiRequest = APIContext.getAPIRequest();

			if (apiRequest != null && Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow")))
			{
				desc = "history.byworkflow";
			}

			if ("release_note".equals(childEntity.getName()))
			{
				Row row = newdo.getFirstRow("ReleaseNotes");

				Long stageId = (Long) row.get("STAGEID");

				if (stageId != null)
				{
					differingValues.add(new FieldDiff("stage", stageId, stageId));
				}
			}
			else if ("release_approval_level".equals(childEntity.getName()))
			{
				Row row = newdo.getFirstRow("ReleaseApprovalLevel");

				Long stageId = (Long) row.get("StageID");

				if (stageId != null)
				{
					differingValues.add(new FieldDiff("stage", stageId, stageId));
				}
			}
			else if ("release_stage_data".equals(childEntity.getName()))
			{
				Row row = newdo.getFirstRow("ReleaseStageData");

				Long stageId = (Long) row.get("STAGEID");

				if (stageId != null)
				{
					differingValues.add(new FieldDiff("stage", stageId, stageId));
				}
			}
			else if ("release_descriptive_field".equals(childEntity.getName()))
			{
				Row row = newdo.getFirstRow("ReleaseDescriptiveField");

				String name = (String) row.get("NAME");

				if (name != null)
				{
					differingValues.add(new FieldDiff("name", name, name));
				}

				Long stageId = (Long) row.get("STAGEID");

				if (stageId != null)
				{
					differingValues.add(new FieldDiff("stage", stageId, stageId));
				}
			}
			else if ("release_task_assign".equals(operationName))
			{
				// This branch is chosen by operation name rather than child entity name, and reads
				// the title from TaskDetails and the stage from ReleaseToTasks.
				Row row = newdo.getFirstRow("TaskDetails");

				String name = (String) row.get("TITLE");

				if (name != null)
				{
					differingValues.add(new FieldDiff("title", name, name));
				}

				row = newdo.getFirstRow("ReleaseToTasks");

				Long stageId = (Long) row.get("STAGEID");

				if (stageId != null)
				{
					differingValues.add(new FieldDiff("stage", stageId, stageId));
				}
			}

			super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo,
					entityIDMap, additionalInfo);
		}
	}

	/**
	 * Records the first save of stage data as an edit, so it shows under release_stage_data_edit.
	 */
	@Override
	protected String transformOperationName(String operationName, DataObject historyDiffDO)
	{
		if (operationName.equals("release_stage_data_add"))
		{
			operationName = "release_stage_data_edit";
		}

		return super.transformOperationName(operationName, historyDiffDO);
	}

	/**
	 * Turns the stored operation string into an object with name and translated display_name, and
	 * resolves the description as an i18n key; the literal text null becomes an empty string.
	 */
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception
	{
		if (historyJson != null && historyJson.getString("operation") != null)
		{
			JSONObject operationJSON = new JSONObject();

			operationJSON.put("name", historyJson.getString("operation"));

			String operationDisplayName = getOperationDisplayName(historyJson.getString("operation"));

			operationJSON.put("display_name", operationDisplayName);

			historyJson.put("operation", operationJSON);
		}

		if (historyJson != null && historyJson.getString("description") != null)
		{
			String historyDescription = historyJson.getString("description");
			historyDescription = historyDescription.equals("null") ? ""
					: SDPAPIUtil.getI18NString(historyDescription);
			historyJson.put("description", historyDescription);
		}

		return super.transformHistoryJson(historyJson, rowData);
	}

	/**
	 * An entry with two keys formats the first with the translation of the second as its argument;
	 * one key is translated directly; a missing entry, or one of any other size, returns the raw
	 * operation name. Example: [k1, k2] gives getI18NString(k1, [getI18NString(k2)]).
	 */
	private String getOperationDisplayName(String operation)
	{
		List<String> i18nArray = ReleaseConstants.HISTORY_OPERATIONS_I18N_MAP.getOrDefault(operation,
				Collections.emptyList());

		if (i18nArray.size() == 2)
		{
			return SDPAPIUtil.getI18NString(i18nArray.get(0),
					new String[] { SDPAPIUtil.getI18NString(i18nArray.get(1)) });
		}
		else if (i18nArray.size() == 1)
		{
			return SDPAPIUtil.getI18NString(i18nArray.get(0));
		}

		return operation;
	}

	/**
	 * Resolves notification and template placeholders for a release bean. Each branch sets
	 * replacementString; when it stays null the inherited method resolves the column with the same
	 * encode flag. Lists of names are joined with a comma and space, and NO_DATA_AVAILABLE marks
	 * an empty one. Some results are cached as transient values on the bean, so later calls for
	 * the same bean reuse them.
	 */
	@Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		String NO_DATA_AVAILABLE = "-";
		String replacementString = null;
		if (colName.equals("EmailSignature"))
		{
			// The signature belongs to the logged-in API user, falling back to the current service
			// desk user.
			Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId()
					: ServiceDeskUtil.getInstance().getUserId();
			String emailSignature = ServiceDeskUtil.getUserSignature(userId.toString());
			emailSignature = ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(emailSignature);
			replacementString = emailSignature;
		}
		else if ("status_comments".equals(colName))
		{
			// Cached per bean under comment; the cached text keeps the encoding of the call that
			// stored it.
			Object replacementComment = entityObj.getTransientValue("comment");
			if(replacementComment == null) {
				// Lists the comment matching the release's current stage and status, newest
				// commented_on first, one row. When none exists, nothing is cached and the
				// inherited method handles the column.
				JSONObject searchRule = RuleParser.getCriteriaObject("stage", entityObj.get("stage"), 0);
				RuleParser.combine(searchRule, RuleParser.getCriteriaObject("status", entityObj.get("status"), 0), " AND ".trim());
				JSONObject listInfo = (new JSONObject()).put("search_criteria", searchRule).put("sort_field", "commented_on")
						.put("sort_order", "desc").put("row_count", 1);
				String reqPath = "releases/" + entityObj.getId() + "/status_comments";
				JSONObject result = SDPAPIUtil.invokeListAPICall("release_status_comment", listInfo, reqPath, null,
						Boolean.valueOf(true), Boolean.valueOf(false)).er.getResultJSON(EntityOperation.GET);
				if (result.getJSONArray("status_comments").length() > 0)
				{
					String comment = result.getJSONArray("status_comments").getJSONObject(0).getString("comment");
					replacementString = encode ? APIFrameworkUtil.encodeHTML(comment) : comment;
					entityObj.setTransientValue("comment", replacementString);
				}
			}
			else {
				replacementString = replacementComment.toString();
			}
		}
		else if (colName.equals("assets") || colName.equals("services") || "configuration_items".equals(colName))
		{
			List<String> value = new ArrayList<>();

			JSONArray valueJSON = entityObj.getJSONArray(colName);

			for (int i = 0; i < valueJSON.length(); i++)
			{
				value.add(valueJSON.getJSONObject(i).optString("name"));
			}

			// Example: [{name: A}, {name: B}] gives A, B; an empty array gives -. These names are
			// not encoded.
			replacementString = (value.size() > 0) ? String.join(", ", value) : NO_DATA_AVAILABLE;
		}
		else if(colName.matches("stage\\[\\w+\\].\\w+"))
		{
			// Example: stage[close].summary splits into stage[close] and summary; removing stage[
			// leaves close], and dropping the last character gives close.
			String[] arr = colName.split("\\.");

			String fieldName = arr[1];
			String stageName = (arr[0].replace("stage[", ""));

			stageName = stageName.substring(0, stageName.length()-1);

			EntityBeanObject stageData = getStageData(entityObj, stageName);

			// getStageData returns a bean without id when the release has no stage data for that
			// stage, so the column falls through to the inherited method.
			if(stageData.getId() != null)
			{
				// The field is wrapped as a placeholder so the stage data handler can resolve it
				// against that stage's record.
				replacementString = "${" + fieldName + "}";

				ReleaseStageDataHandler releaseStageDataHandler = (ReleaseStageDataHandler) EntityLocator.getEntityHandler(Entity.getByName("release_stage_data"));

				replacementString = releaseStageDataHandler.replaceVariables(stageData.getId(), replacementString, stageData, encode);
			}
		}
		else if (colName.equals("role_name"))
		{
			EntityBeanObject releaseRole = entityObj.getEntityBeanObject("release_role");

			replacementString = (releaseRole != null)
					? (encode) ? APIFrameworkUtil.encodeHTML(releaseRole.optString("name")) : releaseRole.optString("name")
					: NO_DATA_AVAILABLE;
		}
		else if(colName.equals("submitter")){
			// Uses the current user, with the same fallback as EmailSignature; no field of the
			// release is read.
			Long userId = APIContext.getLoggedInUserId() != null ? APIContext.getLoggedInUserId() : ServiceDeskUtil.getInstance().getUserId();
			String submitter = HdServiceDeskUtil.getInstance().getUserName(userId);
			replacementString = submitter == null ? "" : encode ? APIFrameworkUtil.encodeHTML(submitter) : submitter;
		}
		else if(colName.equals("site.name")){
			replacementString = super.getValueToReplace(colName, entityObj, encode);
			// When sites are enabled, an empty inherited value becomes the translated no-site
			// label.
			if(ServiceDeskUtil.getInstance().isSiteEnabled() && replacementString.isEmpty()){
				replacementString = SDResourceBundle.getI18nMsg("common.site.nosite");
			}
		}
		else if ("change_id".equals(colName))
		{
			JSONObject change = entityObj.optJSONObject("change");

			if (null != change) {
				// The module prefix from DelimiterUtil and the change id are joined with a hyphen,
				// e.g. prefix P and id 5 give P-5.
				replacementString = DelimiterUtil.getInstance().getModifiedModuleID("Change") + "-" + change.getLong("id");
			}
		}
		else if ("change_title".equals(colName))
		{
			JSONObject change = entityObj.optJSONObject("change");

			if (null != change) {
				replacementString = change.optString("title");
			}
		}
		else if ("project_id".equals(colName))
		{
			JSONObject project = entityObj.optJSONObject("project");

			if (null != project) {
				replacementString = project.optLong("id") + "";
			}
		}
		else if ("project_title".equals(colName))
		{
			JSONObject project = entityObj.optJSONObject("project");

			if (null != project) {
				replacementString = project.optString("title");
			}
		}
		else if("note.performed_by".equals(colName)) {
			// The note branches read straight from the bean's note object.
			replacementString = entityObj.optJSONObject("note").optJSONObject("added_by").optString("name");
		}
		else if("note.description".equals(colName)) {
			replacementString = entityObj.optJSONObject("note").optString("description");
		}
		else if("note.performed_time".equals(colName)) {
			replacementString = entityObj.optJSONObject("note").optJSONObject("added_time").optString("display_value");
		}
		else if("note.stage".equals(colName)) {
			JSONObject stage = entityObj.optJSONObject("note").optJSONObject("stage");
			replacementString = stage == null ? "-" : stage.optString("name");
		}
		else if("back_out_plan.description".equals(colName)|| "roll_out_plan.description".equals(colName) || "checklist.description".equals(colName)
				|| "impact_details.description".equals(colName) || "close_details.description".equals(colName)){
			// The part before the dot names the descriptive field object, e.g.
			// roll_out_plan.description reads the description of roll_out_plan.
			String[] descriptiveField = colName.split("\\.");
			replacementString = entityObj.optJSONObject(descriptiveField[0]).optString("description");
		}
		else if (colName.startsWith("udf_fields"))
		{
			// Example: udf_fields.x gives the field name x.
			String udfFieldName = colName.split("\\.")[1];
			List<Field> udfReferEntityFieldList = UDFValueHandler
					.getReferEntityUDFFields(Entity.getByName("release"));
			ArrayList udfFieldList = (ArrayList) udfReferEntityFieldList.stream().filter(
					udfReferEntityField -> udfReferEntityField.getName().equals(udfFieldName)).collect(Collectors.toList());
			// Read unencoded because it is parsed as JSON below; the names taken from it are not
			// encoded afterwards.
			String tempStr = super.getValueToReplace(colName, entityObj, false);
			// Only refer-entity UDFs with a non-empty value are handled here; others fall through
			// to the inherited method with the original encode flag.
			if (!udfFieldList.isEmpty() && tempStr != null && !"".equals(tempStr)) {
				DynamicField udfField = (DynamicField) udfFieldList.get(0);
				// A collection value is a JSON array of objects whose names are joined; a single
				// value is one object whose name is used.
				if (udfField.isCollection()) {
					JSONArray multiList = new JSONArray(tempStr);
					List<String> value = new ArrayList<>();
					for (int i = 0; i < multiList.length(); i++) {
						value.add(multiList.getJSONObject(i).optString("name"));
					}
					replacementString = value.size() > 0 ? String.join(", ", value) : NO_DATA_AVAILABLE;
				} else {
					JSONObject pickList = new JSONObject(tempStr);
					replacementString = pickList.optString("name");
				}
			}
		}
		else
		{
			// Every remaining column is checked against the role map, built once per bean; a
			// column that is neither release_roles nor a role internal name falls through.
			JSONObject rolesToUserListMap = getRolesToUserListMap(entityObj);

			// Builds one block per role that is prominent or has users: in HTML mode a line break
			// and the bolded role name, otherwise a newline and the name with a colon, then the
			// users or -. The text is cached per bean as roles_string with the encoding of that
			// first call.
			if(colName.equals("release_roles"))
			{
				replacementString = "";

				Object roleString = entityObj.getTransientValue("roles_string");

				if(roleString == null) {
					for (Object keyName : rolesToUserListMap.keySet())
					{
						String roleName = (String) keyName;

						JSONObject roleToUserList = rolesToUserListMap.getJSONObject(roleName);

						JSONObject role = roleToUserList.getJSONObject("role");
						JSONArray usersArray = roleToUserList.getJSONArray("users");

						if (role.getBoolean("prominent") || usersArray.length() > 0)
						{
							String roleDisplayName = role.getString("name");

							if (encode) {
								replacementString += "<br/><b>" + roleDisplayName + ":</b> ";
							} else {
								replacementString += "\n" + roleDisplayName + " :";
							}
							String usersOfThisRole = NO_DATA_AVAILABLE;
							if (usersArray.length() > 0) {
								StringJoiner strJoin = new StringJoiner(", ");
								for (int i = 0; i < usersArray.length(); i++) {
									String userName = usersArray.getString(i);

									strJoin.add(userName);
								}

								usersOfThisRole = (encode) ? APIFrameworkUtil.encodeHTML(strJoin.toString()) : strJoin.toString();
							}

							replacementString += usersOfThisRole;
						}
					}
					entityObj.setTransientValue("roles_string", replacementString);
				}
				else{
					replacementString = roleString.toString();
				}
			}
			else if (rolesToUserListMap.has(colName))
			{
				// A role internal name used as the column gives that role's users, comma-joined,
				// or - when none.
				JSONObject roleToUserList = rolesToUserListMap.getJSONObject(colName);

				JSONArray usersArray = roleToUserList.getJSONArray("users");

				replacementString = NO_DATA_AVAILABLE;
				if (usersArray.length() > 0) {
					StringJoiner strJoin = new StringJoiner(", ");
					for (int i = 0; i < usersArray.length(); i++) {
						String userName = usersArray.getString(i);

						strJoin.add(userName);
					}

					replacementString = (encode) ? APIFrameworkUtil.encodeHTML(strJoin.toString()) : strJoin.toString();
				}
			}
		}

		return ((replacementString != null) ? replacementString : super.getValueToReplace(colName, entityObj, encode));
	}

	/**
	 * Builds, once per bean, a JSON object from each release role's internal name to {role,
	 * users}, where users lists names from the bean's roles mappings. Every known role gets an
	 * entry, even with no users. Example: role r1 and a mapping of user U to r1 give {r1: {role:
	 * ..., users: [U]}}. The result is cached on the bean as role_to_users_map.
	 */
	private JSONObject getRolesToUserListMap(EntityBeanObject releaseObj) throws Exception
	{
		JSONObject rolesToUserListMap = (JSONObject) releaseObj.getTransientValue("role_to_users_map");

		if(rolesToUserListMap == null) {
			rolesToUserListMap = new JSONObject();

			// Get all the roles
			JSONArray roles = releaseAdminUtil.getAllReleaseRoles();

			for (int i = 0; i < roles.length(); i++)
			{
				JSONObject role = roles.getJSONObject(i);

				String roleName = role.getString("internal_name");

				JSONObject roleToUserList = new JSONObject().put("role", role).put("users", new JSONArray());

				rolesToUserListMap.put(roleName, roleToUserList);
			}

			// Add the users assigned to each role
			JSONArray roleUserMappings = releaseObj.getJSONArray("roles");

			for (int i = 0; i < roleUserMappings.length(); i++)
			{
				JSONObject roleToUserObj = roleUserMappings.getJSONObject(i);

				JSONObject thisRole = roleToUserObj.getJSONObject("role");
				JSONObject thisUser = roleToUserObj.getJSONObject("user");

				String thisRoleInternalName = thisRole.getString("internal_name");

				JSONArray usersOfThisRole = rolesToUserListMap.getJSONObject(thisRoleInternalName)
						.getJSONArray("users");

				usersOfThisRole.put(thisUser.getString("name"));
			}
			releaseObj.setTransientValue("role_to_users_map", rolesToUserListMap);
		}
		return rolesToUserListMap;
	}

	/**
	 * Builds an HTML anchor whose text and target are the same address, formed from the web URL, a
	 * page path with the record id and the current helpdesk id as PORTALID. change_link and
	 * project_link take the id from the bean's change or project. approval_link gives an anchor
	 * whose text is the approval_link placeholder. Unknown names and any failure give an empty
	 * string; a failure is logged without its exception.
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
	{
		try
		{
			Long portalID = MDHThreadLocal.getHelpdesk();

			String baseUrl = HdNotificationUtil.getInstance().getWebURL(null);

			String hrefLink = "";

			if (fieldName.equals("release_link"))
			{
				hrefLink = baseUrl + "/ui/releases?entity_id=" + id + "&mode=detail&PORTALID=" + portalID;

				return "<a href='" + hrefLink + "'>" + hrefLink + "</a>";
			}

			if ("change_link".equals(fieldName))
			{
				Long changeID = ((EntityBeanObject) entityObj.get("change")).getId();

				hrefLink = baseUrl + "/ChangeDetails.do?CHANGEID=" + changeID + "&PORTALID=" + portalID;

				return "<a href='" + hrefLink + "'>" + hrefLink + "</a>";
			}

			if ("project_link".equals(fieldName))
			{
				Long projectID = ((EntityBeanObject) entityObj.get("project")).getId();

				hrefLink = baseUrl + "/ProjectAction.do?submitaction=ViewProject&projectid=" + projectID
						+ "&PORTALID=" + portalID;

				return "<a href='" + hrefLink + "'>" + hrefLink + "</a>";
			}

			if ("approval_link".equals(fieldName))
			{
				hrefLink = "${approval_link}";

				return "<a href='/approval_link'>" + hrefLink + "</a>";
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Release Link generation failed.");
		}

		return "";
	}
	
	/**
	 * For operations and fields listed in PREV_VALUE_CORRECTION_FIELDS the previous value is set
	 * to null, then both values go through transformHistoryDiffValue. Example: release_task_assign
	 * with field title loses its previous title. An exception is logged and the inherited method
	 * still runs with the values reached so far.
	 */
	@Override
	protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted)
	{
		try
		{
			if(PREV_VALUE_CORRECTION_FIELDS.containsKey(operationName) && PREV_VALUE_CORRECTION_FIELDS.get(operationName).contains(fieldOrColumnName))
			{
				previousValue = null;
			}
			
			previousValue = transformHistoryDiffValue(operationName, fieldOrColumnName, previousValue);
			
			currentValue =  transformHistoryDiffValue(operationName, fieldOrColumnName, currentValue);

		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception while transforming " + fieldOrColumnName + " (" + operationName + ") history for release: " + ex);
		}
		
		return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}
	
	/**
	 * When a relation entity's release field is filled under a change, a project or their
	 * association entities, extra criteria are added: except for deletes, a STATUSID criterion
	 * over the Close stage statuses of type Success, Failed or Cancelled and a DELETEDTIME
	 * criterion against null; under restricted access, the user's scope criterion.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
													   Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins,
													   APIRequest apiRequest) throws Exception
	{
		Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField,
				referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		if (referringEntity.isRelationEntity()) {

			Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
			if (referringField.getName().equals("release")) {
				if (parentEntity.getName().equals("release_change_association") || parentEntity.getName().equals("change") // associating change to release.
				|| parentEntity.getName().equals("release_project_association") || parentEntity.getName().equals("project")) { // associating project to release.
					Long compSgId = releaseAdminUtil.getStageId("Close");
					JSONObject statusCrit = RuleParser.getCriteriaObject("status_type", new String[]{"Success", "Failed", "Cancelled"}, 0);
					JSONArray closedStatuses = releaseAdminUtil.getReleaseStatuses(compSgId, statusCrit);
					int length = closedStatuses.length();
					Long[] closedStatusIds = new Long[length];
					for (int i = 0; i < length; i++) {
						JSONObject statusIdObj = closedStatuses.getJSONObject(i);
						closedStatusIds[i] = statusIdObj.getLong("id");
					}

					// On delete neither the status criterion nor the DELETEDTIME criterion is
					// added.
					if (!(apiRequest.operation.name().equalsIgnoreCase("delete"))) { // condition meets only during association of change/project.
						Criteria notClosed = new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"), closedStatusIds, 9);
						Criteria notTrashed = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0);
						Criteria associationCriteria = notClosed.and(notTrashed);
						criteria = criteria != null ? criteria.and(associationCriteria) : associationCriteria;
					}

					if (HdServiceDeskUtil.getInstance().isRestrictedAccess())
					{
						List roles = ServiceDeskUtil.getInstance().getRolesForUser(apiRequest.userId);
						Criteria siteRestrictedCrit = releaseAuthUtil.getRestrictedScopeCriteriaForUser(roles,
								apiRequest.userId);
						if (siteRestrictedCrit != null)
						{
							criteria = criteria.and(siteRestrictedCrit);
						}
					}
				}
			}
		}
		return criteria;
	}
	
	/**
	 * Converts stored ids and codes into display data by field and operation: stage ids in
	 * approval operations, but not approval level ones, become partial stage data; approver ids in
	 * approve, reject and notification_sent operations become partial user data, or stay raw when
	 * not found; notification types and attachment modules become translated labels. Null, an
	 * empty string and None all become null first. Exceptions are logged and rethrown to
	 * transformHistoryDiffRow.
	 */
	private Object transformHistoryDiffValue(String operation, String fieldOrColumnName, Object value) throws Exception
	{
		if (value == null || value.equals("") || value.equals("None"))
		{
			return null;
		}

		try
		{
			// Example: release_approval_level_edit starts with release_approval_level, so its
			// stage stays a raw id.
			if ("stage".equals(fieldOrColumnName) && operation.startsWith("release_approval")
					&& !operation.startsWith("release_approval_level"))
			{
				return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("release_stage"),
						Long.valueOf(value.toString()));
			}
			if ("approver".equals(fieldOrColumnName) && Stream
					.of("_approve", "_reject", "_notification_sent").anyMatch(operation::endsWith))
			{
				JSONObject approver = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"),
						Long.valueOf(value.toString()));

				return (approver == null) ? value : approver;
			}
			if ("type".equals(fieldOrColumnName) && "release_notification_add".equals(operation))
			{
				return SDPAPIUtil.getI18NString(NOTIFICATION_TYPE_TO_I18N.getOrDefault(value.toString(),
						value.toString()));
			}
			if ("module".equals(fieldOrColumnName) && operation.startsWith("attachment"))
			{
				// DEFAULT_PLANS_I18N_MAP is checked before ATTACHMENT_MODULE_TO_I18N; a module in
				// neither goes to the i18n lookup as it is.
				if(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.containsKey(value.toString())) {
					return SDPAPIUtil.getI18NString(ReleaseConstants.DEFAULT_PLANS_I18N_MAP.get(value.toString()));
				}
				return SDPAPIUtil.getI18NString(ATTACHMENT_MODULE_TO_I18N.getOrDefault(value.toString(),
						value.toString()));

			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception while transforming " + fieldOrColumnName + " history value "
					+ value + " for release: " + ex);
			throw ex;
		}

		return value;
	}

	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException
	{
		// resolve the filter name from its id when only the id is given
		if (!filterBy.has("name") && filterBy.has("id"))
		{
			// A failed lookup is only printed, and the filter goes on without a name.
			try
			{
				JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(
						Entity.getByName("list_view_filter"), filterBy.getLong("id"));

				filterBy.put("name", partialData.getString("internal_name"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return super.getCriteriaForFilter(filterBy, module);

	}

	/**
	 * After the inherited edit, a top-level request marked updatedViaWorkflow has the release
	 * re-read and merged into the response data, so values set by the workflow appear in the
	 * response. Sub-requests, non-bean data and read failures leave the response as the inherited
	 * edit built it; failures are only printed.
	 */
	@Override
	public void edit(APIRequest apiRequest)
	{
		super.edit(apiRequest);

		// Added to refresh response for workflow
		if (!apiRequest.isSubRequest() && apiRequest.getTransientValue("updatedViaWorkflow") != null)
		{
			if (apiRequest.er.getData() != null && apiRequest.er.getData() instanceof EntityBeanObject)
			{
				try
				{
					EntityBeanObject resultJSON = get(apiRequest.entityId);
					((EntityBeanObject) apiRequest.er.getData()).merge(resultJSON);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Per-bean two-level cache: the stage to stage data id map under stage_data_ids_ plus the
	 * release id, and each fetched record under stage_data_, the release id and the stage name.
	 * Example: stage close of release 7 is cached as stage_data_7_close. A stage with no record
	 * yields a fresh empty bean, not cached, whose id is null.
	 */
	private EntityBeanObject getStageData(EntityBeanObject releaseObj, String stageName) throws Exception
	{
		Long releaseId = releaseObj.getId();
		Object stageDataObj = releaseObj.getTransientValue("stage_data_"+releaseId+"_"+stageName);

		if(stageDataObj == null)
		{
			Object stageIdVsStageDataIdObject = releaseObj.getTransientValue("stage_data_ids_"+releaseId);

			if(stageIdVsStageDataIdObject == null)
			{
				cacheStageDataIds(releaseObj);
			}

			HashMap<Long, Long> stageIdVsStageDataId = (HashMap<Long, Long>) releaseObj.getTransientValue("stage_data_ids_"+releaseId);

			// The stage id is looked up from the stage name through releaseAdminUtil.
			Long stageId = releaseAdminUtil.getStageId(stageName);

			if(stageIdVsStageDataId.containsKey(stageId))
			{
				Long stageDataId = stageIdVsStageDataId.get(stageId);

				stageDataObj = getStageData(releaseId, stageDataId);

				releaseObj.setTransientValue("stage_data_"+releaseId+"_"+stageName, stageDataObj);
			}
			else
			{
				stageDataObj = Entity.getByName("release_stage_data").getNewBeanObject();
			}
		}

		return (EntityBeanObject) stageDataObj;
	}

	/**
	 * Lists the release's stage data through the list API, asking for stage and id, and maps stage
	 * id to stage data id; a later row for the same stage overwrites an earlier one. The map is
	 * stored on the bean for getStageData.
	 */
	private void cacheStageDataIds(EntityBeanObject releaseObj) throws Exception
	{
		Long releaseId = releaseObj.getId();

		JSONObject listInfo = (new JSONObject())
				.put("list_info", (new JSONObject()).put("fields_required", (new JSONArray()).put("stage").put("id")).put("row_count", 1));

		JSONArray stageDataArray  = SDPAPIUtil.getJSONArrayForEntity("release_stage_data", listInfo, "/releases/" + releaseId + "/stage_data", true, false);

		Iterator<Object> iterator = stageDataArray.iterator();

		HashMap<Long, Long> stageIdVsStageDataId = new HashMap<>();

		while (iterator.hasNext())
		{
			JSONObject stageData = (JSONObject) iterator.next();

			Long stageId = stageData.getJSONObject("stage").getLong("id");

			Long stageDataId = stageData.getLong("id");

			stageIdVsStageDataId.put(stageId, stageDataId);
		}

		releaseObj.setTransientValue("stage_data_ids_"+releaseId, stageIdVsStageDataId);
	}

	/**
	 * Fetches one stage data record by its own id through the GET API.
	 */
	private JSONObject getStageData(Long releaseId, Long stageDataId) throws Exception
	{
		return SDPAPIUtil.getJSONObjectForEntity("release_stage_data", stageDataId, EntityOperation.GET, null, null,
				true, null);
	}

	/**
	 * Release allowed values carry only id and title.
	 */
	@Override
	protected String[] getFieldsForAllowedValues()
	{
		return new String[] { "id", "title" };
	}
}
