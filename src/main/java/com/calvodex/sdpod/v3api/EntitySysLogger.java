package com.calvodex.sdpod.v3api;

import java.util.EnumMap;
import java.util.Map;

/**
 * The operation codes of the system log for the API's operations.
 */
public class EntitySysLogger {

    public static final Map<EntityOperation, Integer> OPERATION_MAP = new EnumMap<EntityOperation, Integer>(EntityOperation.class);

    static {
        OPERATION_MAP.put(EntityOperation.ADD, 1);
        OPERATION_MAP.put(EntityOperation.UPDATE, 2);
        OPERATION_MAP.put(EntityOperation.DELETE, 3);
        OPERATION_MAP.put(EntityOperation.GET, 4);
    }
}
