/*
 * Builds the query criteria that limit request templates to those a user may raise. It first
 * collects the names of the queues the user belongs to, through Queue_Technician and
 * QueueDefinition. It then reads every template-to-group mapping and denies the templates that are
 * mapped to groups but to none of the user's. The resulting Criteria on RequestTemplate_List is
 * left for the caller to apply. Nothing is cached, so each call runs all the queries again.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class RequestTemplateQueryUtil {

    private static Logger logger = Logger.getLogger(RequestTemplateQueryUtil.class.getName());

    private static RequestTemplateQueryUtil instance = null;

    public static synchronized RequestTemplateQueryUtil getInstance() {
        if (instance == null) {
            instance = new RequestTemplateQueryUtil();
        }
        return instance;
    }

    /**
     * The templates (RequestTemplate_List) the user may raise: active, not deleted, and, when
     * restricted to groups, restricted to a group of the user's.
     */
    public Criteria getUserCriteriaForTemplates(Long userId) throws Exception {
        Set<String> userGroups = new HashSet<String>();
        Iterator it = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL)).getRows("Queue_Technician");
        while (it.hasNext()) {
            Object queueId = ((Row) it.next()).get("QUEUEID");
            // One QueueDefinition query runs for each membership row.
            Iterator queues = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL)).getRows("QueueDefinition");
            while (queues.hasNext()) {
                userGroups.add(String.valueOf(((Row) queues.next()).get("QUEUENAME")));
            }
        }
        Set<Object> restricted = new HashSet<Object>();
        Set<Object> allowed = new HashSet<Object>();
        // The whole mapping table is read. Mappings are matched to the user by queue name compared
        // as strings, not by queue id.
        it = DataAccess.get("TemplateToGroupMapping", (Criteria) null).getRows("TemplateToGroupMapping");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            restricted.add(row.get("TEMPLATEID"));
            if (userGroups.contains(String.valueOf(row.get("QUEUENAME")))) {
                allowed.add(row.get("TEMPLATEID"));
            }
        }
        // For example, template 5 mapped to groups A and B, with the user in B, is allowed and
        // leaves the denied set. Template 7 mapped only to A stays denied. Templates with no
        // mapping never enter the set and stay visible.
        restricted.removeAll(allowed);
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", QueryConstants.NOT_EQUAL)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                        .or(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), null, QueryConstants.EQUAL)));
        // The NOT_IN condition is added only when something is denied, so no empty value list
        // reaches the criteria.
        if (!restricted.isEmpty()) {
            List<Object> denied = new ArrayList<Object>(restricted);
            criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), denied.toArray(), QueryConstants.NOT_IN));
        }
        return criteria;
    }
}
