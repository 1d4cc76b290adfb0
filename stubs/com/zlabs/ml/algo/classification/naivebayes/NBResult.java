// Stand-in for the outside ML platform's naive Bayes result for one label.
package com.zlabs.ml.algo.classification.naivebayes;

public class NBResult {

    private String label;
    private double probability;

    public NBResult(String label, double probability) {
        this.label = label;
        this.probability = probability;
    }

    public String getLabel() {
        return label;
    }

    public double getProbability() {
        return probability;
    }

    public String toString() {
        return label + "=" + probability;
    }
}
