<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Recent updates</title></head>
<body>
<h1>Recent updates</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'])}</p>
<dl>
<dt>EntityHistoryMap</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['EntityHistoryMap'])}</dd>
<dt>viewMoreURL</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['viewMoreURL'])}</dd>
</dl>
</body>
</html>
