<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Tasks</title></head>
<body>
<h1>Tasks</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'])}</p>
<dl>
<dt>TASKID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].taskID)}</dd>
<dt>TITLE</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].title)}</dd>
<dt>projectid</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['projectid'])}</dd>
<dt>updateWorkorderDetails</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['updateWorkorderDetails'])}</dd>
</dl>
</body>
</html>
