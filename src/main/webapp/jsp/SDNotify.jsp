<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Notification</title></head>
<body>
<h1>Notification</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>to</dt><dd>${StringEscapeUtils.escapeHtml(SDNotifyForm.to)}</dd>
<dt>cc</dt><dd>${StringEscapeUtils.escapeHtml(SDNotifyForm.ccAddress)}</dd>
<dt>subject</dt><dd>${StringEscapeUtils.escapeHtml(SDNotifyForm.subject)}</dd>
<dt>desc</dt><dd>${StringEscapeUtils.escapeHtml(SDNotifyForm.desc)}</dd>
<dt>draftProps</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['draftProps'])}</dd>
<dt>mode</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['mode'])}</dd>
<dt>reviewMailStatus</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['reviewMailStatus'])}</dd>
<dt>status</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['status'])}</dd>
<dt>woID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['woID'])}</dd>
<dt>module</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['module'])}</dd>
<dt>solutionID</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['solutionID'])}</dd>
<dt>attDetails</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['attDetails'])}</dd>
<dt>desccontent</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['desccontent'])}</dd>
<dt>toNotify</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['toNotify'])}</dd>
<dt>sendersName</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['sendersName'])}</dd>
<dt>fromAddress</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['fromAddress'])}</dd>
<dt>sender_Name_Email</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['sender_Name_Email'])}</dd>
<dt>reply_templates</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['reply_templates'])}</dd>
<dt>invalidNotification</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['invalidNotification'])}</dd>
</dl>
</body>
</html>
