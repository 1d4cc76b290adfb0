package com.adventnet.servicedesk.utils;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {
    
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

 private static WorkOrderUtil woUtil = null;
	
	public JSONObject getLoginDetails(JSONObject reversefieldObject){
			JSONObject allowedValues = new JSONObject();
			JSONObject loginDetails = new JSONObject();
		  try{
			    JSONObject rolesList = getRoleList();
				Long userId=ServiceDeskUtil.getInstance().getUserId();

			
				SDResourceBundle bnd = new SDResourceBundle(userId);
	
				//Read the Locale and get the resource path for the same
				if(SDPThreadLocal.get()!=null && SDPThreadLocal.get().containsKey("locale")){
					// A locale request in the thread-local overrides the bundle built from the
					// user id.
					bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
				}
				
				ArrayList<String> loginValue = new ArrayList<String>();
				loginValue.add("LOGGEDIN_USERID");
				loginValue.add("USERNAME");
				loginValue.add("LOGINNAME");
			    loginValue.add("ROLES");
				
				ArrayList<String> title = new ArrayList<String>();
				title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
				title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName")); 
				title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
				title.add(bnd.getString("common.roles"));
				
				String category = bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
				
				
				// Both lists are walked in step, so each title must sit at the same index as its
				// value. A shorter title list makes next() throw.
				Iterator itrVal = loginValue.iterator();
				Iterator itrTit = title.iterator();
				
				 while(itrVal.hasNext()) {
	                 String value = (String) itrVal.next();
	                 String tit = (String) itrTit.next();
	               
		                   JSONObject obj = new JSONObject();
						   obj.put("VALUE",value);
						   obj.put("TITLE",tit);
						   if(value.equals("ROLES")){
							   obj.put("TYPE","multiselect_notEmpty");
                               obj.put("AllowedValues",rolesList);
						   }else if(value.equals("LOGGEDIN_USERID")){
                            obj.put("TYPE","number_notEmpty");
                            obj.put("AllowedValues",allowedValues);
                           }else{
						   obj.put("TYPE","text_notEmpty");
						   obj.put("AllowedValues",allowedValues);}
						   obj.put("CATEGORY",category);
						   loginDetails.put(value,obj);
						   // The same entry object is stored in both maps, and all non-ROLES
						   // entries share one empty allowedValues object.
						   reversefieldObject.put(value,obj);
		
	                 
				  }
			 }
			 catch(Exception e){
				 logger.log(Level.INFO,"Exception Inside Field Form Rules Action -->> login Details");
				 e.printStackTrace();
			 }
			 return loginDetails;
		} 
    
    
   public JSONObject getFieldJsonAction (HttpServletRequest request){
		        JSONObject fieldJson = new JSONObject();
                   // Parsed outside the try block, so a missing or non-numeric templateId throws
                   // to the caller.
                   Long templateId = Long.parseLong(request.getParameter("templateId"));
                   String module = request.getParameter("module");
                  try{
           						// A null request means object format, the user id from
           						// ServiceDeskUtil, and no life-cycle status trimming.
           						fieldJson = getFieldJSON(module,templateId,null).getJSONObject("REVFIELDOBJECT");
          						}
            						catch(Exception e){
            							e.printStackTrace();
            						}
                    
                   return fieldJson; 
       
   	}
	
	
	public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request){
			
		JSONObject resultFieldObject=new JSONObject();
		JSONObject fieldObject = new JSONObject();
		JSONObject reversefieldObject = new JSONObject();
    	ArrayList fieldDetails= null;
		
		Map<String,String> fieldType = getFieldTypeMap();
		Map<String, String> fieldMap  = getFieldMapForModule(module);
		List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();
		boolean isArrayFormat = false;
		try{
				// These helpers write into reversefieldObject first. A template field with the
				// same key, written later, replaces them.
				JSONObject loginJson  = getLoginDetails(reversefieldObject);
				
				JSONObject requesterJson  = getRequesterDetails(reversefieldObject,module);
				
				getApprovalDetails(fieldObject,reversefieldObject);
				
												
				resultFieldObject.put("LOGINDETAILS", loginJson);
				resultFieldObject.put("REQUESTERDETAILS", requesterJson);
				
				
				Long userId = null;
                // With a request, the user id comes from the session; without one, from
                // ServiceDeskUtil.
                if(request != null){
                       userId = (Long)request.getSession().getAttribute("userID");
                }else{
                	userId=ServiceDeskUtil.getInstance().getUserId();
                }
                
				if(request != null){
           	        String requiredFormat = request.getParameter("requiredFormat");
            	    if(requiredFormat != null && "array".equalsIgnoreCase(requiredFormat)){
            	    	isArrayFormat = true;
            	    }
                }
				
				
				SDResourceBundle bnd = new SDResourceBundle(request);
	
				//Read the Locale and get the resource path for the same
				if(SDPThreadLocal.get()!=null && SDPThreadLocal.get().containsKey("locale")){
					bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
				}
				
				Boolean revertRLCStatusCutDown= false;
				// fieldDetails stays null for any module other than INCIDENT, PAGESCRIPT, SERVICE
				// or CHANGE. The loop below then throws, and the result holds only login and
				// requester details.
				if(module.equals("INCIDENT") || module.equals("PAGESCRIPT")){
					 fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request,templateId,"Technician",null,"edit",null,false);
					 revertRLCStatusCutDown = true;
				}
				else if(module.equals("SERVICE")){
					 fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null,templateId,"Technician",null,"edit",null,false);
					 revertRLCStatusCutDown = true;
				}
               else if(module.equals("CHANGE")){
                	fieldDetails = ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId, userId);
                }
			    
				if(revertRLCStatusCutDown && fieldDetails !=null && request !=null) {
					// Narrows the status choices to statuses that are nodes of this template's
					// request life cycle. retainAll on keySet removes entries from the Hashtable
					// itself: allowed {1,2,3} with nodes [2,3] leaves {2,3}. Only the first
					// STATUSID field is changed, and only when a request is given.
					ArrayList<Long> rlcNodes = RequestLifeCycleUtil.getInstance().getAllNodeEntityIds(templateId);
					if(rlcNodes != null) {
						for (int i = 0; i < fieldDetails.size(); i++) {
							FieldDetail fieldDetail = (FieldDetail) fieldDetails.get(i);
							if (fieldDetail.getName().equals("STATUSID")) {
								Hashtable allowedValues= woUtil.statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"));
								allowedValues.keySet().retainAll(rlcNodes);
								fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedValues));
								break;
							}
						}
					}
				}
				
				
				JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
				JSONObject subCategoryJSON = new JSONObject();
				JSONObject itemAllowedValues = new JSONObject();
				JSONObject SubCategoryJSONOld = new JSONObject(); 
				JSONObject ItemAllowedValuesOld = new JSONObject(); 
				
				
					// Each CSI value is an array of [name, children object], nested three levels
					// deep: category, subcategory, item. The "Old" maps keep the plain names. A
					// key repeated under another parent overwrites the earlier one.
					Iterator<String> keys =CSI.keys();
					while(keys.hasNext()){
						String categorykey = keys.next();
						JSONArray category = CSI.getJSONArray(categorykey);
						JSONObject serviceObject = category.getJSONObject(1);
						String categoryVal = category.get(0).toString();
						Iterator<String> servicekeys = serviceObject.keys();
						while(servicekeys.hasNext()){
							String servicekey = servicekeys.next();
							JSONArray service = serviceObject.getJSONArray(servicekey);
							String serviceVal = service.get(0).toString();
							SubCategoryJSONOld.put(servicekey,serviceVal);
							serviceVal = serviceVal+ ">>" + categoryVal;
							subCategoryJSON.put(servicekey,serviceVal);
							
							JSONObject itemObject = service.getJSONObject(1);
							Iterator<String> itemkeys = itemObject.keys();
								while(itemkeys.hasNext()){
									String itemkey = itemkeys.next();
									JSONArray item = itemObject.getJSONArray(itemkey);
									String itemVal = item.get(0).toString();
									ItemAllowedValuesOld.put(itemkey, itemVal);
									// serviceVal already ends in ">>category", so item labels
									// chain all three levels: item "Toner" under "Printer" under
									// "Hardware" becomes "Toner>>Printer>>Hardware".
									itemVal = itemVal + ">>" +serviceVal;
									itemAllowedValues.put(itemkey, itemVal);
								}
						}
					}
				
				
				JSONObject changeStatusJSONComputed = new JSONObject();
				JSONObject changeStatusJSONOrig = new JSONObject();
				// changeStatusJSONOrig is never filled, so CHANGE status gets an empty
				// ALLOWEDVALUESOLD.
				if(module.equals("CHANGE")){
					changeStatusJSONComputed = new JSONObject(ChangeAdminUtil.getInstance().getAllChangeStatusListForTrigger());
				}	
				
				
				
				Iterator fdIter = fieldDetails.iterator();
				while(fdIter.hasNext()) {
					JSONObject fieldJSON = new JSONObject();
					JSONObject allowedValuesObj = new JSONObject();
					ArrayList<JSONObject> allowedValuesArray = new  ArrayList<JSONObject>();
					JSONArray sortedKeyArr = new JSONArray();
					JSONObject reversefieldJSON = new JSONObject();
					JSONObject reverseAllowedValues = new JSONObject();
					FieldDetail fd = (FieldDetail)fdIter.next();
					Boolean isUDF = fd.getIsUDF();
					String viewId = fd.getName();
					String title = fd.getDisplayName();
					
					if(module.equals("CHANGE")){
						// Checked before the fieldMap rename, so the unwanted list must use the
						// raw field names.
						if(unwantedChangeFields.contains(viewId)){
							continue;
						}
					}
					
					
					// Every later name check (STATUS, GROUP, SITE, APPROVERS and so on) sees the
					// mapped name.
					if(fieldMap.containsKey(viewId)){
						viewId = fieldMap.get(viewId);
					}
					String fieldtype;
					
					// UDFs always use getType. The overrides for ASSET, COMPLETEDTIME and SERVICE
					// apply only when a system field has a major type.
					if(isUDF){
						fieldtype = fd.getType();
					}else{
						fieldtype = fd.getMajorType();
						if(fieldtype == null){
							fieldtype = fd.getType();
						}else if(viewId.equals("ASSET") && module.equals("CHANGE")){
                                                       fieldtype="MultiSelect";
						}else if(viewId.equals("COMPLETEDTIME")){
					   		   fieldtype="date";
						}else if(viewId.equals("SERVICE") && module.equals("CHANGE")){
							fieldtype = "MultiSelect";
						}
					}
					
					if(fieldType.containsKey(fieldtype)){
						fieldtype = fieldType.get(fieldtype);
					}
					
				
					// Non-UDF titles are resource keys. A key missing from the bundle leaves the
					// raw title.
					if(!isUDF){
						try{
				               title= bnd.getString(title);					
						}catch(MissingResourceException ex){
							logger.log(Level.FINE, "field title not i18n-ed");
						}
					}
					
					if(fd.getAllowedValues() != null){
						if(fd.getAllowedValues().size()>0){
					Iterator iter = fd.getAllowedValues().iterator();	
					// For SITE in INCIDENT or SERVICE, the site list replaces the template's
					// choices, but only when the template has at least one.
					if("SITE".equals(viewId) && ("INCIDENT".equals(module) || "SERVICE".equals(module))) {
						Map sites = getSitesToLoadAllowedValues(request);	
						iter = HdServiceDeskUtil.getAsArrayList(sites).iterator();
					}
					  Integer keyCount =1;
					   while(iter.hasNext()){
						   String val;
						   String key;
						   // UDF choices are plain values, so key and value are the same. In array
						   // format the key becomes a 1-based counter: ["Low","High"] gets ids "1"
						   // and "2". sortedKeyArr keeps this order because JSONObject does not
						   // keep one.
						   if(isUDF){
							     key = val = iter.next().toString();
							    if(isArrayFormat){
							    	 key = keyCount.toString();
							    	 keyCount++;
							    	 JSONObject tempObj = new JSONObject();
							    	 tempObj.put("id", key);  	 
							    	 tempObj.put("name", val);  	 
							    	 allowedValuesArray.add(tempObj);
							    }
							    sortedKeyArr.put(key);
							   }else{
							       CommonListForm f = ((CommonListForm)iter.next());
							    	key = f.getId();
							        val = f.getName();
							   }
						   allowedValuesObj.put(key,val);
						   // The reverse map goes from name to id. If two choices share a name,
						   // the last id wins.
						   reverseAllowedValues.put(val,key);
					   }
					   if(viewId.equals("GROUP") || viewId.equals("SITE")){
						   allowedValuesObj = new JSONObject();
						   Iterator<String> allowedKeys = reverseAllowedValues.keys();
						   // GROUP and SITE keep at most 5 choices, rebuilt from the name-to-id
						   // map. Names that repeat collapse to one entry, and the order follows
						   // JSONObject key iteration, not the source list.
						   for(int i=0;allowedKeys.hasNext() && i < 5;i++){
							   String value = allowedKeys.next();
							   allowedValuesObj.put(reverseAllowedValues.get(value).toString() , value);
						   }
					   }
					}
				}
					if(viewId.equals("APPROVERS")){
						fieldtype = "multipleselect";
						JSONObject approversAllowedValues = new JSONObject();
                                           	approversAllowedValues = getApproverAllowedValues();
						allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
						reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
					}
					
					if(viewId.equals("SPACE")){
						fieldtype = "multipleselect";
						allowedValuesObj = SpaceUtil.getSpaceAllowedValuesForRequest();
					}
					
					
					if(viewId.equals("SUBCATEGORY")){
						allowedValuesObj = subCategoryJSON;
						fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
					}else if(viewId.equals("ITEM")){
						allowedValuesObj = itemAllowedValues;
						fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
					}else if(!(viewId.equals("GROUP") || viewId.equals("TECHNICIAN"))){ 
					    reversefieldJSON.put("AllowedValues",reverseAllowedValues);
					}
				
					if(module.equals("CHANGE")){
						if(viewId.equals("STATUS")){
							allowedValuesObj  = changeStatusJSONComputed;
							fieldJSON.put("ALLOWEDVALUESOLD",changeStatusJSONOrig);
						}
					}
					
					reversefieldJSON.put("TITLE",title);
					reversefieldJSON.put("TYPE",fieldtype);
					if(isArrayFormat){
						if(!isUDF){    
						   allowedValuesArray = getArrayFromObject(allowedValuesObj);
						}
						fieldJSON.put("AllowedValues", allowedValuesArray);
					}else{
						fieldJSON.put("AllowedValues", allowedValuesObj);
					}
					
					fieldJSON.put("sorted_order",sortedKeyArr);
					
					
					ArrayList fieldsList = new ArrayList();
					fieldsList.add("REQUESTERDETAILS");
					fieldsList.add("REQUESTER_NAME");
					fieldsList.add("EDITORID");
					fieldsList.add("COMPLETEDDATE");
					fieldsList.add("RESOLVEDDATE");
					fieldsList.add("RESPONDEDDATE");
					fieldsList.add("FR_DUETIME");
					
					
					if(module.equals("PAGESCRIPT")){
						fieldsList.add("ATTACHMENT");
					}
					if(templateId == -1){
						fieldsList.add("RESOLUTION");
					}
					Collections.sort(fieldsList); 
					
					
					
					// A field is listed when the template is -1 or the field has a position, and
					// its name is not in fieldsList. Comparing the Long with -1 unboxes it.
					if ((templateId == -1 || fd.getPosition() != -1) && !fieldsList.contains(viewId)) {
							
							ArrayList systemFields = new ArrayList();
							systemFields.add("STATUS");
							systemFields.add("GROUP");
							systemFields.add("SITE");
							
			
							 if((fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)) {

								   allowedValuesObj.put("0",bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
								   JSONObject notSepcifiedObject  = new JSONObject();
								   notSepcifiedObject.put("id", "0");
								   notSepcifiedObject.put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
								   // The array for non-UDF fields was rebuilt from
								   // allowedValuesObj before "0" was added to it, so the "Not
								   // specified" option must also be inserted here, at the front of
								   // the array.
								   allowedValuesArray.add(0, notSepcifiedObject);

								   if(isArrayFormat){
							    	   fieldJSON.put("AllowedValues", allowedValuesArray);
							       }
							 }
				
						
							fieldJSON.put("TITLE", title);
							fieldJSON.put("IsUDF", isUDF);
							fieldJSON.put("TYPE", fieldtype);
							fieldJSON.put("VALUE", viewId);
							if(isUDF){
								fieldJSON.put("CATEGORY", bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
							}else{
									 fieldJSON.put("CATEGORY", bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
							}
					        fieldObject.put(viewId, fieldJSON);
					        reversefieldObject.put(viewId, reversefieldJSON);
					     }
					// Rewritten on every pass with the same objects. If fieldDetails is empty
					// these keys are never set, and getFieldJsonAction then falls back to an empty
					// object.
					resultFieldObject.put("FIELDOBJECT", fieldObject);
					resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
             	    }
					 
			         

}
		catch(Exception e){
			// Whatever was put into the result before the failure is still returned.
			logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}", new Object[]{templateId,module});
			e.printStackTrace();
		}
		return resultFieldObject;
	}
	
}
