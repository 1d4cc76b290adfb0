package com.adventnet.servicedesk.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemAndChangeUtil {

    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());

    public Criteria getSearchCriteria(String module, String searchStr) {
        Criteria idCrit = null;
        Criteria categoryCrit = null;
        Criteria priorityCrit = null;
        Criteria originatorCrit = null;
        Criteria ownerCrit = null;
        Criteria statusCrit = null;
        Criteria typeOrWorkaroundCrit = null;
        Criteria extraCrit = null;
        Criteria impactCrit = null;
        Criteria itemCrit = null;
        Criteria titleCrit = null;
        Criteria descriptionCrit = null;
        Criteria subCategoryCrit = null;
        Criteria urgencyCrit = null;
        Criteria udfCrit1 = null;
        Criteria udfCrit2 = null;
        Criteria udfCrit3 = null;
        Criteria udfCrit4 = null;
        Criteria udfCrit5 = null;
        Criteria udfCrit6 = null;
        Criteria udfCrit7 = null;
        Criteria udfCrit8 = null;
        Criteria udfCrit9 = null;
        Criteria udfCrit10 = null;
        Criteria udfCrit11 = null;
        Criteria udfCrit12 = null;
        Criteria changeTypeCrit = null;
        Criteria changeImpactCrit = null;
        Criteria stageCrit = null;
        Criteria rolloutCrit = null;
        Criteria backoutCrit = null;
        Criteria checklistCrit = null;
        Criteria reviewCrit = null;
        Criteria impactDescCrit = null;
        Criteria templateCrit = null;
        Criteria workflowCrit = null;
        Criteria orgCrit = null;
        Criteria changeStageCrit = null;
        Criteria changeStatusCrit = null;
        Criteria riskCrit = null;
        Criteria managerCrit = null;
        Criteria queueCrit = null;

        String mainTable = "Problem";
        String mainColumn = "PROBLEMID";
        String udfTable = "Problem_Fields";
        String impactAlias = "IMPACTNAME";
        String itemAlias = "ITEMNAME";
        String subCatAlias = "SUBCATEGORYNAME";
        String resolutionTable = "ProblemResolution";

        // Only "Change" switches to the change tables. Any other module keeps the Problem table,
        // ID column and aliases.
        if (module.equals("Change")) {
            mainTable = "ChangeDetails";
            mainColumn = "CHANGEID";
            udfTable = "Change_Fields";
            impactAlias = "IMPACT";
            itemAlias = "ITEM";
            subCatAlias = "SUBCATEGORY";
        }
        try {
            // The ID match is tried on the raw text, before the wildcards are added, so "42" also
            // matches the row whose ID is exactly 42. Non-numeric input leaves idCrit null and
            // only the text conditions apply.
            Long problemId = new Long(searchStr);
            idCrit = new Criteria(Column.getColumn(mainTable, mainColumn), problemId, 0);
        } catch (Exception numberError) {
            logger.log(Level.INFO, "Search is not numeric. {0}", searchStr);
        }
        // Example: "disk" becomes "*disk*" and is used by every text condition below.
        searchStr = "*" + searchStr + "*";
        if (module.equals("Problem")) {
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), searchStr, 2, false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME"), searchStr, 2, false);
            originatorCrit = new Criteria(Column.getColumn("ProblemOriginator", "FIRST_NAME", "ORIGINATORNAME"), searchStr, 2, false);
            ownerCrit = new Criteria(Column.getColumn("ProblemOwner", "FIRST_NAME", "OWNERNAME"), searchStr, 2, false);
            statusCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), searchStr, 2, false);
            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ProblemResolution", "WORKAROUND"), searchStr, 2, false);
        } else {
            // The change-side joins expose these columns under aliases such as CATEGORY and
            // TECHNICIAN, so the alias must match the one the query selects.
            categoryCrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME", "CATEGORY"), searchStr, 2, false);
            priorityCrit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYNAME", "PRIORITY"), searchStr, 2, false);
            originatorCrit = new Criteria(Column.getColumn("ChangeOriginator", "FIRST_NAME", "INITIATOR"), searchStr, 2, false);
            ownerCrit = new Criteria(Column.getColumn("ChangeOwner", "FIRST_NAME", "TECHNICIAN"), searchStr, 2, false);
            statusCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME", "APPR_STATUS"), searchStr, 2, false);

            typeOrWorkaroundCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME", "CHANGETYPE"), searchStr, 2, false);

            changeTypeCrit = new Criteria(Column.getColumn("ChangeTypeDefinition", "NAME", "CHANGETYPE"), searchStr, 2, false);
            changeImpactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME", "IMPACT"), searchStr, 2, false);
            stageCrit = new Criteria(Column.getColumn("StageDefinition", "NAME", "STAGE"), searchStr, 2, false);
            rolloutCrit = new Criteria(Column.getColumn("chgdesc_rollout", "CONTENT"), searchStr, 2, false);
            backoutCrit = new Criteria(Column.getColumn("chgdesc_backout", "CONTENT"), searchStr, 2, false);
            checklistCrit = new Criteria(Column.getColumn("chgdesc_checklist", "CONTENT"), searchStr, 2, false);
            reviewCrit = new Criteria(Column.getColumn("chgdesc_review", "CONTENT"), searchStr, 2, false);
            impactDescCrit = new Criteria(Column.getColumn("chgdesc_impact", "CONTENT"), searchStr, 2, false);
            templateCrit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), searchStr, 2, false);
            workflowCrit = new Criteria(Column.getColumn("Workflow", "WORKFLOWNAME"), searchStr, 2, false);
            orgCrit = new Criteria(Column.getColumn("AaaOrg", "NAME"), searchStr, 2, false);
            changeStageCrit = new Criteria(Column.getColumn("Change_StageDefinition", "DISPLAYNAME"), searchStr, 2, false);
            changeStatusCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"), searchStr, 2, false);
            riskCrit = new Criteria(Column.getColumn("RiskDefinition", "NAME"), searchStr, 2, false);
            managerCrit = new Criteria(Column.getColumn("ChangeManager", "FIRST_NAME"), searchStr, 2, false);
            queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), searchStr, 2, false);

        }

        impactCrit = new Criteria(Column.getColumn("ImpactDefinition", "NAME", impactAlias), searchStr, 2, false);
        itemCrit = new Criteria(Column.getColumn("ItemDefinition", "NAME", itemAlias), searchStr, 2, false);
        titleCrit = new Criteria(Column.getColumn(mainTable, "TITLE"), searchStr, 2, false);
        descriptionCrit = new Criteria(Column.getColumn(mainTable, "DESCRIPTION"), searchStr, 2, false);
        subCategoryCrit = new Criteria(Column.getColumn("SubCategoryDefinition", "NAME", subCatAlias), searchStr, 2, false);
        urgencyCrit = new Criteria(Column.getColumn("UrgencyDefinition", "NAME", "URGENCY"), searchStr, 2, false);
        udfCrit1 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR1"), searchStr, 2, false);
        udfCrit2 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR2"), searchStr, 2, false);
        udfCrit3 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR3"), searchStr, 2, false);
        udfCrit4 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR4"), searchStr, 2, false);
        udfCrit5 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR5"), searchStr, 2, false);
        udfCrit6 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR6"), searchStr, 2, false);
        udfCrit7 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR7"), searchStr, 2, false);
        udfCrit8 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR8"), searchStr, 2, false);
        udfCrit9 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR9"), searchStr, 2, false);
        udfCrit10 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR10"), searchStr, 2, false);
        udfCrit11 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR11"), searchStr, 2, false);
        udfCrit12 = new Criteria(Column.getColumn(udfTable, "UDF_CHAR12"), searchStr, 2, false);
        // The chain starts from categoryCrit, which both branches always set, so the first or()
        // never runs on null.
        Criteria theCrit = categoryCrit;
        theCrit = theCrit.or(priorityCrit);
        theCrit = theCrit.or(originatorCrit);
        theCrit = theCrit.or(ownerCrit);
        theCrit = theCrit.or(statusCrit);
        theCrit = theCrit.or(typeOrWorkaroundCrit);
        theCrit = theCrit.or(extraCrit);
        theCrit = theCrit.or(impactCrit);
        theCrit = theCrit.or(itemCrit);
        theCrit = theCrit.or(titleCrit);
        theCrit = theCrit.or(descriptionCrit);
        theCrit = theCrit.or(subCategoryCrit);
        theCrit = theCrit.or(urgencyCrit);
        theCrit = theCrit.or(udfCrit1);
        theCrit = theCrit.or(udfCrit2);
        theCrit = theCrit.or(udfCrit3);
        theCrit = theCrit.or(udfCrit4);
        theCrit = theCrit.or(udfCrit5);
        theCrit = theCrit.or(udfCrit6);
        theCrit = theCrit.or(udfCrit7);
        theCrit = theCrit.or(udfCrit8);
        theCrit = theCrit.or(udfCrit9);
        theCrit = theCrit.or(udfCrit10);
        theCrit = theCrit.or(udfCrit11);
        theCrit = theCrit.or(udfCrit12);
        // These change-only conditions are built only in the non-"Problem" branch, so they are
        // added only for "Change".
        if (module.equals("Change")) {
            theCrit = theCrit.or(changeTypeCrit);
            theCrit = theCrit.or(changeImpactCrit);
            theCrit = theCrit.or(stageCrit);
            theCrit = theCrit.or(rolloutCrit);
            theCrit = theCrit.or(backoutCrit);
            theCrit = theCrit.or(checklistCrit);
            theCrit = theCrit.or(reviewCrit);
            theCrit = theCrit.or(impactDescCrit);
            theCrit = theCrit.or(templateCrit);
            theCrit = theCrit.or(workflowCrit);
            theCrit = theCrit.or(orgCrit);
            theCrit = theCrit.or(changeStageCrit);
            theCrit = theCrit.or(changeStatusCrit);
            theCrit = theCrit.or(riskCrit);
            theCrit = theCrit.or(managerCrit);
            theCrit = theCrit.or(queueCrit);
        }

        if (idCrit != null) {
            theCrit = theCrit.or(idCrit);
        }
        // The DELETEDTIME condition is ANDed after all the ORs so that it limits every
        // alternative, including the ID match.
        if (module.equals("Change")) {
            theCrit = theCrit.and(new Criteria(Column.getColumn(mainTable, "DELETEDTIME"), null, 0));
        }
        return theCrit;
    }

    /**
     * Only U+00A0 is rewritten; every other character, including '&' and '<', is copied unchanged.
     * A null desc throws, and an empty one returns "".
     */
    public String getModifiedDescription(String desc) throws Exception {
        int length = desc.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            char ch = desc.charAt(i);
            int num = ch;
            // non-breaking space becomes its HTML entity
            if (num == 160) {
                buffer.append("&nbsp;");
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /*
     * Returns the site restriction criteria for the given user on the given table alias.
     */
    public Criteria getSiteRestrictionCritWithOper(Long userID, String tableAlias, String oper) throws Exception {
        return getSiteRestrictionCritWithOper(userID, tableAlias, oper, false);
    }

    /**
     * A null result means no site restriction applies to this user. Callers must treat null as "no
     * filter", not as "match nothing".
     */
    public Criteria getSiteRestrictionCritWithOper(Long userID, String tableAlias, String oper, boolean fromAPI) throws Exception {
        // A user without a login name gets no role list, so roles stays null. Every later roles
        // check is guarded for that.
        boolean isUserLoginEnabled = ServiceDeskUtil.getInstance().getLoginNameFor(userID) != null;
        List roles = null;
        boolean groupRes = false;
        if (isUserLoginEnabled) {
            roles = ServiceDeskUtil.getInstance().getRolesForUser(userID);
            groupRes = (roles.contains("ViewQueueReq") || roles.contains("ViewScopedReq"));
        }
        // No restriction for users without a login, admins, users without "Restrict site access",
        // or when sites are off and no queue/scope role is held. The exception is an MSP licence
        // where the one-argument role check finds SDAccountManager.
        if ((!isUserLoginEnabled) || (isUserLoginEnabled && (roles.contains("SDAdmin") || (!(ServiceDeskUtil.getInstance().isSiteEnabled() || groupRes)) || !roles.contains("Restrict site access")))) {
            if (!ServiceDeskUtil.getInstance().isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                return (Criteria) null;
            }
        }
        Object nullElement = null;
        Criteria siteCriteria = null;
        Criteria noSiteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);
        if ((roles != null && roles.contains("ViewAssociatedSiteData"))
                || (roles != null && roles.contains("ViewAssociatedAccountData"))
                || (fromAPI && (HdServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData", userID)||HdServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedAccountData", userID)))
                || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
            Vector siteIdVec = new Vector();
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                // Under an MSP licence the user's sites come from the account utility; otherwise
                // they come from the site mapping cache.
                siteIdVec = MSPFactory.getAccountUtil().getUserSites(userID);
            } else {
                siteIdVec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
            }

            // Vector.remove(Object) drops only the first null entry. Each remaining entry is cast
            // to Long.
            siteIdVec.remove(nullElement);
            long[] siteIds = new long[siteIdVec.size()];
            for (int i = 0; i < siteIdVec.size(); i++) {
                siteIds[i] = ((Long) siteIdVec.elementAt(i)).longValue();
            }
            // With no mapped sites, siteCriteria stays null here. An oper other than "IN" or
            // "NOT_IN" also leaves it null.
            if (siteIdVec.size() != 0) {
                if ((oper != null) && ("IN").equals(oper)) {
                    siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 8);
                } else if (("NOT_IN").equals(oper)) {
                    // The NOT_IN form also keeps rows whose SITEID is null, so rows without a site
                    // are not lost by the exclusion.
                    siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 9);
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));
                }
            }
        }

        // With this role, rows that belong to no site are added to the IN result, or the NOT_IN
        // result is narrowed by an extra SITEID condition. Without a site list, that SITEID
        // condition alone becomes the result.
        if ((roles != null && roles.contains("ViewRequestsNotInAnySite")) || (fromAPI && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userID))) {
            if (siteCriteria != null) {
                if ((oper != null) && ("IN").equals(oper)) {
                    siteCriteria = siteCriteria.or(noSiteCrit);
                } else if (("NOT_IN").equals(oper)) {
                    siteCriteria = siteCriteria.and(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1));
                }

            } else {
                if ((oper != null) && ("IN").equals(oper)) {
                    siteCriteria = noSiteCrit;
                } else if (("NOT_IN").equals(oper)) {
                    siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1);
                }
            }

        }

        Criteria gCrit = null;// queue
        {
            // The queue lookup runs for every table alias, but its result is used only for the
            // three aliases checked below.
            Vector va = TechAutoAssignUtil.getInstance().getQueueForTech(userID);
            long[] gIds = new long[va.size()];
            for (int i = 0; i < va.size(); i++) {
                gIds[i] = ((Long) va.elementAt(i));
            }

            if ("Problem".equals(tableAlias) || "wo".equals(tableAlias) || "WorkOrder".equals(tableAlias)) {
                String queutable = "ProblemToQueue";
                String queueColumn = "QUEUEID";
                String ownerColumn = "OWNERID";
                String ownerTable = "Problem";
                // Each alias has its own queue table and owner table; OWNERID and QUEUEID are the
                // same column names in all three.
                if ("wo".equals(tableAlias)) {
                    queutable = "wo_queue";
                    ownerTable = "wos";
                } else if ("WorkOrder".equals(tableAlias)) {
                    queutable = "workorder_queue";
                    ownerTable = "workorderstates";
                }
                // A queue role replaces the site result entirely: the user sees rows they own,
                // plus rows in their queues when they have any.
                if (roles != null && roles.contains("ViewQueueReq")) {
                    gCrit = new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);

                    if (gIds.length > 0) {
                        gCrit = gCrit.or(new Criteria(Column.getColumn(queutable, queueColumn), gIds, 8));
                    }
                    siteCriteria = gCrit;
                }

                // Checked after ViewQueueReq, so a user with both roles ends up with owner-only
                // visibility.
                if (roles != null && roles.contains("ViewScopedReq")) {
                    gCrit = new Criteria(Column.getColumn(ownerTable, ownerColumn), userID, 0);
                    siteCriteria = gCrit;

                }
            }
        }

        logger.log(Level.INFO, "siteCriteria >> " + siteCriteria);

        return siteCriteria;

    }

    /*
     * Returns the site restriction criteria for the logged-in user's roles, without the queue restriction.
     */
    public Criteria getOnlySiteRestrictionCritWithOper(Long userID, String tableAlias, String oper) throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        List roles = null;
        if (cred != null) {
            roles = cred.getRoles();
        }
        // A restriction applies only to a non-admin holding "Restrict site access" while sites are
        // enabled.
        if (cred != null && (cred == null || ((!roles.contains("SDAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled() && roles.contains("Restrict site access")))) ) {
            Object nullElement = null;
            Criteria siteCriteria = null;
            Criteria noSiteCrit = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0);
            if (roles != null && roles.contains("ViewAssociatedSiteData")) {
                Vector siteIdVec = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
                siteIdVec.remove(nullElement);
                long[] siteIds = new long[siteIdVec.size()];
                for (int i = 0; i < siteIdVec.size(); i++) {
                    siteIds[i] = ((Long) siteIdVec.elementAt(i)).longValue();
                }
                if (siteIdVec.size() != 0) {
                    if ((oper != null) && ("IN").equals(oper)) {
                        siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 8);
                    } else if (("NOT_IN").equals(oper)) {
                        // NOT_IN also admits rows with a null SITEID, the same as the userID-based
                        // variant.
                        siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), siteIds, 9);
                        siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 0));
                    }
                }
            }
            if (roles != null && roles.contains("ViewRequestsNotInAnySite")) {
                if (siteCriteria != null) {
                    if ((oper != null) && ("IN").equals(oper)) {
                        siteCriteria = siteCriteria.or(noSiteCrit);
                    } else if (("NOT_IN").equals(oper)) {
                        siteCriteria = siteCriteria.and(new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1));
                    }
                } else {
                    if ((oper != null) && ("IN").equals(oper)) {
                        siteCriteria = noSiteCrit;
                    } else if (("NOT_IN").equals(oper)) {
                        siteCriteria = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, 1);
                    }
                }

            }

            logger.log(Level.INFO, "siteCriteria >> " + siteCriteria);

            return siteCriteria;
        } else {
            return (Criteria) null;
        }
    }

    /*
     * Returns the queue (group) restriction criteria for the logged-in user on the Problem table.
     */
    public Criteria getGroupRestrictionCriteria() throws Exception {
        return getGroupRestrictionCriteria("Problem");
    }

    /**
     * The owner condition uses the given alias, but the queue condition always names
     * ProblemToQueue, so the caller's query must join that table.
     */
    public Criteria getGroupRestrictionCriteria(String tablealias) throws Exception {
        logger.log(Level.INFO, " getgrouprest crite inside ()");
        Criteria gCrit = null;// queue
        Credential cred = AuthUtil.getUserCredential();
        List roles = null;
        if (cred != null) {
            roles = cred.getRoles();
        }
        // Same gate as the site-only variant. Without a credential, or for admins, the result is
        // null.
        if (cred != null && (cred == null || ((!roles.contains("SDAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled() && roles.contains("Restrict site access")))) ) {
            Long userid = cred.getUserId();
            Vector va = TechAutoAssignUtil.getInstance().getQueueForTech(userid);

            long[] gIds = new long[va.size()];
            for (int i = 0; i < va.size(); i++) {

                gIds[i] = ((Long) va.elementAt(i));

            }

            logger.log(Level.INFO, "group ids " + gIds.toString());
            if (roles != null && roles.contains("ViewQueueReq")) {
                logger.log(Level.INFO, "view queue req " + gIds.toString());
                gCrit = new Criteria(Column.getColumn(tablealias, "OWNERID"), userid, 0);

                if (gIds.length > 0) {
                    gCrit = gCrit.or(new Criteria(Column.getColumn("ProblemToQueue", "QUEUEID"), gIds, 8));
                }

            }
            // Overrides the queue criterion built above, so ViewScopedReq limits the user to rows
            // they own.
            if (roles != null && roles.contains("ViewScopedReq")) {
                logger.log(Level.INFO, "view scoped req ");
                gCrit = new Criteria(Column.getColumn(tablealias, "OWNERID"), userid, 0);
            }

            return gCrit;
        } else {
            return (Criteria) null;
        }
    }

    /**
     * Shorthand for the IN form, which returns rows inside the user's sites.
     */
    public Criteria getSiteRestrictionCriteria(Long userID, String tableAlias) throws Exception {
        return getSiteRestrictionCritWithOper(userID, tableAlias, "IN");
    }

    /**
     * Returns null whenever sites are disabled. Otherwise element 0 of the site/group list is
     * taken as the site name, and an empty list makes get(0) throw.
     */
    public String getSiteDetails(String itemId, String tableAlias) throws Exception {
        if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
            return null;
        }
        ArrayList siteGroupList = getSiteAndGroupDetails(itemId, tableAlias);
        String siteName = (String) siteGroupList.get(0);
        return siteName;
    }
}
