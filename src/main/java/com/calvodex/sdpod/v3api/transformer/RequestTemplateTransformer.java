/*
 * Shapes request-template output. After the base transformation it hides sort_index when service
 * catalog reordering is off, and turns the stored image name into an icon path, falling back to a
 * service or an incident default. It also flags whether the template's form has mandatory fields.
 * The mandatory check and the optional space-field check both read one form-customizer DataObject
 * loaded by template name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

/**
 * Transformer class for request templates
 */
public class RequestTemplateTransformer extends EntityTransformer {
	
	public RequestTemplateTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,
									ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if (!ServiceCatalogUtil.getInstance().isReorderEnabled()) {
			entityJson.remove("sort_index");
		}
		// optString gives "" when the key is absent, so a missing image falls through to one of
		// the two default icons.
		String image = entityJson.optString("image");
		boolean isServiceTemplate = entityJson.optBoolean("is_service_template");
		
		//Setting the image's value as a url path.
		if(!"".equals(image)){
		// For example, an image value of a.svg becomes /custom/templateicons/a.svg.
		entityJson.put("image", "/custom/templateicons/"+entityJson.get("image"));
		}else if(isServiceTemplate){
		entityJson.put("image", "/custom/templateicons/service-default.svg");
		}else{
			entityJson.put("image", "/custom/templateicons/incident-default.svg");
			}
		String tempName = entityJson.getString("name");
		Boolean has_mandatory_fields=false;
		DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(tempName);
		String[] fieldsToBeExcludedinMandatoryList = {"requester_name","title"};
		// 9 = NOT_IN, 0 = EQUAL comparators
		Criteria excludeCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldsToBeExcludedinMandatoryList,9);
		// A row counts only when it is marked mandatory and is not the requester name or title
		// field.
		excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Form_Customizer","MANDATORY"),true,0));
		DataObject fcDOExcluded = fcDO.getDataObject("Form_Customizer",excludeCrit);
		// One matching row is enough to report true; a null or empty filtered result keeps the
		// default false.
		if(fcDOExcluded!=null && fcDOExcluded.containsTable("Form_Customizer") && fcDOExcluded.size("Form_Customizer")>0){
			has_mandatory_fields=true;
		}
		entityJson.put("has_mandatory_fields",has_mandatory_fields);
		// has_space_field is written only when the Space module is on, the portal short name is
		// facility and the user is a technician; otherwise the key is left out.
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isTechnician()) {
			Row spaceRow = fcDO.getRow("Form_Customizer",new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),"space",0));
			if(spaceRow != null) {
				entityJson.put("has_space_field",true);
			} else {
				entityJson.put("has_space_field",false);
			}
		}

	}
}
