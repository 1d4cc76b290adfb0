/*
 * Shared helpers for number formatting, file deletion and writing, HTTP calls, XML reading and
 * JSON file loading. HTTP requests are described by a map of details: getResponseAsConnection
 * opens and configures the connection and writes any body, getResponseFromConnection reads the
 * answer, and getResponseObject joins the two, disconnects, and turns I/O failures into an empty
 * string. findElement walks a parsed XML document by a path of tag names, and
 * convertXmlNodeToJsonObject copies a node into nested JSON. Every method is stateless apart from
 * the logger and the lazily created shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {

    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());

    private static CommonUtil instance = null;

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    /** The number with two decimals, without grouping: 1234.5 gives "1234.50". */
    public static String getDoubleAsString(double value) {
        // DecimalFormat rounds half-even by default, so 0.125 gives "0.12".
        return new DecimalFormat("0.00").format(value);
    }

    /** As getDoubleAsString, with the decimal places of the CURRENCY_DECIMAL_PLACES setting (default 2). */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) {
        if (value == null) {
            return null;
        }
        int places = 2;
        try {
            String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("CURRENCY_DECIMAL_PLACES", "Currency");
            if (configured != null && !configured.trim().isEmpty()) {
                // A value that is not a number throws, is caught below, and leaves 2 places.
                places = Integer.parseInt(configured.trim());
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Default decimal places used", e);
        }
        StringBuilder pattern = new StringBuilder("0");
        // Zero or a negative setting leaves the pattern "0", so 2.5 gives "2" (half-even); with 3
        // places the pattern is "0.000" and 2.5 gives "2.500".
        if (places > 0) {
            pattern.append('.');
            for (int i = 0; i < places; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }

    /**
     * Deletes the files of the folder whose names are keys of the JSON (all of them with a null
     * JSON), then the folder when it is left empty. False when the folder is missing.
     */
    public static boolean deleteDirectory(String filePath, JSONObject fileNames) {
        File dir = new File(filePath);
        if (!dir.exists()) {
            return false;
        }
        // listFiles gives null when the path is a plain file; then list below is null too, and
        // that file itself is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (fileNames == null || fileNames.has(file.getName())) {
                    if (file.isDirectory()) {
                        // A matched subfolder is removed with all its contents, because the
                        // recursive call passes null; the result of that call is ignored.
                        deleteDirectory(file.getAbsolutePath(), null);
                    } else if (!file.delete()) {
                        logger.log(Level.WARNING, "Cannot delete {0}", file.getAbsolutePath());
                    }
                }
            }
        }
        // The folder is listed again after the deletions; if any unmatched or undeletable entry is
        // left, the folder stays and the result is still true.
        String[] left = dir.list();
        if (left == null || left.length == 0) {
            return dir.delete();
        }
        return true;
    }

    public void deleteFile(String path) {
        File file = new File(path);
        // A failed delete is only logged, and a missing file is not an error.
        if (file.exists() && !file.delete()) {
            logger.log(Level.WARNING, "Cannot delete {0}", path);
        }
    }

    public void writeFile(String path, String data) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Missing parent folders are created first; an existing file is overwritten, and null data
        // writes an empty file.
        Files.write(file.toPath(), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the connection the details describe: "url", "requestType" (GET by default),
     * "authorization", "Content-Type", "headers" (a map) and "content" (the body sent); with
     * connect, the request is sent.
     */
    public HttpURLConnection getResponseAsConnection(HashMap<String, Object> connectionDetails, boolean connect) throws IOException {
        String url = (String) connectionDetails.get("url");
        String method = connectionDetails.get("requestType") == null ? "GET" : connectionDetails.get("requestType").toString().toUpperCase();
        // Parameters kept out of the logged URL (auth tokens): the query of a GET, else the form body
        Object protectedParam = connectionDetails.get("protected_param");
        if (protectedParam != null && "GET".equals(method)) {
            // For example, the URL "/api?a=1" becomes "/api?a=1&" followed by the parameter, and
            // "/api" becomes "/api?" followed by it.
            url += (url.contains("?") ? "&" : "?") + protectedParam;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The connect timeout is 30 seconds and the read timeout 60 seconds.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        if (connectionDetails.get("authorization") != null) {
            connection.setRequestProperty("Authorization", connectionDetails.get("authorization").toString());
        }
        if (connectionDetails.get("Content-Type") != null) {
            connection.setRequestProperty("Content-Type", connectionDetails.get("Content-Type").toString());
        }
        Object headers = connectionDetails.get("headers");
        // The map's headers are set after Authorization and Content-Type, so an entry with the
        // same name replaces those values.
        if (headers instanceof Map) {
            for (Object entry : ((Map) headers).entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        // An explicit "content" wins over the protected parameter as the body; for GET no body is
        // written at all.
        Object content = connectionDetails.get("content") != null ? connectionDetails.get("content") : protectedParam;
        if (content != null && !"GET".equals(method)) {
            connection.setDoOutput(true);
            // Opening the output stream already connects, so when there is a body the connect flag
            // adds nothing.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connect) {
            connection.connect();
        }
        return connection;
    }

    /** The body of the answer (of the error stream when the status is an error). */
    public String getResponseFromConnection(HttpURLConnection connection) throws IOException {
        // Asking for the status sends the request if it has not yet been sent.
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which can be null; that case
        // gives "".
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Sends the request and gives its body; an empty string when the server cannot be reached. */
    public Object getResponseObject(HashMap connectionDetails) {
        HttpURLConnection connection = null;
        try {
            connection = getResponseAsConnection(connectionDetails, true);
            // Error bodies are returned just like successful ones; callers cannot tell them apart
            // by this result.
            return getResponseFromConnection(connection);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot reach " + connectionDetails.get("url"), e);
            // Only IOException is caught; any other exception propagates after the finally block
            // disconnects.
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getResponseObjectFromURL(String url, String method, String postContent) {
        HashMap<String, Object> details = new HashMap<String, Object>();
        details.put("url", url);
        details.put("requestType", method);
        details.put("content", postContent);
        // The form content type is set even for GET, where the content is never sent.
        details.put("Content-Type", "application/x-www-form-urlencoded");
        return (String) getResponseObject(details);
    }

    public Document getXmlDocument(String xmlPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature on, a document that has a DOCTYPE declaration fails to parse with an
        // exception.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new File(xmlPath));
    }

    /**
     * The element a path names: tag names separated by ">", a step may end in "#attr=value" to
     * pick the child whose attribute has that value ("menus>menu#name=create_user").
     */
    public Node findElement(Document document, String findQuery) {
        Node current = document;
        // For each step only the direct children of the current node are searched, and the first
        // match is taken, with no backtracking. For "menus>menu#name=create_user", the first
        // "menus" child is taken, then its first "menu" child whose name attribute is
        // "create_user". If the chosen branch lacks the next step, the result is null even when a
        // later sibling would match.
        for (String step : findQuery.split(">")) {
            String tag = step;
            String attr = null;
            String value = null;
            if (step.contains("#")) {
                tag = step.substring(0, step.indexOf('#'));
                String condition = step.substring(step.indexOf('#') + 1);
                // A step with "#" must also contain "="; otherwise the substring call throws.
                attr = condition.substring(0, condition.indexOf('='));
                value = condition.substring(condition.indexOf('=') + 1);
            }
            Node found = null;
            NodeList children = current.getChildNodes();
            for (int i = 0; i < children.getLength() && found == null; i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag)
                        && (attr == null || value.equals(((Element) child).getAttribute(attr)))) {
                    found = child;
                }
            }
            if (found == null) {
                return null;
            }
            current = found;
        }
        return current;
    }

    /** {tag: {attributes..., child tags...}}; a repeated child tag becomes an array, text content goes under "content". */
    public JSONObject convertXmlNodeToJsonObject(Node node) {
        JSONObject result = new JSONObject();
        // A null node gives an empty object.
        if (node != null) {
            result.put(node.getNodeName(), nodeBody(node));
        }
        return result;
    }

    /**
     * Gives the trimmed text alone when the node has no attributes and no child elements. For
     * example, <a x="1">hi</a> becomes {"x":"1","content":"hi"}, and <m><i>1</i><i>2</i></m>
     * becomes {"i":["1","2"]}. Comments and other node types are skipped.
     */
    private Object nodeBody(Node node) {
        JSONObject body = new JSONObject();
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                body.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        }
        NodeList children = node.getChildNodes();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Object childBody = nodeBody(child);
                Object existing = body.opt(child.getNodeName());
                if (existing == null) {
                    body.put(child.getNodeName(), childBody);
                } else if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(childBody);
                } else {
                    // The second child with the same name turns the single value into an array; an
                    // attribute with that name is merged into the array in the same way.
                    body.put(child.getNodeName(), new JSONArray().put(existing).put(childBody));
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        // Text from all text and CDATA children is joined and then trimmed only at its ends.
        String content = text.toString().trim();
        if (body.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            // A child element named "content" is overwritten by the text when there is text.
            body.put("content", content);
        }
        return body;
    }

    public JSONArray readJSONArrayFile(String path) throws IOException {
        // The whole file is read into memory as UTF-8 and must hold a JSON array; anything else
        // makes the JSONArray constructor throw.
        return new JSONArray(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
