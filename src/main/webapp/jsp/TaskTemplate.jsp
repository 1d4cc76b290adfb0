<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Task template</title></head>
<body>
<h1>Task template</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'])}</p>
<dl>
<dt>templateId</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskTemplateForm'].templateid)}</dd>
<dt>templateName</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskTemplateForm'].templatename)}</dd>
<dt>title</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskTemplateForm'].title)}</dd>
<dt>description</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['TaskTemplateForm'].description)}</dd>
</dl>
</body>
</html>
