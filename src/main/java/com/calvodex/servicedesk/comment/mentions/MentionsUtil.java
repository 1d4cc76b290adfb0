package com.calvodex.servicedesk.comment.mentions;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Edits the mentions in a comment or note. A mention is written as
 * <span data-mention-type="user|placeholder" data-mention-id="..">@name</span>.
 */
public class MentionsUtil
{
    private static Logger logger = Logger.getLogger(MentionsUtil.class.getName());
    private static MentionsUtil instance = null;

    public static final String TYPE_ATTR = "data-mention-type";
    public static final String ID_ATTR = "data-mention-id";
    public static final String USER_ATTR = "data-mention-userid";

    private MentionsUtil()
    {
    }

    public static synchronized MentionsUtil getInstance()
    {
        if (instance == null) {
            instance = new MentionsUtil();
        }
        return instance;
    }

    private Document parse(String content)
    {
        Document document = Jsoup.parseBodyFragment(content == null ? "" : content);
        document.outputSettings().prettyPrint(false);
        return document;
    }

    private String select(String type, String id)
    {
        return "span[" + TYPE_ATTR + "=\"" + type + "\"][" + ID_ATTR + "=\"" + id.replace("\"", "\\\"") + "\"]";
    }

    // Turns the mentions of a placeholder (type, id) into a mention of the user it stands for.
    public String replaceWithUser(String content, String type, String id, Long userId) throws Exception
    {
        Document document = parse(content);
        String userName = ServiceDeskUtil.getInstance().getUserName(userId);
        for (Element mention : document.select(select(type, id))) {
            mention.attr(TYPE_ATTR, "user");
            mention.attr(ID_ATTR, String.valueOf(userId));
            mention.text("@" + userName);
        }
        return document.body().html();
    }

    // Leaves the rejected mentions (type to ids) as plain text.
    public String removeMentions(String content, Map<String, List<String>> rejectedMap)
    {
        Document document = parse(content);
        for (Map.Entry<String, List<String>> rejected : rejectedMap.entrySet()) {
            for (String id : rejected.getValue()) {
                for (Element mention : document.select(select(rejected.getKey(), id))) {
                    mention.unwrap();
                }
            }
        }
        return document.body().html();
    }

    // Records on the mentions of a placeholder the one user it resolved to.
    public String setUserIdForMention(String content, String type, String id, String userId)
    {
        Document document = parse(content);
        for (Element mention : document.select(select(type, id))) {
            mention.attr(USER_ATTR, userId);
        }
        return document.body().html();
    }
}
