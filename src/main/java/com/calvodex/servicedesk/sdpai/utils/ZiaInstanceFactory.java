/*
 * Maps an action name, matched case-insensitively, to a new prediction handler, and returns null
 * for an unknown action or when construction throws.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZiaInstanceFactory {
	
	private static final Logger LOGGER = Logger.getLogger(ZiaInstanceFactory.class.getName());
	
	
	public static ZiaInstanceHandler getInstance(String action) {
		try {
			// Each call builds a fresh object with new instead of using the classes' getInstance
			// shared instances.
			if("approvalprediction".equalsIgnoreCase(action)){
				return new ApprovalPrediction();
			}
			else if("reopenprediction".equalsIgnoreCase(action)){
				return new ReopenPrediction();
			}
			else if("categoryprediction".equalsIgnoreCase(action)){
				return new CategoryPrediction();
			}
			else if ("templateprediction".equalsIgnoreCase(action)) {
				return new TemplatePrediction();
			}
			else {
				return null;
			}
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE,t.getMessage(),t);
		}
		return null;
	}

}
