package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    /**
     * Validate if operation allowed for user.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        logger.log(Level.FINE, "Checking authorization");
        // Checklist entities get a request-level check first. On a closed request, only GET is
        // allowed unless the user holds EditClosedRequest. An UPDATE with ModifyRequests or a
        // DELETE with DeleteRequests returns true here and skips every check below. Any other case
        // falls through to the generic checks.
        if (apiRequest.entity.getName().contains("checklist")) {
            Long reqId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
            DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(reqId, false);
            if (personalityDO == null) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
            }
            if (WorkOrderAPIUtil.getInstance().isRequestClosed(reqId)) {
                if (!apiRequest.operation.equals(EntityOperation.GET) && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                    return false;
                }
            }
            if (apiRequest.operation.equals(EntityOperation.UPDATE) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                return true;
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId) && apiRequest.operation.equals(EntityOperation.DELETE)) {
                return true;
            }
        }
        // When the request policy skips authorization or the caller is the system user, this block
        // is skipped and the method ends by returning true.
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
            if (!isAuthorized) {
                return false;
            }
            Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
            String operationType = opTypeAndKey.getLeft();
            String operationKey = opTypeAndKey.getRight();
            // The CRUD checks use the operation recorded before any convenience or sub-entity
            // mapping, not apiRequest.operation.
            EntityOperation operation = info.originalEntityOperation;
            // The request id comes from the bean first. The URL entity id is used only when the
            // entity is "request" itself, so a sub-entity's own id is never taken as a request id.
            Long woID = eob != null && eob.getId() != null ? eob.getId() : null;
            if (woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null) {
                woID = apiRequest.entityId;
            }
            // Defaults to true. A branch below clears it when it has done its own check, so that
            // the role-based CRUD checks at the end do not run again.
            Boolean authorizeCRUDOp = true;
            // Trashed requests are looked up only for GET and DELETE. UPDATE works on live
            // requests unless the request_note branch below changes this.
            Boolean checkTrashRequests = ((EntityOperation.GET == operation) || (EntityOperation.DELETE == operation));
            ArrayList<String> ruleConfigRoles = new ArrayList<>();
            ruleConfigRoles.add("RLCConfig");
            ruleConfigRoles.add("CommonRequestConfig");
            ruleConfigRoles.add("IncidentBusinessRuleConfig");
            ruleConfigRoles.add("ServiceRequestConfig");
            ruleConfigRoles.add("ServiceLevelAgreementConfig");
            // Allowed-values lookups are open only to portal users.
            if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType)) {
                if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
                String referingField = "";
                if (WOConvenienceOperations.QUESTION_ALLOWED_VALUES.name().equals(operationKey)) {
                    referingField = apiRequest.convenienceOperationParam;
                } else {
                    referingField = info.referringField.getName();
                }
                authorizeCRUDOp = false;
                String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[]{});
                /* holders of the rule config roles skip this check, unless they are site admin techs */
                if (!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr, apiRequest.userId, false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
                    WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID, HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
                }
                // Even after the allowed-values check passes, the referring field "request" is
                // always rejected.
                if ("request".equals(referingField)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                }
            } else if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
                if (!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
                    WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
                    throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
                }
                // Holders of any rule config role skip both the per-field check and the CRUD
                // checks.
                if (HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[]{}), apiRequest.userId, false)) {
                    authorizeCRUDOp = false;
                } else {
                    WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
                }
            } else if ("convenience_operation".equals(operationType)) {
                PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName);
                if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
                    authorizeCRUDOp = false;
                    // This passes the same trash flag the CRUD checks use, set to true, so a
                    // request in the trash can still be found and restored.
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, true);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                } else if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
                    authorizeCRUDOp = false;
                    if (!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest, info)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if ("move".equals(info.operationName)) {
                    authorizeCRUDOp = true;
                } else if ("upload".equals(info.operationName)) {
                    // An upload with no request id needs only ViewRequests and skips the CRUD
                    // checks. An upload tied to a request goes through them.
                    if (woID == null) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
                            throw new SDPAPIException("sdp.common.noprivilege", 4002);
                        }
                        authorizeCRUDOp = false;
                    } else if (woID != null) {
                        authorizeCRUDOp = true;
                    }
                } else if ("associate_checklists".equals(info.operationName)) {
                    authorizeCRUDOp = false;
                    DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, false);
                    if (personalityDO == null) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                    }
                    if (WorkOrderAPIUtil.getInstance().isRequestClosed(woID)) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                        }
                    }
                } else if ("get_approval_notification_content".equals(info.operationName) || "submit_for_approval".equals(info.operationName)) {
                    // A failed approval check returns false rather than throwing, unlike most
                    // branches here.
                    if (!RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
                        return false;
                    }
                }
            } else if ("sub_entity".equals(operationType)) {
                if ("attachments".equals(operationKey)) {
                    authorizeCRUDOp = true;
                } else if ("resolution_attachments".equals(operationKey)) {
                    authorizeCRUDOp = true;
                    // Deleting resolution attachments is always rejected with 4007, whatever roles
                    // the user has.
                    if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
                        throw new SDPAPIException(4007);
                    }
                    if ("sub_entity".equals(operationType)) {
                        Entity subEntity = apiRequest.entity;
                        if ("request_note".equals(subEntity.getName())) {
                            authorizeCRUDOp = true;
                            checkTrashRequests = (apiRequest.operation == EntityOperation.GET) ? true : false;
                        }
                    }
                }
            }
            // The checks are tried in this order: ADD, then list GETs, then single-record
            // operations. A single-record operation with no request id gets no role check here.
            if (authorizeCRUDOp) {
                logger.log(Level.INFO, "Checking authorization of user : " + apiRequest.userId + " for woID : " + woID);
                if (EntityOperation.ADD == operation) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
                    }
                } else if (info.isGetList) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                    }
                } else if (woID != null) {
                    if (EntityOperation.GET == operation) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                        }
                        WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests, true);
                    } else if (EntityOperation.UPDATE == operation) {
                        DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                        if (personalityDO == null) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
                        }
                        // Once the request is confirmed reachable, the update is checked further
                        // against the loaded request data.
                        WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
                    } else if (EntityOperation.DELETE == operation) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId)) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.delete.unauthorised", 4002);
                        }
                        WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID, checkTrashRequests);
                    }
                }
            }
            // At this point isAuthorized is always true. Failures above either throw or return
            // false.
            return isAuthorized;
        }
        return true;
    }

    /**
     * If the ids are not valid, one case is looked at further: a single id whose request was
     * merged into another.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        boolean isValid = super.isValidEntity(ids);
        if (isValid) {
            return true;
        }
        // A single id merged into a parent request throws 4007. The error carries a translated
        // message and the parent's id, so the caller can follow the merge. With several ids, or no
        // parent, this returns false.
        if (ids.length == 1) {
            JSONObject mergedObject = new JSONObject();
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            if (parentWoId != null) {
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge", new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);
                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                throw new SDPAPIException(4007, mergedObject);
            }
        }
        return false;
    }

}
