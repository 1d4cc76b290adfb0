<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Tasks</title></head>
<body>
<h1>Tasks</h1>
<%-- the list as the table view rendered it, from values its transformers encode --%>
${requestScope['viewHTML']}
</body>
</html>
