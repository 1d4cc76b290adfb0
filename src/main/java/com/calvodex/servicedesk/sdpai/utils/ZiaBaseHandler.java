package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.wrapper.api.Model;
import com.zlabs.ml.wrapper.api.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the Zia prediction handlers share: the training history, the training itself (a model
 * built from the dataset file and kept in the model storage), and the upkeep of the customised
 * datasets ("customized-<name>[-<portal>].csv" beside the default ones: lines "label;text", label
 * 1 for positive and 0 for negative, as AIUtil.getWizardContent reads them).
 */
public class ZiaBaseHandler {

    private static Logger logger = Logger.getLogger(ZiaBaseHandler.class.getName());

    protected TrainingDetail createHistory(TrainingParameter trParams) throws Exception {
        TrainingHistoryParameter history = new TrainingHistoryParameter();
        history.setModuleId(trParams.getAimodule().getId());
        history.setJobId(trParams.getJob() == null ? null : trParams.getJob().getId());
        history.setFirstRecord(trParams.getFirstRecord());
        history.setLastRecord(trParams.getLastRecord());
        history.setRecordCount(trParams.getRowCount());
        history.setOperation(trParams.getOperation());
        history.setUserId(trParams.getUserID());
        return AIUtil.createHistory(history);
    }

    protected void updateTrainingDetails(TrainingDetail detail, TrainingParameter trParams) {
        if (detail == null || detail.getId() == null) {
            return;
        }
        try {
            JSONObject input = new JSONObject().put("zia_training_detail", new JSONObject().put("status", detail.getStatus()));
            SDPAPIUtil.invokeAPICall("zia_training_detail", detail.getId(), EntityOperation.UPDATE, input, null, true, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot update training " + detail.getId(), e);
        }
    }

    /**
     * Trains a model on the corpus file of the parameters (fastText lines "__label__X text" or
     * dataset lines "label;text") and keeps it in the model storage; the new model's id.
     */
    protected String train(TrainingParameter trParams) throws Exception {
        String corpusPath = trParams.getCorpusPath();
        if (corpusPath == null || !new File(corpusPath).exists()) {
            throw new Exception("No dataset to train " + trParams.getActionName() + " on: " + corpusPath);
        }
        Model model = new Model();
        int examples = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(corpusPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] example = parseLine(line);
                if (example != null) {
                    model.addExample(example[0], example[1]);
                    examples++;
                }
            }
        }
        if (examples == 0) {
            throw new Exception("The dataset " + corpusPath + " holds no example");
        }
        String modelId = trParams.getActionName() + "-" + UUID.randomUUID();
        Storage.STRATUS.putModel(modelId, model);
        logger.log(Level.INFO, "Model {0} trained on {1} examples", new Object[]{modelId, examples});
        return modelId;
    }

    // [text, label] of a dataset line, or null for a blank or unreadable one.
    private static String[] parseLine(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("__label__")) {
            int space = trimmed.indexOf(' ');
            if (space < 0) {
                return null;
            }
            return new String[]{trimmed.substring(space + 1), trimmed.substring("__label__".length(), space)};
        }
        int separator = trimmed.indexOf(';');
        if (separator <= 0) {
            return null;
        }
        return new String[]{trimmed.substring(separator + 1).trim(), trimmed.substring(0, separator).trim()};
    }

    /** Only the module's newest model is kept; the older ones leave the table and the storage. */
    protected void deleteOldModels(AIModule aimodule) {
        try {
            DataObject models = ZIAModelDAO.getInstance().getModelsDO(aimodule.getId());
            Iterator it = models.getRows("AI_ZIAModel");
            boolean newest = true;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (newest) {
                    newest = false;
                    continue;
                }
                removeStoredModel((String) row.get("MODELID"));
                models.deleteRow(row);
            }
            DataAccess.update(models);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot delete the old models of module " + aimodule.getId(), e);
        }
    }

    /** Drops a stored model: the storage's model collection is a live view, so removing from it removes the model. */
    private void removeStoredModel(String modelId) {
        Model stored;
        try {
            stored = Storage.STRATUS.getModel(modelId);
        } catch (Exception e) {
            return; // not in the storage
        }
        Iterator<Model> models = Storage.STRATUS.getModels().iterator();
        while (models.hasNext()) {
            if (models.next() == stored) {
                models.remove();
            }
        }
    }

    /** A dataset written for this training run (not a default or customised one) is removed. */
    protected void deleteDatasetFile(TrainingParameter trParams) {
        String corpusPath = trParams.getCorpusPath();
        if (corpusPath != null && new File(corpusPath).getName().startsWith(AIFileUtil.TRAINING_FILE_PREFIX)) {
            try {
                Files.deleteIfExists(new File(corpusPath).toPath());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot delete " + corpusPath, e);
            }
        }
    }

    /** The customised dataset file of the action for the current portal. */
    protected static File getCustomizedFile(String actionName) throws Exception {
        String subFileName = "reopenprediction".equalsIgnoreCase(actionName) ? "reopen" : "emailapproval";
        Long portal = MDHThreadLocal.getHelpdesk();
        String fileName = "customized-" + subFileName + (MDHSettings.getInstance().isDefaultHelpdesk(portal) ? "" : "-" + portal) + ".csv";
        return new File(SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName);
    }

    /** The entries (texts) leave the customised dataset of the action. */
    protected synchronized void deleteEntries(JSONArray entries, String actionName) throws Exception {
        File file = getCustomizedFile(actionName);
        if (!file.exists()) {
            return;
        }
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < entries.length(); i++) {
            texts.add(entries.optString(i).trim());
        }
        List<String> kept = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] example = parseLine(line);
            if (example == null || !texts.contains(example[0].trim())) {
                kept.add(line);
            }
        }
        Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
    }

    /** The entries join the customised dataset of the action as positive (1) or negative (0) examples. */
    protected synchronized void addEntries(JSONArray entries, String polarity, String actionName) throws Exception {
        File file = getCustomizedFile(actionName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        String label = "positive".equalsIgnoreCase(polarity) ? "1" : "0";
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < entries.length(); i++) {
            String text = entries.optString(i).replace("\r", " ").replace("\n", " ").trim();
            if (!text.isEmpty()) {
                lines.add(label + ";" + text);
            }
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }
}
