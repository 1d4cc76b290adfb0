// Stand-in for the outside SQL builder's exception for access the user is not allowed.
package com.calvodex.framework.sqlbuilder;

public class UnauthorizedAccessException extends Exception {

    public UnauthorizedAccessException(String message) {
        super(message);
    }
}
