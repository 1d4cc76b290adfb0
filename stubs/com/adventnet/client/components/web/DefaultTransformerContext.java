// Stand-in for the outside client framework's cell context: the current row of a table model and the column being rendered.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DefaultTransformerContext implements TransformerContext {

    private ViewContext viewContext;
    private CVTableModel dataModel;
    private Map<String, Integer> propertyIndexes;
    private int rowIndex;
    private String propertyName;
    private String displayName;
    private Row columnConfigRow;
    private DataObject columnConfiguration;
    private HashMap renderedAttributes = new HashMap();

    public DefaultTransformerContext(ViewContext viewContext, CVTableModel dataModel, Map<String, Integer> propertyIndexes) {
        this.viewContext = viewContext;
        this.dataModel = dataModel;
        this.propertyIndexes = propertyIndexes;
    }

    // Moves the context to a cell: the row of the model and the column configuration being rendered.
    public void setCell(int rowIndex, String propertyName, Row columnConfigRow, DataObject columnConfiguration) {
        this.rowIndex = rowIndex;
        this.propertyName = propertyName;
        this.columnConfigRow = columnConfigRow;
        this.columnConfiguration = columnConfiguration;
        this.displayName = null;
        this.renderedAttributes = new HashMap();
    }

    public HttpServletRequest getRequest() {
        return viewContext != null ? viewContext.getRequest() : null;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public CVTableModel getDataModel() {
        return dataModel;
    }

    public Object getPropertyIndex(String property) {
        return propertyIndexes.get(property);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return getAssociatedPropertyValue(propertyName);
    }

    public Object getAssociatedPropertyValue(String property) {
        Integer index = propertyIndexes.get(property);
        return index != null ? dataModel.getValueAt(rowIndex, index) : null;
    }

    public Object getAssociatedIndexedValue(int index) {
        return dataModel.getValueAt(rowIndex, index);
    }

    public String getDisplayName() {
        return displayName != null ? displayName : propertyName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }
}
