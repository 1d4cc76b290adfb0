package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Saved filter rules of a module: who may create, change, delete and view filters, which filters
 * a user is offered and the criteria of filters worked out at run time. A module overrides what
 * differs for it.
 */
public class DefaultFilterImpl
{
    private static Logger logger = Logger.getLogger(DefaultFilterImpl.class.getName());

    protected Entity entity = null;

    public DefaultFilterImpl(Entity entity)
    {
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return entity;
    }

    // By default, administrators manage public filters, and users their own filters.
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails)
    {
        try {
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            switch (operation) {
            case CREATE_PUBLIC_FILTER:
                return isAdmin;
            case ADD_FILTER:
                return true;
            case UPDATE_FILTER:
            case DELETE_FILTER:
                Long createdBy = filterDetails.optJSONObject("created_by") != null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
                return userID.equals(createdBy) || (filterDetails.optBoolean("is_public") && isAdmin);
            case VIEW_FILTER:
                if (filterDetails == null) {
                    return true;
                }
                Long owner = filterDetails.optJSONObject("created_by") != null ? filterDetails.optJSONObject("created_by").optLong("id") : null;
                return filterDetails.optBoolean("is_public") || userID.equals(owner);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to check the filter permission", ex);
        }
        return false;
    }

    // Filters whose criteria are not stored but worked out when used; none by default.
    public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID)
    {
        return null;
    }

    // The filters offered to the user, in order; by default all that were found.
    public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID)
    {
        return filters;
    }

    // Filters a user may see: the module's public filters and the user's own.
    public Criteria getScopingCriteria(Long userId)
    {
        Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), entity == null ? null : entity.getName(), QueryConstants.EQUAL, false);
        Criteria visible = new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        visible = visible.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, QueryConstants.EQUAL));
        return criteria.and(visible);
    }
}
