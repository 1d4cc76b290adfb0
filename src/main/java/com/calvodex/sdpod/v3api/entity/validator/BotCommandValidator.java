/*
 * Validates a bot command bean on top of the default entity checks, and only for an integration
 * service whose name resolves to msTeams; any other service is rejected on service_id. For that
 * service it limits how many commands an ADD may be made against. It checks any custom function
 * named in the configuration JSON, requires a configuration on client ADD requests, and rejects
 * names containing an apostrophe. A failing parent check returns false; every failure here is
 * thrown as an SDPAPIException code instead.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BotCommandValidator extends DefaultEntityValidator {

    public BotCommandValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // A failed base validation returns false at once, before any service lookup is made.
        boolean flag = super.validate(diff, currentBean, apiRequest);
        if(!flag){
            return false;
        }
        Long serviceID =currentBean.getLong("service_id");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        if("msTeams".equals(serviceName)) {
            String operationName = apiRequest.operation.name();
            HashMap<String, JSONObject> botCommandMap = SDPBotUtil.getInstance().getBotCommands(serviceID);
            // Only ADD is capped: when the stored command map for the service already holds more
            // than 100 entries, code 4018 is thrown, while UPDATE skips this count.
            if (operationName.equals("ADD") && botCommandMap.size() > 100) {
                throw new SDPAPIException(4018);
            } else {
                // currentField names the field reported by the generic catch below; it switches to
                // custom_function once that part of the configuration is read, so a failure there
                // is reported against custom_function.
                String currentField = "configuration";
                try {
                    String requiredField = "configuration";
                    // The configuration is checked whenever it is present, except on an UPDATE of
                    // a command whose internal_name lacks _custom, where the check is skipped.
                    if (currentBean.has(requiredField) && !(operationName.equals("UPDATE") && !currentBean.getString("internal_name").contains("_custom"))) {
                        JSONObject config = new JSONObject(currentBean.getString(requiredField));
                        if (config.has("custom_function")) {
                            currentField = "custom_function";
                            JSONObject customFunction = config.getJSONObject(currentField);
                            JSONObject  customFunctionDetailsObj = CustomFunctionUtil.getCustomFunctionByID(Long.parseLong(customFunction.getString("id")));
                            // The referenced function must be global, and its stored name must
                            // equal the name sent in the configuration, or the field is rejected.
                            if(!customFunctionDetailsObj.getString("function_type").equals("global") || !customFunctionDetailsObj.getString("name").equals(customFunction.getString("name"))){
                                throw new SDPAPIException(4001, currentField);
                            }
                        } else if (apiRequest.requestPolicy.fromClient && operationName.equals("ADD") || apiRequest.requestPolicy.fromClient &&  operationName.equals("UPDATE") && currentBean.getString("internal_name").contains("_custom")) {
                            throw new SDPAPIException(4001, currentField);
                        }
                    } else if (apiRequest.requestPolicy.fromClient && operationName.equals("ADD")) {
                        throw new SDPAPIException(4012, currentField);
                    }
                } catch (SDPAPIException sdpapiException) {
                    throw sdpapiException;
                } catch (Exception e) {
                    throw new SDPAPIException(4001, currentField);
                }
                if(currentBean.getString("name").contains("'")){
                    throw new SDPAPIException(4001, "name");
                }
                return true;
            }
        }
        else {
            throw new SDPAPIException(4001, "service_id");
        }
    }
}
