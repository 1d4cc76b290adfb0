/*
 * Each encode method walks the text and replaces the characters that matter in its context,
 * passing null through as null; the Object overloads call toString first. decodeHTML reverses
 * encodeHTML's output along with a few other entity forms. The class is shared through one lazily
 * created instance that holds no state.
 */
package com.calvodex.servicedesk.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encodes user text for the context it is written into: HTML body, HTML attribute, XML, URL.
 */
public class XSSEncoder {

    private static Logger logger = Logger.getLogger(XSSEncoder.class.getName());

    private static XSSEncoder instance = null;

    public static synchronized XSSEncoder getInstance() {
        if (instance == null) {
            instance = new XSSEncoder();
        }
        return instance;
    }

    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        // Sized with some room beyond the input, since each escaped character grows to between
        // four and six characters.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                // A numeric reference is used for the apostrophe, as &apos; is not an HTML 4
                // entity.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String encodeHTML(Object value) {
        return value == null ? null : encodeHTML(value.toString());
    }

    public String decodeHTML(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<"; replacing it first
        // would decode such text twice.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&#x27;", "'").replace("&#x2F;", "/").replace("&#47;", "/").replace("&amp;", "&");
    }

    public String encodeHTMLAttribute(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Everything outside letters, digits, space, comma, period, hyphen and underscore
            // becomes a decimal reference: "<" gives "&#60;" and "=" gives "&#61;".
            if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append("&#").append((int) c).append(';');
            }
        }
        return sb.toString();
    }

    public String encodeXML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                // XML predefines &apos;, unlike the HTML encoder above.
                case '\'': sb.append("&apos;"); break;
                default:
                    // characters XML 1.0 does not allow are dropped
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public String encodeXML(Object value) {
        return value == null ? null : encodeXML(value.toString());
    }

    public String encodeURL(String text) {
        if (text == null) {
            return null;
        }
        try {
            // This is form encoding: a space gives "+" and "&" gives "%26", so "a b&c" gives
            // "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so the raw text is only returned here in a
            // case that does not arise.
            logger.log(Level.SEVERE, "UTF-8 not supported", e);
            return text;
        }
    }
}
