package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static WorkOrderUtil woUtil = null;

    private void setTemplateDefaultValue(Entity entity, String keyName, String subKeyName, JSONObject templateDefValues, Object currentValInRequest, JSONObject entityBeanToUpdate) throws Exception {
        if (keyName != null && templateDefValues != null) {
            Field field = EntityFields.getFieldByName(entity, keyName);
            // Group and UDF holder fields are read from the nested template object under
            // subKeyName.
            if (!field.isGroupHolder() && !field.isUDFFieldHolder()) {
                if ("description".equals(keyName)) {
                    // Only the content of the template description is copied.
                    if (templateDefValues.optJSONObject(keyName) != null && templateDefValues.optJSONObject(keyName).has("content")) {
                        Object valueToUpdate = templateDefValues.getJSONObject(keyName).get("content");
                        entityBeanToUpdate.put(keyName, valueToUpdate);
                    }

                } else if ("subject".equals(keyName)) {
                    // The template subject is copied only when it is a JSON object. Otherwise a
                    // null or empty request subject becomes "(no subject)".
                    if (templateDefValues.optJSONObject(keyName) != null) {
                        entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                    } else {
                        if (currentValInRequest == null || "".equals(currentValInRequest)) {
                            entityBeanToUpdate.put(keyName, "(no subject)");
                        }
                    }
                } else {
                    entityBeanToUpdate.put(keyName, templateDefValues.get(keyName));
                }
            } else {
                JSONObject reqDefGroupValues = templateDefValues.optJSONObject(keyName);
                if (null != subKeyName) {
                    if ("resolution".equals(keyName) && "content".equals(subKeyName)) {
                        Object valueToUpdate = reqDefGroupValues.get(subKeyName);
                        // Resolution content is copied only when its HTML is not empty, and the
                        // system user is recorded as submitter.
                        if (valueToUpdate != null && !StringUtil.getInstance().isHtmlAreaEmpty(String.valueOf(valueToUpdate))) {
                            entityBeanToUpdate.put(subKeyName, valueToUpdate);
                            entityBeanToUpdate.put("submitted_by", EntityBeanUtil.getTempObject("user", ServiceDeskUtil.getInstance().getSystemUser()));
                        }
                    } else {
                        entityBeanToUpdate.put(subKeyName, reqDefGroupValues.get(subKeyName));
                    }
                }
            }
        }
    }

    public void applyPriorityMatrix(WorkOrder woNewBean) {
        logger.log(Level.FINE, "Inside applyPriorityMatrix method");
        Long priorityID = woNewBean.getPriorityID();
        if (woNewBean.getUrgencyID() != null && woNewBean.getImpactID() != null) {
            Long temp = woUtil.getPriorityFromMatrix(woNewBean.getImpactID(), woNewBean.getUrgencyID());
            // -1 means the matrix has no priority for this impact and urgency pair.
            if (temp.intValue() != -1) {
                // The matrix priority is used when none is given, or when the given one differs
                // and overriding the matrix is not allowed.
                if (priorityID == null || (!priorityID.equals(temp) && !woUtil.canOverRidePriorityMatrix())) {
                    woNewBean.setPriorityID(temp);
                }
            } else if (!woUtil.canOverRidePriorityMatrix()) {
                woNewBean.setPriorityID(null);
            }
        }
    }

    private void setCSIDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
        if (templateDefValues != null) {
            logger.log(Level.INFO, "Inside setCSIDefaultValues method");
            JSONObject defaultCategory = templateDefValues.optJSONObject("category");
            Long defaultCategoryId = (defaultCategory != null && defaultCategory.has("id")) ? defaultCategory.getLong("id") : null;
            // A field is settable when the user did not give it, or when overrideEmptyValues is
            // set and the user gave it empty. overrideEmptyValues is unboxed, so it must be
            // non-null.
            boolean canSetCategory = (!currentWOBean.isUserGivenField("category") || (overrideEmptyValues && (currentWOBean.isUserGivenField("category") && currentWOBean.getCategoryID() == null)));
            JSONObject defaultSubCategory = templateDefValues.optJSONObject("subcategory");
            Long defaultSubCategoryId = (defaultSubCategory != null && defaultSubCategory.has("id")) ? defaultSubCategory.getLong("id") : null;
            boolean canSetSubCategory = (!currentWOBean.isUserGivenField("subcategory") || (overrideEmptyValues && (currentWOBean.isUserGivenField("subcategory") && currentWOBean.getSubCategoryID() == null)));
            JSONObject defaultItem = templateDefValues.optJSONObject("item");
            Long defaultItemId = (defaultItem != null && defaultItem.has("id")) ? defaultItem.getLong("id") : null;
            boolean canSetItem = (!currentWOBean.isUserGivenField("item") || (overrideEmptyValues && (currentWOBean.isUserGivenField("item") && currentWOBean.getItemID() == null)));
            // Setting the category cascades: subcategory and item take the template values, which
            // may be null and so clear them.
            if (defaultCategoryId != null && canSetCategory && !defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                entityBeanToUpdate.setCategoryID(defaultCategoryId);
                if (canSetSubCategory) {
                    entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
                    if (canSetItem) {
                        entityBeanToUpdate.setItemID(defaultItemId);
                    }
                }
            } else if (defaultSubCategoryId != null && canSetSubCategory && !defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
                if (defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                    entityBeanToUpdate.setSubCategoryID(defaultSubCategoryId);
                    if (canSetItem) {
                        entityBeanToUpdate.setItemID(defaultItemId);
                    }
                }
            } else if (defaultItemId != null && canSetItem && !defaultItemId.equals(currentWOBean.getItemID())) {
                if (defaultCategoryId != null && defaultCategoryId.equals(currentWOBean.getCategoryID())) {
                    if (defaultSubCategoryId != null && defaultSubCategoryId.equals(currentWOBean.getSubCategoryID())) {
                        entityBeanToUpdate.setItemID(defaultItemId);
                    }
                }
            }
            logger.log(Level.INFO, "Template default values set - Category: {0}, SubCategory: {1}, Item: {2}",
                    new Object[]{entityBeanToUpdate.getCategoryID(), entityBeanToUpdate.getSubCategoryID(), entityBeanToUpdate.getItemID()});
        }

    }

    public String getUDFValueForKey(JSONObject inputUdfJson, String udfMappingKey) throws Exception {
        // A missing key gives null. Any other value is returned via toString.
        if (inputUdfJson != null && inputUdfJson.opt(udfMappingKey) != null) {
            return inputUdfJson.opt(udfMappingKey).toString();
        }
        return null;
    }

    private void setSGTDefaultValues(Entity entity, EntityOperation operation, JSONObject templateDefValues, WorkOrder currentWOBean, WorkOrder entityBeanToUpdate, Boolean overrideEmptyValues) throws Exception {
        logger.log(Level.INFO, "Inside setSGTDefaultValues method");

        JSONObject defaultSiteVal = templateDefValues.optJSONObject("site");
        boolean canSetSite = false;
        // A site default is considered only for UPDATE when the template defines a site.
        if (EntityOperation.UPDATE.equals(operation) && defaultSiteVal != null) {
            if (overrideEmptyValues && (!currentWOBean.isUserGivenField("site") || (currentWOBean.isUserGivenField("site") && currentWOBean.getSiteID() == null))) {
                canSetSite = true;
            } else {
                // Without the override, the site is settable when the user did not give it, or
                // when a requester (not the system user) is calling.
                canSetSite = !currentWOBean.isUserGivenField("site") || ("Requester".equals(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext()) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI());
            }
        }
        JSONObject defaultGroupVal = templateDefValues.optJSONObject("group");

        boolean canSetGroup = !currentWOBean.isUserGivenField("group") || (overrideEmptyValues && (currentWOBean.isUserGivenField("group") && currentWOBean.getGroupID() == null));
        JSONObject defaultTechVal = templateDefValues.optJSONObject("technician");
        boolean canSetTech = (!currentWOBean.isUserGivenField("technician") || (overrideEmptyValues && (currentWOBean.isUserGivenField("technician") && currentWOBean.getTechnicianID() == null)));
        boolean isSiteChanged = false;
        Long siteId = currentWOBean.getSiteID();
        // The site changes only when it may be set and the template's site id differs from the
        // current one; isSiteChanged then forces the group and technician to be re-checked against
        // the new site.
        if (canSetSite && ((defaultSiteVal != null) || (currentWOBean.getSiteID() != null)) && (defaultSiteVal == null || (!Long.valueOf(defaultSiteVal.getLong("id")).equals(currentWOBean.getSiteID())))) {
            siteId = defaultSiteVal == null ? null : defaultSiteVal.getLong("id");
            entityBeanToUpdate.setSiteID(siteId);
            isSiteChanged = true;
        }
        // From here on, 0 stands for "no site" in the group lookups. It is turned back into null
        // before the technician site checks.
        siteId = siteId == null ? 0L : siteId;
        Long groupIdToSet = currentWOBean.getGroupID();
        boolean isGroupInSite = false;
        // A site change re-evaluates the template group even when the user supplied the group, so
        // that the group maps to its counterpart in the new site.
        if ((canSetGroup || isSiteChanged) && defaultGroupVal != null) {
            Long templateGroupId = defaultGroupVal.getLong("id");
            Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(templateGroupId, siteId);
            if (similarGrp != null) {
                groupIdToSet = similarGrp;
                isGroupInSite = true;
            }
        }
        // When no template group resolved in this site, groupIdToSet still holds the current
        // group. It is mapped to the similar group in the site, or cleared when that site has
        // none.
        if (!isGroupInSite && currentWOBean.getGroupID() != null) {
            Long similarGrp = HdServiceDeskUtil.getInstance().getSimilarGroupInSite(groupIdToSet, siteId);
            if (similarGrp != null) {
                groupIdToSet = similarGrp;
                isGroupInSite = true;
            } else {
                groupIdToSet = null;
                isGroupInSite = false;
            }
        }
        Long techIdToSet = currentWOBean.getTechnicianID();
        if (canSetTech || isSiteChanged) {
            if (defaultTechVal != null) {
                techIdToSet = defaultTechVal.getLong("id");
            } else if (currentWOBean.getTechnicianID() == null && defaultTechVal == null && EntityOperation.UPDATE.equals(operation)) {
                Long categoryId = null;
                Long categoryTech = null;
                try {
                    categoryId = entityBeanToUpdate.getCategoryID() != null ? entityBeanToUpdate.getCategoryID() : currentWOBean.getCategoryID();
                    if (categoryId != null) {
                        categoryTech = DBUtilities.getInstance().getOwnerForCategory(categoryId);
                    }
                } catch (Exception ex) {
                    // A failed owner lookup is treated as "no owner" and leaves categoryTech null.
                    logger.log(Level.FINE, "No owner for category : " + String.valueOf(categoryId));
                }

                techIdToSet = categoryTech != null ? categoryTech : null;
            } else {
                techIdToSet = null;
            }
            if (techIdToSet != null) {
                Long siteIdTemp = siteId == 0 ? null : siteId;
                boolean isDefaultTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techIdToSet, siteIdTemp);
                // A default technician outside the site gives way to the current technician.
                if (!isDefaultTechInSite) {
                    techIdToSet = currentWOBean.getTechnicianID();
                }
            }
        }
        // The final assignment requires the technician to belong to the site, and also to the
        // group when there is one. Whenever a technician is written, the assigned time is stamped.
        if (techIdToSet != null) {
            Long siteIdTemp = siteId == 0 ? null : siteId;
            boolean isTechInSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techIdToSet, siteIdTemp);
            if (isTechInSite) {
                if (groupIdToSet == null) {
                    entityBeanToUpdate.setTechnicianID(techIdToSet);
                    entityBeanToUpdate.setGroupID(null);
                    entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                } else {
                    boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(groupIdToSet, techIdToSet);
                    if (isTechInGroup) {
                        entityBeanToUpdate.setTechnicianID(techIdToSet);
                        entityBeanToUpdate.setGroupID(groupIdToSet);
                        entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                    } else {
                        // Both fields may be overwritten, and the technician is not in the group:
                        // the technician is kept and the group is dropped.
                        if (canSetGroup && canSetTech) {
                            entityBeanToUpdate.setTechnicianID(techIdToSet);
                            entityBeanToUpdate.setGroupID(null);
                            entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());

                        } else if (!canSetGroup && canSetTech) {
                            entityBeanToUpdate.setTechnicianID(null);
                            entityBeanToUpdate.setGroupID(groupIdToSet);
                        } else if (canSetGroup && !canSetTech) {
                            entityBeanToUpdate.setTechnicianID(techIdToSet);
                            entityBeanToUpdate.setGroupID(null);
                            entityBeanToUpdate.setAssignedTime(System.currentTimeMillis());
                        }
                    }
                }
            } else {
                // A technician outside the site is cleared, and the resolved group is kept.
                entityBeanToUpdate.setTechnicianID(null);
                entityBeanToUpdate.setGroupID(groupIdToSet);
            }
        } else {
            entityBeanToUpdate.setGroupID(groupIdToSet);
        }
        logger.log(Level.INFO, "Template Default Values set - Site: {0}, Group: {1}, Technician: {2}",
                new Object[]{entityBeanToUpdate.getSiteID(), entityBeanToUpdate.getGroupID(), entityBeanToUpdate.getTechnicianID()});
    }

    public DataObject getWorkorderTagsDO(Long workorderId) throws Exception {

        SelectQuery sql = new SelectQueryImpl(new Table("WorkOrder_Tags"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), workorderId, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        return dataObject;
    }

    public boolean isValidSiteForRequester(WorkOrder woNewBean) {
        boolean isValidSite = false;
        try {
            Long siteIdFromInput = woNewBean.getSiteID();
            Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getRequesterID());
            // A site of -1 means the user has no site, and it is mapped to null.
            requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
            // Without an OBO user this stays -1, so the null test below fails for it and the
            // requester's site alone decides.
            Long oboSiteId = -1L;
            if (woNewBean.getOBOUserId() != null) {
                oboSiteId = ServiceDeskUtil.getInstance().getUserSite(woNewBean.getOBOUserId());
                oboSiteId = oboSiteId.equals(-1L) ? null : oboSiteId;
            }
            // A given site is valid when it matches the requester's or the OBO user's site.
            if (siteIdFromInput != null && (siteIdFromInput.equals(requesterSite) || siteIdFromInput.equals(oboSiteId))) {
                isValidSite = true;
            } else if (siteIdFromInput == null && (requesterSite == null || oboSiteId == null)) {
                isValidSite = true;
            }
            logger.log(Level.INFO, "SITEID in the input :  {0}  , Requester Site ID  : {1}  and OBO User site ID : {2}", new Object[] {siteIdFromInput, requesterSite, oboSiteId});
        } catch (Exception ex) {
            ex.printStackTrace();
            isValidSite = false;
        }
        return isValidSite;
    }

}
