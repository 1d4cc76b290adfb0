/*
 * Reads AI_Module rows through DataAccess and turns them into AIModule beans. Both lookups, by id
 * and by module name and action, share toBean to do the mapping. The two enabled checks build on
 * the name-and-action lookup. One lazily created instance is handed out by a synchronized getter,
 * and the class only reads, never writes.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.AIModule;

import java.util.logging.Logger;

/**
 * The Zia modules (AI_Module): one action (approvalprediction, reopenprediction,
 * categoryprediction, templateprediction) of one module (general, request), switched on or off.
 */
public class AIModuleDAO {

    private static Logger logger = Logger.getLogger(AIModuleDAO.class.getName());

    /**
     * Created on the first getInstance call; the synchronized static getter makes concurrent first
     * calls share one object.
     */
    private static AIModuleDAO instance = null;

    public static synchronized AIModuleDAO getInstance() {
        if (instance == null) {
            instance = new AIModuleDAO();
        }
        return instance;
    }

    /**
     * Maps AI_Module columns to the bean's JSON keys; every key is always put, so readers never
     * find one absent.
     */
    private AIModule toBean(Row row) {
        AIModule module = new AIModule();
        module.put("id", row.get("MODULEID"));
        module.put("name", row.get("MODULENAME"));
        module.put("action", row.get("ACTIONNAME"));
        // A null display name becomes an explicit JSON null value rather than a Java null.
        module.put("display_name", row.get("DISPLAYNAME") == null ? org.json.JSONObject.NULL : row.get("DISPLAYNAME"));
        // Boolean.TRUE.equals maps both a null column and FALSE to false.
        module.put("action_enabled", Boolean.TRUE.equals(row.get("ACTION_ENABLED")));
        module.put("training_enabled", Boolean.TRUE.equals(row.get("TRAINING_ENABLED")));
        module.put("portal_id", row.get("HELPDESKID") == null ? org.json.JSONObject.NULL : row.get("HELPDESKID"));
        return module;
    }

    public AIModule getModule(Long moduleId) throws Exception {
        DataObject dobj = DataAccess.get("AI_Module", new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, QueryConstants.EQUAL));
        // An empty result gives null; if several rows match, only the first is turned into a bean.
        return dobj.isEmpty() ? null : toBean(dobj.getFirstRow("AI_Module"));
    }

    public AIModule getModule(String moduleName, String action) throws Exception {
        DataObject dobj = DataAccess.get("AI_Module", new Criteria(Column.getColumn("AI_Module", "MODULENAME"), moduleName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL, false)));
        return dobj.isEmpty() ? null : toBean(dobj.getFirstRow("AI_Module"));
    }

    /** The module when its action is on (enabled true) or off (false) as asked; otherwise null. */
    public AIModule getActionEnabledModule(String moduleName, String action, boolean enabled) throws Exception {
        AIModule module = getModule(moduleName, action);
        // Null covers both a missing module and a state that differs from the one asked: asking
        // for enabled=false on a module whose action is on returns null.
        return module != null && module.getActionEnabled() == enabled ? module : null;
    }

    public boolean isZiaActionEnabled(String moduleName, String action) throws Exception {
        AIModule module = getModule(moduleName, action);
        // A missing module counts as disabled.
        return module != null && module.getActionEnabled();
    }
}
