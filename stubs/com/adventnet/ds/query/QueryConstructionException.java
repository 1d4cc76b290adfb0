// Stand-in for the outside persistence framework: a query that cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
