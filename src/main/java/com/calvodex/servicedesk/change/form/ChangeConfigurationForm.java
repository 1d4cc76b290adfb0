/*
 * Holds eight change-management switches as boolean bean properties on a Struts ActionForm, so
 * request parameters are bound through the setters and read back through the getters. Every field
 * starts false, and a setter runs only when its parameter is present in the request.
 */
package com.calvodex.servicedesk.change.form;

import org.apache.struts.action.ActionForm;

public class ChangeConfigurationForm extends ActionForm
{

	/**
	 * Each field has exactly one getter and one setter below, and no field is derived from
	 * another.
	 */
	private boolean globalEditOnAllStages;
	private boolean cabAutoAttachments;
	private boolean allowUserAsApprover;
	private boolean restrictResetLevel;
	private boolean deleteWFApprovalLevels;
	private boolean autoSendRecommendMail;
	private boolean allowMSPCabs;
	private boolean allowMSPRequestsForChangeAssociation;

	public boolean isGlobalEditOnAllStages() {
		return globalEditOnAllStages;
	}
	public void setGlobalEditOnAllStages(boolean globalEditOnAllStages) {
		this.globalEditOnAllStages = globalEditOnAllStages;
	}
	public boolean isCabAutoAttachments() {
		return cabAutoAttachments;
	}
	public void setCabAutoAttachments(boolean cabAutoAttachments) {
		this.cabAutoAttachments = cabAutoAttachments;
	}
	public boolean isAllowUserAsApprover() {
		return allowUserAsApprover;
	}
	public void setAllowUserAsApprover(boolean allowUserAsApprover) {
		this.allowUserAsApprover = allowUserAsApprover;
	}
	public boolean isRestrictResetLevel() {
		return restrictResetLevel;
	}
	public void setRestrictResetLevel(boolean restrictResetLevel) {
		this.restrictResetLevel = restrictResetLevel;
	}
	public boolean isDeleteWFApprovalLevels() {
		return deleteWFApprovalLevels;
	}
	public void setDeleteWFApprovalLevels(boolean deleteWFApprovalLevels) {
		this.deleteWFApprovalLevels = deleteWFApprovalLevels;
	}
	public boolean isAutoSendRecommendMail() {
		return autoSendRecommendMail;
	}
	public void setAutoSendRecommendMail(boolean autoSendRecommendMail) {
		this.autoSendRecommendMail = autoSendRecommendMail;
	}

	/**
	 * These two pairs use get rather than is; JavaBeans introspection accepts either prefix for a
	 * boolean property, so they bind the same way as the pairs above.
	 */
	public boolean getAllowMSPCabs() {
		return this.allowMSPCabs;
	}
	public void setAllowMSPCabs(boolean allowMSPCabs) {
		this.allowMSPCabs = allowMSPCabs;
	}
	public boolean getAllowMSPRequestsForChangeAssociation() {
		return this.allowMSPRequestsForChangeAssociation;
	}
	public void setAllowMSPRequestsForChangeAssociation(boolean allowMSPRequestsForChangeAssociation) {
		this.allowMSPRequestsForChangeAssociation = allowMSPRequestsForChangeAssociation;
	}
}
