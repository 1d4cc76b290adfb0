/*
 * Holds the values of a default-settings form for Struts in 109 private fields, 14 of them boolean
 * and the rest String. Each field has a public getter and setter that only read or store it.
 * Struts fills the bean by calling the setter whose property name matches each request parameter,
 * converting text to boolean where the setter takes a boolean. Pages and actions then read the
 * values back through the getters. There is no validation, no reset and no logic tying one field
 * to another, so any rule about allowed values, or about settings that must go together, is kept
 * by the code that uses the form.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

/**
 * ActionForm's own reset does nothing and none is defined here, so a form instance kept between
 * requests holds every value until a new parameter overwrites it.
 */
public class DefaultConfigForm extends ActionForm {

    private static Logger logger = Logger.getLogger(DefaultConfigForm.class.getName());

    /**
     * String fields start as null and stay null until a matching parameter arrives or a setter is
     * called, so getters can return null and callers must handle it; an empty text box gives an
     * empty string instead.
     */
    private String approveRequesterNotif = null;
    private String cancelledEditor = null;
    private String defModule = null;
    private String defaultImpact = null;
    private String defaultRequestType = null;
    private String defaultUrgency = null;
    private String emailCCReqReply = null;
    private String emailCCUserRecClosed = null;
    private String emailCCUserRecReceived = null;
    private String emailCCUserRecResolved = null;
    private String emailReqOnAssignTech = null;
    private String emailReqOnLoginInfo = null;
    private String emailReqOnThread = null;
    private String emailReqOnUpdate = null;
    private String emailRequesterOnResolved = null;
    private String emailShareTech = null;
    private String emailShareUser = null;
    private String emailSystemError = null;
    private String emailTechNewReq = null;
    private String emailTechOnNewUser = null;
    private String emailTechOnQAdd = null;
    private String emailTechOnQEdit = null;
    private String emailTechOnReqClose = null;
    private String emailTechOnReqReopen = null;
    /**
     * This is the first boolean field, and booleans start false. Struts calls a setter only for a
     * parameter present in the request, and an unchecked checkbox sends nothing, so unticking one
     * leaves the field as it was rather than setting it to false.
     */
    private boolean emailTechOnRequesterEdit = false;
    private String emailTechOnThread = null;
    private String emailTechOnUnpickedQReq = null;
    private boolean emailTechsOnCancelled = false;
    private boolean emailTechsOnReqCancel = false;
    private boolean emailTechsOnRevertReqCancel = false;
    private String emaildeptaskclose = null;
    private String enableSurvey = null;
    /**
     * The list-style settings here and below are single plain strings, and any splitting or
     * parsing of their contents happens outside this class.
     */
    private String errorNotifyList = null;
    private String excludeTechnician = null;
    private String failMessage = null;
    private String groupProperty = null;
    private String leaveApplyAdminNotify = null;
    private String leaveApplyGroupNotify = null;
    private String leaveCancelAdminNotify = null;
    private String leaveCancelGroupNotify = null;
    private String leaveList = null;
    private String message = null;
    private String modifiedEditor = null;
    private String modifiedRequester = null;
    /**
     * Types are mixed in this run of notify fields: notifyList is a String while this one is
     * boolean, so a page must send a convertible value for the boolean ones.
     */
    private boolean notifyApprOnApprovalClarificationReply = false;
    private String notifyList = null;
    private boolean notifyNewReqOnPendingClarification = false;
    private String notifyOnApprAction = null;
    private String notifyOnOrgRoleUnResolved = null;
    private boolean notifyReqOnApprovalClarificationAdd = false;
    private boolean notifyReqOnApprovalClarificationReply = false;
    private String notifyReqOnRequestApproveOrReject = null;
    private boolean notifyReqOnRequestCanceled = false;
    private String notifyReqOnRequestMove = null;
    private boolean notifyReqOnRequestingCancel = false;
    private boolean notifyReqOnRevokeCancel = false;
    private String notifyReqOnTechMail = null;
    private boolean notifyTechOnRequestCanceled = false;
    private boolean notifyTechOnRequestingCancel = false;
    private boolean notifyTechOnRevokeCancel = false;
    /**
     * The numbered property fields are sorted as text, so property12 comes before property2, and
     * the getters and setters keep the same order.
     */
    private String property1 = null;
    private String property12 = null;
    private String property15 = null;
    private String property16 = null;
    private String property19 = null;
    private String property2 = null;
    private String property20 = null;
    private String property22 = null;
    private String property3 = null;
    private String property4 = null;
    private String property5 = null;
    private String property6 = null;
    private String property7 = null;
    private String property8 = null;
    private String property9 = null;
    private String reqCancelNotifyList = null;
    private String reqCancelledNotifyList = null;
    private String reqRevertCancelNotifyList = null;
    private String reqServiceSLAUpdate = null;
    private String requestCloseNotifyList = null;
    /**
     * Each selected field is an independent String; no code here links its value to any other
     * field.
     */
    private String selected = null;
    private String selectedCloseNotify = null;
    private String selectedError = null;
    private String selectedLeave = null;
    private String selectedReqCancelNotify = null;
    private String selectedReqCancelledNotify = null;
    private String selectedRevertCancelNotify = null;
    private String selectedUnResolvedNotify = null;
    private String sender = null;
    private String signingAuthority = null;
    private String smsTechNewReq = null;
    /**
     * submit, message, succMessage and failMessage are ordinary properties: a parameter of the
     * same name overwrites them on every populate, so an action that sets one for display must do
     * so after Struts has filled the form.
     */
    private String submit = null;
    private String succMessage = null;
    private String surFrequency1 = null;
    private String surFrequency2 = null;
    private String surveyDescription = null;
    private String surveyMode = null;
    private String taskAssign = null;
    private String taskClose = null;
    private String techServiceSLAUpdate = null;
    private String terms = null;
    private String thankMessage = null;
    private String unResolvedRoleNotifyList = null;
    private String updateDCTask = null;
    private String updatedRequester = null;
    private String updatedTechnician = null;
    private String usersToNotifyOnApprAction = null;
    private String waitingEditor = null;
    private String waitingRequester = null;

    /**
     * Getters hand back the stored reference as is and never substitute a default for null.
     */
    public String getApproveRequesterNotif() {
        return approveRequesterNotif;
    }

    public String getCancelledEditor() {
        return cancelledEditor;
    }

    public String getDefModule() {
        return defModule;
    }

    public String getDefaultImpact() {
        return defaultImpact;
    }

    public String getDefaultRequestType() {
        return defaultRequestType;
    }

    public String getDefaultUrgency() {
        return defaultUrgency;
    }

    public String getEmailCCReqReply() {
        return emailCCReqReply;
    }

    public String getEmailCCUserRecClosed() {
        return emailCCUserRecClosed;
    }

    /**
     * This setter and the other two emailCCUserRec setters sit next to their getters, not in the
     * alphabetical setter block further down, so a search in that block misses them.
     */
    public void setEmailCCUserRecClosed(String emailCCUserRecClosed) {
        this.emailCCUserRecClosed = emailCCUserRecClosed;
    }

    public String getEmailCCUserRecReceived() {
        return emailCCUserRecReceived;
    }

    public void setEmailCCUserRecReceived(String emailCCUserRecReceived) {
        this.emailCCUserRecReceived = emailCCUserRecReceived;
    }

    public String getEmailCCUserRecResolved() {
        return emailCCUserRecResolved;
    }

    public void setEmailCCUserRecResolved(String emailCCUserRecResolved) {
        this.emailCCUserRecResolved = emailCCUserRecResolved;
    }

    public String getEmailReqOnAssignTech() {
        return emailReqOnAssignTech;
    }

    public String getEmailReqOnLoginInfo() {
        return emailReqOnLoginInfo;
    }

    public String getEmailReqOnThread() {
        return emailReqOnThread;
    }

    public String getEmailReqOnUpdate() {
        return emailReqOnUpdate;
    }

    public String getEmailRequesterOnResolved() {
        return emailRequesterOnResolved;
    }

    public String getEmailShareTech() {
        return emailShareTech;
    }

    /**
     * This setter is also placed beside its getter, as is setEmailShareUser below.
     */
    public void setEmailShareTech(String emailShareTech) {
        this.emailShareTech = emailShareTech;
    }

    public String getEmailShareUser() {
        return emailShareUser;
    }

    public void setEmailShareUser(String emailShareUser) {
        this.emailShareUser = emailShareUser;
    }

    public String getEmailSystemError() {
        return emailSystemError;
    }

    public String getEmailTechNewReq() {
        return emailTechNewReq;
    }

    public String getEmailTechOnNewUser() {
        return emailTechOnNewUser;
    }

    public String getEmailTechOnQAdd() {
        return emailTechOnQAdd;
    }

    public String getEmailTechOnQEdit() {
        return emailTechOnQEdit;
    }

    public String getEmailTechOnReqClose() {
        return emailTechOnReqClose;
    }

    public String getEmailTechOnReqReopen() {
        return emailTechOnReqReopen;
    }

    /**
     * Boolean properties use get rather than is. JavaBeans introspection accepts a get method
     * returning boolean as the read method, so Struts and JSP tags find these under the plain
     * property name.
     */
    public boolean getEmailTechOnRequesterEdit() {
        return emailTechOnRequesterEdit;
    }

    public String getEmailTechOnThread() {
        return emailTechOnThread;
    }

    public String getEmailTechOnUnpickedQReq() {
        return emailTechOnUnpickedQReq;
    }

    public boolean getEmailTechsOnCancelled() {
        return emailTechsOnCancelled;
    }

    public boolean getEmailTechsOnReqCancel() {
        return emailTechsOnReqCancel;
    }

    public boolean getEmailTechsOnRevertReqCancel() {
        return emailTechsOnRevertReqCancel;
    }

    public String getEmaildeptaskclose() {
        return emaildeptaskclose;
    }

    public String getEnableSurvey() {
        return enableSurvey;
    }

    public String getErrorNotifyList() {
        return errorNotifyList;
    }

    public String getExcludeTechnician() {
        return excludeTechnician;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public String getGroupProperty() {
        return groupProperty;
    }

    public String getLeaveApplyAdminNotify() {
        return leaveApplyAdminNotify;
    }

    public String getLeaveApplyGroupNotify() {
        return leaveApplyGroupNotify;
    }

    public String getLeaveCancelAdminNotify() {
        return leaveCancelAdminNotify;
    }

    public String getLeaveCancelGroupNotify() {
        return leaveCancelGroupNotify;
    }

    public String getLeaveList() {
        return leaveList;
    }

    public String getMessage() {
        return message;
    }

    public String getModifiedEditor() {
        return modifiedEditor;
    }

    public String getModifiedRequester() {
        return modifiedRequester;
    }

    public boolean getNotifyApprOnApprovalClarificationReply() {
        return notifyApprOnApprovalClarificationReply;
    }

    public String getNotifyList() {
        return notifyList;
    }

    public boolean getNotifyNewReqOnPendingClarification() {
        return notifyNewReqOnPendingClarification;
    }

    public String getNotifyOnApprAction() {
        return notifyOnApprAction;
    }

    public String getNotifyOnOrgRoleUnResolved() {
        return notifyOnOrgRoleUnResolved;
    }

    public boolean getNotifyReqOnApprovalClarificationAdd() {
        return notifyReqOnApprovalClarificationAdd;
    }

    public boolean getNotifyReqOnApprovalClarificationReply() {
        return notifyReqOnApprovalClarificationReply;
    }

    public String getNotifyReqOnRequestApproveOrReject() {
        return notifyReqOnRequestApproveOrReject;
    }

    public boolean getNotifyReqOnRequestCanceled() {
        return notifyReqOnRequestCanceled;
    }

    public String getNotifyReqOnRequestMove() {
        return notifyReqOnRequestMove;
    }

    public boolean getNotifyReqOnRequestingCancel() {
        return notifyReqOnRequestingCancel;
    }

    public boolean getNotifyReqOnRevokeCancel() {
        return notifyReqOnRevokeCancel;
    }

    public String getNotifyReqOnTechMail() {
        return notifyReqOnTechMail;
    }

    public boolean getNotifyTechOnRequestCanceled() {
        return notifyTechOnRequestCanceled;
    }

    public boolean getNotifyTechOnRequestingCancel() {
        return notifyTechOnRequestingCancel;
    }

    public boolean getNotifyTechOnRevokeCancel() {
        return notifyTechOnRevokeCancel;
    }

    /**
     * Only these fifteen numbered getters exist, so a page naming any other number, such as
     * property10, fails at property lookup.
     */
    public String getProperty1() {
        return property1;
    }

    public String getProperty12() {
        return property12;
    }

    public String getProperty15() {
        return property15;
    }

    public String getProperty16() {
        return property16;
    }

    public String getProperty19() {
        return property19;
    }

    public String getProperty2() {
        return property2;
    }

    public String getProperty20() {
        return property20;
    }

    public String getProperty22() {
        return property22;
    }

    public String getProperty3() {
        return property3;
    }

    public String getProperty4() {
        return property4;
    }

    public String getProperty5() {
        return property5;
    }

    public String getProperty6() {
        return property6;
    }

    public String getProperty7() {
        return property7;
    }

    public String getProperty8() {
        return property8;
    }

    public String getProperty9() {
        return property9;
    }

    public String getReqCancelNotifyList() {
        return reqCancelNotifyList;
    }

    public String getReqCancelledNotifyList() {
        return reqCancelledNotifyList;
    }

    public String getReqRevertCancelNotifyList() {
        return reqRevertCancelNotifyList;
    }

    public String getReqServiceSLAUpdate() {
        return reqServiceSLAUpdate;
    }

    public String getRequestCloseNotifyList() {
        return requestCloseNotifyList;
    }

    /**
     * Returns the field named plainly selected, distinct from the seven selected-prefixed fields
     * that follow.
     */
    public String getSelected() {
        return selected;
    }

    public String getSelectedCloseNotify() {
        return selectedCloseNotify;
    }

    public String getSelectedError() {
        return selectedError;
    }

    public String getSelectedLeave() {
        return selectedLeave;
    }

    public String getSelectedReqCancelNotify() {
        return selectedReqCancelNotify;
    }

    public String getSelectedReqCancelledNotify() {
        return selectedReqCancelledNotify;
    }

    public String getSelectedRevertCancelNotify() {
        return selectedRevertCancelNotify;
    }

    public String getSelectedUnResolvedNotify() {
        return selectedUnResolvedNotify;
    }

    public String getSender() {
        return sender;
    }

    public String getSigningAuthority() {
        return signingAuthority;
    }

    public String getSmsTechNewReq() {
        return smsTechNewReq;
    }

    public String getSubmit() {
        return submit;
    }

    public String getSuccMessage() {
        return succMessage;
    }

    public String getSurFrequency1() {
        return surFrequency1;
    }

    public String getSurFrequency2() {
        return surFrequency2;
    }

    public String getSurveyDescription() {
        return surveyDescription;
    }

    public String getSurveyMode() {
        return surveyMode;
    }

    public String getTaskAssign() {
        return taskAssign;
    }

    public String getTaskClose() {
        return taskClose;
    }

    public String getTechServiceSLAUpdate() {
        return techServiceSLAUpdate;
    }

    public String getTerms() {
        return terms;
    }

    public String getThankMessage() {
        return thankMessage;
    }

    public String getUnResolvedRoleNotifyList() {
        return unResolvedRoleNotifyList;
    }

    public String getUpdateDCTask() {
        return updateDCTask;
    }

    public String getUpdatedRequester() {
        return updatedRequester;
    }

    public String getUpdatedTechnician() {
        return updatedTechnician;
    }

    public String getUsersToNotifyOnApprAction() {
        return usersToNotifyOnApprAction;
    }

    public String getWaitingEditor() {
        return waitingEditor;
    }

    public String getWaitingRequester() {
        return waitingRequester;
    }

    /**
     * The setters from here on store the argument without copying, trimming or checking it, so
     * passing null turns a String field back to null.
     */
    public void setApproveRequesterNotif(String approveRequesterNotif) {
        this.approveRequesterNotif = approveRequesterNotif;
    }

    public void setCancelledEditor(String cancelledEditor) {
        this.cancelledEditor = cancelledEditor;
    }

    public void setDefModule(String defModule) {
        this.defModule = defModule;
    }

    public void setDefaultImpact(String defaultImpact) {
        this.defaultImpact = defaultImpact;
    }

    public void setDefaultRequestType(String defaultRequestType) {
        this.defaultRequestType = defaultRequestType;
    }

    public void setDefaultUrgency(String defaultUrgency) {
        this.defaultUrgency = defaultUrgency;
    }

    public void setEmailCCReqReply(String emailCCReqReply) {
        this.emailCCReqReply = emailCCReqReply;
    }

    public void setEmailReqOnAssignTech(String emailReqOnAssignTech) {
        this.emailReqOnAssignTech = emailReqOnAssignTech;
    }

    public void setEmailReqOnLoginInfo(String emailReqOnLoginInfo) {
        this.emailReqOnLoginInfo = emailReqOnLoginInfo;
    }

    public void setEmailReqOnThread(String emailReqOnThread) {
        this.emailReqOnThread = emailReqOnThread;
    }

    public void setEmailReqOnUpdate(String emailReqOnUpdate) {
        this.emailReqOnUpdate = emailReqOnUpdate;
    }

    public void setEmailRequesterOnResolved(String emailRequesterOnResolved) {
        this.emailRequesterOnResolved = emailRequesterOnResolved;
    }

    public void setEmailSystemError(String emailSystemError) {
        this.emailSystemError = emailSystemError;
    }

    public void setEmailTechNewReq(String emailTechNewReq) {
        this.emailTechNewReq = emailTechNewReq;
    }

    public void setEmailTechOnNewUser(String emailTechOnNewUser) {
        this.emailTechOnNewUser = emailTechOnNewUser;
    }

    public void setEmailTechOnQAdd(String emailTechOnQAdd) {
        this.emailTechOnQAdd = emailTechOnQAdd;
    }

    public void setEmailTechOnQEdit(String emailTechOnQEdit) {
        this.emailTechOnQEdit = emailTechOnQEdit;
    }

    public void setEmailTechOnReqClose(String emailTechOnReqClose) {
        this.emailTechOnReqClose = emailTechOnReqClose;
    }

    public void setEmailTechOnReqReopen(String emailTechOnReqReopen) {
        this.emailTechOnReqReopen = emailTechOnReqReopen;
    }

    /**
     * Struts converts the parameter text to boolean before calling this; with the default
     * converter, values such as true, on or yes become true.
     */
    public void setEmailTechOnRequesterEdit(boolean emailTechOnRequesterEdit) {
        this.emailTechOnRequesterEdit = emailTechOnRequesterEdit;
    }

    public void setEmailTechOnThread(String emailTechOnThread) {
        this.emailTechOnThread = emailTechOnThread;
    }

    public void setEmailTechOnUnpickedQReq(String emailTechOnUnpickedQReq) {
        this.emailTechOnUnpickedQReq = emailTechOnUnpickedQReq;
    }

    public void setEmailTechsOnCancelled(boolean emailTechsOnCancelled) {
        this.emailTechsOnCancelled = emailTechsOnCancelled;
    }

    public void setEmailTechsOnReqCancel(boolean emailTechsOnReqCancel) {
        this.emailTechsOnReqCancel = emailTechsOnReqCancel;
    }

    public void setEmailTechsOnRevertReqCancel(boolean emailTechsOnRevertReqCancel) {
        this.emailTechsOnRevertReqCancel = emailTechsOnRevertReqCancel;
    }

    public void setEmaildeptaskclose(String emaildeptaskclose) {
        this.emaildeptaskclose = emaildeptaskclose;
    }

    public void setEnableSurvey(String enableSurvey) {
        this.enableSurvey = enableSurvey;
    }

    public void setErrorNotifyList(String errorNotifyList) {
        this.errorNotifyList = errorNotifyList;
    }

    public void setExcludeTechnician(String excludeTechnician) {
        this.excludeTechnician = excludeTechnician;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public void setGroupProperty(String groupProperty) {
        this.groupProperty = groupProperty;
    }

    public void setLeaveApplyAdminNotify(String leaveApplyAdminNotify) {
        this.leaveApplyAdminNotify = leaveApplyAdminNotify;
    }

    public void setLeaveApplyGroupNotify(String leaveApplyGroupNotify) {
        this.leaveApplyGroupNotify = leaveApplyGroupNotify;
    }

    public void setLeaveCancelAdminNotify(String leaveCancelAdminNotify) {
        this.leaveCancelAdminNotify = leaveCancelAdminNotify;
    }

    public void setLeaveCancelGroupNotify(String leaveCancelGroupNotify) {
        this.leaveCancelGroupNotify = leaveCancelGroupNotify;
    }

    public void setLeaveList(String leaveList) {
        this.leaveList = leaveList;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setModifiedEditor(String modifiedEditor) {
        this.modifiedEditor = modifiedEditor;
    }

    public void setModifiedRequester(String modifiedRequester) {
        this.modifiedRequester = modifiedRequester;
    }

    public void setNotifyApprOnApprovalClarificationReply(boolean notifyApprOnApprovalClarificationReply) {
        this.notifyApprOnApprovalClarificationReply = notifyApprOnApprovalClarificationReply;
    }

    public void setNotifyList(String notifyList) {
        this.notifyList = notifyList;
    }

    public void setNotifyNewReqOnPendingClarification(boolean notifyNewReqOnPendingClarification) {
        this.notifyNewReqOnPendingClarification = notifyNewReqOnPendingClarification;
    }

    public void setNotifyOnApprAction(String notifyOnApprAction) {
        this.notifyOnApprAction = notifyOnApprAction;
    }

    public void setNotifyOnOrgRoleUnResolved(String notifyOnOrgRoleUnResolved) {
        this.notifyOnOrgRoleUnResolved = notifyOnOrgRoleUnResolved;
    }

    public void setNotifyReqOnApprovalClarificationAdd(boolean notifyReqOnApprovalClarificationAdd) {
        this.notifyReqOnApprovalClarificationAdd = notifyReqOnApprovalClarificationAdd;
    }

    public void setNotifyReqOnApprovalClarificationReply(boolean notifyReqOnApprovalClarificationReply) {
        this.notifyReqOnApprovalClarificationReply = notifyReqOnApprovalClarificationReply;
    }

    public void setNotifyReqOnRequestApproveOrReject(String notifyReqOnRequestApproveOrReject) {
        this.notifyReqOnRequestApproveOrReject = notifyReqOnRequestApproveOrReject;
    }

    public void setNotifyReqOnRequestCanceled(boolean notifyReqOnRequestCanceled) {
        this.notifyReqOnRequestCanceled = notifyReqOnRequestCanceled;
    }

    public void setNotifyReqOnRequestMove(String notifyReqOnRequestMove) {
        this.notifyReqOnRequestMove = notifyReqOnRequestMove;
    }

    public void setNotifyReqOnRequestingCancel(boolean notifyReqOnRequestingCancel) {
        this.notifyReqOnRequestingCancel = notifyReqOnRequestingCancel;
    }

    public void setNotifyReqOnRevokeCancel(boolean notifyReqOnRevokeCancel) {
        this.notifyReqOnRevokeCancel = notifyReqOnRevokeCancel;
    }

    public void setNotifyReqOnTechMail(String notifyReqOnTechMail) {
        this.notifyReqOnTechMail = notifyReqOnTechMail;
    }

    public void setNotifyTechOnRequestCanceled(boolean notifyTechOnRequestCanceled) {
        this.notifyTechOnRequestCanceled = notifyTechOnRequestCanceled;
    }

    public void setNotifyTechOnRequestingCancel(boolean notifyTechOnRequestingCancel) {
        this.notifyTechOnRequestingCancel = notifyTechOnRequestingCancel;
    }

    public void setNotifyTechOnRevokeCancel(boolean notifyTechOnRevokeCancel) {
        this.notifyTechOnRevokeCancel = notifyTechOnRevokeCancel;
    }

    public void setProperty1(String property1) {
        this.property1 = property1;
    }

    public void setProperty12(String property12) {
        this.property12 = property12;
    }

    public void setProperty15(String property15) {
        this.property15 = property15;
    }

    public void setProperty16(String property16) {
        this.property16 = property16;
    }

    public void setProperty19(String property19) {
        this.property19 = property19;
    }

    public void setProperty2(String property2) {
        this.property2 = property2;
    }

    public void setProperty20(String property20) {
        this.property20 = property20;
    }

    public void setProperty22(String property22) {
        this.property22 = property22;
    }

    public void setProperty3(String property3) {
        this.property3 = property3;
    }

    public void setProperty4(String property4) {
        this.property4 = property4;
    }

    public void setProperty5(String property5) {
        this.property5 = property5;
    }

    public void setProperty6(String property6) {
        this.property6 = property6;
    }

    public void setProperty7(String property7) {
        this.property7 = property7;
    }

    public void setProperty8(String property8) {
        this.property8 = property8;
    }

    public void setProperty9(String property9) {
        this.property9 = property9;
    }

    public void setReqCancelNotifyList(String reqCancelNotifyList) {
        this.reqCancelNotifyList = reqCancelNotifyList;
    }

    public void setReqCancelledNotifyList(String reqCancelledNotifyList) {
        this.reqCancelledNotifyList = reqCancelledNotifyList;
    }

    public void setReqRevertCancelNotifyList(String reqRevertCancelNotifyList) {
        this.reqRevertCancelNotifyList = reqRevertCancelNotifyList;
    }

    public void setReqServiceSLAUpdate(String reqServiceSLAUpdate) {
        this.reqServiceSLAUpdate = reqServiceSLAUpdate;
    }

    public void setRequestCloseNotifyList(String requestCloseNotifyList) {
        this.requestCloseNotifyList = requestCloseNotifyList;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setSelectedCloseNotify(String selectedCloseNotify) {
        this.selectedCloseNotify = selectedCloseNotify;
    }

    public void setSelectedError(String selectedError) {
        this.selectedError = selectedError;
    }

    public void setSelectedLeave(String selectedLeave) {
        this.selectedLeave = selectedLeave;
    }

    public void setSelectedReqCancelNotify(String selectedReqCancelNotify) {
        this.selectedReqCancelNotify = selectedReqCancelNotify;
    }

    public void setSelectedReqCancelledNotify(String selectedReqCancelledNotify) {
        this.selectedReqCancelledNotify = selectedReqCancelledNotify;
    }

    public void setSelectedRevertCancelNotify(String selectedRevertCancelNotify) {
        this.selectedRevertCancelNotify = selectedRevertCancelNotify;
    }

    public void setSelectedUnResolvedNotify(String selectedUnResolvedNotify) {
        this.selectedUnResolvedNotify = selectedUnResolvedNotify;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSigningAuthority(String signingAuthority) {
        this.signingAuthority = signingAuthority;
    }

    public void setSmsTechNewReq(String smsTechNewReq) {
        this.smsTechNewReq = smsTechNewReq;
    }

    /**
     * Called on every populate that carries a submit parameter, so the field reflects only the
     * latest request.
     */
    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public void setSuccMessage(String succMessage) {
        this.succMessage = succMessage;
    }

    public void setSurFrequency1(String surFrequency1) {
        this.surFrequency1 = surFrequency1;
    }

    public void setSurFrequency2(String surFrequency2) {
        this.surFrequency2 = surFrequency2;
    }

    public void setSurveyDescription(String surveyDescription) {
        this.surveyDescription = surveyDescription;
    }

    public void setSurveyMode(String surveyMode) {
        this.surveyMode = surveyMode;
    }

    public void setTaskAssign(String taskAssign) {
        this.taskAssign = taskAssign;
    }

    public void setTaskClose(String taskClose) {
        this.taskClose = taskClose;
    }

    public void setTechServiceSLAUpdate(String techServiceSLAUpdate) {
        this.techServiceSLAUpdate = techServiceSLAUpdate;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public void setThankMessage(String thankMessage) {
        this.thankMessage = thankMessage;
    }

    public void setUnResolvedRoleNotifyList(String unResolvedRoleNotifyList) {
        this.unResolvedRoleNotifyList = unResolvedRoleNotifyList;
    }

    public void setUpdateDCTask(String updateDCTask) {
        this.updateDCTask = updateDCTask;
    }

    public void setUpdatedRequester(String updatedRequester) {
        this.updatedRequester = updatedRequester;
    }

    public void setUpdatedTechnician(String updatedTechnician) {
        this.updatedTechnician = updatedTechnician;
    }

    public void setUsersToNotifyOnApprAction(String usersToNotifyOnApprAction) {
        this.usersToNotifyOnApprAction = usersToNotifyOnApprAction;
    }

    public void setWaitingEditor(String waitingEditor) {
        this.waitingEditor = waitingEditor;
    }

    /**
     * Each new field needs both a getter and a setter following the JavaBeans naming, or Struts
     * will neither fill nor read it.
     */
    public void setWaitingRequester(String waitingRequester) {
        this.waitingRequester = waitingRequester;
    }
}
