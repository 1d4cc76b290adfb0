/*
 * Struts form bean holding an id and a name as plain strings, set through their setters; both are
 * null until set.
 */
package com.adventnet.servicedesk.helpdesk;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

public class CommonListForm extends ActionForm {

    private static Logger logger = Logger.getLogger(CommonListForm.class.getName());

    private String id = null;
    private String name = null;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
