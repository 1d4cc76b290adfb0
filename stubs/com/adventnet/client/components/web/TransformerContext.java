// Stand-in for the outside client framework's table-view cell context that column transformers read and fill.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface TransformerContext {

    HttpServletRequest getRequest();

    ViewContext getViewContext();

    CVTableModel getDataModel();

    Object getPropertyIndex(String propertyName);

    String getPropertyName();

    Object getPropertyValue();

    Object getAssociatedPropertyValue(String propertyName);

    Object getAssociatedIndexedValue(int index);

    String getDisplayName();

    Row getColumnConfigRow();

    DataObject getColumnConfiguration();

    HashMap getRenderedAttributes();
}
