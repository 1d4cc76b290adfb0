<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Task</title></head>
<body>
<h1>Task</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'])}</p>
<dl>
<dt>TASKID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].taskID)}</dd>
<dt>TITLE</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].title)}</dd>
<dt>STATUSID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].statusID)}</dd>
<dt>OWNERID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].ownerID)}</dd>
<dt>module</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskForm'].module)}</dd>
<dt>updateWorkorderDetails</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['updateWorkorderDetails'])}</dd>
</dl>
</body>
</html>
