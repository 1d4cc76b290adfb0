// Stand-in for the outside client framework's LookUpUtil: hands out the persistence service.
package com.adventnet.client.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class LookUpUtil {

    private static Persistence persistence = new Persistence();

    public static Persistence getPersistence() {
        return persistence;
    }

    // The persistence service; reads go to DataAccess.
    public static class Persistence {

        public DataObject get(SelectQuery query) throws Exception {
            return DataAccess.get(query);
        }
    }
}
