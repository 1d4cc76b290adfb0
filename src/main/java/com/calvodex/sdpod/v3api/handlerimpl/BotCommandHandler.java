/*
 * Serves API operations on bot command records. The enable and disable operations switch a command
 * through SDPBotUtil and return a success message, and every other operation goes to the default
 * handler. On edit, and on conversion of client requests, a command bound to the msTeams service
 * gets INTERNALNAME rebuilt from its COMMAND plus "_custom". Deleting an msTeams command whose
 * internal name lacks that suffix is refused.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.SDPBotUtil;

public class BotCommandHandler extends DefaultEntityHandler {

	public BotCommandHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		Long botCommandID = apiRequest.entityId;

		if ("enable".equals(operationName)) {
			SDPBotUtil.getInstance().toggleBotCommand(botCommandID, true);
		} else if ("disable".equals(operationName)) {
			SDPBotUtil.getInstance().toggleBotCommand(botCommandID, false);
		} else {
			// Any other operation name falls through here, including a null name, because the
			// literal-first equals calls return false for null.
			return super.handleOperation(apiRequest);
		}

		// Enable and disable build the same response: one SUCCESS message with "Bot Command"
		// filling the placeholder of the shared updated-success text.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
		EntityMessages em = new EntityMessages();
		em.addLocalizedMesasge(MessageType.SUCCESS,"api.updated.success",new Object[]{"Bot Command"});
		er.addMessages(em);
		return new APIResult(er);
	}

	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		// Only a record whose stored internal name already carries "_custom" is renamed after an
		// edit, so the change tracks any edited COMMAND text.
		if(dObj.containsTable("BotCommands")) {
			Row row = dObj.getFirstRow("BotCommands");
			String internalName = (String) row.getString(("INTERNALNAME"));
			if(internalName.contains("_custom")) {
				addInternalName(dObj);
			}
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// Only requests flagged as coming from the client get the derived internal name.
		if(apiRequest.requestPolicy.fromClient) {
			addInternalName(dObj);
		}
		return dObj;
	}

	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		Long serviceID = entityJSON.optLong("service_id");
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		// For msTeams, a command with internal name "help" is rejected with code 4002, while
		// "help_custom" passes. Commands of other services are deleted without this check.
		if ("msTeams".equals(serviceName) && !entityJSON.getString("internal_name").contains("_custom")) {
			throw new SDPAPIException(4002);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * Example: COMMAND "status" under msTeams gets INTERNALNAME "status_custom". Any exception is
	 * printed and swallowed, so the caller keeps the row as it stood.
	 */
	private void addInternalName(DataObject dObj) throws Exception {
		if(dObj.containsTable("BotCommands")) {
			try {
				Row row = dObj.getFirstRow("BotCommands");
				Long serviceID = (Long) row.getLong("SERVICEID");
				if(serviceID!=null) {
					String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
					if("msTeams".equals(serviceName)) {
						// The "_custom" suffix marks bot commands that may be deleted.
						row.set("INTERNALNAME", row.getString("COMMAND") + "_custom");
						dObj.updateRow(row);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
