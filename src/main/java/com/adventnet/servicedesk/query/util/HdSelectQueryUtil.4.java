package com.adventnet.servicedesk.query.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdSelectQueryUtil extends SelectQueryUtil {
    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    private Criteria getSearchCriteria(String searchStr) throws Exception {
        Long numericVal = null;
        Double decimalVal = null;
        String actSearchStr = searchStr;

        // numericVal is set only when the whole input parses as a long. "1234" sets it, while
        // "12.5" or "abc" leave it null.
        try {
            numericVal = new Long(searchStr);
        } catch (Exception ex) {
            numericVal = null;
        }
        try {
            // A whole number like "1234" parses here too, so both values can be set. Only a
            // decimal like "12.5" sets decimalVal alone.
            decimalVal = new Double(searchStr);
        } catch (Exception exx) {
            decimalVal = null;
        }

        // The stars make the pattern comparisons below match the text anywhere in a value.
        // actSearchStr keeps the raw input for the decimal compare. The "." test at 123 gives the
        // same answer on either form.
        searchStr = "*" + searchStr + "*";

        // Description search stays on unless a GlobalConfig row SearchShortDescription/Status
        // holds "false" in any case. A missing row keeps it on.
        Boolean searchShortDescription = true;
          DataObject daob = HdServiceDeskUtil.getInstance().getGlobalConfigCache();

          Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"SearchShortDescription",0,false);
          Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"Status",0,false);
          crt1 = crt1.and(crt2);

          Row r1 = daob.getRow("GlobalConfig",crt1);
          if(r1!=null){
           String value =(String) r1.get("PARAMVALUE");
           if("false".equalsIgnoreCase(value))
             {
                 searchShortDescription = false;
             }
          }

        Criteria c1 = new Criteria(Column.getColumn("std", "STATUSNAME"), searchStr, 2, false);
        Criteria c2 = new Criteria(Column.getColumn("wo", "TITLE"), searchStr, 2, false);
        Criteria c3=null;
        // c3 is built only under this flag. The or() at 84 checks the same flag and must stay in
        // step with it.
        if(searchShortDescription)
         c3 = new Criteria(Column.getColumn("wo", "DESCRIPTION"), searchStr, 2, false);
        Criteria c4 = new Criteria(Column.getColumn("cd", "CATEGORYNAME"), searchStr, 2, false);
        Criteria c5 = new Criteria(Column.getColumn("ti", "FIRST_NAME"), searchStr, 2, false);
        Criteria c6 = new Criteria(Column.getColumn("aau", "FIRST_NAME"), searchStr, 2, false);
        Criteria c7 = new Criteria(Column.getColumn("lvd", "LEVELNAME"), searchStr, 2, false);
        Criteria c8 = new Criteria(Column.getColumn("pd", "PRIORITYNAME"), searchStr, 2, false);
        Criteria c9 = new Criteria(Column.getColumn("qd", "QUEUENAME"), searchStr, 2, false);
        Criteria c10 = new Criteria(Column.getColumn("serdef", "NAME"), searchStr, 2, false);
        Criteria c22 = new Criteria(Column.getColumn("dpt", "DEPTNAME"), searchStr, 2, false);
        Criteria c23 = new Criteria(Column.getColumn("ACI1", "EMAILID"), searchStr, 2, false);
        // This is the only fixed criterion on the raw number. It compares WORKORDERID for
        // equality, not as a pattern.
        Criteria c24 = new Criteria(Column.getColumn("wo", "WORKORDERID"), numericVal, 0, false);


        // Every field is ORed, so a row matches if any one field matches.
        Criteria theCrit = c1;
        theCrit = theCrit.or(c2);
        if(searchShortDescription)
         theCrit = theCrit.or(c3);
        theCrit = theCrit.or(c4);
        theCrit = theCrit.or(c5);
        theCrit = theCrit.or(c6);
        theCrit = theCrit.or(c7);
        theCrit = theCrit.or(c8);
        theCrit = theCrit.or(c9);
        theCrit = theCrit.or(c10);
        theCrit = theCrit.or(c22);
        theCrit = theCrit.or(c23);
        theCrit = theCrit.or(c24);




        // The cache entry for each UDF table is stored and looked up together with this table
        // list.
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("ColumnAliases");


        //Query To Search using the Dynamic Fields
        DataObject udfDO = (DataObject)CacheUtil.getFromCache("UDF",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), tableNames, false);
        // On a cache miss the aliases are read from the database and cached, so later searches
        // skip the read.
        if(udfDO == null){
            udfDO = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0));
            CacheUtil.addToCache("UDF",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields") , udfDO, tableNames);
        }
        if(udfDO.containsTable("ColumnAliases")){
            Iterator iter = udfDO.getRows("ColumnAliases");
            while(iter.hasNext()){

                Criteria cDynUDF = null;

                Row caRow = (Row) iter.next();
                String colName = (String) caRow.get("COLUMNNAME");
                // The column type comes from a substring of its name. A UDF_LONG column is
                // searched only when the input is a whole number.
                if(colName.indexOf("UDF_LONG") >= 0){
                    if(numericVal != null){
                        cDynUDF = new Criteria(Column.getColumn("wof",colName), numericVal, 2);
                    }
                }else if(colName.indexOf("UDF_DOUBLE") >= 0){
                    // For a decimal input, the raw text is compared. For a whole number,
                    // numericVal is compared, so "5" can match a double column.
                    if(searchStr.indexOf(".") >= 0 && decimalVal != null){
                        cDynUDF = new Criteria(Column.getColumn("wof",colName), actSearchStr, 2);
                    }else if(numericVal != null){
                        cDynUDF = new Criteria(Column.getColumn("wof",colName), numericVal, 2);
                    }
                }else if(colName.indexOf("UDF_CHAR") >= 0){
                    // Text columns always get the starred pattern, whatever the input is.
                    cDynUDF = new Criteria(Column.getColumn("wof",colName), searchStr, 2);
                }
                if (cDynUDF != null){
                    theCrit = theCrit.or(cDynUDF);
                }
            }
        }

        // This is the same cache-or-load step as above, for the service catalog field table.
        DataObject serviceCatalogUDFDO = (DataObject)CacheUtil.getFromCache("UDF",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), tableNames, false);

        if(serviceCatalogUDFDO == null){
            serviceCatalogUDFDO =
                DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases",
                                                                                                                      "TABLENAME"),
                                                                                                     MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),
                                                                                                     0));
            CacheUtil.addToCache("UDF", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), serviceCatalogUDFDO,
                                 tableNames);
        }
        if(serviceCatalogUDFDO.containsTable("ColumnAliases")){
            Iterator iter = serviceCatalogUDFDO.getRows("ColumnAliases");
            while(iter.hasNext()){
                                 Criteria cDynGUDF = null;
                                 Row caRow = (Row) iter.next();
                                 String colName = (String) caRow.get("COLUMNNAME");

                                 // This mirrors the work order loop on the "scf" alias, with
                                 // GUDF-prefixed names.
                                 if(colName.indexOf("GUDF_LONG") >= 0){
                                     if(numericVal != null){
                                         cDynGUDF = new Criteria(Column.getColumn("scf",colName), numericVal, 2);
                                     }
                                 }else if(colName.indexOf("GUDF_DOUBLE") >= 0){
                                     if(searchStr.indexOf(".") >= 0 && decimalVal != null){
                                         cDynGUDF = new Criteria(Column.getColumn("scf",colName), actSearchStr, 2);
                                     }else if(numericVal != null){
                                         cDynGUDF = new Criteria(Column.getColumn("scf",colName), numericVal, 2);
                                     }
                                 }else if(colName.indexOf("GUDF_CHAR") >= 0){
                                     cDynGUDF = new Criteria(Column.getColumn("scf",colName), searchStr, 2,false);
                                 }
                                 if(cDynGUDF != null){
                                     theCrit = theCrit.or(cDynGUDF);
                                 }
            }
            }

        return theCrit;
    }

 /**
  * The result ORs one equality per pending status, for example "col = 1 OR col = 4". It is null
  * when no status is pending, so callers must allow a null criterion. The status table is read on
  * every call.
  */
 public Criteria getOpenRequestCriteria(String tableName, String colName) throws Exception
 {
    //Get the status Column from the status Definition and create these criteria
    Criteria c = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),true,0);
    DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition",c);
    if(dObject.isEmpty()){
        return null;
    }
    Iterator sdRows = dObject.getRows("StatusDefinition");
    Criteria openCriteria = null;
    while(sdRows.hasNext()){
        Row row = (Row) sdRows.next();
        Long statusId = (Long)row.get("STATUSID");
        Criteria c1 = new Criteria(Column.getColumn(tableName,colName),statusId,0);
        if(openCriteria == null){
            openCriteria = c1;
        }
        else{
            openCriteria = openCriteria.or(c1);
        }
    }
    return openCriteria;

 }

 /**
  * This works like getOpenRequestCriteria, but over statuses whose ISPENDING is false.
  */
 public Criteria getClosedRequestCriteria(String tableName, String colName) throws Exception
 {
    //Get the status Column from the status Definition and create these criteria
    Criteria c = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),false,0);
    DataObject dObject = DataAccessUtil.getInstance().get("StatusDefinition",c);
    if(dObject.isEmpty()){
        return null;
    }
    Iterator sdRows = dObject.getRows("StatusDefinition");
    Criteria openCriteria = null;
    while(sdRows.hasNext()){
        Row row = (Row) sdRows.next();
        Long statusId = (Long)row.get("STATUSID");
        Criteria c1 = new Criteria(Column.getColumn(tableName,colName),statusId,0);
        if(openCriteria == null){
            openCriteria = c1;
        }
        else{
            openCriteria = openCriteria.or(c1);
        }
    }
    return openCriteria;

 }


   /**
    * Lists the report schedules of owner_id, sorted by TASKID ascending. Each row pairs a task
    * with its mapped report and the owner's first name. The exception is printed and then rethrown
    * to the caller.
    */
   public CVTableModel getScheduleCVModel(String owner_id) throws Exception
    {
        CVTableModel model=null;
        try
        {
            Table tbl = Table.getTable("ReportScheduleTask") ;
            SelectQueryImpl sqi = new SelectQueryImpl (tbl);

            Criteria cri=new Criteria (Column.getColumn("ReportScheduleTask","OWNERID"),owner_id,0);
            sqi.setCriteria(cri);

            Column col = Column.getColumn("ReportScheduleTask","TASKID");
            SortColumn sc=new SortColumn(col,true);
            sqi.addSortColumn(sc);

            // The same range is used by getFolderCVDetails.
            Range range = new Range(1,-1);
            sqi.setRange(range);

            String [] baseTblCol={"TASKID"};
            String [] refTblCol = {"TASKID"};
            Join join =new Join("ReportScheduleTask","ReportScheduleMapping",baseTblCol,refTblCol,1);



            String [] baseTblCol1={"REPORTID"};
            String [] refTblCol1 = {"REPORTID"};
            Join join1 =new Join("ReportScheduleMapping","CustomReport_Details",baseTblCol1,refTblCol1,1);

            String [] baseTblCol2={"OWNERID"};
            String [] refTblCol2 = {"USERID"};
            Join join2 =new Join("ReportScheduleTask","SDUser",baseTblCol2,refTblCol2,1);

            String [] baseTblCol3={"USERID"};
            String [] refTblCol3 = {"USER_ID"};
            Join join3 =new Join("SDUser","AaaUser",baseTblCol3,refTblCol3,1);

            // The joins are added in chain order: the task, then its mapping, then the report
            // details, then the owner's SDUser, then AaaUser.
            sqi.addJoin(join);
            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);

            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","TASKID","Task ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","INSTANCE_ID","Instance ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","SCHEDULENAME","Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORT_NAME","Report Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details","REPORTTYPE_ID","Report Type ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","Owner"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","MAILID","Send To"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask","REPORT_TYPE","Report Type"));
            // REPORTID has no display alias because it is carried for row actions, not shown as a
            // heading.
            sqi.addSelectColumn(Column.getColumn("ReportScheduleMapping","REPORTID"));

            model = getTableModel(sqi);


        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw(e);
        }


        return model;
    }

        /**
         * Gives one row per folder name, with the report count in that folder. Rows in a folder
         * are grouped by name, so two folders with the same name fall into one row.
         */
        public CVTableModel getFolderCVDetails(String userId) throws Exception
    {
        CVTableModel model=null;
        try
        {
            Table tbl = Table.getTable("CustomReport_Folder") ;
            SelectQueryImpl sqi = new SelectQueryImpl (tbl);

            Range range = new Range(1,-1);
            sqi.setRange(range);

            List list= new ArrayList(1);
            list.add(Column.getColumn("CustomReport_Folder","FOLDER_NAME"));
            GroupByClause gbc = new GroupByClause (list);
            sqi.setGroupByClause(gbc);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder","FOLDER_NAME","Name"));

            // Columns not in the GROUP BY must be aggregated, so the owner name goes through MAX.
            // Setting the column name back keeps it readable as FIRST_NAME.
            Column cc = Column.getColumn("AaaUser","FIRST_NAME");
            cc = cc.maximum();
            cc.setColumnName("FIRST_NAME");
            cc.setColumnAlias("Owner");
            sqi.addSelectColumn(cc);

            // COUNT on REPORTID counts only non-null ids, so folders without reports do not add to
            // the count.
            Column cnt = Column.getColumn("CustomReport_Details","REPORTID").count();
            cnt.setColumnAlias("Report Count");
            sqi.addSelectColumn(cnt);

            // The folder id is aggregated with MAX for the same reason as the owner name.
            cc = Column.getColumn("CustomReport_Folder","FOLDER_ID");
            cc = cc.maximum();
            cc.setColumnName("FOLDER_ID");
            cc.setColumnAlias("Folder ID");
            sqi.addSelectColumn(cc);


            String [] baseTblCol1={"FOLDER_ID"};
            String [] refTblCol1 = {"FOLDER_ID"};
            Join join1 =new Join("CustomReport_Folder","CustomReport_Details",baseTblCol1,refTblCol1,1);

            String [] baseTblCol2={"OWNERID"};
            String [] refTblCol2 = {"USERID"};
            Join join2 =new Join("CustomReport_Folder","SDUser",baseTblCol2,refTblCol2,1);

            String [] baseTblCol3={"USERID"};
            String [] refTblCol3 = {"USER_ID"};
            Join join3 =new Join("SDUser","AaaUser",baseTblCol3,refTblCol3,1);

            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);

           logger.log(Level.FINE, "FOLDER QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
            model = getTableModel(sqi);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw(e);
        }
        return model;
    }
    /**
     * type must be "OPEN_REQUEST" or "CLOSED_REQUEST". Any other value is logged and gives null.
     * loginName is compared as a pattern without added wildcards.
     */
    public Object getRequestCount(String type, String loginName) throws Exception
    {
        Object returnValue = null;
        Criteria c = new Criteria(Column.getColumn("AaaLogin","NAME"),loginName,2);
        if("OPEN_REQUEST".equals(type)){
            Criteria c1 = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),true,0);
            c = c.and(c1);
        }
        else if("CLOSED_REQUEST".equals(type)){
             Criteria c1 = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),false,0);
            c = c.and(c1);
        }
        else{
            logger.log(Level.SEVERE, "WARNING : Trying to get count of unknown type of requests. Hence returning null.");
            return returnValue;
        }
        SelectQuery sq = getRequestCountSelectQuery();
        // The base query already carries the thread criterion. The new criterion is ANDed onto it
        // so that criterion is not replaced.
        Criteria prevC = sq.getCriteria();
        if(prevC == null){
            prevC = c;
        }
        else{
            prevC = prevC.and(c);
        }
        sq.setCriteria(prevC);

        CVTableModel model = getTableModel(sq);
        if(model != null){
            // Only the first row is read. The query selects one aggregate, so the last value seen
            // is the count.
            Object object = model.getRow(0L);
            if(object instanceof HashMap){
                HashMap hashmap = (HashMap)object;
                if(hashmap!=null){
                    Collection collection = hashmap.values();
                    Iterator iterator = collection.iterator();

                    while(iterator.hasNext()){
                        returnValue= iterator.next();
                        //The single value in the row is the count
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Builds a COUNT of work orders joined to their state, category, requester login and status.
     * Callers add the login and status filters.
     */
    private SelectQuery getRequestCountSelectQuery() throws Exception{

        Table tb = Table.getTable("WorkOrder");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);

        //Join WorkOrder with WorkOrderStates
        String[] baseTableColumns1={"WORKORDERID"};
        String[] referencedTableColumns1={"WORKORDERID"};
        Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1,referencedTableColumns1,2);
        woSqImpl.addJoin(join_wo1_wos1);


        //Join WorkOrderStates with CategoryDefinition
        String[] baseTableColumns2={"CATEGORYID"};
        String[] referencedTableColumns2={"CATEGORYID"};
        Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2,referencedTableColumns2,1);
        woSqImpl.addJoin(join_wos2_cat2);


        String[] baseTableColumns3={"REQUESTERID"};
        String[] referencedTableColumns3={"USER_ID"};
        Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3,referencedTableColumns3,1);
        woSqImpl.addJoin(join_wo3_aaauser3);

        String base4[] = {"USER_ID"};
        String derived4[] = {"USER_ID"};
        Join join_user_login4 = new Join("AaaUser", "AaaLogin", base4,derived4,2);
        woSqImpl.addJoin(join_user_login4);

        String[] baseTableColumns5={"STATUSID"};
        String[] referencedTableColumns5={"STATUSID"};
        Join join_wos5_cat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5,referencedTableColumns5,1);
        woSqImpl.addJoin(join_wos5_cat5);

  // Exclude the Threaded requests
        String baseTableColumns10[]={"WORKORDERID"};
        String referencedTableColumns10[]={"WORKORDERID"};
        Join join10 = new Join("WorkOrder","WorkOrder_Threaded",baseTableColumns10, referencedTableColumns10,2);
        woSqImpl.addJoin(join10);

        // Only work orders whose WorkOrder_Threaded row points to themselves are counted, so the
        // other requests in a thread are left out.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded","THD_WOID"),Column.getColumn("WorkOrder_Threaded","WORKORDERID"),0);
        woSqImpl.setCriteria(crit);
        

        Column cc1 =Column.getColumn("WorkOrder", "WORKORDERID");
        cc1 = cc1.count();
        // The name is reset after count() so the result column keeps the WORKORDERID name.
        cc1.setColumnName("WORKORDERID");
        woSqImpl.addSelectColumn(cc1);

        return woSqImpl;
    }

}
