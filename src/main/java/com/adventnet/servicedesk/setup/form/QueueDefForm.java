/*
 * Struts form bean with no properties; it holds only a class logger.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

public class QueueDefForm extends org.apache.struts.action.ActionForm {

    private static Logger logger = Logger.getLogger(QueueDefForm.class.getName());

}
