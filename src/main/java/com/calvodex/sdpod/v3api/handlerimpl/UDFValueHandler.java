package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The user-defined fields held under an entity's UDF holder field.
 */
public class UDFValueHandler {

    private static Logger logger = Logger.getLogger(UDFValueHandler.class.getName());

    /** The user-defined fields of the holder, from the handler of the holder's entity. */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        if (udfHolder == null) {
            return new LinkedHashMap<String, Field>();
        }
        return ((DefaultEntityHandler) udfHolder.getEntity().getHandlerInstance()).getDynamicFields(udfHolder);
    }

    public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
        return getDynamicFields(udfHolder).get(fieldName);
    }

    /** The user-defined fields of the entity that refer to other entities (lookups). */
    public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
        List<Field> fields = new ArrayList<Field>();
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            for (Field udf : getDynamicFields(holder).values()) {
                if (udf.getRefEntityName() != null) {
                    fields.add(udf);
                }
            }
        }
        return fields;
    }
}
