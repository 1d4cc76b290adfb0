/*
 * Strips unsafe HTML from a problem's field-update JSON before the inherited field-update
 * processing runs. The single override edits the pending update JSON in place, covering the
 * top-level description and the descriptions nested in three sub-objects, then hands the same
 * objects to the superclass, which therefore only ever sees cleaned text.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemFieldUpdateActionDispatcher extends FieldUpdateActionDispatcher
{     
    public ProblemFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
    {
        super(workFlowExecutionIO, actionDetail);
    }

    public ProblemFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException
    {
    		super(workFlowExecutionIO,module,inputJSONFromScript);
    }
    
    @Override
    protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder , FieldUpdateDetail fieldUpdateActionDetail , Entity entityOfUpdateField ,EntityBeanObject finalEntityJSONToUpdate) throws Exception
    {
    	// The update JSON is fetched and changed in place, so the superclass later reads the
    	// cleaned values through the same fieldUpdateActionDetail without any copy being passed
    	// back.
    	JSONObject entityJSONToUpdate = (JSONObject) fieldUpdateActionDetail.completeJSONToUpdate.get();
    	if(entityJSONToUpdate.isNull("description") == false) {  //To Clean HTML data in description
    		String cleantxt = StringUtil.getInstance().getCleanHTML(entityJSONToUpdate.getString("description"));
        entityJSONToUpdate.put("description", cleantxt);
    	}
    	// Each of these keys, when present and non-null, must hold a JSON object. getJSONObject
    	// throws JSONException for any other value type, which would abort the update.
    	List<String> subEntityList = Arrays.asList("root_cause","symptoms","impact_details");
    	for(String subentity : subEntityList) {
    		// A sub-object without a description, or with an explicit null one, is left unchanged.
    		// For example, {"symptoms":{"title":"x"}} passes through untouched.
    		if(entityJSONToUpdate.isNull(subentity) == false && entityJSONToUpdate.getJSONObject(subentity).isNull("description") == false) {
    			JSONObject subentityJson = entityJSONToUpdate.getJSONObject(subentity);
    			String cleantxt = StringUtil.getInstance().getCleanHTML(subentityJson.getString("description"));
          subentityJson.put("description",cleantxt);
    		}
    	}
    	
    	// Delegating last ensures the generic update logic receives the already cleaned
    	// descriptions.
    	return super.processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate);
    }
    
}
