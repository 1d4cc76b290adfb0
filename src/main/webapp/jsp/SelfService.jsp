<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Self-service portal</title></head>
<body>
<h1>Self-service portal</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>isNewPage</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['isNewPage'])}</dd>
<dt>isFromDraft</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['isFromDraft'])}</dd>
<dt>widgetDetailsJSON</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['widgetDetailsJSON'])}</dd>
</dl>
</body>
</html>
