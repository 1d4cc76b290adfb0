package com.calvodex.servicedesk.ssl.framework.server.fileaccess;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File access kept inside the product's folder: a relative path is taken from the working folder
 * (the product's bin, as the callers' "../custom/..." paths are) and no path may lead out of the
 * home's parent.
 */
public class FileAccessAPI {

    private static Logger logger = Logger.getLogger(FileAccessAPI.class.getName());

    private static FileAccessAPI instance = null;

    public static synchronized FileAccessAPI getInstance() {
        if (instance == null) {
            instance = new FileAccessAPI();
        }
        return instance;
    }

    private File resolve(String path) throws Exception {
        File root = new File(SDDataManager.getInstance().getRootDir()).getCanonicalFile();
        File canonical = new File(path).getCanonicalFile();
        File home = root.getParentFile() == null ? root : root.getParentFile();
        if (!canonical.getPath().startsWith(home.getPath())) {
            throw new IOException("Access outside the product's folder refused: " + path);
        }
        return canonical;
    }

    public boolean deleteFile(String path) throws Exception {
        File file = resolve(path);
        boolean deleted = file.isFile() && file.delete();
        logger.log(Level.FINE, "{0} deleted: {1}", new Object[]{file, deleted});
        return deleted;
    }

    /** The paths of the files under the folder, sub-folders included; with an extension given, only such files. */
    public ArrayList<String> getFilesListWithRecursion(String folder, Object extension) throws Exception {
        ArrayList<String> files = new ArrayList<String>();
        collect(resolve(folder), extension == null ? null : extension.toString().toLowerCase(), files);
        return files;
    }

    private void collect(File dir, String extension, ArrayList<String> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, extension, files);
            } else if (extension == null || child.getName().toLowerCase().endsWith(extension)) {
                files.add(child.getPath());
            }
        }
    }

    public String getFileName(String path) {
        return new File(path).getName();
    }
}
