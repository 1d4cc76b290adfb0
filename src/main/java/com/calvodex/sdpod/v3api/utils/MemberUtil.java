/*
 * Supplies query pieces and API metadata for member lists whose rows point at users: a criteria
 * that leaves out users already linked to a parent, optional user columns, a chain of left joins
 * from a member table to user, login, contact and department tables, site lookup metadata for the
 * department field, and deletes of project template members. The optional columns read the
 * user_SDUser alias that addJoinsForMemberTable sets up, so a query using them needs those joins
 * too.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MemberUtil {
	
	private Logger logger = Logger.getLogger(MemberUtil.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static MemberUtil instance;
	/**
	 * Filled on the first isChildFieldForUser call and reused afterwards.
	 */
	private static List<String> userFieldsList;
	
	public static MemberUtil getInstance(){
		if(instance != null){
			return instance;
		}
		else{
			instance = new MemberUtil();
			return instance;
		}
	}
	
	/**
	 * Builds SDUser.USERID NOT IN (select the user column from the member table where the parent
	 * column equals parentId), with both columns taken from the entity's field definitions and the
	 * table from its identifier field. For parentId 5, users that already have a member row for
	 * parent 5 drop out.
	 */
	public Criteria criteriaToExcludeExistingMembers(Entity entity, Long parentId, String parentFieldName, String userFieldName){
		String parentColName = entity.getFieldByName(parentFieldName).getColumnName();
		String userColName = entity.getFieldByName(userFieldName).getColumnName();
		String memberTableName = entity.getIdentifierField().getTableName();
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable(memberTableName));
		subQuery.addSelectColumn(Column.getColumn(memberTableName, userColName));
		subQuery.setCriteria(new Criteria(Column.getColumn(memberTableName, parentColName), parentId, QueryConstants.EQUAL));
		// Wrapping the subquery as a derived column lets it stand as the right-hand value of the
		// NOT_IN criteria.
		DerivedColumn dc = new DerivedColumn(userColName, subQuery);
		return new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.NOT_IN);
	}
	
	public void addSelectColumnsForMembers(SelectQuery query){
		try{
			// Each column is added only when the user API exposes its key, and its alias is that
			// key with a user# prefix.
			Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
			if(allowedKeys.contains("employee_id")){
				query.addSelectColumn(Column.getColumn("user_SDUser", "EMPLOYEEID", "user#" + "employee_id"));
			}
			if(allowedKeys.contains("jobtitle")){
				query.addSelectColumn(Column.getColumn("user_SDUser", "JOBTITLE", "user#" + "jobtitle"));
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred while trying to fetch allowed apikeys for User field", e);
		}
	}
	
	public void addJoinsForMemberTable(SelectQuery query, String memberTableName){
		// The four arrays are read by the same index: join i links
		// baseTables[i].baseTableColumns[i] to referenceTables[i].referenceTableColumns[i], so
		// index 2 gives AaaUser.USER_ID to AaaLogin.USER_ID. Each base table is the member table
		// or a table joined at an earlier index, so the order must be kept.
		String[] baseTables = new String[]{memberTableName,  memberTableName, "AaaUser", "AaaUser", "AaaUserContactInfo", "SDUser", "UserDepartment"};
		String[] referenceTables = new String[]{"SDUser", "AaaUser", "AaaLogin", "AaaUserContactInfo", "AaaContactInfo", "UserDepartment", "DepartmentDefinition"};
		String[] baseTableColumns = new String[]{"USERID", "USERID", "USER_ID", "USER_ID", "CONTACTINFO_ID", "USERID", "DEPTID"};
		String[] referenceTableColumns = new String[]{"USERID", "USER_ID", "USER_ID", "USER_ID", "CONTACTINFO_ID", "USERID", "DEPTID"};
		HashMap<String, String> tableAlias = new HashMap<>();
		tableAlias.put("SDUser", "user_SDUser");
		tableAlias.put("AaaUser", "user_AaaUser");
		tableAlias.put("AaaUserContactInfo", "user_AaaUserContactInfo");
		tableAlias.put("AaaContactInfo", "user_AaaContactInfo");
		tableAlias.put("UserDepartment", "user_UserDepartment");
		tableAlias.put("DepartmentDefinition", "department_DepartmentDefinition");
		for(int i =0; i<baseTables.length;i++){
			// Tables missing from tableAlias, such as the member table and AaaLogin, get a null
			// alias.
			Join j = new Join(Table.getTable(baseTables[i], tableAlias.get(baseTables[i])), Table.getTable(referenceTables[i], tableAlias.get(referenceTables[i])), new String[]{baseTableColumns[i]}, new String[]{referenceTableColumns[i]}, Join.LEFT_JOIN);
			// A join is skipped when its referenced table is already in the query's table list, so
			// repeated calls do not add a table twice.
			if(!query.getTableList().contains(j.getReferencedTable())){
				query.addJoin(j);
			}
		}
	}
	
	/**
	 * Puts site lookup metadata under fields.user.fields.department.fields and replaces any value
	 * already there. Because getJSONObject throws when a key is absent, the user and department
	 * nesting must already exist. A parentURL ending in projects/7 gives an href ending in
	 * projects/7/members/department/site.
	 */
	public void addSiteMetaInfo(JSONObject fields, String parentURL){
		Field siteField = Entity.getByName("department").getFieldByName("site");
		JSONObject siteMetaInfo = new JSONObject();
		siteMetaInfo.put("lookup_entity", "site");
		siteMetaInfo.put("lookup_field", "name");
		siteMetaInfo.put("href", parentURL + "/members/department/site");
		siteMetaInfo.put("type", "lookup");
		siteMetaInfo.put("display_name", siteField.getDisplayValue());
		siteMetaInfo.put("partial_field", siteField.isPartialField());
		JSONObject site = new JSONObject().put("site", siteMetaInfo);
		JSONObject dept = fields.getJSONObject("user").getJSONObject("fields").getJSONObject("department");
		dept.put("fields", site);
	}
	
	/**
	 * Returns true only for the five listed keys; any other name gives false.
	 */
	public boolean isChildFieldForUser(String field){
		if(userFieldsList == null)
			userFieldsList = (Arrays.asList("employee_id", "jobtitle", "phone", "email_id", "department"));
		if(userFieldsList.contains(field))
			return true;
		return false;
	}
	
	public void removeMembersFromProjectTemplate(String[] userId) throws Exception{
		// Deletes every ProjectTemplateMembers row whose USERID is in the array, and a failure
		// surfaces as the thrown exception.
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "USERID"),userId ,QueryConstants.IN);
		ResourcesUtil.getInstance().delete(crit);
	}
	
	public void deleteRolesFromProjectTemplate(Object[] roleIds) throws Exception{
		// Same delete keyed on PROJECTROLEID, removing members that hold any of the given roles.
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplateMembers", "PROJECTROLEID"),roleIds ,QueryConstants.IN);
		ResourcesUtil.getInstance().delete(crit);
	}
}
