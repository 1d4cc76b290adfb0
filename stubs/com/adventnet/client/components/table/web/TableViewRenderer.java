// Stand-in for the outside client framework's table view: it renders a view's table model through
// the transformers that the view's column configuration names.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The columns of a view are its visible ACColumnConfiguration rows (CONFIGNAME the view's unique
 * id, in COLUMNINDEX order); each names the class (TRANSFORMER) that renders its header and cells:
 * checkIfColumnRendererable decides whether the column shows, renderHeader and renderCell fill the
 * rendered attributes (VALUE, LINK, LINK_ATTR). A column without a transformer shows its value.
 */
public class TableViewRenderer {

    /** The view's table model (a TableViewModel) as an HTML table. */
    public static String renderTable(ViewContext viewContext) throws Exception {
        CVTableModel model = ((TableViewModel) viewContext.getViewModel()).getTableModel();
        Map<String, Integer> indexes = new HashMap<String, Integer>();
        for (int i = model.getColumnCount() - 1; i >= 0; i--) {
            indexes.put(model.getColumnName(i), i);
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
        query.addSelectColumn(Column.getColumn("ACColumnConfiguration", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), viewContext.getUniqueId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ACColumnConfiguration", "VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL)));
        query.addSortColumn(new SortColumn(Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"), true));
        DataObject configuration = DataAccess.get(query);

        DefaultTransformerContext context = new DefaultTransformerContext(viewContext, model, indexes);
        Map<String, Object> transformers = new HashMap<String, Object>();
        List<Row> columns = new ArrayList<Row>();
        List<Object> columnTransformers = new ArrayList<Object>();
        StringBuilder html = new StringBuilder("<table><tr>");
        Iterator rows = configuration.getRows("ACColumnConfiguration");
        while (rows.hasNext()) {
            Row column = (Row) rows.next();
            String className = (String) column.get("TRANSFORMER");
            Object transformer = null;
            if (className != null) {
                transformer = transformers.get(className);
                if (transformer == null) {
                    transformer = Class.forName(className).getDeclaredConstructor().newInstance();
                    invoke(transformer, "initCellRendering", context);
                    transformers.put(className, transformer);
                }
            }
            context.setCell(0, (String) column.get("COLUMNALIAS"), column, configuration);
            if (transformer != null && Boolean.FALSE.equals(invoke(transformer, "checkIfColumnRendererable", context))) {
                continue;
            }
            if (transformer != null) {
                invoke(transformer, "renderHeader", context);
            }
            Object header = context.getRenderedAttributes().get("VALUE");
            html.append("<th>").append(header != null ? header : StringEscapeUtils.escapeHtml(context.getDisplayName())).append("</th>");
            columns.add(column);
            columnTransformers.add(transformer);
        }
        html.append("</tr>");
        for (int row = 0; row < model.getRowCount(); row++) {
            html.append("<tr>");
            for (int c = 0; c < columns.size(); c++) {
                context.setCell(row, (String) columns.get(c).get("COLUMNALIAS"), columns.get(c), configuration);
                if (columnTransformers.get(c) != null) {
                    invoke(columnTransformers.get(c), "renderCell", context);
                }
                html.append("<td>").append(cell(context)).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table>").toString();
    }

    private static String cell(TransformerContext context) {
        HashMap attributes = context.getRenderedAttributes();
        Object value = attributes.containsKey("VALUE") ? attributes.get("VALUE")
                : (context.getPropertyValue() == null ? "" : StringEscapeUtils.escapeHtml(context.getPropertyValue().toString()));
        if (attributes.get("LINK") == null) {
            return String.valueOf(value);
        }
        Object linkAttributes = attributes.get("LINK_ATTR");
        return "<a href=\"" + StringEscapeUtils.escapeHtml(attributes.get("LINK").toString()) + "\"" + (linkAttributes != null ? " " + linkAttributes : "") + ">" + value + "</a>";
    }

    // The transformer's method of that name taking the cell context, however it is declared.
    private static Object invoke(Object transformer, String name, TransformerContext context) throws Exception {
        for (Class type = transformer.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, TransformerContext.class);
                method.setAccessible(true);
                return method.invoke(transformer, context);
            } catch (NoSuchMethodException e) {
                // declared further up
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        return null;
    }
}
