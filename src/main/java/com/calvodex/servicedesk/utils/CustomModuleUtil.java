package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

/**
 * The modules records and templates belong to (SDModules: MODULEID, NAME): request, change,
 * problem, release, project ...
 */
public class CustomModuleUtil {

    private static Logger logger = Logger.getLogger(CustomModuleUtil.class.getName());

    /** The module as {"id", "name"}; an unknown name fails. */
    public static EntityBeanObject getModuleDetails(String moduleName) throws Exception {
        DataObject dobj = DataAccess.get("SDModules", new Criteria(Column.getColumn("SDModules", "NAME"), moduleName, QueryConstants.EQUAL, false));
        if (dobj.isEmpty()) {
            throw new Exception("No module named " + moduleName);
        }
        EntityBeanObject module = new EntityBeanObject();
        module.put("id", dobj.getFirstValue("SDModules", "MODULEID"));
        module.put("name", dobj.getFirstValue("SDModules", "NAME"));
        return module;
    }
}
