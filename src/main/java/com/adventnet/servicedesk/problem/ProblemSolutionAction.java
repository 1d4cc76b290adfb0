/*
 * Handles a Struts request on a problem's solution, chosen by the submitaction parameter: it opens
 * a new solution form prefilled from the problem, hands add, edit and update to the solution
 * helper, or runs the problem-solution step. The problem's site restriction is checked before any
 * action, and whenever the chosen forward is showSolution the problem's UPDATEDTIME is set to the
 * current time. The newResolution helper loads the problem with its resolution rows and stores a
 * SolutionForm titled after it as a request attribute.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProblemSolutionAction extends CommonAction {
    private static Logger logger = Logger.getLogger(ProblemSolutionAction.class.getName());
    
	private static MessageUtil messageUtil = null;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse response) throws Exception {
		// The tab label is set before any check, so even an AuthError forward carries it.
		req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.problem.problems"));
		SDRequestWrapper request = new SDRequestWrapper(req);
		String submitAction = request.getParameter("submitaction");
		// Any submitaction not matched below keeps this forward.
		String returnTo = "showHomePage";
		String problemID = request.getParameter("PROBLEMID");

		// check for restriction
		if(!ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", new Long(problemID))){
			return mapping.findForward("AuthError");
		}

		// submitaction must be present; a null value makes equalsIgnoreCase fail here.
		if (submitAction.equalsIgnoreCase("new")) {
			if (!req.isUserInRole("CreateSolutions") || !req.isUserInRole("ModifyProblems")) {
                                // Auth error unless the user can both create solutions and modify problems.
                                return mapping.findForward("AuthError");
			}

			returnTo = newResolution(request);
		} else if (submitAction.equalsIgnoreCase("addSolution")) {

			// Whichever forward the helper returns decides whether the update below runs.
			returnTo = SolutionUtil.getInstance().addSolution(request);
		} else if (submitAction.equalsIgnoreCase("edit")) {

			returnTo = SolutionUtil.getInstance().editSolution(request);
		} else if (submitAction.equalsIgnoreCase("updateSolution")) {

			returnTo = SolutionUtil.getInstance().updateSolution(request);
		} else if (submitAction.equalsIgnoreCase("addProblemSolution")) {
			// The problem's workaround and solution go to the resolutions of its incidents.
			ProblemManagementUtil.getInstance().addProblemSolution(problemID, req);
			returnTo = "showSolution";
		}

		// Only showSolution stamps the problem; addProblemSolution always leads here, and
		// newResolution does too when the problem has no data.
		if ("showSolution".equalsIgnoreCase(returnTo)) {
			// Touch the problem's updated time
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("Problem");
			updateQuery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemID, 0));
			// Stored in milliseconds since the epoch.
			updateQuery.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());
			DataAccessUtil.getInstance().update(updateQuery);
		}
		return mapping.findForward(returnTo);
	}

	private String newResolution(SDRequestWrapper request) throws Exception {

		// The role is checked again through ServiceDeskUtil, so a caller without it gets a
		// cannotAdd error and the home page.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateSolutions")) {
			try {
				SolutionForm solForm = new SolutionForm();
				Long problemID = new Long(request.getParameter("PROBLEMID"));
				solForm.setProblemID(problemID);
				Row row = new Row("Problem");
				row.set("PROBLEMID", problemID);
				DataObject woDO = ResourcesUtil.getInstance().constructDataObject();
				if (problemID != null) {
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
					sql.addSelectColumn(Column.getColumn("Problem", "*"));
					sql.addSelectColumn(Column.getColumn("ProblemResolution", "*"));
					Criteria cr = new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemID, 0);
					// Joining ProblemResolution brings the resolution rows into the same
					// DataObject as the Problem row.
					Join resolJoin = new Join("Problem", "ProblemResolution", new String[] { "PROBLEMID" },
							new String[] { "PROBLEMID" }, 2);
					sql.setCriteria(cr);
					sql.addJoin(resolJoin);
					woDO = DataAccessUtil.getInstance().get(sql);
				}
				
				// An empty result, for example a PROBLEMID with no matching Problem row, returns
				// showSolution with a nodata error, which makes execute stamp UPDATEDTIME.
				if(woDO.isEmpty())
				{
	              MessageUtil.getInstance().setErorrMessageForm(request, MessageUtil.getInstance().constructMSGForm("error","sdp.solutions.newsolution.resolution.failure.nodata"));
                  return "showSolution";
				}
					
				if (woDO.containsTable("Problem")) {
					String title1 = (String) woDO.getFirstValue("Problem", "TITLE");
					solForm.setTitle(title1);
					// The form is only put on the request when the Problem table is present in the
					// result.
					request.setAttribute("SolutionForm", solForm);
				}
			}
		
  catch (Exception e) {
           // Any failure while loading is logged and shown as an error, yet the add-solution form
           // is still returned.
           MessageUtil.getInstance().setErorrMessageForm(request, MessageUtil.getInstance().constructMSGForm("error","sdp.solutions.newsolution.resolution.failure.defaulterror"));
           logger.log(Level.SEVERE, "Exception while fetching the request details : " , e);
			}
			return "showAddSolutionForm";
		} else {
			MessageUtil.getInstance().setErorrMessageForm(request, MessageUtil.getInstance().constructMSGForm("error","sdp.solutions.errormessage.cannotAdd"));
			return "showHomePage";
		}
	}
}
