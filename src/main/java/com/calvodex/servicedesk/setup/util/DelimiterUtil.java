package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

/**
 * The markers that tag a record in mail subjects (ModuleDelimiter): the base delimiter around the
 * tag and each module's short name, as in "##RE-42##" for request 42.
 */
public class DelimiterUtil {

    private static Logger logger = Logger.getLogger(DelimiterUtil.class.getName());

    private static DelimiterUtil instance = null;

    public static synchronized DelimiterUtil getInstance() {
        if (instance == null) {
            instance = new DelimiterUtil();
        }
        return instance;
    }

    /** The module's delimiter ("BaseDelimiter" for the one around tags); the module name itself when none is set. */
    public String getModuleBasedDelimiter(String module) throws Exception {
        DataObject dobj = DataAccess.get("ModuleDelimiter", new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), module, QueryConstants.EQUAL, false));
        String delimiter = dobj.isEmpty() ? null : (String) dobj.getFirstValue("ModuleDelimiter", "DELIMITER");
        if (delimiter == null || delimiter.isEmpty()) {
            return "BaseDelimiter".equals(module) ? "##" : module;
        }
        return delimiter;
    }

    public String getModifiedModuleID(String module) throws Exception {
        return getModuleBasedDelimiter(module);
    }

    /** The record's tag for subjects: base delimiter, module delimiter, "-", id, base delimiter. */
    public String getModifiedModuleID(String module, Long id) throws Exception {
        String base = getModuleBasedDelimiter("BaseDelimiter");
        return base + getModuleBasedDelimiter(module) + "-" + id + base;
    }
}
