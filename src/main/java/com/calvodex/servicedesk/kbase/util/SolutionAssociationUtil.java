/*
 * Deletes links between solutions and requests. Both public methods build their filter with
 * getRequestCriteria, which always matches the form's request id and adds the association type
 * only when one is set. The single-link delete narrows that filter further by the mapping id.
 */
package com.calvodex.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Links between solutions and requests (SolutionToRequest rows).
 */
public class SolutionAssociationUtil
{
    private static Logger logger = Logger.getLogger(SolutionAssociationUtil.class.getName());
    private static SolutionAssociationUtil instance = null;

    private SolutionAssociationUtil()
    {
    }

    /**
     * Lazily creates the one shared instance; the method is synchronized so that concurrent first
     * calls cannot build two.
     */
    public static synchronized SolutionAssociationUtil getInstance()
    {
        if (instance == null) {
            instance = new SolutionAssociationUtil();
        }
        return instance;
    }

    private Criteria getRequestCriteria(SolutionAssociationForm form)
    {
        Criteria criteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), form.getRequestID(), QueryConstants.EQUAL);
        // A null association type adds no filter, so it matches links of every type: for request
        // 42 with no type, dissociateAllSolutionsFromRequest deletes all of request 42's links.
        if (form.getAssociationType() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("SolutionToRequest", "ASSOCIATIONTYPE"), form.getAssociationType(), QueryConstants.EQUAL));
        }
        return criteria;
    }

    // Removes the one link (mapping) of the form from the request.
    public void dissociateSolutionFromRequest(HttpServletRequest request, SolutionAssociationForm form) throws Exception
    {
        // The mapping id confines the delete to one link; when a type is also set, a mapping of
        // another type is left in place.
        Criteria criteria = getRequestCriteria(form).and(new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"), form.getMappingID(), QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(criteria);
    }

    // Removes every solution linked to the request in that way.
    public void dissociateAllSolutionsFromRequest(HttpServletRequest request, SolutionAssociationForm form) throws Exception
    {
        DataAccessUtil.getInstance().delete(getRequestCriteria(form));
    }
}
