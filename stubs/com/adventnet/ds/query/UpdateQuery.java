// Stand-in for the outside persistence framework: an UPDATE of columns of the rows a criteria selects.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
