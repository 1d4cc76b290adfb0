/*
 * Adds a note to a release through the release_note API, called in process rather than over HTTP.
 * It then checks the release's notes flag, the notes list, and the history rows left by the add
 * and the delete. The test signs in as the administrator itself. signOut clears the credential and
 * the thread's user id after each test, so a later test on the same thread does not run signed in.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestLogin;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.mailutils.MailServerOnLoopback;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReleaseNotesListenerTest {

    @AfterEach
    void signOut() {
        AuthUtil.setUserCredential(null);
        MDHThreadLocal.setUserId(null);
    }

    // releases are behind the licence (no licence here): the note is added behind the authorisation
    @Test
    void firstNoteMarksTheReleaseAsHavingNotes() throws Exception {
        TestLogin.signIn("administrator");
        // The release row is written directly through DataAccess with only a title, and its
        // generated RELEASEID is read back from the returned data object.
        DataObject release = DataAccess.constructDataObject();
        Row row = new Row("ReleaseDetails");
        row.set("TITLE", "Notes release");
        release.addRow(row);
        long releaseId = (Long) DataAccess.add(release).getFirstValue("ReleaseDetails", "RELEASEID");
        Entity entity = Entity.getByName("release");
        // Addresses the notes field of that release, so the calls below act on its notes.
        NavigationInfo nav = new NavigationInfo(entity, releaseId, entity.getFieldByName("notes"), null);
        JSONObject note = new JSONObject().put("description", "Backups checked");
        // The result JSON holds the created note under release_note, and its id is used for the
        // delete below.
        JSONObject result = SDPAPIUtil.invokeAPICall("release_note", null, EntityOperation.ADD, note, nav, true, null).er.getResultJSON(EntityOperation.ADD);
        // NOTESPRESENT is read back from the stored row, not from the API result.
        Object present = DataAccess.get("ReleaseDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0)).getFirstValue("ReleaseDetails", "NOTESPRESENT");
        assertEquals(Boolean.TRUE, present, result.toString());
        // the notes list (sorted by added_time), and the note's add and delete named in the release's history
        JSONObject list = SDPAPIUtil.invokeAPICall("release_note", null, EntityOperation.GET, null, nav, true, null).er.getResultJSON(EntityOperation.GET);
        // Exactly one note after one add.
        assertEquals(1, list.getJSONArray("notes").length(), list.toString());
        long noteId = result.getJSONObject("release_note").getLong("id");
        SDPAPIUtil.invokeAPICall("release_note", noteId, EntityOperation.DELETE, null, nav, true, null);
        // Expects exactly two history rows for this release, one release_note_add and one
        // release_note_delete, with releaseId bound to the placeholder.
        assertEquals(2, MailServerOnLoopback.count("SELECT COUNT(*) FROM ReleaseHistory WHERE RELEASEID = ? AND OPERATION IN ('release_note_add', 'release_note_delete')", releaseId));
    }
}
