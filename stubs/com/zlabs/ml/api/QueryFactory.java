// Stand-in for the outside ML platform's factory of classifier queries.
package com.zlabs.ml.api;

import com.zlabs.ml.api.query.Query;
import com.zlabs.ml.api.query.QueryParameters;

public class QueryFactory {

    public static Query getQuery(QueryParameters parameters) {
        return new Query(parameters);
    }
}
