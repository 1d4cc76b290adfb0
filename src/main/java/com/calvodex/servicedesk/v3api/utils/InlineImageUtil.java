/*
 * Builds the folder path where a record's inline images sit, and removes that folder tree.
 * constructFilePath joins the attachments root, the optional parent name and id, the entity name,
 * and the optional record id and file name. deleteHTMLContent reuses it with no file name and
 * deletes bottom-up. getInstance creates one shared instance lazily.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Where the inline images of a record's HTML content (e.g. a request note's description) are
 * stored: inlineimages/&lt;parent&gt;/&lt;parent id&gt;/&lt;entity&gt;/&lt;id&gt; under the attachments
 * directory (setting sdp.attachments.dir).
 */
public class InlineImageUtil {

    private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());

    private static InlineImageUtil inlineImageUtil = null;

    private InlineImageUtil() {
    }

    public static synchronized InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /**
     * The directory of the record's inline images, with the file name appended when given.
     */
    public String constructFilePath(NavigationInfo navigationInfo, Entity entity, Long entityId, String fileName) {
        // The system property sdp.attachments.dir sets the root. When it is unset, the root is
        // fileAttachments relative to the working directory.
        StringBuilder path = new StringBuilder(System.getProperty("sdp.attachments.dir", "fileAttachments")).append(File.separator).append("inlineimages");
        if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
            // Parent segments are added only when the navigation info names a parent entity.
            path.append(File.separator).append(navigationInfo.getParentEntity().getName()).append(File.separator).append(navigationInfo.getParentId());
        }
        path.append(File.separator).append(entity.getName());
        if (entityId != null) {
            path.append(File.separator).append(entityId);
        }
        if (fileName != null && !fileName.isEmpty()) {
            // Only the last name component of fileName is kept, so a value like x/y/a.png lands
            // directly in the record's folder as a.png.
            path.append(File.separator).append(new File(fileName).getName());
        }
        return path.toString();
    }

    /**
     * Removes the record's inline images.
     */
    public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long entityId) throws IOException {
        // An empty file name stops the path at the record's folder. With a null entityId it stops
        // at the entity name, so the images of every record of that entity under the parent are
        // removed.
        Path directory = new File(constructFilePath(navigationInfo, entity, entityId, "")).toPath();
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order puts each file before the folder that holds it, since File.delete
            // removes only empty folders.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        logger.fine("Inline images removed from " + directory);
    }
}
