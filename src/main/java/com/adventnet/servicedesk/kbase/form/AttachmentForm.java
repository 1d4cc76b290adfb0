/*
 * Struts form bean carrying an attachment's entity id and file name; both start null and are read
 * through getters.
 */
package com.adventnet.servicedesk.kbase.form;

import org.apache.struts.action.ActionForm;
import java.util.logging.Logger;

public class AttachmentForm extends ActionForm {

    private static Logger logger = Logger.getLogger(AttachmentForm.class.getName());

    private Long entityID = null;
    private String fileName = null;

    public Long getEntityID() {
        return entityID;
    }

    public String getFileName() {
        return fileName;
    }
}
