/*
 * Works out whether named features are on or off. An environment variable with the feature's name
 * overrides the values that init loads from a JSON object, and a feature found in neither falls
 * back to DEFAULT.
 */
package com.valtevik.features;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeatureToggle {
	
	private FeatureToggle(){}
	private static final Map<String, FeatureStatus> serverFeatures = new HashMap<String, FeatureStatus>();
	
	public static boolean isEnabled(FeatureKeys featureId) {
		FeatureStatus featureStatus =  getFeatureStatus(featureId.name());
		// DEFAULT counts as enabled, so only an explicit DISABLED returns false.
		return FeatureStatus.DISABLED != featureStatus;
	}
	
	public static FeatureStatus getFeatureStatus(String featureId) {
		FeatureStatus status = FeatureStatus.DEFAULT;
		
		if(System.getenv(featureId) != null) {
			// Any set value other than exactly "true", such as "TRUE" or "1", disables the
			// feature.
			status = "true".equals(System.getenv(featureId)) ? FeatureStatus.ENABLED : FeatureStatus.DISABLED;
		} else if (serverFeatures.containsKey(featureId)) {
			status = serverFeatures.get(featureId);
		}
		return status;
	}
	
	public static void init(String configFile) {
		serverFeatures.clear();
		ObjectMapper om = new ObjectMapper();
	    try {
	    	JsonNode tree = om.readTree(configFile);
			Iterator<Map.Entry<String, JsonNode>> fields = tree.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> feature = fields.next();
				// A JSON boolean true renders as true, but the JSON string "true" keeps its
				// quotes, so only the boolean enables a feature.
				serverFeatures.put(feature.getKey(), "true".equals(feature.getValue().toString()) ? FeatureStatus.ENABLED : FeatureStatus.DISABLED);
			}
		} catch (IOException e) {
			// An unreadable configuration leaves no server features set.
		}
	}
}
