<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Archive settings</title></head>
<body>
<h1>Archive settings</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<dl>
<dt>enableArchiveSchedule</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].enableArchiveSchedule)}</dd>
<dt>allowExceptionForArchive</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].allowExceptionForArchive)}</dd>
<dt>statusCriteria</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].statusCriteria)}</dd>
<dt>dateCriteria</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].dateCriteria)}</dd>
<dt>durationCriteria</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].durationCriteria)}</dd>
<dt>enableDeletionSchedule</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].enableDeletionSchedule)}</dd>
<dt>allowExceptionForDeletion</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].allowExceptionForDeletion)}</dd>
<dt>statusCriteriaDel</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].statusCriteriaDel)}</dd>
<dt>dateCriteriaDel</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].dateCriteriaDel)}</dd>
<dt>durationCriteriaDel</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].durationCriteriaDel)}</dd>
<dt>startDate</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].startDate)}</dd>
<dt>hrs</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].hrs)}</dd>
<dt>mins</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].mins)}</dd>
<dt>interval</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SDArchiveConfigForm'].interval)}</dd>
<dt>statusCriteriaList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['statusCriteria'])}</dd>
<dt>dateCriteriaList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['dateCriteria'])}</dd>
<dt>durationCriteriaList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['durationCriteria'])}</dd>
<dt>deletionDurationCriteria</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['deletionDurationCriteria'])}</dd>
<dt>matchingCriteria</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['matchingCriteria'])}</dd>
<dt>requestColumns</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['requestColumns'])}</dd>
<dt>lastArchiveTime</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['lastArchiveTime'])}</dd>
</dl>
</body>
</html>
