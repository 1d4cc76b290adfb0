/*
 * Handles both steps of the wizard in one action, told apart by content type. A multipart post
 * stores the upload and returns the headers of its first sheet. Any other post rebuilds the stored
 * file's path from fileName, reads the chosen sheet, and hands the sheet, its headers and the
 * field-to-header properties to WorkOrderOperationUtil, whose returned name becomes the forward.
 * The fileName attribute set in the first step is what the mapping page must send back so the
 * second step can find the file.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The request import wizard. An uploaded spreadsheet (part xlsfile) is kept under ../importxls and
 * its headers are shown for mapping (parseXLSFile); the import (fileName, sheetNo and, for each
 * request field, the header it is read from) adds a request per row and shows the counts (result).
 */
public class ImportRequestAction extends CommonAction {

    private static Logger logger = Logger.getLogger(ImportRequestAction.class.getName());

    // The wizard's own parameters; every other one maps a request field to a sheet header.
    private static final List WIZARD_PARAMS = Arrays.asList("fileName", "sheetNo", "forwardTo", "productTypeConf");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.execute(mapping, form, request, response);
        File importDir = new File(".." + File.separator + "importxls");
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/")) {
            Part part = request.getPart("xlsfile");
            // getName keeps only the last path element, so a submitted name such as dir/a.xls is
            // stored as a.xls directly in importDir, and a later upload with the same name
            // overwrites the earlier file.
            String fileName = new File(part.getSubmittedFileName()).getName();
            importDir.mkdirs();
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, new File(importDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Headers for the mapping page always come from sheet 0; the sheet the user chooses is
            // read only in the import step.
            Sheet sheet = Workbook.getWorkbook(new File(importDir, fileName)).getSheet(0);
            request.setAttribute("fileName", fileName);
            request.setAttribute("headers", new XLSParser().getHeaders(sheet));
            return mapping.findForward("parseXLSFile");
        }
        // The name is stripped the same way as at upload, so the import looks for the same name in
        // the same directory.
        String xlsFile = new File(importDir, new File(request.getParameter("fileName")).getName()).getPath();
        // A missing sheetNo means the first sheet, and a non-numeric value makes parseInt throw.
        int sheetNo = request.getParameter("sheetNo") != null ? Integer.parseInt(request.getParameter("sheetNo")) : 0;
        Sheet sheet = null;
        ArrayList headers = new ArrayList();
        // If the file is gone, sheet stays null and headers stays empty, and both are still passed
        // on to addRequestFromXls.
        if (new File(xlsFile).exists()) {
            sheet = Workbook.getWorkbook(new File(xlsFile)).getSheet(sheetNo);
            headers = new XLSParser().getHeaders(sheet);
        }
        Properties importProp = new Properties();
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // Each remaining parameter becomes a property named after its field, holding only the
            // parameter's first value.
            if (!WIZARD_PARAMS.contains(name)) {
                importProp.setProperty(name, request.getParameter(name));
            }
        }
        logger.log(Level.INFO, "Importing requests from {0}, sheet {1}", new Object[] {xlsFile, sheetNo});
        return mapping.findForward(WorkOrderOperationUtil.getInstance().addRequestFromXls(request, xlsFile, sheetNo, sheet, headers, importProp));
    }
}
