package com.adventnet.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies values from a change submission into a new change's value map, copies implementation
 * tasks, attachments and inline images, and re-applies SLA and escalations when SLA-related fields
 * change.
 */
public class ChangeManagementUtil {

    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    private static SLAUtil slaUtil = null;

    /**
     * Asset IDs are copied as they are. Service IDs are kept only if they are keys of the service
     * definition map, and others are dropped with a log entry. A null collection leaves its key
     * out of values. An empty service collection still puts an empty array under SERVICEID.
     * Example: services [5, 9] with map keys {5} gives SERVICEID = ["5"].
     */
    private void copyAssetServices(SubmissionForm submissionFormObject, HashMap values) throws Exception {
        if (submissionFormObject.getAssetId() != null) {
            String[] elements = new String[submissionFormObject.getAssetId().size()];
            Collection<Long> assetsList = submissionFormObject.getAssetId();
            Object[] asset = assetsList.toArray();
            for (int index = 0; index < submissionFormObject.getAssetId().size(); index++) {
                elements[index] = String.valueOf(asset[index]);
            }
            values.put("ASSETID", elements);
        }
        if (submissionFormObject.getServiceId() != null) {
            ArrayList<String> elementList = new ArrayList<String>();
            Collection<Long> servicesList = submissionFormObject.getServiceId();
            Object[] services = servicesList.toArray();
            Map serviceMap = SDUtil.serviceDefinition();
            for (int index = 0; index < submissionFormObject.getServiceId().size(); index++) {
                Long serviceId = (Long) services[index];
                // The key check uses Long equality, so a service matches only if the map keys are
                // Long as well.
                if (serviceMap.keySet().contains(serviceId)) {
                    elementList.add(String.valueOf(services[index]));
                } else {
                    logger.log(Level.INFO, " ServicesAffected has a value which is set for not further usage,hence  not copied ");
                }
            }
            String[] elements = new String[elementList.size()];
            elementList.toArray(elements);
            values.put("SERVICEID", elements);
        }
    }

    /**
     * The additional-fields map must not be null. UDF_DATE fields and null values are never
     * copied. UDF_CHAR fields are copied only if a field of the same name is in udf_Fields. Every
     * other field is copied as its string form.
     */
    private void copyAdditionalFields(SubmissionForm submissionFormObject, HashMap values, List udf_Fields) throws Exception {
        Map additionalFields = submissionFormObject.getAdditional_fields();
        Set additionalset = additionalFields.keySet();
        Iterator keyIterator = additionalset.iterator();
        while (keyIterator.hasNext()) {
            String fieldName = String.valueOf(keyIterator.next());
            Object fieldValue = additionalFields.get(fieldName);
            if (!fieldName.startsWith("UDF_DATE") && fieldValue != null) {
                if (fieldName.startsWith("UDF_CHAR")) {
                    Iterator udfIterator = udf_Fields.iterator();
                    while (udfIterator.hasNext()) {
                        FieldDetail fd = (FieldDetail) udfIterator.next();
                        // For a pick list, the value is copied only if the allowed values contain
                        // the same object. A rejected value does not stop the loop; it goes on to
                        // later entries.
                        if (fd.getName().equals(fieldName) && fd.getType().equals("Pick List")) {
                            List allowedValues = fd.getAllowedValues();
                            if (allowedValues.contains(fieldValue)) {
                                values.put(fieldName, String.valueOf(fieldValue));
                                break;
                            } else {
                                logger.log(Level.FINE, " Additional Field Value " + fieldValue + " is set for not further usage,hence not copied ");
                            }
                        } else if (fd.getName().equals(fieldName)) {
                            values.put(fieldName, String.valueOf(fieldValue));
                            break;
                        }
                    }
                } else {
                    values.put(fieldName, String.valueOf(fieldValue));
                }
            }
        }
    }

    /**
     * Category, subcategory and item are copied top down. A subcategory is copied only if its
     * category was, and an item only if its subcategory was. Each level must also pass its
     * association check with the level above.
     */
    private void copyCSIValues(SubmissionForm submissionFormObject, HashMap values) throws Exception {
        Long categoryID = submissionFormObject.getCategoryID();
        Long subCategoryID = submissionFormObject.getSubCategoryId();
        Long itemID = submissionFormObject.getItemId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        Boolean isvalidCat = sdpBridge.isValidCategory(categoryID);
        if (categoryID != null && isvalidCat) {
            values.put("CATEGORYID", String.valueOf(categoryID));
            if (subCategoryID != null) {
                Boolean isCS = sdpBridge.isCSAssociated(categoryID, subCategoryID);
                if (isCS) {
                    values.put("SUBCATEGORYID", String.valueOf(subCategoryID));
                    if (itemID != null) {
                        Boolean isSI = sdpBridge.isSIAssociated(subCategoryID, itemID);
                        if (isSI) {
                            values.put("ITEMID", String.valueOf(itemID));
                        } else {
                            logger.log(Level.INFO, "Item :" + SDUtil.getItemName(itemID, null) + " which are set for not further usage,hence  not copied ");
                        }
                    }
                } else if (subCategoryID != null) {
                    logger.log(Level.INFO, "Sub category value : " + SDUtil.getSubCategoryName(subCategoryID, null) + " which are set for not further usage,hence  not copied ");
                }
            }
        } else if (categoryID != null) {
            logger.log(Level.INFO, "Category value : " + SDUtil.getCategoryName(categoryID, null) + " which is  set for not further usage,hence  not copied ");
        }
    }

    /**
     * Rewrites each inline image src in description so it points at a copy under the new change,
     * copying the file as it goes. Splitting on "<img" means every part after the first begins
     * inside an img tag. A null description returns null.
     */
    public String getModifiedDesc(String description, String moduleName, Long changeID, Long oldChangeId, Long planid) throws Exception {

        try {
            boolean error = false;
            String modDesc = null;
            if (description != null) {
                String[] descriptionParts = description.split("<img");
                String inline_image = null;
                modDesc = description;
                for (int i = 1; i < descriptionParts.length; i++) {
                    // The error flag is reset for each image, so one failed copy only affects its
                    // own tag.
                    error = false;
                    // Skips the leading "/" of the src value
                    String srcPath = descriptionParts[i].substring(descriptionParts[i].indexOf("src=\"") + 6);
                    srcPath = srcPath.substring(0, srcPath.indexOf("\""));
                    String destPath = new String();
                    String attachmentPathHome = serviceDeskUtil.getServerHomeDir();
                    if (moduleName.equals("Change")) {
                        // For "Change", the image name is whatever follows the first occurrence of
                        // the old ID's digits plus one separator. Example: src
                        // "inlineimages/Change/101/pic.png" with oldChangeId 101 finds "101" at
                        // 20, so 20 + 3 + 1 = 24 gives "pic.png".
                        int length = srcPath.indexOf(String.valueOf(oldChangeId));
                        inline_image = srcPath.substring(length + String.valueOf(oldChangeId).length() + 1);
                        srcPath = "inlineimages" + File.separator + "Change" + File.separator + oldChangeId + File.separator + inline_image;
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID;
                    } else if (moduleName.equals("Change_descriptive_fields")) {
                        String fieldName = "change_descriptive_field";
                        int moduleIndex = srcPath.lastIndexOf("/");
                        // The field ID is the segment after "change_descriptive_field/", which is
                        // 25 characters long. This is outside the inner try, so a non-numeric ID
                        // at Long.valueOf aborts the whole method, not just this image.
                        String descriptiveFieldId = descriptionParts[i].substring(descriptionParts[i].indexOf("change_descriptive_field/") + 25);
                        descriptiveFieldId = descriptiveFieldId.substring(0, descriptiveFieldId.indexOf("/"));
                        inline_image = srcPath.substring((moduleIndex + File.separator.length()));
                        srcPath = "inlineimages" + File.separator + "Change" + File.separator + oldChangeId + File.separator + fieldName + File.separator + Long.valueOf(descriptiveFieldId) + File.separator + inline_image;
                        // The copy goes under planid, not under the old descriptive field ID.
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID + File.separator + fieldName + File.separator + planid;
                    }
                    try {
                        FileGenerator fileGen = new FileGenerator();
                        File srcBase = new File(attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + oldChangeId);
                        File srcFile = new File(attachmentPathHome + File.separator + srcPath);
                        File destDir = new File(destPath);
                        File destFile = new File(destPath + File.separator + inline_image);
                        // Both canonical paths must stay under their base directory. A failure
                        // throws here and is caught below, which removes the tag instead of
                        // copying the file.
                        if (!isWithinDirectory(srcBase, srcFile) || !isWithinDirectory(destDir, destFile)) {
                            throw new IOException("Invalid inline image path : " + inline_image);
                        }
                        fileGen.createDirectoryOrFile(destPath, "");
                        destPath = destPath + File.separator + inline_image;
                        fileGen.copyFile(attachmentPathHome + File.separator + srcPath, destPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = true;
                    }

                    // The removal matches only a tag written exactly as <img src="..." /> with the
                    // rebuilt relative path.
                    if (error) {
                        int index = descriptionParts[i].indexOf("<br />");
                        String sub = "<img src=\"" + srcPath + "\" />";
                        modDesc = modDesc.replace(sub, "");
                        logger.log(Level.FINE, "the modified desc" + modDesc);
                    } else {
                        // This makes destPath relative to the server home, so it starts with a
                        // separator. Backslashes become forward slashes so the path matches the
                        // URL form used in the description.
                        destPath = destPath.replace(attachmentPathHome, "");
                        if (srcPath.contains("\\") || destPath.contains("\\")) {
                            srcPath = srcPath.replace("\\", "/");
                            destPath = destPath.replace("\\", "/");
                        }

                        // replace rewrites every occurrence. Example:
                        // "/inlineimages/Change/101/pic.png" becomes
                        // "/inlineimages/Change/202/pic.png" everywhere it appears.
                        modDesc = modDesc.replace("/" + srcPath, destPath);

                    }

                }

            }
            return modDesc;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A separator is appended to the base so that a sibling such as ".../1010/x" is not accepted
     * under ".../101". A target equal to the base itself fails. Canonical paths resolve ".."
     * segments before the comparison.
     */
    private static boolean isWithinDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Only one list call is made with row_count 50, so at most 50 attachments are copied. Each one
     * is re-added to the new change from its file on disk. A missing description becomes "" and a
     * missing authentication_id becomes 0.
     */
    private void copyChangeAttachments(Long newChangeId, Long oldChangeId) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String oldAttPath = "/changes/" + oldChangeId + "/attachments";
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 50);
        APIRequest oldAttReq = SDPAPIUtil.invokeListAPICall("attachment", listInfo, oldAttPath, userId, true, false);
        JSONArray oldAttachments = (oldAttReq.result.getResultJSON(EntityOperation.GET)).getJSONArray("attachments");

        Entity entity = Entity.getByName("change");
        Field attachField = EntityFields.getFieldByName(entity, "attachments");
        String urlPath = "/changes/" + newChangeId + "/attachments";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);

        for (int j = 0; j < oldAttachments.length(); j++) {
            JSONObject attachObject = oldAttachments.getJSONObject(j);

            String description = attachObject.optString("description");
            String filePath = attachObject.getString("path");
            File file = new File(AttachmentUtil.getInstance().getAbsolutePath(filePath));
            Long authId = attachObject.optLong("authentication_id");
            AttachmentUtil.getInstance().handleAttachments(file, authId, navInfo, entity, newChangeId, attachField, userId, description);
        }

    }

    /**
     * The task forms of the given change form are changed in place and reassigned to newChangeID.
     * Each is set to Open, has its times, completion, cost and comments cleared, and is marked as
     * created by the current user now. Task history is updated once after all tasks. This also
     * happens for an empty list, but not for a null one.
     */
    public void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject, Long newChangeID) throws Exception {
        try {
            ImplementationForm implementationFormObject = changeFormObject.getImplementationFormObject();
            List taskList = implementationFormObject.getTaskForms();
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            logger.log(Level.FINE, "In copy change-implementation stage for (change to be copied)changeID" + oldChangeID + " copied change" + newChangeID + " with task list" + taskList);
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    logger.log(Level.FINE, "In copying implementation stage : task details" + taskList.get(i));
                    TaskDetailsForm changeToTaskForm = (TaskDetailsForm) taskList.get(i);
                    String desc = changeToTaskForm.getDescription();
                    changeToTaskForm.setDescription(desc);
                    changeToTaskForm.setAssocentity(newChangeID);
                    changeToTaskForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
                    changeToTaskForm.setSchedStartTime(null);
                    changeToTaskForm.setActualEndTime(null);
                    changeToTaskForm.setSchedEndTime(null);
                    changeToTaskForm.setActualStartTime(null);
                    changeToTaskForm.setPerOfCompletion(null);
                    changeToTaskForm.setAdditionalCost(null);
                    changeToTaskForm.setComments(null);
                    changeToTaskForm.setCreatedBy(userID);
                    changeToTaskForm.setCreatedDate(System.currentTimeMillis());
                    TaskUtils.getInstance().addTaskPrePostHandlings(changeToTaskForm);
                }
                CMQueryUtil.getInstance().updateTaskHistory(newChangeID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying implementation stage" + e);
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Builds the template's mandatory fields as form names. Display names found in the DB-name
     * mapping are taken first and removed from the returned set. Any left over are matched against
     * UDF display names. Names that match neither are dropped. Returns true and records the
     * missing names in history when values lacks any of them. Example: mandatory {CATEGORYID,
     * UDF_CHAR1} with values holding only CATEGORYID records {UDF_CHAR1}.
     */
    private Boolean logSkippedMandatoryFields(HashMap values, Long tempId, Long changeId, ArrayList udf_fields) throws Exception {

        ChangeTemplateUtil tpltObj = null;
        Set manValues = null;
        tpltObj = ChangeTemplateUtil.getInstance();
        manValues = tpltObj.gettemplateMandatoryFields(tempId);
        Set manFields = new HashSet();
        Set<String> valueFields = new HashSet<String>();
        HashMap displayDBMap = tpltObj.getdisplayDBNameMapping();
        HashMap<String, String> dbFormNames = new HashMap<String, String>();

        if (displayDBMap != null && !displayDBMap.isEmpty()) {
            Set displaySet = displayDBMap.keySet();
            Iterator displayIter = displaySet.iterator();
            while (displayIter.hasNext()) {
                String fieldName = (String) displayIter.next();
                if (manValues.contains(fieldName)) {
                    manFields.add(displayDBMap.get(fieldName));
                    manValues.remove(fieldName);
                }
            }
        }
        if (manValues != null && !manValues.isEmpty()) {
            String fieldName = null;
            Iterator manValueIterator = manValues.iterator();
            while (manValueIterator.hasNext()) {
                String manValue = (String) manValueIterator.next();
                Iterator udfIterator = udf_fields.iterator();
                while (udfIterator.hasNext()) {
                    FieldDetail fd = (FieldDetail) udfIterator.next();
                    if (fd.getIsUDF()) {
                        fieldName = fd.getDisplayName();
                        // Only the UDF name is lowercased, so manValue must already be lower case
                        // to match.
                        if (fieldName.toLowerCase().equals(manValue)) {
                            manFields.add(fd.getFormName());
                            break;
                        }
                    } else {
                        continue;
                    }
                }
            }
        }

        if (!values.keySet().containsAll(manFields)) {
            Set tempSet = new HashSet(manFields);
            Object[] diffFields = tempSet.toArray();
            Boolean result = tempSet.removeAll(values.keySet());
            logger.log(Level.INFO, "Following mandatory fields are not set in the copy change process" + tempSet);
            CMQueryUtil.getInstance().updateHistoryMandatoryFields(tempSet, changeId);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns null if the lookup throws.
     */
    public DataObject getChangeDOWithSiteRule(String changeId) {
        DataObject dataObject = null;
        try {
            dataObject = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA) throws Exception {
        return applySLAForChange(changeDO, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, hasSiteChanged, currentSLA, false);
    }

    /**
     * The Boolean flags are unboxed, so none may be null. A change closed as Completed or Canceled
     * is returned untouched.
     */
    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA, Boolean isFromAPI) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "applySLAForChange() start : " + methodStartTime);
        Row changeRow = changeDO.getRow("ChangeDetails");
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);
        boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);
        logger.log(Level.FINE, "Status id : "+changeRow.get("WFSTATUSID")+" closeCompletedId : "+closeCompleted+" closeCancelled : "+closeCancelled);
        if (!(completed || cancelled)) {
            boolean hasSLAChanged = false;
            Object hisId = null;
            Row historyRow = null;
            // The history row is added first so that diff rows can reference hisId. It is deleted
            // at the end if no diff row uses it.
            historyRow = pcUtil.createHistoryRow(changeRow.get("CHANGEID"), 1L, "UPDATE", "Change");
            hisId = historyRow.get("HISTORYID");
            changeDO.addRow(historyRow);
            if (hasSLAFieldsChanged) {
                logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : " + hasSLAFieldsChanged + ". Match and set new SLA");
                Long newSLA = getMatchingSLA(changeDO);
                // The SLA counts as changed when exactly one side is null or both are set and
                // differ. A null SLA is recorded in history as "".
                if (((currentSLA != null && newSLA != null) && !currentSLA.equals(newSLA)) || (currentSLA != null && newSLA == null) || (newSLA != null && currentSLA == null)) {
                    hasSLAChanged = true;
                    String currentSLAStr = null, newSLAStr = null;
                    if (currentSLA == null) {
                        currentSLAStr = "";
                    } else {
                        currentSLAStr = currentSLA.toString();
                    }
                    if (newSLA == null) {
                        newSLAStr = "";
                    } else {
                        newSLAStr = newSLA.toString();
                    }
                    changeRow.set("SLAID", newSLA);
                    changeDO.updateRow(changeRow);
                    changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "SLAID", currentSLAStr, newSLAStr, "Change"));
                }
            }
            // The scheduled end time is recomputed only for SLA, start time or site changes. A
            // change to the end time alone keeps the value that was set.
            if (hasSLAChanged || hasSSTChanged || hasSiteChanged) {
                logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : " + hasSLAChanged + " hasSSTChanged : " + hasSSTChanged + " hasSiteChanged " + hasSiteChanged + ". Calculate and set new SET.");
                setScheduledEndTimeBySLA(changeRow, changeDO, currentSLA, hisId, isFromAPI);
            }
            if (hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged) {
                logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : " + hasSLAChanged + " hasSSTChanged : " + hasSSTChanged + "hasSETChanged : " + hasSETChanged + " hasSiteChanged " + hasSiteChanged + ". Calculate new escalations.");
                ArrayList<Row> rows = new ArrayList<Row>();
                rows.add(changeRow);
                ArrayList<Long> changeIds = new ArrayList<Long>();
                // A non-Long CHANGEID leaves changeIds empty, so no pending escalations are
                // cleared for it.
                if (changeRow.get("CHANGEID") instanceof Long) {
                    changeIds.add((Long) changeRow.get("CHANGEID"));
                }
                HashMap changeToEsc = calculateEscalationsBySLA(rows);
                // Pending escalations are cleared before the new ones are populated, so the old
                // ones do not stay alongside the new.
                slaUtil.clearEscalationsInPipeleine(changeIds, "Change");
                if (isFromAPI) {
                    slaUtil.populateEscalations(changeToEsc, "Change", changeDO);
                } else {
                    slaUtil.populateEscalations(changeToEsc, "Change");
                }

                checkForOverdue(changeDO, hisId, System.currentTimeMillis(), isFromAPI);
            }
            // Drop the history entry when nothing was recorded against it
            if (changeDO.getRow("ChangeHistoryDiff", new Criteria(new Column("ChangeHistoryDiff", "HISTORYID"), hisId, 0)) == null) {
                changeDO.deleteRow(historyRow);
            }
            logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : " + changeDO);
            // On the API path the escalations go into changeDO and nothing is saved here, so the
            // caller must persist the returned object.
            if (!isFromAPI) {
                changeDO = ResourcesUtil.getInstance().update(changeDO);
            }
            logger.log(Level.FINE, "applySLAForChange() end : " + System.currentTimeMillis() + "\nDuration for applySLAForChange() : " + (System.currentTimeMillis() - methodStartTime));
        }
        return changeDO;
    }

}
