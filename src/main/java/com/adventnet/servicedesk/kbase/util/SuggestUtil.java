/*
 * Searches solution and announcement titles for free text and returns the matches as ids, JSON or
 * an HTML list for a mail. search turns the text into an OR of CONTAINS conditions, one for each
 * word of three or more characters, ANDed with a scope from getRequesterCriteria. That scope
 * limits requesters to what they may see. The detail methods apply the scope again when they read
 * rows by id, so an id passed in from outside cannot widen what a requester sees. Errors are
 * logged, and the caller gets an empty result in the announcement and mail methods; the solution
 * methods throw.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.logging.Level;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import java.util.logging.Logger;

public class SuggestUtil {

    private static Logger logger = Logger.getLogger(SuggestUtil.class.getName());


    private static SuggestUtil instance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SuggestUtil getInstance() {
        if (instance == null) {
            instance = new SuggestUtil();
        }
        return instance;
    }

    // What a requester may be offered of the table (null for a technician: all): the public solutions
    // (HdSelectQueryUtil), none while solutions are hidden from requesters (SolutionUtil), the announcements
    // AnnouncementUtil gives requesters.
    private Criteria getRequesterCriteria(String table, Long userId) throws Exception {
        // A null userId is treated like a technician's, with no restriction.
        if (userId == null || !"Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
            return null;
        }
        if ("Announcement".equals(table)) {
            return AnnouncementUtil.getInstance().getRequesterCriteria(userId);
        }
        // A subquery on SolutionInfo: a solution with no SolutionInfo row is never in its result,
        // so a requester never gets one.
        SelectQuery publicSolutions = new SelectQueryImpl(Table.getTable("SolutionInfo"));
        publicSolutions.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID"));
        // the public ones, and none while solutions are hidden from requesters (ISPUBLIC is not TRUE and FALSE)
        publicSolutions.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.valueOf(SolutionUtil.getInstance().checkRequesterCanAccessSolution()), QueryConstants.EQUAL)));
        // The IN on the subquery is resolved by the database in the same query as the search.
        return new Criteria(Column.getColumn("Solution", "SOLUTIONID"), new DerivedColumn("SOLUTIONID", publicSolutions), QueryConstants.IN);
    }

    // The rows of the table whose text column holds any of the search's words, newest first, within the scope.
    private ArrayList search(String table, String idColumn, String textColumn, String searchText, int count, Criteria scope) throws Exception {
        ArrayList ids = new ArrayList();
        // Null or blank text gives an empty list without any query.
        if (searchText == null || searchText.trim().length() == 0) {
            return ids;
        }
        Criteria criteria = null;
        // The text is split on whitespace, and words shorter than three characters are dropped:
        // "VPN is down" searches "VPN" or "down". Text made only of short words, such as "a to",
        // finds nothing.
        for (String word : searchText.trim().split("\\s+")) {
            if (word.length() < 3) {
                continue;
            }
            Criteria c = new Criteria(Column.getColumn(table, textColumn), word, QueryConstants.CONTAINS, false);
            criteria = criteria == null ? c : criteria.or(c);
        }
        if (criteria == null) {
            return ids;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria.and(scope));
        query.addSortColumn(new SortColumn(Column.getColumn(table, idColumn), false));
        // A count of zero or less means no limit; otherwise Range(1, count) keeps the first count
        // rows of the sorted result.
        if (count > 0) {
            query.setRange(new Range(1, count));
        }
        Iterator rows = DataAccess.get(query).getRows(table);
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get(idColumn));
        }
        return ids;
    }

    // The announcements whose titles match the search, at most count of them.
    public ArrayList getAnnouncementIds(String searchText, Integer count, Long userId) {
        try {
            // A null count becomes 0, i.e. all matches; any failure is logged, and the caller gets
            // an empty list.
            return search("Announcement", "ANNOUNCEID", "TITLE", searchText, count == null ? 0 : count.intValue(), getRequesterCriteria("Announcement", userId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Announcements not searched", e);
            return new ArrayList();
        }
    }

    // {"announcements": [{id, title, content}]}, the content cut short when trimmed.
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList announceIds, boolean trimmed) {
        JSONObject details = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            if (announceIds != null && !announceIds.isEmpty()) {
                // The scope is taken from the signed-in user rather than passed in, so ids the
                // user may not see are dropped silently.
                Criteria scope = getRequesterCriteria("Announcement", ServiceDeskUtil.getInstance().getUserId());
                Iterator rows = DataAccess.get("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announceIds.toArray(), QueryConstants.IN).and(scope)).getRows("Announcement");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // Jsoup strips the HTML down to text; when trimmed, content over 100
                    // characters is cut: 150 characters become the first 100 plus "...".
                    String content = row.get("CONTENT") == null ? "" : Jsoup.parse((String) row.get("CONTENT")).text();
                    list.put(new JSONObject().put("id", row.get("ANNOUNCEID")).put("title", row.get("TITLE"))
                            .put("content", trimmed && content.length() > 100 ? content.substring(0, 100) + "..." : content));
                }
            }
            // A failure before this line leaves "announcements" out, so the caller gets an empty
            // object.
            details.put("announcements", list);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Announcement details not read", e);
        }
        return details;
    }

    // The ids (comma separated) of the solutions whose titles match the search; "null" when none does.
    public String getSolutionIds(String from, String searchText, Integer count, Long userId) throws Exception {
        StringBuilder ids = new StringBuilder();
        // A null count means all matches; the requester scope comes from the given userId.
        for (Object id : search("Solution", "SOLUTIONID", "TITLE", searchText, count == null ? 0 : count.intValue(), getRequesterCriteria("Solution", userId))) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        // For example, matches 42 and 17 give "42,17"; the literal string "null" is returned
        // rather than a null reference.
        return ids.length() == 0 ? "null" : ids.toString();
    }

    // {"solutions": [{id, title, description}]}.
    public JSONObject getSolutionDetailsAsJSON(ArrayList solutionIds, Long userId) throws Exception {
        JSONArray list = new JSONArray();
        if (solutionIds != null && !solutionIds.isEmpty()) {
            // Ids outside the user's scope are dropped from the answer without an error.
            Iterator rows = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionIds.toArray(), QueryConstants.IN).and(getRequesterCriteria("Solution", userId))).getRows("Solution");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // The description is always cut at 200 characters: 250 become the first 200 plus
                // "...".
                String description = row.get("DESCRIPTION") == null ? "" : Jsoup.parse((String) row.get("DESCRIPTION")).text();
                list.put(new JSONObject().put("id", row.get("SOLUTIONID")).put("title", row.get("TITLE"))
                        .put("description", description.length() > 200 ? description.substring(0, 200) + "..." : description));
            }
        }
        return new JSONObject().put("solutions", list);
    }

    // The solutions that match the request's subject, as text for the acknowledgement mail.
    public String getSuggestionsForAckMail(DataObject woDO) {
        StringBuilder suggestions = new StringBuilder();
        try {
            Object title = woDO.containsTable("WorkOrder") ? woDO.getFirstValue("WorkOrder", "TITLE") : null;
            // At most three matches, with no requester scope; a DataObject without a WorkOrder
            // table, or a request without a title, gives no suggestions.
            ArrayList ids = search("Solution", "SOLUTIONID", "TITLE", title == null ? null : title.toString(), 3, null);
            if (!ids.isEmpty()) {
                Iterator rows = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), ids.toArray(), QueryConstants.IN)).getRows("Solution");
                while (rows.hasNext()) {
                    // Each title becomes one list item.
                    suggestions.append("<li>").append(((Row) rows.next()).get("TITLE")).append("</li>");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Solutions for the acknowledgement not found", e);
        }
        // With no match, or after an error, the answer is an empty string, so the mail gets no
        // empty list.
        return suggestions.length() == 0 ? "" : "<ul>" + suggestions + "</ul>";
    }

    // Notes the time a requester left the suggestions of the module and went on with the request.
    public boolean setRequestCancellationTime(Long time, String module) throws Exception {
        // The time is stored as text under the module's category; a null time stores "null". The
        // method always answers true.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LastSuggestionCancelTime", module, String.valueOf(time));
        return true;
    }
}
