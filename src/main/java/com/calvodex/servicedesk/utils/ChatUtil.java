/*
 * Keeps service desk chats in the database and in this object's memory. createChat inserts a Chat
 * row. addMessage stores each message as Chat_Info, ChatJson and ChatMessages rows sharing one
 * CHAT_INFOID, then moves the chat's LAST_MESG_TIME forward. Public methods check CHAT_SETTINGS
 * flags through setting, start requester or bot chats, change STATUS through operations, and list
 * chats through getChats, newest first. Relayed-service data, group members and unread counts live
 * only in the single instance's maps and are filled by these methods. The drop and finish methods
 * close chats that stayed too long in one state or whose request row no longer exists.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chats between requesters, technicians and the bot. A chat is a Chat row (its kind in
 * CHAT_ENTITY by number, its state in STATUS); each message is a Chat_Info row with the message JSON in
 * ChatJson and its text in ChatMessages. Settings come from the CHAT_SETTINGS global configuration.
 */
public class ChatUtil {

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    /**
     * Built lazily by getInstance, so every caller shares the three maps held by this one object.
     */
    private static ChatUtil instance = null;

    public static final String REQUESTER_CHAT = "requester_chat";
    public static final String ZIA_CHAT = "zia_chat";
    public static final String SUPPORT_GROUP_CHAT = "support_group_chat";
    public static final String COLLABORATORS_CHAT = "collaborators_chat";
    public static final String FLUID_GROUP_CHAT = "fluid_group_chat";

    /**
     * A kind's position plus one is the number stored in CHAT_ENTITY, so reordering this array
     * would change what existing rows mean. For example, SUPPORT_GROUP_CHAT is stored as 3 and
     * FLUID_GROUP_CHAT as 5.
     */
    private static final String[] CHAT_ENTITIES = {REQUESTER_CHAT, ZIA_CHAT, SUPPORT_GROUP_CHAT, COLLABORATORS_CHAT, FLUID_GROUP_CHAT};

    // Unread message counts per user and chat.
    private final Map<String, Integer> notificationCounts = new ConcurrentHashMap<String, Integer>();

    // Chats relayed to an outside messaging service: chat id to its service.
    private final Map<Long, HashMap> serviceChats = new ConcurrentHashMap<Long, HashMap>();

    // Group chat members: chat id to user ids.
    private final Map<Long, ArrayList<Long>> chatMembers = new ConcurrentHashMap<Long, ArrayList<Long>>();

    /**
     * The method lock makes the null check and the assignment one step, so two threads cannot
     * build two instances with separate maps.
     */
    public static synchronized ChatUtil getInstance() {
        if (instance == null) {
            instance = new ChatUtil();
        }
        return instance;
    }

    /**
     * A missing value or any read failure yields the default. Otherwise the trimmed text goes
     * through parseBoolean, so " TRUE " is true and any other text, such as "yes", is false.
     */
    private boolean setting(String name, boolean defaultValue) {
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "CHAT_SETTINGS");
            return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
        } catch (Exception e) {
            logger.log(Level.FINE, "Cannot read chat setting " + name, e);
            return defaultValue;
        }
    }

    public boolean getIsSDPChatEnabled() {
        return setting("ENABLE_CHAT", true);
    }

    public boolean getIsNewReqChatEnabled() {
        // ENABLE_CHAT is the master switch. When it is false this is false even if
        // ENABLE_NEW_REQUEST_CHAT is true, and the same holds for the external, technician and
        // collaborators flags.
        return getIsSDPChatEnabled() && setting("ENABLE_NEW_REQUEST_CHAT", true);
    }

    public boolean getIsExtChatEnabled() {
        return getIsSDPChatEnabled() && setting("ENABLE_EXTERNAL_CHAT", false);
    }

    public boolean getIsAutoReqCreateEnabled() {
        // Unlike most flags here, AUTO_CREATE_REQUEST and SUPPORT_GROUP_MANDATORY are read without
        // the ENABLE_CHAT master switch.
        return setting("AUTO_CREATE_REQUEST", false);
    }

    public boolean isSupportGroupMandate() {
        return setting("SUPPORT_GROUP_MANDATORY", false);
    }

    public boolean isTechnicianChatEnabled() {
        return getIsSDPChatEnabled() && setting("ENABLE_TECHNICIAN_CHAT", true);
    }

    public boolean isCollaboratorsChatEnabled() {
        return getIsSDPChatEnabled() && setting("ENABLE_COLLABORATORS_CHAT", true);
    }

    public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
        // isTechnician takes no user argument, so userId only has to be non-null here.
        return getIsNewReqChatEnabled() && userId != null && ServiceDeskUtil.getInstance().isTechnician();
    }

    public boolean isChatEnabled(Long userId, String userType) throws Exception {
        if (!getIsSDPChatEnabled() || userId == null) {
            return false;
        }
        // "Requester" is matched in any case and uses the new-request flag. Any other type, null
        // included, uses the technician flag.
        return "Requester".equalsIgnoreCase(userType) ? getIsNewReqChatEnabled() : isTechnicianChatEnabled();
    }

    public String getChatWelcomeMessage() {
        try {
            String message = GlobalConfigUtil.getInstance().getGlobalConfigValue("WELCOME_MESSAGE", "CHAT_SETTINGS");
            // A blank value counts as unset, just like a missing value or a failed read, and all
            // three fall back to the fixed text below.
            if (message != null && !message.trim().isEmpty()) {
                return message;
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "No welcome message configured", e);
        }
        return "A technician will be with you shortly.";
    }

    /** The STATUS value a chat in that state carries. */
    public String getChatStatusID(String status) {
        // Lowercasing makes "Closed" into "closed", which matches the lowercase status literals
        // this class writes. Null stays null.
        return status == null ? null : status.toLowerCase();
    }

    public int getZiaChatEntity() {
        return entityIndex(ZIA_CHAT);
    }

    private String entityCode(String entity) {
        // The code is kept as text, for example "2" for ZIA_CHAT, and every query compares
        // CHAT_ENTITY with this same string form.
        return String.valueOf(entityIndex(entity));
    }

    /**
     * Linear scan that returns the 1-based position. A name not in CHAT_ENTITIES gives 0, a number
     * no listed kind uses.
     */
    private int entityIndex(String entity) {
        for (int i = 0; i < CHAT_ENTITIES.length; i++) {
            if (CHAT_ENTITIES[i].equals(entity)) {
                return i + 1;
            }
        }
        return 0;
    }

    private Row getChatRow(Long chatId) throws Exception {
        if (chatId == null) {
            return null;
        }
        // Looks the chat up by its ID column and gives back its first row, or null when nothing
        // matches.
        DataObject dobj = DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : dobj.getFirstRow("Chat");
    }

    public boolean isChatExists(Long chatId) throws Exception {
        return getChatRow(chatId) != null;
    }

    /** 1 for a chat a requester opened, 2 for a bot chat; 0 when the chat is unknown. */
    public int getReqChatTypeForChatId(Long chatId) throws Exception {
        Row row = getChatRow(chatId);
        // The value goes through String.valueOf, so it parses whether the column comes back as a
        // number or as text.
        return row == null ? 0 : Integer.parseInt(String.valueOf(row.get("CHAT_ENTITY")));
    }

    private JSONObject createChat(String entity, Long senderId, Long serviceId, JSONObject firstMessage) throws Exception {
        long now = System.currentTimeMillis();
        DataObject dobj = DataAccess.constructDataObject();
        Row chatRow = new Row("Chat");
        chatRow.set("CHAT_ENTITY", entityCode(entity));
        // Bot chats start as ongoing. Every other kind starts as unpicked, the state that the
        // pickup operation moves to ongoing and dropUnpickedChats closes after its timeout.
        chatRow.set("STATUS", ZIA_CHAT.equals(entity) ? "ongoing" : "unpicked");
        chatRow.set("SENDERID", senderId);
        chatRow.set("SERVICEID", serviceId);
        chatRow.set("LAST_MESG_TIME", now);
        dobj.addRow(chatRow);
        // add returns the stored object carrying the generated ID. The first message is written
        // only after this, so its CHATID points at an existing chat.
        dobj = DataAccess.add(dobj);
        Long chatId = (Long) dobj.getFirstValue("Chat", "ID");
        if (firstMessage != null) {
            addMessage(chatId, firstMessage);
        }
        // status is read back from the stored object. created_time equals the first LAST_MESG_TIME
        // until addMessage overwrites it with the message's own time.
        return new JSONObject().put("id", chatId).put("chat_entity", entity).put("status", dobj.getFirstValue("Chat", "STATUS")).put("created_time", now);
    }

    private Long addMessage(Long chatId, JSONObject message) throws Exception {
        long now = System.currentTimeMillis();
        DataObject dobj = DataAccess.constructDataObject();
        Row infoRow = new Row("Chat_Info");
        infoRow.set("CHATID", chatId);
        infoRow.set("TIME", now);
        dobj.addRow(infoRow);
        Row jsonRow = new Row("ChatJson");
        // The ChatJson and ChatMessages rows take CHAT_INFOID from the info row before anything is
        // saved, and all three rows go in through the single add call below.
        jsonRow.set("CHAT_INFOID", infoRow.get("CHAT_INFOID"));
        jsonRow.set("JSON", message.toString());
        dobj.addRow(jsonRow);
        Row messageRow = new Row("ChatMessages");
        messageRow.set("CHAT_INFOID", infoRow.get("CHAT_INFOID"));
        // The text column takes "message", else "content", else an empty string; for example
        // {"content":"hi"} stores "hi". The full JSON is kept unchanged in ChatJson.
        messageRow.set("MESSAGE", message.optString("message", message.optString("content", "")));
        dobj.addRow(messageRow);
        dobj = DataAccess.add(dobj);
        // Bumping LAST_MESG_TIME drives both the newest-first listing and the stale-chat timeouts.
        // If the chat row is gone, the message rows stay and nothing is updated.
        DataObject chatDO = DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
        if (!chatDO.isEmpty()) {
            chatDO.set("Chat", "LAST_MESG_TIME", now);
            DataAccess.update(chatDO);
        }
        return (Long) dobj.getFirstValue("Chat_Info", "CHAT_INFOID");
    }

    /**
     * A chat id with no row is ignored without an error. The status text is written exactly as
     * given.
     */
    private void setChatStatus(Long chatId, String status) throws Exception {
        DataObject chatDO = DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
        if (!chatDO.isEmpty()) {
            chatDO.set("Chat", "STATUS", status);
            DataAccess.update(chatDO);
        }
    }

    /** A bot chat for the user, opened with the input message. */
    public JSONObject startNewChat(JSONObject inputData, Object group, Long userId, Object request, Object sessionId, Object serviceName) throws Exception {
        // The chat's sender is userId, it has no SERVICEID, and inputData becomes its first
        // message.
        return createChat(ZIA_CHAT, userId, null, inputData);
    }

    public JSONObject startRequesterChat(Long userId, JSONObject inputData, String sessionId, Object request) throws Exception {
        return startRequesterChat(userId, inputData, sessionId, request, null);
    }

    /**
     * A requester's chat with the service desk. The answer carries "result" (success or error),
     * "operationMesg" (a message key on refusal) and "output_obj" with the chat.
     */
    public JSONObject startRequesterChat(Long userId, JSONObject inputData, Object sessionId, Object request, String serviceName) throws Exception {
        JSONObject result = new JSONObject();
        // Refusals are checked in order, the disabled flag before the group mandate, and an error
        // answer creates no rows.
        if (!getIsNewReqChatEnabled()) {
            return result.put("result", "error").put("operationMesg", "api.new.request.chat.disabled.message");
        }
        if (isSupportGroupMandate() && (inputData == null || !inputData.has("group"))) {
            return result.put("result", "error").put("operationMesg", "api.chat.support.group.mandate");
        }
        // Null input becomes an empty message, so the chat is still created and its ChatMessages
        // text is empty.
        JSONObject message = inputData == null ? new JSONObject() : inputData;
        JSONObject chat = createChat(REQUESTER_CHAT, userId, null, message);
        Long chatId = chat.getLong("id");
        // A "request" id links the new chat to that request through a ChatRequestMap row.
        if (message.has("request")) {
            DataObject mapDO = DataAccess.constructDataObject();
            Row mapRow = new Row("ChatRequestMap");
            mapRow.set("CHATID", chatId);
            mapRow.set("REQUESTID", message.getLong("request"));
            mapDO.addRow(mapRow);
            DataAccess.add(mapDO);
        }
        // Relayed chats are recorded only in memory, keyed by the new chat id with the service
        // name and user. closeChat removes the entry.
        if (serviceName != null) {
            HashMap serviceMap = new HashMap();
            serviceMap.put("serviceName", serviceName);
            serviceMap.put("userId", userId);
            serviceChats.put(chatId, serviceMap);
        }
        return result.put("result", "success").put("operationMesg", "api.chat.started").put("output_obj", new JSONObject().put("chat", chat));
    }

    public HashMap getServiceChatMap(Long chatId) {
        return chatId == null ? null : serviceChats.get(chatId);
    }

    /** new_message adds a message; transfer hands the chat on (status transferred); close ends it. */
    public JSONObject performChatOperation(String operation, JSONObject inputJSON, Long userId, Long chatId, Object extra) throws Exception {
        JSONObject result = new JSONObject().put("chat_id", chatId);
        if (!isChatExists(chatId)) {
            return result.put("result", "error").put("operationMesg", "api.chat.not.found");
        }
        if ("new_message".equals(operation)) {
            // The input is copied through its string form, so adding "user" leaves the caller's
            // object unchanged. The sender id replaces any "user" key the input already had.
            JSONObject message = inputJSON == null ? new JSONObject() : new JSONObject(inputJSON.toString());
            message.put("user", new JSONObject().put("id", userId));
            result.put("chat_infoid", addMessage(chatId, message));
            // Only chats given a member list by updateUsersForGroupChat raise unread counts. Each
            // member other than the sender gets one more.
            ArrayList<Long> members = chatMembers.get(chatId);
            if (members != null) {
                for (Long member : members) {
                    if (!member.equals(userId)) {
                        updateChatNotifCount(userId, member, chatId);
                    }
                }
            }
        } else if ("transfer".equals(operation)) {
            setChatStatus(chatId, "transferred");
        } else if ("close".equals(operation)) {
            setChatStatus(chatId, "closed");
        } else if ("pickup".equals(operation)) {
            setChatStatus(chatId, "ongoing");
        }
        // An operation not matched above changes nothing and still reports success.
        return result.put("result", "success");
    }

    public void closeChat(Long chatId, Long userId, Object reason) throws Exception {
        // Unread counts and member lists for the chat are left as they are; only the status and
        // the relay entry change.
        setChatStatus(chatId, "closed");
        serviceChats.remove(chatId);
        logger.log(Level.FINE, "Chat {0} closed by {1}", new Object[]{chatId, userId});
    }

    private JSONArray getChats(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
        query.addSelectColumn(Column.getColumn("Chat", "*"));
        query.setCriteria(criteria);
        // false sorts descending, so the newest activity comes first, and getEntityChatJSON relies
        // on that when it takes index 0.
        query.addSortColumn(new SortColumn(Column.getColumn("Chat", "LAST_MESG_TIME"), false));
        JSONArray chats = new JSONArray();
        Iterator it = DataAccess.get(query).getRows("Chat");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject chat = new JSONObject().put("chat_id", row.get("ID")).put("chat_entity", row.get("CHAT_ENTITY")).put("status", row.get("STATUS"))
                    .put("last_message_time", row.get("LAST_MESG_TIME"));
            // Each listed chat costs one more query. The loop keeps the largest CHAT_INFOID, or
            // null when the chat has no messages; ids 41, 57 and 49 give 57.
            DataObject infoDO = DataAccess.get("Chat_Info", new Criteria(Column.getColumn("Chat_Info", "CHATID"), row.get("ID"), QueryConstants.EQUAL));
            Long lastInfo = null;
            Iterator infos = infoDO.getRows("Chat_Info");
            while (infos.hasNext()) {
                Long infoId = (Long) ((Row) infos.next()).get("CHAT_INFOID");
                lastInfo = lastInfo == null || infoId > lastInfo ? infoId : lastInfo;
            }
            chat.put("chat_infoid", lastInfo);
            chats.put(chat);
        }
        return chats;
    }

    public JSONArray getUserActiveZiaChats(Long userId) throws Exception {
        // Lists the sender's bot chats that are not closed, matched on the text code "2".
        return getChats(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entityCode(ZIA_CHAT), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Chat", "STATUS"), "closed", QueryConstants.NOT_EQUAL)));
    }

    public JSONArray getUserActiveChats(Long userId, Object entity) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Chat", "SENDERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "STATUS"), "closed", QueryConstants.NOT_EQUAL));
        if (entity != null) {
            // entity is compared by its string form with the stored number, so a kind name such as
            // "requester_chat" would match nothing.
            criteria = criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entity.toString(), QueryConstants.EQUAL));
        }
        return getChats(criteria);
    }

    /** The open chat of an entity (a request's collaborators chat, a group's chat), or an empty object. */
    public JSONObject getEntityChatJSON(Long entityId, String chatEntity) throws Exception {
        JSONArray chats = getChats(new Criteria(Column.getColumn("Chat", "SERVICEID"), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entityCode(chatEntity), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Chat", "STATUS"), "closed", QueryConstants.NOT_EQUAL)));
        // When an entity has several open chats, the one with the latest message is returned.
        if (chats.length() > 0) {
            return chats.getJSONObject(0);
        }
        // Only collaborators chats are created on demand, with the current user as sender and the
        // entity as SERVICEID. The recursive call then reads the new chat back. Other kinds give
        // an empty object.
        if (COLLABORATORS_CHAT.equals(chatEntity) && isCollaboratorsChatEnabled()) {
            createChat(COLLABORATORS_CHAT, ServiceDeskUtil.getInstance().getUserId(), entityId, null);
            return getEntityChatJSON(entityId, chatEntity);
        }
        return new JSONObject();
    }

    public void endCollaboratorsChat(Long workOrderId) throws Exception {
        closeEntityChats(workOrderId, COLLABORATORS_CHAT);
    }

    private void closeEntityChats(Long entityId, String chatEntity) throws Exception {
        // There is no status filter, so chats that are already closed go through closeChat again.
        JSONArray chats = getChats(new Criteria(Column.getColumn("Chat", "SERVICEID"), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entityCode(chatEntity), QueryConstants.EQUAL)));
        for (int i = 0; i < chats.length(); i++) {
            closeChat(chats.getJSONObject(i).getLong("chat_id"), null, null);
        }
    }

    public void deleteChatEntity(Long entityId, String chatEntity, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Chat", "SERVICEID"), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entityCode(chatEntity), QueryConstants.EQUAL));
        // Member lists are dropped before the rows are deleted, because their ids cannot be looked
        // up afterwards.
        Iterator it = DataAccess.get("Chat", criteria).getRows("Chat");
        while (it.hasNext()) {
            chatMembers.remove(((Row) it.next()).get("ID"));
        }
        DataAccess.delete(criteria);
        logger.log(Level.INFO, "{0} chats of {1} deleted by {2}", new Object[]{chatEntity, entityId, userId});
    }

    /** The group's chat members follow the group: users added join, users removed leave. */
    public void updateUsersForGroupChat(Long groupId, Long userId, Hashtable oldUsers, Hashtable newUsers) throws Exception {
        JSONObject chat = getEntityChatJSON(groupId, SUPPORT_GROUP_CHAT);
        // Only an open support group chat is updated. getEntityChatJSON never creates one, so a
        // group without such a chat records nothing.
        if (!chat.has("chat_id")) {
            return;
        }
        // The member list is rebuilt from the keys of newUsers alone, each parsed through
        // toString. A null newUsers leaves an empty list.
        ArrayList<Long> members = new ArrayList<Long>();
        if (newUsers != null) {
            for (Object key : newUsers.keySet()) {
                members.add(Long.valueOf(key.toString()));
            }
        }
        chatMembers.put(chat.getLong("chat_id"), members);
    }

    public void delUserFromSupportGroupChats(Long userToRemove, Long userId, ArrayList userGroupList) throws Exception {
        if (userGroupList == null) {
            return;
        }
        for (Object group : userGroupList) {
            // Group entries may be numbers or text, since each is parsed through toString.
            JSONObject chat = getEntityChatJSON(Long.valueOf(group.toString()), SUPPORT_GROUP_CHAT);
            if (chat.has("chat_id")) {
                removeMember(chat.getLong("chat_id"), userToRemove);
            }
        }
    }

    public void delUserFromFluidGroupChats(Long userToRemove, Long userId) throws Exception {
        removeMemberFromChats(userToRemove, FLUID_GROUP_CHAT);
    }

    public void delUserFromCollaboratorsChat(Long userToRemove, Long userId) throws Exception {
        removeMemberFromChats(userToRemove, COLLABORATORS_CHAT);
    }

    private void removeMemberFromChats(Long user, String chatEntity) throws Exception {
        // Covers every chat of that kind, closed or not, across all entities.
        Iterator it = DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entityCode(chatEntity), QueryConstants.EQUAL)).getRows("Chat");
        while (it.hasNext()) {
            removeMember((Long) ((Row) it.next()).get("ID"), user);
        }
    }

    private void removeMember(Long chatId, Long user) {
        ArrayList<Long> members = chatMembers.get(chatId);
        if (members != null) {
            // remove(Object) takes out the first equal Long, not an element at an index.
            members.remove(user);
        }
    }

    /** A user added to or removed from a request's collaborators joins or leaves its chat. */
    public void addOrRemoveUserFromChats(JSONObject userBean, APIRequest apiRequest, String entityName) throws Exception {
        if (userBean == null || !userBean.has("id")) {
            return;
        }
        Long user = userBean.getLong("id");
        // Removal applies when is_deleted is true or the API operation is "delete" in any case. A
        // null request becomes "null" and does not match.
        boolean remove = userBean.optBoolean("is_deleted", false) || "delete".equalsIgnoreCase(String.valueOf(apiRequest == null ? null : apiRequest.operation));
        // When removing, the user is taken out of every member list in memory. entityName appears
        // only in the log line.
        for (Map.Entry<Long, ArrayList<Long>> entry : chatMembers.entrySet()) {
            if (remove) {
                entry.getValue().remove(user);
            }
        }
        logger.log(Level.FINE, "Chat membership of user {0} updated for {1}", new Object[]{user, entityName});
    }

    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) {
        if (toUserId == null || chatId == null) {
            return;
        }
        // The key joins user and chat, for example user 7 and chat 300 give "7:300". merge starts
        // a key at 1 and adds 1 on each later call.
        notificationCounts.merge(toUserId + ":" + chatId, 1, Integer::sum);
    }

    /** Removes the unread counts of chats whose last message is older than the time given; returns how many. */
    public int removeExpiredChatMemoryMessages(Long time) throws Exception {
        int removed = 0;
        // The loop runs over a copy of the keys, so entries can be removed while iterating.
        for (String key : new ArrayList<String>(notificationCounts.keySet())) {
            // The chat id is the text after the first colon, so "7:300" gives 300.
            Long chatId = Long.valueOf(key.substring(key.indexOf(':') + 1));
            Row row = getChatRow(chatId);
            Long last = row == null ? null : (Long) row.get("LAST_MESG_TIME");
            // A count is dropped when its chat row is gone, or when the last message is earlier
            // than time. A null time drops only counts for deleted chats.
            if (row == null || (time != null && last != null && last < time)) {
                notificationCounts.remove(key);
                removed++;
            }
        }
        return removed;
    }

    /** Chats nobody picked up within the configured wait (minutes, default 10) are closed. */
    public void dropUnpickedChats() throws Exception {
        closeStale("unpicked", "UNPICKED_CHAT_TIMEOUT");
    }

    public void dropTransferedChats() throws Exception {
        closeStale("transferred", "TRANSFERRED_CHAT_TIMEOUT");
    }

    public void finishCollaboratorsChats() throws Exception {
        Iterator it = DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), entityCode(COLLABORATORS_CHAT), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "STATUS"), "closed", QueryConstants.NOT_EQUAL))).getRows("Chat");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long requestId = (Long) row.get("SERVICEID");
            // A collaborators chat is closed once its SERVICEID has no WorkOrder row. Chats with a
            // null SERVICEID are kept.
            if (requestId != null && DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL)).isEmpty()) {
                closeChat((Long) row.get("ID"), null, null);
            }
        }
    }

    private void closeStale(String status, String timeoutSetting) throws Exception {
        // The wait stays at 10 minutes when the setting is unset, blank or cannot be read or
        // parsed.
        long minutes = 10;
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(timeoutSetting, "CHAT_SETTINGS");
            if (value != null && !value.trim().isEmpty()) {
                minutes = Long.parseLong(value.trim());
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Default chat timeout used", e);
        }
        // With 15 minutes the cutoff is now minus 900000 ms. Chats in this status whose last
        // message is older than that are closed.
        long before = System.currentTimeMillis() - minutes * 60000L;
        Iterator it = DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "STATUS"), status, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "LAST_MESG_TIME"), before, QueryConstants.LESS_THAN))).getRows("Chat");
        while (it.hasNext()) {
            closeChat((Long) ((Row) it.next()).get("ID"), null, null);
        }
    }

    /** A user may see a chat's attachments when the chat is theirs or they are a technician. */
    public boolean isUserPermittedToViewAttachment(Long chatId, Long userId) throws Exception {
        Row row = getChatRow(chatId);
        if (row == null || userId == null) {
            return false;
        }
        // The sender must equal userId as a Long. Otherwise the technician check through
        // ServiceDeskUtil decides, and it does not take userId.
        return userId.equals(row.get("SENDERID")) || ServiceDeskUtil.getInstance().isTechnician();
    }

    /** Attachments can be added to an open chat by its participants. */
    public Boolean isUserPermittedToAddAttachment(Long chatId, Long userId) throws Exception {
        Row row = getChatRow(chatId);
        // A closed chat refuses new attachments. An open one follows the same rule as viewing.
        return row != null && !"closed".equals(row.get("STATUS")) && isUserPermittedToViewAttachment(chatId, userId);
    }
}
