/*
 * Locates the uploaded file through its SDeskAttachment row, parses it as XML with DOCTYPE
 * declarations refused, and builds a project from the root's Name, StartDate and FinishDate,
 * overlaid by the caller's fields. The project is added first, and its new id is put on each task
 * built from the Task elements. A task the API rejects is logged and skipped. A date that fails to
 * parse ends the whole import, even after the project has been added.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports a project from a Microsoft Project XML file uploaded as an attachment: the project
 * (its name, start and finish) and its tasks are added through the v3 API.
 */
public class ProjectImportForMS
{
    private static Logger logger = Logger.getLogger(ProjectImportForMS.class.getName());

    /**
     * There is no zone in the pattern, so times are read in the JVM's default time zone; text
     * after the seconds is ignored, and text that does not match throws ParseException.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * getElementsByTagName searches all descendants, not just direct children, and the first match
     * in document order wins; an absent tag gives null and an empty element gives "".
     */
    private String text(Element element, String tag)
    {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Gives {"value": epoch milliseconds as a string} and passes null through; a new
     * SimpleDateFormat is built per call because that class is not thread-safe.
     */
    private JSONObject time(String value) throws Exception
    {
        return value == null ? null : new JSONObject().put("value", String.valueOf(new SimpleDateFormat(DATE_FORMAT).parse(value).getTime()));
    }

    /**
     * Adds the project of the file (fields in inputData's "project" take precedence) and each of
     * its tasks but the project summary; {"project": the project, "tasks_imported": count}.
     */
    public JSONObject importProject(Long attachmentId, JSONObject inputData) throws Exception
    {
        String path = (String) DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL), "ATTACHMENTPATH");
        // A missing attachment row stops the import before any project is added.
        if (path == null) {
            throw new Exception("No attachment " + attachmentId);
        }
        File file = new File(AttachmentUtil.getInstance().getAbsolutePath(path));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, a file that carries a DTD fails to parse, so no external entities
        // are expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(file);
        Element root = document.getDocumentElement();

        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject project = new JSONObject();
        // An unnamed project falls back to the file's name.
        project.put("title", text(root, "Name") == null ? file.getName() : text(root, "Name"));
        if (text(root, "StartDate") != null) {
            project.put("scheduled_start_time", time(text(root, "StartDate")));
        }
        if (text(root, "FinishDate") != null) {
            project.put("scheduled_end_time", time(text(root, "FinishDate")));
        }
        // The caller's keys are copied last, so they replace computed ones, such as a given title
        // over the file's Name, and any other keys are added as they are.
        JSONObject given = inputData == null ? null : inputData.optJSONObject("project");
        if (given != null) {
            for (String key : given.keySet()) {
                project.put(key, given.get(key));
            }
        }
        APIRequest projectRequest = SDPAPIUtil.invokeAPICall("project", null, EntityOperation.ADD, new JSONObject().put("project", project), null, null, true, userId, false, null);
        JSONObject addedProject = (JSONObject) projectRequest.er.getData();
        // Tasks need this id, so a failed project add throws before any task is tried.
        Long projectId = addedProject.getLong("id");

        int imported = 0;
        // Collects every Task element at any depth, in document order.
        NodeList tasks = root.getElementsByTagName("Task");
        for (int i = 0; i < tasks.getLength(); i++) {
            Element taskElement = (Element) tasks.item(i);
            // Outline level 0 is the project itself.
            if ("0".equals(text(taskElement, "OutlineLevel")) || text(taskElement, "Name") == null) {
                continue;
            }
            JSONObject task = new JSONObject();
            task.put("title", text(taskElement, "Name"));
            task.put("project", new JSONObject().put("id", projectId));
            if (text(taskElement, "Start") != null) {
                // This parse runs outside the try below, so a bad task date aborts the import
                // rather than skipping the task.
                task.put("scheduled_start_time", time(text(taskElement, "Start")));
            }
            if (text(taskElement, "Finish") != null) {
                task.put("scheduled_end_time", time(text(taskElement, "Finish")));
            }
            // Only successful adds are counted: with ten tasks and two rejected, tasks_imported is
            // 8.
            try {
                SDPAPIUtil.invokeAPICall("task", null, EntityOperation.ADD, new JSONObject().put("task", task), null, null, true, userId, false, null);
                imported++;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Task " + task.optString("title") + " not imported", ex);
            }
        }
        return new JSONObject().put("project", addedProject).put("tasks_imported", imported);
    }
}
