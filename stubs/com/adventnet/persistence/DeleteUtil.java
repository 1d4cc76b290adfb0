// Stand-in for the outside persistence framework: deletes the rows of a table a criteria selects.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLGenerator;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeleteUtil {

    /** Returns the number of rows deleted; rows referring to them by a cascading foreign key go with them. */
    public int executeDelete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql = new SQLGenerator(params).getDeleteSQL(tableName, criteria, null);
        try {
            return RelationalAPI.getInstance().executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql, e);
        } finally {
            CacheManager.getCacheRepository().tableChanged(tableName);
        }
    }
}
