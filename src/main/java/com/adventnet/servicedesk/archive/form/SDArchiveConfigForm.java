/*
 * Struts form for the archive settings page that holds every value as a String, null until its
 * setter runs. Paired fields describe archiving and, with the Del suffix, deletion.
 * SDArchiveConfigAction checks the two enable fields only for null, and joins startDate, hrs and
 * mins into the first run time.
 */
package com.adventnet.servicedesk.archive.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

public class SDArchiveConfigForm extends ActionForm {

    private static Logger logger = Logger.getLogger(SDArchiveConfigForm.class.getName());

    private String allowExceptionForArchive = null;
    private String allowExceptionForDeletion = null;
    /**
     * Archive rule criteria as the page sends them; their Del twins hold the deletion rule's
     * criteria.
     */
    private String dateCriteria = null;
    private String dateCriteriaDel = null;
    private String durationCriteria = null;
    private String durationCriteriaDel = null;
    /**
     * SDArchiveConfigAction reads this only as null or not, so any value, even an empty string,
     * turns the shared schedule on.
     */
    private String enableArchiveSchedule = null;
    private String enableDeletionSchedule = null;
    /**
     * Hour of the first run, appended to startDate as " hrs:mins" only when both are set.
     */
    private String hrs = null;
    /**
     * Interval in days; SDArchiveConfigAction multiplies it by 24 and needs it to be numeric
     * whenever a schedule is enabled.
     */
    private String interval = null;
    /**
     * Minute of the first run; when it is null and hours are given, 0 is used.
     */
    private String mins = null;
    /**
     * Date of the first run, in the dd MMM yyyy form that SDArchiveScheduler parses.
     */
    private String startDate = null;
    private String statusCriteria = null;
    private String statusCriteriaDel = null;

    public String getAllowExceptionForArchive() {
        return allowExceptionForArchive;
    }

    public String getAllowExceptionForDeletion() {
        return allowExceptionForDeletion;
    }

    public String getDateCriteria() {
        return dateCriteria;
    }

    public String getDateCriteriaDel() {
        return dateCriteriaDel;
    }

    public String getDurationCriteria() {
        return durationCriteria;
    }

    public String getDurationCriteriaDel() {
        return durationCriteriaDel;
    }

    public String getEnableArchiveSchedule() {
        return enableArchiveSchedule;
    }

    public String getEnableDeletionSchedule() {
        return enableDeletionSchedule;
    }

    public String getHrs() {
        return hrs;
    }

    public String getInterval() {
        return interval;
    }

    public String getMins() {
        return mins;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStatusCriteria() {
        return statusCriteria;
    }

    public String getStatusCriteriaDel() {
        return statusCriteriaDel;
    }

    public void setAllowExceptionForArchive(String allowExceptionForArchive) {
        this.allowExceptionForArchive = allowExceptionForArchive;
    }

    public void setAllowExceptionForDeletion(String allowExceptionForDeletion) {
        this.allowExceptionForDeletion = allowExceptionForDeletion;
    }

    public void setDateCriteria(String dateCriteria) {
        this.dateCriteria = dateCriteria;
    }

    public void setDateCriteriaDel(String dateCriteriaDel) {
        this.dateCriteriaDel = dateCriteriaDel;
    }

    public void setDurationCriteria(String durationCriteria) {
        this.durationCriteria = durationCriteria;
    }

    public void setDurationCriteriaDel(String durationCriteriaDel) {
        this.durationCriteriaDel = durationCriteriaDel;
    }

    public void setEnableArchiveSchedule(String enableArchiveSchedule) {
        this.enableArchiveSchedule = enableArchiveSchedule;
    }

    public void setEnableDeletionSchedule(String enableDeletionSchedule) {
        this.enableDeletionSchedule = enableDeletionSchedule;
    }

    public void setHrs(String hrs) {
        this.hrs = hrs;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setMins(String mins) {
        this.mins = mins;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStatusCriteria(String statusCriteria) {
        this.statusCriteria = statusCriteria;
    }

    public void setStatusCriteriaDel(String statusCriteriaDel) {
        this.statusCriteriaDel = statusCriteriaDel;
    }
}
