<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Not authorised</title></head>
<body>
<h1>Not authorised</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['ErrorMsg'])}</p>
<p>${StringEscapeUtils.escapeHtml(param['ErrorMsg'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['url'])}</p>
</body>
</html>
