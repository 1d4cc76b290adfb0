/*
 * Serves the archive settings page. On POST it saves the rule settings, then the exceptions from
 * the request, and then either sets up the single archive schedule or removes it. On every method
 * it loads the stored settings back into the form. It then puts the criteria lists, request
 * columns and last archive time in the request and forwards to archiveConfig.
 */
package com.adventnet.servicedesk.archive.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.archive.util.SDArchiveConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The archive settings page: a POST saves the archive and deletion rules, their exceptions and the
 * schedule that runs them; every call shows the stored settings with the choices the page offers.
 */
public class SDArchiveConfigAction extends CommonAction {

    private static Logger logger = Logger.getLogger(SDArchiveConfigAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        SDArchiveConfigForm configForm = (SDArchiveConfigForm) form;
        SDArchiveConfigUtil configUtil = SDArchiveConfigUtil.getInstance();
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            configUtil.saveArchiveRuleAndSettings(configForm);
            configUtil.saveArchiveExceptions(request, configForm);
            // One schedule runs both the deletion and the archiving; the form gives its first run
            // (date, hours, minutes) and its interval in days.
            if (configForm.getEnableArchiveSchedule() != null || configForm.getEnableDeletionSchedule() != null) {
                String startDate = configForm.getStartDate();
                // Hours are appended only when both date and hours are set, with minutes 0 when
                // missing: hrs 9 and no mins append " 9:0". Without hours the date goes on alone,
                // and SDArchiveScheduler reads it as a date with no time.
                if (startDate != null && configForm.getHrs() != null) {
                    startDate = startDate + " " + configForm.getHrs() + ":" + (configForm.getMins() != null ? configForm.getMins() : "0");
                }
                // The interval is in days and is converted to hours, so 7 gives 168. A null or
                // non-numeric interval makes Long.valueOf throw NumberFormatException after the
                // rules and exceptions are already saved.
                configUtil.enableDataArchvieSchedule(startDate, Long.valueOf(configForm.getInterval()) * 24L);
            } else {
                configUtil.disableDataArchvieSchedule();
            }
            logger.log(Level.INFO, "Archive settings saved");
        }
        // Runs after the save, so the page shows the values just stored.
        configUtil.setArchiveRuleAndSettings(configForm);
        request.setAttribute("statusCriteria", configUtil.getAllStatusCriteria(request));
        request.setAttribute("dateCriteria", configUtil.getAllDateCriteria(request));
        request.setAttribute("durationCriteria", configUtil.getAllDurationCriteria(request));
        request.setAttribute("deletionDurationCriteria", configUtil.getAllDeletionDurationCriteria(request));
        request.setAttribute("matchingCriteria", configUtil.getMatchingCriteriaList(request));
        request.setAttribute("requestColumns", configUtil.getRequestColumnsList(request));
        request.setAttribute("lastArchiveTime", configUtil.getLastArchiveTime());
        return mapping.findForward("archiveConfig");
    }
}
