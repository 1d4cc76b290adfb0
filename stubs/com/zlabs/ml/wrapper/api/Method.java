// Stand-in for the outside ML platform's operations on a model.
package com.zlabs.ml.wrapper.api;

public enum Method {
    TRAIN, QUERY
}
