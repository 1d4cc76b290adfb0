/*
 * Transforms project template member entities by delegating to the base EntityTransformer, with no
 * extra changes to the entity JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class ProjectTemplateMemberTransformer extends EntityTransformer
{
	public ProjectTemplateMemberTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		// The base transformation runs first, regardless of whether additionalInfo is null.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(additionalInfo == null)
		{
			return;
		}
	}


}
