/*
 * Invites a closed request's user to a survey by mail and records, per request, whether the
 * invitation went out. sendTicketSurvey finds or creates the survey, calls sendInvitation, and
 * stores the result and the recipient in SENT and USERID. startSendingMail retries the rows still
 * unsent, using the stored USERID. Both read configuration through getConfig and stop while it is
 * missing or ISSURVEYENABLED is not true.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Satisfaction surveys on closed requests (SurveyConfigValue: ISSURVEYENABLED, SENDER, MESSAGE,
 * EXCLUDETECHNICIAN): each request closed gets a survey (SurveyPerRequest) whose invitation is
 * mailed to its requester; invitations that could not go out are sent again at start.
 */
public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private static SurveyUtil instance = null;

    public static synchronized SurveyUtil getInstance() {
        if (instance == null) {
            instance = new SurveyUtil();
        }
        return instance;
    }

    /**
     * Only the first row counts. Null means no configuration, which callers treat as surveys
     * switched off.
     */
    private Row getConfig() throws Exception {
        DataObject dobj = DataAccess.get("SurveyConfigValue", (Criteria) null);
        return dobj.isEmpty() ? null : dobj.getFirstRow("SurveyConfigValue");
    }

    /** The survey of the closed request goes to the user (requester or the one it was raised for). */
    public void sendTicketSurvey(Long woId, Long userId) throws Exception {
        Row config = getConfig();
        if (config == null || !Boolean.TRUE.equals(config.get("ISSURVEYENABLED")) || userId == null) {
            return;
        }
        // With EXCLUDETECHNICIAN set, a user whose type reads "Technician" in any case gets no
        // survey, and none is created.
        if (Boolean.TRUE.equals(config.get("EXCLUDETECHNICIAN")) && "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
            return;
        }
        DataObject surveyDO = DataAccess.get("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woId, QueryConstants.EQUAL));
        // An existing survey is reused, so a request closed twice is invited again without a
        // second survey.
        Long surveyId = surveyDO.isEmpty() ? HdServiceDeskUtil.getInstance().createSurveyForRequest(woId) : (Long) surveyDO.getFirstValue("SurveyPerRequest", "SURVEYID");
        if (surveyId == null) {
            return;
        }
        boolean sent = sendInvitation(config, woId, surveyId, userId);
        // A survey just created was not in surveyDO, so the row is read again. If none is found,
        // the outcome is not recorded and startSendingMail never retries it.
        DataObject dobj = DataAccess.get("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woId, QueryConstants.EQUAL));
        if (!dobj.isEmpty()) {
            dobj.set("SurveyPerRequest", "SENT", sent);
            dobj.set("SurveyPerRequest", "USERID", userId);
            DataAccess.update(dobj);
        }
    }

    /**
     * Never throws: a missing or blank address, or any failure while building or sending (logged
     * as a warning), returns false so the row stays unsent.
     */
    private boolean sendInvitation(Row config, Long woId, Long surveyId, Long userId) {
        try {
            DataObject contact = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
            String email = contact.isEmpty() ? null : (String) contact.getFirstValue("AaaContactInfo", "EMAILID");
            if (email == null || email.trim().isEmpty()) {
                return false;
            }
            // For example, survey 7 on request 42 gives a link ending in
            // /survey/SurveyResponse.do?surveyId=7&woID=42.
            String link = ServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/survey/SurveyResponse.do?surveyId=" + surveyId + "&woID=" + woId;
            String message = config.get("MESSAGE") == null ? "Please tell us how we did on your request." : (String) config.get("MESSAGE");
            String subject = "Survey on your request " + woId;
            NotificationFactory.getInstance().sendMailNotification(email, subject, message + "<br/><a href=\"" + link + "\">" + link + "</a>", null);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot send the survey of request " + woId, e);
            return false;
        }
    }

    /** The survey invitations not yet sent go out. */
    public void startSendingMail() throws Exception {
        Row config = getConfig();
        if (config == null || !Boolean.TRUE.equals(config.get("ISSURVEYENABLED"))) {
            return;
        }
        DataObject pending = DataAccess.get("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "SENT"), Boolean.FALSE, QueryConstants.EQUAL));
        Iterator it = pending.getRows("SurveyPerRequest");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Rows without a USERID are skipped and stay unsent. Only a successful send flips
            // SENT, so failures are retried on the next call.
            if (row.get("USERID") != null && sendInvitation(config, (Long) row.get("WORKORDERID"), (Long) row.get("SURVEYID"), (Long) row.get("USERID"))) {
                row.set("SENT", Boolean.TRUE);
                pending.updateRow(row);
            }
        }
        // Flipped rows are saved together here, so if anything throws before this line, none is
        // marked sent, even when its mail went out.
        DataAccess.update(pending);
    }

    /** Surveys kept in the old way are taken as they are; the migration is marked done. */
    public void startSurveyMigration() throws Exception {
        // Records MigrateSurveyComplete in the Survey category without reading or changing any
        // survey rows.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("MigrateSurveyComplete", "Survey", "0", "Survey data migration done");
        logger.log(Level.INFO, "Survey migration marked complete");
    }
}
