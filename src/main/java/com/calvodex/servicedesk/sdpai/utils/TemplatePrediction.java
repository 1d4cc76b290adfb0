/*
 * Trains and queries template-prediction models that use either FastText or a word-vector
 * nearest-neighbour model. trainData fetches the training job through the API, creates history and
 * trains. It then registers the model, updating the existing record for a FastText update or
 * creating a new one and deleting older models, and it always deletes the dataset file afterwards.
 * queryData sends the query text to the model named by the parameters. It returns a JSON object
 * whose "message" is SUCCESS, with a "prediction" value, or FAILURE.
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

public class TemplatePrediction extends ZiaBaseHandler implements ZiaInstanceHandler{
/**
 * Lazily created shared instance; creation has no locking, and ZiaInstanceFactory creates separate
 * instances with new.
 */
private static TemplatePrediction templatePrediction = null;
    
	private static Logger logger = Logger.getLogger(TemplatePrediction.class.getName());
	
	public static TemplatePrediction getInstance() throws Exception{
		logger.entering("TemplatePrediction", "getInstance()");
		if (templatePrediction == null) {
			templatePrediction=new TemplatePrediction();
		}
		logger.exiting("TemplatePrediction", "getInstance()");
		return templatePrediction;
	}
	
	@Override
	public String trainData(TrainingParameter trparams) throws MLException {
		String modelId = null;
        TrainingDetail historyDetails = null;
        try {
            logger.log(Level.INFO, "inside train block");
            AIModule aimodule = trparams.getAimodule();
            String operation = trparams.getOperation();
            
            // The job ID is resolved from the whole training parameter, and the full job record is
            // then loaded through the API before training.
            Long jobId = AIUtil.getTrainingJobID(trparams);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, Boolean.valueOf(false), null);
            TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
            trparams.setJob(trainingJob);
			
			historyDetails = createHistory(trparams);
            modelId = train(trparams);
            // The model ID is stored on the parameters even when it is null or empty.
            trparams.setModelID(modelId);
            if (modelId != null && !modelId.isEmpty()) {
              	  ModelParameter modelParams = new ModelParameter();
                modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trparams.getUserID()).setTrainingId(historyDetails.getId()).setOperation(operation).setActionName(trparams.getActionName()).setAlgorithm(trparams.getAlgorithm());
                // A FastText update overwrites the existing model record and keeps older models;
                // every other case creates a new record and then removes older models for the
                // module.
                if(trparams.getAlgorithm().equals("FASTTEXT") && trparams.getOperation().equalsIgnoreCase("update")){
                	ZIAModelDAO.getInstance().updateModel(modelParams);
                }else{
                	ZIAModelDAO.getInstance().createModel(modelParams);
                    deleteOldModels(trparams.getAimodule());
                }
            	
            	historyDetails.setStatus("COMPLETED");
            	updateTrainingDetails(historyDetails,trparams);
            }
        } catch (Throwable ex) {
        	 logger.log(Level.SEVERE, ex.getMessage());
             ex.printStackTrace();
            // history is only present when createHistory succeeded
            if (historyDetails != null) {
                historyDetails.setStatus("FAILED");
        	    updateTrainingDetails(historyDetails, trparams);
            }
        } finally{
        	deleteDatasetFile(trparams);
        }
		return modelId;
	}
	
	@Override
	public JSONObject queryData(QueryParameter queryParameter) throws MLException {
		JSONObject resultObject=new JSONObject();
        try{
            logger.log(Level.INFO, "inside querymodel in mltraining");
            // Any algorithm other than "FASTTEXT" goes to the wvcsnlp branch.
            if(queryParameter.getAlgorithm().equals("FASTTEXT")){
            	Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
                ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
                // The query data is converted with toString and sent as a one-element text list.
                List<String> queryList = Arrays.asList(new String[]{
                    queryParameter.getQueryData().toString()
                });
                SimpleTextData textData = new SimpleTextData(queryList);
                QueryParameters queryParameters = new QueryParameters(modelKey, textData);

                Query query = Query.getQuery(algorithm);
                JSONObject algorithmParamsJson = new JSONObject();
                // The three best-scoring templates are requested and logged, but only
                // predictionValue is returned.
                algorithmParamsJson.put("topK","3");
                FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);
                QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);

                JSONObject resultJson = result.toJSON().getJSONObject(0);
                logger.log(Level.INFO, "predicted template id ::" + resultJson.get("predictionValue"));
                logger.log(Level.INFO, "top 3 predicted templates ::" + resultJson.get("topResults"));
                // When the model returns the literal "NO-PREDITCION", FAILURE is reported and the
                // result has no "prediction" key.
                if(resultJson.get("predictionValue").equals("NO-PREDITCION")){
                	 resultObject.put("message","FAILURE");
                }else{
                	resultObject.put("message","SUCCESS");
                	resultObject.put("prediction", resultJson.get("predictionValue"));
                }
            }else{
            JSONObject dataJson = new JSONObject();
    		JSONArray arr = new JSONArray();
    		arr.put(queryParameter.getQueryData().toString());
    		dataJson.put("queryList", arr.toString());
    		dataJson.put("method", Method.QUERY);
    		WVCSData jsonData = new WVCSData(dataJson);
	
    		Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
    		QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123",queryParameter.getModelID()), jsonData);
    		Query q = Query.getQuery(algorithm);
	
    		WVCSNLPParameters params = new WVCSNLPParameters();
    		// Template queries use 15 nearest neighbours and the "template" use case, compared
    		// with 3 for reopen prediction.
    		params.setNearestNeighbours(15);
    		params.setUsecaseName("template");
    		params.setDistanceThreshold(0.75);
	
    		QueryResponse response = q.query(qp, params, Storage.STRATUS);
    		JSONObject prediction = response.toJSON().getJSONObject(0);
    		logger.log(Level.INFO, "Prediction Result: " + prediction);
    		// A missing Result or "UNKNOWN" gives FAILURE; otherwise the label is returned as a
    		// string.
    		if (prediction.has("Result") && !"UNKNOWN".equals(prediction.getString("Result"))) {
	    		String predictedLabel = prediction.getString("Result");
	    		resultObject.put("message","SUCCESS");
	       		resultObject.put("prediction", predictedLabel);
    		}else{
    			resultObject.put("message","FAILURE");	
    		}
            }
        } catch (Throwable t) {
        	logger.log(Level.SEVERE, t.getMessage(), t);
        	resultObject.put("message","FAILURE");
        }
		return resultObject;
	}
}
