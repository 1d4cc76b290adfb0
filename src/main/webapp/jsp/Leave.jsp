<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Leave</title></head>
<body>
<h1>Leave</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<dl>
<dt>submitaction</dt><dd>${StringEscapeUtils.escapeHtml(param['submitaction'])}</dd>
<dt>DOBACKUPCONFIG</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['DOBACKUPCONFIG'])}</dd>
</dl>
</body>
</html>
