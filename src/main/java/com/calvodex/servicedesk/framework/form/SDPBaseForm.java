package com.calvodex.servicedesk.framework.form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

/**
 * Base of the entity forms (tasks, projects, milestones, work logs ...): the status messages an
 * operation on the form produced, and the list_info of a paged listing built from it.
 */
public class SDPBaseForm extends ActionForm
{
    private List statusMSG = null;
    private JSONObject listInfoJson = null;
    private Boolean isFromTemplate = false;
    private String modInd = null;
    private String entity = null;
    private String[] attachmentsNames = null;
    private String[] attachmentsSizes = null;
    private String[] attachmentsDescription = null;

    // The module whose inline images and attachments the form's description refers to.
    public String getMOD_IND()
    {
        return modInd;
    }

    public void setMOD_IND(String modInd)
    {
        this.modInd = modInd;
    }

    private static String[] asArray(Object value)
    {
        if (value == null) {
            return null;
        }
        return value instanceof String[] ? (String[]) value : new String[]{value.toString()};
    }

    // Attachments uploaded with the form: names, sizes and descriptions, in the same order.
    public String[] getAttachmentsNames()
    {
        return attachmentsNames;
    }

    public void setAttachmentsNames(Object attachmentsNames)
    {
        this.attachmentsNames = asArray(attachmentsNames);
    }

    public String[] getAttachmentsSizes()
    {
        return attachmentsSizes;
    }

    public void setAttachmentsSizes(Object attachmentsSizes)
    {
        this.attachmentsSizes = asArray(attachmentsSizes);
    }

    public String[] getAttachmentsDescription()
    {
        return attachmentsDescription;
    }

    public void setAttachmentsDescription(Object attachmentsDescription)
    {
        this.attachmentsDescription = asArray(attachmentsDescription);
    }

    public Boolean getIsFromTemplate()
    {
        return isFromTemplate;
    }

    public void setIsFromTemplate(boolean isFromTemplate)
    {
        this.isFromTemplate = isFromTemplate;
    }

    // JSON attribute name to the name of the getter giving its value; each form lists its own.
    public Map getAttributeGettersMap() throws Exception
    {
        return new HashMap();
    }

    // The given attributes with the values of their getters (a missing value as null).
    public JSONObject getFormAsJson(List<String> fields) throws Exception
    {
        Map gettersMap = getAttributeGettersMap();
        JSONObject formJson = new JSONObject();
        for (String field : fields) {
            String getterName = (String) gettersMap.get(field);
            if (getterName == null) {
                continue;
            }
            Method getter = getClass().getMethod(getterName);
            Object value = getter.invoke(this);
            formJson.put(field, value == null ? JSONObject.NULL : value);
        }
        return formJson;
    }

    public List getStatusMSG()
    {
        return statusMSG;
    }

    // Replaces the messages gathered so far with this one.
    public void setStatusMSG(StatusMessageForm statusMessage)
    {
        statusMSG = new ArrayList();
        statusMSG.add(statusMessage);
    }

    public void appendStatusMSG(StatusMessageForm statusMessage)
    {
        if (statusMSG == null) {
            statusMSG = new ArrayList();
        }
        statusMSG.add(statusMessage);
    }

    // The API entity the form is written out as, e.g. "tasks".
    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public JSONObject getListInfoJson()
    {
        return listInfoJson;
    }

    public void setListInfoJson(JSONObject listInfoJson)
    {
        this.listInfoJson = listInfoJson;
    }

    /**
     * Writes what a listing returned into list_info; a null argument leaves that key as it was.
     * sortAscending gives sort_order "A" or "D".
     */
    public void updateListInfo(Long startIndex, Long endIndex, Long rowCount, Long totalCount, Boolean hasMoreRows, String sortField, Boolean sortAscending, JSONObject searchFields)
    {
        if (listInfoJson == null) {
            listInfoJson = new JSONObject();
        }
        if (startIndex != null) {
            listInfoJson.put("start_index", startIndex);
        }
        if (endIndex != null) {
            listInfoJson.put("end_index", endIndex);
        }
        if (rowCount != null) {
            listInfoJson.put("row_count", rowCount);
        }
        if (totalCount != null) {
            listInfoJson.put("total_count", totalCount);
        }
        if (hasMoreRows != null) {
            listInfoJson.put("has_more_rows", hasMoreRows);
        }
        if (sortField != null) {
            listInfoJson.put("sort_field", sortField);
        }
        if (sortAscending != null) {
            listInfoJson.put("sort_order", sortAscending ? "A" : "D");
        }
        if (searchFields != null) {
            listInfoJson.put("search_fields", searchFields);
        }
    }
}
