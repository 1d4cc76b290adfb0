// Stand-in for the outside ML platform's word-vector clustering parameters.
package com.zlabs.ml.algo.clustering.wvcsreopen;

public class WVCSNLPParameters {

    private int nearestNeighbours = 5;
    private String usecaseName;
    private double distanceThreshold = 1.0;

    public void setNearestNeighbours(int nearestNeighbours) {
        this.nearestNeighbours = nearestNeighbours;
    }

    public int getNearestNeighbours() {
        return nearestNeighbours;
    }

    public void setUsecaseName(String usecaseName) {
        this.usecaseName = usecaseName;
    }

    public String getUsecaseName() {
        return usecaseName;
    }

    public void setDistanceThreshold(double distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public double getDistanceThreshold() {
        return distanceThreshold;
    }
}
