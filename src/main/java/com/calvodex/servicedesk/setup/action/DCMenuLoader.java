package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Links into the desktop management server's own pages.
 */
public class DCMenuLoader {

    private static Logger logger = Logger.getLogger(DCMenuLoader.class.getName());

    /**
     * The server's address (DC_SETTINGS SERVER_URL) before the page path given, which keeps its
     * query; a path that is already a full address is left as it is.
     */
    public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
        String path = jumpUrl == null ? "" : jumpUrl.toString();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return new StringBuffer(path);
        }
        String server = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "DC_SETTINGS");
        if (server == null || server.trim().isEmpty()) {
            throw new Exception("The desktop management server is not configured");
        }
        StringBuffer url = new StringBuffer(server.trim().replaceAll("/+$", ""));
        if (!path.startsWith("/")) {
            url.append('/');
        }
        return url.append(path);
    }
}
