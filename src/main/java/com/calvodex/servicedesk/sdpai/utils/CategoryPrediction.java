/*
 * Trains and queries a category classifier, kept as one shared instance. trainData fetches the
 * training job through the API and trains through the inherited train. An update of a FASTTEXT
 * model updates the existing model record; any other run creates a new record and deletes older
 * models. Each run marks its training history COMPLETED or FAILED, and the dataset file is deleted
 * afterwards in every case. queryData runs the stored model with either fasttext or wvcsnlp,
 * chosen by the query's algorithm name, and reports SUCCESS with a prediction or FAILURE.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsreopen.WVCSNLPParameters;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.api.query.QueryResponse;
import com.zlabs.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryPrediction extends ZiaBaseHandler implements ZiaInstanceHandler{
    /**
     * Shared instance, created by the first getInstance call.
     */
    private static CategoryPrediction categoryPrediction = null;
    private static Logger logger = Logger.getLogger(CategoryPrediction.class.getName());

    public static CategoryPrediction getInstance() throws Exception {
        logger.entering("CategoryPrediction", "getInstance()");
        if (categoryPrediction == null) {

            categoryPrediction = new CategoryPrediction();
        }
        logger.exiting("CategoryPrediction", "getInstance()");
        return categoryPrediction;
    }

    /**
     * Catches Throwable, so errors are logged and marked on the history instead of being passed to
     * the caller. Returns null when no model id was produced.
     */
    @Override
    public String trainData(TrainingParameter trParams) throws MLException {
        String modelId = null;
        TrainingDetail historyDetails = null;
        try {
            logger.log(Level.INFO, "inside train block");
            AIModule aimodule = trParams.getAimodule();
            String operation = trParams.getOperation();
            // The job id is looked up from the whole trParams, and the full job is then fetched
            // through the API.
            Long jobId = AIUtil.getTrainingJobID(trParams);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
            TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
            trParams.setJob(trainingJob);
            historyDetails = createHistory(trParams);
            modelId = train(trParams);
            trParams.setModelID(modelId);
            if (modelId != null && !modelId.isEmpty()) {
                ModelParameter modelParams = new ModelParameter();
                modelParams.setModuleId(aimodule.getId())
                        .setModelId(modelId).setUserId(trParams.getUserID())
                        .setTrainingId(historyDetails.getId())
                        .setOperation(operation).setActionName(trParams.getActionName()).setAlgorithm(trParams.getAlgorithm());
                // Only an "update" operation, in any letter case, with algorithm exactly
                // "FASTTEXT" updates the existing record and keeps older models. Every other case
                // creates a new record and removes older models, including an update with another
                // algorithm.
                if (trParams.getOperation().equalsIgnoreCase("update") && trParams.getAlgorithm().equals("FASTTEXT")) {
                    ZIAModelDAO.getInstance().updateModel(modelParams);
                } else {
                    ZIAModelDAO.getInstance().createModel(modelParams);
                    deleteOldModels(trParams.getAimodule());                    
                }
                historyDetails.setStatus("COMPLETED");
                updateTrainingDetails(historyDetails, trParams);
            }
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            ex.printStackTrace();
            historyDetails.setStatus("FAILED");
            updateTrainingDetails(historyDetails, trParams);
        } finally {
            // Dataset cleanup runs after success, failure, or an empty model id alike.
            deleteDatasetFile(trParams);
        }
        return modelId;
    }

    /**
     * Any Throwable, including a null algorithm name, ends with message FAILURE and no prediction
     * key.
     */
    @Override
    public JSONObject queryData(QueryParameter queryParameter) throws MLException {
        JSONObject resultObject = new JSONObject();
        try {
            logger.log(Level.INFO, "inside querymodel in mltraining::" + queryParameter.getQueryData());

            
            // The algorithm name is compared case-sensitively. Any value other than "FASTTEXT"
            // takes the wvcsnlp path.
            if (queryParameter.getAlgorithm().equals("FASTTEXT")) {

                Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
                ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
                // The whole query data is sent to the model as one string, through toString.
                List<String> queryList = Arrays.asList(queryParameter.getQueryData().toString());
                SimpleTextData textData = new SimpleTextData(queryList);
                QueryParameters queryParameters = new QueryParameters(modelKey, textData);
                Query query = Query.getQuery(algorithm);

                JSONObject algorithmParamsJson = new JSONObject();
                // topK of 3 asks for the three best categories. They are only logged, as
                // topResults; the answer carries predictionValue alone.
                algorithmParamsJson.put("topK", "3");

                FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);

                QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);
                JSONObject resultJson = result.toJSON().getJSONObject(0);

                logger.log(Level.INFO, "predicted category id ::" + resultJson.get("predictionValue"));
                logger.log(Level.INFO, "top 3 predicted categories ::" + resultJson.get("topResults"));

                // The no-prediction marker is compared as this exact string. Any other
                // predictionValue counts as a successful prediction.
                if (resultJson.get("predictionValue").equals("NO-PREDITCION")) {
                    resultObject.put("message", "FAILURE");
                } else {
                    resultObject.put("message", "SUCCESS");
                    resultObject.put("prediction", resultJson.get("predictionValue"));
                }
            } else { //wvcs
                // Builds the same wvcsnlp request as ApprovalPrediction.query, but with 15
                // neighbours and the "category" use case. The text is neither trimmed nor cut to
                // its first line.
                JSONObject dataJson = new JSONObject();
                JSONArray arr = new JSONArray();
                arr.put(queryParameter.getQueryData().toString());
                dataJson.put("queryList", arr.toString());
                dataJson.put("method", Method.QUERY);
                WVCSData jsonData = new WVCSData(dataJson);
                Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
                QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", queryParameter.getModelID()), jsonData);
                Query q = Query.getQuery(algorithm);

                WVCSNLPParameters params = new WVCSNLPParameters();
                params.setNearestNeighbours(15);
                params.setUsecaseName("category");
                params.setDistanceThreshold(0.75);
                JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);

                logger.log(Level.INFO, "Prediction Result: " + prediction);
                // The label is kept as a string. A missing Result or "UNKNOWN" gives FAILURE.
                if (prediction.has("Result") && !"UNKNOWN".equals(prediction.getString("Result"))) {
                    String predictedLabel = prediction.getString("Result");
                    resultObject.put("message", "SUCCESS");
                    resultObject.put("prediction", predictedLabel);
                } else {
                    resultObject.put("message", "FAILURE");
                }
           }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, t.getMessage(), t);
            resultObject.put("message", "FAILURE");
        }
        return resultObject;
    }
}
