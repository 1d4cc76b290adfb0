/*
 * Counts the requests created per template in the window from the previous flush up to now, then
 * logs the counts. Because lastFlush advances to the end of each window, consecutive flushes cover
 * adjacent, non-overlapping periods.
 */
package com.calvodex.servicedesk.stats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How many requests each template was used for since the last flush, counted from the requests
 * created in between and written to the log on each (scheduled) flush.
 */
public class TemplateUsageCounter {

    private static Logger logger = Logger.getLogger(TemplateUsageCounter.class.getName());

    private static TemplateUsageCounter instance = null;

    /**
     * Set at construction, so the first flush covers only requests created since the singleton was
     * built.
     */
    private long lastFlush = System.currentTimeMillis();

    public static synchronized TemplateUsageCounter getInstance() {
        if (instance == null) {
            instance = new TemplateUsageCounter();
        }
        return instance;
    }

    /**
     * Synchronized so two overlapping flushes cannot read the same lastFlush and count the same
     * requests twice.
     */
    public synchronized void flushCounter() throws Exception {
        long now = System.currentTimeMillis();
        Map<Object, Integer> usage = new TreeMap<Object, Integer>();
        // The window is half-open: a request created exactly at now is counted by the next flush.
        Iterator it = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), lastFlush, QueryConstants.GREATER_EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), now, QueryConstants.LESS_THAN))).getRows("WorkOrder");
        while (it.hasNext()) {
            Object templateId = ((Row) it.next()).get("TEMPLATEID");
            if (templateId != null) {
                // Requests without a template are skipped; the TreeMap logs template ids in sorted
                // order.
                usage.merge(templateId, 1, Integer::sum);
            }
        }
        // Advanced only after the query succeeds, so a failed flush leaves the window for the next
        // one.
        lastFlush = now;
        logger.log(Level.INFO, "Template usage (template id to requests) since the last flush: {0}", usage);
    }
}
