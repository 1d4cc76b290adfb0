/*
 * Turns a path into a File, or reads a whole file as UTF-8 text and parses it as one JSON object.
 */
package com.adventnet.servicedesk.common;

import java.io.File;
import org.json.JSONObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

public class FileReaderUtil {

    private static Logger logger = Logger.getLogger(FileReaderUtil.class.getName());

    public File getFile(String path) {
        return new File(path);
    }

    // The file's text as a JSON object.
    public JSONObject getFileAsJsonObject(String path) throws Exception {
        // A missing file, or text that isn't a single JSON object, throws to the caller.
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }
}
