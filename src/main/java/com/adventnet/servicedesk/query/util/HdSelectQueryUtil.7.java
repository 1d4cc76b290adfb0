package com.adventnet.servicedesk.query.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdSelectQueryUtil extends SelectQueryUtil{
	
	private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());
	
	/**
	 * Returns "" when the user has no row or no email; with several contact rows only the first
	 * value is read.
	 */
	public String getUserEmailId(Long userid)
	   throws Exception 
	   {
		 String email = "";
		 SelectQuery sq=new SelectQueryImpl( Table.getTable("AaaUser"));
		 Join j1=new Join("AaaUser","AaaUserContactInfo",new String[] { "USER_ID" }, 
			        new String[] { "USER_ID" }, 1);
		 sq.addJoin(j1);
		 Join j2=new Join("AaaUserContactInfo","AaaContactInfo",new String[] { "CONTACTINFO_ID" }, 
			        new String[] { "CONTACTINFO_ID" }, 1);
		 sq.addJoin(j2);
		 sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		Criteria c1 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userid, 0);
	         sq.setCriteria(c1);
		 DataObject dob=DataAccessUtil.getInstance().get(sq);
		 if(dob!=null){
	           if(dob.getFirstValue("AaaContactInfo", "EMAILID")!=null){
	        	email=dob.getFirstValue("AaaContactInfo", "EMAILID").toString();
	          }
		 }
		return email;
	   }


	public Criteria getSiteCritForReport(String siteId, String tableName, boolean isAdmin) throws Exception {
        Map sites = new Hashtable();
        Criteria siteCriteria = null;
        // The literal text "null" counts as no site. Non-admins outside the all-access technician
        // map are limited to their own sites ("-2"); everyone else gets "0".
        if (siteId==null || "null".equals(siteId)) {
            if(!isAdmin && !ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())){
                siteId = "-2";
            }else{
                siteId = "0";
            }
        }
         // Only "0" is trimmed; "-1", "-2" and explicit ids must match exactly. "0" returns null,
         // so no site condition is added.
         if(siteId.trim().equals("0")) {
           return siteCriteria;
         		}
             else if(siteId.equals("-1")) {
               siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, 0);
             }
             else if(siteId.equals("-2")) {
            sites =  ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
               if(sites!= null && !sites.isEmpty()) {
                    Object[] siteArr = sites.keySet().toArray();
					siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteArr,
							8);
					// Users with this role also see rows whose SITEID is null.
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
						siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(tableName, "SITEID"), null,
								0));
					}
				}	
				else {
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
						siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), null, 0);
					}
				}
			} else {
				siteCriteria = new Criteria(Column.getColumn(tableName, "SITEID"), siteId, 0);

			}
			return siteCriteria;
		}
	
/**
 * Only the first attribute present, in the order priority, level, category, mode, service, is
 * used. Values other than "NA" and "others" leave theCrit as passed. The "wos" and "wo" aliases
 * must exist in the caller's query.
 */
public Criteria getCriteriaForDashboard(HttpServletRequest request,Criteria open_c,Criteria theCrit) throws Exception{
		
		if(request.getAttribute("priority")!=null)
		{
			String priValue = (String)request.getAttribute("priority");
			if("NA".equals(priValue)){
				// "NA" replaces theCrit with open_c plus a null check on the column, dropping any
				// incoming criteria.
				Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "PRIORITYID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			}
			else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wos","PRIORITYID",open_c,theCrit);
			}
		}
		else if(request.getAttribute("level")!=null)
		{
			String priValue = (String)request.getAttribute("level");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "LEVELID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			}
			else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wos","LEVELID",open_c,theCrit);
			}
		}
		else if(request.getAttribute("category")!=null)
		{
			String priValue = (String)request.getAttribute("category");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wos", "CATEGORYID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			}
			else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wos","CATEGORYID",open_c,theCrit);
			}
		}
		else if(request.getAttribute("mode")!=null)
		{
			String priValue = (String)request.getAttribute("mode");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wo", "MODEID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			} 							
				else if("others".equals(priValue)){
				theCrit = getOthersCriteria(request,"wo","MODEID",open_c,theCrit);
			}
		}

		else if(request.getAttribute("service")!=null){
			String priValue = (String)request.getAttribute("service");
			if("NA".equals(priValue)){
				Criteria notAssignedCri = new Criteria(Column.getColumn("wo", "SERVICEID"), null, 0);
				theCrit = open_c.and(notAssignedCri);
			} else if("others".equals(priValue)){
    			theCrit = getOthersCriteria(request,"wo","SERVICEID",open_c,theCrit);
			}
		}else{
			// With none of the five attributes, the site-based dashboard criteria apply.
			theCrit = getSiteDashBoradSC(request,open_c,theCrit);
		}
	
		return theCrit;
	}
	
/**
 * Parses addedIds only when the request carries it; otherwise theCrit comes back unchanged. The
 * list must start with a comma: ",3,5,-" yields ids 3 and 5, while "3,5" yields only 5, because
 * the text before the first comma is never read.
 */
public Criteria getOthersCriteria(HttpServletRequest request,String tableAlias,String columnAlias,Criteria open_c,Criteria theCrit) throws Exception{
     
     String addedIds = (String)request.getAttribute("addedIds");
     Criteria addedIdsCri = null;
     if(addedIds!=null){
    	// Any "-" after position 0, including one inside an entry, adds the null-based criterion
    	// on the column, ANDed with the list criterion below.
    	if(addedIds.indexOf("-") > 0){
       		addedIdsCri = new Criteria(Column.getColumn(tableAlias,columnAlias), null, 1);
 		}
 
       ArrayList addedIdsArr = new ArrayList();
       int i=0;
     
       // addedIds is a comma separated list of ids; "-" stands for the not assigned entry
       while(addedIds.length()>0)
       {
          // Each pass takes the entry after the leading comma and keeps the rest from the next
          // comma on, so ",3,5,-" goes ",5,-", then ",-", then "". A trailing comma adds an empty
          // string as an id.
          int strtIndex = addedIds.indexOf(",");
          int endIndex = addedIds.indexOf(",",strtIndex+1);
          String tempStr = null;
          if(endIndex > 0){
         	tempStr = addedIds.substring(strtIndex+1,endIndex);
        	addedIds = addedIds.substring(endIndex);
          }else{
        	tempStr = addedIds.substring(strtIndex+1);
        	addedIds  = "";
          }
          if(!"-".equals(tempStr)){
          addedIdsArr.add(tempStr); 
         }
          i++;
       }
	     if(addedIdsCri!=null){
	             addedIdsCri = addedIdsCri.and(new Criteria(Column.getColumn(tableAlias,columnAlias), addedIdsArr.toArray(), 9));
	     }else{
	           // An empty addedIds skips the loop and builds this criterion over an empty array.
	           addedIdsCri = new Criteria(Column.getColumn(tableAlias,columnAlias), addedIdsArr.toArray(), 9);
	     }
	   // The caller's theCrit is discarded; the result is open_c ANDed with the id criteria.
	   theCrit = open_c.and(addedIdsCri);
     }
   return theCrit;
}

public String getAccountName(Long accountId) throws Exception{
	String accountName = null;
	Criteria cri = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountId, 0);
	accountName = (String)DBUtilities.getInstance().getResultObject("SDOrganization", cri, "NAME");

	return accountName;
}

/**
 * isService is unboxed, so null throws a NullPointerException.
 */
public SelectQuery getRequestsForAsset(Criteria crt, Boolean isService) {
    SelectQueryImpl woSqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));

    String[] baseTableColumns1 = new String[1];
    baseTableColumns1[0] = "WORKORDERID";
    String[] referencedTableColumns1 = new String[1];
    referencedTableColumns1[0] = "WORKORDERID";
    Join join_wo1_wos1 = new Join("WorkOrder","WorkOrderStates", baseTableColumns1, referencedTableColumns1, 2);
    woSqImpl.addJoin(join_wo1_wos1);

    String[] baseTableColumns2 = new String[1];
    baseTableColumns2[0] = "STATUSID";
    String[] referencedTableColumns2 = new String[1];
    referencedTableColumns2[0]= "STATUSID";
    Join join_wo2_stat2 = new Join("WorkOrderStates","StatusDefinition", baseTableColumns2, referencedTableColumns2, 1);
    woSqImpl.addJoin(join_wo2_stat2);

    String[] baseTableColumns3 = new String[1];
    baseTableColumns3[0] = "REQUESTERID";
    String[] referencedTableColumns3 = new String[1];
    referencedTableColumns3[0] = "USER_ID";
    Join join_wo3_aaauser3 = new Join("WorkOrder","AaaUser", baseTableColumns3, referencedTableColumns3, 1);
    woSqImpl.addJoin(join_wo3_aaauser3);

    String[] baseTableColumns4 = new String[1];
    baseTableColumns4[0] = "REQUESTERID";
    String[] referencedTableColumns4 = new String[1];
    referencedTableColumns4[0] = "USERID";
    Join join_wo4_sduser4 = new Join("WorkOrder","SDUser", baseTableColumns4, referencedTableColumns4, 1);
    woSqImpl.addJoin(join_wo4_sduser4);

    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE","Title"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME","CreatedDate"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID", "WOID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_CANCEL_REQUESTED"));
    woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID", "SID"));
    woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME", "Status"));
    woSqImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
    woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    woSqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Requester"));
    woSqImpl.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
    // Asset rows are joined and selected only for non-service requests.
    if (!isService) {
      String[] baseTableColumns5 = new String[1];
		baseTableColumns5[0] = "WORKORDERID";
		String[] referencedTableColumns5 = new String[1];
		referencedTableColumns5[0] = "WORKORDERID";
		Join join_wo4_res4 = new Join("WorkOrder","WorkOrderToAsset", baseTableColumns5,
              referencedTableColumns5, 1);
		woSqImpl.addJoin(join_wo4_res4);
     woSqImpl.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
    } 
  woSqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
  woSqImpl.addSelectColumn(Column.getColumn("SDUser","ISVIPUSER","ISVIPUSER"));
  
  woSqImpl.setCriteria(crt);
    return woSqImpl;
  }


//Criteria matching the queues the given technician belongs to
public Criteria getQueueCriteria(Long loggedInUserId, String queueAlias,String column) throws Exception{
	  SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
	  queueQry.addSelectColumn(Column.getColumn("Queue_Technician","QUEUEID"));
	  Criteria queueCriteria = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),loggedInUserId,0);
	  queueQry.setCriteria(queueCriteria);
	  MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);//No I18N
	  DerivedColumn column1 = new DerivedColumn("QUEUEID",queueQry);
	  queueCriteria = new Criteria(Column.getColumn(queueAlias,column),column1,8);
	  
	  return queueCriteria;
}

public Criteria getQueueCriteriaFromName(String queueName, String queueAlias) throws Exception{
	  SelectQueryImpl queueQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
	  queueQry.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
	  Criteria queueCriteria = new Criteria(Column.getColumn("QueueDefinition","QUEUENAME"),queueName,0);
	  queueQry.setCriteria(queueCriteria);
	  MDHSettings.getInstance().updateHelpdeskCriteria(queueQry);//No I18N
	  DerivedColumn column = new DerivedColumn("QUEUEID",queueQry);
	  queueCriteria = new Criteria(Column.getColumn(queueAlias,"QUEUEID"),column,8);
	  
	  return queueCriteria;
}

public DataObject getCustomFilterDO() throws Exception{
	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","FILTERID"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","FILTER_NAME"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","IS_PUBLIC"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","OWNERID"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_Details","IS_ADVANCEDSEARCH"));
	
	sql.addSelectColumn(Column.getColumn("CustomFilter_SQL","FILTERID"));
	sql.addSelectColumn(Column.getColumn("CustomFilter_SQL","QUERYID"));
	
	
	Join join = new Join("CustomFilter_Details","CustomFilter_SQL",new String[]{"FILTERID"},new String[]{"FILTERID"},2);
	sql.addJoin(join);
	
	// Filters are sorted by name, and only rows with MODULE_ID 1 are read.
	SortColumn sc = new SortColumn(Column.getColumn("CustomFilter_Details","FILTER_NAME"),true);
	sql.addSortColumn(sc);
	Criteria  c = new Criteria(Column.getColumn("CustomFilter_Details", "MODULE_ID"),new Long(1),0);
	sql.setCriteria(c);
	DataObject dObj = DataAccessUtil.getInstance().get(sql);
	
	ArrayList tableNames = new ArrayList();
	tableNames.add("CustomFilter_Details");
	tableNames.add("CustomFilter_SQL");
	
	// The result is cached under "CUSTOM_FILTERS_DO" with the two tables it reads.
	SDCacheUtil.addToCache("CUSTOM_FILTERS_DO",dObj,tableNames);
	
	return dObj;
}

/**
 * The day is taken in the JVM default time zone; Locale.US does not change it.
 */
public Long getEndTimeToday() throws Exception{//No I18N
	/*
     * Get today's end time.
     * It is assumed that a day is 24 hours from 12am - 11.59.59 pm.
     */
    Calendar cal = new GregorianCalendar(Locale.US);//No I18N
    // Set time to 11.59.59 pm
    int day = cal.get(Calendar.DATE);
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);
    // set() leaves MILLISECOND as read from the current clock, so the result is 23:59:59 plus the
    // current millisecond, not 23:59:59.000.
    cal.set(year, month, day, 23, 59, 59);

    Date date = cal.getTime();
    long timeMillis = date.getTime();
    return new Long(timeMillis);
}

	
public Long getStartTimeToday() throws Exception{//No I18N
		/*
		 * Get today's start time.
		 * It is assumed that a day is 24 hours from 12am - 11.59.59 pm.
		 */
		Calendar cal = new GregorianCalendar(Locale.US);//No I18N
		//set Time to 0.0.0 am
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		// As in getEndTimeToday, milliseconds are not cleared, so the value can lie up to 999 ms
		// after midnight.
		cal.set(year, month, day, 0, 0, 0);

		Date date = cal.getTime();
		long timeMillis = date.getTime();
		return new Long(timeMillis);
	}

    /**
     * Returns theCrit unchanged; subclasses may override it to add account-view conditions.
     */
    protected Criteria handleCriteriaForAccountView(Criteria theCrit, String viewName, HashMap values) throws Exception{
		return theCrit;//No I18N
	}


  /**
   * Builds a subquery selecting colSel from tableName where colSearch matches searchValue. Any
   * compare other than -1 is passed through unchanged.
   */
  public static DerivedColumn getDerivedColumn(String tableName, String colSel, String colSearch, Object searchValue, int compare){
    SelectQuery selQ = new SelectQueryImpl(Table.getTable(tableName));
    selQ.addSelectColumn(Column.getColumn(tableName, colSel));
    Column searchColumn = Column.getColumn(tableName, colSearch);
    // compare == -1: pick the comparator from the column type (wildcard match for strings)
    if(compare == -1){
      compare = 0;
      int type  = searchColumn.getType();
      logger.log(Level.FINE,"type==="+type);//No I18N
      if(type==12){
        compare = 2;
        // A null searchValue becomes "*null*" through string concatenation.
        String tempVal = "*" +searchValue + "*";//No I18N
       // Backslashes are doubled, so a\b becomes *a\\b*.
       if(tempVal.indexOf('\\')>-1) {
           tempVal = tempVal.replace("\\","\\\\");//No I18N
        } 
        searchValue = tempVal;
      }     
    }
    selQ.setCriteria(new Criteria(searchColumn, searchValue, compare, false));
    DerivedColumn dcol = new DerivedColumn(colSel,selQ);    
    return dcol;    
  }

	
}
