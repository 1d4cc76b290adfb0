/*
 * Adjusts history recording for symptoms so that it lands in the parent's problem history tables
 * rather than under the symptom's own id. addHistoryForOperation calls the inherited recorder with
 * the parent id from the navigation info, then rewrites the resulting ProblemHistoryDiff rows in
 * newdo. History operation names get prefixes for symptoms and attachments, and
 * propagateHistoryToParent does nothing. For attachment deletes, the inherited child diff values
 * are rebuilt with their values reversed.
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

public class SymptomEntityHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(SymptomEntityHandler.class.getName());

    public SymptomEntityHandler(Entity entity) {
        super(entity);
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
                                                     NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    	// The parent id from info, not the given id, is passed on, so info must be non-null.
    	List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
    	if(newdo.containsTable("ProblemHistoryDiff"))
    	{
    		// Each existing diff row whose column name is SYMPTOM is renamed to symptoms.
    		Criteria crit = new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "SYMPTOM", 0);
    		newdo.set("ProblemHistoryDiff", "COLUMNNAME", "symptoms", crit);
    	}
    	else if("add".equals(operation)) {
            Row diffRow = new Row("ProblemHistoryDiff");
			diffRow.set("COLUMNNAME", "symptoms");
			diffRow.set("PREV_VALUE", "");
			String description = (String) newBean.get("description");
			diffRow.set("CURRENT_VALUE", description);
			diffRow.set("HISTORYID", newdo.getFirstValue("ProblemHistory", "HISTORYID"));
			newdo.addRow(diffRow);
    	}
    	if(newdo.containsTable("ProblemHistoryDiff")) {
    		// Any SYM_UPDATED_ON diff is dropped, so a change to that timestamp is never recorded.
    		Row row = newdo.getRow("ProblemHistoryDiff", new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "SYM_UPDATED_ON", 0));
	    	if(row != null)
	    	{
	    		newdo.deleteRow(row);
	    	}
        	// If removing that row left no diff rows, the ProblemHistory header row is deleted
        	// too. For example, an update that changed only SYM_UPDATED_ON saves no history entry
        	// at all.
        	if(!newdo.containsTable("ProblemHistoryDiff"))
			{
				Row historyRow = newdo.getRow("ProblemHistory");
            	newdo.deleteRow(historyRow);
			}
    	}
    	
    	return differingValues;
    }
    
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String,Long> entityIDMap) {
    	// Attachment children use the problem sub-module foreign-key mapping; every other child
    	// uses the default.
    	if(childEntityName.equals("attachment")) {
			return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
    	}
    	else {
    		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
    	}
    }
    
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String,Long> entityIDMap) {
    	String entityName = entityObj.getName();
    	// Example: operation add on entity symptoms becomes symptoms_add. Attachment names are
    	// chosen by the problem utility instead.
    	if("symptoms".equals(entityName)) {
    		operation="symptoms"+"_"+operation;
    	}
    	if("attachment".equals(entityName)) {
    		operation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
    	}
    	return operation;
    }
    
    /**
     * This does nothing, so nothing beyond what addHistoryForOperation writes under the parent id
     * is recorded.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {

    }
    
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj,DataObject childDO) throws JSONException, Exception {
		List<FieldDiff> differingValues = super.getHistoryDiffValuesForChildOperation(childEntity,partialObj,childDO);
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	List<FieldDiff> newDifferingValues = new ArrayList<>(); 
    	// Only a DELETE request on an attachment child is rewritten; every other case returns the
    	// inherited list unchanged. The request is read from the context and must be non-null
    	// here.
    	if(apiRequest.operation.equals(EntityOperation.DELETE) && childEntity.getName().equals("attachment")) {
    		int indexToBeRemoved = -1;
    		FieldDiff newFieldDiff=null;
    		for(FieldDiff oldFieldDiff:differingValues) {
    			String fieldOrColName = oldFieldDiff.getFieldOrColName();
    			Object oldValue = oldFieldDiff.getOldValue();
    			Object newValue = oldFieldDiff.getNewValue();
					// An ATTACHMENTID or ATTACHMENTNAME diff with a null old value is replaced by
					// a FieldDiff built with the new and old values passed in reverse order. Every
					// other diff is kept as is and in the same order.
					if((fieldOrColName.equals("ATTACHMENTID") || fieldOrColName.equals("ATTACHMENTNAME")) && oldValue==null) {
    					indexToBeRemoved=differingValues.indexOf(oldFieldDiff);
    					newFieldDiff=new FieldDiff(fieldOrColName, newValue, oldValue);
    					if(newFieldDiff != null && indexToBeRemoved!=-1) {
    						newDifferingValues.add(newFieldDiff);
    					}
    				}
    				else {
    					newDifferingValues.add(oldFieldDiff);
    				}
    			}
    			return newDifferingValues;
    	}
    	return differingValues;
    }
    
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
                                               EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception {
        // A null child bean skips child history entirely.
        if(childObj != null) {
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }
}
