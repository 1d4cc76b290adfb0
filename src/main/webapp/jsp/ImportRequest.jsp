<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Import requests</title></head>
<body>
<h1>Import requests</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<dl>
<dt>fileName</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['fileName'])}</dd>
<dt>headers</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['headers'])}</dd>
<dt>forwardTo</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['forwardTo'])}</dd>
<dt>totalRecords</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['totalRecords'])}</dd>
<dt>successRecords</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['successRecords'])}</dd>
<dt>failedRecords</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['failedRecords'])}</dd>
</dl>
</body>
</html>
