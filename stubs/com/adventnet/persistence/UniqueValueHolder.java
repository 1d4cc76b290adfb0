// Stand-in for the outside persistence framework: the placeholder of a key the database generates.
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A new Row holds it for its generated primary key until DataAccess.add writes the row and puts
 * the key in its place.
 */
public class UniqueValueHolder implements Serializable {

    private static AtomicLong counter = new AtomicLong();

    private String tableName;
    private String columnName;
    private long id = counter.incrementAndGet();

    UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String toString() {
        return "UVH@" + tableName + ":" + columnName + ":" + id;
    }
}
