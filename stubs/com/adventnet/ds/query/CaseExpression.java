// Stand-in for the outside persistence framework: CASE WHEN criteria THEN value ... END.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private List<Object[]> whens = new ArrayList<Object[]>();

    public CaseExpression(String columnAlias) {
        super(null, columnAlias, columnAlias);
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[]{criteria, value});
    }

    public List<Object[]> getWhens() {
        return whens;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (Object[] when : whens) {
            sb.append(" WHEN ").append(when[0]).append(" THEN ").append(when[1]);
        }
        return sb.append(" END").toString();
    }
}
