/*
 * Validates request-timer API input on top of the inherited timer checks. On add it first caps the
 * total number of timers. It then requires each timer to target either all templates or a
 * non-empty template list, and caps how many timers each template may carry. Both caps are read
 * from global configuration under "Timer" and use the same rule: the stored count plus the one
 * being saved must not exceed the limit. Every breach is raised as SDPAPIException, not returned
 * as false.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTimerValidator extends TimerValidator {
	public RequestTimerValidator(Entity entity) {
		super(entity);

	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean)
			throws Exception
	{
		// Check for maximum timers count
		if(apiRequest.operation == EntityOperation.ADD)
		{
			// Runs before the inherited validation, so an add over the timer limit fails even when
			// its fields are otherwise valid.
			checkForMaxRequestTimersCount();
		}
		boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
		if (isValid) {
			TimerBean timerBean = (TimerBean) currentBean;
			// Rejects with 4012 when an add omits associated_templates. For any operation it also
			// rejects when for_all_templates is absent or false and the templates array is absent
			// or empty, e.g. an update sending for_all_templates false with no templates.
			if ((apiRequest.operation == EntityOperation.ADD
					&& !timerBean.isUserGivenField("associated_templates"))
					|| ((timerBean.getSectionValue("associated_templates", "for_all_templates")==null
					|| Boolean.FALSE.equals(timerBean.getSectionValue("associated_templates", "for_all_templates")))
					&& ((timerBean.getSectionValue("associated_templates", "templates") == null)||(((JSONArray)timerBean.getSectionValue("associated_templates", "templates")).length()==0)))) {
				 throw new SDPAPIException(4012, "associated_templates");
			}
			if ((apiRequest.operation == EntityOperation.ADD
							&& timerBean.isUserGivenField("associated_templates"))
					|| (apiRequest.operation == EntityOperation.UPDATE && (diff.containsKey("templates") || (diff.containsKey("for_all_templates"))))){
				// Normalises the section so only one mode holds: an explicit true
				// for_all_templates clears the template list, and anything else forces
				// for_all_templates to false before the limit checks run.
				if (timerBean.isUserGivenField("for_all_templates") && timerBean.getJSONObject("associated_templates").optBoolean("for_all_templates")) {
					timerBean.setSectionValue("associated_templates", "templates", new JSONArray());
				} else {
					timerBean.setSectionValue("associated_templates", "for_all_templates", false);
				}
				validateTimerTemplateAssociations(timerBean, diff, apiRequest);
			}
		}
		return isValid;
	}

	private void validateTimerTemplateAssociations(TimerBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception{
		if(bean.has("associated_templates")) {
			// Counts RequestTimerAction rows matched on FOR_ALL_TEMPLATES with the value true;
			// that count is added to every template's own count below.
			Criteria allTempCriteria = new Criteria(Column.getColumn("RequestTimerAction", "FOR_ALL_TEMPLATES"),
					true, 0);
			if (apiRequest.operation==EntityOperation.UPDATE){
				allTempCriteria = allTempCriteria.and(new Criteria(Column.getColumn("RequestTimerAction", "TIMERID"), bean.getId(), 1));
			}
			int allTempCount = getRequestTimerCount(allTempCriteria);
			// A non-numeric config value makes parseInt throw NumberFormatException.
			Integer maxTimersAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Timer", "TimerTemplateAssociationLimit").toString());
			SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTimerTemplateMap"));
			Column col1 = Column.getColumn("RequestTimerTemplateMap", "ID");
			// The count is renamed back to ID so each row can be read with getInt("ID"); grouping
			// by TEMPLATEID yields one row per template with its number of timer mappings.
			col1 = col1.count();
			col1.setColumnName("ID");
			col1.setTableAlias("RequestTimerTemplateMap");
			query.addSelectColumn(col1);
			query.addSelectColumn(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"));
			query.addGroupByColumn(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"));
			JSONArray selectedTemplates = bean.getJSONObject("associated_templates").optJSONArray("templates");
			// With no usable template ids the query stays unfiltered, so every template already in
			// the map is checked against the limit.
			if (selectedTemplates != null && selectedTemplates.length()>0) {
				ArrayList<Long> templateIds = new ArrayList<Long>();
				for (int i = 0; i < selectedTemplates.length(); i++) {
					JSONObject tempObj = selectedTemplates.getJSONObject(i);
					if (tempObj != null && tempObj.has("id") && tempObj.get("id") != null) {
						templateIds.add(tempObj.getLong("id"));
					}
				}
				if (templateIds.size() > 0) {
					Criteria crit = new Criteria(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"),
							 templateIds.toArray(new Long[0]), 8);
					if (apiRequest.operation == EntityOperation.UPDATE) {
						crit = crit.and(new Criteria(Column.getColumn("RequestTimerTemplateMap", "TIMERID"), bean.getId(), 1));
					}
					query.setCriteria(crit);
				}
			}
			DataObject dob =  DataAccessUtil.getInstance().get(query);
			if (dob.containsTable("RequestTimerTemplateMap")) {
				HashMap<Long, Integer> templateTimerCountMap = new HashMap<Long, Integer>();
		    	Iterator itr = dob.getRows("RequestTimerTemplateMap");
		    	while(itr.hasNext()) {
		    		int count=0;
					Row r = (Row) itr.next();
		    		// With a limit of 5, two all-template timers and a template already mapped to
		    		// three timers, 2 + 3 + 1 = 6 exceeds 5, so that template is recorded.
		    		count = allTempCount + r.getInt("ID");
					if ((count + 1) > maxTimersAllowed) {
						Long templateId = r.getLong("TEMPLATEID");
						templateTimerCountMap.put(templateId, count);
					}
		    	}

		    	 // Only whether any template was recorded decides the outcome; the stored counts
		    	 // are not passed into the error.
		    	 if(!templateTimerCountMap.isEmpty()) {
					 throw new SDPAPIException("timer.max.template.associations",maxTimersAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),
							 "associated_templates.templates");
				 }
			}
			// Also fails when the all-template timers alone leave no room, even if no template
			// rows came back.
			if((allTempCount + 1) > maxTimersAllowed) {
				throw new SDPAPIException("timer.max.template.associations",maxTimersAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),
						"associated_templates.templates");
			}
		}
	}


	/**
	 * Returns COUNT(TIMERID) over RequestTimerAction, optionally filtered, read back through the
	 * TIMERID alias. It returns 0 when the result holds no RequestTimerAction table.
	 */
	private int getRequestTimerCount(Criteria crit) throws Exception{
		int timerCount = 0;
		SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTimerAction"));
		Column col = Column.getColumn("RequestTimerAction", "TIMERID");
		col = col.count();
		col.setColumnName("TIMERID");
		col.setTableAlias("RequestTimerAction");
		query.addSelectColumn(col);
		if(crit != null) {
			query.setCriteria(crit);
		}
		DataObject obj = DataAccessUtil.getInstance().get(query);
		if(obj.containsTable("RequestTimerAction")) {
			timerCount = obj.getRow("RequestTimerAction").getInt("TIMERID");
		}
		return timerCount;
	}

	private boolean checkForMaxRequestTimersCount() throws Exception {
		Integer maxTimersAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Timer", "Max_Timer_Limit").toString());
		int timerCount = getRequestTimerCount(null);
		// With a limit of 10 and 10 timers stored, 10 + 1 > 10 throws; with 9 stored the add
		// passes.
		if((timerCount + 1)> maxTimersAllowed) {
			throw new SDPAPIException("request.timer.maximum.limit",maxTimersAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "request_timer");
		}
		return true;
	}
}
