// Stand-in for the outside ML platform's algorithm names ("wvcsnlp", "fasttext", ...).
package com.zlabs.ml.wrapper.api.algorithm;

public class Algorithm {

    private String name;

    private Algorithm(String name) {
        this.name = name;
    }

    public static Algorithm getAlgorithm(String name) {
        return new Algorithm(name.toLowerCase());
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
