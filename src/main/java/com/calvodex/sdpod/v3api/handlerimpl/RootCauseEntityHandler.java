/*
 * Records problem history for root cause changes and controls how its child records are written to
 * history. addHistoryForOperation lets the parent handler build the history DataObject, then
 * reworks its ProblemHistoryDiff rows: it renames the column, adds a diff on add, and drops the
 * whole entry when only RC_UPDATED_ON changed. Attachment children take their foreign key mappings
 * and operation names from ProblemAPIUtil, and on an attachment delete their id and name diffs are
 * reversed. Child history is not passed up to the parent through this handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RootCauseEntityHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(RootCauseEntityHandler.class.getName());

	public RootCauseEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The super call gets the parent id from the navigation info instead of id, so the history
		// rows are filed under the parent record.
		List<FieldDiff> diff = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
		
		// Diff rows built by the parent handler name the field ROOTCAUSE; every row matched by
		// this criterion is renamed to root_cause.
		if (newdo.containsTable("ProblemHistoryDiff")) {
			
			Criteria crit = new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "ROOTCAUSE", 0);
			newdo.set("ProblemHistoryDiff", "COLUMNNAME", "root_cause", crit);
		}
		else if ("add".equals(operation)) {
			// An add that produced no diff rows gets one built by hand: an empty previous value,
			// the new bean's description as the current value, and the HISTORYID of the first
			// ProblemHistory row, which ties the diff to that entry.
			Row diffRow = new Row("ProblemHistoryDiff");
			diffRow.set("COLUMNNAME", "root_cause");
			diffRow.set("PREV_VALUE", "");
			String description = (String) newBean.get("description");
			diffRow.set("CURRENT_VALUE", description);
			diffRow.set("HISTORYID", newdo.getFirstValue("ProblemHistory", "HISTORYID"));
			newdo.addRow(diffRow);
		}
        if (newdo.containsTable("ProblemHistoryDiff")) {
            // The RC_UPDATED_ON diff is removed. If that leaves no diff rows, the check below
            // finds the table absent and deletes the ProblemHistory row as well.
            Row row = newdo.getRow("ProblemHistoryDiff", new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "RC_UPDATED_ON", 0));
        	if (row != null) {
            	newdo.deleteRow(row);
            }
            if (!newdo.containsTable("ProblemHistoryDiff")) { // No history needed when rc updated_on alone is changed.
                Row r1 = newdo.getRow("ProblemHistory");
                newdo.deleteRow(r1);
            }
        }
		return diff;
	}

	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
		if (childEntityName.equals("attachment")) {
			return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
		}

		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}

	/**
	 * Prefixes the operation for root_cause children, so "add" becomes "root_cause_add". For
	 * attachments the name comes from ProblemAPIUtil using entityIDMap. Any other child keeps the
	 * operation as given.
	 */
	protected String getOperationNameForHistory(Entity childEntity, String operation, Map<String, Long> entityIDMap) {
		String entityName = childEntity.getName();
		if("root_cause".equals(entityName)){
			operation = "root_cause_"+operation;
		}
		if("attachment".equals(entityName)){
			operation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
		}
		return operation;
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo parentInfo, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Returns at once, so no child history reaches the parent through this path.
		return;
	}
	
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		
		List<FieldDiff> differingValues = super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
		List<FieldDiff> newDifferingValues = new ArrayList<FieldDiff> ();
		
		// On a DELETE of an attachment, an ATTACHMENTID or ATTACHMENTNAME diff whose old value is
		// null is rebuilt with old and new swapped, so null to "a.pdf" becomes "a.pdf" to null.
		// Every other diff is copied in its original order. For any other request the super result
		// is returned unchanged.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.operation.equals(EntityOperation.DELETE) && childEntity.getName().equals("attachment")){
			int indexToBeRemoved=-1;
			FieldDiff newFieldDiff = null;
			for(FieldDiff oldFieldDiff : differingValues){
				String fieldOrColName = oldFieldDiff.getFieldOrColName();
				Object oldValue = oldFieldDiff.getOldValue();
				Object newValue = oldFieldDiff.getNewValue();
				if((fieldOrColName.equals("ATTACHMENTID") || fieldOrColName.equals("ATTACHMENTNAME")) && oldValue == null){
					indexToBeRemoved = differingValues.indexOf(oldFieldDiff);
					newFieldDiff = new FieldDiff(fieldOrColName, newValue, oldValue);
					if(newFieldDiff != null && indexToBeRemoved != -1){
						newDifferingValues.add(newFieldDiff);
					}
				}
				else{
					newDifferingValues.add(oldFieldDiff);
				}
			}
			return newDifferingValues;
		}
		else{
			return differingValues;
		}
	}
	
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// History is written only when a child bean is present; with a null childObj nothing is
		// recorded.
		if (childObj != null) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}
}
