/*
 * Predicts whether a closed request will be reopened, using a word-vector nearest-neighbour text
 * model, and retrains that model. trainData first resolves the training job and row range. It then
 * applies added and deleted positive and negative entries under a class-wide lock and picks a
 * per-helpdesk custom corpus if one exists. Finally it trains through the inherited train, records
 * the model and its history, and removes older models. queryData finds the active custom model and
 * calls query, which cuts the text to its first line and 100 characters. It maps label 1 to
 * "Reopen", 0 to "Retain Closure" and anything else to "Unable to predict".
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
import com.zlabs.ml.algo.classification.naivebayes.NBResult;
import com.zlabs.ml.algo.classification.naivebayes.QueryResult;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsreopen.WVCSNLPParameters;
import com.zlabs.ml.api.QueryFactory;
import com.zlabs.ml.api.query.Query;
import com.zlabs.ml.api.query.QueryParameters;
import com.zlabs.ml.util.Utils;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReopenPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {
	
	/**
	 * Lazily created shared instance returned by getInstance; creation has no locking, and
	 * ZiaInstanceFactory builds separate instances with new.
	 */
	private static ReopenPrediction reopenPrediction = null;
	
	private static Logger logger = Logger.getLogger(ReopenPrediction.class.getName());

	private static String modelID;
	
	private static double threshold = 70.0;
	
	/**
	 * Labels that query returns: 1 and 0 come from the model's Result, and UNKNOWN (-1) means no
	 * label was produced or the query failed.
	 */
	private static final double POSITIVE = 1;       // reopen -> 1
	private static final double NEGATIVE = 0;		// Retain Closure -> 0
	private static final double UNKNOWN = -1;	
	private static final int MAX_SENTENCES = 2;
	private static final int MAX_QUERY_LENGTH = 100;
	/**
	 * Counts getInstance calls across the process; it is never reset, so Utils.reInit runs exactly
	 * once, on the 1000th call.
	 */
	private static int count = 0;

	/**
	 * All dataset files live in a "dataset" folder under the ZIA directory below the server root
	 * directory.
	 */
	private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA";
    private static final String FILEPATH = APPHOMENAME+File.separator+"dataset";
    /**
     * The default corpus is used for training unless a customized file for the current helpdesk
     * exists.
     */
    private static final String DEFAULT_REOPEN_PATH = APPHOMENAME+File.separator+"dataset"+File.separator+"default-reopen.csv";
    private static final String STOP_WORDS_PATH = APPHOMENAME+File.separator+"dataset"+File.separator+"stopwords.txt";
	
	public static ReopenPrediction getInstance() throws Exception {
		logger.entering("ReopenPrediction", "getInstance()");
		if (reopenPrediction == null) {
			reopenPrediction = new ReopenPrediction();
		}
		logger.exiting("ReopenPrediction", "getInstance()");
		// The counter is incremented on every call, including the one that first creates the
		// instance.
		count++;
		if(count == 1000){
			Utils.reInit();
		}
		return reopenPrediction;
	}

	@Override
	public String trainData(TrainingParameter trParams) throws MLException {
		
		String modelId = null;
        boolean isTrainingNeeded = true;

        // The default corpus and stop-word paths are set before any job lookup, so they are
        // present even if the lookups below fail.
        String corpusPath = DEFAULT_REOPEN_PATH;
        String stopWordsPath = STOP_WORDS_PATH;

        trParams.setCorpusPath(corpusPath);
        trParams.setStopWordsPath(stopWordsPath);

		try{
			// Initial training loads the full job record through the API; an incremental run whose
			// job has no ID gets a new job with that ID and the custom reopen record count.
			if(trParams.isInitialTraining()){
				Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, Boolean.valueOf(false), null);
				TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
				trParams.setJob(trainingJob);
			} else if (trParams.getJob().getId() == null) {
				TrainingJob trJob = new TrainingJob();
				trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
				trJob.setRows(AIUtil.getTrainingRecordCount("reopenprediction","custom"));
				trParams.setJob(trJob);
			}
			// Initial training covers every row of the job, for example rows = 500 gives rowCount
			// 500, first record 0, last record 500.
			if(trParams.isInitialTraining()){
				TrainingJob job = trParams.getJob();
	
				Long rowCount = new Long(job.getRows().intValue());
	
				trParams.setRowCount(rowCount);
				trParams.setFirstRecord(new Long("0"));
				trParams.setLastRecord(rowCount);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Incremental path: when either entry set is present, the dataset is edited and the row
		// range is reset to the number of changed entries.
		if (trParams.getPositiveJSON() != null || trParams.getNegativeJSON() != null) {
            try {
            	int updated_count = 0;
            	// The lock is on the class rather than the instance, so dataset edits from
            	// different instances cannot interleave.
            	synchronized (ReopenPrediction.class) {

            		// Deletions are applied before additions, so an entry that is both removed and
            		// re-added ends up present.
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
	                // If no entry was added or deleted, training is skipped. Otherwise, for
	                // example 2 deletions and 3 additions give rowCount 5, first record 0, last
	                // record 5.
	                if (positive_deletedEntries.length() <= 0 && negative_deletedEntries.length() <= 0 && positive_addedEntries.length() <= 0 && negative_addedEntries.length() <= 0) {
	                    isTrainingNeeded = false;
	                } else {
	                    isTrainingNeeded = true;
	                    trParams.setRowCount(updated_count);
	                    trParams.setFirstRecord(new Long("0"));
	                    trParams.setLastRecord(updated_count);
	                }
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		// The default helpdesk reads customized-reopen.csv, and any other helpdesk reads
		// customized-reopen-<helpdeskId>.csv; a missing file leaves the default corpus in place.
		Long currentPortal = MDHThreadLocal.getHelpdesk();
    	String subFileName = "reopen";
		String fileName = "customized-"+subFileName+".csv";
    	if(!MDHSettings.getInstance().isDefaultHelpdesk(currentPortal)){
    		fileName = "customized-"+subFileName+"-"+currentPortal+".csv";
    	}
    	File file = new File(FILEPATH+File.separator+fileName);
    	if(file.exists()){
    		trParams.setCorpusPath(FILEPATH+File.separator+fileName);
    	}else{
    		logger.log(Level.INFO, "Custom dataset file::{0} does not exists. Hence training will be proceeded with default dataset", fileName);
    	}
		
		logger.log(Level.INFO, "istrainingneeded::" + isTrainingNeeded);

        // A thread-local "zia_balanced_data" value of "false" suppresses training; the key is
        // removed so it does not affect later calls on the same thread.
        HashMap threadLocalMap = SDPThreadLocal.get();
        if (threadLocalMap != null && threadLocalMap.get("zia_balanced_data") != null) {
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
				
				// History is created before training so a failure in train can still be recorded
				// against it.
				historyDetails = createHistory(trParams);
                
                modelId = train(trParams);
                // A model record is created only for a non-empty model ID, and only then is
                // history marked COMPLETED and older models deleted; a null or empty ID leaves
                // history as created.
                if (modelId != null && !modelId.isEmpty()) {
                	  ModelParameter modelParams = new ModelParameter();
                      modelParams.setModuleId(aimodule.getId())
                    		  	 .setModelId(modelId)
                    		  	 .setUserId(trParams.getUserID())
                    		  	 .setTrainingId(historyDetails.getId())
                    		  	 .setOperation(operation)
                    		  	 .setActionName(trParams.getActionName());
                	 ZIAModelDAO.getInstance().createModel(modelParams);
                	
                	historyDetails.setStatus("COMPLETED");
                	updateTrainingDetails(historyDetails,trParams);
                	
                	deleteOldModels(trParams.getAimodule());
                }
            } catch (Exception ex) {
            	 logger.log(Level.SEVERE, ex.getMessage());
                 ex.printStackTrace();

                 // history is only present when createHistory succeeded
                 if (historyDetails != null) {
                     historyDetails.setStatus("FAILED");
                 	 updateTrainingDetails(historyDetails, trParams);
                 }
            } 
        }
		// Null when training was skipped or did not produce a model.
		return modelId;
	}

	@Override
	public JSONObject queryData(QueryParameter qrParams) throws Exception{
		JSONObject resultObj = new JSONObject();
		String prediction ="Unable to predict";
		String queryString = qrParams.getQueryString();
		String customizedModelID = null;
		double result = UNKNOWN;
		
		// Without an active custom model, null is passed to query as the model ID.
		ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel("request","reopenprediction");
        if(customModel!=null){
        	customizedModelID = customModel.getModelId();
        }
        logger.log(Level.INFO, "custom model::{0}",new Object[]{customizedModelID});
		
        	result = query(queryString, customizedModelID);
            logger.log(Level.INFO,"result::"+result);

        // Any result other than exactly 1 or 0, including UNKNOWN, keeps "Unable to predict".
        if(Double.compare(result, POSITIVE)==0){
        	prediction="Reopen";
        }else if(Double.compare(result, NEGATIVE)==0){
        	prediction="Retain Closure";
        } 
        resultObj.put("prediction",prediction);
		
		return resultObj;
	}

	/**
	 * Runs a naive Bayes query with probabilities enabled and returns the per-label result map, or
	 * null after logging if anything throws.
	 */
	private static LinkedHashMap<String, NBResult> getPrediction(String queryString, String modelID) throws MLException {
        try {
            logger.log(Level.FINE,"getprediction called::"+queryString);
            QueryParameters queryParams = new QueryParameters(modelID).enableCalculateProbabilities(true).setQueryString(queryString);
            Query query = QueryFactory.getQuery(queryParams);
            query.getModelDetails();

            QueryResult queryResult = (QueryResult) query.getQueryResult();
            LinkedHashMap <String, NBResult> predictionMap = queryResult.getPredictionMap();
            
            return predictionMap;
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Error while query::", e.getCause());
        	e.printStackTrace();
        	return null;
        }
    }
	
	/**
	 * Returns 1 or 0 from the model's Result field, or UNKNOWN (-1) when no label is returned or
	 * any step throws.
	 */
	public double query(String queryString, String modelID) throws MLException {
		logger.log(Level.FINE,"query called with querystring::"+queryString);
    	// Trimming first keeps a leading blank line from becoming the only line used, for example
    	// "  Printer down\nmore text" becomes "Printer down".
    	queryString = queryString.trim();
    	double maxConfidence = 0;
        double predictedLabel = UNKNOWN;
        
        // only the first line is used for prediction
        if(queryString.contains("\n")){
    		queryString = queryString.split("\n")[0];
    	}
        // Longer text is cut to its first MAX_QUERY_LENGTH (100) characters rather than rejected.
        if(queryString.length()>MAX_QUERY_LENGTH){
        	logger.log(Level.WARNING,"Unable to predict when query string is higher than 100 chars, "
        				+ "Hence considering first 100 chars for prediction");
        	queryString = queryString.substring(0, MAX_QUERY_LENGTH);
    	}
                
                try{
                		// The single query text is sent as a JSON array serialized to a string
                		// under "queryList".
                		JSONObject dataJson = new JSONObject();
                		JSONArray arr = new JSONArray();
                		arr.put(queryString);
                		dataJson.put("queryList", arr.toString());
                		dataJson.put("method", Method.QUERY);
                		WVCSData jsonData = new WVCSData(dataJson);
                
                		Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
                		// The model key pairs the wvcsnlp algorithm with the fixed key "123" and
                		// the given model ID.
                		com.zlabs.ml.wrapper.api.query.QueryParameters qp = new com.zlabs.ml.wrapper.api.query.QueryParameters(new ModelKey(algorithm, "123", modelID), jsonData);
                		com.zlabs.ml.wrapper.api.query.Query q = com.zlabs.ml.wrapper.api.query.Query.getQuery(algorithm);
                
                		WVCSNLPParameters params = new WVCSNLPParameters();
                		// Reopen queries use 3 nearest neighbours, the "default" use case and a
                		// distance threshold of 0.75.
                		params.setNearestNeighbours(3);	
                		params.setUsecaseName("default");
                		params.setDistanceThreshold(0.75);
                
                		com.zlabs.ml.wrapper.api.query.QueryResponse response = q.query(qp, params, Storage.STRATUS);
                		JSONObject prediction = response.toJSON().getJSONObject(0);
                		// A missing Result or the string "UNKNOWN" leaves the label at -1;
                		// otherwise the Result is read as a number, for example "1" gives 1.0.
                		if (prediction.has("Result") && !"UNKNOWN".equals(prediction.getString("Result"))) {
			    				predictedLabel = prediction.getLong("Result"); 
                		}
                }catch(Exception e){
			    		logger.log(Level.SEVERE, e.getMessage(), e);
                }
               
       logger.log(Level.INFO,"predictionlable returned::"+predictedLabel);
		return predictedLabel;
	}
	
}
