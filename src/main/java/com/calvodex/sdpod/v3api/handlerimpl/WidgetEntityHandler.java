/*
 * Serves dashboard widgets to users who hold ViewRequests while the Requests module is enabled.
 * The widget_data convenience operation looks up the widget's name from the entity id and passes
 * it to the widget utility, widget_support_group goes to getUniqueSupportGroup, and any other
 * request goes to the generic handler. Failures are logged, and any error that is not already an
 * SDPAPIException becomes error 4004.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WidgetConvenienceOpUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WidgetEntityHandler extends DefaultEntityHandler
{
	public static Logger logger = Logger.getLogger(WidgetEntityHandler.class.getName());
	
	public WidgetEntityHandler(Entity entity)
	{
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		EntityOperation entityOperation= apiRequest.operation;
		APIResult result = null;
		try 
		{	
			Long userID = apiRequest.userId;
			// The role and module checks run before any operation, so a failing user gets 4002
			// even on a plain get; that exception also passes through the catch below and is
			// logged.
			if ((!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userID)) || (!ServiceDeskUtil.getInstance().isModuleEnabled("Requests"))) 
			{
				throw new SDPAPIException(4002); 
			}
			if(apiRequest.inputData != null && apiRequest.convenienceOperationName != null && (("widget_data").equalsIgnoreCase(apiRequest.convenienceOperationName)))
			{
				Long widgetID = apiRequest.entityId;				
				String widgetName = DashBoardUtil.getInstance().getWidgetName(widgetID.toString());
				boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
				// The three OLA widgets are limited to technicians; other widgets run for every
				// user, with the technician flag passed on.
				if (("OLAViolatedRequests").equals(widgetName) || ("RequestsApproachingOLA").equals(widgetName) || ("OLAViolationByGroup").equals(widgetName))
				{
					if(isTechnician){
						result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(apiRequest, widgetName, isTechnician);
					}
					else{
						throw new SDPAPIException(4002);
					}
				}
				else
				{
					result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(apiRequest, widgetName, isTechnician);
				}
			}
			else if(apiRequest.inputData != null && apiRequest.convenienceOperationName != null && (("widget_support_group").equalsIgnoreCase(apiRequest.convenienceOperationName)))
			{
				result = WidgetConvenienceOpUtil.getInstance().getUniqueSupportGroup(apiRequest);
			}
			else
			{
				result = super.handleOperation(apiRequest);
			}
			return result;
		}
		catch(Exception e) 
		 {
			 logger.log(Level.SEVERE, e.getMessage(), e);
			 // An SDPAPIException is rethrown with its own code; any other exception is replaced
			 // by error 4004.
			 if(e instanceof SDPAPIException)
			 {
				 throw e;
			 }
			 throw new SDPAPIException(4004);
		 }		
	}	
}
