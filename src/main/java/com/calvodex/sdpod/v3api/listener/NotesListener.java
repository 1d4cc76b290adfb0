package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Listener of the notes of a module: keeps the notes' transient object with the event, then runs
 * the module's workflows as any listener.
 */
public class NotesListener extends WorkFlowListener {

    private static Logger logger = Logger.getLogger(NotesListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        NotesTransientObject notesObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        if (notesObj != null && event.new_beanobj != null && notesObj.getInputNote() == null) {
            notesObj.setInputNote(event.new_beanobj.optString("description", null));
        }
        // the note's mentions are checked by the module's notes helper, as a request operation's comments are
        String description = event.new_beanobj == null ? null : event.new_beanobj.optString("description", null);
        if (notesObj != null && description != null && !description.isEmpty()) {
            NotesAPIUtil notesUtil = NotesAPIUtil.getInstance(notesObj.getModule());
            Map<String, List<String>> mentionsMap = new HashMap<String, List<String>>();
            description = notesUtil.parseMentionsAndRemoveValue(description, mentionsMap);
            event.new_beanobj.put("description", notesUtil.validateMentions((NotesBean) event.new_beanobj, mentionsMap, notesObj, description));
        }
        super.beforeDBEvent(event);
    }

    /**
     * After a request's note is added, the request takes it as the note's flags ask: the first
     * response it marks, the note in the request's history, copies on linked requests, and the
     * technician's mail, and the users it mentions get the mention mail. An edited or deleted note
     * goes into the request's history too, and the users an edit newly mentions get the mail.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        super.afterDBEvent(event);
        NotesTransientObject notesObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        if (event.getType() == EventType.ADD && "request".equals(notesObj.getModule())) {
            NotesBean note = (NotesBean) event.new_beanobj;
            WorkOrder request = (WorkOrder) note.getParentObject("request");
            // the copies on linked requests leave their ids on the bean
            Long noteId = note.getId();
            RequestNotesAPIUtil.getInstance().postInvokeNotesAddition(request, note, ServiceDeskUtil.getInstance().isTechnician(), notesObj);
            RequestNotesAPIUtil.getInstance().sendMentionNotifications(event, RequestNotesAPIUtil.getInstance().getEmailNotificationTemplate(),
                    RequestNotesAPIUtil.getInstance().getNotesDOForNotification(noteId, request.getWorkOrderID(), event.getEntity()));
            if (note.optBoolean("notify_technician")) {
                RequestNotesAPIUtil.getInstance().notifyTechnicianForNotes(request, noteId);
            }
        } else if (event.getType() == EventType.UPDATE && "request".equals(notesObj.getModule())) {
            RequestNotesAPIUtil.getInstance().postInvokeNotesUpdate((WorkOrder) event.getNavigationInfo().getParentBean(), (NotesBean) event.new_beanobj, (NotesBean) event.old_ro_beanobj);
            RequestNotesAPIUtil.getInstance().sendMentionNotifications(event, RequestNotesAPIUtil.getInstance().getEmailNotificationTemplate(),
                    RequestNotesAPIUtil.getInstance().getNotesDOForNotification(((NotesBean) event.new_beanobj).getId(), notesObj.getModuleId(), event.getEntity()));
        } else if (event.getType() == EventType.DELETE && "request".equals(event.getNavigationInfo().getParentEntity().getName())) {
            RequestNotesAPIUtil.getInstance().postInvokeNotesDelete(event.getNavigationInfo().getParentId(), (NotesBean) event.old_ro_beanobj);
        }
    }
}
