/*
 * Controls access to, visibility of and defaults for notes attached to a request, on top of the
 * generic notes handler. The parent request's id comes from the navigation info and feeds both the
 * approval-key check and the links lookup. Authorization short-circuits for skipped checks,
 * sub-requests and approval keys, then refines a positive inherited verdict by operation, note
 * owner and role. Non-technicians are limited to public notes in list queries. Listings sort by
 * added_time when no sort field is given, and the system user gets no allowed-values filter on the
 * added-by and last-updated-by fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotesHandler extends NotesHandler
{
	private static Logger logger = Logger.getLogger(RequestNotesHandler.class.getName());

	public RequestNotesHandler(Entity entity) 
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		if(apiRequest.requestPolicy.skipAuthorization) {
			logger.log(Level.FINE, "skipping authorization");
			return true;
		}

		boolean isSubRequest = apiRequest.isSubRequest();
		if(isSubRequest)
		{
			return true;
		}
		Long woID=apiRequest.navigationInfo.getParentId();
		if(apiRequest.inputData != null){
			Map inputMap = apiRequest.inputData.getParams();
			// The params map holds String arrays, and only the first value is used. An approved
			// key returns true without the role checks below, a refused key raises 4002, and a
			// null first value falls through to normal authorization.
			if(inputMap != null && inputMap.containsKey("APPROVAL_KEY")){
				String[] approvalKeyArr = (String[]) inputMap.get("APPROVAL_KEY");
				if(approvalKeyArr[0] != null){
					if(!WorkOrderAPIUtil.getInstance().canViewApproval(woID,approvalKeyArr[0])){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this,"GET operation for approval is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
					}
					return true;
				}
			}
		}

		// The rules below only narrow a positive inherited result; a false from the parent is
		// returned unchanged.
		Boolean isAutorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAutorized){
			try{
				EntityOperation oper = info.originalEntityOperation;
				Boolean isRequester = !ServiceDeskUtil.getInstance().isTechnician();
				EntityBeanObject notesBean = eob;
				// For updates, info.oldBean is used when present, so ownership is read from it
				// rather than from eob.
				if(oper == EntityOperation.UPDATE && info.oldBean!=null){
					notesBean = info.oldBean;
				}
				if(oper == EntityOperation.UPDATE || oper == EntityOperation.DELETE){
					if(isRequester) {
						//Requester CANT Update or Delete Notes
						return false;
					} else {
						// For technicians, the note's added_by id is compared with the API context
						// user. Own notes need EditDeleteOwnNotes and other people's notes need
						// DeletingOthersNotes. A missing added_by object throws, and the catch
						// below turns that into false.
						Long notesOwner=((JSONObject)notesBean.opt("added_by")).optLong("id");
						Boolean isOwnNotes=notesOwner.equals(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
						if(isOwnNotes) {
							if(!ServiceDeskUtil.getInstance().isUserContainsRole("EditDeleteOwnNotes", apiRequest.userId)){
								return false;
							}
						} else {
							//Check if the user has right to edit/delete other's notes
							if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeletingOthersNotes", apiRequest.userId)){
								return false;
							}
						}
					}
				}
				else if(oper.equals(EntityOperation.GET))
				{
					// Only fetches of a single note are checked here. A requester is refused a
					// note whose show_to_requester is false or absent.
					if(apiRequest.inputData.getEntityId()!=null){
						if(isRequester && !notesBean.optBoolean("show_to_requester"))
						{
							return false;
						}
					}
				}

			}catch(Exception e) {
				// Any failure in these checks denies access instead of propagating, including a
				// null operation that reaches the GET comparison.
				return false;
			}

		}
		return isAutorized;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		String refname = referringField.getName();
		// For the added_by and last_updated_by reference fields, the system user gets a null
		// criteria instead of the inherited filtering; every other case defers to the parent.
		if("added_by".equals(refname) || "last_updated_by".equals(refname)) {
			Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
			if(isSystemUserInAPI)
			{
				return (Criteria)null;
			}
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,referringEntityId,referringField,referEntJSON,currentValueInDB, apiRequest);
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception 
	{
		// For technicians, or when the query is null, the query is left unchanged.
		if(query != null && !ServiceDeskUtil.getInstance().isTechnician())
		{
			Criteria queryCriteria = query.getCriteria();
			// if requester show only public notes (0 is the equal comparator)
			Criteria requesterCriteria = new Criteria(Column.getColumn("WorkOrderNotes", "ISPUBLIC"),true,0);
			// The ISPUBLIC = true condition is ANDed onto any existing criteria, or becomes the
			// whole criteria when none was set, so earlier filters are kept.
			if(queryCriteria != null)
			{
				queryCriteria = queryCriteria.and(requesterCriteria);
			}
			else
			{
				queryCriteria = requesterCriteria;
			}
			query.setCriteria(queryCriteria);
		}
	}

	public JSONArray getLinks(Long eid, APIRequest apiRequest,EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		Long woID = apiRequest.navigationInfo.getParentId();
		// The parent request id, the note id, the caller's technician status and the user id are
		// all passed to the links utility.
		return LinksAPIUtil.getInstance().getNotesLinksDetails(woID, eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId);
	}

	@Override
	protected void handleSortField(ListInfo input,SelectQuery query) throws Exception {
		// Lists without an explicit sort field default to added_time before the parent applies
		// sorting.
		if(input.getSortField()==null){
			input.setSortField("added_time");
		}
		super.handleSortField(input,query);
	}
}
