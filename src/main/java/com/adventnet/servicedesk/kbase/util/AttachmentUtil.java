/*
 * Manages the file attachments of service desk entities. Each attachment is a file under the
 * attachment path plus an SDeskAttachment row, joined to its entity by a link row in a table
 * chosen per module. Uploads are written to a temporary folder keyed by purpose and id.
 * addAttachments then moves them into the entity's folder and stores a path that getStoredPath
 * makes relative to the server home, and getAbsolutePath turns such stored paths back into files
 * for reading, copying, deleting and zipping. linkTable and apiLink pick the link table and key
 * column from a module or API entity name, and the copy and API handlers create the row pairs
 * through addFileAsAttachment. A file can also be sealed in an AES-256 zip whose generated key is
 * kept in its attachment row and used later to extract it.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONArray;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.logging.Level;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import java.security.SecureRandom;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.HashMap;
import java.util.logging.Logger;

public class AttachmentUtil {

    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());


    private static AttachmentUtil instance = null;

    public static synchronized AttachmentUtil getInstance() {
        if (instance == null) {
            instance = new AttachmentUtil();
        }
        return instance;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // File names the server keeps: no path parts and no characters a file system refuses.
    private static final Pattern FILENAME_REGEX = Pattern.compile("^[^\\\\/:*?\"<>|\\x00-\\x1f]+$");

    /**
     * Hands out the one compiled pattern, which callers can share because a Pattern is immutable.
     */
    public static Pattern getFilenameRegex() {
        return FILENAME_REGEX;
    }

    // The link table and its key column of the module's attachments.
    private static String[] linkTable(String module) {
        // The module is lower-cased before matching, so "Request" and "REQUEST" resolve alike.
        // Because the tests match prefixes, a name such as "request_note" also maps to
        // WorkOrderAttachment here, which is why apiLink tests for notes before calling this.
        String m = module.toLowerCase();
        if (m.startsWith("request") || m.equals("workorder")) {
            return new String[]{"WorkOrderAttachment", "WORKORDERID"};
        } else if (m.startsWith("conversation")) {
            return new String[]{"ConversationAttachment", "CONVERSATIONID"};
        } else if (m.startsWith("notification")) {
            return new String[]{"Notify_Attachments", "NOTIFICATIONID"};
        } else if (m.startsWith("task")) {
            return new String[]{"TaskAttachments", "TASKID"};
        } else if (m.startsWith("change")) {
            return new String[]{"ChangeAttachment", "CHANGEID"};
        } else if (m.startsWith("problem")) {
            return new String[]{"ProblemAttachment", "PROBLEMID"};
        } else if (m.startsWith("solution")) {
            return new String[]{"SolutionAttachment", "SOLUTIONID"};
        } else if (m.startsWith("woresolution")) {
            return new String[]{"WoResolutionAttachment", "WORKORDERID"};
        }
        // The fallback builds both names from the module exactly as given, not lower-cased. For
        // example, "Asset" gives AssetAttachment with the key column ASSETID.
        return new String[]{module + "Attachment", module.toUpperCase() + "ID"};
    }

    // Folders of 1000 ids each: 1-1000, 1001-2000 ...
    public String getFolderNameForID(Long id) {
        // Integer division truncates toward zero. Id 1500 gives (1499/1000)*1000+1 = 1001, so
        // "1001-2000". Id 1000 gives 0*1000+1, so "1-1000". The id must not be null.
        long lower = ((id.longValue() - 1) / 1000) * 1000 + 1;
        return lower + "-" + (lower + 999);
    }

    // The folder of the entity's attachments: <attachments>/<portal>/<module>/<id range>/<id>.
    public File getEntityFolder(String module, Long entityId) {
        // The portal-based path is appended with no separator of its own, whereas every other part
        // is joined with File.separator.
        return new File(ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments" + ServiceDeskUtil.getPortalBasedPath() + File.separator + module + File.separator + getFolderNameForID(entityId) + File.separator + entityId);
    }

    // Stored paths start with ".." for the server's home directory.
    public String getAbsolutePath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("..")) {
            // Drops the two dots and resolves the rest under the server home. For example,
            // "../fileAttachments/x" becomes <home>/fileAttachments/x, which is the inverse of
            // getStoredPath.
            return new File(ServiceDeskUtil.getServerHomeDir(), path.substring(2)).getAbsolutePath();
        }
        // Any other path is taken as absolute or relative to the working directory.
        return new File(path).getAbsolutePath();
    }

    private File getTempDir(String purpose, long id) {
        // Unlike getEntityFolder, the temporary folder includes no portal-based part.
        return new File(ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments" + File.separator + "temp" + File.separator + purpose + File.separator + id);
    }

    public String getTemporaryPath(String purpose, long id, String fileName) {
        return new File(getTempDir(purpose, id), fileName).getAbsolutePath();
    }

    public void storeAttachmentInTemp(String fileName, long id, BufferedInputStream in, String purpose, boolean closeStream) throws Exception {
        File dir = getTempDir(purpose, id);
        // The result of mkdirs is not checked. If the folder cannot be made, the FileOutputStream
        // below throws instead.
        dir.mkdirs();
        // try-with-resources closes the output file even when a read fails. The input is closed
        // only when closeStream is true, so otherwise the caller still owns it, read to its end.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (closeStream) {
                in.close();
            }
        }
    }

    public void deleteFromTemp(String fileName, String purpose, long id) {
        // The result of delete is ignored, so a file that is already gone is not an error.
        new File(getTempDir(purpose, id), fileName).delete();
    }

    public void deleteAttachmentFile(String path) {
        File file = new File(getAbsolutePath(path));
        // Checking exists first means a missing file logs nothing, and only a file that is present
        // but cannot be deleted gives a warning.
        if (file.exists() && !file.delete()) {
            logger.log(Level.WARNING, "Could not delete {0}", file);
        }
    }

    // Deletes the files of the paths.
    public void deleteAttachments(List paths) {
        // A null list does nothing. Each element is cast to String, so any other type throws
        // ClassCastException.
        if (paths == null) {
            return;
        }
        for (Object path : paths) {
            deleteAttachmentFile((String) path);
        }
    }

    // Deletes the attachment: its row and its file.
    public void deleteAttachments(Long attachmentId) throws Exception {
        // The row is read before it is deleted because its path is needed afterwards. The row goes
        // first, so a file that cannot be removed leaves only a warning.
        Row row = DataAccess.get("SDeskAttachment", eq("SDeskAttachment", "ATTACHMENTID", attachmentId)).getFirstRow("SDeskAttachment");
        if (row != null) {
            DataAccess.delete(eq("SDeskAttachment", "ATTACHMENTID", attachmentId));
            deleteAttachmentFile((String) row.get("ATTACHMENTPATH"));
        }
    }

    // The attachments of the module's entity, with their link rows.
    public DataObject getAttachmentDO(String module, Long entityId) throws Exception {
        String[] link = linkTable(module);
        // First finds the link rows of the entity, then loads their SDeskAttachment rows in one IN
        // query. The empty check avoids building an IN criterion with no values. Callers read the
        // SDeskAttachment rows out of the merged object.
        DataObject attachDO = DataAccess.get(link[0], eq(link[0], link[1], entityId));
        ArrayList ids = new ArrayList();
        Iterator rows = attachDO.getRows(link[0]);
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("ATTACHMENTID"));
        }
        if (!ids.isEmpty()) {
            attachDO.merge(DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), ids.toArray(), QueryConstants.IN)));
        }
        return attachDO;
    }

    public DataObject getAttachmentDO(String module, Long entityId, Object unused) throws Exception {
        // The third argument is ignored.
        return getAttachmentDO(module, entityId);
    }

    // The attachments of the entity by id: name, size, path, attached by, id.
    public Hashtable getAttachments(String module, Long entityId) throws Exception {
        // Keyed by attachment id. copyAttachments reads such detail lists by position: 0 name, 1
        // size, 2 path, 3 attached by.
        Hashtable attachments = new Hashtable();
        Iterator rows = getAttachmentDO(module, entityId).getRows("SDeskAttachment");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            ArrayList details = new ArrayList();
            details.add(row.get("ATTACHMENTNAME"));
            details.add(row.get("ATTACHMENTSIZE"));
            details.add(row.get("ATTACHMENTPATH"));
            details.add(row.get("ATTACHEDBY"));
            details.add(row.get("ATTACHMENTID"));
            attachments.put(row.get("ATTACHMENTID"), details);
        }
        return attachments;
    }

    // The paths of the files of the entity's (or entities') attachments.
    public ArrayList getAttachmentsPathList(String module, Long entityId, Object unused) throws Exception {
        ArrayList paths = new ArrayList();
        Iterator rows = getAttachmentDO(module, entityId).getRows("SDeskAttachment");
        while (rows.hasNext()) {
            paths.add(((Row) rows.next()).get("ATTACHMENTPATH"));
        }
        return paths;
    }

    public ArrayList getAttachmentsPathList(String module, List entityIds, Object unused) throws Exception {
        ArrayList paths = new ArrayList();
        for (Object id : entityIds) {
            // Each id is converted through its text, so Long, Integer and String ids are all
            // accepted, and a non-numeric one throws.
            paths.addAll(getAttachmentsPathList(module, Long.valueOf(id.toString()), unused));
        }
        return paths;
    }

    public Hashtable getFormattedAttachmentSize(Long size) {
        Hashtable formatted = new Hashtable();
        double value = size == null ? 0 : size.doubleValue();
        String units = "B";
        String[] names = {"KB", "MB", "GB"};
        // Divides by 1024 until the value drops below 1024 or the units reach GB. 1536 gives "1.5"
        // KB, and 500 gives "500" B. A null size gives "0" B, and 2048 GB stays "2048" GB. The
        // format rounds to two decimals and drops trailing zeros.
        for (int i = 0; i < names.length && value >= 1024; i++) {
            value = value / 1024;
            units = names[i];
        }
        formatted.put("size", new DecimalFormat("#.##").format(value));
        formatted.put("units", units);
        return formatted;
    }

    // The text of the file of the attachment (a description kept as a file).
    public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
        // Returns an empty string when there is no row, no path or no file. The file is read as
        // UTF-8, the same charset addDescriptionAttachment writes.
        Row row = DataAccess.get("SDeskAttachment", eq("SDeskAttachment", "ATTACHMENTID", attachmentId)).getFirstRow("SDeskAttachment");
        if (row == null || row.get("ATTACHMENTPATH") == null) {
            return "";
        }
        File file = new File(getAbsolutePath((String) row.get("ATTACHMENTPATH")));
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    public DataObject addAttachments(String fileNames, String sizes, String module, Long userId, Long entityId, long time) throws Exception {
        // Adds with no description and no upload ids.
        return addAttachments(fileNames, sizes, module, userId, entityId, time, null, null);
    }

    public DataObject addAttachments(String fileNames, String sizes, String module, Long userId, Long entityId, long time, String description) throws Exception {
        return addAttachments(fileNames, sizes, module, userId, entityId, time, description, null);
    }

    // The file of the name in the folder the mail flow stores an entity's files in
    // (MailAPI.getTargetPath: ../fileAttachments/<module>/<MMMyyyy>/<id>), or null.
    private File getPlacedFile(String module, Long entityId, long time, String name) {
        // Without an entity there is no dated folder to look in.
        if (entityId == null) {
            return null;
        }
        try {
            // The relative path is tried first against the working directory and then, through
            // getAbsolutePath, under the server home.
            String relative = com.calvodex.servicedesk.mailutils.MailAPI.getInstance().getTargetPath(Long.valueOf(time), entityId, module) + File.separator + name;
            File cwdRelative = new File(relative);
            if (cwdRelative.exists()) {
                return cwdRelative;
            }
            File homeRelative = new File(getAbsolutePath(relative));
            return homeRelative.exists() ? homeRelative : null;
        } catch (Exception e) {
            logger.log(Level.FINE, "Mail folder not resolved", e);
            return null;
        }
    }

    // The path kept in SDeskAttachment: relative to the server home ("..") when the file is in it.
    public String getStoredPath(File file) {
        String home = new File(ServiceDeskUtil.getServerHomeDir()).getAbsolutePath();
        String path = file.getAbsolutePath();
        try {
            // Canonical paths make symbolic links and ".." segments compare correctly. If the
            // file's canonical path cannot be read, both paths stay absolute. If only the home's
            // fails, a canonical file path is compared with an absolute home.
            path = file.getCanonicalPath();
            home = new File(home).getCanonicalPath();
        } catch (java.io.IOException e) {
            logger.log(Level.FINE, "Canonical path not read", e);
        }
        // The separator after home stops a sibling folder that merely shares the prefix from
        // counting as inside it. <home>/fileAttachments/a becomes "../fileAttachments/a". Files
        // outside the home keep their absolute path.
        return path.startsWith(home + File.separator) ? ".." + path.substring(home.length()) : path;
    }

    // Moves the uploaded files (comma separated names, in the temporary folder of the user or of
    // their upload id) to the entity's folder and links them to the entity.
    public DataObject addAttachments(String fileNames, String sizes, String module, Long userId, Long entityId, long time, String description, Map uploadIds) throws Exception {
        DataObject attachDO = DataAccess.constructDataObject();
        // With no names the empty object is returned and nothing is added to the store.
        if (fileNames == null || fileNames.trim().length() == 0) {
            return attachDO;
        }
        // Names are split on commas and sizes are matched to them by position, so a file name
        // containing a comma is split into two names.
        String[] names = fileNames.split(",");
        // With no sizes, each size is taken from the length of the moved file.
        String[] sizeList = sizes == null ? new String[0] : sizes.split(",");
        String[] link = linkTable(module);
        String attachmentHome = ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments";
        // The folder is worked out once but created only when a file is actually moved into it.
        File targetDir = getEntityFolder(module, entityId);
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            // Empty segments such as the middle of "a,,b" are skipped, but i still advances, so
            // the sizes stay aligned with their names.
            if (name.length() == 0) {
                continue;
            }
            // An upload id given for a name takes the place of the user id as the temporary folder
            // id, and it must be a Long. A null user id with no upload id uses folder 0.
            Object uploadId = uploadIds == null ? null : uploadIds.get(name);
            File source = new File(getTemporaryPath("upload", uploadId != null ? ((Long) uploadId).longValue() : (userId == null ? 0L : userId.longValue()), name));
            if (!source.exists()) {
                // Falls back to the shared temporary folder, the one directly under
                // fileAttachments.
                source = new File(attachmentHome + File.separator + "temp", name);
            }
            if (!source.exists()) {
                // A sent file copied for a notification to the user's folder of them (SDNotifyAction).
                source = new File(ServiceDeskUtil.getServerHomeDir() + File.separator + "bin" + File.separator + "Attachments" + File.separator + "Notifications" + File.separator + userId, name);
            }
            // The target is named time_name, and the move below replaces an existing file of the
            // same name and time.
            File target = new File(targetDir, time + "_" + name);
            if (source.exists()) {
                targetDir.mkdirs();
                // Moving removes the temporary file, so the same upload cannot be added twice.
                Files.move(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                // A file the mail flow already placed in the entity's dated folder stays there.
                File placed = getPlacedFile(module, entityId, time, name);
                if (placed != null) {
                    // The placed file stays where it is, and its own location becomes the stored
                    // path.
                    target = placed;
                } else {
                    // No file, no attachment.
                    logger.log(Level.WARNING, "Uploaded file {0} not found", name);
                    continue;
                }
            }
            Row attachment = new Row("SDeskAttachment");
            attachment.set("ATTACHMENTNAME", name);
            attachment.set("ATTACHMENTPATH", getStoredPath(target));
            String size = i < sizeList.length ? sizeList[i].trim() : "";
            // The given size is used only if it is all digits, otherwise the file's actual length
            // is used. "2048" gives 2048, while "2 KB" or a missing entry gives the file length.
            attachment.set("ATTACHMENTSIZE", size.matches("\\d+") ? Long.valueOf(size) : Long.valueOf(target.length()));
            attachment.set("ATTACHEDBY", userId);
            attachment.set("DESCRIPTION", description);
            attachDO.addRow(attachment);
            Row linkRow = new Row(link[0]);
            linkRow.set(link[1], entityId);
            // The link row takes the ATTACHMENTID value the new attachment row holds at this
            // point, so the two rows go to the store together.
            linkRow.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
            attachDO.addRow(linkRow);
        }
        // All rows are written in one add, and the object DataAccess.add returns is given back.
        return DataAccess.add(attachDO);
    }

    private Row getAttachmentRow(Long attachmentId) throws Exception {
        return DataAccess.get("SDeskAttachment", eq("SDeskAttachment", "ATTACHMENTID", attachmentId)).getFirstRow("SDeskAttachment");
    }

    public String getPasswordProtectedFileName(String path) {
        // The zip sits beside the file under its name plus ".zip": "../x/a.pdf" becomes
        // "../x/a.pdf.zip".
        return path + ".zip";
    }

    public boolean isPasswordProtectedZipFileExist(String path) {
        return new File(getAbsolutePath(getPasswordProtectedFileName(path))).exists();
    }

    // The attachment whose file the path is.
    public Long getAuthenticationIDForMailAttachments(String path) throws Exception {
        // Matches the stored path exactly, as kept in SDeskAttachment, and takes the first
        // matching row.
        Row row = DataAccess.get("SDeskAttachment", eq("SDeskAttachment", "ATTACHMENTPATH", path)).getFirstRow("SDeskAttachment");
        return row == null ? null : (Long) row.get("ATTACHMENTID");
    }

    // Keeps the attachment's file in an AES-encrypted zip whose key the attachment row holds.
    public void makePasswordProtectedAttachment(String path, Long attachmentId) throws Exception {
        File file = new File(getAbsolutePath(path));
        // A missing file leaves everything as it is, and no key is stored.
        if (!file.exists()) {
            return;
        }
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, so dropping the padding
        // changes nothing.
        String key = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        // try-with-resources closes the zip before the original file is deleted.
        try (ZipFile zip = new ZipFile(getAbsolutePath(getPasswordProtectedFileName(path)), key.toCharArray())) {
            zip.addFile(file, parameters);
        }
        file.delete();
        DataObject attachDO = DataAccess.get("SDeskAttachment", eq("SDeskAttachment", "ATTACHMENTID", attachmentId));
        Row row = attachDO.getFirstRow("SDeskAttachment");
        if (row != null) {
            row.set("ATTACHMENTKEY", key);
            // updateRow marks the changed row in the data object so that DataAccess.update writes
            // the key.
            attachDO.updateRow(row);
            DataAccess.update(attachDO);
        }
    }

    // Takes the attachment's file out of its encrypted zip; true when it could.
    public boolean unzipPasswordProtectedAttachment(String path, Long attachmentId) throws Exception {
        Row row = getAttachmentRow(attachmentId);
        File zipFile = new File(getAbsolutePath(getPasswordProtectedFileName(path)));
        // Returns false when there is no row, no key or no zip file.
        if (row == null || row.get("ATTACHMENTKEY") == null || !zipFile.exists()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(zipFile, ((String) row.get("ATTACHMENTKEY")).toCharArray())) {
            // Extracts into the zip's own folder, which restores the file beside it. The zip
            // itself is left in place.
            zip.extractAll(zipFile.getParent());
        }
        // Success is judged by whether the file exists at its original path after extraction.
        return new File(getAbsolutePath(path)).exists();
    }

    // The names of the entity's attachments.
    public ArrayList getAttachmentNames(String module, Long entityId) throws Exception {
        ArrayList names = new ArrayList();
        Iterator rows = getAttachmentDO(module, entityId).getRows("SDeskAttachment");
        while (rows.hasNext()) {
            names.add(((Row) rows.next()).get("ATTACHMENTNAME"));
        }
        return names;
    }

    // Links the attachments to the entity of the API path ("problems/5/attachments").
    public void associateAttachments(String path, List attachmentIds) throws Exception {
        // "problems/5/attachments" splits into ["problems", "5", ...], which leads to
        // ProblemAttachment rows with PROBLEMID 5. The second part must be numeric.
        String[] parts = path.split("/");
        if (parts.length < 2 || attachmentIds == null) {
            return;
        }
        // Only one trailing "s" is removed, and the result goes through the prefix matching of
        // linkTable.
        String module = parts[0].endsWith("s") ? parts[0].substring(0, parts[0].length() - 1) : parts[0];
        String[] link = linkTable(module);
        DataObject linkDO = DataAccess.constructDataObject();
        for (Object id : attachmentIds) {
            Row row = new Row(link[0]);
            row.set(link[1], Long.valueOf(parts[1]));
            row.set("ATTACHMENTID", Long.valueOf(id.toString()));
            linkDO.addRow(row);
        }
        DataAccess.add(linkDO);
    }

    // Copies the files of the attachments ([name, size, path, ...]) to the entity and links them.
    public void copyAttachments(ArrayList attachments, Long time, String module, Long entityId) throws Exception {
        String[] link = linkTable(module);
        File targetDir = getEntityFolder(module, entityId);
        // The folder is created up front, even if no source file turns out to exist.
        targetDir.mkdirs();
        DataObject attachDO = DataAccess.constructDataObject();
        for (Object entry : attachments) {
            ArrayList details = (ArrayList) entry;
            String name = (String) details.get(0);
            File source = new File(getAbsolutePath((String) details.get(2)));
            File target = new File(targetDir, time + "_" + name);
            // When the source is missing no file is copied, yet the rows below are still added.
            if (source.exists()) {
                Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            Row attachment = new Row("SDeskAttachment");
            attachment.set("ATTACHMENTNAME", name);
            attachment.set("ATTACHMENTSIZE", details.get(1));
            // Cuts off as many characters as the server home's absolute path has and puts ".." in
            // their place.
            attachment.set("ATTACHMENTPATH", ".." + target.getAbsolutePath().substring(new File(ServiceDeskUtil.getServerHomeDir()).getAbsolutePath().length()));
            // attached by is set only when the detail list has at least four items.
            attachment.set("ATTACHEDBY", details.size() > 3 ? details.get(3) : null);
            attachDO.addRow(attachment);
            Row linkRow = new Row(link[0]);
            linkRow.set(link[1], entityId);
            linkRow.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
            attachDO.addRow(linkRow);
        }
        // An empty list writes nothing.
        if (!attachDO.isEmpty()) {
            DataAccess.add(attachDO);
        }
    }

    // Adds the attachments and records the operation in the system log of the module.
    public void addAttachmentsWithHistory(String fileNames, String sizes, String module, Long userId, Long entityId, long time, String description, String operation, String subModule) throws Exception {
        addAttachments(fileNames, sizes, module, userId, entityId, time, description);
        // The log text joins the operation, the comma-separated names, the module and the entity
        // id, for example "Added: a.pdf,b.txt (request 12)".
        ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, operation + ": " + fileNames + " (" + module + " " + entityId + ")", "", 2, 1);
    }

    public void deleteAttachmentWithHistory(Long attachmentId, String name, Long entityId, String module, String subModule, Long userId) throws Exception {
        deleteAttachments(attachmentId);
        ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, "Attachment " + name + " deleted (" + module + " " + entityId + ")", "", 2, 3);
    }

    // A long description kept as a file attachment of the module's entity; the stored data
    // object's description row is updated to point to it.
    public void handleNotifConvDescAsAttachment(String content, String module, Long entityId, DataObject dataObject) throws Exception {
        // The attachment is created first. Then the first row of each of the two description
        // tables that the object holds is pointed at it, and the object is written once for each
        // such table.
        Long attachmentId = addDescriptionAttachment(content, module, entityId);
        for (String table : new String[]{"NotificationToDesc", "ConversationDescription"}) {
            if (dataObject != null && dataObject.containsTable(table)) {
                Row row = dataObject.getFirstRow(table);
                row.set("ATTACHMENTID", attachmentId);
                dataObject.updateRow(row);
                DataAccess.update(dataObject);
            }
        }
    }

    // Writes the text to the module's description file of the entity (of one not added yet, a new
    // file of the module's unlinked ones); the attachment's id.
    public Long addDescriptionAttachment(String content, String module, Long entityId) throws Exception {
        // An entity id gives the path Description/<id range>/<id>.html, so entity 1500 writes
        // Description/1001-2000/1500.html and replaces any earlier description. A null id goes to
        // "unlinked".
        File dir = new File(ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments" + ServiceDeskUtil.getPortalBasedPath() + File.separator + module + File.separator + "Description" + File.separator + (entityId == null ? "unlinked" : getFolderNameForID(entityId)));
        dir.mkdirs();
        // createTempFile gives a unique name starting with the module. It throws
        // IllegalArgumentException when the module has fewer than three characters.
        File file = entityId == null ? File.createTempFile(module, ".html", dir) : new File(dir, entityId + ".html");
        // A null content writes an empty file, encoded as UTF-8 to match
        // readDescriptionAsAttachment.
        Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        DataObject attachDO = DataAccess.constructDataObject();
        Row attachment = new Row("SDeskAttachment");
        attachment.set("ATTACHMENTNAME", file.getName());
        attachment.set("ATTACHMENTPATH", ".." + file.getAbsolutePath().substring(new File(ServiceDeskUtil.getServerHomeDir()).getAbsolutePath().length()));
        attachment.set("ATTACHMENTSIZE", Long.valueOf(file.length()));
        attachDO.addRow(attachment);
        attachDO = DataAccess.add(attachDO);
        // No link row is made here. The caller links the id that DataAccess.add returns.
        return (Long) attachDO.getFirstValue("SDeskAttachment", "ATTACHMENTID");
    }

    // The link table (and its key column) of the attachments of an API entity (and field), with
    // the id of the entity in the path the link takes: request, request_note / note, change,
    // change_descriptive_field (linked to its change), problem, solution, task; a request's
    // resolution_attachments go to WoResolutionAttachment.
    private static Object[] apiLink(String entityName, String fieldName, Long entityId, NavigationInfo navInfo) {
        String name = entityName == null ? "" : entityName.toLowerCase();
        // The field is checked before the entity, so resolution_attachments picks
        // WoResolutionAttachment whatever the entity is. "note" and "request_note" both end with
        // "note".
        if ("resolution_attachments".equals(fieldName)) {
            return new Object[]{"WoResolutionAttachment", "WORKORDERID", entityId};
        } else if (name.endsWith("note")) {
            return new Object[]{"NotesAttachment", "NOTESID", entityId};
        } else if (name.equals("change_descriptive_field")) {
            // The change id comes from the navigation path, and the entity id goes to the field
            // column. Without navigation info the change id is null, so addFileAsAttachment leaves
            // the file unlinked.
            Long changeId = navInfo == null ? null : navInfo.getEntityIdInPath("change");
            return new Object[]{"ChangeAttachmentDetails", "CHANGEID", changeId, "DESCRIPTIVEFIELDID", entityId};
        }
        // An empty name counts as a request, and every other name goes through the prefix matching
        // of linkTable.
        String[] link = linkTable(name.length() == 0 ? "request" : name);
        // Three items: table, key column and id. Only the change-field case has five.
        return new Object[]{link[0], link[1], entityId};
    }

    // The file becomes a new attachment (a copy in the entity's folder) linked to the entity
    // (when its link is known); its id.
    private Long addFileAsAttachment(File source, String name, String module, Object[] link, Long userId, String description) throws Exception {
        // link[2] decides both the folder and whether a link row is written, and for a change
        // field it is the change id.
        Long entityId = (Long) link[2];
        File targetDir = entityId == null ? new File(ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments" + ServiceDeskUtil.getPortalBasedPath() + File.separator + module + File.separator + "unlinked")
                : getEntityFolder(module, entityId);
        targetDir.mkdirs();
        // The current-time prefix keeps copies of the same name apart. It is the prefix that
        // handleAttachments strips off with its "^\d+_" pattern.
        File target = new File(targetDir, System.currentTimeMillis() + "_" + name);
        // Copying leaves the source file and its own attachment in place.
        Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DataObject attachDO = DataAccess.constructDataObject();
        Row attachment = new Row("SDeskAttachment");
        attachment.set("ATTACHMENTNAME", name);
        attachment.set("ATTACHMENTSIZE", Long.valueOf(target.length()));
        attachment.set("ATTACHMENTPATH", getStoredPath(target));
        attachment.set("ATTACHEDBY", userId);
        // An empty description is stored as null, the same as a missing one.
        attachment.set("DESCRIPTION", description == null || description.length() == 0 ? null : description);
        attachDO.addRow(attachment);
        if (entityId != null) {
            Row linkRow = new Row((String) link[0]);
            linkRow.set((String) link[1], entityId);
            if (link.length > 4) {
                // the field of the entity the attachment belongs to (a change plan)
                linkRow.set((String) link[3], link[4]);
            }
            linkRow.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
            attachDO.addRow(linkRow);
        }
        attachDO = DataAccess.add(attachDO);
        return (Long) attachDO.getFirstValue("SDeskAttachment", "ATTACHMENTID");
    }

    // Copies of the attachments (items with their "id") for the entity the path names (the
    // parent of the navigation info; none for a bare path such as /requests/attachments); the
    // ids of the copies.
    public ArrayList copyAttachmentsUsingAPIReturnsAttachmentIds(JSONArray attachments, NavigationInfo navInfo) throws Exception {
        ArrayList newIds = new ArrayList();
        if (attachments == null) {
            return newIds;
        }
        // With no parent entity the copies go to a request, and with no navigation info the parent
        // id is null, so they stay unlinked.
        String entityName = navInfo == null || navInfo.getParentEntity() == null ? "request" : navInfo.getParentEntity().getName();
        Long parentId = navInfo == null ? null : navInfo.getParentId();
        // The link is worked out once and shared by every copy.
        Object[] link = apiLink(entityName, null, parentId, navInfo);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        for (int i = 0; i < attachments.length(); i++) {
            org.json.JSONObject item = attachments.optJSONObject(i);
            // Entries that are not objects, or that have no "id", are skipped.
            if (item == null || !item.has("id")) {
                continue;
            }
            // optLong gives 0 for an id that is not numeric. That id is then looked up like any
            // other and skipped if no row matches.
            Row source = DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), Long.valueOf(item.optLong("id")), QueryConstants.EQUAL)).getFirstRow("SDeskAttachment");
            if (source == null) {
                continue;
            }
            File file = new File(getAbsolutePath((String) source.get("ATTACHMENTPATH")));
            // An attachment whose file is missing is logged and left out, so it has no id in the
            // result.
            if (!file.exists()) {
                logger.log(Level.WARNING, "File of the attachment {0} not found", source.get("ATTACHMENTID"));
                continue;
            }
            // The new folder is named by the entity name, exactly as it was derived above.
            newIds.add(addFileAsAttachment(file, (String) source.get("ATTACHMENTNAME"), entityName, link, userId, (String) source.get("DESCRIPTION")));
        }
        return newIds;
    }

    public void copyAttachmentsUsingAPI(JSONArray attachments, NavigationInfo navInfo) throws Exception {
        // Same copying, with the new ids discarded.
        copyAttachmentsUsingAPIReturnsAttachmentIds(attachments, navInfo);
    }

    // The file (a stored attachment's file) becomes an attachment of the entity (field given),
    // attached by the user with the description. The authentication id of the upload is not
    // needed: the file is read where it is.
    public void handleAttachments(File file, Long authenticationId, NavigationInfo navInfo, Entity entity, Long entityId, Field field, Long userId, String description) throws Exception {
        // A missing file logs a warning and returns instead of throwing.
        if (file == null || !file.exists()) {
            logger.log(Level.WARNING, "Attachment file {0} not found", file);
            return;
        }
        String entityName = entity == null ? "request" : entity.getName();
        Object[] link = apiLink(entityName, field == null ? null : field.getName(), entityId, navInfo);
        // Strips the time prefix that stored file names carry: "1234_report.pdf" becomes
        // "report.pdf".
        String name = file.getName().replaceFirst("^\\d+_", "");
        addFileAsAttachment(file, name, entityName, link, userId, description);
    }

    // The files (file -> the attachment id it was stored for) become attachments of the entity
    // (its field); a file that cannot be read is a failure of the result.
    public APIResult handleAttachments(Map files, Object unused, Entity entity, Long entityId, Long userId, String fieldName, Object unused2) throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("attachments", false);
        JSONArray added = new JSONArray();
        String entityName = entity == null ? "request" : entity.getName();
        // No navigation info is passed, so a change_descriptive_field entity gets a null change id
        // here and its files stay unlinked.
        Object[] link = apiLink(entityName, fieldName, entityId, null);
        if (files != null) {
            for (Object entryObj : files.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                File file = (File) entry.getKey();
                try {
                    String name = file.getName();
                    if (entry.getValue() != null) {
                        // The map value is the id of the attachment the file was stored for, and
                        // its stored name is used when found. Otherwise the file's own name is
                        // kept, time prefix included.
                        Row source = DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), entry.getValue(), QueryConstants.EQUAL)).getFirstRow("SDeskAttachment");
                        if (source != null && source.get("ATTACHMENTNAME") != null) {
                            name = (String) source.get("ATTACHMENTNAME");
                        }
                    }
                    // Each file has its own try, so one failure adds a failure message and the
                    // remaining files are still added.
                    Long id = addFileAsAttachment(file, name, entityName, link, userId, null);
                    added.put(new org.json.JSONObject().put("id", String.valueOf(id)).put("name", name));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Attachment " + file + " not copied", e);
                    EntityMessages failure = new EntityMessages();
                    failure.addFailure(e);
                    response.addMessages(failure);
                }
            }
        }
        // The data lists only the files that were added, each with its id as text and its name.
        response.setData(added);
        return new APIResult(response);
    }

    // SDeskAttachment keeps no content type (the type is told from the name when the file is
    // sent), so there is nothing to record.
    public void updateAttachmentContentType(DataObject attachDO) throws Exception {
        // Logs only the number of SDeskAttachment rows, or null when no object is given.
        logger.log(Level.FINE, "No content type to record for {0}", attachDO == null ? null : Integer.valueOf(attachDO.size("SDeskAttachment")));
    }
}
