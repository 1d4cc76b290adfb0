// Stand-in for the outside custom-view framework's manager: runs a view's query into a table model.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModelImpl;

public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        return new ViewData(new CVTableModelImpl(request.getSelectQuery()));
    }
}
