package com.calvodex.servicedesk.setup.action;

import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Links into the desktop management server's own pages.
 */
public class DCMenuLoader {

    private static Logger logger = Logger.getLogger(DCMenuLoader.class.getName());

    /**
     * The server's address (the URL the integration keeps) before the page path given, which keeps its
     * query; a path that is already a full address is left as it is.
     */
    public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
        String path = jumpUrl == null ? "" : jumpUrl.toString();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return new StringBuffer(path);
        }
        StringBuffer url = new StringBuffer(DCAPIChannel.getInstance().getDCBaseURL());
        if (!path.startsWith("/")) {
            url.append('/');
        }
        return url.append(path);
    }
}
