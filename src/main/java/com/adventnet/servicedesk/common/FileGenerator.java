package com.adventnet.servicedesk.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

public class FileGenerator {

    private static Logger logger = Logger.getLogger(FileGenerator.class.getName());


    private static FileGenerator instance = null;

    public static synchronized FileGenerator getInstance() {
        if (instance == null) {
            instance = new FileGenerator();
        }
        return instance;
    }

    public void copyFile(String source, String target) throws Exception {
        File targetFile = new File(target);
        if (targetFile.getParentFile() != null) {
            targetFile.getParentFile().mkdirs();
        }
        Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Creates the directory, or the file of the name within it when a name is given.
    public void createDirectoryOrFile(String directory, String fileName) throws Exception {
        File dir = new File(directory);
        dir.mkdirs();
        if (fileName != null && fileName.length() > 0) {
            new File(dir, fileName).createNewFile();
        }
    }

    // A copy of the file in the user's temporary folder of the module; its path.
    public String copyToTemporaryLocation(String module, String path, String name, Long userId) throws Exception {
        String target = com.adventnet.servicedesk.utils.ServiceDeskUtil.getAttachmentPath() + File.separator + "fileAttachments" + File.separator + "temp" + File.separator + module + File.separator + userId + File.separator + name;
        copyFile(path, target);
        return target;
    }
}
