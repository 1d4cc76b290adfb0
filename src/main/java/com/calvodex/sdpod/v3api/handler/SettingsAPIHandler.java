/*
 * Reads every record of the settings entity in one list query and puts them, as JSON objects, into
 * the response as its data. getSettings builds the entity's base query with its joined tables,
 * selects every column of those tables, adds the sort, and converts the rows through the inherited
 * list conversion, which also runs the entity's transformer. A success or a failure message is
 * added to the response in either case.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of a settings entity: each of its records is one setting, read all together.
 */
public class SettingsAPIHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(SettingsAPIHandler.class.getName());

    public SettingsAPIHandler(Entity entity) {
        super(entity);
    }

    /** Puts every setting into the response as its data. */
    public void getSettings(EntityOrRelationshipResponse er) {
        EntityMessages em = new EntityMessages();
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            ListInfo listInfo = new ListInfo();
            // Outside an API call there is no request in the context, so a GET request of the
            // logged-in user on this entity is built for the conversion.
            if (apiRequest == null) {
                apiRequest = APIRequest.getInstance(new com.calvodex.sdpod.v3api.InputData(entity, listInfo), null, true, com.calvodex.sdpod.v3api.EntityOperation.GET, false, APIContext.getLoggedInUserId());
            }
            SelectQuery query = getSelectQueryWithoutSelectColumns();
            addSelectColumnsToSelectQuery(query, listInfo);
            // The ListInfo is new and gives no sort_field, so the entity's default_sort_field
            // decides the order when it has one.
            handleSortField(listInfo, query);
            JSONArray rows = converToJSONArray(apiRequest, query, listInfo);
            List<JSONObject> settings = new ArrayList<JSONObject>();
            for (int i = 0; i < rows.length(); i++) {
                settings.add(rows.getJSONObject(i));
            }
            er.setData(settings.toArray(new JSONObject[0]));
            em.addSuccessMessage();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot read the settings of " + entity.getName(), e);
            em.addFailure(e);
        }
        er.addMessages(em);
    }
}
