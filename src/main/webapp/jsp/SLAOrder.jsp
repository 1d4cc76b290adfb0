<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Order of service level agreements</title></head>
<body>
<h1>Order of service level agreements</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>priority</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['priority'])}</dd>
<dt>level</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['level'])}</dd>
<dt>opermins</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['opermins'])}</dd>
<dt>refreshSubview</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['refreshSubview'])}</dd>
<dt>slaName</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['slaName'])}</dd>
<dt>slaID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['slaID'])}</dd>
<dt>UDFVector</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['UDFVector'])}</dd>
<dt>slaEsc</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['slaEsc'])}</dd>
<dt>siteID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['siteID'])}</dd>
<dt>isDeleted</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['isDeleted'])}</dd>
<dt>andor</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['andor'])}</dd>
<dt>checkbox0</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['checkbox0'])}</dd>
<dt>checkbox1</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['checkbox1'])}</dd>
<dt>checkbox2</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['checkbox2'])}</dd>
<dt>checkbox3</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['checkbox3'])}</dd>
<dt>checkbox4</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['checkbox4'])}</dd>
<dt>olaDetails</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['olaDetails'])}</dd>
<dt>actionValues</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['actionValues'])}</dd>
<dt>escalationGroupRoles</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['escalationGroupRoles'])}</dd>
<dt>escalationUsers</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['escalationUsers'])}</dd>
<dt>hoursList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['hoursList'])}</dd>
<dt>minutesList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['minutesList'])}</dd>
<dt>notifyList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['notifyList'])}</dd>
<dt>slaArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['slaArrayList'])}</dd>
</dl>
</body>
</html>
