<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Problem solution</title></head>
<body>
<h1>Problem solution</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>problemID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SolutionForm'].problemID)}</dd>
<dt>title</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['SolutionForm'].title)}</dd>
</dl>
</body>
</html>
