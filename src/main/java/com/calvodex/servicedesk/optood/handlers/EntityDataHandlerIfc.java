package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the migration of one entity to the cloud edition asks of its handler: the records to send
 * batch by batch, each in the cloud's form, and the entities that must be migrated first.
 */
public interface EntityDataHandlerIfc {

    void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception;

    String getPluralName() throws Exception;

    String getEntityJsonName() throws Exception;

    Map getUdfModuleMap() throws Exception;

    Long getTotalCount() throws Exception;

    ArrayList<Long> getNextBatch() throws Exception;

    ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception;

    JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception;

    JSONObject getTransformedEntityData(JSONObject entityData) throws Exception;

    Map<String, String> getOPtoODAtrributeMap() throws Exception;

    Criteria getUDFCriteria() throws Exception;

    ArrayList<String> getDependentsList() throws Exception;

    boolean hasUDFFields() throws Exception;

    void setUdfFieldsMap() throws Exception;

    boolean isDependentsMigrated() throws Exception;

    JSONObject getMetaDataJSON(String url, String entityName);

    ArrayList<String> getHTMLFieldNames();

    ArrayList<String> getODSDPSafeStrFields() throws Exception;

    void handleODInvalidChars(JSONObject entityData) throws Exception;

    String convertToODSDPSafeString(String str);

    String removeInvalidCharsInUDFOptions(String actualValue);

    SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception;

    // The problems found in the data before the migration starts; an entity that checks nothing
    // finds none.
    default JSONArray getPreValidationResults() throws Exception {
        return new JSONArray();
    }
}
