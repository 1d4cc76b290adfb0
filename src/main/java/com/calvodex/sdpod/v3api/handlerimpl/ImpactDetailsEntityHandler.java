/*
 * Records history for impact details inside the problem history tables. Its own history is written
 * against the parent id, IMPACT column diffs are renamed to impact_details, and an add without
 * diffs gets a row built from the description. Attachment child operations get their foreign key
 * mappings and history operation names from ProblemAPIUtil. Propagation of child history to the
 * parent is suppressed, and deleted attachment diffs are reoriented.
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

public class ImpactDetailsEntityHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(ImpactDetailsEntityHandler.class.getName());
	public ImpactDetailsEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
    protected List<FieldDiff>  addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The parent id from info replaces the given id, so the history lands on the parent
        // record; info must not be null.
        List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
        if(newdo.containsTable("ProblemHistoryDiff")){
            // Existing IMPACT diff rows are renamed impact_details. Otherwise, an add writes one
            // diff row with an empty previous value and the new bean's description, linked to the
            // first ProblemHistory HISTORYID.
            Criteria crit = new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "IMPACT", 0);
            newdo.set("ProblemHistoryDiff", "COLUMNNAME", "impact_details", crit);
        } else if("add".equals(operation)){//Adding impact_details in history when creating problem.
            Row diffRow = new Row("ProblemHistoryDiff");
            diffRow.set("COLUMNNAME", "impact_details");
            diffRow.set("PREV_VALUE", "");
            String description=(String) newBean.get("description");
            diffRow.set("CURRENT_VALUE", description);
            diffRow.set("HISTORYID", newdo.getFirstValue("ProblemHistory", "HISTORYID"));
            newdo.addRow(diffRow);
        }
        // The IMP_UPDATED_ON diff row is dropped. If it was the only diff row, the table is gone
        // and the ProblemHistory row is deleted too, leaving no history entry without diffs.
        if(newdo.containsTable("ProblemHistoryDiff")) {
            Row row = newdo.getRow("ProblemHistoryDiff", new Criteria(Column.getColumn("ProblemHistoryDiff", "COLUMNNAME"), "IMP_UPDATED_ON",0));
            if (row != null) {
                newdo.deleteRow(row);
            }
            if(!newdo.containsTable("ProblemHistoryDiff")){
                Row r1 = newdo.getRow("ProblemHistory");
                newdo.deleteRow(r1);
            }
        }
        return differingValues;
    }

	@Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap){
      // Attachment children take their foreign key mappings from ProblemAPIUtil and all others use
      // the parent logic.
      if(childEntityName.equals("attachment")){
          return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
      }
      return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
    }


  /**
   * impact_details operations are prefixed, so add becomes impact_details_add; for attachments the
   * operation is passed to ProblemAPIUtil, whose result is returned.
   */
  protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
      String entityName = entityObj.getName();
      if("impact_details".equals(entityName)){
          operation = "impact_details_" + operation;
      }
      if("attachment".equals(entityName)){
       return ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
      }
      return operation;
  }

	/**
	 * The empty body means nothing from this entity's child operations is propagated to the
	 * parent.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
	}

	 @Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> differingValues = super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<FieldDiff> newDifferingValues = new ArrayList<>();

        // On deleting an attachment, ATTACHMENTID and ATTACHMENTNAME diffs with a null old value
        // have their values swapped (old null, new a.txt becomes old a.txt, new null); all other
        // diffs are kept in order.
        if (apiRequest.operation.equals(EntityOperation.DELETE) && childEntity.getName().equals("attachment")) {
            int indexToBeRemoved = -1;
            FieldDiff newFieldDiff = null;
            for (FieldDiff oldFieldDiff : differingValues) {
                String fieldOrColName = oldFieldDiff.getFieldOrColName();
                Object oldValue = oldFieldDiff.getOldValue();
                Object newValue = oldFieldDiff.getNewValue();
                if ((fieldOrColName.equals("ATTACHMENTID") || fieldOrColName.equals("ATTACHMENTNAME")) && oldValue == null) {
                    indexToBeRemoved = differingValues.indexOf(oldFieldDiff);
                    newFieldDiff = new FieldDiff(fieldOrColName, newValue, oldValue);
                    if (newFieldDiff != null && indexToBeRemoved != -1) {
                        newDifferingValues.add(newFieldDiff);
                    }
                } else {
                    newDifferingValues.add(oldFieldDiff);
                }
            }
            return newDifferingValues;
        }
        return differingValues;
    }

	 @Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// Without a child bean, no child history is recorded.
		if (childObj != null) {
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}
}
