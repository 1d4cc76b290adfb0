package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What one note operation carries between its steps: the module and record it is on, the note
 * given, the users mentioned and the mail addresses to tell.
 */
public class NotesTransientObject {

    private static Logger logger = Logger.getLogger(NotesTransientObject.class.getName());

    private String module;
    private Long moduleId;
    private String inputNote;
    private String notesKeyForParentOperation;
    private DataObject workOrderDO;
    private List<Long> mentions = new ArrayList<Long>();
    private List<String> mentionsMailAddresses = new ArrayList<String>();
    private JSONObject extraParamsForMentions;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    /** The note's text as given, before mentions are checked. */
    public String getInputNote() {
        return inputNote;
    }

    public void setInputNote(String inputNote) {
        this.inputNote = inputNote;
    }

    /** The key of the note in the parent's input (e.g. "assign_comments") when the note comes with a parent operation. */
    public String getNotesKeyForParentOperation() {
        return notesKeyForParentOperation;
    }

    public void setNotesKeyForParentOperation(String notesKeyForParentOperation) {
        this.notesKeyForParentOperation = notesKeyForParentOperation;
    }

    public DataObject getWorkOrderDO() {
        return workOrderDO;
    }

    public void setWorkOrderDO(DataObject workOrderDO) {
        this.workOrderDO = workOrderDO;
    }

    public void addMention(long userId) {
        if (!mentions.contains(userId)) {
            mentions.add(userId);
        }
    }

    public List<Long> getMentions() {
        return mentions;
    }

    public void addToMentionsMailAddresses(String address) {
        if (address != null && !mentionsMailAddresses.contains(address)) {
            mentionsMailAddresses.add(address);
        }
    }

    public List<String> getMentionsMailAddresses() {
        return mentionsMailAddresses;
    }

    public JSONObject getExtraParamsForMentions() {
        return extraParamsForMentions;
    }

    public void setExtraParamsForMentions(JSONObject extraParamsForMentions) {
        this.extraParamsForMentions = extraParamsForMentions;
    }
}
