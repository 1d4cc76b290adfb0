// Stand-in for the outside client framework's model of a table view: the table model it shows.
package com.adventnet.client.components.table.web;

import com.adventnet.model.table.CVTableModel;

public class TableViewModel {

    private CVTableModel tableModel;

    public TableViewModel(CVTableModel tableModel) {
        this.tableModel = tableModel;
    }

    public CVTableModel getTableModel() {
        return tableModel;
    }
}
