// Stand-in for the outside persistence framework: a failed database operation.
package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * The error code is the database's (H2) code of the SQL error behind it, e.g. 23505 for a
 * duplicate key, or -1.
 */
public class DataAccessException extends Exception {

    private int errorCode = -1;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof SQLException) {
            errorCode = ((SQLException) cause).getErrorCode();
        } else if (cause instanceof DataAccessException) {
            errorCode = ((DataAccessException) cause).getErrorCode();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
