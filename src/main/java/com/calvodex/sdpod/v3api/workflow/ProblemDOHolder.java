package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONObject;

/**
 * The DO Holder for Problem module to make Field adjustments for UDF REST adaptor response fields
 */
public class ProblemDOHolder extends EntityDOHolder
{

  /**
   * Constructor
   * 
   * @param ent
   * @param oldobj
   * @param newobj
   */
  public ProblemDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj)
  {
    super(ent, oldobj, newobj);
  }

  /**
   * Overriding the function to strip carriage returns from the MLine UDFs data
   * 
   * @param variable
   * @return
   */
  @Override
  public BaseType getValue(Variable variable)
  {
    String vname = variable.getName();
    BaseType returnValue = super.getValue(variable);
    // This applies only to multi-line UDFs with a non-null value. Carriage returns are stripped,
    // so "a\r\nb" becomes "a\nb". The value is rebuilt against its field definition.
    if (vname.startsWith("udf_fields.udf_mline_") && returnValue.getValue() != null)
    {
      String oldRetValue = returnValue.getValue().toString();
      Field field = APIFrameworkUtil.getFieldForXPath(getEntity(), vname);
      returnValue = BaseType.getBaseType(oldRetValue.replaceAll("\r", ""), field);
      return returnValue;
    }
    return returnValue;
  }
}
