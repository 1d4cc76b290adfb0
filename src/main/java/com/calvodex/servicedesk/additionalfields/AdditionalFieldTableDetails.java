package com.calvodex.servicedesk.additionalfields;

import java.util.ArrayList;

/**
 * Where an additional field's values are kept: its table, the tables holding copies of it
 * (such as the archive) and the list views that show it.
 */
public class AdditionalFieldTableDetails
{
    private String tableNameForUDF = null;
    private ArrayList relatedTableNames = new ArrayList();
    private ArrayList listViewNames = new ArrayList();

    public String getTableNameForUDF()
    {
        return tableNameForUDF;
    }

    public void setTableNameForUDF(String tableNameForUDF)
    {
        this.tableNameForUDF = tableNameForUDF;
    }

    public ArrayList getRelatedTableNames()
    {
        return relatedTableNames;
    }

    public void setRelatedTableNames(ArrayList relatedTableNames)
    {
        this.relatedTableNames = relatedTableNames;
    }

    public ArrayList getListViewNames()
    {
        return listViewNames;
    }

    public void setListViewNames(ArrayList listViewNames)
    {
        this.listViewNames = listViewNames;
    }
}
