package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;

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
        super.beforeDBEvent(event);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        super.afterDBEvent(event);
    }
}
