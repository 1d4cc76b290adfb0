/*
 * Adds derived values to telephony history records: a duration built from the start and finish
 * time values, and the helpdesk portal id for the record's entity_id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.reports.utils.TimeFormat;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.util.Map;

import org.json.JSONObject;

public class TelephonyHistoryTransformer extends EntityTransformer
{
    private ZRLogger logger;
	public TelephonyHistoryTransformer(Entity entity)
	{
		super(entity);
	}

	/**
	 * Formats the given Long with TimeFormat.format, splits the text on colons and reads the first
	 * three parts as hours, minutes and seconds, so that text needs at least three colon-separated
	 * parts.
	 */
	public JSONObject getTimeDiff(Object value)
	{
		String time = TimeFormat.format((Long) value);
		String[] timeArr = time.split(":");
		JSONObject obj = new JSONObject();
		obj.put("hours",timeArr[0]);
		obj.put("minutes",timeArr[1]);
		obj.put("seconds",timeArr[2]);
		return obj;
	}
   
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON,listInfo, additionalInfo,navInfo);
		final JSONObject end = entityJSON.optJSONObject("finish_time");		
		final JSONObject begin = entityJSON.optJSONObject("start_time");
		
		if (end != null) {
			JSONObject obj =getTimeDiff(end.optLong("value") - begin.optLong("value"));
			// A zero-length duration, with all three parts equal to 00, is left out of the output.
			if(!(obj.get("hours").equals("00") &&obj.get("minutes").equals("00") &&obj.get("seconds").equals("00"))) {
				entityJSON.put("duration",obj);
			}
		}
		Long entity_id = entityJSON.optLong("entity_id"); 
		// optLong gives 0 when entity_id is absent, and 0 skips the portal lookup.
		if(entity_id != 0){
			Long portal_id = MDHSettings.getInstance().getHelpdeskId(entity_id);
			entityJSON.put("entity_portal_id",portal_id);
		}
	}
	
}
