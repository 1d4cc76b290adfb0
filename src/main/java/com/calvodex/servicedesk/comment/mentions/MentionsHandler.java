package com.calvodex.servicedesk.comment.mentions;

import java.util.List;
import java.util.Map;

/**
 * What an entity that takes @mentions in its comments provides: the users and placeholders that
 * may be mentioned, the resolving of placeholders, and the mentioned users who may not be told.
 */
public interface MentionsHandler
{
    public List loadUsersList(Map parameterMap) throws Exception;

    public List loadPlaceholders(Map parameterMap) throws Exception;

    public String parsePlaceholders(String entity, Long entityId, String comment, List<Long> mentions, List placeholder) throws Exception;

    public List<String> getRejectedUsersList(String entity, Long entityId, Long parentId, List<Long> mentions) throws Exception;
}
