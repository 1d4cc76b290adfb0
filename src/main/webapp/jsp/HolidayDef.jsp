<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Holidays</title></head>
<body>
<h1>Holidays</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>result</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['result'])}</dd>
<%-- markup built by HolidayDefAction from values it encodes --%>
<dt>HolidayDetails</dt><dd>${requestScope['HolidayDetails']}</dd>
</dl>
</body>
</html>
