// Stand-in for the outside persistence framework: a foreign key of a table, read from H2's catalog.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {

    private String name;
    private String slaveTableName;
    private String masterTableName;
    private List<String> slaveColumns = new ArrayList<String>();
    private List<String> masterColumns = new ArrayList<String>();

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName) {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public void addColumns(String slaveColumn, String masterColumn) {
        slaveColumns.add(slaveColumn);
        masterColumns.add(masterColumn);
    }

    public String getName() {
        return name;
    }

    /** The table holding the key. */
    public String getSlaveTableName() {
        return slaveTableName;
    }

    /** The table the key refers to. */
    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getSlaveColumns() {
        return slaveColumns;
    }

    public List<String> getMasterColumns() {
        return masterColumns;
    }
}
