package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Saved list filters (CustomFilterDetails) of the current portal: the filters a user may pick for
 * a module, and look-ups between filter ids and names.
 */
public class CustomFilterUtil
{
    private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());
    private static CustomFilterUtil instance = null;

    private CustomFilterUtil()
    {
    }

    public static synchronized CustomFilterUtil getInstance()
    {
        if (instance == null) {
            instance = new CustomFilterUtil();
        }
        return instance;
    }

    private Criteria getPortalCriteria()
    {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null ? null : new Criteria(Column.getColumn("CustomFilterDetails", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
    }

    private Criteria and(Criteria first, Criteria second)
    {
        return first == null ? second : (second == null ? first : first.and(second));
    }

    // Every saved filter of the portal.
    public DataObject getFilterDO() throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
        sq.addSelectColumn(Column.getColumn("CustomFilterDetails", "*"));
        Criteria criteria = getPortalCriteria();
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        sq.addSortColumn(new SortColumn(Column.getColumn("CustomFilterDetails", "FILTERID"), true));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Filter id to display name of the module's filters the current user may use: the public
     * ones and the user's own.
     */
    public Map<String, String> getFilterAsMap(String module) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL, false);
        Criteria visible = new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
        visible = visible.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, QueryConstants.EQUAL));
        DataObject filterDO = getFilterDO();
        Map<String, String> filters = new LinkedHashMap<String, String>();
        Iterator rows = filterDO.getRows("CustomFilterDetails", criteria.and(visible));
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            filters.put(row.get("FILTERID").toString(), String.valueOf(SDResourceBundle.getI18nMsg((String) row.get("FILTERNAME"))));
        }
        return filters;
    }

    // The id of the module's filter with that internal name, or null.
    public String getFilterIDFromName(String module, String internalName) throws Exception
    {
        DataObject filterDO = getFilterDO(module, new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), internalName, QueryConstants.EQUAL, false));
        return filterDO.isEmpty() ? null : filterDO.getFirstValue("CustomFilterDetails", "FILTERID").toString();
    }

    // The module's filters of the portal that meet the criteria (e.g. the filter of an id).
    public DataObject getFilterDO(String module, Criteria criteria) throws Exception
    {
        criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, QueryConstants.EQUAL, false).and(criteria);
        return DataAccessUtil.getInstance().get("CustomFilterDetails", and(criteria, getPortalCriteria()));
    }

    // The internal name of the filter with that id, or null.
    public String getFilterNameFromID(int filterId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), Long.valueOf(filterId), QueryConstants.EQUAL);
        DataObject filterDO = DataAccessUtil.getInstance().get("CustomFilterDetails", criteria);
        return filterDO.isEmpty() ? null : (String) filterDO.getFirstValue("CustomFilterDetails", "INTERNALNAME");
    }
}
