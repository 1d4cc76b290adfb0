// Stand-in for the outside SQL builder's data manager: reads an entity's table (field names in upper case as columns) through the persistence layer.
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DOManager {

    public DataObject getDataObject(QueryGenerator query) throws Exception {
        String table = query.getEntity();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        Criteria criteria = null;
        for (Compare compare : query.getCriteria()) {
            Criteria c = new Criteria(Column.getColumn(table, compare.getField().toUpperCase()), compare.getValue(), compare.getComparator());
            criteria = criteria == null ? c : criteria.and(c);
        }
        sq.setCriteria(criteria);
        return DataAccess.get(sq);
    }
}
