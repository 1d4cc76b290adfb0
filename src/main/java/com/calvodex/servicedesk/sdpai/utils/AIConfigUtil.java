/*
 * Gives first training to the modules flagged IS_DEFAULT_TRAINING that have no active model yet.
 * For each flagged AI_Module row it checks ZIAModelDAO, builds a TrainingParameter and hands it to
 * ZiaOperationHandler.trainData. A training failure is logged per module and the loop goes on.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AIConfigUtil {

    private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

    /**
     * The modules trained on the shipped datasets (IS_DEFAULT_TRAINING) that have no model yet get
     * their first training.
     */
    public static void addDefaultAITraining() throws Exception {
        Iterator it = DataAccess.get("AI_Module", new Criteria(Column.getColumn("AI_Module", "IS_DEFAULT_TRAINING"), Boolean.TRUE, QueryConstants.EQUAL)).getRows("AI_Module");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long moduleId = (Long) row.get("MODULEID");
            // Only enabled models count, so a flagged module whose models are all disabled is
            // trained again.
            if (ZIAModelDAO.getInstance().getActiveModel(moduleId) != null) {
                continue;
            }
            // The try covers the training alone: an exception from the active-model check above
            // ends the whole loop instead of skipping one module.
            try {
                // Each training is a create, marked initial, run as the system user, with the
                // module read again by id.
                TrainingParameter trParams = new TrainingParameter().setAimodule(AIModuleDAO.getInstance().getModule(moduleId)).setActionName((String) row.get("ACTIONNAME"))
                        .setOperation("create").setInitialTraining(true).setUserID(ServiceDeskUtil.getInstance().getSystemUser());
                // The returned model id is only logged here.
                String modelId = ZiaOperationHandler.getInstance().trainData(trParams);
                logger.log(Level.INFO, "Default training of {0}: model {1}", new Object[]{row.get("ACTIONNAME"), modelId});
            } catch (Exception e) {
                logger.log(Level.WARNING, "Default training of " + row.get("ACTIONNAME") + " failed", e);
            }
        }
    }
}
