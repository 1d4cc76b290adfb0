package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlParser {

    private static Logger logger = Logger.getLogger(HtmlParser.class.getName());

    private static HtmlParser instance = null;

    private static final Pattern ANCHOR_TAG = Pattern.compile("<a\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HREF_ATTR = Pattern.compile("\\bhref\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);

    public static synchronized HtmlParser getInstance() {
        if (instance == null) {
            instance = new HtmlParser();
        }
        return instance;
    }

    /** The text of the HTML, with line breaks kept for br and block ends. */
    public String getPlainTextFromHtml(String html) {
        if (html == null) {
            return null;
        }
        Document doc = Jsoup.parse(html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n"));
        doc.outputSettings().prettyPrint(false);
        return doc.wholeText().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * Every anchor tag that mentions the marker (in its href or any attribute, the marker's letters
     * in either case) loses its href, so the link cannot be followed from this copy.
     */
    public String disableClickableActionForAnchorTag(String content, String marker) {
        if (content == null || marker == null) {
            return content;
        }
        String lowerMarker = marker.toLowerCase();
        Matcher m = ANCHOR_TAG.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String tag = m.group();
            if (tag.toLowerCase().contains(lowerMarker)) {
                tag = HREF_ATTR.matcher(tag).replaceAll("href=\"javascript:void(0);\" style=\"pointer-events:none;cursor:default;\"");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The src of every img of the HTML, in document order (data URIs left out). */
    public ArrayList<String> getInlineImageUrls(String html) {
        ArrayList<String> urls = new ArrayList<String>();
        if (html == null || html.isEmpty()) {
            return urls;
        }
        for (Element img : Jsoup.parse(html).select("img[src]")) {
            String src = img.attr("src");
            if (!src.isEmpty() && !src.startsWith("data:")) {
                urls.add(src);
            }
        }
        return urls;
    }
}
