package com.calvodex.servicedesk.additionalfields;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One additional field as the admin form gives it: its name (alias), type, column and pick list
 * values, and the answer (message) the operation on it produced.
 */
public class AdditionalFieldDetails
{
    private Long columnAliasesId = null;
    private String aliasname = null;
    private String columnname = null;
    private String datatype = null;
    private String fieldtype = null;
    private String adminLabel = null;
    private boolean iscommon = false;
    private boolean isEncrypted = false;
    private List pickListValues = null;
    private HashMap updatedParams = new HashMap();
    private JSONObject responseObj = null;

    public Long getColumnAliasesId()
    {
        return columnAliasesId;
    }

    public void setColumnAliasesId(Long columnAliasesId)
    {
        this.columnAliasesId = columnAliasesId;
    }

    public String getAliasname()
    {
        return aliasname;
    }

    public void setAliasname(String aliasname)
    {
        if (this.aliasname != null && !this.aliasname.equals(aliasname)) {
            updatedParams.put("aliasname", aliasname);
        }
        this.aliasname = aliasname;
    }

    public String getColumnname()
    {
        return columnname;
    }

    public void setColumnname(String columnname)
    {
        this.columnname = columnname;
    }

    public String getDatatype()
    {
        return datatype;
    }

    public void setDatatype(String datatype)
    {
        this.datatype = datatype;
    }

    public String getFieldtype()
    {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype)
    {
        this.fieldtype = fieldtype;
    }

    // The kind of value the field keeps: CHAR, LONG, DOUBLE or DATE, from its data type.
    public String getUDFType()
    {
        if (datatype == null) {
            return "CHAR";
        }
        String type = datatype.toUpperCase();
        if (type.contains("DATE")) {
            return "DATE";
        } else if (type.contains("DOUBLE") || type.contains("DECIMAL")) {
            return "DOUBLE";
        } else if (type.contains("LONG") || type.contains("INT") || type.contains("NUMERIC")) {
            return "LONG";
        }
        return "CHAR";
    }

    public String getAdminLabel()
    {
        return adminLabel;
    }

    public void setAdminLabel(String adminLabel)
    {
        this.adminLabel = adminLabel;
    }

    // The label shown to administrators for a column: "UDF_CHAR3" is "Char 3".
    public String getAdminLabelBasedOnColumn(String column)
    {
        String label = column.startsWith("UDF_") ? column.substring(4) : column;
        String digits = label.replaceAll("\\D", "");
        String kind = label.replaceAll("\\d", "");
        kind = kind.isEmpty() ? kind : kind.charAt(0) + kind.substring(1).toLowerCase();
        return digits.isEmpty() ? kind : kind + " " + digits;
    }

    public boolean isIscommon()
    {
        return iscommon;
    }

    public void setIscommon(boolean iscommon)
    {
        if (this.iscommon != iscommon) {
            updatedParams.put("iscommon", iscommon);
        }
        this.iscommon = iscommon;
    }

    public boolean getIsEncrypted()
    {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted)
    {
        this.isEncrypted = isEncrypted;
    }

    public List getPickListValues()
    {
        return pickListValues;
    }

    public void setPickListValues(List pickListValues)
    {
        this.pickListValues = pickListValues;
    }

    // What was changed on the field since it was loaded.
    public HashMap getUpdatedParams()
    {
        return updatedParams;
    }

    // A field can be added once it has a name and a field type.
    public boolean isValidFormForAdd()
    {
        if (aliasname == null || "".equals(aliasname.trim()) || fieldtype == null || "".equals(fieldtype.trim())) {
            setResponseObj("sdp.admin.udf.mandatory.fields", "Error", null, null);
            return false;
        }
        return true;
    }

    // The message of the operation: its key, type (Success / Error), values and extra details.
    public void setResponseObj(String messageKey, String type, List messageArgs, Object details)
    {
        responseObj = new JSONObject();
        responseObj.put("message", messageKey);
        responseObj.put("type", type);
        if (messageArgs != null) {
            responseObj.put("args", messageArgs);
        }
        if (details != null) {
            responseObj.put("details", details);
        }
    }

    public JSONObject getResponseObj()
    {
        return responseObj;
    }
}
