<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<h1>Home</h1>
<p>${StringEscapeUtils.escapeHtml(requestScope['tabName'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_success'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_failed'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_info'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['operation_warning'])}</p>
<p>${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageType)} ${StringEscapeUtils.escapeHtml(requestScope['StatusMessage'][0].messageKey)}</p>
<dl>
<dt>chat_error</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['chat_error'])}</dd>
</dl>
<ul>
<% com.adventnet.model.table.CVTableModel announcements = (com.adventnet.model.table.CVTableModel) request.getAttribute("announcehome_model");
   for (int i = 0; announcements != null && i < announcements.getRowCount(); i++) { %>
<li><%= StringEscapeUtils.escapeHtml(String.valueOf(((java.util.Map) announcements.getRow(i)).get("TITLE"))) %></li>
<% } %>
</ul>
</body>
</html>
