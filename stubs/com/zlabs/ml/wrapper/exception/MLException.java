// Stand-in for the outside ML platform's exception.
package com.zlabs.ml.wrapper.exception;

public class MLException extends Exception {

    public MLException(String message) {
        super(message);
    }
}
