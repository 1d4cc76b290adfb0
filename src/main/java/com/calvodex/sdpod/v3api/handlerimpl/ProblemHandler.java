/*
 * Customizes the generic entity handler for problems. It adds authorization and site and group
 * scoping, and fills the companion rows a problem needs on add and edit. It also runs the close,
 * pickup, assign and closure_action convenience operations, and shapes history, metadata and
 * template-variable output. On add, convertToDO builds on the default conversion, then inserts
 * ProblemToDescription, ProblemResolution and, when a group is given, ProblemToQueue rows, and
 * stamps times. On edit, updateDOForEdit adjusts the closed time before the default update and
 * fixes those rows after it. Most convenience operations re-enter the API through
 * SDPAPIUtil.invokeAPICall with a blank problem bean, so the normal update path and these hooks
 * run again.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProblemHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(ProblemHandler.class.getName());
	/**
	 * Names of the three section fields; getFieldMetaInfo and convertToJSON iterate it, while
	 * includeFieldInMetainfo spells the same names out as reference entity names.
	 */
	private static final List<String> SECTIONS = Arrays.asList("root_cause", "symptoms", "impact_details");

	public ProblemHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Checks run in order. A non-client request navigating through the attachments field passes at
	 * once; otherwise the attachment role check must pass. Then, when a problem id is known, the
	 * site restriction decides. With no id the result is true.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		if (!apiRequest.requestPolicy.fromClient && apiRequest.navigationInfo != null
				&& apiRequest.navigationInfo.getRefField() != null
				&& apiRequest.navigationInfo.getRefField().getName().equals("attachments")) {
			return true;
		}
		// Prefers the bean's id and falls back to the request's entity id; both may be null.
		Long probID = (eob != null && eob.getId() != null) ? eob.getId() : apiRequest.entityId;
		if (ProblemAPIUtil.getInstance().validateUserRoleForAttachments(apiRequest) == false) {
			return false;
		}
		if (probID != null) {
			return ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", probID);
		}
		return true;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// Section fields are listed even when they are standalone-CRUD, as long as they are not
		// internal and not the field being navigated through; other fields are also dropped when
		// standalone-CRUD.
		if ("root_cause".equals(field.getRefEntityName()) || "symptoms".equals(field.getRefEntityName())
				|| "impact_details".equals(field.getRefEntityName())) {
			return !field.isInternal() && (parentInfo == null || ((parentInfo.getRefField().equals(field) == false)));
		}
		return !field.isStandaloneCRUD() && !field.isInternal()
				&& (parentInfo == null || ((parentInfo.getRefField().equals(field) == false)));
	}

	// a deleted problem's incidents lose their problem flag, as ProblemManagementUtil.deleteProblem detaches them
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// Incident mappings are fetched before the default delete runs, so the list still holds
		// the incidents mapped at delete time when detachMappedIncidents receives it afterwards.
		Object problemId = entityDO.getFirstValue("Problem", "PROBLEMID");
		Iterator incidents = DataAccess.get("ProblemToIncidentMapping", new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, 0)).getRows("ProblemToIncidentMapping");
		super.handleDelete(entityDO, apiRequest, entityJSON);
		WorkOrderUtil.getInstance().detachMappedIncidents(incidents, "HASPROBLEM");
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		try {
			Problem probBean = (Problem) apiRequest.inputData.getCurrentBeanObject();
			// The default conversion builds the Problem row and whatever child rows the input maps
			// to; the steps below only add what it left out.
			DataObject probDO = super.convertToDO(apiRequest);
			if (!probDO.containsTable("ProblemToDescription")) {
				// An empty full description keeps the description row present for problems added
				// without one, so the DESCRIPTION step below always finds a row to read.
				Row probDesc = new Row("ProblemToDescription");
				probDesc.set("PROBLEMID", probDO.getFirstValue("Problem", "PROBLEMID"));
				probDesc.set("FULL_DESCRIPTION", "");
				probDO.addRow(probDesc);
			}
			// and a ProblemResolution row (already there when an impact is given), as the classic add
			// gives it (its solution pages need it); Problem.DESCRIPTION keeps the description's
			// text, as the classic add and edit keep it for the problem pages
			if (!probDO.containsTable("ProblemResolution")) {
				Row probRes = new Row("ProblemResolution");
				probRes.set("PROBLEMID", probDO.getFirstValue("Problem", "PROBLEMID"));
				probDO.addRow(probRes);
			}
			// Problem.DESCRIPTION holds the plain-text form StringUtil derives from
			// FULL_DESCRIPTION, with 245 passed as its length limit.
			probDO.set("Problem", "DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString((String) probDO.getFirstValue("ProblemToDescription", "FULL_DESCRIPTION"), 245));
			// Issues its Solution updates at once through DataAccess rather than through probDO,
			// so they do not wait for this data object to be saved.
			setSolutionTypes(probBean);
			// reported at the time of the add when the input gives no time, as the problem page's add
			if (probDO.getFirstValue("Problem", "REPORTEDTIME") == null) {
				probDO.set("Problem", "REPORTEDTIME", System.currentTimeMillis());
			}
			// Given a group, a queue row from the default conversion gets a fresh ASSIGNEDTIME;
			// otherwise a row is created with the problem id and the current time.
			if (probBean.getGroupID() != null) {
				if (!probDO.containsTable("ProblemToQueue")) {
					Row probQue = new Row("ProblemToQueue");
					probQue.set("PROBLEMID", probDO.getFirstValue("Problem", "PROBLEMID"));
					probQue.set("ASSIGNEDTIME", System.currentTimeMillis());
					probDO.addRow(probQue);
				} else {
					// the group's own row (ProblemToQueue.QUEUEID), stamped the same
					probDO.set("ProblemToQueue", "ASSIGNEDTIME", System.currentTimeMillis());
				}
			}
			// The presence of the key alone triggers the stamp, whatever its value; getJSONObject
			// throws a JSONException if the input has no problem object.
			if (apiRequest.inputData.getInputJSON().getJSONObject("problem").has("known_error_details")) {
				probDO.set("ProblemResolution", "KNOWNERROR_ON", System.currentTimeMillis());
				probDO.set("ProblemResolution", "KNOWNERROR_BY", apiRequest.userId);
			}
			logger.log(Level.FINE, "PROBLEM do " + probDO.toString());
			return probDO;
		} catch (ServiceDeskException e) {
			throw e;
		}
	}
	/**
	 * Handles the close, pickup, assign and closure_action convenience operations;
	 * all other operations go to the default handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		logger.log(Level.INFO, "handleoperation in problemhandler. ");
		EntityMessages em = new EntityMessages();
		APIResult result = null;
		Long problemID = apiRequest.entityId;
		// Only these four names are handled here; any other name, including null, falls through to
		// the default handler at the end.
		ArrayList convenienceOpList = new ArrayList();
		convenienceOpList.add("close");
		convenienceOpList.add("pickup");
		convenienceOpList.add("assign");
		convenienceOpList.add("closure_action");
		// A blank problem bean carries just the fields to change, so each UPDATE sent below
		// touches only status, technician or group.
		Problem newproblemBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("problem");
		String convenienceOperationName = apiRequest.convenienceOperationName;
		logger.log(Level.INFO, "convenience op " + convenienceOperationName);

		// Generic failure key; each branch sets its own key before its main work, so the catch
		// block reports the operation that failed.
		String errorMsgKey = "sdp.api.internalerror";
		if (convenienceOpList.contains(convenienceOperationName)) {
			try {
				if ("close".equals(convenienceOperationName)) {
					errorMsgKey = "problem.close.failure";
					// Closing is an ordinary update of the status to the id looked up for
					// "Closed", so the nested call goes through updateDOForEdit's status handling.
					Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
					newproblemBean.setStatusID(closeID);
					// The nested call returns a new request whose er holds the outcome; the
					// finally block reads those messages, so reassigning apiRequest matters.
					apiRequest = SDPAPIUtil.invokeAPICall("problem", problemID, EntityOperation.UPDATE, newproblemBean,
							null, null, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId, true, null);
					em.addLocalizedSuccessMessage("problem.close.success");
				} else if ("pickup".equals(convenienceOperationName)) {
					errorMsgKey = "problem.pickup.failure";
					// Pickup assigns the problem to the calling user.
					newproblemBean.setTechnicianID(new Long(apiRequest.userId));
					apiRequest = SDPAPIUtil.invokeAPICall("problem", problemID, EntityOperation.UPDATE, newproblemBean,
							null, null, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId, true, null);
					em.addLocalizedSuccessMessage("problem.pickup.success");
				} else if ("assign".equals(convenienceOperationName)) {
					errorMsgKey = "problem.assign.failure";
					// With no problem object in the input the bean stays empty, the checks below
					// fail, and neither an update nor a success message is produced.
					Problem currentBean = new Problem();
					if (apiRequest.inputData.getInputJSON() != null
							&& apiRequest.inputData.getInputJSON().has("problem")) {
						currentBean = (Problem) apiRequest.inputData.getBeanObjectInInput();
					}
					apiRequest.inputData.setCurrentBeanObject(currentBean);
					Problem beanNew = (Problem) apiRequest.inputData.getCurrentBeanObject();
					// Only technician and group are copied; any other fields in the input are
					// ignored.
					if (beanNew.has("technician") || beanNew.has("group")) {
						if (beanNew.has("technician")) {
							newproblemBean.put("technician", beanNew.get("technician"));
						}
						if (beanNew.has("group")) {
							newproblemBean.put("group", beanNew.get("group"));
						}
						apiRequest = SDPAPIUtil.invokeAPICall("problem", problemID, EntityOperation.UPDATE,
								newproblemBean, null, null, apiRequest.requestPolicy.skipAuthorization, apiRequest.userId, true, null);
						em.addLocalizedSuccessMessage("problem.assign.success");
					}
				} else if ("closure_action".equals(convenienceOperationName)) {
					// The stored problem becomes the current bean, so authorization and validation
					// see the saved state, and the response is named closure_action instead of
					// problem.
					apiRequest.inputData.setCurrentBeanObject(get(apiRequest.entityId));
					response = new EntityOrRelationshipResponse("closure_action");
					// Authorization is checked explicitly because this branch does not go through
					// invokeAPICall.
					if(!doIsAuthorizedForOperation(apiRequest)) {
						throw new SDPAPIException(4002);
					}
					errorMsgKey = "problem.closure.action.failure";
					// Only UPDATE and GET do any work; for other operations er is read as it
					// already stands.
					if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
						doValidationForOperation(apiRequest);
						newproblemBean.setTechnicianID(new Long(apiRequest.userId));
						ProblemAPIUtil.getInstance().handleClosureAction(apiRequest);
					} else if(apiRequest.operation.equals(EntityOperation.GET)) {
						ProblemAPIUtil.getInstance().handleClosureActionGet(apiRequest);
					}
					 // The closure-action utilities leave their output in apiRequest.er; a single
					 // object or an array is copied into the response, and other types are
					 // dropped.
					 if (apiRequest.er.getData() != null) {
					        if (apiRequest.er.getData() instanceof JSONObject) {
					            response.setData((JSONObject) apiRequest.er.getData());
					        }
					        else if(apiRequest.er.getData() instanceof JSONObject[]) {
					        	response.setData((JSONObject[])(JSONObject[]) apiRequest.er.getData());
					        }
				}
				}
			} catch (Exception e) {
				// Three error codes keep the exception's own failure message; any other failure is
				// reported with the operation's localized key, and its stack trace is printed.
				if (e instanceof SDPAPIException) {
					int errorCode = ((SDPAPIException) e).getErrorCode();
					if (4002 == errorCode
							|| 4001 == errorCode
							|| 10007 == errorCode) {
						em.addFailure(e);
					} else {
						em.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
						e.printStackTrace();
					}
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
					e.printStackTrace();
				}
				response.addMessages(em);
			} finally {
				// Messages from the nested request decide what the caller sees. If any has a final
				// status other than SUCCESS, all of them are returned; otherwise the local
				// messages, holding the success text, are used. When er has no messages, only what
				// the catch added remains.
				if (apiRequest.er.getMessages() != null) {
					boolean hasFailure = false;
					List<EntityMessages> msgs = apiRequest.er.getMessages();
					for (EntityMessages msg : msgs) {
						if (MessageType.SUCCESS != msg.getFinalStatus()) {
							hasFailure = true;
						}
					}
					if (hasFailure) {
						response.addMessages(apiRequest.er.getMessages());
					} else {
						response.addMessages(em);
					}
				}
			}
			return new APIResult(response);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * Narrows each query passed here by ANDing the caller's site restriction and then the group
	 * restriction onto its existing criteria. A null restriction adds nothing, and a query without
	 * criteria takes the restriction alone.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Criteria queryCriteria = query.getCriteria();
		Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(new Long(apiRequest.userId),
				"Problem", "IN", true);
		if (siteCrit != null) {
			queryCriteria = (queryCriteria != null) ? queryCriteria.and(siteCrit) : siteCrit;
		}
		Criteria groupCrit = ProblemAndChangeUtil.getInstance().getGroupRestrictionCriteria();

		if (groupCrit != null) {
			queryCriteria = (queryCriteria != null) ? queryCriteria.and(groupCrit) : groupCrit;
		}
		query.setCriteria(queryCriteria);
	}

	/**
	 * After the default history rows are built, an add always carries a ProblemHistoryDiff row
	 * tagged ProblemDetails: an existing one is relabeled, or a blank one is created. For other
	 * operations the UPDATEDTIME diff row is dropped, and when no diff rows remain the
	 * ProblemHistory row is removed too, so an edit that changed only the update time records no
	 * history.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean)
			throws Exception {
		List<FieldDiff> historyDiffValues = null;
		String hisdiff = entity.getHistoryDiffTable();
		historyDiffValues = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		logger.log(Level.FINE, "NEW DO IS " + newdo.toString());
		if ("add".equals(operation)) {
			if (newdo.containsTable("ProblemHistoryDiff")) {
				Row diffRow = newdo.getRow("ProblemHistoryDiff");
				diffRow.set("COLUMNNAME", "ProblemDetails");
				newdo.updateRow(diffRow);
			} else {
				Row diffRow = new Row(hisdiff);
				diffRow.set("COLUMNNAME", "ProblemDetails");
				diffRow.set("PREV_VALUE", "");
				diffRow.set("CURRENT_VALUE", "");
				// Without a history row in the data object, the new diff row's HISTORYID stays
				// unset.
				if (newdo.containsTable("ProblemHistory")) {
					Row r = newdo.getRow("ProblemHistory");
					diffRow.set("HISTORYID", r.get("HISTORYID"));
				}
				newdo.addRow(diffRow);
			}
		} else {

			if (newdo.containsTable("ProblemHistoryDiff")) {
				Row r1 = newdo.getRow("ProblemHistoryDiff",
						new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "UPDATEDTIME", 0));
				newdo.deleteRow(r1);
			}
			// Evaluated after the removal above, so an edit whose only diff was UPDATEDTIME loses
			// its history row once the data object holds no diff rows.
			if (newdo.containsTable("ProblemHistoryDiff") == false) {
				Row r1 = newdo.getRow("ProblemHistory");
				newdo.deleteRow(r1);
			}
		}
		logger.log(Level.FINE, "NEW DO  after IS " + newdo.toString());
		return historyDiffValues;
	}

	/**
	 * Tells the base class that diff rows are wanted for add and delete operations.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return true;
	}

	/**
	 * The name recorded for history is the new value of the last diff named rootcause, impact,
	 * symptom, DESCRIPTION or attachmentname, case ignored. For diffs [DESCRIPTION to "a", impact
	 * to "b"] the result is "b". With none of those, it falls back to the description field's
	 * column in the data object, or null when that row is absent.
	 */
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject,
			List<FieldDiff> historyDiffValues) throws Exception {
		Field field = EntityFields.getFieldByName(entity, "description");
		if (field == null) {
			logger.log(Level.INFO, "FIELD IS NULL ");
			field = EntityFields.getFieldByName(entity, "description");
		} else {
			logger.log(Level.INFO, "FIELD IS not NULL ");
		}
		logger.log(Level.INFO, "DATAOBJECT FOR GETNAME FIELD " + dataObject);
		// historyDiffValues must not be null, as it is iterated directly.
		Iterator<FieldDiff> ter = historyDiffValues.iterator();
                FieldDiff fd;
                Object value = null;
                while(ter.hasNext()) {
                    fd = ter.next();
                    logger.log(Level.INFO, " feldorcolname " + fd.getFieldOrColName());
                    if(fd.getFieldOrColName().equalsIgnoreCase("rootcause") || fd.getFieldOrColName().equalsIgnoreCase("impact") || fd.getFieldOrColName().equalsIgnoreCase("symptom") || fd.getFieldOrColName().equalsIgnoreCase("DESCRIPTION") || fd.getFieldOrColName().equalsIgnoreCase("attachmentname"))
                        value= fd.getNewValue();
                           logger.log(Level.INFO, "values for new value "+fd.getNewValue());
                    logger.log(Level.INFO, "values for new value "+value);
                    }
		if (value == null) {
			Row newRow = dataObject.getRow(field.getTableName());
			if (newRow != null) {
				return (String) newRow.get(field.getColumnName());
			}
		}
		return (value != null) ? value.toString() : null;
	}
        
        
	/** A solution made the problem's resolution or workaround (given with the add or edit) is of that type (Solution.SOLUTIONTYPE), as the problem page reads it. */
	private void setSolutionTypes(Problem probBean) throws Exception {
		// Pairs of input field name and the SOLUTIONTYPE value written for it.
		String[][] types = {{"resolution", "Solution"}, {"workaround", "WorkAround"}};
		for (String[] type : types) {
			// Only fields the user actually sent are considered, so an edit that leaves resolution
			// alone does not retag its solution.
			Object solution = probBean.isUserGivenField(type[0]) ? probBean.opt(type[0]) : null;
			// Accepts either a reference object with an id or a bare id; an explicit JSON null is
			// skipped.
			Object solutionId = solution instanceof JSONObject ? ((JSONObject) solution).opt("id") : solution;
			if (solutionId != null && solutionId != JSONObject.NULL) {
				UpdateQuery query = new UpdateQueryImpl("Solution");
				query.setUpdateColumn("SOLUTIONTYPE", type[1]);
				// Long.valueOf throws NumberFormatException if the id text is not numeric.
				query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), Long.valueOf(solutionId.toString()), 0));
				DataAccess.update(query);
			}
		}
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject probDO) throws Exception {
		// A move back to a pending status or to Resolved clears the closed time, a move into any other (Closed, Cancelled ...)
		// stamps it unless the edit gives one, as the problem page's edit does.
		Problem newBean = (Problem) apiRequest.inputData.getCurrentBeanObject();
		Long newStatusID = newBean.getStatusID();
		HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
		// Only an actual status change counts: a missing status, or the same id as the stored bean
		// held in authInfo, leaves the closed time alone.
		if (newStatusID != null && !newStatusID.equals(((Problem) apiRequest.authInfo.oldBean).getStatusID())) {
			if (sdUtil.getIsPending(newStatusID) || newStatusID.equals(sdUtil.getStatusID("Resolved"))) {
				newBean.setClosedTime(0L);
			} else if (!newBean.isUserGivenField("closed_time")) {
				newBean.setClosedTime(System.currentTimeMillis());
			}
		}
		// The closed time is set on the bean before the default update, so it is part of what that
		// update writes.
		super.updateDOForEdit(apiRequest, probDO);
		setSolutionTypes(newBean);
		// A queue row without QUEUEID is removed rather than saved.
		if (probDO.containsTable("ProblemToQueue")) {
			Row rQueue = probDO.getRow("ProblemToQueue");
			if (rQueue.get("QUEUEID") == null) {
				probDO.deleteRow(rQueue);
			}
		}
		if (apiRequest.inputData.getInputJSON().getJSONObject("problem").has("known_error_details")) {
			probDO.set("ProblemResolution", "KNOWNERROR_ON", System.currentTimeMillis());
			probDO.set("ProblemResolution", "KNOWNERROR_BY", apiRequest.userId);
		}
		// Without a description in the input, the DESCRIPTION copy is left as it was and a null
		// full description becomes an empty string; with one, the plain-text copy is rebuilt as on
		// add.
		if (!apiRequest.inputData.getInputJSON().getJSONObject("problem").has("description")) {
			String prevDescription = (String) probDO.getFirstValue("ProblemToDescription", "FULL_DESCRIPTION");
			if (prevDescription == null || "".equals(prevDescription)) {
				probDO.set("ProblemToDescription", "FULL_DESCRIPTION", "");
			}

		} else {
			probDO.set("Problem", "DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString((String) probDO.getFirstValue("ProblemToDescription", "FULL_DESCRIPTION"), 245));
		}
	}

	/**
	 * Child history is written only when a child object is given; with null nothing is recorded.
	 */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if (childObj != null) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}

	/**
	 * Tasks and worklogs get one diff row per FieldDiff, written here; other entities and a null
	 * diff list go to the default. Password values are masked with a fixed string, and values
	 * whose column type is SCHAR go to the encrypted old and new columns instead of the plain
	 * ones.
	 */
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff,
			DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		if ((historyDiffValues != null)
				&& ("problem_task".equals(entityObj.getName()) || "worklog".equals(entityObj.getName()))) {
			for (FieldDiff fieldDiff : historyDiffValues) {
				Row diffRow = new Row(hisDiff);
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();
				boolean isSCHARField = false;
				Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
				if (field != null) {
					if ("password".equals(field.getType())) {
						oldVal = "xxxxxxx";
						newVal = "xxxxxxx";
					} else if (field.getColumnName() != null) {
						Column column = Column.getColumn(field.getTableName(), field.getColumnName());
						if ("SCHAR".equals(column.getDataType())) {
							isSCHARField = true;
						}
					}
				}
				// A null value leaves its column unset, so a field set from nothing has only a new
				// value.
				if (oldVal != null) {
					diffRow.set(
							isSCHARField ? historyDiffColumns.get("old_encrypted_value")
									: historyDiffColumns.get("old_value"),
							oldVal);
				}
				if (newVal != null) {
					diffRow.set(
							isSCHARField ? historyDiffColumns.get("new_encrypted_value")
									: historyDiffColumns.get("new_value"),
							newVal);
				}
				diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
				// Each diff row is linked to the history row through the shared id column.
				diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
				newDO.addRow(diffRow);
			}
		} else {
			super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		}
	}

	/**
	 * Any entity name containing "task" maps its column through TaskUtil. Worklog columns are
	 * recased, first letter upper and the rest lower, so TIMESPENT becomes Timespent.
	 */
	public String getColumnNameForHistoryDiff(Field field) {
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if (entityName.contains("task")) {
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		} else if ("worklog".equals(entityName)) {
			columnName = (columnName.substring(0, 1).toUpperCase()) + columnName.substring(1).toLowerCase();
		} else if ("SOLUTIONID".equals(columnName)) {
			// resolution and workaround both map to SOLUTIONID, so the field's name tells them apart
			columnName = field.getName();
		}
		return columnName;
	}

	/**
	 * Only worklog operations are renamed: TaskUtil transforms the operation and "worklog" is
	 * appended, so a transformed "add" becomes "addworklog".
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		String entityName = entityObj.getName();
		String operationName = operation;
		if ("worklog".equals(entityName)) {
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
			operationName = operationName + "worklog";
		}
		return operationName;
	}

	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj,
			DataObject childDO) throws JSONException, Exception {
		// For worklogs, the id is removed and time_spent is replaced by its display string before
		// the default diff is computed. This changes the partialObj passed in.
		if ("worklog".equals(entityObj.getName())) {
			partialObj.remove("id");
			Long timeSpentValue = (Long) partialObj.opt("time_spent");
			partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue,
					entityObj.getFieldByName("time_spent")));
		}
		return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
	}

	/**
	 * References to worklogs and tasks show the referenced entity's name when its partial data has
	 * one; other references, and those without a name, keep the raw value.
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if ("worklog".equals(field.getRefEntityName()) || "problem_task".equals(field.getRefEntityName())) {
			JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
			if (partialData.has("name")) {
				value = partialData.get("name");
			}
		}
		return value;
	}

	
	/**
	 * Either skip flag grants access at once. Otherwise a fresh AuthInfo for this operation and
	 * navigation is built, stored on the request, and passed to isAuthorized with no defined
	 * roles.
	 */
	private boolean doIsAuthorizedForOperation(APIRequest apiRequest) throws Exception {
		 boolean isAuthorized = (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation);
	        if(isAuthorized)
	        {
	            return isAuthorized;
	        }
		EntityBeanObject obj = apiRequest.inputData.getCurrentBeanObject();
		AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation);
		authInfo.parentInfo = apiRequest.navigationInfo;
		authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
		apiRequest.authInfo = authInfo;
		isAuthorized = isAuthorized(authInfo, null, obj, apiRequest);
		return isAuthorized;
	}

	/**
	 * Runs the entity's validator over the current bean, only for closure_action.
	 */
	private void doValidationForOperation(APIRequest apiRequest) throws Exception {
		if("closure_action".equals(apiRequest.convenienceOperationName)) {
			EntityValidatorUtil.getEntityValidatorInstance(entity)
					.validateAndPreProcess(apiRequest.inputData.getCurrentBeanObject(), null);
		}
	}
	
	
	/**
	 * Extra metadata appears only when the input's for parameter is
	 * problem_custom_trigger.criteria; any exception is printed and the object built so far is
	 * returned.
	 */
	protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		JSONObject fieldInfo = new JSONObject();
		try {
			if (apiRequest != null) {
				InputData inputData = apiRequest.inputData;
				JSONObject inputJson = inputData.getInputJSON();

				if (inputJson != null) {
					String forStr = inputJson.optString("for");
					if ("problem_custom_trigger.criteria".equals(forStr)) {
						ProblemAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, fieldInfo, forStr);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fieldInfo;
	}

	/**
	 * Extra sub-fields are offered only for the custom trigger criteria request. These are user
	 * attributes under reported_by and technician, in_progress and stop_timer under status,
	 * description and updated_by under the three sections, and name under any reference field.
	 * Anything not accepted here goes to the default rule.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		ArrayList<String> userSubFieldsList = new ArrayList<String>();
		userSubFieldsList.add("employee_id");
		userSubFieldsList.add("email_id");
		userSubFieldsList.add("secondary_emailids");
		userSubFieldsList.add("is_vipuser");
		userSubFieldsList.add("jobtitle");
		userSubFieldsList.add("cost_per_hour");
		// is_technician is offered under reported_by but not under technician.
		if (!"technician".equals(f.getName())) {
			userSubFieldsList.add("is_technician");
		}
		if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			String forParam = inputData.getInputJSON().optString("for");
			if ("problem_custom_trigger.criteria".equals(forParam)) {
				if ("reported_by".equals(f.getName()) || "technician".equals(f.getName())) {
					if (userSubFieldsList.contains(childfield.getName())) {
						return true;
					}
				} else if ("status".equals(f.getName())) {
					if ("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())) {
						return true;
					}
				} else if ("root_cause".equals(f.getName()) || "impact_details".equals(f.getName())
						|| "symptoms".equals(f.getName())) {
					if ("description".equals(childfield.getName())) {
						return true;
					}
					if ("updated_by".equals(childfield.getName())) {
						return true;
					}
				}
				if (f.getRefEntity() != null && "name".equalsIgnoreCase(childfield.getName())) {
					return true;
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	// root cause, symptoms and impact details are single objects of the problem: their meta lists the fields includeChildFields offers
	@Override
	protected JSONObject getFieldMetaInfo(Field field, boolean includeSubFields, APIRequest apiRequest) throws Exception {
		JSONObject fieldInfo = super.getFieldMetaInfo(field, includeSubFields, apiRequest);
		// Only when sub-fields are requested and the field is one of the three sections.
		if (includeSubFields && SECTIONS.contains(field.getName())) {
			JSONObject subFields = new JSONObject();
			for (Field child : field.getRefEntity().getFields()) {
				// Children pointing back to the problem entity are skipped; each kept child is
				// typed by its referenced entity name, or else by its lower-cased field type.
				if (child.getRefEntity() != entity && includeChildFields(field, child, apiRequest.inputData)) {
					subFields.put(child.getName(), new JSONObject().put("type", child.getRefEntityName() != null ? child.getRefEntityName() : child.getFieldType().name().toLowerCase()));
				}
			}
			fieldInfo.put("fields", subFields);
		}
		return fieldInfo;
	}

	// and a problem is read with them, one object each (ProblemTransformer, getValueToReplace, the triggers' criteria)
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		for (String section : SECTIONS) {
			// A bean without id gets no lookup. Each section becomes its first child value, or
			// JSON null when there are none, so further children are not shown.
			JSONArray values = bean.getId() == null ? new JSONArray() : getChildValues(entity.getFieldByName(section), bean.getId());
			bean.put(section, values.length() > 0 ? values.get(0) : JSONObject.NULL);
		}
		return bean;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);
		String forStr = "";
		InputData inputData = apiRequest.inputData;
		JSONObject inputJson = inputData.getInputJSON();
		// With input JSON, the for parameter (empty when absent) goes to ProblemAPIUtil, whose
		// result replaces the meta info; without input JSON the default is returned unchanged.
		if (inputJson != null) {
			forStr = inputJson.optString("for");
			metainfo = ProblemAPIUtil.getInstance().modifyMetaInfoObject(forStr, metainfo);
		}
		return metainfo;
	}

	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
		Problem bean = (Problem) entityObj;
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// ProductName, resolution, workaround and siteAddress are answered here; section
		// sub-fields are adjusted and then, like all other names, resolved by the default lookup.
		if ("ProductName".equals(colName)) {
			return SDDataManager.getInstance().getProductName();
		}
		else if ("workaround".equals(colName) || "resolution".equals(colName)) {
			boolean isWorkaround = "workaround".equals(colName);
			// Only one of the two ids is set, depending on which variable is asked; a null field
			// gives a null id.
			Long resolutionId = isWorkaround ? null : (entityObj.isNull(colName)) ? null : entityObj.getLong(colName);
			Long workaoundId = isWorkaround ? (entityObj.isNull(colName)) ? null : entityObj.getLong(colName) : null;
			HashMap<String, String> solutionTypeToDescriptionMap = ProblemAPIUtil.getInstance()
					.getDescriptionFromSolutionId(resolutionId, workaoundId,
							ServiceDeskUtil.getInstance().getSystemUser());
			// The key is built from the name, so resolution gives "Problem Resolution"; a missing
			// key yields an empty string.
			String solutionKey = "Problem " + (colName.substring(0, 1).toUpperCase() + colName.substring(1));
			return String
					.valueOf(solutionTypeToDescriptionMap.containsKey(solutionKey)
							? solutionTypeToDescriptionMap.get(solutionKey)
							: "");
		}
		else if ("siteAddress".equals(colName)) {
			DataObject siteDetailsDO = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
			// When site details are null, this branch falls through to the default lookup with
			// siteAddress; a missing address row gives an empty string.
			if (siteDetailsDO != null) {
				Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
				return (siteAdd != null) ? ((String) siteAdd.get("DOOR_NO") + " " + (String) siteAdd.get("STREET") + " "
						+ (String) siteAdd.get("LANDMARK")) : "";
			}
		} else if (colName.startsWith("root_cause") || colName.startsWith("symptoms")
				|| colName.startsWith("impact_details")) {
			// Section descriptions skip encoding. updated_on and updated_by are read through their
			// display_value sub-key, so root_cause.updated_by becomes
			// root_cause.updated_by.display_value.
			if (colName.endsWith(".description")) {
				encode = false;
			} else if (colName.endsWith(".updated_on") || colName.endsWith(".updated_by")) {
				colName = colName + ".display_value";
			}
		}
		return super.getValueToReplace(colName, entityObj, encode);
	}

	@Override
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode)
			throws Exception {
		// Rewrites the $ProblemLink placeholder to the ${problem_link} form before the default
		// replacement; the backslashes escape the dollar sign in both the regex and the
		// replacement.
		if (toReplace != null && !"".equals(toReplace)) {
			toReplace = toReplace.replaceAll("\\$ProblemLink", "\\${problem_link}");
		}
		return super.replaceVariables(eid, toReplace, entityObj, encode);
	}
	

protected String generateLink(Long problemID, String fieldName, EntityBeanObject entityObj) {
		String link = "-";
		try {
			String proto = HdServiceDeskUtil.getInstance().getScheme();
			String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
			String url = proto + "://" + webAddr;
			if ("problem_link".equals(fieldName)) {
				url += "/ProblemDetails.cc?PROBLEMID=" + problemID + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
				link = url;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
		}
		return link;
	}
}
