// Stand-in for the outside reporting integration's data recorder: logs the modified and deleted entities it is given.
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.persistence.DataObject;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataRecorder {

    private static Logger logger = Logger.getLogger(DataRecorder.class.getName());

    private static DataRecorder recorder = new DataRecorder();

    public static DataRecorder getInstance() {
        return recorder;
    }

    public void recordModifiedEntity(DataObject dataObject, String module, String tableName, String keyColumn) {
        logger.log(Level.INFO, "Recorded modified {0} rows of {1} by {2}: {3}", new Object[]{module, tableName, keyColumn, dataObject});
    }

    public void recordingDeletedEntity(Long[] ids, String module) {
        logger.log(Level.INFO, "Recorded deleted {0} {1}", new Object[]{module, Arrays.toString(ids)});
    }
}
