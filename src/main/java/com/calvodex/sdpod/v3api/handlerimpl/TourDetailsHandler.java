package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ProductTourUtil;

import java.util.Arrays;

/**
 * Handles product tours, adding the operations that publish a tour's drafts, restore its default
 * or published slides and make it its module's default. Each is named as its history operation
 * names it (tour_&lt;operation&gt;_edit), e.g. PUT /tour_details/{id}/restore_default.
 */
public class TourDetailsHandler extends AdminEntityHandler {

	public TourDetailsHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		if (apiRequest.operation != EntityOperation.UPDATE || !Arrays.asList("published", "restore_default", "restore_published", "mark_as_default").contains(operationName)) {
			return super.handleOperation(apiRequest);
		}
		// each is an edit of the tour, open to those who may edit it
		if (!isAuthorized(getAuthInfo(apiRequest, EntityOperation.UPDATE), entity.getRoles("edit"), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		Long tourId = apiRequest.entityId;
		APIResult result;
		if ("published".equals(operationName)) {
			result = ProductTourUtil.getInstance().publishTour(tourId);
		} else if ("restore_default".equals(operationName)) {
			result = ProductTourUtil.getInstance().restorDefault(tourId);
		} else if ("restore_published".equals(operationName)) {
			result = ProductTourUtil.getInstance().restorePublished(tourId);
		} else {
			result = ProductTourUtil.getInstance().makeTourAsDefault(tourId);
		}
		// the tour operations give no result when they fail
		if (result == null) {
			throw new SDPAPIException(4004);
		}
		return result;
	}
}
