// Stand-in for the outside persistence framework: a query that RelationalAPI turns into SQL.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface Query extends Serializable, Cloneable {

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    Object clone();
}
