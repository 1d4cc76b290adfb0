/*
 * Resolves rule-variable values for a request, adjusting what the generic holder returns. getValue
 * sends resource paths to getResourceFieldValue. For other paths it picks the old or new object
 * from the old/new prefix and from which objects exist, and handles description, resolution
 * content, sla and current_user itself. It then calls super.getValue and reshapes the result:
 * empty non-HTML strings, a 0.0 cost per hour and non-positive date values become null, and a null
 * boolean field becomes false. getResourceFieldValue finds a question answer in the resources
 * JSON, either under a named res_ resource or by scanning every resource.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The DO Holder for Request module to make Field adjustments for RequestTemplate REST adaptor response fields
 */
public class RequestDOHolder extends EntityDOHolder
{

  /**
   * Constructor
   * 
   * @param ent
   * @param oldobj
   * @param newobj
   */
  public RequestDOHolder(Entity ent, JSONObject oldobj, JSONObject newobj)
  {
    super(ent, oldobj, newobj);
  }

  /**
   * Overriding the function to update the Request Template Question data
   * 
   * @param variable
   * @return
   */
  @Override
  public BaseType getValue(Variable variable)
  {
    // Variable names are dotted paths, optionally led by old or new and then the entity name, for
    // example old.<entity>.description.
    String varName = variable.getName();
    // Need to handle the resources separately because the keys are question IDs
    if ((varName.startsWith("resources.")) || (varName.startsWith("old.resources.")) || (varName.startsWith("new.resources.")))
    {
      return getResourceFieldValue(varName);
    }

    String xpaths[] = varName.split("\\.");
    String originalFieldName = varName;
    boolean isHTMLField = false;
    boolean old = false;
    int pos = 0;

    if (xpaths[pos].equals("old") || xpaths[pos].equals("new"))
    {
      old = xpaths[pos].equals("old");
      originalFieldName = varName.substring(3);
      pos++;
    }
    if (xpaths[pos].equals(getEntity().getName()))
    {
      pos++;
    }

    // setting the old to true when only old data found for this request.
    if (getNewEntityObject() == null && getOldEntityObject() != null)
    {
      old = true;
    }
    // and to false when only new data found (an add), as "is_changed" reads the old data.
    else if (getOldEntityObject() == null)
    {
      old = false;
    }
    // The holder's objects must be WorkOrder instances for this cast and for getServiceSLA below.
    WorkOrder woBean = (WorkOrder) (old ? getOldEntityObject() : getNewEntityObject());
    String fieldName = xpaths[pos];
    if (fieldName.equals("description"))
    {
      // Whitespace-only description resolves to null; otherwise it is flagged as HTML so the
      // empty-string rule near the end does not apply to it.
      if(!woBean.isNull("description") && woBean.getString("description").trim().isEmpty()){
        return BaseType.getBaseType(null);
      }
      isHTMLField = true;
    }
    else if (fieldName.equals("resolution") && xpaths.length > (pos + 1))
    {
      pos++;
      if (xpaths[pos].equals("content"))
      {
        if(!woBean.isNull("resolution") && !woBean.getJSONObject("resolution").isNull("content") && woBean.getJSONObject("resolution").getString("content").trim().isEmpty()){
          return BaseType.getBaseType(null);
        }
        isHTMLField = true;
      }
    }
    else if (fieldName.equals("sla") && woBean.has("service_sla") && !woBean.has("sla"))
    {
      // The SLA is held in service_sla here, so the sla field is resolved from it.
      Field field = EntityFields.getFieldByName(getEntity(), "sla");
      if (woBean.getServiceSLA() != null)
      {
        return BaseType.getBaseType(woBean.getServiceSLA().getSLA(), field);
      }
      else
      {
        return BaseType.getBaseType(null, field);
      }
    }
    else if (fieldName.startsWith("current_user") && woBean.isNull("current_user"))
    {
      // Populate the current_user object when it is missing.
      try
      {
        Field field = getEntity().getFieldByName("current_user");
        woBean.put("current_user", EntityBeanUtil.getTempObject(field.getRefEntity(), SDPAPIUtil.getCurrentUser()));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    BaseType returnValue = super.getValue(variable);

    // Only the unprefixed names match here, and the user object is always read from the new
    // object.
    if(returnValue.getValue() == null && (varName.equals("current_user.is_technician") || varName.equals("current_user.name")))
    {
    	// For the system user, supply is_technician and name values.
    	JSONObject currUserObj = getNewEntityObject().optJSONObject("current_user");
		// A missing current_user object or id throws here, and the unchanged null result is
		// returned.
		try{
		    if(ServiceDeskUtil.getInstance().getSystemUser().equals(currUserObj.getLong("id")))
		    {
		    	if(varName.equals("current_user.is_technician"))
		    	{
		    		return BaseType.getBaseType(Boolean.TRUE);
		    	}
		    	else if(varName.equals("current_user.name"))
		    	{
		    		return BaseType.getBaseType(ServiceDeskUtil.getMandatoryUser());		    		
		    	}
		    }
		}catch(Exception e){
			return returnValue;
		}
    }
    if (varName.contains(".cost_per_hour") && new Double("0.0").equals(returnValue.getValue()))
    {
      return BaseType.getBaseType(null);
    }
    if ((String.class.equals(returnValue.getType())) && ("".equals(returnValue.getValue())) && !isHTMLField)
    {
      return BaseType.getBaseType(null);
    }
    // A null result for a field whose type is BOOLEAN is reported as false.
    if(returnValue.getValue() == null) {
      Field field = APIFrameworkUtil.getFieldForXPath(getEntity(), originalFieldName);
      if(field != null && field.getFieldType() != null && field.getFieldType() == FieldType.BOOLEAN) {
        return BaseType.getBaseType(Boolean.FALSE);
      }
    }
    Field field = APIFrameworkUtil.getFieldForXPath(getEntity(), originalFieldName);
    // Date and datetime values arrive as objects whose value string parses to a long; a value of 0
    // or less, such as {"value":"0"}, is treated as no date.
    if((field != null && (FieldType.DATETIME == field.getFieldType() || FieldType.DATE == field.getFieldType())) && (returnValue.getValue() instanceof JSONObject && new Long(((JSONObject)returnValue.getValue()).optString("value"))<=0)) {
      return BaseType.getBaseType(null);
    }
    return returnValue;
  }

  /**
   * Function to get the value of Request Template Questions from Entity JSON
   * 
   * @param varName
   * @return
   */
  private BaseType getResourceFieldValue(String varName)
  {

    // Only two or three segments are accepted, e.g. resources.q, old.resources.q or
    // resources.res_1.q; anything else yields a null typed with the resources field.
    String xpaths[] = varName.split("\\.");
    Field field = EntityFields.getFieldByName(getEntity(), "resources");
    if (xpaths.length != 2 && xpaths.length != 3)
    {
      return BaseType.getBaseType(null, field);
    }
    Object questionObj = null;
    boolean useOldObject = false;

    JSONObject oldEntityObject = getOldEntityObject();
    JSONObject newEntityObject = getNewEntityObject();
    if (oldEntityObject == null && newEntityObject == null)
    {
      return BaseType.getBaseType(null, field);
    }
    int pos = 0;

    if (xpaths[pos].equals("old") || xpaths[pos].equals("new"))
    {
      useOldObject = xpaths[pos].equals("old");
      pos++;
    }
    // As in getValue, having only old data forces the old object regardless of the prefix.
    if (newEntityObject == null && oldEntityObject != null)
    {
      useOldObject = true;
    }
    JSONObject resources = useOldObject ? oldEntityObject.optJSONObject("resources") : newEntityObject.optJSONObject("resources");
    // Steps past the resources segment to the question or resource key.
    pos++;
    if (resources != null)
    {
      // Without a res_ prefix the segment is a question key searched across all resources, and the
      // first resource in key iteration order that holds it wins; with the prefix it names the
      // resource and the next segment names the question.
      if (!xpaths[pos].startsWith("res_"))
      {
        Iterator resItr = resources.keys();
        while (resItr.hasNext())
        {
          String resourceKey = resItr.next().toString();
          JSONObject resourceObj = resources.getJSONObject(resourceKey);
          if (resourceObj.has(xpaths[pos]))
          {
            questionObj = resourceObj.opt(xpaths[pos]);
            break;
          }
        }
      }
      else
      {
        if (resources.has(xpaths[pos]))
        {
          JSONObject resourceObj = resources.getJSONObject(xpaths[pos]);
          pos++;
          if (resourceObj.has(xpaths[pos]))
          {
            questionObj = resourceObj.opt(xpaths[pos]);
          }
        }
      }

      if (questionObj != null && !questionObj.equals(JSONObject.NULL))
      {
        BaseType returnValue = BaseType.getBaseType(questionObj, field);

        // The second underscore-separated part of the question key selects the type; for text
        // questions, e.g. key a_text_b, the answer object's value is returned, with
        // whitespace-only reduced to null.
        String questionKey[] = xpaths[pos].split("_");
        if ("text".equals(questionKey[1]))
        {
          JSONObject answerObject = (JSONObject) returnValue.getValue();
          Object value = answerObject.get("value");
          if(value != null && "".equals(value.toString().trim())){
            value = null;
          }
          returnValue = BaseType.getBaseType(value);
        }

        return returnValue;
      }

    }
    // Reached when resources is absent, no question matched, or the answer is JSON null.
    return BaseType.getBaseType(null, field);
  }
}
