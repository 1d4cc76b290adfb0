// Stand-in for the outside persistence framework: helpers for stored queries and criteria.
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Map;

/**
 * Select queries are stored in the SelectQuery table (QUERYID; QUERYDATA: the serialized query,
 * Base64). Also template values in criteria and column types.
 */
public class QueryUtil {

    /** The stored query, or null when there is none of that id. */
    public static SelectQuery getSelectQuery(long queryID) throws DataAccessException {
        DataObject dobj = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, 0));
        String data = (String) dobj.getFirstValue("SelectQuery", "QUERYDATA");
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (SelectQuery) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("Cannot read the stored query " + queryID, e);
        }
    }

    /** Adds a SelectQuery row holding the query to the DataObject; its QUERYID is generated when the DataObject is added. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        } catch (IOException e) {
            throw new DataAccessException("Cannot store the query", e);
        }
        Row row = new Row("SelectQuery");
        row.set("QUERYDATA", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        dataObject.addRow(row);
        return row;
    }

    /** The criteria with each ${NAME} in its values replaced by the value given for NAME. */
    public static Criteria getTemplateReplacedCriteria(Criteria criteria, Map values) {
        if (criteria == null) {
            return null;
        }
        Criteria replaced;
        if (criteria.getOperator() != null) {
            Criteria left = getTemplateReplacedCriteria(criteria.getLeftCriteria(), values);
            Criteria right = getTemplateReplacedCriteria(criteria.getRightCriteria(), values);
            replaced = criteria.getOperator().trim().equals("AND") ? left.and(right) : left.or(right);
        } else {
            replaced = new Criteria(criteria.getColumn(), replace(criteria.getValue(), values), criteria.getComparator(), criteria.isCaseSensitive());
        }
        return criteria.isNegated() ? replaced.negate() : replaced;
    }

    private static Object replace(Object value, Map values) {
        if (value instanceof String) {
            String s = (String) value;
            for (Object key : values.keySet()) {
                s = s.replace("${" + key + "}", String.valueOf(values.get(key)));
            }
            return s;
        }
        if (value instanceof Object[]) {
            Object[] array = ((Object[]) value).clone();
            for (int i = 0; i < array.length; i++) {
                array[i] = replace(array[i], values);
            }
            return array;
        }
        return value;
    }

    /** Gives the column the SQL type of its definition in the table. */
    public static void setType(String tableName, Column column) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
        if (cd != null) {
            column.setType(cd.getSQLType());
        }
    }
}
