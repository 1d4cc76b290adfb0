// Stand-in for the outside ML platform's trained model, kept in memory: labelled texts as word counts, read by naive Bayes and by nearest neighbours.
package com.zlabs.ml.wrapper.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {

    private List<Map<String, Integer>> examples = new ArrayList<Map<String, Integer>>();
    private List<String> labels = new ArrayList<String>();

    // Word counts by label and documents by label, worked out on first use.
    private Map<String, Map<String, Integer>> wordCounts = null;
    private Map<String, Integer> labelCounts = null;
    private Map<String, Integer> labelTotals = null;
    private int vocabularySize = 0;

    public synchronized void addExample(String text, String label) {
        examples.add(words(text));
        labels.add(label);
        reset();
    }

    // Drops what was worked out from the examples.
    public synchronized void reset() {
        wordCounts = null;
    }

    public static Map<String, Integer> words(String text) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String word : String.valueOf(text).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                counts.merge(word, 1, Integer::sum);
            }
        }
        return counts;
    }

    private void count() {
        if (wordCounts != null) {
            return;
        }
        wordCounts = new HashMap<String, Map<String, Integer>>();
        labelCounts = new HashMap<String, Integer>();
        labelTotals = new HashMap<String, Integer>();
        Map<String, Boolean> vocabulary = new HashMap<String, Boolean>();
        for (int i = 0; i < examples.size(); i++) {
            String label = labels.get(i);
            labelCounts.merge(label, 1, Integer::sum);
            Map<String, Integer> counts = wordCounts.computeIfAbsent(label, l -> new HashMap<String, Integer>());
            for (Map.Entry<String, Integer> word : examples.get(i).entrySet()) {
                counts.merge(word.getKey(), word.getValue(), Integer::sum);
                labelTotals.merge(label, word.getValue(), Integer::sum);
                vocabulary.put(word.getKey(), Boolean.TRUE);
            }
        }
        vocabularySize = vocabulary.size();
    }

    // Multinomial naive Bayes with add-one smoothing: each label's probability, highest first.
    public synchronized LinkedHashMap<String, Double> classify(String text) {
        count();
        Map<String, Integer> query = words(text);
        Map<String, Double> logScores = new HashMap<String, Double>();
        double max = Double.NEGATIVE_INFINITY;
        for (String label : labelCounts.keySet()) {
            double score = Math.log((double) labelCounts.get(label) / examples.size());
            Map<String, Integer> counts = wordCounts.get(label);
            int total = labelTotals.getOrDefault(label, 0);
            for (Map.Entry<String, Integer> word : query.entrySet()) {
                int count = counts.getOrDefault(word.getKey(), 0);
                score += word.getValue() * Math.log((count + 1.0) / (total + vocabularySize + 1.0));
            }
            logScores.put(label, score);
            max = Math.max(max, score);
        }
        double sum = 0;
        for (double score : logScores.values()) {
            sum += Math.exp(score - max);
        }
        LinkedHashMap<String, Double> probabilities = new LinkedHashMap<String, Double>();
        final double maxScore = max;
        final double norm = sum;
        logScores.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEach(e -> probabilities.put(e.getKey(), Math.exp(e.getValue() - maxScore) / norm));
        return probabilities;
    }

    // The most frequent label among the k examples nearest to the text (cosine distance), counting
    // only those within the distance threshold; null when none is.
    public synchronized String nearestLabel(String text, int k, double distanceThreshold) {
        Map<String, Integer> query = words(text);
        List<Object[]> distances = new ArrayList<Object[]>();
        for (int i = 0; i < examples.size(); i++) {
            double distance = 1 - cosine(query, examples.get(i));
            if (distance <= distanceThreshold) {
                distances.add(new Object[]{distance, labels.get(i)});
            }
        }
        distances.sort(Comparator.comparingDouble(d -> (Double) d[0]));
        Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < Math.min(k, distances.size()); i++) {
            votes.merge((String) distances.get(i)[1], 1, Integer::sum);
        }
        String best = null;
        for (Map.Entry<String, Integer> vote : votes.entrySet()) {
            if (best == null || vote.getValue() > votes.get(best)) {
                best = vote.getKey();
            }
        }
        return best;
    }

    private static double cosine(Map<String, Integer> a, Map<String, Integer> b) {
        double dot = 0, normA = 0, normB = 0;
        for (Map.Entry<String, Integer> word : a.entrySet()) {
            dot += word.getValue() * b.getOrDefault(word.getKey(), 0);
            normA += word.getValue() * word.getValue();
        }
        for (int count : b.values()) {
            normB += count * count;
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }
}
