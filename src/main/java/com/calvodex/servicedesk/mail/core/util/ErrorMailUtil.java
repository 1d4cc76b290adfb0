/*
 * Records each incoming mail that failed with a MailException as a text file of time, subject,
 * root-cause trace, headers, raw MIME content and connection properties, then replaces that file
 * with a password-protected zip. createErrorMailZip later extracts every per-mail zip with the
 * same password and packs the results, plus support zip files, into one unencrypted
 * errormaillogs.zip. The password sits in the COMMONPASSWORD table, read through a cache and
 * generated on first need. Files live under an errormaillogs folder in the server root, in a
 * subfolder per helpdesk id when MDHThreadLocal holds one, so writing and bundling must run with
 * the same thread context.
 */
package com.calvodex.servicedesk.mail.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;

public class ErrorMailUtil {

    private static Logger logger = Logger.getLogger(ErrorMailUtil.class.getName());
    private static String sep = File.separator;
    /**
     * Built once at class load from the server root dir and normalized by the constructor.
     */
    private static String errorMailLogsDirectory = SDDataManager.getInstance().getRootDir() + sep + "errormaillogs";
    /**
     * Declared after errorMailLogsDirectory so that the constructor, run during static
     * initialization, sees the path already set; above it, Paths.get would receive null.
     */
    private static ErrorMailUtil errorMailUtil = new ErrorMailUtil();
    /**
     * Produces the time with milliseconds in square brackets, a pipe, then day-month-year in
     * square brackets.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("[HH:mm:ss:SSS]|[dd-MM-yyyy]");

    /**
     * The path is normalized before the folder is created, so the folder is made at the collapsed
     * path.
     */
    private ErrorMailUtil() {
        normalizeErrorMailDirectory();
        createErrorMailDetailsDir();
    }

    private void normalizeErrorMailDirectory() {
        Path path = Paths.get(errorMailLogsDirectory);
        // Collapses "." and ".." elements so every later path built from this base starts with the
        // same string.
        path = path.normalize();
        errorMailLogsDirectory = path.toString();
    }

    private void createErrorMailDetailsDir() {
        File file = new File(errorMailLogsDirectory);
        if (!file.exists()) {
            // mkdir creates only the last level and its result is ignored; per-portal subfolders
            // are made later with mkdirs when the first file is written.
            file.mkdir();
        }
    }

    public static ErrorMailUtil getInstance() {
        return errorMailUtil;
    }

    /**
     * Does nothing when the bean has no IncomingMail or no file name can be derived; write
     * failures are printed, not rethrown, so the caller's mail handling continues.
     */
    public void logErrorMail(MailScheduleBean mailScheduleBean, MailException me) {
        IncomingMail incomingMail = mailScheduleBean.getIncomingMail();
        if (incomingMail != null) {
            String fileName = getErrorMailLogFileName(incomingMail.getMessageId()); 
            if (fileName != null) {
                try {
                    writeIntoErrorMailLog(fileName, mailScheduleBean, me);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public String getErrorMailLogFileName(String messageId) {
        String fileName = null;
        try {
            // Traversal characters are stripped before the name is used as a file name inside the
            // log folder.
            messageId = SecurityUtil.getInstance().removeDirectoryTraversalChars(messageId);
            fileName = messageId.substring(1, messageId.length()-1)+".txt";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileName;
    }

    private String getErrorMailLogDirectory() {
        // The helpdesk id comes from the current thread, so the same call can resolve to different
        // folders on different threads.
        Long portalId = MDHThreadLocal.getHelpdesk();
        if (portalId != null) {
            return errorMailLogsDirectory+sep+portalId;
        }
        return errorMailLogsDirectory;
    }

    private void writeIntoErrorMailLog(String errorMailFileName, MailScheduleBean mailScheduleBean, MailException me) throws Exception {
        IncomingMail incomingMail = mailScheduleBean.getIncomingMail();
        // The password is fetched before the try, so a lookup failure happens before any file is
        // created.
        File errorMailFile = new File(getErrorMailLogDirectory() + sep + errorMailFileName);
        String password = getErrorMailPassword();
        try {
            if (!errorMailFile.getParentFile().exists()) {
                // mkdirs also creates a missing per-portal subfolder.
                errorMailFile.getParentFile().mkdirs();
            }
            FileWriter fw = new FileWriter(errorMailFile);
            StringBuilder sb = new StringBuilder();

            fw.write("Time : " + DATE_FORMATTER.format(System.currentTimeMillis()) + "\n\n");
            fw.write("Mail with subject : " + incomingMail.subject + " has been moved to error folder due to the below exception\n\n");
            fw.write("################################################ Exception Details ################################################\n\n");
            fw.write(MailUtilities.getInstance().getRootCauseAsString(me) + "\n\n");
            fw.write("################################################ Original MimeContent ################################################\n\n");
            // Each header becomes one "key : value" line; the builder is flushed once after the
            // loop.
            incomingMail.getAllHeaders().forEach((key, value) -> {
                sb.append(key).append(" : ").append(value).append("\n");
            });
            fw.write(sb.toString() + "\n");
            fw.write(incomingMail.getOriginalMimeContent());
            fw.write("\n\n################################################ Mail connection Details ################################################\n\n");
            // The builder is cleared and reused so the header lines are not written a second time
            // with the connection properties.
            sb.setLength(0);
            mailScheduleBean.getConnectionProperties().forEach((key, value) -> {
                sb.append(key).append(" : ").append(value).append("\n");
            });
            fw.write(sb.toString());
            // Closing before zipping makes sure all written text is flushed to disk first.
            fw.close();
            logger.log(Level.INFO, "Successfully written :: {0}", errorMailFile.getName());
            // The zip goes next to the text file as "<name>.txt.zip"; that suffix is what
            // removeErrorMailLogFiles and unzipPasswordProtectedFile rely on.
            passwordProtectErrorMailFile(errorMailFile.getCanonicalPath(), password);
            logger.log(Level.INFO, "Password protected the file");
        } finally {
            // Runs whether zipping succeeded or not, so only the encrypted zip remains on disk.
            if(errorMailFile.exists()){
                errorMailFile.delete();
            }
        }
    }

    private void passwordProtectErrorMailFile(String errorMailFileName, String password) throws Exception {
        String zipFileName = errorMailFileName+".zip";
        ReportUtil.getInstance().zipTheFile(errorMailFileName, zipFileName, password);
    }

    /**
     * Returns the bundle path only when the log folder exists and a bundle was produced; with no
     * per-mail zips nothing is written and null is returned.
     */
    public String createErrorMailZip() throws Exception {
        String errorMailZipFileName = getErrorMailZipFileName();
        File errorMailZipFile = new File(errorMailZipFileName);
        if (errorMailZipFile.getParentFile().exists()) {
            createErrorMailZip(errorMailZipFileName);
            if (errorMailZipFile.exists()) {
                return errorMailZipFileName;
            }
        }
        return null;
    }

    private String getErrorMailZipFileName() {
        // Sits in the same folder as the per-mail zips and ends in .zip, so a later listing by
        // getErrorMailLogFiles includes it.
        return getErrorMailLogDirectory() + sep + "errormaillogs.zip";
    }

    private void createErrorMailZip(String errorMailZipFileName) throws Exception {
        ArrayList<String> errorMailFileNames = new ArrayList<>();
        try {
            logger.log(Level.INFO, "Going to create errormail zip file");
            Long startTime = System.currentTimeMillis();
            ArrayList<File> errorMailLogFiles = getErrorMailLogFiles();
            for (File errorMailsFile : errorMailLogFiles) {
                // Each entry holds the extracted text file path, which the finally block deletes
                // if bundling stops part way.
                errorMailFileNames.add(unzipPasswordProtectedFile(errorMailsFile.getAbsolutePath()));
            }
            if (errorMailFileNames.size() > 0) {
                ZipFile zipFile = new ZipFile(errorMailZipFileName);
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                parameters.setCompressionLevel(CompressionLevel.NORMAL);
                for(String errorMailFileName : errorMailFileNames) {
                    File sourceFile = new File(errorMailFileName);
                    if(sourceFile.exists()) {
                        zipFile.addFile(sourceFile, parameters);
                        // The extracted plain text is removed once it is inside the bundle.
                        sourceFile.delete();
                    }
                }
                // Every listed file has already been deleted, so the list is reset to give the
                // finally block nothing left to do.
                errorMailFileNames = new ArrayList<>();
                
                // Support zips are added with the same parameters, only when at least one error
                // mail was bundled.
                File[] supportZipFiles = SupportZipUtil.getInstance().getSupportZipFiles();
                for (File f : supportZipFiles) {
                    if (f.exists()) {
                        zipFile.addFile(f, parameters);
                    }
                }
                
                logger.log(Level.INFO, "Created error mail zip in {0} ms", System.currentTimeMillis() - startTime);
            } else {
                logger.log(Level.INFO, "No errormail log files found. Hence, not generating errormail zip");
            }
        } finally {
            if (errorMailFileNames.size() > 0) {
                for(String errorMailFileName : errorMailFileNames) {
                    if(new File(errorMailFileName).exists()){
                        new File(errorMailFileName).delete();
                    }
                }
            }
        }
    }

    private String unzipPasswordProtectedFile(String passwordZipFileName) throws Exception {
        // Check zipSlip vulnerability
        String targetDir = new File(getErrorMailLogDirectory()).getCanonicalPath();
        ZipFile zipFile = new ZipFile(passwordZipFileName);
        if (zipFile.isEncrypted()) {
            // The password is applied only when the archive reports encryption.
            zipFile.setPassword(getErrorMailPassword().toCharArray());
        }

        List fileHeaders = zipFile.getFileHeaders();
        if(fileHeaders != null) {
            for (Object fileHeader : fileHeaders) {
                String name = ((FileHeader) fileHeader).getFileName();
                // An entry named "../x.txt" resolves outside targetDir, fails the prefix test and
                // aborts the whole bundling after logging every entry name in that zip.
                if (!new File(targetDir + File.separator + name).getCanonicalPath().startsWith(targetDir)) {
                    logger.log(Level.INFO, "ZipSlip vulnerability exists. Printing the vulnerable file names here");
                    logger.log(Level.INFO, "Zip fileName :: " + passwordZipFileName);
                    for (Object fh : fileHeaders) {
                        logger.log(Level.INFO, "FileName :: "+((FileHeader) fh).getFileName());
                    }
                    throw new Exception("Invalid Zip file found. So, stopping the error log zip file creation");
                }
            }
        }

        // Extracts beside the zip, which is the log directory used for targetDir.
        zipFile.extractAll(new File(passwordZipFileName).getParent());
        // Cuts at the last ".zip", so ".../abc.txt.zip" returns ".../abc.txt", the name the writer
        // gave the entry.
        return passwordZipFileName.substring(0, passwordZipFileName.lastIndexOf(".zip"));
    }

    private ArrayList<File> getErrorMailLogFiles() {
        ArrayList<File> errorMailFileNameList = new ArrayList<>();
        try {
            File errorMailDir = new File(getErrorMailLogDirectory());
            if (!errorMailDir.exists() || !errorMailDir.isDirectory()) {
                return errorMailFileNameList;
            }
            // The suffix test is case-insensitive.
            File errorMailFiles[] = errorMailDir.listFiles((File dir, String name) -> name.toLowerCase().endsWith(".zip"));
            // listFiles returns null on an I/O error, which is treated as no files.
            if (errorMailFiles == null) {
                return errorMailFileNameList;
            }
            return new ArrayList<>(Arrays.asList(errorMailFiles));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorMailFileNameList;
    }

    /**
     * Derives each processed message id's zip name the same way the writer does, "<id without
     * first and last char>.txt.zip", and deletes any that exist.
     */
    public void removeErrorMailLogFiles(MailScheduleBean scheduleBean) {
        logger.log(Level.INFO, "Inside removeErrorMailDetailsFiles");
        try {
            ArrayList<String> processedMails = scheduleBean.getProcessedMessageIds();
            if (processedMails.size() > 0) {
                processedMails = processedMails.stream().map(name -> {
                    return getErrorMailLogFileName(name)+".zip";
                }).collect(Collectors.toCollection(ArrayList::new));
                String errorMailLogDirectory = getErrorMailLogDirectory();
                for (String errorMailFile : processedMails) {
                    File f = new File(errorMailLogDirectory + sep + errorMailFile);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void populateErrorMailPassword() throws Exception {
        logger.log(Level.INFO, "Inside populateErrorMailPassword method");

        DataObject mailPasswordDO = DataAccessUtil.getInstance().get("COMMONPASSWORD", new Criteria(new Column("COMMONPASSWORD", "CATEGORY"), "ERRORMAILPASSWORD", 0)); //NO I18N
        if (mailPasswordDO.isEmpty()) {
            Row r = new Row("COMMONPASSWORD"); //NO I18N
            r.set("CATEGORY", "ERRORMAILPASSWORD"); //NO I18N
            // The hex form of a UUID has 32 characters once hyphens are removed; the first 20
            // become the password.
            r.set("PASSWORD", UUID.randomUUID().toString().replace("-", "").substring(0, 20)); //NO I18N
            r.set("DESCRIPTION", "This password is used to zip the error mail detail files"); //NO I18N
            mailPasswordDO.addRow(r);
            ResourcesUtil.getInstance().add(mailPasswordDO);

            logger.log(Level.INFO, "ErrorMail password generated and populated in DB. Going to delete any previous errormail logs files if present");
            // Zips made with an earlier password could no longer be opened, so the whole base
            // folder, with every portal subfolder, is removed.
            deletePreviousErrorMailFiles();
        } else {
            logger.log(Level.INFO, "ErrorMail password is already been populated. Hence, not populating it in the Service startup");
        }
    }

    /**
     * When no row is found, the row is inserted and the method calls itself, relying on
     * getCommonPasswordCache to return the new row on the next pass.
     */
    public String getErrorMailPassword() throws Exception {
        DataObject mailPasswordDO = getCommonPasswordCache();
        if (!mailPasswordDO.isEmpty()) {
            Row r = mailPasswordDO.getDataObject("COMMONPASSWORD", new Criteria(new Column("COMMONPASSWORD", "CATEGORY"), "ERRORMAILPASSWORD", 0)).getRow("COMMONPASSWORD");
            if (r != null) {
                return r.getString("PASSWORD");
            }
        }
        logger.log(Level.INFO, "ErrorMail password is not present in DB. Hence, repopulating it.");
        populateErrorMailPassword();
        return getErrorMailPassword();
    }

    public DataObject getCommonPasswordCache() {
        DataObject mailPasswordDO = (DataObject) CacheUtil.getFromCache("ERROR_MAIL_PASSWORD_DO"); //NO I18N
        if (mailPasswordDO == null) {
            try {
                // Loads the whole table with no criteria; filtering by category happens in
                // getErrorMailPassword.
                mailPasswordDO = DataAccessUtil.getInstance().get("COMMONPASSWORD", (Criteria) null); //NO I18N
                // An empty result is not cached, so each call queries again until the table has
                // rows; if the query throws, null is returned.
                if (!mailPasswordDO.isEmpty()) {
                    ArrayList<String> tableNames = new ArrayList<>();
                    tableNames.add("COMMONPASSWORD"); //NO I18N
                    CacheUtil.addToCache("ERROR_MAIL_PASSWORD_DO", mailPasswordDO, tableNames); //NO I18N
                } else {
                    logger.log(Level.INFO, "Table - CommonPassword is empty. Hence, not creating cache");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mailPasswordDO;
    }

    private void deletePreviousErrorMailFiles() throws Exception {
        logger.log(Level.INFO, "Inside deletePreviousErrorMailFiles method");
        logger.log(Level.INFO, "Going to delete errorMailDirectory {0} as new errormail password is being generated", errorMailLogsDirectory);
        // Deletes the base folder, not just the current portal's subfolder.
        FileUtils.deleteDirectory(new File(errorMailLogsDirectory));
    }
}
