package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHSettings;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil
{
	private static Logger		logger	=	Logger.getLogger(WOTemplateUtil.class.getName());
	
	
	protected SelectQuery getWorkOrderSQL(String woID, String udfTable) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String [] woColumnName = {"WORKORDERID"};
		// Inner join: a work order without a WorkOrderStates row yields no row at all. The other
		// joins are left joins, so absent rows give null columns.
		Join join_WO_States = new Join("WorkOrder", "WorkOrderStates", woColumnName, woColumnName, Join.INNER_JOIN);
		Join join_WO_Fields = new Join("WorkOrder", udfTable, woColumnName, woColumnName, Join.LEFT_JOIN);
		Join join_Resolution = new Join("WorkOrder", "RequestResolution", woColumnName, new String[]{"REQUESTID"}, Join.LEFT_JOIN);
		Join join_Group = new Join("WorkOrder", "WorkOrder_Queue", woColumnName, new String[]{"WORKORDERID"}, Join.LEFT_JOIN); 
		Join join_Desc = new Join("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName, Join.LEFT_JOIN);
		Join join_wmf_fields = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), woColumnName, woColumnName, Join.LEFT_JOIN);
		Join join_wrlc_fields = new Join("WorkOrder", "WorkOrderToLifecycle" , woColumnName, woColumnName, Join.LEFT_JOIN);
		
		// woID must be numeric text; null or non-numeric input throws NumberFormatException.
		Criteria wocr = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
		sql.setCriteria(wocr);
		sql.addJoin(join_WO_States);
		sql.addJoin(join_WO_Fields);
		sql.addJoin(join_Resolution);
		sql.addJoin(join_Group);
		sql.addJoin(join_Desc);
		sql.addJoin(join_wmf_fields);
		sql.addJoin(join_wrlc_fields);
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.addSelectColumn(Column.getColumn(udfTable, "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		// Only these columns are read from RequestResolution and WorkOrder_Queue.
		sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
		sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "*"));
		
		logger.log(Level.FINE, "getWorkOrderSQL >>> "+sql);
		return sql;
	}

	/**
	 * Appends to the caller's buffers, so they should be empty on entry. Several form names share
	 * one column: GROUPID and QUEUEID both give WorkOrder_Queue.QUEUEID, and CREATEDDATE gives
	 * WorkOrder.CREATEDTIME.
	 */
	protected void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception
    {
        if(("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)))
        {
        	tableName.append("WorkOrder_Queue");
        	columnName.append("QUEUEID");
        }
        else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName))
        {
        	tableName.append("WorkOrderStates");
        	columnName.append("OWNERID");
        }
        else if("RESOLUTION".equals(fieldName))
        {
        	tableName.append("RequestResolution");
        	columnName.append("RESOLUTION");
        }
        else if("REQUESTERDETAILS".equals(fieldName)  || "REQUESTER_NAME".equals(fieldName))
        {
            tableName.append("WorkOrder");
            columnName.append("REQUESTERID");
        }
		else if("TITLE".equals(fieldName) || "MODEID".equals(fieldName) || "CREATEDBYID".equals(fieldName) ||"CREATEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) || "WORKSTATIONID".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName) || "SITEID".equals(fieldName) || "TEMPLATEID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) || "SERVICE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			if("SERVICE".equals(fieldName))
			{
				columnName.append("SERVICEID");
			}
			else
			columnName.append(fieldName);
			
			
		}
		
		else if("DESCRIPTION".equals(fieldName))
		{
			tableName.append("WorkOrderToDescription");
			columnName.append("FULLDESCRIPTION");
		}
		
		else if("CATEGORYID".equals(fieldName)|| "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "PRIORITYID".equals(fieldName) || "LEVELID".equals(fieldName) ||"STATUSID".equals(fieldName) || "REQUESTTYPEID".equals(fieldName) || "IMPACTDETAILS".equals(fieldName) || "IMPACTID".equals(fieldName) || "URGENCYID".equals(fieldName) || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName) || "LAST_TECH_UPDATE".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append(fieldName);
		}
		
		else if("EMAILCC".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EMAIL_CC");
		}
		else if("EDITORID".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EDITORID");
		}
		else if("CREATEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("CREATEDTIME");
		}
		else if("DUEBYDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("DUEBYTIME");
		}
		else if("FR_DUETIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("FR_DUETIME");
		}
		else if("RESOLVEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESOLVEDTIME");
		}
		else if("COMPLETEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("COMPLETEDTIME");
		}
		else if("RESPONDEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESPONDEDTIME");
		}

		else if("SCHEDULEDSTARTTIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDSTARTTIME");
		}
		else if("SCHEDULEDENDTIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDENDTIME");
		}
		else
		{
			// An unknown name leaves both buffers as they were; an empty table name afterwards
			// shows no mapping was found.
			logger.log(Level.WARNING, "No column found for  Field "+fieldName);
		}

    }
    
    /**
     * Sets the values obtained from the request object containing properties to be fetched from the client form to the workOrderForm bean. 
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, HashMap fieldValues) throws Exception
    {
        logger.log(Level.FINE,"In setWorkorderFormValues "+fieldValues); 
        Iterator fvIter = fieldValues.keySet().iterator();
        while(fvIter.hasNext())
        {
            String beanName = (String)fvIter.next();
            // Null and empty values are skipped, so the bean keeps its current value for those
            // properties.
            String value = (fieldValues.get(beanName)!=null)?fieldValues.get(beanName).toString():"";
            

            Method method = null ;
            if(!"".equals(value))
            {
                try	
                {
                	String methodName = getSetter(beanName);
                    // Only a setter taking a single String is looked up; a property whose setter
                    // takes another type fails here and is logged.
                    Class[] parameterTypes = new Class[] {"String".getClass()};
                    method = woForm.getClass().getMethod( methodName , parameterTypes );
                    Object[] args = new Object[]{value};
                    method.invoke(woForm, args);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch (Exception ce) 
                {
                    logger.log(Level.SEVERE,"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: " + beanName + " through method " + method + ".\n"+ce.getMessage());
                }
            }
            
        }
    }	
    
    /**
     * Set the values obtained from the wrapped form objects to the workOrderForm bean. 
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception
    {
        logger.log(Level.FINE,"In setWorkorderFormValues "); 
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext())
        {
        	FieldDetail fd = (FieldDetail)fdIter.next();
        	String name = fd.getName();
        	String beanName = fd.getFormName();
            String value = (fd.getValue()!=null)?fd.getValue().toString():"";

            Method method = null ;
            // Entries whose form name is "noProperty" have no bean property and are skipped, as
            // are empty values.
            if(!"".equals(value) && !"noProperty".equals(beanName))
            {
                try	
                {
                	String methodName = getSetter(beanName);
                    Class[] parameterTypes = new Class[] {"String".getClass()};
                    method = woForm.getClass().getMethod( methodName , parameterTypes );
                    Object[] args = new Object[]{value};
                    method.invoke(woForm, args);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch (Exception ce) 
                {
                    logger.log(Level.SEVERE,"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: " + beanName + " through method " + method + ".\n"+ce.getMessage());
                }
            }
        }
    }
	
	public Set getTemplateFieldSet(String reqTemplateName)throws Exception
	{
		return getTemplateFieldSet(reqTemplateName, null);
	}
	
	public Set getTemplateFieldSet(String reqTemplateName, String userType)throws Exception
	{
		/* The field details for each template are cached under the name <TemplateName>_FCDO. */
		ArrayList tableNames = new ArrayList(2);
		tableNames.add("Form_Customizer");
		tableNames.add("ColumnAliases");
		
		// For template "Default" the cache key is "Default_FCDO" and the form name is
		// "WorkOrder_Default". A null template name throws here.
		String cacheName = reqTemplateName.concat("_FCDO");
		// A new set on each call, so callers may change it; getRemovedTemplateFields does.
		Set templateFieldSet = new HashSet();
		String formName = "WorkOrder_"+reqTemplateName;
		Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL);
		// The cache holds every Form_Customizer row of the form, unfiltered. The INDEX_TECH and
		// VIEWABLE filters below run on the cached object, so one entry serves all user types.
		DataObject fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache( cacheName, tableNames, Boolean.TRUE.booleanValue());
		// A missing entry, or one without the Form_Customizer table, is read again and stored
		// back.
		if(fcDO==null || !fcDO.containsTable("Form_Customizer"))
		{
			fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
			CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
		}
		// Rows with INDEX_TECH of -1 are left out for every user type; requesters also see only
		// VIEWABLE rows.
		crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), Integer.valueOf(-1),QueryConstants.NOT_EQUAL));
        if("Requester".equals(userType))
		{
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE,QueryConstants.EQUAL));
		}
		Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
		while(fcRows.hasNext())
		{
			Row fcRow = (Row)fcRows.next();
			String fieldName = (String) fcRow.get("FIELD_NAME");
			templateFieldSet.add(fieldName);
		}
		logger.log(Level.FINE,"templatefield set for "+userType+" is "+templateFieldSet);
		return templateFieldSet;
	}
	
	public Set getAllTemplateFieldSet() throws Exception{
		Set allFieldSet = new HashSet();
		// The names are in the same lower-case form that resetRemovedTemplateFields checks.
		String[] basefieldList = {"status", "mode", "level", "priority", "technician", "group", "category", "subcategory", "item", "requesttype", "impact", "impactdetails", "urgency", "service"};
		for(int i=0; i<basefieldList.length; i++)
		{
			allFieldSet.add(basefieldList[i]);
		}
		return allFieldSet;
	}
	
	public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception
	{
		ArrayList fieldNameList = new ArrayList(25);
		Iterator fdIter = fieldDetails.iterator();
		// The order of fieldDetails is kept and duplicate names are not removed.
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fdIter.next();
			fieldNameList.add(fd.getName());
		}
		return fieldNameList;
	}
	
	public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode) throws Exception
	{
		boolean isArchiveMode = false;
		return getWOFieldDetails(request, woID, mode, isArchiveMode);
	}
	
	public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode, boolean isArchiveMode) throws Exception
	{
		DataObject woDO = null;
		Object templateId = null;
		// Archived work orders are read from Arc_WorkOrder instead of WorkOrder.
		if(!isArchiveMode)
		{
			woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
			templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
		}
		else
		{
			woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
			templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
		}
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO, isArchiveMode);
	}
	
	public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception
	{
		ArrayList unUsedFields = new ArrayList(5);
		String oldReqTemplateName = getTemplateName(oldReqTemplateID);
		String newReqTemplateName = getTemplateName(newReqTemplateID);
		Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
		Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
		// Set difference: old {status, group, mode} and new {status, mode} give [group]. The
		// result order follows HashSet iteration and is not defined.
		oldFieldSet.removeAll(newFieldSet);
		Iterator setIter = oldFieldSet.iterator();
		while(setIter.hasNext())
		{
			unUsedFields.add(setIter.next().toString());
		}
		return unUsedFields;
	}
	
	/**
	 * Clears, for the given work orders, the fields a template change dropped. With dobj null the
	 * changes go straight to the database for every ID in woIDs. With dobj given they are only
	 * staged on its first WorkOrder, WorkOrderStates and WorkOrder_Queue rows, and woIDs is not
	 * used for those tables.
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception
	{
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields "+fieldNames);
		// A null or empty list changes nothing, custom fields included.
		if(fieldNames==null || fieldNames.size()==0)
		{
			return;
		}
		// A missing table is only logged; the method carries on regardless.
		if(dobj != null && (!dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates") || !dobj.containsTable(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))))
		{
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj);
		}
		if(fieldNames.contains("group"))
		{
			// Group is cleared by removing the queue mapping row, not by nulling a column.
			if(dobj == null)
			{
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs, QueryConstants.IN));
			}
			else 
			{
				Row groupRow = dobj.getRow("WorkOrder_Queue");
				if(groupRow != null)
				{
					dobj.deleteRow(groupRow);
				}
			}
		}
		if(fieldNames.contains("mode"))
		{
			if(dobj == null)
			{
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, QueryConstants.IN);
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
				updateQuery.setCriteria(getWOs);
				updateQuery.setUpdateColumn("MODEID", null);
				ResourcesUtil.getInstance().update(updateQuery);
			}
			else
			{
				Row woRow = dobj.getRow("WorkOrder");
				woRow.set("MODEID", null);
				dobj.updateRow(woRow);
			}
		}
		// The update below is built only when at least one of these names is present, so it always
		// sets at least one column.
		if( 
			fieldNames.contains("category") || 
			fieldNames.contains("subcategory") || 
			fieldNames.contains("item") ||
			fieldNames.contains("priority") ||
			fieldNames.contains("level") ||
			fieldNames.contains("technician") ||
			fieldNames.contains("impact") ||
			fieldNames.contains("impactdetails") ||
			fieldNames.contains("urgency") ||
			fieldNames.contains("requesttype")
		  )
		{
			if(dobj == null)
			{
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs, QueryConstants.IN);
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
				updateQuery.setCriteria(getWOs);
				if(fieldNames.contains("category"))
				{
					updateQuery.setUpdateColumn("CATEGORYID", null);
				}
				if(fieldNames.contains("subcategory"))
				{
					updateQuery.setUpdateColumn("SUBCATEGORYID", null);
				}
				if(fieldNames.contains("item"))
				{
					updateQuery.setUpdateColumn("ITEMID", null);
				}
				if(fieldNames.contains("priority"))
				{
					updateQuery.setUpdateColumn("PRIORITYID", null);
				}
				if(fieldNames.contains("level"))
				{
					updateQuery.setUpdateColumn("LEVELID", null);
				}
				// "technician" maps to the OWNERID column.
				if(fieldNames.contains("technician"))
				{
					updateQuery.setUpdateColumn("OWNERID", null);
				}
				if(fieldNames.contains("impact"))
				{
					updateQuery.setUpdateColumn("IMPACTID", null);
				}
				if(fieldNames.contains("impactdetails"))
				{
					updateQuery.setUpdateColumn("IMPACTDETAILS", null);
				}
				if(fieldNames.contains("urgency"))
				{
					updateQuery.setUpdateColumn("URGENCYID", null);
				}
				if(fieldNames.contains("requesttype"))
				{
					updateQuery.setUpdateColumn("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES "+updateQuery);
				DataAccessUtil.getInstance().update(updateQuery);
			}
			else
			{
				Row wosRow = dobj.getRow("WorkOrderStates");
				if(fieldNames.contains("category"))
				{
					wosRow.set("CATEGORYID", null);
				}
				if(fieldNames.contains("subcategory"))
				{
					wosRow.set("SUBCATEGORYID", null);
				}
				if(fieldNames.contains("item"))
				{
					wosRow.set("ITEMID", null);
				}
				if(fieldNames.contains("priority"))
				{
					wosRow.set("PRIORITYID", null);
				}
				if(fieldNames.contains("level"))
				{
					wosRow.set("LEVELID", null);
				}
				if(fieldNames.contains("technician"))
				{
					wosRow.set("OWNERID", null);
				}
				if(fieldNames.contains("impact"))
				{
					wosRow.set("IMPACTID", null);
				}
				if(fieldNames.contains("impactdetails"))
				{
					wosRow.set("IMPACTDETAILS", null);
				}
				if(fieldNames.contains("urgency"))
				{
					wosRow.set("URGENCYID", null);
				}
				if(fieldNames.contains("requesttype"))
				{
					wosRow.set("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES "+wosRow);
				dobj.updateRow(wosRow);
			}
		}
		// The full name list is passed on, so names not handled above still reach the custom field
		// reset.
		resetUDFFields(woIDs, fieldNames, dobj);
	}
}
