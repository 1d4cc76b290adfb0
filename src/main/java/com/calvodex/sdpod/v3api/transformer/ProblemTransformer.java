/*
 * Adjusts problem entities for API output and for mail. After the base transformation, the nested
 * root_cause, impact_details and symptoms objects lose their "problem" key. In mail text,
 * associated_asset and affected_service become a comma-separated list of names.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTransformer extends EntityTransformer
{

	public ProblemTransformer(Entity entity) 
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// An absent key makes opt return null, which passes the NULL test, so has() is what
		// excludes missing keys, while the first test skips an explicit JSON null.
		if (entityJSON.opt("root_cause") != JSONObject.NULL && entityJSON.has("root_cause"))
		{
			entityJSON.optJSONObject("root_cause").remove("problem");
		}
		if (entityJSON.opt("impact_details") != JSONObject.NULL && entityJSON.has("impact_details"))
		{
			entityJSON.optJSONObject("impact_details").remove("problem");
		}
		if (entityJSON.opt("symptoms") != JSONObject.NULL && entityJSON.has("symptoms"))
		{
			entityJSON.optJSONObject("symptoms").remove("problem");
		}
	}

	@Override
	public String getTransformedValueForMail(Field field, Object value) throws Exception
	{
		if ("associated_asset".equals(field.getName()) || "affected_service".equals(field.getName()))
		{
			String commaSeperatedNames = "";
			if(value != null)
			{
				JSONArray nameArray = new JSONArray(value.toString());
				for (int i=0;i<nameArray.length();i++)
				{
					commaSeperatedNames = commaSeperatedNames + ", " + nameArray.getJSONObject(i).getString("name");
				}
				// Each name is prefixed with ", " and replaceFirst drops only the leading one, so
				// [{"name":"A"},{"name":"B"}] gives ", A, B" and then "A, B"; a null value or an
				// empty array returns an empty string.
				commaSeperatedNames = commaSeperatedNames.replaceFirst(", ", "");
			}
			return commaSeperatedNames;
		}
		return super.getTransformedValueForMail(field, value);
	}
}
