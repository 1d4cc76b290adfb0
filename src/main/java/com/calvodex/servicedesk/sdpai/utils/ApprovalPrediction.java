/*
 * Trains and queries an approve-or-reject text classifier, kept as one shared instance. trainData
 * works out the training job and applies any added or deleted positive and negative entries under
 * a class-wide lock. It then picks a corpus: the default dataset, a per-portal customized file, or
 * a merged copy of both. It trains through the inherited train and records the model and its
 * training history. A thread-local "zia_balanced_data" value of "false" cancels training.
 * queryData asks the active "general" model and turns the numeric label that query returns into
 * "Approve", "Reject" or "Unable to predict".
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsreopen.WVCSNLPParameters;
import com.zlabs.ml.util.Utils;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalPrediction extends ZiaBaseHandler implements ZiaInstanceHandler{

    /**
     * Shared instance, created by the first getInstance call and returned by every later one.
     */
    private static ApprovalPrediction appPrediction = null;
    private static Logger logger = Logger.getLogger(ApprovalPrediction.class.getName());
    private static String modelID;
    private static double threshold = 70;
    /**
     * Labels the model can return: 1.0 maps to "Approve" and 0.0 to "Reject". UNKNOWN (-1.0) is
     * what query returns when there is no usable result.
     */
    private static final double POSITIVE = 1.0;
    private static final double NEGATIVE = 0.0;
    private static final double UNKNOWN = -1.0;
    private static final int MAX_SENTENCES = 2;
    /**
     * Query text is cut to this many characters before it is sent to the model.
     */
    private static final int MAX_QUERY_LENGTH = 100;
    /**
     * Counts getInstance calls so that Utils.reInit can run once, on the 1000th call.
     */
    private static int count = 0;

    /**
     * Dataset files sit under the server root directory in ZIA/dataset. The default approval
     * corpus and the stop-word list have fixed names there.
     */
    private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
    private static final String FILEPATH = APPHOMENAME + File.separator + "dataset";
    private static final String DEFAULT_APP_PATH = FILEPATH + File.separator + "default-emailapproval.csv";
    private static final String STOP_WORDS_PATH = FILEPATH + File.separator + "stopwords.txt";

    /**
     * Returns the shared handler and creates it on first use. Each call raises count. Utils.reInit
     * runs only when count equals exactly 1000, and because count keeps growing it does not run
     * again.
     */
    public static ApprovalPrediction getInstance() throws Exception {

        logger.entering("ApprovalPrediction", "getInstance()");

        if (appPrediction == null) {
            appPrediction = new ApprovalPrediction();
        }
        logger.exiting("ApprovalPrediction", "getInstance()");
        count++;
        if (count == 1000) {
            Utils.reInit();
        }
        return appPrediction;
    }
    /**
     * Sets trParams up for training and returns the new model id. Returns null when training is
     * skipped, fails, or yields no id. Call order matters: job resolution, then dataset updates,
     * then corpus choice, then the balanced-data check, then training and history recording.
     */
    @Override
    public String trainData(TrainingParameter trParams) throws MLException {
        String modelId = null;
        boolean isTrainingNeeded = true;
        boolean isDeleteDatasetFile = false;
        // The default corpus is set first. Later steps replace it only when a customized dataset
        // file exists for the current portal.
        String corpusPath = DEFAULT_APP_PATH;
        String stopWordsPath = STOP_WORDS_PATH;
        trParams.setCorpusPath(corpusPath);
        trParams.setStopWordsPath(stopWordsPath);

        try {
            // Initial training fetches the full job through the API. Other runs keep the supplied
            // job unless it has no id. In that case a job is built from the module's job id and
            // the count of custom "approvalprediction" training records.
            if (trParams.isInitialTraining()) {
                Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
                TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
                trParams.setJob(trainingJob);

            } else {
                if (trParams.getJob().getId() == null) {
                    TrainingJob trJob = new TrainingJob();
                    trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
                    trJob.setRows(AIUtil.getTrainingRecordCount("approvalprediction", "custom"));
                    trParams.setJob(trJob);
                }
            }
            // Initial training covers the whole job. For example, a job of 250 rows gives first
            // record 0, last record 250 and row count 250.
            if (trParams.isInitialTraining()) {
                TrainingJob job = trParams.getJob();
                Long rowCount = new Long(job.getRows().intValue());
                trParams.setRowCount(rowCount);
                trParams.setFirstRecord(new Long("0"));
                trParams.setLastRecord(rowCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Below block is used for updation

        if (trParams.getPositiveJSON() != null || trParams.getNegativeJSON() != null) {
            try {
                int updated_count = 0;
                // Locked on the class so that dataset edits from concurrent trainData calls run
                // one at a time. Deletions are applied before additions.
                synchronized (ApprovalPrediction.class) {
                    JSONArray positive_deletedEntries = (JSONArray) trParams.getPositiveJSON().get("deleted");
                    if (positive_deletedEntries.length() > 0) {
                        updated_count += positive_deletedEntries.length();
                        deleteEntries(positive_deletedEntries, trParams.getActionName());
                        logger.log(Level.INFO, "==== positive data delete completed =====");
                    }
                    JSONArray negative_deletedEntries = (JSONArray) trParams.getNegativeJSON().get("deleted");
                    if (negative_deletedEntries.length() > 0) {
                        updated_count += negative_deletedEntries.length();
                        deleteEntries(negative_deletedEntries, trParams.getActionName());
                        logger.log(Level.INFO, "==== negative data delete completed =====");
                    }
                    JSONArray positive_addedEntries = (JSONArray) trParams.getPositiveJSON().get("added");
                    JSONArray negative_addedEntries = (JSONArray) trParams.getNegativeJSON().get("added");
                    if (positive_addedEntries.length() > 0 || negative_addedEntries.length() > 0) {
                        if (positive_addedEntries.length() > 0) {
                            updated_count += positive_addedEntries.length();
                            addEntries(positive_addedEntries, "positive", trParams.getActionName());
                            logger.log(Level.INFO, "==== positive data add completed =====");
                        }
                        if (negative_addedEntries.length() > 0) {
                            updated_count += negative_addedEntries.length();
                            addEntries(negative_addedEntries, "negative", trParams.getActionName());
                            logger.log(Level.INFO, "==== negative data add completed =====");
                        }
                    }
                    // The record range becomes the total number of changed entries. For example, 2
                    // deletions plus 3 additions give rows 0 to 5. With no changes at all,
                    // training is skipped.
                    if (positive_deletedEntries.length() > 0 || negative_deletedEntries.length() > 0 || positive_addedEntries.length() > 0 || negative_addedEntries.length() > 0) {
                        isTrainingNeeded = true;
                        trParams.setRowCount(updated_count);
                        trParams.setFirstRecord(new Long("0"));
                        trParams.setLastRecord(updated_count);
                    } else {
                        isTrainingNeeded = false;
                    }
                }
            } catch (Exception e) {
            }
        }
        // The default helpdesk uses customized-emailapproval.csv. Other portals add their portal
        // id, for example customized-emailapproval-42.csv.
        if (isTrainingNeeded) {
            Long currentPortal = MDHThreadLocal.getHelpdesk();
            String subFileName = "emailapproval";
            String fileName = "customized-" + subFileName + ".csv";
            if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
                fileName = "customized-" + subFileName + "-" + currentPortal + ".csv";
            }
            File file = new File(FILEPATH + File.separator + fileName);
            if (file.exists() == false) {
                logger.log(Level.INFO, "Custom dataset file::{0} does not exists. Hence training will be proceeded with default dataset", fileName);
            } else {
                try {
                    // With preferred_model "default", a merged file is built. The default dataset
                    // is copied, then each non-blank, trimmed line of the customized file is
                    // appended. isDeleteDatasetFile marks the merged file for removal after
                    // training.
                    if ("default".equals(AIUtil.getAIProperty("preferred_model"))) {
                        fileName = "default-customized-" + subFileName + ".csv";
                        if (!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)) {
                            fileName = "default-customized-" + subFileName + "-" + currentPortal + ".csv";
                        }
                        isDeleteDatasetFile = true;
                        File defaultCustomMergedFile = new File(FILEPATH + File.separator + fileName);
                        FileUtils.copyFile(new File(DEFAULT_APP_PATH), defaultCustomMergedFile);
                        BufferedWriter brWriter = null;
                        FileReader fr = null;
                        try {
                            brWriter = new BufferedWriter(new FileWriter(defaultCustomMergedFile, true));
                            fr = new FileReader(file);
                            BufferedReader br = new BufferedReader(fr);
                            String line;
                            while ((line = br.readLine()) != null) {
                                if (line.trim().equals("")) {
                                    continue;
                                }
                                // The newline goes before each row, not after it, so the merged
                                // file does not end with a newline.
                                brWriter.write("\n");
                                brWriter.write(line.trim());
                                brWriter.flush();
                            }
                        } finally {
                            if (brWriter != null) {
                                brWriter.close();
                            }
                            if (fr != null) {
                                fr.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Exception while creating the default-custom merged approval dataset file");
                }

                // The corpus points at the merged file when preferred_model is "default", and at
                // the customized file otherwise.
                trParams.setCorpusPath(FILEPATH + File.separator + fileName);
            }
        }
        logger.log(Level.INFO, "istrainingneeded::" + isTrainingNeeded);
        // will check whether the training param defines the data is balanced or not

        HashMap threadLocalMap = SDPThreadLocal.get();
        if (threadLocalMap != null && (threadLocalMap.get("zia_balanced_data") != null)) {
            String balancedState = String.valueOf(threadLocalMap.get("zia_balanced_data"));
            if (balancedState.equals("false")) {
                isTrainingNeeded = false;
                threadLocalMap.remove("zia_balanced_data");
            }
        }
        logger.log(Level.INFO, "istrainingneeded after threadlocal check:" + isTrainingNeeded);
        if (isTrainingNeeded) {
            TrainingDetail historyDetails = null;
            try {
                logger.log(Level.INFO, "inside train block");
                AIModule aimodule = trParams.getAimodule();
                String operation = trParams.getOperation();
                // The history entry is created before training, so a failure during train can
                // still be recorded on it as FAILED.
                historyDetails = createHistory(trParams);
                modelId = train(trParams);
                // Only a non-empty model id is stored as a new model. After that the history is
                // marked COMPLETED and the module's older models are deleted.
                if (modelId != null && !modelId.isEmpty()) {
                    ModelParameter modelParams = new ModelParameter();
                    modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trParams.getUserID()).setTrainingId(historyDetails.getId()).setOperation(operation).setActionName(aimodule.getAction());
                    logger.log(Level.INFO, "modelparams::" + modelParams.getModuleId());
                    ZIAModelDAO.getInstance().createModel(modelParams);

                    historyDetails.setStatus("COMPLETED");
                    updateTrainingDetails(historyDetails, trParams);
                    deleteOldModels(trParams.getAimodule());
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                ex.printStackTrace();
                historyDetails.setStatus("FAILED");
                updateTrainingDetails(historyDetails, trParams);
            } finally {
                // delete the merged default-custom dataset file created for this training
                if (isDeleteDatasetFile) {
                    deleteDatasetFile(trParams);
                }
            }
        }
        return modelId;
    }

    /**
     * Always uses the active model of the "general" approvalprediction type; qrParams supplies
     * only the query text. With no active model, a null id is passed on. The label is compared
     * exactly with 1.0 and 0.0, so -1.0 or any other value keeps "Unable to predict".
     */
    @Override
    public JSONObject queryData(QueryParameter qrParams) throws Exception {
        JSONObject resultObj = new JSONObject();
        String prediction = "Unable to predict";
        String queryString = qrParams.getQueryString();
        double result = UNKNOWN;
        String modelID = null;
        ZIAModel model = ZIAModelDAO.getInstance().getActiveModel("general", "approvalprediction");
        if (model != null) {
            modelID = model.getModelId();
        }
        logger.log(Level.INFO, "default model::{0}", new Object[]{modelID});
        result = query(queryString, modelID);
        logger.log(Level.INFO, "result::" + result);
        if (Double.compare(result, POSITIVE) == 0) {
            prediction = "Approve";
        }
        if (Double.compare(result, NEGATIVE) == 0) {
            prediction = "Reject";
        }
        resultObj.put("prediction", prediction);
        return resultObj;
    }

    /**
     * Sends only the first line of the trimmed text, capped at 100 characters. For example, a
     * 150-character first line becomes its first 100 characters. Returns -1.0 when the result is
     * missing or "UNKNOWN", or when the call throws, since the exception is logged and not
     * rethrown.
     */
    public double query(String queryString, String modelID) throws MLException {
        logger.log(Level.FINE, "query called with querystring::" + queryString);
        queryString = queryString.trim();
        double predictedLabel = UNKNOWN;
        if (queryString.contains("\n")) {
            queryString = queryString.split("\n")[0];
        }
        if (queryString.length() > MAX_QUERY_LENGTH) {
            logger.log(Level.WARNING, "Unable to predict when query string is higher than 100 chars, Hence considering first 100 chars for prediction");
            queryString = queryString.substring(0, MAX_QUERY_LENGTH);
        }
        try {
            JSONObject dataJson = new JSONObject();
            JSONArray arr = new JSONArray();
            arr.put(queryString);
            dataJson.put("queryList", arr.toString());
            dataJson.put("method", Method.QUERY);
            
            WVCSData jsonData = new WVCSData(dataJson);
            Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
            QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", modelID), jsonData);
            Query q = Query.getQuery(algorithm);
            
            // A nearest-neighbour lookup with 3 neighbours, the "default" use case and a distance
            // threshold of 0.75.
            WVCSNLPParameters params = new WVCSNLPParameters();
            params.setNearestNeighbours(3);
                params.setUsecaseName("default");
                params.setDistanceThreshold(0.75);
            
            // Only the first response entry is read, which matches the single query placed in
            // queryList.
            JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);
            
            // Result is read as a long, so a label of 1 becomes 1.0 and matches POSITIVE in
            // queryData.
            if (prediction.has("Result") && !"UNKNOWN".equals(prediction.getString("Result"))) {
                    predictedLabel = prediction.getLong("Result");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        logger.log(Level.INFO, "predictionlable returned::" + predictedLabel);
        return predictedLabel;
    }
}
