// Stand-in for the outside security framework's SecurityUtil: the request path and content-type detection.
package com.adventnet.iam.security;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    // The request URI within the web application, without path parameters such as ;jsessionid.
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri.replaceAll(";[^/]*", "");
    }

    // The content type from the leading bytes of the stream, else from the file name; the stream
    // is left where it was.
    public static String getMimeTypeUsingTika(InputStream in, String fileName) throws IOException {
        InputStream stream = in.markSupported() ? in : new BufferedInputStream(in);
        String type = URLConnection.guessContentTypeFromStream(stream);
        if (type == null && fileName != null) {
            type = URLConnection.guessContentTypeFromName(fileName.toLowerCase());
        }
        return type != null ? type : "application/octet-stream";
    }
}
