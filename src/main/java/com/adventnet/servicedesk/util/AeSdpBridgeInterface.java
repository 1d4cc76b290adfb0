package com.adventnet.servicedesk.util;

/**
 * The calls the asset side of the product makes into the service desk; AeSdpBridgeImpl answers them.
 */
public interface AeSdpBridgeInterface {

    Boolean isSMSGatewayConfigured() throws Exception;

    boolean isValidEntity(String module, Long moduleId, String operation) throws Exception;

    Boolean addTaskDepandencies(Long parentTask, Long dependTask, String module, Long entityid) throws Exception;
}
