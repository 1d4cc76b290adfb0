/*
 * Builds the _links and custom-menu lists of the request API from the caller's roles and the
 * request's state. Each link entry comes from link(), and role checks go through hasRole to
 * ServiceDeskUtil for the given user id. The per-request list calls isClosed, which looks up the
 * request's status in StatusDefinition, so open and closed requests offer different operations.
 * The note list reads the note's author from Notes.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The _links of requests and notes: the operations the caller may perform on them, each as
 * {"name", "href", "method"}.
 */
public class LinksAPIUtil {

    private static Logger logger = Logger.getLogger(LinksAPIUtil.class.getName());

    private static LinksAPIUtil instance = null;

    public static synchronized LinksAPIUtil getInstance() {
        if (instance == null) {
            instance = new LinksAPIUtil();
        }
        return instance;
    }

    private JSONObject link(String name, String href, String method) {
        return new JSONObject().put("name", name).put("href", href).put("method", method);
    }

    private boolean hasRole(String role, Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
    }

    /** The request-list operations: add a request for those who may create one. */
    public JSONArray getRequestLinksDetails(Long userId) throws Exception {
        JSONArray links = new JSONArray();
        // isTechnician is called without userId, unlike the role checks, so a caller it reports as
        // not a technician gets add without holding CreateRequests.
        if (hasRole("CreateRequests", userId) || !ServiceDeskUtil.getInstance().isTechnician()) {
            links.put(link("add", "/api/v3/requests", "post"));
        }
        if (hasRole("ViewRequests", userId)) {
            links.put(link("get_all", "/api/v3/requests", "get"));
        }
        return links;
    }

    /** The operations on one request for the caller. */
    public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder request) throws Exception {
        JSONArray links = new JSONArray();
        String base = "/api/v3/requests/" + woId;
        // The get link is offered to every caller and always comes first in the list.
        links.put(link("get", base, "get"));
        // Worked out once and used by every branch below, since each call queries
        // StatusDefinition.
        boolean closed = isClosed(woDO);
        if (isTech) {
            // A technician with ModifyRequests on an open request gets edit, add_note, add_worklog
            // and close; a closed request offers none of them.
            if (hasRole("ModifyRequests", userId) && !closed) {
                links.put(link("edit", base, "put"));
                links.put(link("add_note", base + "/notes", "post"));
                links.put(link("add_worklog", base + "/worklogs", "post"));
                links.put(link("close", base + "/close", "put"));
                // A missing WorkOrderStates table and a null OWNERID both count as unowned, and
                // both add pickup.
                Long owner = woDO == null || !woDO.containsTable("WorkOrderStates") ? null : (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
                if (owner == null) {
                    links.put(link("pickup", base + "/pickup", "put"));
                }
            }
            if (hasRole("AssigningTechnician", userId) && !closed) {
                links.put(link("assign", base + "/assign", "put"));
            }
            // The delete links do not depend on the status, so closed requests offer them too.
            if (hasRole("DeleteRequests", userId)) {
                links.put(link("move_to_trash", base + "/move_to_trash", "delete"));
                links.put(link("delete", base, "delete"));
            }
            // Technicians need ReOpeningRequest to reopen, while the requester branch below offers
            // reopen on any closed request without a role check.
            if (closed && hasRole("ReOpeningRequest", userId)) {
                links.put(link("reopen", base + "/reopen", "put"));
            }
        } else {
            // A non-technician on an open request may add a note or ask for cancellation.
            if (!closed) {
                links.put(link("add_note", base + "/notes", "post"));
                links.put(link("request_for_cancel", base + "/request_for_cancel", "put"));
            } else {
                links.put(link("reopen", base + "/reopen", "put"));
            }
        }
        return links;
    }

    private boolean isClosed(DataObject woDO) throws Exception {
        // Any missing piece (the state table, the status id or the status row) counts as open.
        if (woDO == null || !woDO.containsTable("WorkOrderStates")) {
            return false;
        }
        Object statusId = woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if (statusId == null) {
            return false;
        }
        DataObject statusDO = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL));
        if (statusDO.isEmpty()) {
            return false;
        }
        String internal = (String) statusDO.getFirstValue("StatusDefinition", "INTERNALNAME");
        String name = (String) statusDO.getFirstValue("StatusDefinition", "STATUSNAME");
        // Case is ignored, and Resolved counts as closed too: a status named "resolved" gives
        // true, while one with internal name "Open" and name "On Hold" gives false.
        return "Closed".equalsIgnoreCase(internal) || "Closed".equalsIgnoreCase(name) || "Resolved".equalsIgnoreCase(name);
    }

    /** The custom menus a technician may run on the request: those of their roles, for its template or for all. */
    public JSONArray getRequestMenuDetails(Long woId, boolean isTech, Long userId, DataObject woDO) throws Exception {
        JSONArray menus = new JSONArray();
        // Requesters get an empty list without any query being run.
        if (!isTech) {
            return menus;
        }
        Long templateId = woDO == null || !woDO.containsTable("WorkOrder") ? null : (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        Iterator it = DataAccess.get("MenuAction", new Criteria(Column.getColumn("MenuAction", "MODULE"), "request", QueryConstants.EQUAL, false)).getRows("MenuAction");
        while (it.hasNext()) {
            Row menu = (Row) it.next();
            Object menuId = menu.get("MENUID");
            // A menu marked FOR_TEMPLATES is skipped unless the request has a template and a
            // MenuToTemplates row links the two, so with TEMPLATEID null every such menu is
            // dropped; other menus are listed for every request.
            if (Boolean.TRUE.equals(menu.get("FOR_TEMPLATES")) && (templateId == null || DataAccess.get("MenuToTemplates", new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MenuToTemplates", "TEMPLATEID"), templateId, QueryConstants.EQUAL))).isEmpty())) {
                continue;
            }
            // A null description becomes JSONObject.NULL so that the key stays in the menu object.
            menus.put(new JSONObject().put("id", menuId).put("name", menu.get("NAME")).put("description", menu.get("DESCRIPTION") == null ? JSONObject.NULL : menu.get("DESCRIPTION"))
                    .put("href", "/api/v3/requests/" + woId + "/custom_menus/" + menuId + "/execute"));
        }
        return menus;
    }

    /** The operations on a note: its author (or one who may handle others' notes) edits and deletes it. */
    public JSONArray getNotesLinksDetails(Long woId, Long noteId, boolean isTech, Long userId) throws Exception {
        JSONArray links = new JSONArray();
        String base = "/api/v3/requests/" + woId + "/notes/" + noteId;
        links.put(link("get", base, "get"));
        // Requesters only get the read link.
        if (!isTech) {
            return links;
        }
        DataObject noteDO = DataAccess.get("Notes", new Criteria(Column.getColumn("Notes", "NOTESID"), noteId, QueryConstants.EQUAL));
        // A missing note leaves the author null, so no caller counts as its author.
        Long author = noteDO.isEmpty() ? null : (Long) noteDO.getFirstValue("Notes", "CREATEDBY");
        boolean own = userId != null && userId.equals(author);
        // The author needs EditDeleteOwnNotes, while DeletingOthersNotes alone opens edit and
        // delete on any note, the caller's own included.
        if ((own && hasRole("EditDeleteOwnNotes", userId)) || hasRole("DeletingOthersNotes", userId)) {
            links.put(link("edit", base, "put"));
            links.put(link("delete", base, "delete"));
        }
        return links;
    }
}
