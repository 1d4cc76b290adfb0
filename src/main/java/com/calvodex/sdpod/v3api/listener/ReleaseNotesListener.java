/*
 * Keeps a release's notes flag and history in step with changes to its notes. Before an add or
 * update, the parent release ID from the event's navigation info is stored as the module ID on the
 * notes transient object, and then the parent listener runs. After the parent listener's
 * after-event step, the release's NOTESPRESENT column is rewritten and history rows are built.
 * Those rows cover description edits and attachment additions or removals, and all of them are
 * saved in one add call.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>This listener is invoked before and after DB operations on a release note</p>
 * <p>The parent release ID is fetched from navigation information in the event object</p>
 * <ol>
 *     <li>Before DB Add/Update: the parent release ID is set as the module ID</li>
 *     <li>After DB event: Updates the NOTESPRESENT property inside release object and records release history</li>
 * </ol>
 */
public class ReleaseNotesListener extends NotesListener {

    /**
     * Inherited function to associate the current event and current Note bean object to a ModuleId(release_id) in the NotesTransientObject
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        if (type.equals(EventType.ADD) || type.equals(EventType.UPDATE)) {
            Long woId = event.getNavigationInfo().getParentId();
            // The release ID becomes the module ID before the parent listener runs, so the parent
            // step sees it. Delete events skip this step.
            transObj.setModuleId(woId);
        }
        super.beforeDBEvent(event);
    }

    /**
     * The Parent release object will be updated depending the NOTESPRESENT property based on the Add and delete operation on the release notes,
     * and the note changes are recorded in the release history
     */

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        super.afterDBEvent(event);
        EventType type = event.getType();
        // This reads the parent ID through the request's navigation info, whereas the before-event
        // step uses getNavigationInfo().
        Long releaseId= event.request.navigationInfo.getParentId();
        NotesBean currentBeanObject = (NotesBean) event.new_beanobj;
        // On delete, the pre-delete bean is used as the current bean, so history and the stage
        // lookup read the removed note.
        if (type.equals(EventType.DELETE)) {
            currentBeanObject = (NotesBean) event.old_ro_beanobj;
        }
        NotesBean oldBeanObject = (NotesBean) event.old_ro_beanobj;
        updateNotesPresentInRelease(releaseId, type);
        addNotesHistory(releaseId,currentBeanObject,oldBeanObject,type);
    }

    private void updateNotesPresentInRelease(Long releaseId, EventType type) throws Exception{
        // One criteria on ReleaseDetails.RELEASEID, with comparison code 0, is used for both the
        // notes query and the release query.
        Criteria crit = new Criteria(new Column("ReleaseDetails","RELEASEID"),releaseId,0);
        DataObject notesExistDO = ResourcesUtil.getInstance().get("ReleaseNotes", crit);
        DataObject releaseDO = ResourcesUtil.getInstance().get("ReleaseDetails", crit);
        Row row = releaseDO.getRow("ReleaseDetails",crit);
        if(row!=null) {
            // After an add, exactly one note row means this is the release's first note, so the
            // flag is switched on.
            if(type.equals(EventType.ADD) && notesExistDO.size("ReleaseNotes")==1) {
                row.set("NOTESPRESENT",true);
            } else if(type.equals(EventType.DELETE) && notesExistDO.size("ReleaseNotes")==-1) {
                row.set("NOTESPRESENT",false);
            }
            // The row is written back and updated whenever the release exists, even if neither
            // branch changed the flag.
            releaseDO.updateRow(row);
            ResourcesUtil.getInstance().update(releaseDO);
        }
    }

    private void addNotesHistory(Long releaseId, NotesBean currentNoteBean, NotesBean oldNoteBean, EventType type) throws Exception {

        DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
        Long userID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        // The stage ID is kept as a string, or null when the note has no stage, and every history
        // row below carries it.
        String stageID=(!currentNoteBean.isNull("stage")) ? currentNoteBean.getEntityBeanObject("stage").getId().toString():null;
        Row historyRow;
        if (EventType.UPDATE.equals(type)) {
            String newDesc = currentNoteBean.getDescription();
            String oldDesc= oldNoteBean.getDescription();
            // A null new description counts as changed, so an update that clears the description
            // is still recorded.
            boolean isDescSame = newDesc!=null && newDesc.equals(oldDesc);
            if (!isDescSame) {
                historyRow = ReleaseUtil.getInstance().createHistoryRow(releaseId, userID, "release_note_edit");
                historyObj.addRow(historyRow);
                // Each edit history row gets a diff row for the description, pairing the old value
                // with the new.
                historyObj.addRow(ReleaseUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "description", oldDesc, newDesc));
                if(stageID!=null) {
                    historyObj.addRow(ReleaseUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "stage", stageID, stageID));
                }
            }
        }

        // Attachment history is built only for add or update, and only when the current note has
        // attachments.
        if (currentNoteBean.getAttachments() != null && currentNoteBean.getAttachments().length() > 0 && !EventType.DELETE.equals(type)) {
            JSONArray addedAttachments = currentNoteBean.getAttachments();
            JSONArray deletedAttachments = null;
            // On an add, or an update whose old note had no attachments, every current attachment
            // is logged as added. Otherwise the two lists are diffed.
            if (EventType.UPDATE.equals(type)&& oldNoteBean.getAttachments()!=null && oldNoteBean.getAttachments().length()>0) {
                HashMap<String, JSONArray> diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldNoteBean.getAttachments(), currentNoteBean.getAttachments());
                deletedAttachments = diffAttachments.get("deletedAttachments");
                addedAttachments = diffAttachments.get("AddedAttachments");
            }
            if (addedAttachments != null && addedAttachments.length() > 0) {
                addNotesAttachmentHistory(historyObj, addedAttachments, userID, releaseId,stageID, "attachment_add");
            }
            if (deletedAttachments != null && deletedAttachments.length() > 0) {
                addNotesAttachmentHistory(historyObj, deletedAttachments, userID, releaseId,stageID, "attachment_delete");
            }

        } else if (EventType.UPDATE.equals(type) && oldNoteBean !=null && oldNoteBean.getAttachments() != null && oldNoteBean.getAttachments().length()>=0 && currentNoteBean.getAttachments() != null && currentNoteBean.getAttachments().length()==0) {
            addNotesAttachmentHistory(historyObj, oldNoteBean.getAttachments(), userID, releaseId,stageID, "attachment_delete");
        }
        ResourcesUtil.getInstance().add(historyObj);
    }

    /**
     * Diffs two attachment lists by "id" in place. Each matching pair is overwritten with empty
     * objects in the arrays passed in, so only unmatched entries keep their "name". Example: old
     * [{id:1,name:a},{id:2,name:b}] and new [{id:2,name:b},{id:3,name:c}] become old
     * [{id:1,name:a},{}] and new [{},{id:3,name:c}]. That gives one delete (a) and one add (c).
     */
    private HashMap<String, JSONArray> getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments) {
        HashMap<String, JSONArray> diffObjects = new HashMap<>();
        JSONObject arr1Obj;
        JSONObject arr2Obj;
        if (oldAttachments != null && newAttachments != null) {
            for (int i = 0; i < newAttachments.length(); i++) {
                arr1Obj = newAttachments.getJSONObject(i);
                for (int j = 0; j < oldAttachments.length(); j++) {
                    arr2Obj = oldAttachments.getJSONObject(j);
                    if (JSONUtil.getInstance().jsonObjectEquals(arr1Obj, arr2Obj, "id",  null)) {
                        oldAttachments.put(j, new JSONObject());
                        newAttachments.put(i, new JSONObject());
                        // Break after the first match, so one new attachment clears at most one
                        // old entry.
                        break;
                    }
                }
            }
        }
        diffObjects.put("deletedAttachments", oldAttachments);
        diffObjects.put("AddedAttachments", newAttachments);
        return diffObjects;
    }

    private void addNotesAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long releaseId, String stageId, String operation) throws Exception {
        Row notesHisRow;
        for (int i=0; i<attachments.length(); i++) {
            JSONObject attchObj = attachments.optJSONObject(i);
            // Entries without "name", including the empty objects left by the diff, are skipped.
            if (attchObj != null && attchObj.has("name")) {
                notesHisRow = ReleaseUtil.getInstance().createHistoryRow(releaseId, userID, operation);
                historyObj.addRow(notesHisRow);
                // Each attachment gets its own history row plus two diff rows: the name, with an
                // empty old value, and the module, fixed as release_note.
                historyObj.addRow(ReleaseUtil.getInstance().createHistoryDiffRow(notesHisRow.get("HISTORYID"),"name", "" , attchObj.getString("name")));
                historyObj.addRow(ReleaseUtil.getInstance().createHistoryDiffRow(notesHisRow.get("HISTORYID"),"module", "" , "release_note"));
            }
        }
    }
}
