<%@ page contentType="text/html; charset=UTF-8" import="java.util.HashMap,org.apache.commons.lang.StringEscapeUtils,com.adventnet.persistence.DataObject,com.adventnet.servicedesk.helpdesk.util.ApprovalUtil,com.adventnet.servicedesk.utils.ServiceDeskUtil,com.adventnet.servicedesk.utils.WorkOrderUtil,com.calvodex.servicedesk.helpdesk.form.ApprovalBean,com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil" %>
<%-- The request approval a mailed link names (woID, MODULE, KEY, USERID, approval_id): shown with a
     form for the approver's answer, which is posted back to the link as Action and COMMENTS and taken
     as the approval API takes it (validated for the signed-in user, then WorkOrderUtil.updateApprovalDetails). --%>
<%
    String module = request.getParameter("MODULE");
    String woId = request.getParameter("woID");
    String approvalId = request.getParameter("APPROVALID") != null ? request.getParameter("APPROVALID") : request.getParameter("approval_id");
    request.setAttribute("APPROVALID", approvalId);
    ApprovalUtil approvalUtil = ApprovalUtil.getInstance();
    // the one who acts is the signed-in user, as the approvals API takes it, not the link's USERID
    HashMap validationResult = approvalUtil.validateRequestApproval(approvalId == null ? null : Long.valueOf(approvalId), Long.valueOf(woId),
            ServiceDeskUtil.getInstance().getUserId(), request.getParameter("KEY"));
    request.setAttribute("errorcode", validationResult.get("errorcode"));
    request.setAttribute("status", validationResult.get("status"));
    if (validationResult.isEmpty()) {
        if (request.getParameter("Action") != null) {
            WorkOrderUtil.getInstance().updateApprovalDetails(request, woId, module);
        }
        ApprovalBean approval = approvalUtil.getApprovalBeanForUpdateAction(request, module);
        DataObject approvalDO = approvalUtil.getApprovalDetails(Long.valueOf(approval.getApprovalId()));
        request.setAttribute("levelName", RequestMLAUtil.getInstance().getApprovalLevelName(approval.getApprovalLevelId()));
        request.setAttribute("approvalStatus", ApprovalUtil.getApprStatusName((Long) approvalDO.getFirstValue("ApprovalDetails", "STATUSID"), null));
        request.setAttribute("comments", approvalDO.getFirstValue("ApprovalDetails", "COMMENTS"));
    }
%>
<!DOCTYPE html>
<html>
<head><title>Approval</title></head>
<body>
<h1>Approval</h1>
<dl>
<dt>errorcode</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['errorcode'])}</dd>
<dt>status</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['status'])}</dd>
<dt>woID</dt><dd>${StringEscapeUtils.escapeHtml(param['woID'])}</dd>
<dt>levelName</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['levelName'])}</dd>
<dt>approvalStatus</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['approvalStatus'])}</dd>
<dt>comments</dt><dd>${StringEscapeUtils.escapeHtml(requestScope['comments'])}</dd>
</dl>
<% if (validationResult.isEmpty() && request.getParameter("Action") == null) { %>
<form method="post">
<textarea name="COMMENTS"></textarea>
<input type="submit" name="Action" value="Approve">
<input type="submit" name="Action" value="Reject">
</form>
<% } %>
</body>
</html>
