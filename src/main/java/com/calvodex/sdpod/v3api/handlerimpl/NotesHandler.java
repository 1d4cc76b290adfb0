package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of the notes of a module (request, release ...): a note is written under its parent,
 * with the note's mentions and attachments checked by the module's notes helper.
 */
public class NotesHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(NotesHandler.class.getName());

    public NotesHandler(Entity entity) {
        super(entity);
    }

    /** The module of the notes, the parent entity's name (e.g. "request"). */
    protected String getModuleName(APIRequest apiRequest) {
        return apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null ? apiRequest.navigationInfo.getParentEntity().getName() : entity.getName();
    }

    @Override
    public void add(APIRequest apiRequest) {
        prepareTransientObject(apiRequest);
        super.add(apiRequest);
    }

    @Override
    public void edit(APIRequest apiRequest) {
        prepareTransientObject(apiRequest);
        super.edit(apiRequest);
    }

    private void prepareTransientObject(APIRequest apiRequest) {
        NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromAPIRequest(apiRequest);
        if (apiRequest.navigationInfo != null) {
            transObj.setModuleId(apiRequest.navigationInfo.getParentId());
        }
        transObj.setModule(getModuleName(apiRequest));
        // the note carries the record it is written under (e.g. the request, for the notifications)
        EntityBeanObject noteBean = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
        if (noteBean != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) {
            try {
                noteBean.setParentObject(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentBean());
            } catch (Exception e) {
                logger.log(Level.INFO, "The parent of the note could not be read: {0}", e.getMessage());
            }
        }
    }
}
