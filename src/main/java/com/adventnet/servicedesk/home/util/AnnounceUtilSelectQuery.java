package com.adventnet.servicedesk.home.util;

import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Logger;

public class AnnounceUtilSelectQuery {

    private static Logger logger = Logger.getLogger(AnnounceUtilSelectQuery.class.getName());


    private static AnnounceUtilSelectQuery instance = null;

    public static synchronized AnnounceUtilSelectQuery getInstance() {
        if (instance == null) {
            instance = new AnnounceUtilSelectQuery();
        }
        return instance;
    }

    // The announcements of the view (e.g. "announcehome", the home page's) go to the request, a
    // requester's only those AnnouncementUtil gives requesters: the newest first, at most the count
    // given when it is a number ("2"), as the table model (attribute "<view>_model", also "CVModel")
    // with the view name ("viewName").
    public void setCVToRequest(String viewName, String count, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Announcement"));
        query.addSelectColumn(Column.getColumn("Announcement", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("Announcement", "ANNOUNCEID"), false));
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
            query.setCriteria(AnnouncementUtil.getInstance().getRequesterCriteria(userId));
        }
        if (count != null && count.matches("\\d+") && Integer.parseInt(count) > 0) {
            query.setRange(new Range(1, Integer.parseInt(count)));
        }
        CVTableModel model = SelectQueryUtil.getInstance().getTableModel(query);
        request.setAttribute(viewName + "_model", model);
        request.setAttribute("CVModel", model);
        request.setAttribute("viewName", viewName);
    }
}
