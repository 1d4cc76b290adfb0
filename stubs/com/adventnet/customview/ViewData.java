// Stand-in for the outside custom-view framework's view data: the table model of a view.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

public class ViewData {

    private CVTableModel model;

    public ViewData(CVTableModel model) {
        this.model = model;
    }

    public CVTableModel getModel() {
        return model;
    }

    public String toString() {
        return "ViewData[" + model + "]";
    }
}
