/*
 * Fills in a push notification for output. The prefix of the type picks the module, and the
 * description is localised with that module's modified ID. Portal ID and name come from the
 * helpdesk that owns module_id, and task notifications also get a base_url. "type", "module_id"
 * and "description" must all be present, since getString and getLong throw otherwise.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.Map;

public class PushNotificationTransformer extends EntityTransformer{

	public PushNotificationTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject obj, ListInfo li, Map additionalInfo, NavigationInfo navInfo) throws Exception 
	{
		String notifyType = obj.getString("type");
		// The prefix tests are case-sensitive: "PR" maps to PurchaseRequest, "PO" to PurchaseOrder
		// and "task" to Task, and any other type stays Request.
		String module = "Request";
		if (notifyType.startsWith("PR"))
		{
			module = "PurchaseRequest";
		}
		else if (notifyType.startsWith("PO"))
		{
			module = "PurchaseOrder";
		}
		else if (notifyType.startsWith("task"))
		{
			module = "Task";
		}
		Long moduleID = obj.getLong("module_id");
		String modifiedModuleID = DelimiterUtil.getInstance().getModifiedModuleID(module, moduleID);
		String desc = obj.getString("description");
		// The stored description is used as the message key, with the modified module ID as its
		// only argument.
		desc = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(desc, new String[] {modifiedModuleID});
		obj.put("description", desc);

		Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleID);
		String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
		// When no name is found, the restricted helpdesk name for the same ID is used instead.
		if(helpdeskName == null)
		{
			helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskId);
		}
		obj.put("portal_id", helpdeskId);
		obj.put("portal_name", helpdeskName);
		if("Task".equals(module))
		{
			obj.put("base_url",TaskUtil.getInstance().getFullPath("task", moduleID));
		}
	}
}
