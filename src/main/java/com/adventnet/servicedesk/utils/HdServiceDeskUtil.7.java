package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

// Builds and looks up technician, requester, department and OLA status data for the service desk.
public class HdServiceDeskUtil extends ServiceDeskUtil{
	private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());
	
    /**
     * Builds Select2 entries keyed by user id for active technicians. Returns null only if the
     * query returns no DataObject.
     */
    public LinkedHashMap<Long, HashMap> getAllTechBasicDetailsForSelect2() throws Exception{
            SDResourceBundle bnd = new SDResourceBundle(getUserId());
            LinkedHashMap<Long, HashMap> allTechDetailsForSelect2 = null;
            String[] bs1 = {"USER_ID"};
            SelectQuery sq = (SelectQuery) new SelectQueryImpl(Table.getTable("AaaUser"));
            sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" },
					new String[]{"USERID"}, 2));
            sq.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },
					new String[]{"USERID"}, 2));
			sq.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },
					new String[]{"ID"}, 2));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo",
                    new String[] { "USER_ID" },
                    new String[] { "USER_ID" }, 1));
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo",
                    new String[] { "CONTACTINFO_ID" },
                    new String[] { "CONTACTINFO_ID" }, 1));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            String[] bs3 = {"USERID"};
            sq.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
            String[] bs4 = {"USERID"};
	        String[] bs5 = {"DEPTID"};
	        String[] rf5 = {"DEPTID"};
	        sq.addJoin(new Join("AaaUser", "UserDepartment", bs1, bs4, 1));
	        sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", bs5, rf5, 1));
	        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
	        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
            Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
         // Under restricted access, only the technicians associated with the user are listed
	      	boolean isRestrictedAccess = isRestrictedAccess("SDP_REQUEST");
	    	if(isRestrictedAccess) {
	    		// Adds a match on the associated technician ids to the active-status filter.
	    		ArrayList techList = getAllAssociatedTechnicians((Long) null , "RequesterList");
				Criteria cri2 = null;
				if(techList != null) {
					cri2 = new Criteria(Column.getColumn("SDUser","USERID"),techList.toArray(),8);
				}
	    		cri = cri.and(cri2);
	    	}
            sq.setCriteria(cri);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            DataObject allTechnicianDOSelect2 = DataAccessUtil.getInstance().get(sq);
            if(allTechnicianDOSelect2!=null){
	            // A LinkedHashMap keeps insertion order: placeholder entries first, then
	            // technicians in first-name order from the sort below.
	            allTechDetailsForSelect2=new LinkedHashMap<Long, HashMap>();	        
	            HashMap techDetails1 = new HashMap();
	            // -2 is the "none" choice, the same value getIdForSelectedSelect2Value emits for a
	            // "none" item.
	            techDetails1.put("id",Long.valueOf(-2l));
	            techDetails1.put("name",bnd.getString("common.none"));
	            techDetails1.put("email", "N/A");
	            techDetails1.put("employeeId", "N/A");
	            techDetails1.put("deptName","N/A");
	            allTechDetailsForSelect2.put(Long.valueOf(-2l), techDetails1);
	            // Placeholder entry for the logged-in technician
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                techDetails1 = new HashMap();
                // -3 stands for the logged-in technician. The "${LOGGEDINTECH}" name is a token,
                // not a display name.
                techDetails1.put("id",Long.valueOf(-3l));
                techDetails1.put("name","${LOGGEDINTECH}");
                techDetails1.put("email", "N/A");
                techDetails1.put("employeeId", "N/A");
                techDetails1.put("deptName","N/A");
                allTechDetailsForSelect2.put(Long.valueOf(-3l), techDetails1);
            }
            Iterator it = allTechnicianDOSelect2.getRows("AaaUser");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long id = (Long) row.get("USER_ID");
                String name =(String) row.get("FIRST_NAME");
                String email=null;
                Row contactInfoRow=null;
                // Related rows are looked up in the already fetched DataObject, not by another
                // query. A missing contact row leaves email null.
                Row userContactInfoRow = allTechnicianDOSelect2.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), row.get("USER_ID"), 0));
                if(userContactInfoRow!=null){
                	Long userContactInfoId = (Long)userContactInfoRow.get("CONTACTINFO_ID");
                	if(userContactInfoId!=null){
                		contactInfoRow=allTechnicianDOSelect2.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"),userContactInfoId , 0));
                	}
                }             
                if(contactInfoRow!=null){
                	email =(String)contactInfoRow.get("EMAILID");
                }     
                String empId=null;
                    Row sdUserRow = allTechnicianDOSelect2.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), row.get("USER_ID"), 0));
        			 empId = (String)sdUserRow.get("EMPLOYEEID");
                    String deptName=null;
                    Row userDeptRow = allTechnicianDOSelect2.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), row.get("USER_ID"), 0));
                    // Users without a department keep a null deptName.
                    if(userDeptRow != null) {
                    	Row deptDefRow = allTechnicianDOSelect2.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptRow.get("DEPTID"), 0));
                    	deptName = (String) deptDefRow.get("DEPTNAME");
                    }
                HashMap techDetails = new HashMap();
                techDetails.put("id",id);
                techDetails.put("name",name);
                techDetails.put("email", email);
                techDetails.put("employeeId", empId);
                techDetails.put("deptName",deptName);
                allTechDetailsForSelect2.put(id, techDetails);
            }
        }
        	return allTechDetailsForSelect2;
    }
    /**
     * Maps a Select2 value string back to comma-separated user ids. Returns null when dbValue or
     * userType is null or empty.
     */
    public String getIdForSelectedSelect2Value(String dbValue,String userType){
    	try {
    		SDResourceBundle bnd = new SDResourceBundle(getUserId());
            // Only the localized technician column label selects the technician lookup. Any other
            // label means requester. If the bundle throws, userType keeps the caller's value.
            if(bnd.getString("sdp.reportcols.mod1.techname").equals(userType)){
            	userType = "technician";
            }else{
            	userType = "requester";
            }
		} catch (Exception e) {
			e.printStackTrace();
		}   	
    	String selectedValue=null;
   	if(dbValue!=null && !"".equals(dbValue) && userType!=null && !"".equals(userType)){
   		String noneValue = ""; //No I18N
   		String[] dbValueArray=dbValue.split(",");
   		String[] trimmedDbValueArray = new String[dbValueArray.length];
   		for(int k=0;k<dbValueArray.length;k++){
   			// Each item must carry one wrapping character on each side, which is stripped here.
   			// For example "[Ann]" becomes "Ann". An item shorter than two characters throws
   			// outside the try below.
   			String nameValue=dbValueArray[k].substring(1, dbValueArray[k].length()-1);
				// A "none" item leaves a null slot in the name array and only sets the "-2"
				// prefix. If every item is "none", the lookup gets nothing to match and the result
				// is "-2," followed by an empty id list.
				if("none".equals(nameValue)){
					noneValue = "-2"; //No I18N
				}else{
					trimmedDbValueArray[k]=nameValue;
				}
   		}
   		try{
   			if(trimmedDbValueArray.length >0){
   			selectedValue = getIdForNameArray(trimmedDbValueArray, userType);
   		}
   			if(noneValue != ""){
   				selectedValue = noneValue+","+selectedValue; //No I18N
   			}
   		}catch(Exception ex){
	    		ex.printStackTrace();
	    		logger.log(Level.INFO,"Exception occured while fetching ids for selected values"); //No I18N
   		}
   	}
   	return selectedValue;
    }
    
	/**
	 * Returns the ids of active users whose first name is in userArray, joined by commas with no
	 * trailing comma. An unknown userType returns "". Query errors are swallowed, so the caller
	 * gets "" or ids gathered so far.
	 */
	public String getIdForNameArray(String [] userArray, String userType) throws Exception {
		String idString = "";		
		if("technician".equalsIgnoreCase(userType)){
			try{
				SelectQuery sql = new SelectQueryImpl(new Table("SDUser"));
				Column col = Column.getColumn("SDUser", "STATUS");
				Criteria cri = new Criteria(col, "ACTIVE", 0);
				
				sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },
					new String[]{"USERID"}, 2));
				sql.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },
					new String[]{"ID"}, 2));
				sql.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" },
						 new String[]{"USER_ID"}, 2));
				boolean isRestrictedAccess = isRestrictedAccess("SDP_REQUEST");
				if(isRestrictedAccess) {
					ArrayList techList = getAllAssociatedTechnicians((Long) null , "RequesterList");
					Criteria cri2 = null;
					if(techList != null) {
						cri2 = new Criteria(Column.getColumn("SDUser","USERID"),techList.toArray(),8);
					}
					cri = cri.and(cri2);
				}
				cri = cri.and(new Criteria(new Column("AaaUser", "FIRST_NAME"), userArray, 8));
				sql.setCriteria(cri);
				sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
				Column sdupri = new Column("SDUser", "USERID").minimum(); // No I18N //No I18N
				// The alias is reset to the plain column name so the aggregated value is read from
				// the row as "USERID", like an ungrouped select.
				sdupri.setColumnName("USERID"); // No I18N
				sdupri.setColumnAlias("USERID");// No I18N
				sdupri.setTableAlias("SDUser"); // No I18N
				sql.addSelectColumn(sdupri);
				Column hdcpri = new Column("PortalTechnicians", "ID").minimum(); // No I18N //No I18N
				hdcpri.setColumnName("ID"); // No I18N
				hdcpri.setColumnAlias("ID");// No I18N
				hdcpri.setTableAlias("PortalTechnicians"); // No I18N
				sql.addSelectColumn(hdcpri);
				hdcpri = new Column("PortalUsers", "ID").minimum(); // No I18N //No I18N
				hdcpri.setColumnName("ID"); // No I18N
				hdcpri.setColumnAlias("ID");// No I18N
				hdcpri.setTableAlias("PortalUsers"); // No I18N
				sql.addSelectColumn(hdcpri);
				Column aupri = new Column("AaaUser", "USER_ID").minimum(); // No I18N //No I18N
				aupri.setColumnName("USER_ID"); // No I18N
				aupri.setColumnAlias("USER_ID");// No I18N
				aupri.setTableAlias("AaaUser"); // No I18N
				sql.addSelectColumn(aupri);
				List list = new ArrayList(1);
				list.add(new Column("AaaUser", "FIRST_NAME"));//No I18N
				// Grouping by first name, with MIN on each id column, returns one row per name.
				// Two users with the same first name collapse to the smallest ids.
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc);
				DataObject dbDo = DataAccessUtil.getInstance().get(sql);
				if(!dbDo.isEmpty() && dbDo.containsTable("AaaUser")) {
					Iterator it = dbDo.getRows("AaaUser");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						if (r != null) {
							if (it.hasNext()) {
								idString = idString+r.get("USER_ID").toString()+ ",";
							} else {
								idString = idString+r.get("USER_ID").toString();
							}
						}
            }
        }
    	}catch(Exception ex) {
               	ex.printStackTrace();
			}
		}else if("requester".equalsIgnoreCase(userType)){
			try{
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("SDUser"));
				Column col = Column.getColumn("SDUser", "STATUS");
				Criteria cri = new Criteria(col, "ACTIVE", 0);
				String[] bs2 = {"USERID"};
				String[] rf2 = {"USER_ID"};
				Join join2 = new Join("SDUser","AaaUser", bs2, rf2,2);
				sql.addJoin(join2);
				cri = cri.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),userArray, 8));	
				
				// With the "RequesterOnly" search setting, technicians are left out
				Criteria criteria  = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
                criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
                String userSearchFltr = (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
                
                if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly")){
                	 sql.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },
				 	new String[]{"USERID"}, 1));

    				sql.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[] { "ID" },
    					new String[]{"ID"}, 1));

                	
                	Column hdcpri = new Column("PortalTechnicians", "ID").minimum(); // No I18N //No I18N

    				hdcpri.setColumnName("ID"); // No I18N
    				hdcpri.setColumnAlias("ID");// No I18N
    				hdcpri.setTableAlias("PortalTechnicians"); // No I18N
    				sql.addSelectColumn(hdcpri);
    				hdcpri = new Column("PortalUsers", "ID").minimum(); // No I18N //No I18N

    				hdcpri.setColumnName("ID"); // No I18N
    				hdcpri.setColumnAlias("ID");// No I18N
    				hdcpri.setTableAlias("PortalUsers"); // No I18N
    				sql.addSelectColumn(hdcpri);

                	// A null PortalTechnicians id means the user has no technician record. Under
                	// the "RequesterOnly" setting this keeps requesters only.
                	Criteria crif = new Criteria(Column.getColumn("PortalTechnicians","ID"),null,0);
                	cri=crif.and(cri);
                	
                }
                sql.setCriteria(cri);                
                 if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                	String[] bs3 = {"USER_ID"};
                    String[] rf3 = {"USERID"};
                    Join join3 = new Join("AaaUser","UserDepartment", bs3, rf3,1);
                    sql.addJoin(join3);
                    String[] bs4 = {"DEPTID"};
                    String[] rf4 = {"DEPTID"};
                    Join join4 = new Join("UserDepartment","DepartmentDefinition", bs4, rf4,1);
                    sql.addJoin(join4);
                    Column  udpri = new Column("UserDepartment", "USERID").minimum(); // No I18N //No I18N
    				udpri.setColumnName("USERID"); // No I18N
    				udpri.setColumnAlias("USERID");// No I18N
    				udpri.setTableAlias("UserDepartment"); // No I18N
    				sql.addSelectColumn(udpri);
    				 Column  ddpri = new Column("DepartmentDefinition", "DEPTID").minimum(); // No I18N //No I18N
    				ddpri.setColumnName("DEPTID"); // No I18N
    				ddpri.setColumnAlias("DEPTID");// No I18N
    				ddpri.setTableAlias("DepartmentDefinition"); // No I18N
    				sql.addSelectColumn(ddpri);
                    // Unlike the technician branch, this passes the current user id and treats an
                    // empty list as no extra filter. The site criteria is still applied.
                    ArrayList  techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(userId , "RequesterList");
                    Criteria viewCrit = null;
                    if(techList.size()!=0) {
                    	viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
                    }
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, viewCrit, userId, "DepartmentDefinition", false);
        		}                
				Column sdupri = new Column("SDUser", "USERID").minimum(); // No I18N //No I18N
				sdupri.setColumnName("USERID"); // No I18N
				sdupri.setColumnAlias("USERID");// No I18N
				sdupri.setTableAlias("SDUser"); // No I18N
				sql.addSelectColumn(sdupri);
				Column aupri = new Column("AaaUser", "USER_ID").minimum(); // No I18N //No I18N

				aupri.setColumnName("USER_ID"); // No I18N
				aupri.setColumnAlias("USER_ID");// No I18N
				aupri.setTableAlias("AaaUser"); // No I18N
				sql.addSelectColumn(aupri);
				List list = new ArrayList(1);
				list.add(new Column("AaaUser", "FIRST_NAME"));//No I18N
				GroupByClause gbc = new GroupByClause(list);
				sql.setGroupByClause(gbc); // No I18N
				DataObject dbo = DataAccessUtil.getInstance().get(sql);
				if(!dbo.isEmpty() && dbo.containsTable("AaaUser")) {
					Iterator it = dbo.getRows("AaaUser");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						if (r != null) {
							if (it.hasNext()) {
								idString = idString+r.get("USER_ID").toString()+ ",";
							} else {
								idString = idString+r.get("USER_ID").toString();
							}
						}
            }
        }
			}catch(Exception ex){
					ex.printStackTrace();
				}
		}
	   return idString;
    }
    /*API to find all the users who are the reporting-to user of at least one active user
     *caching the query result
     */
    public Set<Long> getReportingToUsers() throws Exception{
    	// The cached set is registered against the SDUser table. The same instance is returned to
    	// every caller, so callers must not modify it.
    	Set<Long> reportingToUsers = (HashSet) SDCacheUtil.getFromCache("REPORTING_TO_USERS");
    	if(reportingToUsers == null){
    		reportingToUsers = new HashSet();
    		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
    		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
    		sq.addSelectColumn(Column.getColumn("SDUser", "REPORTINGTO"));
        	// Excludes users with no reporting-to value, so the set holds only ids that some
        	// active user reports to.
        	Criteria cri = new Criteria(Column.getColumn("SDUser", "REPORTINGTO"), null, 1);
        	cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
            sq.setCriteria(cri);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            Iterator iter = dob.getRows("SDUser");
            while(iter.hasNext()){
               Row row = (Row) iter.next();
               Long userId = (Long) row.get("REPORTINGTO");
               reportingToUsers.add(userId);
            }
           ArrayList tablesList = new ArrayList();
           tablesList.add("SDUser");
    		SDCacheUtil.addToCache("REPORTING_TO_USERS", reportingToUsers,tablesList);
    	}
    	return reportingToUsers;
	}
    /*
	 * This API will fetch all active departments
	 * present in the helpdesk. 
	 */
    public ArrayList<JSONObject> getAllActiveDepartments() throws Exception {
 		ArrayList<JSONObject> allDepartments = new ArrayList();
 		DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
 		JSONObject jObj = null;
 		if(deptDO!=null && !deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition")) {
 			Map siteMap = ServiceDeskUtil.getInstance().getAllSite(false);
 			Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE,0);
 			Iterator deptIter = deptDO.getRows("DepartmentDefinition",crit);
 			while (deptIter.hasNext()) {
 				Row deptRow = (Row)deptIter.next();
				Long deptId = (Long)deptRow.get("DEPTID");
				String deptName = (String)deptRow.get("DEPTNAME");
				Long siteId = (Long)deptRow.get("SITEID");
				if(siteId!=null) {
					// The site name is appended after a comma, e.g. "Sales" at site "Main" gives
					// "Sales,Main". A site id missing from the map appends "null".
					deptName += ","+siteMap.get(siteId);
				}
				jObj = new JSONObject();
				jObj.put("id", deptId);
				jObj.put("name", deptName);
				allDepartments.add(jObj);
 			}
 		}
 		return allDepartments;
 	}
    
    /**
	 * This API is used to get the olaStatus id for the given ola status name
	 * @return : Long
	 * @exception  : Exception
	 */
	public Long getOLAStatusId(String name) throws Exception {
		DataObject olaStatusDO = getOLAStatusDO();
		Criteria nameCriteria = new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_NAME"), name, 0,false);
		if(olaStatusDO.containsTable("OLAStatusDefinition")){
			Row olaStatusRow = olaStatusDO.getRow("OLAStatusDefinition",nameCriteria);
			if(olaStatusRow != null){
				return (Long)olaStatusRow.get("STATUS_ID");
			}
		}
		return null;
	}
	
	/**
	 * This API is used to get the ola status dataobject.
	 * @return : DataObject
	 * @exception  : Exception
	 */
	public DataObject getOLAStatusDO() throws Exception{
		// The whole OLAStatusDefinition table is cached as one DataObject and registered against
		// that table. Lookups by name then filter it in memory.
		DataObject olaStatusDO = (DataObject)CacheUtil.getFromCache("OLA_STATUS_DO");
		if(olaStatusDO == null){
			SelectQuery olaStatusQry = new SelectQueryImpl(Table.getTable("OLAStatusDefinition"));
			olaStatusQry.addSelectColumn(Column.getColumn("OLAStatusDefinition", "*"));
			olaStatusDO = DataAccessUtil.getInstance().get(olaStatusQry);
			ArrayList tableNames = new ArrayList();
    		tableNames.add("OLAStatusDefinition");
			CacheUtil.addToCache("OLA_STATUS_DO",olaStatusDO,tableNames);
		}
		return olaStatusDO;
	}
}
