package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil
{
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Builds a map from each field's form name to its value for this work order, loading the work
     * order when woPersonality is null. When requestTemplate differs from the stored template,
     * each field's value is picked from the new template or the old record. requestTemplate must
     * be non-null and numeric.
     */
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception
    {
        logger.log(Level.FINE, "in setWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        if (woPersonality == null)
        {
            logger.log(Level.INFO, "WO personality is null, hence fetching the object");
            SelectQuery sql = this.getWorkOrderSQL(woID);
            woPersonality = (DataObject)DataAccessUtil.getInstance().get(sql);
        }
        
        boolean templateChanged = false;
        WorkOrderUtil.TemplateChangeType templateConversionType = WorkOrderUtil.TemplateChangeType.NONE;
        
        Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria)null);
        // Unboxing means a null IS_CATALOG_TEMPLATE throws here.
        boolean isServiceTemplate = (Boolean) woPersonality.getValue("WorkOrder", "IS_CATALOG_TEMPLATE", (Criteria) null);
        Object statusID = woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
        logger.log(Level.FINE, "template passed: " + requestTemplate + " workorder tmeplate in DB: " + woTemplate);
        // Stays empty when the template is unchanged. Otherwise it is keyed by field name so new
        // fields can be matched to the old template.
        Map<String, FieldDetail> oldTemplateFieldsMap = new HashMap<String,FieldDetail>();
        if (!requestTemplate.equals(woTemplate.toString()))
        {
        	templateChanged = Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
            ArrayList oldTemplateFields = getTemplateFieldDetails(request, woTemplate.toString(), "Technician");
            if (oldTemplateFields != null)
            {
                for (int fieldCount = 0; fieldCount < oldTemplateFields.size(); fieldCount++) 
                {
                	 FieldDetail field = (FieldDetail)oldTemplateFields.get(fieldCount);
                     oldTemplateFieldsMap.put(field.getName(), field);
                }
            }
            // The conversion type depends on whether each template is a catalog template. It
            // decides below how due-by fields and SERVICE are treated.
            boolean isNewTempIsServiceReq = ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.valueOf(requestTemplate));
			boolean isOldTempIsServiceReq = ServiceCatalogUtil.getInstance().isCatalogTemplate((Long) woTemplate);
            if(isOldTempIsServiceReq){
				templateConversionType = isNewTempIsServiceReq ? WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE : WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT;
			} else {
				templateConversionType = isNewTempIsServiceReq ? WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE : WorkOrderUtil.TemplateChangeType.INCIDENT_TO_INCIDENT ;
			}
        }
		HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext())
        {
            //each fieldDetail has an user friendly name and DB name, among other things
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
            if(fd.getIsUDF()) {
            	if(fieldName.indexOf("GUDF") >=0){
            		tableName.append(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
                    // The column starts at the first "GUDF". Example: "ABC_GUDF_CHAR1" gives
                    // "GUDF_CHAR1".
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"),fieldName.length()));
            	} else {
            		if(fd.getIsServiceUDF()){
            			// UDF names other than GUDF must contain "_UDF". This code runs outside
            			// the try, so a missing "_UDF" makes substring throw out of the method.
            			// Example: "ABC_UDF_CHAR1" gives table "ABC" and column "UDF_CHAR1".
            			tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF")));
            		} else {
            			String udfTable = fieldName.substring(0, fieldName.indexOf("_UDF"));
            			tableName.append(MDHSettings.getInstance().getDynamicTableName(udfTable));
            		}
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"),fieldName.length()));
            	}
            } else {
            	this.setTableColumn(tableName, columnName,fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is " + fieldName + " tableName: " + tableName);
            try 
            {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(), (Criteria)null);
                // Checked before the generic DATE/TIME branch, so LAST_TECH_UPDATE is formatted as
                // time text, not as a number string.
                if (columnName.indexOf("LAST_TECH_UPDATE")>=0)
                {

                    value = SDUtil.getTimeAsString((Long) value," ");
				}
				else if (value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1")))
				{
                    // Non-zero DATE/TIME values other than TIMESPENTONREQ become their Long as a
                    // decimal string. 0 and -1 stay Long.
                    Long date = (Long)value;
                    value = date.longValue()+"";
                }
                if(fieldName.equals("RESPONDEDTIME"))
                {
                    String respondedTime=fd.getDisplayName();
                    // Decodes the HTML entity &#39; to an apostrophe in the display name.
                    if(respondedTime.contains("&#39;"))
                    {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                // Needs request for its User-Agent header. When assets exist, the value becomes
                // the list of asset maps and the display value joins their names, e.g. names A and
                // B give "A,B".
                if ("CIID".equals(fieldName) && request != null) 
                {
                	ArrayList<HashMap<String, Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(new Long(woID), request.getHeader("User-Agent"));
                	if(ciList != null && !ciList.isEmpty()) 
                	{
                		value = ciList;
                		String dispVal = "";
                		StringBuffer buff = new StringBuffer();
                		for (HashMap<String, Object> itr : ciList) 
                		{
                			String ciName = (String) itr.get("ASSETNAME");
                			buff.append(ciName);
                			buff.append(",");
                		}
                		if(buff.length() > 0) 
                		{
                			// Drops the trailing comma left by the loop.
                			dispVal = buff.substring(0, buff.length() - 1 );
                		}
                		fd.setDisplayValue(dispVal);
                		fd.setListValues(null);
                	}
                }
                if(templateChanged) {
                	 FieldDetail oldTemplateFieldDetail = oldTemplateFieldsMap.get(fieldName);
                	/*
                	 * The new template's value is kept when it is valid and the old value
                	 * cannot be carried over: the old template lacks the field, either field
                	 * is not editable, the old value is invalid, or the field is SITEID.
                	 */
                	if(isValidTemplateFieldValue(fd, fd.getValue()) && (oldTemplateFieldDetail == null || !oldTemplateFieldDetail.getEditable() || !fd.getEditable() || 
                		!isValidTemplateFieldValue(fd,value) || "SITEID".equals(fieldName))) {
                		fieldValues.put(fd.getFormName(), fd.getValue());
                	} else if (WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT.equals(templateConversionType) && "SERVICE".equals(fieldName)) {
                			
                		// On a switch from a service template to an incident template, SERVICE
                		// takes the new template's value.
                		fieldValues.put(fd.getFormName(), fd.getValue());
                			
                	} else if (!WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT.equals(templateConversionType) && !(WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE.equals(templateConversionType)) || !("DUEBYDATE".equals(fieldName) || "FR_DUETIME".equals(fieldName))) {
                        // Since && binds tighter than ||, this reads as (neither
                        // SERVICE_TO_INCIDENT nor INCIDENT_TO_SERVICE) or (field is neither
                        // DUEBYDATE nor FR_DUETIME), so the old value carries over unless a
                        // service/incident switch meets a due-by field.
                        fd.setValue(value);
                        fieldValues.put(fd.getFormName(), value);
                	} else {
                		// Reached only on a service/incident switch for DUEBYDATE or FR_DUETIME;
                		// the value is reset to 0L instead of carrying over.
                		fd.setValue(0L);
                		fieldValues.put(fd.getFormName(), 0L);
                	}
                } else {
                	fd.setValue(value);
                	fieldValues.put(fd.getFormName(), value);
                }
            }
            catch(Exception se)
            {
                //a field that cannot be read is logged and skipped
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        // Allowed values are filled only when a user is in context, and only for non-UDF fields
        // whose value was read. Each lookup gets the current value.
        if(HdServiceDeskUtil.getInstance().getUserId()!=null)
        {
        	fdIter = fields.iterator();
            while(fdIter.hasNext())
            {
				FieldDetail fd = (FieldDetail) fdIter.next();
				String fieldName = fd.getName();
				if (!fd.getIsUDF()) {
					Object val = fieldValues.get(fd.getFormName());
					logger.log(Level.FINE, fd.getName() + ":-----:" + val);
					if (val != null) {
						if (fieldName.equals("URGENCYID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
						else if (fieldName.equals("IMPACTID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
						else if (fieldName.equals("REQUESTTYPEID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
						else if (fieldName.equals("PRIORITYID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
						else if (fieldName.equals("LEVELID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
						else if (fieldName.equals("MODEID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
						else if (fieldName.equals("STATUSID")) {
							Hashtable allowedStatuses = null;
							if (request != null) {
								allowedStatuses = WorkOrderUtil.getInstance().statusDefinitionFGA(request, new Long(val.toString()));
							} else {
								allowedStatuses = WorkOrderUtil.getInstance().statusDefinition();
								Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
								Long statusId = Long.valueOf(val.toString());
								// Cancelled is kept only if it is the current status, or if the
								// current status is pending and the user has the CancelRequest
								// role.
								if (cancelStatusId != null && !cancelStatusId.equals(statusId) &&(!HdServiceDeskUtil.getInstance().getIsPending(statusId) || !ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest"))) {
									allowedStatuses.remove(cancelStatusId);
								}
							}
							ArrayList allowedStatusesInRLC = null;
							// An existing request gets the next valid lifecycle nodes from its
							// current status. A new one gets the lifecycle start nodes.
							if (woID != null) { // existing request: next valid lifecycle nodes
								WorkOrder woBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), new Long(woID)).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
								allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getNextValidNodes(new Long(requestTemplate), (Long) statusID, woBean, true);
							} else {	// no request yet: lifecycle start nodes
								allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getStartNodes(new Long(requestTemplate));
							}
							if (allowedStatusesInRLC != null) {
								// retainAll on the keySet view removes the entries from
								// allowedStatuses itself, keeping only statuses the lifecycle
								// allows.
								allowedStatuses.keySet().retainAll(allowedStatusesInRLC);
							}
							if (allowedStatuses != null) {
								fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
							}
						} else if (fieldName.equals("CATEGORYID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
						else if (fieldName.equals("CLOSURECODEID"))
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
						else if (!isServiceTemplate && fieldName.equals("SERVICE"))
							if (ServiceDeskUtil.getInstance().isMSPLicense()) {
								fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
							} else
								fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
					}
				}
            }
        }
        return fieldValues;
    }

    /**
     * Returns a copy of fields without entries whose position is null or negative. In "view" mode
     * it also drops or renames fields and fills display values. Other modes only filter by
     * position.
     */
    protected ArrayList getRequiredFields(ArrayList fields, String mode, Long woID, DataObject woDO)throws Exception
    {
        logger.log(Level.FINE, "in getRequiredFields for mode " + mode);
        // ArrayList.clone is shallow, so the FieldDetail objects are shared and display values or
        // names set below also change the caller's list. Removals go to this copy while the
        // original is iterated, which avoids a ConcurrentModificationException.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent=true;
        if(woDO == null)
        {
            userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else if(woDO.containsTable("WorkOrder"))
        {
            userID=(Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
        while(fdIter.hasNext())
        {
            FieldDetail fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            if(pos == null || pos.intValue() < 0)
            {
                logger.log(Level.FINE, "getRequiredFields >> removing field " + fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if("view".equals(mode))
            {
                // TITLE, DESCRIPTION, RESOLUTION, REQUESTERDETAILS and REQUESTER_NAME are always
                // removed in view mode by the else branch.
                if(!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) &&
                        !"RESOLUTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName)
					&& !"REQUESTER_NAME".equals(fieldName)){

                    if("CREATEDBYID".equals(fieldName) )
                    {
                        displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("DEPTID".equals(fieldName) )
                    {
                        displayVal = fd.getValue()==null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("SLAID".equals(fieldName))
                    {
                        displayVal = fd.getValue()==null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("TEMPLATEID".equals(fieldName) )
                    {
                        displayVal = getTemplateName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if("SUBCATEGORYID".equals(fieldName))
                    {
                        Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long)null,new Boolean(true).booleanValue());
                        if(fd.getValue() != null)
                        {
                            displayVal = (String)hash.get(fd.getValue());
                        }
                        fd.setDisplayValue(displayVal);
                    }
                    else if("ITEMID".equals(fieldName))
                    {
                        Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long)null,new Boolean(true).booleanValue());
                        if(fd.getValue() != null)
                        {
                            displayVal = (String)hash.get(fd.getValue());
                        }
                        fd.setDisplayValue(displayVal);
                    }
                    else if ("GROUPID".equals(fieldName))
                    {
                        // Renamed in place on the shared FieldDetail. fieldName still holds the
                        // old name for the checks below.
                        fd.setName("QUEUEID");
                    }
                    else if ("TECHNICIANID".equals(fieldName))
                    {
                        fd.setName("OWNERID");
                    }
                    else if ("IMPACTDETAILS".equals(fieldName))
                    {
                        String valString = (String)fd.getValue();
                        fd.setDisplayValue(valString);
                    }
                    else if ("CLOSURECOMMENTS".equals(fieldName))
                    {
                        String closurecomments = (String)fd.getValue();
                        fd.setDisplayValue(closurecomments);
                    }
                    else if(("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName)) && (fd.getValue()==null || fd.getValue().equals(new Long("0"))))
                    {
                        // Hidden when unset, meaning null or 0.
                        posFields.remove(fd);
                    }
                    else if("STATUSID".equals(fieldName))
                    {
                        // status is set only when the STATUSID field is reached, so the
                        // Closed/Resolved checks below see it only for fields listed after
                        // STATUSID.
                        status=SDUtil.getStatusInternalName((Long)fd.getValue(),"null");
                    }
                    else if("SERVICE".equals(fieldName))
                    {
                        Hashtable hash = SDUtil.serviceDefinition((Long)null,Boolean.TRUE.booleanValue());
                        if(fd.getValue() != null)
                        {
                            displayVal = (String)hash.get(fd.getValue());
                        }
                        fd.setDisplayValue(displayVal);
                    }
                }
                else
                {
                    posFields.remove(fd);
                }
                if("TIMESPENTONREQ".equals(fieldName) && fd.getValue()!=null)
                {
                    fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }
                if("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status))
                {
                    // Once false this stays false for the rest of the loop, so a TIMESPENTONREQ
                    // listed before STATUSID is always removed.
                    removeTimeSpent=false;
                }
                if("TIMESPENTONREQ".equals(fieldName) && removeTimeSpent)
                {
                    posFields.remove(fd);
                }
                // Closure code and comments stay only for Closed with the ClosingRequest role, or
                // for Resolved with the ResolvingRequest role while aging is enabled.
                if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))
                        &&
                    ((
                        "Closed".equalsIgnoreCase(status) && ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")
                    )
                    ||
                    (
						ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") && "Resolved".equalsIgnoreCase(status) && WorkOrderUtil.getInstance().isAgingEnabled()
					)))
                {
                    //ignore
                }
                else if("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))
                {
                    posFields.remove(fd);
                }
                if("EMAILCC".equals(fieldName))
                {
                    String emailCC = (String)fd.getValue();
                    if(emailCC!=null && !"".equals(emailCC))
                    {
                        // Both the value and the display value change. Example: "a,b" becomes
                        // "a,<br>b".
                        emailCC=emailCC.replaceAll(",",",<br>");
                        fd.setValue(emailCC);
                        fd.setDisplayValue(emailCC);
                    }
                    else
                    {
                        posFields.remove(fd);
                    }
                }
				if ("EDITORID".equals(fieldName)) 
                {
					Long editor = (Long)fd.getValue();
                    
					if (editor != null && !"".equals(editor)) {						
						String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);	
						fd.setDisplayValue(editorName);
					}
					else {
					    // Without an editor the field is dropped; otherwise the editor's user name
					    // is shown.
					    posFields.remove(fd);	
					}
				}		
            }
        }

        return posFields;
    }

    /**
     * Returns a shallow copy of fields without the non-viewable entries. The original list is left
     * unchanged.
     */
    protected ArrayList getViewableFields(ArrayList fields) throws Exception
    {
        ArrayList viewFields = (ArrayList)fields.clone();

        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext())
        {
            FieldDetail fd = (FieldDetail)fdIter.next();
            boolean view = fd.getViewable();
            if(!view)
            {
                viewFields.remove(fd);
            }
        }

        return viewFields;
    }
    
    /**
     * Same as the three-argument form with no request.
     */
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception
    {
        return getTemplateFieldDetails(null, requestTemplate, user);
    }

    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user) throws Exception
    {
    	return getTemplateFieldDetails(request, requestTemplate, user, null);
    }
  }
