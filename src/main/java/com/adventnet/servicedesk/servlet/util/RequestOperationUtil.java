/*
 * Helpers for a request-handling layer: turning stored IDs into display names, finding users by
 * name or email, choosing a request template and the fields it exposes for an operation, filling a
 * LinkedHashMap with a work order's details, building work log forms, and writing result maps out
 * as XML. generateGetDetails drives most of the rest: it calls getTemplateFields to learn which
 * fields the template shows, uses getNameForID and getSiteNameForID to resolve IDs, and leaves the
 * map ready for generateXMLOutputForView or generateXMLOutput. setWorkLogProperty resolves the
 * technician through getUserIDForName, getUserID, getUserDO and getUserSQL, which all pass results
 * back by filling the same HashMap, and ends with setWorkLogUDF. The shared state is the lazily
 * created singleton and the static set of SLA action field names. Several methods have empty
 * bodies, so a subclass handed out by getInstance can supply that behaviour.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Instances come from getInstance, which may return a configured subclass, so callers should not
 * construct this class directly.
 */
public class RequestOperationUtil{

	/**
	 * Holds the single shared instance; it is set once by getInstance and never reset.
	 */
	private static RequestOperationUtil requestOperationUtil = null;

	/**
	 * Protected so that a subclass can be created and registered; getInstance also falls back to
	 * this constructor.
	 */
	protected RequestOperationUtil() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. It first asks
	 * ServiceDeskUtil for a class registered under "REQUESTOPERATION_UTIL" and only builds a plain
	 * RequestOperationUtil when that lookup returns null.
	 */
	public static synchronized RequestOperationUtil getInstance() throws Exception
	{
		if (RequestOperationUtil.requestOperationUtil == null)
		{
			ServiceDeskUtil.getInstance();
			// If the registered object is not a RequestOperationUtil, this cast throws
			// ClassCastException, which reaches the caller.
			RequestOperationUtil.requestOperationUtil = (RequestOperationUtil) ServiceDeskUtil
					.getUtilClassInstance("REQUESTOPERATION_UTIL", null);
			if (RequestOperationUtil.requestOperationUtil == null)
			{
				RequestOperationUtil.requestOperationUtil = new RequestOperationUtil();
			}
		}
		return RequestOperationUtil.requestOperationUtil;
	}
	
	private static Logger logger = Logger.getLogger(RequestOperationUtil.class.getName());

	public static final String STRING_EMPTY = "";
	public static final String STRING_NULL = "NULL";
	public static final String STRING_ZERO = "0";
	public static final String STRING_OPERATIONSTATUS = "OPERATIONSTATUS";
	public static final String STRING_SUCCESS = "Success";
	public static final String STRING_FAILURE = "Failure";
	public static final String STRING_MESSAGE = "MESSAGE";
	public static final String STRING_WORKORDERID = "workOrderID";
	/**
	 * Names of the template fields that count as SLA action fields. The static block fills it once
	 * at class load, and getSLAActionFieldsForTemplate only reads it.
	 */
	private static HashSet slaActionfields=new HashSet();
	static
        {
                slaActionfields.add("GROUPID");
                slaActionfields.add("TECHNICIANID");
                slaActionfields.add("PRIORITYID");
                slaActionfields.add("LEVELID");
        }

	/**
	 * Reads returnColumn from the first row of tableName whose columnName equals the trimmed
	 * value. Example: ("ModeDefinition", "MODEID", "3", "MODENAME") matches MODEID = "3" and
	 * returns that row's MODENAME. Null or "" input returns null without a query. Any exception,
	 * including a ClassCastException when returnColumn is not a String column, is logged and turns
	 * into null.
	 */
	public String getNameForID(String tableName, String columnName, String value,
			String returnColumn)
	{
		String serviceDeskName = null;
		if (value != null && !value.equals(""))
		{
			try
			{
				Criteria criteria = new Criteria(new Column(tableName, columnName), value
						.trim(), QueryConstants.EQUAL);

				serviceDeskName = (String) DBUtilities.getInstance().getResultObject(
						tableName, criteria, returnColumn);

			}
			catch (Exception e)
			{
				logger
						.log(
								Level.SEVERE,
								"Exception for the column {0} while fetching the id for the value : {1} ",
								new Object[] { columnName, value });
				logger.log(Level.SEVERE, "Exception trace : ", e);
			}
		}
		return serviceDeskName;
	}

	/**
	 * Converts the value with String.valueOf, so a Long 42 is looked up as "42". For a non-String
	 * value, equals("") is false, so only null is turned away here.
	 */
	public String getNameForID(String tableName, String columnName, Object value,
			String returnColumn)
	{
		if (value != null && !value.equals(""))
		{
			return getNameForID(tableName, columnName, String.valueOf(value), returnColumn);
		}
		return null;
	}
	
	/**
	 * Returns the NAME of the organization with this ORG_ID, but only when a matching
	 * SiteDefinition row exists, because of the inner join on ORG_ID = SITEID. A null id returns
	 * null without querying. Exceptions are logged and also give null.
	 */
	public String getSiteNameForID(Object id){
		String serviceDeskName = null;
		try{
			if(id!=null){
				
				SelectQuery sq=new SelectQueryImpl(new Table("SDOrganization"));
				sq.addSelectColumn(new Column("SDOrganization","ORG_ID"));
				sq.addSelectColumn(new Column("SDOrganization","NAME"));
				Join j1 = new Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] {"SITEID"}, Join.INNER_JOIN);
				sq.addJoin(j1);
				Criteria c1 = new Criteria(new Column("SDOrganization", "ORG_ID"), String.valueOf(id).trim(), QueryConstants.EQUAL);
				sq.setCriteria(c1);
				DataObject dObj = ResourcesUtil.getInstance().get(sq);
				serviceDeskName = (String) dObj.getFirstValue("SDOrganization", "NAME");
			}

		}
		catch (Exception e)
		{
			logger.log(
					Level.SEVERE,
					"Exception while fetching site id for site id : " + id, e);
		}
		return serviceDeskName;
	}
	
	

	/**
	 * Writes the map as <operation>, holding <operationstatus> and <message> taken from the two
	 * fixed keys, then a <Details> block with one <propname key='...'> element for every other
	 * key. Keys are lowercased, and both keys and values go through encodeXML. Entries follow the
	 * map's insertion order. A null map yields a fixed error message instead. The writer is closed
	 * at the end, so nothing more can be written to this response. Exceptions are logged and
	 * rethrown.
	 */
	public void generateXMLOutputForView(HttpServletRequest request,
			HttpServletResponse response, LinkedHashMap hashOutput) throws Exception
	{
		try
		{

			response.setHeader("Content-Type", "text/xml;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");

			PrintWriter pout = response.getWriter();

			pout.print("<operation>");
			if (hashOutput != null)
			{
				pout
						.print("<operationstatus>"
								+ XSSEncoder.getInstance().encodeXML(
										hashOutput.get(STRING_OPERATIONSTATUS) == null ? null
												: hashOutput.get(STRING_OPERATIONSTATUS)
														.toString()) + "</operationstatus>");
				pout
						.print("<message>"
								+ XSSEncoder.getInstance().encodeXML(
										hashOutput.get(STRING_MESSAGE) == null ? null
												: hashOutput.get(STRING_MESSAGE).toString())
								+ "</message>");
				pout.print("<Details>");
				Iterator i = hashOutput.keySet().iterator();
				while (i.hasNext())
				{
					String key = (String) i.next();
					Object hashValue = hashOutput.get(key);
					String value = null;
					if (hashValue != null)
					{
						value = String.valueOf(hashValue);
					}

					// Status and message were already written above, so they are left out of
					// Details to avoid repeating them.
					if (!key.equals(STRING_MESSAGE) && !key.equals(STRING_OPERATIONSTATUS))
					{
						pout.print("<propname key='"
								+ XSSEncoder.getInstance().encodeXML(key.toLowerCase()) + "'>"
								+ XSSEncoder.getInstance().encodeXML(value) + "</propname>");
					}

				}
				pout.print("</Details>");
			}
			else
			{
				pout
						.print("<MESSAGE>Error while retreving details.No Data available to show</MESSAGE>");
			}
			pout.print("</operation>");
			pout.close();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " Exception while trying to generate xml.", e);
			throw e;

		}
	}

	/**
	 * Unlike generateXMLOutputForView, each key becomes its own lowercased element name. Example:
	 * {"OPERATIONSTATUS"="Success", "workOrderID"=12} is written as
	 * <operation><operationstatus>Success</operationstatus><workorderid>12</workorderid></operation>.
	 * A null value is passed to encodeXML as null. The writer is closed, and exceptions are logged
	 * and rethrown.
	 */
	public void generateXMLOutput(HttpServletRequest request,
			HttpServletResponse response, LinkedHashMap hashOutput) throws Exception
	{
		try
		{
			//printing xml
			response.setHeader("Content-Type", "text/xml;charset=UTF-8");
			response.setCharacterEncoding("UTF-8");

			PrintWriter pout = response.getWriter();

			pout.print("<operation>");
			if (hashOutput != null)
			{
				Iterator i = hashOutput.keySet().iterator();
				while (i.hasNext())
				{
					String key = (String) i.next();
					Object hashValue = hashOutput.get(key);
					String value = null;
					if (hashValue != null)
					{

						value = String.valueOf(hashValue);

					}
					pout.print("<"
							+ XSSEncoder.getInstance().encodeXML(key.toLowerCase()) + ">"
							+ XSSEncoder.getInstance().encodeXML(value) + "</"
							+ XSSEncoder.getInstance().encodeXML(key.toLowerCase()) + ">");
				}
			}
			else
			{
				pout.print("<MESSAGE>Error in operation.No Data available to show</MESSAGE>");
			}
			pout.print("</operation>");
			pout.close();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " Exception while trying to generate xml.", e);
			throw e;

		}
	}

	/**
	 * Null, 0 and -1 all mean "no date" and return null. Any other epoch-millisecond value is
	 * formatted as "dd MMM yyyy, HH:mm:ss" using the JVM's default locale and time zone. A new
	 * SimpleDateFormat is created on every call because that class is not thread-safe and this
	 * object is a shared singleton.
	 */
	public String convertLongToDate(Long datevalue) throws Exception
	{
		if (datevalue != null && datevalue.longValue() != 0 && datevalue.longValue() != -1)
		{
			String format = "dd MMM yyyy, HH:mm:ss";
			return new SimpleDateFormat(format).format(new Date(datevalue.longValue()));
		}
		return null;
	}

	

	/**
	 * Builds, without running, a query for ACTIVE users along with their contact rows. isTech is
	 * unboxed outside the try block, so a missing "isTech" entry throws NullPointerException to
	 * the caller. When the map has a "requesterid" key, name and email are ignored entirely.
	 * Otherwise FIRST_NAME and EMAILID are matched, joined with AND when both are given, and null
	 * is returned when neither is given.
	 */
	public SelectQuery getUserSQL(HashMap userMap) throws Exception
	{

		String name = (String) userMap.get("name");
		String email = (String) userMap.get("email");
		boolean isTech = (Boolean) userMap.get("isTech");

		SelectQuery sq = null;
		try
		{
			// check that user is active
			Criteria c1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",
					QueryConstants.EQUAL);
			// search for first name or the email address
			Criteria criteria1 = null, criteria2 = null, criteria = null;
			
			if(!userMap.containsKey("requesterid"))
			{
			if (name != null && !name.equals(""))
			{
				criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name,
						QueryConstants.EQUAL, false);
			}
			if (email != null && !email.equals(""))
			{
				criteria2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),
						email, QueryConstants.EQUAL, false);
			}

			if (criteria1 != null && criteria2 != null)
			{
				criteria = criteria1.and(criteria2);
			}
			else if (criteria1 != null)
			{
				criteria = criteria1;
			}
			else if (criteria2 != null)
			{
				criteria = criteria2;
			}
			// With neither a name nor an email there is nothing to match on, so null is returned;
			// getUserDO passes that null on to DataAccessUtil.
			if(criteria == null){
				return null;
			}

			if (criteria != null)
			{
				c1 = c1.and(criteria);
			}
			}

			// get the user id, if he is a technician get that as well
			String[] joinCol1 = { "USER_ID" };
			String[] joinCol2 = { "USERID" };
			String[] joinCol3 = { "USER_ID" };
			String[] joinCol4 = { "CONTACTINFO_ID" };
			String[] joinCol5 = { "CONTACTINFO_ID" };
    			
			// Joins AaaUser.USER_ID to SDUser.USERID and to AaaUserContactInfo.USER_ID, then
			// AaaUserContactInfo.CONTACTINFO_ID to AaaContactInfo.CONTACTINFO_ID. Because all of
			// these are inner joins, users without contact info are left out.
			sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

			Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
			sq.addJoin(j);

			// For technicians, the PortalUsers join is a left outer join, but it is followed by an
			// inner join to PortalTechnicians and a PortalUsers.STATUS = ACTIVE condition. As a
			// result, a row survives only when an active portal user and a technician record both
			// exist. Non-technicians are filtered by the MDHSettings user criteria instead.
			if(isTech)
			{
			    Join j4 = new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_OUTER_JOIN);
			    sq.addJoin(j4);
			    Join j5 = new Join("PortalUsers", "PortalTechnicians", new String[] { "ID"}, new String[] { "ID" }, Join.INNER_JOIN);
			    sq.addJoin(j5);
			    c1 = c1.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", QueryConstants.EQUAL));
			}
			else{
				c1 = c1.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			}
			Join j1 = new Join("AaaUser", "AaaUserContactInfo", joinCol1, joinCol3, Join.INNER_JOIN);
			sq.addJoin(j1);

			Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol4, joinCol5, Join.INNER_JOIN);
			sq.addJoin(j2);
			sq.setCriteria(c1);

			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		}
		catch (Exception ex)
		{
			// The exception is only printed, so the caller gets either null or the query as built
			// up to the failure point.
			ex.printStackTrace();
		}
		return sq;

	}

	/**
	 * Runs the query from getUserSQL through DataAccessUtil. Exceptions are printed rather than
	 * thrown, and null is returned in that case.
	 */
	public DataObject getUserDO(HashMap userMap) throws Exception
	{

		DataObject userDO = null;
		try
		{
			SelectQuery sq = getUserSQL(userMap);
			userDO = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, "userDO = {0}", userDO);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return userDO;
	}

	/**
	 * Updates the given map in place and returns the same object. hasMultipleRows is set to true
	 * when more than one AaaUser row matched. When a row is available, USER_ID is stored as a
	 * String and "name" is replaced by the stored FIRST_NAME. If isTech is missing, the resulting
	 * exception is caught and printed, and the map comes back unchanged.
	 */
	public HashMap getUserID(HashMap userMap)
	{

		try
		{
			String name = (String) userMap.get("name");
			String email = (String) userMap.get("email");
			boolean isTech = (Boolean) userMap.get("isTech");

			logger.log(Level.FINE, "Inside getUserID and name is {0},email is {1} isTech is {2}", new Object[] {
					name, email, isTech });
			DataObject userDO = getUserDO(userMap);
			logger.log(Level.FINE, "Inside getUserID and do is {0} ", userDO);
			if (userDO != null)
			{
				String user_ID;
				Row row = null;
				Iterator itr = null;
				if (userDO.containsTable("AaaUser"))
				{
					row = userDO.getRow("AaaUser");
					itr = userDO.getRows("AaaUser");
					int rowCount = 0;
					// This loop exists only to count the matches. The user reported back is always
					// the row from getRow, whatever the count.
					while (itr.hasNext())
					{
						Row userRow = (Row) itr.next();
						rowCount++;
					}
					if (rowCount > 1)
					{
						userMap.put("hasMultipleRows", true);
					}
					else
					{
						userMap.put("hasMultipleRows", false);
					}
				}
				if (row != null)
				{
					// Stored as a String because getUserIDForName and setWorkLogProperty cast
					// USER_ID back to String.
					user_ID = String.valueOf((Long) row.get("USER_ID"));
					name = (String) row.get("FIRST_NAME");
					logger.log(Level.FINE,
							"Inside servicedesk util getUserID and user_ID is {0} ,name is{1} ",
							new Object[] { user_ID, name });
					userMap.put("USER_ID", user_ID);
					userMap.put("name", name);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return userMap;
	}

	/**
	 * Returns nothing; the result is written into the caller's map, because getUserID returns that
	 * same map instance. If the name/email query finds no USER_ID, it falls back to MailAPI's
	 * lookup by email, which is skipped when email is null. A hit there sets USER_ID and the user
	 * name. Exceptions are printed and swallowed.
	 */
	public void getUserIDForName(HashMap userMap)
	{
		String id = null;
		try
		{
			String name = (String) userMap.get("name");
			String email = (String) userMap.get("email");
			boolean isTech = (Boolean) userMap.get("isTech");

			userMap = getUserID(userMap);
			if (userMap.containsKey("USER_ID"))
			{
				id = (String) userMap.get("USER_ID");
			}
			if (id == null || id.equals(""))
			{
				Long userID = null;

				userID = email != null ? MailAPI.getInstance().getExistingUserId(email)
						: null;

				if (userID != null)
				{
					userMap.put("USER_ID", userID.toString());
					userMap.put("name", HdServiceDeskUtil.getInstance().getUserName(userID));
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();

		}
	}

	/**
	 * Empty here; a subclass can override it to fill the requester and site on the form.
	 */
	protected void setRequesterAndSite(Properties requestProp, WorkOrderForm f)
	{
		
	}

	/**
	 * Looks up fields for an existing work order. Because the operation is GetRequestDetails, the
	 * reqTemplate value set here does not select the template; the Properties overload resolves it
	 * again from the work order. If getTemplateForWorkOrder yields null, the toString call throws,
	 * the exception is logged, and null is returned.
	 */
	public HashMap getTemplateFields(String woID)
	{
		try
		{
			Properties prop = new Properties();
			prop.setProperty("workOrderID", woID);
			prop.setProperty("operation", "GetRequestDetails");
			prop.setProperty("reqTemplate", WOTemplateUtil.getInstance()
					.getTemplateForWorkOrder(woID).toString());
			return getTemplateFields(prop);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Inside getTemplateFields and exception caught is ",
					ex);
		}
		return null;
	}

	/**
	 * Picks a template ID for the operation, loads that template's field details in add, edit or
	 * view mode, and returns them keyed by field name, plus a "TEMPLATE_ID" entry. The template
	 * name is read from reqtemplate, then requesttemplate, then reqTemplate, since Properties keys
	 * are case-sensitive. A null operation throws at the first equalsIgnoreCase call; the catch
	 * logs it and the map is returned empty.
	 */
	public HashMap getTemplateFields(Properties requestProp)
	{
		HashMap templateHash = new HashMap();

		String reqtemplate = (requestProp.getProperty("reqtemplate") != null) ? requestProp
				.getProperty("reqtemplate")
				: requestProp.getProperty("requesttemplate");

		if (reqtemplate == null)
		{
			reqtemplate = requestProp.getProperty("reqTemplate");
		}
		String commandStr = requestProp.getProperty("operation");
		try
		{

			Object requestTemplateID = null;
			String uType = HdServiceDeskUtil.getInstance().getUserType();
			ArrayList fdList = new ArrayList();

			Long userID = HdServiceDeskUtil.getInstance().getUserId();

			// A template name is honoured only for operations other than GetRequestDetails,
			// UpdateRequest and EditRequest, compared ignoring case. EDIT_REQUEST and GET_REQUEST
			// are spelled differently, so they can still enter this branch.
			if (reqtemplate != null && !reqtemplate.equals("")
					&& !commandStr.equalsIgnoreCase("GetRequestDetails")
					&& !commandStr.equalsIgnoreCase("UpdateRequest")
					&& !commandStr.equalsIgnoreCase("EditRequest"))
			{
				Object serviceDeskId = APIUtil.getInstance().getIdForKey(
						"RequestTemplate_List", "TEMPLATENAME", reqtemplate, "TEMPLATEID");

				if(serviceDeskId != null){
					Long tempServiceID = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), serviceDeskId, QueryConstants.EQUAL), "PARENT_SERVICE");
					boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(tempServiceID, (Long) serviceDeskId);
					// The looked-up ID is dropped unless it appears in templateDefinition or its
					// parent service is available to the current user. In that case the default
					// template is used further down.
					if (! (WorkOrderUtil.getInstance().templateDefinition().containsKey((Long) serviceDeskId)  || canUseService)
							) {
						serviceDeskId = null;
					}
				}

				if (serviceDeskId != null)
				{
					requestTemplateID = serviceDeskId;
					logger
							.log(Level.FINE,
									"Inside getTemplateFields & reqtemplate [not null] id  is : {0}",
									requestTemplateID);

				}
				// For EDIT_REQUEST on a service-catalog request, the work order's own template
				// replaces whatever name was passed. Example: reqtemplate "X" on a catalog request
				// still uses the template already stored on that request.
				if (reqtemplate != null && commandStr.equalsIgnoreCase("EDIT_REQUEST"))
				{
					boolean isCatalog = ServiceCatalogUtil.getInstance().isServiceRequest(
							new Long(requestProp.getProperty("workOrderID")));
					if (isCatalog)
					{
						requestTemplateID = WOTemplateUtil.getInstance()
								.getTemplateForWorkOrder(
										requestProp.getProperty("workOrderID"));
					}
				}
			}

			else if (commandStr.equalsIgnoreCase("AddRequest")
					|| commandStr.equalsIgnoreCase("ADD_REQUEST"))
			{

				requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}
			else if (commandStr.equalsIgnoreCase("EditRequest")
					|| commandStr.equalsIgnoreCase("UpdateRequest")
					|| commandStr.equalsIgnoreCase("EDIT_REQUEST")
					|| commandStr.equalsIgnoreCase("GetRequestDetails")
					|| commandStr.equalsIgnoreCase("GET_REQUEST"))
			{

				requestTemplateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(
						requestProp.getProperty("workOrderID"));

			}
			// Every path that found nothing, including an unknown operation, ends up on the
			// default template.
			if (requestTemplateID == null)
			{
				requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}
			Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(
					(Long) requestTemplateID);
			

			// Any value for isEmail counts here. Catalog templates are swapped for the default
			// template, and a system log entry records that a service request cannot be created
			// via email.
			if (isCatalogTemplate && requestProp.getProperty("isEmail") != null )
			{
				requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
				isCatalogTemplate = false;

				ServiceDeskUtil.getInstance()
						.populateSystemLog(
								"Mail_processing",
								"Request",
								"Service Request cannot be created via email",
								"ServiceTemplateFound", 2,
								1);

			}

			if (commandStr != null)
			{
				if (commandStr.equalsIgnoreCase("AddRequest")
						|| commandStr.equalsIgnoreCase("ADD_REQUEST"))
				{
					
					// Spreadsheet imports load the add form's fields in "edit" mode, and this
					// check takes precedence over the catalog-template choice.
					if("XLS Import".equalsIgnoreCase(requestProp.getProperty("memo")))
					{
						fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(
							null, requestTemplateID, uType, null, "edit", null);
					}
					else 
					if (isCatalogTemplate)
					{

						fdList = ServiceTemplateUtil.getInstance()
								.getWorkOrderFieldDetails(null, requestTemplateID, uType,
										null, null, null);
					}
					else
					{
						fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(
								null, requestTemplateID, uType, null, null, null);
					}

				}
				else if (commandStr.equalsIgnoreCase("UpdateRequest")
						|| commandStr.equalsIgnoreCase("EditRequest")
						|| commandStr.equalsIgnoreCase("EDIT_REQUEST"))
				{

					if (isCatalogTemplate)
					{
						fdList = ServiceTemplateUtil.getInstance()
								.getWorkOrderFieldDetails(null, requestTemplateID, uType,
										requestProp.getProperty("workOrderID"), "edit", null);
					}
					else
					{

						fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(
								null, requestTemplateID, uType,
								requestProp.getProperty("workOrderID"), "edit", null);
					}

				}
				else if (commandStr.equalsIgnoreCase("GetRequestDetails")
						|| commandStr.equalsIgnoreCase("GET_REQUEST"))
				{

					if (isCatalogTemplate)
					{
						fdList = ServiceTemplateUtil.getInstance()
								.getWorkOrderFieldDetails(null, requestTemplateID, uType,
										requestProp.getProperty("workOrderID"), "view", null);
					}
					else
					{
						fdList = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(
								null, requestTemplateID, uType,
								requestProp.getProperty("workOrderID"), "view", null);
					}

				}
			}
			else
			{
				logger.log(Level.FINE,
						"Inside getTemplateFields and command is null");
			}
			// Only fields that have a position are kept, plus RESOLUTION in every case. STATUSID
			// is kept when viewable for the two get operations and when editable for all others.
			// Other unpositioned fields are dropped. Fields with the same name overwrite each
			// other, so the last one in the list wins.
			if (fdList != null)
			{
				Iterator fdIter = fdList.iterator();

				while (fdIter.hasNext())
				{
					FieldDetail fd = (FieldDetail) fdIter.next();
					if (fd.getPosition() != -1)
					{
						templateHash.put(fd.getName(), fd);
					}
					else if (fd.getName().equals("RESOLUTION"))
					{
						templateHash.put(fd.getName(), fd);
					}
					else if (fd.getName().equals("STATUSID"))
					{
						if (commandStr.equalsIgnoreCase("GetRequestDetails") || commandStr.equalsIgnoreCase("GET_REQUEST"))
						{
							if (fd.getViewable())
							{
								templateHash.put(fd.getName(), fd);
							}
						}
						else
						{
							if (fd.getEditable())
							{
								templateHash.put(fd.getName(), fd);
							}
						}
					}

				}

			}

			// Added after the loop, so this entry always holds the chosen template ID.
			templateHash.put("TEMPLATE_ID", requestTemplateID);

			logger.log(Level.FINE,
					"Inside getTemplateFields and templateHash at end is {0}", templateHash);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Inside getTemplateFields and exception thrown is ",
					ex);

		}

		return templateHash;
	}
	/**
	 * Loads the template's field details for the "Technician" view from the catalog or regular
	 * template source and returns the names that are both SLA action fields and placed on the
	 * form, meaning a non-null position of zero or more. Example: GROUPID at 2, PRIORITYID at -1
	 * and SUBJECT at 0 give {GROUPID}. Exceptions reach the caller.
	 */
	public HashSet getSLAActionFieldsForTemplate(Long templateID,boolean isCatalogTemplate) throws Exception{
                HashSet fields=new HashSet();

                ArrayList fdList;
				if (isCatalogTemplate)
				{
					fdList = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID,
							"Technician");
				}
				else
				{
					fdList = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID,
							"Technician");
				}
                
                if (fdList!= null && !fdList.isEmpty())
                {
                	for (int index=0;index<fdList.size();index++)
                	{
                		FieldDetail fd=(FieldDetail)fdList.get(index);
                		String fieldName=fd.getName();
                		Integer pos=fd.getPosition();
                		if (pos != null && pos >= 0 && slaActionfields.contains(fieldName))
                		{
                			fields.add(fieldName);
                		}
                	}
                }
                return fields;
        }

	/**
	 * Copies work log user-defined fields from the request properties into the form. The UDF
	 * vector holds parallel lists indexed the same way: 1 holds display names, 3 column names, 5
	 * field types and 9 alias IDs, while 7 maps a column to its pick list values. Each display
	 * name is looked up in the properties ignoring case. Exceptions are printed and rethrown.
	 */
	public WorkLogForm setWorkLogUDF(Properties requestProp, WorkLogForm form) throws Exception
	{
		try
		{
			Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(
					MDHSettings.getInstance().getDynamicTableName(
							"WorkLog_Fields"));
			String displayName = null;
			String formName = null;
			String fieldType = null;
			String columnName = null;
			// An empty vector means there are no such fields, and the form is returned unchanged.
			if (udfVector.size() > 0)
			{
				Vector aliasNameVec = (Vector) udfVector.get(1);
				Vector columnVec = (Vector) udfVector.get(3);
				Vector fieldTypeVec = (Vector) udfVector.get(5);
				Vector udfFormNameVec = (Vector) udfVector.get(8);
				Vector colAliasIdVec = (Vector) udfVector.get(9);
				Map colNameVsPickListValues = (Map) udfVector.get(7);
				Class[] params = new Class[1];
				params[0] = new Object().getClass();

				for (int i = 0; i < aliasNameVec.size(); i++)
				{
					displayName = (String) aliasNameVec.get(i);
					fieldType = (String) fieldTypeVec.get(i);
					columnName = (String) columnVec.get(i);
					List pickList = (List) colNameVsPickListValues.get(columnName);
					String udfValue = getUDFValueForKey(requestProp, displayName);

					if (udfValue != null)
					{
						// Pick List values are set only when they appear in the column's list,
						// compared exactly. Other field types skip the list check because of the
						// short-circuit.
						if (!"Pick List".equals(fieldType) || pickList.contains(udfValue))
						{
							CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
							// The form parameter is the field type's API name, an underscore and
							// the column's alias ID; for example, API name A with alias ID 5 gives
							// "A_5".
							String parameter = cusFieldType.getApiName()+"_"+colAliasIdVec.get(i);
							form.setUDFValue(parameter, udfValue);
						}
					}
					

				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		logger.log(Level.FINE, " Inside setWorkOrderUDF() loop and form.getudfchar1 is {0}");

		return form;
	}

	/**
	 * Normalises a signed decimal string. One leading sign is removed and remembered, and the rest
	 * is parsed and formatted through getNumberInDecimalFormat. The formatted integer part must be
	 * non-empty and at most 13 characters long, otherwise "" is returned. A null argument throws
	 * NullPointerException at trim, outside any try block. A parse failure returns "" and writes
	 * an error log entry.
	 */
	public String validateDecimalValue(String decimal) {
		// Input may contain just decimal value, but + and -

		String trimmedVal = decimal.trim();

		String actualValue = "";
		String appendStr = "";

		if (trimmedVal.startsWith("-")) {
			appendStr = "-";
			// Splitting "-12.5" on "-" gives ["", "12.5"], so index 1 holds the unsigned digits.
			String[] actVal = trimmedVal.split("-");
			actualValue = actVal[1];
		} else if (trimmedVal.startsWith("+")) {
			String[] actVal = trimmedVal.split("\\+");
			actualValue = actVal[1];
		} else {
			actualValue = trimmedVal;
		}
		try { 
			actualValue = ServiceDeskUtil.getInstance().getNumberInDecimalFormat(Double.parseDouble(actualValue));
		} catch(Exception e) {
			actualValue = "";
			String msg = "Exception wile processing the given decimal input " + decimal;
			logger.log(Level.SEVERE, msg, e);
			try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Request", msg, "");
			} catch (Exception ex) {
				Logger.getLogger(RequestOperationUtil.class.getName()).log(Level.SEVERE, null, ex);
			}
			return actualValue;
		}
		String[] intValue = actualValue.split("\\.");

		if (intValue[0] != null && !"".equals(intValue[0])
				&& intValue[0].length() <= 13) {

			if (intValue.length > 1) {
				intValue[1] = "";
				try {
					String truncatedvalue = CommonUtil
							.getDoubleAsStringBasedOnGlobalConfig(Double
									.parseDouble(decimal));
					// The fraction digits come from formatting the original input, sign included,
					// with the global decimal setting, so the precision follows that
					// configuration. If this fails, the failure is logged and the fraction is left
					// empty.
					intValue[1] = truncatedvalue.split("\\.")[1];
				} catch (Exception ex) {
					Logger.getLogger(RequestOperationUtil.class.getName()).log(
							Level.SEVERE, null, ex);
				}

				return appendStr + intValue[0] + "." + intValue[1];
			} else {
				return appendStr + intValue[0];
			}
		} else {
			actualValue = "";
			logger.log(
					Level.INFO,
					"Given decimal value {0} is not proper and hence not setting the decimal value ",
					intValue[0]);
			return actualValue;
		}

	}


	/**
	 * Fills hashOutput in place with OPERATIONSTATUS, MESSAGE and the request's fields, under the
	 * same keys used by the XML writers. Most fields are added only when getTemplateFields reports
	 * them for the request's template, and IDs are turned into names on the way. An extra argument
	 * of "ForActionPlugIn" skips the access check. Without access, the map is reduced to a failure
	 * status and message.
	 */
	public void generateGetDetails(DataObject personalityDO, LinkedHashMap hashOutput,
			String woId, String... varArg) throws ServletException, Exception
	{

		HashMap templateHash = null; 
		// An empty DataObject yields only a Failure status and a message, and no fields are added.
		if (personalityDO.isEmpty())
		{
			logger.log(Level.INFO,
					"No Data Object is available for the WorkOrderID {0}", woId);
			hashOutput.put(STRING_OPERATIONSTATUS, STRING_FAILURE);
			hashOutput.put(STRING_MESSAGE, "No details is available for WorkOrderID: "
					+ woId);
		}
		else
		{
			hashOutput.put(STRING_OPERATIONSTATUS, STRING_SUCCESS);
			hashOutput.put(STRING_MESSAGE,
					"WorkOrder Details Retrieved Successfully for the WorkOrderID: "
							+ woId);
           
		    String serviceTableName = null;
		    
			if (personalityDO.containsTable("WorkOrder"))
			{
				Row woRow = personalityDO.getFirstRow("WorkOrder");
				Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
				hashOutput.put("WORKORDERID", woRow.get("WORKORDERID"));
			
			    // templateHash is set only inside this WorkOrder block. The later blocks read it,
			    // so they expect the DataObject to contain a WorkOrder table.
			    templateHash=getTemplateFields(woRow.get("WORKORDERID").toString());
				
				hashOutput.put("REQUESTER", ServiceDeskUtil.getInstance().getUserName(
						(Long) woRow.get("REQUESTERID")));
				if(templateHash.containsKey("CREATEDBYID")){
				    hashOutput.put("CREATEDBY", ServiceDeskUtil.getInstance().getUserName(
						(Long) woRow.get("CREATEDBYID")));
				}
				
				if(templateHash.containsKey("CREATEDTIME"))
				    hashOutput.put("CREATEDTIME", (Long) woRow.get("CREATEDTIME"));
				if(templateHash.containsKey("DUEBYTIME"))
				    hashOutput.put("DUEBYTIME", (Long) woRow.get("DUEBYTIME"));
				if(templateHash.containsKey("FR_DUETIME")){
				   hashOutput.put("RESPONSEDUEBYTIME", (Long) woRow.get("FR_DUETIME"));
				}
				if(templateHash.containsKey("FR_DUETIME")){
				   hashOutput.put("FR_DUETIME", (Long) woRow.get("FR_DUETIME"));
				}
				
				// These times, the short description, the time spent and the subject are added
				// whatever the template shows.
				hashOutput.put("RESPONDEDTIME",(Long) woRow.get("RESPONDEDTIME"));
				hashOutput.put("RESOLVEDTIME", (Long) woRow.get("RESOLVEDTIME"));
				hashOutput.put("COMPLETEDTIME", (Long) woRow.get("COMPLETEDTIME"));
				
				hashOutput.put("SHORTDESCRIPTION", (String) woRow.get("DESCRIPTION"));
				hashOutput.put("TIMESPENTONREQ", WorkOrderUtil.getInstance().getDisplayTime(
						(Long) woRow.get("TIMESPENTONREQ")));
				String titleContent = (String) woRow.get("TITLE");
				hashOutput.put("SUBJECT", titleContent);
				if(templateHash.containsKey("TEMPLATEID"))
					hashOutput.put("REQUESTTEMPLATE", getNameForID("RequestTemplate_List",
							"TEMPLATEID", woRow.get("TEMPLATEID").toString(), "TEMPLATENAME"));

				if(templateHash.containsKey("MODEID"))
				    hashOutput.put("MODE", getNameForID("ModeDefinition", "MODEID",
						(Object) woRow.get("MODEID"), "MODENAME"));
				
				if(templateHash.containsKey("SLAID"))
					hashOutput.put("SLA", getNameForID("SLADefinition", "SLAID",
						(Object)woRow.get("SLAID"), "SLANAME"));
				
				// ArrayList.toString gives "[a, b]", and the substring strips the brackets,
				// leaving "a, b". With no assets the value is "".
				if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
						ArrayList<String> ciList =  WorkOrderToAssetUtil.getInstance().getAssociatedASSETNames(personalityDO);
				        String assetVal = "";
				        if(ciList.size()>0){
				           String temp = ciList.toString();
					       assetVal = temp.substring(1, temp.length()-1);				            
				        }
					    hashOutput.put("ASSET",assetVal);  
				}
				
					hashOutput.put("DEPARTMENT", getNameForID("DepartmentDefinition", "DEPTID", (Object)woRow.get("DEPTID"), "DEPTNAME"));
				
				// The stored approval status ID is compared against four named statuses in turn.
				// If none of them matches, no APPR_STATUSID entry is added here.
				ApprovalUtil.getInstance();
				if (ApprovalUtil.getApprStatusId("Pending Approval").equals(wosRow.get("APPR_STATUSID")))
				{
					hashOutput.put("APPR_STATUSID", "Pending Approval");
				}
				else
				{
					ApprovalUtil.getInstance();
					if (ApprovalUtil.getApprStatusId("Approved").equals(wosRow.get("APPR_STATUSID")))
					{
						hashOutput.put("APPR_STATUSID", "Approved");
					}
					else
					{
						ApprovalUtil.getInstance();
						if (ApprovalUtil.getApprStatusId("Denied").equals(wosRow.get("APPR_STATUSID")))
						{
							hashOutput.put("APPR_STATUSID", "Denied");
						}
						else
						{
							ApprovalUtil.getInstance();
							if (ApprovalUtil.getApprStatusId("To Be Sent").equals(wosRow.get("APPR_STATUSID")))
							{
								hashOutput.put("APPR_STATUSID", "To Be Sent");
							}
						}
					}
				}

				// When no editor is set, the literal string "null" is stored rather than a null
				// value.
				if (wosRow.get("EDITORID") == null)
				{
					hashOutput.put("EDITORID", "null");
				}
				else
				{
					hashOutput.put("EDITORID", wosRow.get("EDITORID").toString());
				}
				hashOutput.put("EDITING_STATUS",wosRow.get("EDITING_STATUS").toString());
				hashOutput.put("IS_CATALOG_TEMPLATE",woRow.get("IS_CATALOG_TEMPLATE"));
				hashOutput.put("SITE", getSiteNameForID(woRow.get("SITEID")));

				addOtherFieldsToRequestDetails(hashOutput, templateHash, personalityDO);
				hashOutput.put("ISVIPUSER",isVipUser((Long) woRow.get("REQUESTERID")));
			        if(woRow.get("SERVICE_COST") != null) {
			           hashOutput.put("TOTAL_COST",CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) woRow.get("TOTAL_COST")));
			           hashOutput.put("SERVICE_COST",CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) woRow.get("SERVICE_COST")));
			        }
				Long siteID = 0L;
				if (woRow.get("SITEID") != null) {
					siteID = (Long) woRow.get("SITEID");
				}
				boolean permissionGranted = false;
				// Only an exact first extra argument of "ForActionPlugIn" bypasses the per-user
				// access check.
				if(varArg.length > 0 && "ForActionPlugIn".equals(varArg[0]))
				{
					permissionGranted = true;
				} else {
				permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission((Long)woRow.get("WORKORDERID"), personalityDO);
				}

				// Fields gathered so far are removed, so a denied caller sees only the failure
				// status. The early return also skips the states, queue, description and UDF
				// blocks below.
				if (!permissionGranted)
				{
					hashOutput.clear();
					hashOutput.put(STRING_OPERATIONSTATUS, STRING_FAILURE);
					hashOutput.put(STRING_MESSAGE,
							"User does not have enough privelage to perform the operation");
					return;
				}
				if(templateHash.containsKey("SERVICE")){
				    hashOutput.put("SERVICE", getNameForID("ServiceDefinition", "SERVICEID",
						(Object) woRow.get("SERVICEID"), "NAME"));
				}
				// The per-service UDF table name is found only when the request has a service;
				// otherwise it stays null for the block further down.
				if(woRow.get("SERVICEID") != null){
                                        serviceTableName =  ServiceCatalogUtil.getInstance().getServiceTable((Long) woRow.get("SERVICEID"));
                                }

			}

			// The states row is read again here so that category, technician, status and related
			// fields are added whenever the table is present.
			if (personalityDO.containsTable("WorkOrderStates"))
			{
				Row wosRow = personalityDO.getFirstRow("WorkOrderStates");

				if(templateHash.containsKey("CATEGORYID"))
					hashOutput.put("CATEGORY", getNameForID("CategoryDefinition",
						"CATEGORYID", (Object) wosRow.get("CATEGORYID"), "CATEGORYNAME"));
				if(templateHash.containsKey("SUBCATEGORYID"))
				    hashOutput.put("SUBCATEGORY", getNameForID("SubCategoryDefinition",
						"SUBCATEGORYID", (Object) wosRow.get("SUBCATEGORYID"), "NAME"));
				if(templateHash.containsKey("ITEMID"))
				    hashOutput.put("ITEM", getNameForID("ItemDefinition", "ITEMID",
						(Object) wosRow.get("ITEMID"), "NAME"));
				// TECHNICIAN_LOGINNAME is "-" when the request has no owner.
				if(templateHash.containsKey("OWNERID")){
				    hashOutput.put("TECHNICIAN", ServiceDeskUtil.getInstance().getUserName(
						(Long) wosRow.get("OWNERID")));
					String supportRepLoginName = "-";
					Long ownerId = (Long) wosRow.get("OWNERID");
					if (ownerId != null) {
						supportRepLoginName = (String) HdServiceDeskUtil.getInstance().getLoginNameFor(ownerId.toString());
					}
					hashOutput.put("TECHNICIAN_LOGINNAME", supportRepLoginName);
				}
				
				if(templateHash.containsKey("STATUSID"))
				    hashOutput.put("STATUS", getNameForID("StatusDefinition", "STATUSID",
						(Object) wosRow.get("STATUSID"), "STATUSNAME"));
				if(templateHash.containsKey("PRIORITYID"))
				    hashOutput.put("PRIORITY", getNameForID("PriorityDefinition",
						"PRIORITYID", (Object) wosRow.get("PRIORITYID"), "PRIORITYNAME"));
				if(templateHash.containsKey("LEVELID"))
				    hashOutput.put("LEVEL", getNameForID("LevelDefinition", "LEVELID",
						(Object) wosRow.get("LEVELID"), "LEVELNAME"));
				if(templateHash.containsKey("IMPACTID"))
				    hashOutput.put("IMPACT", getNameForID("ImpactDefinition", "IMPACTID",
						(Object) wosRow.get("IMPACTID"), "NAME"));
				if(templateHash.containsKey("URGENCYID"))
				    hashOutput.put("URGENCY", getNameForID("UrgencyDefinition",
						"URGENCYID", (Object) wosRow.get("URGENCYID"), "NAME"));
				if(templateHash.containsKey("IMPACTDETAILS"))
				    hashOutput.put("IMPACTDETAILS", wosRow.get("IMPACTDETAILS"));
				if(templateHash.containsKey("REQUESTTYPEID"))
				    hashOutput.put("REQUESTTYPE", getNameForID("RequestTypeDefinition",
						"REQUESTTYPEID", (Object) wosRow.get("REQUESTTYPEID"), "NAME"));
				if(templateHash.containsKey("EDITORID"))
				    hashOutput.put("EDITOR", ServiceDeskUtil.getInstance().getUserName(
						(Long) wosRow.get("EDITORID")));
				
				// The approval status name is shown only to technicians, or when the
				// show-approval-tab setting is exactly "true".
				if(HdServiceDeskUtil.getInstance().getUserType().equals("Technician") || "true".equals(ServiceDeskUtil.getInstance().getShowApprovalTab())){
					hashOutput.put("APPROVAL_STATUS", getNameForID("ApprovalStatusDefinition", "STATUSID", (Object)wosRow.get("APPR_STATUSID"), "STATUSNAME"));
				}
				
				hashOutput.put("CLOSURECODE", getNameForID("RequestClosureCode", "CLOSURECODEID", (Object)wosRow.get("CLOSURECODEID"), "NAME"));
				hashOutput.put("CLOSURECOMMENTS",wosRow.get("CLOSURECOMMENTS"));
				hashOutput.put("FCR", wosRow.get("ISFCR"));
				
				if(templateHash.containsKey("EMAILCC"))
				{
					String emailCC = (String) wosRow.get("EMAIL_CC");

						hashOutput.put("INTERESTEDPARTY", emailCC);
				}

				hashOutput.put("YETTOREPLYCOUNT", (Integer) wosRow.get("UNREPLIEDCOUNT"));

			}
			// When there is no queue table, GROUP is stored as an explicit null. When the table
			// exists but QUEUEID is not in the template, the key is left out entirely.
			if (personalityDO.containsTable("WorkOrder_Queue"))
			{
				Row woQueueRow = personalityDO.getFirstRow("WorkOrder_Queue");
				if(templateHash.containsKey("QUEUEID"))
					hashOutput.put("GROUP", getNameForID("QueueDefinition", "QUEUEID",
						(Object) woQueueRow.get("QUEUEID"), "QUEUENAME"));
			}
			else
			{
				hashOutput.put("GROUP", null);
			}
			if (personalityDO.containsTable("WorkOrderToDescription"))
			{
				Row woDescRow = personalityDO.getFirstRow("WorkOrderToDescription");
				String desc = (String) woDescRow.get("FULLDESCRIPTION");
				if (desc == null)
				{
					desc = "";
				}
				hashOutput.put("DESCRIPTION", desc);
			}

			// Multi-value UDFs are looked up in the template under "WorkOrder_Multi_Fields_" plus
			// the column name. The stored value is split on ";", so "a;b" becomes ["a","b"], and
			// null or "" becomes []. Output keys are display names, so two fields with the same
			// display name overwrite each other.
			if (personalityDO.containsTable((MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))))
			{
				Row woUDFRow = personalityDO.getFirstRow((MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")));
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(
						(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")));
				if (udfVector.size() > 0)
				{
					Vector columnVec = (Vector) udfVector.get(3);
					FieldDetail fd = null;

					Iterator columnIter = columnVec.iterator();
					while (columnIter.hasNext())
					{
						String column = (String) columnIter.next();
						if(templateHash.containsKey("WorkOrder_Multi_Fields_"+column))
						{
							fd = (FieldDetail)templateHash.get("WorkOrder_Multi_Fields_"+column);
							JSONArray selectedValues = new JSONArray();
							if (woUDFRow.get(column) != null && !(woUDFRow.get(column).equals("")))
							{
								 String[] values = (woUDFRow.get(column).toString()).split(";");
										for(int i = 0; i < values.length; i++)
										{
											selectedValues.put(values[i]);
										}
								
							}
							hashOutput.put(fd.getDisplayName(), selectedValues);
						
						}

					}
				}
			}

			// Single-value UDFs use the "WorkOrder_Fields_" prefix. Date columns, recognised by
			// "UDF_DATE" in the column name, are formatted by convertLongToDate, so 0 and -1 come
			// out as null.
			if (personalityDO.containsTable((MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))))
			{
				Row woUDFRow = personalityDO.getFirstRow((MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")));
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(
						(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")));
				if (udfVector.size() > 0)
				{
					Vector columnVec = (Vector) udfVector.get(3);
					FieldDetail fd = null;

					Iterator columnIter = columnVec.iterator();
					while (columnIter.hasNext())
					{
						String column = (String) columnIter.next();
						if(templateHash.containsKey("WorkOrder_Fields_"+column))
						{
							fd = (FieldDetail)templateHash.get("WorkOrder_Fields_"+column);
							if (column.indexOf("UDF_DATE") >= 0 && woUDFRow.get(column) != null)
							{
								hashOutput.put(fd.getDisplayName(), convertLongToDate((Long) woUDFRow.get(column)));
							}
							else
							{
								hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
							}
						}

					}
				}
			}
			// The service's own UDF table, with template keys prefixed by the table name and an
			// underscore.
			if (personalityDO.containsTable((serviceTableName)))
                        {
                                Row woUDFRow = personalityDO.getFirstRow((serviceTableName));
                                Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(
                                                (serviceTableName));
                                if (udfVector.size() > 0)
                                {
                                        Vector columnVec = (Vector) udfVector.get(3);
										FieldDetail fd = null;
                                        Iterator columnIter = columnVec.iterator();
                                        while (columnIter.hasNext())
                                        {
                                                String column = (String) columnIter.next();
												if(templateHash.containsKey(serviceTableName+"_"+column))
												{
													fd = (FieldDetail)templateHash.get(serviceTableName+"_"+column);
													if (column.indexOf("UDF_DATE") >= 0 && woUDFRow.get(column) != null)
													{
															hashOutput.put(fd.getDisplayName(), convertLongToDate((Long) woUDFRow.get(column)));
													}
													else
													{
															hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
													}
												}

                                        }
                                }
                        }
			// Catalog fields are matched in the template by the bare column name, with no prefix.
			if (personalityDO.containsTable((MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))))
			{
				Row woUDFRow = personalityDO.getFirstRow((MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")));
				Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(
						(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")));
				if (udfVector.size() > 0)
				{
					Vector columnVec = (Vector) udfVector.get(3);
					FieldDetail fd = null;

					Iterator columnIter = columnVec.iterator();
					while (columnIter.hasNext())
					{
						String column = (String) columnIter.next();
						if(templateHash.containsKey(column))
						{
							fd = (FieldDetail)templateHash.get(column);
							if (column.indexOf("UDF_DATE") >= 0 && woUDFRow.get(column) != null)
							{
								hashOutput.put(fd.getDisplayName(), convertLongToDate((Long) woUDFRow.get(column)));
							}
							else
							{
								hashOutput.put(fd.getDisplayName(), woUDFRow.get(column));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the work order and returns its SITEID. A non-numeric woID or any lookup failure is
	 * logged and gives null.
	 */
	public Long getRequestSiteID(String woID)
	{
		try
		{
			DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(
					new Long(woID));
			Row woRow = woDO.getFirstRow("WorkOrder");
			Long reqSiteID = (Long) woRow.get("SITEID");
			return reqSiteID;
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception caught in getRequestSiteID is ", ex);
		}
		return null;
	}

	/**
	 * Builds a work log entry for the request. The returned form must be used, because when
	 * requestCostID is given the passed form is replaced by the stored work log. Start and end
	 * times come from that log first, then executedtime, then starttime, which overrides both, and
	 * endtime. A missing or zero end time becomes now. The technician is resolved by name or email
	 * and falls back to the current user.
	 */
	public WorkLogForm setWorkLogProperty(Properties requestProp, WorkLogForm chargesForm,
			HashMap hashOutput) throws Exception
	{
		String workHours = requestProp.getProperty("workhours");
		String workMinutes = requestProp.getProperty("workminutes");
		String startTime = null, endTime =null;

		String timeSpent = STRING_ZERO;
		if(requestProp.getProperty("requestCostID")!= null && !requestProp.getProperty("requestCostID").equals("")){
		    try{
		        
		        String reqChargeID = requestProp.getProperty("requestCostID");
		        if(reqChargeID != null){
		        	 chargesForm = WorkLogUtil.getInstance().viewWorkLog(new Long(reqChargeID));
		        	 startTime = String.valueOf(chargesForm.getTs_starttime());
		        	 endTime = String.valueOf(chargesForm.getTs_endtime());
		        }
		       
		    }catch(Exception e){
		            e.printStackTrace();
		    }

		}

		if (requestProp.getProperty("executedtime") != null
				&& !requestProp.getProperty("executedtime").equals(""))
		{
			
			startTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("executedtime"));
		}
		if (requestProp.getProperty("starttime") != null
				&& !requestProp.getProperty("starttime").equals(""))
		{
			startTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("starttime"));
		}
		if (requestProp.getProperty("endtime") != null
				&& !requestProp.getProperty("endtime").equals(""))
		{
			endTime = APIUtil.getInstance().convertDateToLong(requestProp.getProperty("endtime"));
		}
		// "0" counts as unset in the same way as null.
		if(endTime == null || STRING_ZERO.equals(endTime)) {
			endTime = String.valueOf(System.currentTimeMillis());
		}
		
		
		
		chargesForm.setAssociatedEntity("request");
		chargesForm.setAssociatedEntityID(requestProp.getProperty("workOrderID"));
		String technician = requestProp.getProperty("technician");
		String technicianEmail = requestProp.getProperty("technicianemail");
		HashMap userMap = new HashMap();
		userMap.put("name", technician);
		userMap.put("email", technicianEmail);
		userMap.put("isTech", true);
		getUserIDForName(userMap);
		String technicianId = null;
		if ((String) userMap.get("USER_ID") == null){
		    technicianId = ServiceDeskUtil.getInstance().getUserId().toString();
		}else{
		    technicianId = (String) userMap.get("USER_ID");
		}
       chargesForm.setTechnicianid(technicianId);
		chargesForm.setDescription(requestProp.getProperty("description"));

		// A value of "0" counts as not given. For example, workhours "0" with no workminutes goes
		// to the start/end branch below.
		if ((workHours != null && !STRING_ZERO.equals(workHours))
				|| (workMinutes != null && !STRING_ZERO.equals(workMinutes)))
		{
			if (workHours != null)
			{
				// Hours convert at 3,600,000 ms each and minutes at 60,000 ms each; for example,
				// "2" hours and "30" minutes give 9,000,000.
				timeSpent = String.valueOf(new Long(workHours).longValue() * 60 * 60 * 1000);
			}
			else
			{
				workHours = STRING_ZERO;
			}
			if (workMinutes != null)
			{
				timeSpent = String.valueOf(new Long(timeSpent).longValue()
						+ new Long(workMinutes).longValue() * 60 * 1000);
			}
			else
			{
				workMinutes = STRING_ZERO;
			}
			// When a start time is known, the end time is moved to start plus the duration.
			// Otherwise the start time is derived as end minus the duration, so the two times
			// always match the time spent.
			if(startTime != null && !STRING_ZERO.equals(startTime)){
				endTime = String.valueOf(new Long(startTime).longValue()
						+ (new Long(workHours).longValue()* 60 * 60 * 1000 ) + (new Long(workMinutes).longValue() * 60 * 1000));
			}
			else{
				startTime = String.valueOf(Long.valueOf(endTime).longValue() - (
						(new Long(workHours).longValue()* 60 * 60 * 1000 )+ (new Long(workMinutes).longValue() * 60 * 1000)));
			}

		}
		else if (startTime != null && !STRING_ZERO.equals(startTime)) {
			// Without hours or minutes, the time spent is end minus start, and end must be
			// strictly later. Equal times raise the API exception.
			if (new Long(endTime) > new Long(startTime)){
				timeSpent = String.valueOf(new Long(endTime).longValue()
						- new Long(startTime).longValue());
			}
			else{
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Provide End Time or it should be greater than Start Time");
			}
		}

		else {
			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Time taken to Resolve or Start Time is mandatory field");
		}
		chargesForm.setTimespent(new Long(timeSpent));
		if (startTime != null){
			chargesForm.setTs_starttime(startTime);
		}
		if (endTime != null) {
			chargesForm.setTs_endtime(endTime);
		}
		// othercost and cost both go into the other-charge field, and cost, being applied second,
		// wins when both are present. Negative amounts are ignored, and a non-numeric value throws
		// NumberFormatException to the caller.
		if (requestProp.getProperty("othercost") != null
				&& !requestProp.getProperty("othercost").equals(""))
		{
			double otherCost = Double.parseDouble(requestProp.getProperty("othercost"));
			if(otherCost >= 0){
			     chargesForm.setOther_charge(String.valueOf(otherCost));
			}
		}
		if (requestProp.getProperty("cost") != null
				&& !requestProp.getProperty("cost").equals(""))
		{
			double otherCost = Double.parseDouble(requestProp.getProperty("cost"));
			if(otherCost >= 0){
			     chargesForm.setOther_charge(String.valueOf(otherCost));
			}
		}
		chargesForm = setWorkLogUDF(requestProp, chargesForm);

		return chargesForm;
	}

	/**
	 * Refuses only one case: moving from a status for which getIsPending is false to one for which
	 * it is true, by a user without the "ReOpeningRequest" role. An empty work order or a missing
	 * states table returns true. A non-numeric woId or statId throws NumberFormatException.
	 */
	public boolean canReopenRequest(String woId, String statId) throws Exception
	{
		DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(
				new Long(woId));
		if (!woDO.isEmpty())
		{
			if (woDO.containsTable("WorkOrderStates"))
			{
				Row wosRow = woDO.getFirstRow("WorkOrderStates");
				Long statusID = (Long) wosRow.get("STATUSID");
				logger.log(Level.INFO,
						"HdServiceDeskUtil.getInstance().getStatusStopClock(statusID) is "
								+ HdServiceDeskUtil.getInstance().getStatusStopClock(
										statusID));
				logger.log(Level.INFO,
						"HdServiceDeskUtil.getInstance().getIsPending(statusID) is "
								+ HdServiceDeskUtil.getInstance().getIsPending(statusID));
				if (!HdServiceDeskUtil.getInstance().getIsPending(statusID)
						&& (HdServiceDeskUtil.getInstance()
								.getIsPending(new Long(statId)))
						&& !ServiceDeskUtil.getInstance().isUserContainsRole(
								"ReOpeningRequest"))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Finds a property by a key that matches ignoring case, and returns null when none matches. If
	 * several keys differ only in case, the first one in iteration order wins, and Properties
	 * gives no fixed order. It uses get, not getProperty, so default properties are not consulted.
	 */
	public String getUDFValueForKey(Properties requestProp, String udfKey) throws Exception
	{
		for (Object propKey : requestProp.keySet())
		{
			String key = (String)propKey;
			if(udfKey.equalsIgnoreCase(key))
			{
				String value = (String)requestProp.get(key);
				return value;
			}

		}
		return null;
	}

	/**
	 * Empty here; generateGetDetails calls it after the standard fields, so a subclass can add
	 * more fields.
	 */
	protected void addOtherFieldsToRequestDetails(LinkedHashMap hashOutput, HashMap templateHash, DataObject personalityDO) throws Exception
	{

	}

	/**
	 * Returns "Yes" or "No" from SDUser.ISVIPUSER. If the lookup yields null, unboxing throws
	 * NullPointerException to the caller.
	 */
	public String isVipUser(Long userID) throws Exception
	{
		String isVipUser = "No";
		Boolean isVip = (Boolean)DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL),"ISVIPUSER");
		if(isVip)
		{
			isVipUser = "Yes";
		}
		return isVipUser;
	}

	/**
	 * Empty here; a subclass can override it.
	 */
	public void handleMSPRequesterMailBasedAccount(WorkOrderForm wof, Properties requestProp)
			throws Exception
	{

	}
	/**
	 * Empty here; a subclass can override it.
	 */
	public void setOtherPropertyDetails(Properties prop,HashMap templateHash,WorkOrderForm wof,ArrayList toFill,boolean isAdd) throws Exception {
		
	}
}
