// Stand-in for the outside reporting integration's data modeler: logs each column taken out of a reporting module.
package com.calvodex.zrmeinteg.modeler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataModeler {

    private static Logger logger = Logger.getLogger(DataModeler.class.getName());

    private static DataModeler modeler = new DataModeler();

    public static DataModeler getInstance() {
        return modeler;
    }

    public void removeColumn(String moduleName, String tableName, String columnAlias) {
        logger.log(Level.INFO, "Reporting column {0} of {1} removed from module {2}", new Object[]{columnAlias, tableName, moduleName});
    }
}
