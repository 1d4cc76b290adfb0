package com.adventnet.servicedesk.common;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Splitting, joining, replacing and cleaning of texts and HTML.
 */
public class StringUtil {

    private static Logger logger = Logger.getLogger(StringUtil.class.getName());

    private static StringUtil instance = null;

    public static synchronized StringUtil getInstance() {
        if (instance == null) {
            instance = new StringUtil();
        }
        return instance;
    }

    // True for null, blank or the text "null".
    public boolean EqualsNULL(String str) {
        return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
    }

    public static boolean isNumeric(String str) {
        return str != null && str.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public Vector makeVector(String str, String delimiter) {
        Vector vector = new Vector();
        if (str == null) {
            return vector;
        }
        StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
        while (tokenizer.hasMoreTokens()) {
            vector.add(tokenizer.nextToken().trim());
        }
        return vector;
    }

    public String[] makeStringArray(Vector vector) {
        String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            array[i] = vector.get(i) == null ? null : vector.get(i).toString();
        }
        return array;
    }

    // The values joined by commas.
    public String makeString(Vector vector) {
        return makeSeparatedString(vector, ",");
    }

    // A value that is an array (an IN criterion's, as SLADefAction.getCriteriaContents collects them) gives its elements.
    public String makeSeparatedString(Vector vector, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = vector.iterator(); it.hasNext();) {
            Object value = it.next();
            sb.append(value instanceof Object[] ? makeSeparatedString(new Vector(java.util.Arrays.asList((Object[]) value)), separator) : value);
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    // Every occurrence of the old text replaced, literally.
    public String replaceSomeString(String str, String oldStr, String newStr) {
        if (str == null || oldStr == null || oldStr.length() == 0) {
            return str;
        }
        return str.replace(oldStr, newStr == null ? "" : newStr);
    }

    // The placeholder $name of a notification replaced by the value.
    public String replaceNotificationVariable(String text, Object value, String name) {
        if (text == null) {
            return null;
        }
        String replacement = value == null ? "" : value.toString();
        return text.replaceAll("\\$" + Pattern.quote(name) + "(?![A-Za-z0-9_])", Matcher.quoteReplacement(replacement));
    }

    // The separated values with each one kept once, in their first order.
    public String removeDuplicateString(String str, String separator) {
        if (str == null) {
            return null;
        }
        LinkedHashSet values = new LinkedHashSet();
        for (String value : str.split(Pattern.quote(separator))) {
            if (value.trim().length() > 0) {
                values.add(value.trim());
            }
        }
        return makeSeparatedString(new Vector(values), separator);
    }

    // HTML with scripts, event handlers and unsafe tags removed.
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        // Not pretty-printed: the cleaned HTML keeps the text's own line layout. Links relative to
        // this server (inline images under /inlineimages/...) are kept as they are.
        return Jsoup.clean(html, "http://localhost/", Safelist.relaxed().addAttributes(":all", "style", "class").preserveRelativeLinks(true), new Document.OutputSettings().prettyPrint(false));
    }

    // The text of the HTML, cut to the length.
    public String getUnHTMLTrimmedString(String html, int length) {
        if (html == null) {
            return null;
        }
        String text = Jsoup.parse(html).text();
        return text.length() > length ? text.substring(0, length) : text;
    }

    // True when the editor's HTML holds no text and no image.
    public boolean isHtmlAreaEmpty(String html) {
        if (html == null) {
            return true;
        }
        org.jsoup.nodes.Document doc = Jsoup.parse(html);
        return doc.text().trim().length() == 0 && doc.select("img").isEmpty();
    }

    // Microsoft Office's conditional comments removed from pasted HTML.
    public String removeMSHtmlComment(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?s)<!--\\[if.*?<!\\[endif\\]-->", "").replaceAll("(?s)<!--.*?-->", "");
    }

    // The editor's empty markers and carriage returns taken out of a notification text.
    public static String removeJunkInNotification(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\r", "").replace("&#160;", " ").replace("<p>&nbsp;</p>", "").trim();
    }

    // Characters a file name may not hold replaced by "_".
    public String replaceSpecialCharactersInFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.replaceAll("[\\\\/:*?\"<>|#%&{}$!'@+`=]", "_");
    }

    // The text cut to the length, with "..." when it was longer.
    public String getTrimmedString(String str, int length) {
        if (str == null || str.length() <= length) {
            return str;
        }
        return str.substring(0, Math.max(0, length - 3)) + "...";
    }
}
