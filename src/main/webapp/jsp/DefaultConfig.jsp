<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Default configuration</title></head>
<body>
<h1>Default configuration</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>task</dt><dd>${StringEscapeUtils.escapeHtml(param['task'])}</dd>
<dt>defModule</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['defModule'])}</dd>
<dt>ruleCriteria</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['ruleCriteria'])}</dd>
<dt>AgingEnabled</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['AgingEnabled'])}</dd>
<dt>statusArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['statusArrayList'])}</dd>
<dt>priorityArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['priorityArrayList'])}</dd>
<dt>categoryArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['categoryArrayList'])}</dd>
<dt>levelArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['levelArrayList'])}</dd>
<dt>modeArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['modeArrayList'])}</dd>
<dt>groupArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['groupArrayList'])}</dd>
<dt>urgencyArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['urgencyArrayList'])}</dd>
<dt>impactArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['impactArrayList'])}</dd>
<dt>requestTypeArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['requestTypeArrayList'])}</dd>
<dt>unReadArrayList</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['unReadArrayList'])}</dd>
</dl>
</body>
</html>
