package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import java.util.logging.Logger;

public class APIUtil {

    private static Logger logger = Logger.getLogger(APIUtil.class.getName());


    private static APIUtil instance = null;

    public static synchronized APIUtil getInstance() {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }

    // The date (in a known format, or milliseconds) as milliseconds, as text.
    public String convertDateToLong(String date) {
        Long time = DateTime.dateInLong(date);
        return time == null ? null : time.toString();
    }

    // A spreadsheet's date (days since 30 Dec 1899, with the time as a fraction) as milliseconds, as text;
    // an empty cell is the time of the import (a closed row without its dates is closed now).
    public String parseXLSDateValue(String value) {
        if (value == null || value.trim().length() == 0) {
            return String.valueOf(System.currentTimeMillis());
        }
        if (value.trim().matches("\\d+(\\.\\d+)?") && !value.trim().matches("\\d{10,}")) {
            double days = Double.parseDouble(value.trim());
            java.util.Calendar base = java.util.Calendar.getInstance();
            base.clear();
            base.set(1899, java.util.Calendar.DECEMBER, 30);
            return String.valueOf(base.getTimeInMillis() + Math.round(days * 24 * 60 * 60 * 1000));
        }
        return convertDateToLong(value);
    }

    // The id (idColumn) of the row whose keyColumn holds the value (ignoring case).
    public Object getIdForKey(String tableName, String keyColumn, String value, String idColumn) throws Exception {
        Row row = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), value, QueryConstants.EQUAL, false)).getFirstRow(tableName);
        return row == null ? null : row.get(idColumn);
    }
}
