/*
 * Adds the owning category to subcategory data returned for allowed-values lookups.
 * getFieldsForAllowedValues puts "category" on top of the inherited field list. getPartialData
 * attaches the category JSON to each bean, but only when the current request is an allowed_values
 * convenience operation navigated from a request, change, release or request_maintenance parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class SubCategoryHandler extends AdminEntityHandler {


    public SubCategoryHandler(Entity entity) {
        super(entity);
    }

    protected String[] getFieldsForAllowedValues(){
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues(); 
        // The copy into an ArrayList is needed because Arrays.asList returns a fixed-size list, on
        // which add would throw.
        ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
        fieldsList.add("category");
        return fieldsList.toArray(new String[0]);
    }

    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject obj = super.getPartialData(id);
        // With no request in the context, the bean is returned exactly as the parent built it.
        if (APIContext.getAPIRequest() != null) {
            APIRequest currentreq = APIContext.getAPIRequest();
            if("allowed_values".equals(currentreq.convenienceOperationName) && currentreq.navigationInfo != null && 
            ((Entity.getByName("request").equals(currentreq.navigationInfo.getParentEntity())) 
            || (Entity.getByName("change").equals(currentreq.navigationInfo.getParentEntity()))
            || (Entity.getByName("release").equals(currentreq.navigationInfo.getParentEntity()))
            || (Entity.getByName("request_maintenance").equals(currentreq.navigationInfo.getParentEntity())))) {
                // The category is looked up by the subcategory's own id. Any other operation or
                // parent leaves the bean unchanged.
                Long subCatId = obj.getId();
                JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCatId);
                obj.put("category", categoryJSON);
            }
        }
        return obj;
    }
}
