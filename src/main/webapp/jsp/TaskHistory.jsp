<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Task history</title></head>
<body>
<h1>Task history</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'])}</p>
<dl>
<dt>EntityHistoryMap</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['EntityHistoryMap'])}</dd>
<dt>targetDiv</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['targetDiv'])}</dd>
<dt>viewMoreURL</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['viewMoreURL'])}</dd>
</dl>
</body>
</html>
