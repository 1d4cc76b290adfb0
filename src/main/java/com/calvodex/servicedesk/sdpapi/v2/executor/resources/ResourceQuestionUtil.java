/*
 * Reads from the persistence layer the catalog resources mapped to a service template and the
 * questions mapped to those resources, and gathers them into one DataObject. A second method looks
 * up a single resource-template mapping. Each read goes through DataAccess.get with criteria on
 * the mapping tables, and one instance is shared through getInstance.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * The resources of a service template (ResourceTemplateMapping to CatalogResource) and their
 * questions (Resource_Question to Questions).
 */
public class ResourceQuestionUtil {

    private static Logger logger = Logger.getLogger(ResourceQuestionUtil.class.getName());

    private static ResourceQuestionUtil instance = null;

    public static synchronized ResourceQuestionUtil getInstance() {
        if (instance == null) {
            instance = new ResourceQuestionUtil();
        }
        return instance;
    }

    /** The template's resource (its CatalogResource UID) for the resource given, or null. */
    public Long getAssociationForResource(Long resourceId, Long templateId) throws Exception {
        DataObject dobj = DataAccess.get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL)));
        // Null when no mapping row matches both ids; otherwise the RESOURCEID of the first
        // matching row.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("ResourceTemplateMapping", "RESOURCEID");
    }

    /** The template's resources with their questions; only those not deleted when asked. */
    public DataObject getCataLogResourcesQuestionsDO(Long templateId, boolean activeOnly) throws Exception {
        DataObject result = DataAccess.constructDataObject();
        List<Object> resourceIds = new ArrayList<Object>();
        Iterator it = DataAccess.get("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).getRows("ResourceTemplateMapping");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // With activeOnly, a mapping row is dropped only when ISDELETED is TRUE; a null
            // ISDELETED counts as active.
            if (!activeOnly || !Boolean.TRUE.equals(row.get("ISDELETED"))) {
                resourceIds.add(row.get("RESOURCEID"));
            }
        }
        // Returning early means no IN criterion is ever built from an empty array; the caller gets
        // an empty DataObject.
        if (resourceIds.isEmpty()) {
            return result;
        }
        Criteria resources = new Criteria(Column.getColumn("CatalogResource", "UID"), resourceIds.toArray(), QueryConstants.IN);
        if (activeOnly) {
            // The built criterion reads UID IN ids AND (ISDELETED != TRUE OR ISDELETED IS NULL),
            // so resources with no deletion flag are kept.
            resources = resources.and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
                    .or(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), null, QueryConstants.EQUAL)));
        }
        result.merge(DataAccess.get("CatalogResource", resources));
        DataObject mapDO = DataAccess.get("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CATRESID"), resourceIds.toArray(), QueryConstants.IN));
        // All mapping rows of the resources are merged, deleted ones included; activeOnly only
        // filters which Questions rows are fetched next.
        result.merge(mapDO);
        List<Object> questionIds = new ArrayList<Object>();
        Iterator qit = mapDO.getRows("Resource_Question");
        while (qit.hasNext()) {
            Row row = (Row) qit.next();
            if (!activeOnly || !Boolean.TRUE.equals(row.get("IS_DELETED"))) {
                questionIds.add(row.get("QUESTIONID"));
            }
        }
        // Skipped when no question qualifies, for the same empty-IN reason as the resource list.
        if (!questionIds.isEmpty()) {
            result.merge(DataAccess.get("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionIds.toArray(), QueryConstants.IN)));
        }
        return result;
    }
}
