package com.adventnet.servicedesk.common.listview;

import com.adventnet.client.components.web.TransformerContext;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * The list views' cell renderer: a cell shows its value, HTML-encoded; the list views' own
 * transformers refine the cells they know.
 */
public class SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(SDDefaultTransformer.class.getName());

    // The directory of the theme's images.
    protected String themeDir = "/themes/sd";

    public void setThemeDir(TransformerContext tableContext) throws Exception {
        themeDir = "/themes/sd";
    }

    public void initCellRendering(TransformerContext context) throws Exception {
        setThemeDir(context);
    }

    // The header shows the column's display name.
    public void renderHeader(TransformerContext tableContext) {
        HashMap attributes = tableContext.getRenderedAttributes();
        if (attributes != null && !attributes.containsKey("VALUE")) {
            attributes.put("VALUE", tableContext.getDisplayName());
        }
    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        if (!checkIfColumnRendererable(tableContext)) {
            return;
        }
        HashMap attributes = tableContext.getRenderedAttributes();
        Object value = tableContext.getPropertyValue();
        if (attributes != null && !attributes.containsKey("VALUE")) {
            attributes.put("VALUE", value == null ? "-" : XSSEncoder.getInstance().encodeHTML(value.toString()));
        }
    }

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }

    // The id behind the cell's value: the row's column of the property's name with "ID" added
    // (OWNER gives OWNERID), else the value itself.
    protected Object getAttributeIDValue(TransformerContext tableContext, String propertyName) throws Exception {
        String name = propertyName != null ? propertyName : tableContext.getPropertyName();
        Object id = null;
        try {
            id = tableContext.getAssociatedPropertyValue(name.endsWith("ID") ? name : name + "ID");
        } catch (Exception e) {
            logger.log(Level.FINE, "No id column for {0}", name);
        }
        return id != null ? id : tableContext.getPropertyValue();
    }

    // The characters a cell shows at the screen width the page sends (10 pixels each).
    protected int getTrimLengthForScreenWidth(TransformerContext tableContext) {
        HttpServletRequest request = tableContext.getRequest();
        String width = request == null ? null : request.getParameter("screenWidth");
        if (width != null && width.matches("\\d+")) {
            return Math.max(20, Integer.parseInt(width) / 10);
        }
        return 50;
    }
}
