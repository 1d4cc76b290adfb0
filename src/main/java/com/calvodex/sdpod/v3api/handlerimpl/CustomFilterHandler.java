package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of the saved list filters (list_view_filter): a filter is added, changed, deleted and
 * read as the filter implementation of its module permits, and a list holds the filters each
 * module's implementation scopes to the caller.
 */
public class CustomFilterHandler extends DefaultEntityHandler {

    public CustomFilterHandler(Entity entity) {
        super(entity);
    }

    // The filter implementation of a module: the request module's own, the default rules otherwise.
    protected DefaultFilterImpl getFilterImpl(String module) {
        Entity moduleEntity = Entity.getByName(module);
        return "request".equals(module) ? new RequestFilterImpl(moduleEntity) : new DefaultFilterImpl(moduleEntity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        if (eob == null) {
            // no one filter (a list, metainfo): the list's scoping decides
            return true;
        }
        EntityOperation operation = info != null && info.originalEntityOperation != null ? info.originalEntityOperation : apiRequest.operation;
        // a filter is judged as stored (its owner, module and publicity), a new one as given
        EntityBeanObject stored = info != null && info.oldBean != null ? info.oldBean : eob;
        DefaultFilterImpl filterImpl = getFilterImpl(getModule(stored));
        Long userId = apiRequest.userId;
        // a filter moved to another module is added to that module
        String module = getModule(eob);
        if (operation == EntityOperation.UPDATE && module != null && !module.equals(getModule(stored)) && !getFilterImpl(module).isUserPermitted(userId, FilterOperation.ADD_FILTER, eob)) {
            return false;
        }
        switch (operation) {
            case ADD:
            case UPDATE:
                // a filter made public is a public filter created
                if (eob.optBoolean("is_public") && (stored == eob || !stored.optBoolean("is_public")) && !filterImpl.isUserPermitted(userId, FilterOperation.CREATE_PUBLIC_FILTER, eob)) {
                    return false;
                }
                return operation == EntityOperation.ADD ? filterImpl.isUserPermitted(userId, FilterOperation.ADD_FILTER, eob) : filterImpl.isUserPermitted(userId, FilterOperation.UPDATE_FILTER, stored);
            case DELETE:
                return filterImpl.isUserPermitted(userId, FilterOperation.DELETE_FILTER, stored);
            default:
                return filterImpl.isUserPermitted(userId, FilterOperation.VIEW_FILTER, stored);
        }
    }

    // The module given by name or as an object {"name": ...}.
    private static String getModule(EntityBeanObject filter) {
        Object module = filter.opt("module");
        return module instanceof JSONObject ? ((JSONObject) module).optString("name", null) : filter.optString("module", null);
    }

    // The filters of each module of the portal as that module's implementation scopes them.
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Set<String> modules = new LinkedHashSet<String>();
        Iterator rows = CustomFilterUtil.getInstance().getFilterDO().getRows("CustomFilterDetails");
        while (rows.hasNext()) {
            modules.add((String) ((Row) rows.next()).get("FILTERMODULE"));
        }
        Criteria scope = null;
        for (String module : modules) {
            Criteria moduleScope = getFilterImpl(module).getScopingCriteria(apiRequest.userId);
            scope = scope == null ? moduleScope : scope.or(moduleScope);
        }
        query.setCriteria(andCriteria(query.getCriteria(), scope));
    }
}
