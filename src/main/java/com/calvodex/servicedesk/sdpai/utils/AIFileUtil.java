package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a training run's dataset file: one fastText line per request ("__label__<label> <text>"),
 * the label being the request's category (category prediction) or template (template prediction).
 */
public class AIFileUtil {

    private static Logger logger = Logger.getLogger(AIFileUtil.class.getName());

    // Dataset files of a single training run start with this; they go when the run ends.
    public static final String TRAINING_FILE_PREFIX = "training-";

    public static File writeDataIntoFile(TrainingParameter trParams) throws Exception {
        File dir = new File(SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "dataset");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("Cannot create " + dir.getAbsolutePath());
        }
        File file = new File(dir, TRAINING_FILE_PREFIX + trParams.getActionName() + "-" + System.currentTimeMillis() + ".txt");
        boolean byTemplate = "templateprediction".equalsIgnoreCase(trParams.getActionName());
        int written = 0;
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (Object item : trParams.getDataList()) {
                AIWorkOrder wo = (AIWorkOrder) item;
                Long label = byTemplate ? wo.getTemplateId() : wo.getCategoryId();
                String text = wo.getText();
                if (label == null || text.isEmpty()) {
                    continue;
                }
                writer.write("__label__" + label + " " + text);
                writer.newLine();
                written++;
            }
        }
        logger.log(Level.INFO, "{0} examples written to {1}", new Object[]{written, file.getName()});
        return file;
    }
}
