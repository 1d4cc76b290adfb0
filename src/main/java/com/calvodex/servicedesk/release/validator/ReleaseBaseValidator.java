package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

import java.util.logging.Logger;

/**
 * Validation of the release for one stage (ReleaseAPIUtil.getStageValidators keys them by stage
 * internal name).
 */
public class ReleaseBaseValidator {

    private static Logger logger = Logger.getLogger(ReleaseBaseValidator.class.getName());

    private final String stageName;

    public ReleaseBaseValidator(String stageName) {
        this.stageName = stageName;
    }

    /**
     * Notes, tasks, attachments and the like of a closed release cannot be deleted: a release whose
     * stage is close refuses the delete of its sub-entities.
     */
    public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest, AuthInfo info) throws Exception {
        if (releaseBean == null) {
            return;
        }
        EntityBeanObject stage = releaseBean.getEntityBeanObject("stage");
        String stageInternalName = stage == null ? null : stage.optString("internal_name", stage.optString("name", null));
        if (ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName().equalsIgnoreCase(stageInternalName)) {
            throw new SDPAPIException("api.release.closed.subentity.delete", 4002);
        }
    }
}
