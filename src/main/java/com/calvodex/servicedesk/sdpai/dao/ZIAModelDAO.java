/*
 * Writes and reads AI_ZIAModel rows through DataAccess. createModel inserts an enabled row stamped
 * with the current time. updateModel rewrites the first row that getModelsDO returns, or creates a
 * row when there is none. getActiveModel reads that same first row into a ZIAModel, and the
 * name-and-action and default-id lookups go through it. getModelsDO's filter and order therefore
 * decide which row both updates and reads see.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trained models of each module (AI_ZIAModel): the newest enabled one answers the module's
 * predictions.
 */
public class ZIAModelDAO {

    private static Logger logger = Logger.getLogger(ZIAModelDAO.class.getName());

    private static ZIAModelDAO instance = null;

    public static synchronized ZIAModelDAO getInstance() {
        if (instance == null) {
            instance = new ZIAModelDAO();
        }
        return instance;
    }

    public void createModel(ModelParameter params) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("AI_ZIAModel");
        row.set("MODULEID", params.getModuleId());
        row.set("MODELID", params.getModelId());
        row.set("ALGORITHM", params.getAlgorithm());
        row.set("ACTIONNAME", params.getActionName());
        row.set("TRAININGID", params.getTrainingId());
        // New rows start enabled, so getModelsDO, which drops rows whose ENABLED is false, picks
        // them up.
        row.set("ENABLED", Boolean.TRUE);
        row.set("LASTUPDATEDBY", params.getUserId());
        // A fresh timestamp sorts the new row ahead of the module's older models.
        row.set("LASTUPDATETIME", System.currentTimeMillis());
        dobj.addRow(row);
        DataAccess.add(dobj);
        logger.log(Level.INFO, "Model {0} recorded for module {1}", new Object[]{params.getModelId(), params.getModuleId()});
    }

    /** The module's current model takes the new model id and training; a module with none gets one. */
    public void updateModel(ModelParameter params) throws Exception {
        // Rows with ENABLED false are left out, so a module whose models are all disabled gets a
        // new row instead of a rewritten one.
        DataObject dobj = getModelsDO(params.getModuleId());
        if (dobj.isEmpty()) {
            createModel(params);
            return;
        }
        // Only the newest enabled row is rewritten; older enabled rows of the module stay as they
        // were.
        Row row = dobj.getFirstRow("AI_ZIAModel");
        // MODULEID and ACTIONNAME are not rewritten, so the row keeps the action it was created
        // with.
        row.set("MODELID", params.getModelId());
        row.set("ALGORITHM", params.getAlgorithm());
        row.set("TRAININGID", params.getTrainingId());
        row.set("ENABLED", Boolean.TRUE);
        row.set("LASTUPDATEDBY", params.getUserId());
        // Refreshing the time keeps this row first for the next read.
        row.set("LASTUPDATETIME", System.currentTimeMillis());
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** The module's enabled models, newest first. */
    public DataObject getModelsDO(Long moduleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_ZIAModel"));
        query.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), Boolean.FALSE, QueryConstants.NOT_EQUAL)));
        query.addSortColumn(new SortColumn(Column.getColumn("AI_ZIAModel", "LASTUPDATETIME"), false));
        return DataAccess.get(query);
    }

    public ZIAModel getActiveModel(Long moduleId) throws Exception {
        // A null moduleId returns null without running a query.
        DataObject dobj = moduleId == null ? null : getModelsDO(moduleId);
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("AI_ZIAModel");
        ZIAModel model = new ZIAModel();
        model.put("model_id", row.get("MODELID"));
        model.put("module_id", moduleId);
        // Missing algorithm or training id become explicit JSON null values.
        model.put("algorithm", row.get("ALGORITHM") == null ? org.json.JSONObject.NULL : row.get("ALGORITHM"));
        model.put("training_id", row.get("TRAININGID") == null ? org.json.JSONObject.NULL : row.get("TRAININGID"));
        return model;
    }

    public ZIAModel getActiveModel(String moduleName, String action) throws Exception {
        AIModule module = AIModuleDAO.getInstance().getModule(moduleName, action);
        // Null when the module row is missing, and also when the module exists but has no enabled
        // model.
        return module == null ? null : getActiveModel(module.getId());
    }

    /** The id of the module's current model, or null before its first training. */
    public String getDefaultModelID(String action, Long moduleId) throws Exception {
        ZIAModel model = getActiveModel(moduleId);
        return model == null ? null : model.getModelId();
    }
}
