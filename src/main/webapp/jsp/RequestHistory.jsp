<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Request history</title></head>
<body>
<h1>Request history</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>list_info</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['list_info'])}</dd>
<dt>HistoryDetails</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['HistoryDetails'])}</dd>
</dl>
</body>
</html>
