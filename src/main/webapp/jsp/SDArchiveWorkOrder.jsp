<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Archived request</title></head>
<body>
<h1>Archived request</h1>
<p>${StringEscapeUtils.escapeHtml(param['woMode'])} ${StringEscapeUtils.escapeHtml(param['woID'])}</p>
<dl>
<dt>arcRequests</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['arcRequests'])}</dd>
</dl>
</body>
</html>
