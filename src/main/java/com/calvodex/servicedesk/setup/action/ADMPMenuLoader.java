/*
 * Reads the menu file on every call and returns an object with "status" and "menus", where each
 * listed menu gives its name and display name.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The directory-management menus (integration/resources/admp/conf/Admp.xml) a user may run: a
 * menu naming a role is for holders of that role.
 */
public class ADMPMenuLoader {

    private static Logger logger = Logger.getLogger(ADMPMenuLoader.class.getName());

    public JSONObject getAllowedAdmpMenus(HttpServletRequest request) {
        JSONObject result = new JSONObject();
        JSONArray menus = new JSONArray();
        try {
            // The path is resolved from the working directory's parent: with user.dir /opt/sd/bin,
            // the file is /opt/sd/bin/../integration/resources/admp/conf/Admp.xml.
            String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "resources" + File.separator + "admp" + File.separator + "conf" + File.separator + "Admp.xml";
            Document document = CommonUtil.getInstance().getXmlDocument(xmlPath);
            NodeList nodes = document.getElementsByTagName("menu");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element menu = (Element) nodes.item(i);
                String role = menu.getAttribute("role");
                // getAttribute gives an empty string for a missing attribute, so a menu without a
                // role is listed for everyone; isUserContainsRole is called here with the role
                // alone, without a user id.
                if (role.isEmpty() || ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
                    menus.put(new JSONObject().put("name", menu.getAttribute("name")).put("display_name", menu.getAttribute("displayname")));
                }
            }
            result.put("status", "success");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the directory-management menus", e);
            // Menus gathered before the failure stay in the result, so a failure can come with a
            // partial list; the menus key is always present.
            result.put("status", "failure");
        }
        return result.put("menus", menus);
    }
}
