/*
 * Loads, creates and edits change records held as DataObjects whose rows span ChangeDetails,
 * ChangeToDescription, ChangeToService, ChangeToCI, Change_Fields and ChangeRoleUserMapping, and
 * turns them into template FieldDetail lists for forms. Edits run through
 * updateBasicChangeDetails, which walks a fixed table of columns and writes each parsed input
 * value into the fetched rows, adding history diff rows under one history id. It then persists
 * everything in a user transaction together with attachments, roles and CMDB usage counts, and
 * afterwards resets approvals, applies SLA and runs workflow, action triggers and notifications.
 * Reads run from getBasicChangeDetails through getFieldsForGivenChange and
 * getCommonFieldsForGivenChange. Role data is cached per thread in the map held by
 * cmUtil.thLocalRef under fixed keys, and the writers clear or reset those entries. The static
 * helpers are assigned by the constructor, so getInstance must have run before any static method
 * here is called.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmission 
{
	/**
	 * Singleton returned by getInstance; getChangeRoleIDsOfUser, though static, also calls
	 * addCRoles on it, so it must be set before that call.
	 */
	private static CMSubmission cmSubmn = null;
	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(CMSubmission.class.getName());
	/**
	 * Supplies the user transaction and the update call that persist DataObjects throughout this
	 * class.
	 */
	private ResourcesUtil rUtil = null;
	private ProblemAndChangeUtil pcUtil = null;
	/**
	 * These public statics are written by the constructor, some of them through this, so each
	 * construction replaces the helpers that every instance and every static method shares.
	 */
	public static DataAccessUtil dataAccess = null;
	public static ChangeTemplateUtil chgTpltUtil = null;
	public static ServiceDeskUtil serviceDeskUtil = null;
	/**
	 * Compared against the SITEID input so that the string 0 is stored as no site rather than as a
	 * site id.
	 */
	public static final String STRING_ZERO = "0";
	public static CMQueryUtil cmQUtil = null;
	public static HdCMDBUtil hdCmdbUtil = null;
	public static CMDBUtil cmdbUtil = null;
	private static CMPlanningReview cmPlngRvw = null;
	public static NotificationUtil nUtil = null;
	private static WorkOrderUtil woUtil = null;
	private static ChangeWFConfigUtil cwfUtil = null;
	
	/**
	 * Protected; callers obtain an instance through getInstance, which may also return a class
	 * registered under CM_SUBMISSION. Each helper singleton is fetched once here and stored, most
	 * of them in static fields.
	 */
	protected CMSubmission() throws Exception
	{
		this.rUtil = ResourcesUtil.getInstance();
		this.nUtil = NotificationUtil.getInstance();
		this.pcUtil = ProblemAndChangeUtil.getInstance();
		this.dataAccess = DataAccessUtil.getInstance();
		this.chgTpltUtil = ChangeTemplateUtil.getInstance();
		this.serviceDeskUtil = ServiceDeskUtil.getInstance();
		cmQUtil = CMQueryUtil.getInstance();
		hdCmdbUtil = HdCMDBUtil.getInstance();
		cmdbUtil = CMDBUtil.getInstance();
		cmUtil = ChangeManagementUtil.getInstance();
		cmPlngRvw = CMPlanningReview.getInstance();
		cmAdmin = ChangeAdminUtil.getInstance();
		woUtil = WorkOrderUtil.getInstance();
	
		this.cwfUtil = ChangeWFConfigUtil.getInstance();

	}
	
	/**
	 * Lazily creates the shared instance: it first asks ServiceDeskUtil for a class configured
	 * under the key CM_SUBMISSION and falls back to a plain CMSubmission only when that lookup
	 * yields null; later calls return the cached object.
	 */
	public static CMSubmission getInstance() throws Exception
	{
		logger.entering("ChangeManagementUtil", "getInstance()");
		if(cmSubmn == null)
		{
			ServiceDeskUtil.getInstance();
			cmSubmn = (CMSubmission)ServiceDeskUtil.getUtilClassInstance("CM_SUBMISSION", null);
			if(cmSubmn == null)
			{
				cmSubmn = new CMSubmission();
			}
		}
		logger.exiting("ChangeManagementUtil", "getInstance()");
		return cmSubmn;
	}
	
	/**
	 * Loads through the site-rule lookup of ChangeApprovalListener; the Long overload below
	 * converts its id to a string first and therefore throws NullPointerException when the id is
	 * null.
	 */
	public DataObject getChangeDO(String changeId) throws Exception
	{
		return ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
	}
	
	public DataObject getChangeDO(Long changeId) throws Exception
	{
		return ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
	}
	
	
	/**
	 * Reads through cmUtil.getChangeDetailsFromThreadLocal, while fetchChangeDetailsTable below
	 * queries CMQueryUtil.getChangeDetailsTableDO directly; updateBasicChangeDetails and
	 * saveCmCoCrValues call resetChangeDetailsInThreadLocal after saving.
	 */
	public DataObject getChangeDetailsTable(Long changeId) throws Exception
	{
		return this.cmUtil.getChangeDetailsFromThreadLocal(changeId);
	}
	
	public DataObject fetchChangeDetailsTable(Long changeId) throws Exception
	{
		return this.cmQUtil.getChangeDetailsTableDO(changeId);
	}
	
	/**
	 * Copies a loaded change into the template field list in place, setting the value and, for
	 * lookups, the display value of each field by its name. The loop remembers the stage id it
	 * last saw, so WFSTATUSID gets its allowed statuses narrowed only when WFSTAGEID comes earlier
	 * in allFields; otherwise the status field keeps its full allowed list.
	 */
	private void getChangeDetails(ArrayList allFields, DataObject dataObject, Long userId) throws Exception
	{
		logger.entering("CMSubmission", "getChangeDetails", new Object[]{dataObject});
		long start = System.currentTimeMillis();
		Row changeRow = dataObject.getRow("ChangeDetails");
		Row descRow = dataObject.getRow("ChangeToDescription");
		Iterator serVals = dataObject.getRows("ChangeToService");
		Iterator assetVals = dataObject.getRows("ChangeToCI");
		Row udfVals = dataObject.getRow("Change_Fields");
		Long changeId = (Long)changeRow.get("CHANGEID") ;
			
		//Setting values to the fields
		Long sgId = null ;
		for(Iterator iter= allFields.iterator(); iter.hasNext();)
		{
			FieldDetail fd = (FieldDetail)iter.next();
			if(fd.getName().equals("WFSTAGEID"))
			{
				sgId = (Long)changeRow.get("WFSTAGEID");
				fd.setValue(sgId);
			}
			else if(fd.getName().equals("WFSTATUSID"))
			{
				Long stId = (Long)changeRow.get("WFSTATUSID");
				fd.setValue(stId);
				logger.log(Level.FINE, "getChangeDetails() "+changeId+" setting status list for the stage: "+sgId);
				if(sgId!=null)
				{
					Long wfID = changeRow.get("WFID")!=null ? (Long)changeRow.get("WFID") : null;
					setStatusListForGivenStage(wfID,sgId,stId,fd);
				}
			}
			else if(fd.getName().equals("TECHNICIANID"))
			{
				Long techId = (Long)changeRow.get("TECHNICIANID");
				fd.setValue(techId);
				if(techId!=null)
				{
					// Display names come from FIRST_NAME of the ChangeOwner alias joined into the
					// DataObject; a change with no owner gets an empty display value.
					fd.setDisplayValue((String)dataObject.getFirstValue("ChangeOwner",  "FIRST_NAME"));
				}
				else
				{
					fd.setDisplayValue("");
				}
			}
			else if(fd.getName().equals("INITIATORID"))
			{
				Long initId = (Long)changeRow.get("INITIATORID");
				fd.setValue(initId);
				// Unlike the owner and manager branches, a null initiator leaves the display value
				// as the template set it.
				if(initId!=null)
				{
					fd.setDisplayValue((String)dataObject.getFirstValue("ChangeRequester",  "FIRST_NAME"));
				}
			}
			else if(fd.getName().equals("CHANGEMANAGERID"))
			{
				Long cmId = (Long)changeRow.get("CHANGEMANAGERID");
				fd.setValue(cmId);
				if(cmId!=null)
				{
					fd.setDisplayValue((String)dataObject.getFirstValue("ChangeManager",  "FIRST_NAME"));
				}
				else
				{
					fd.setDisplayValue("");
				}
			}
			else if(fd.getName().equals("SUBCATEGORYID"))
			{
				Long val = (Long)changeRow.get(fd.getName());
				fd.setValue(val);
				fd.setDisplayValue(SDUtil.getSubCategoryName(val,""));
			}
			else if(fd.getName().equals("ITEMID"))
			{
				Long val = (Long)changeRow.get(fd.getName());
				fd.setValue(val);
				fd.setDisplayValue(SDUtil.getItemName(val,""));
			}
			else if(fd.getName().equals("SITEID"))
			{
				Long val = (Long)changeRow.get(fd.getName());
				// A change without a site is shown as site 0, so this field value is never null.
				if(val == null)
				{
					fd.setValue(0l);
				}
				else
				{
					fd.setValue(val);
				}
			}
			else if(fd.getName().equals("ASSETID"))
			{
				// Fetches a fresh row iterator here; each CIID becomes a key mapped to the display
				// name CMDBUtil gives for it, and that map becomes the field value. With no CI
				// rows the value is null rather than an empty map.
				assetVals = dataObject.getRows("ChangeToCI");
				if ( assetVals != null && assetVals.hasNext() )
				{
					if ( assetVals.hasNext() )
					{
						HashMap assetMap = new HashMap();
						while ( assetVals.hasNext() )
						{
							Row val = (Row) assetVals.next();
							Long ciid = (Long)val.get("CIID");
							String assetName = CMDBUtil.getInstance().getCINameToDisplay(ciid);
							assetMap.put(ciid, assetName);
						}
						logger.log(Level.FINE, "getChangeDetails(): "+changeId+" - produced asset map"+assetMap);
						fd.setValue( assetMap );
					}
				}
				else
				{
					fd.setValue(null);
				}
			}
			else if(fd.getName().equals("SERVICEID"))
			{
				// Uses the iterator taken at the start of the method. Names come from the table
				// SDUtil.serviceDefinition(null, true) returns, and an id missing from that table
				// maps to a null name; no service rows gives a null value.
				if ( serVals != null && serVals.hasNext() )
				{
					if ( serVals.hasNext() )
					{
						Hashtable<Long, String> idVsName = SDUtil.serviceDefinition(null,true);
						HashMap<Long, String> serMap = new HashMap<Long, String>();
						while ( serVals.hasNext() )
						{
							Row val = (Row) serVals.next();
							Long serID = (Long)val.get("SERVICEID");
							serMap.put(serID,idVsName.get(serID));
						}
						fd.setValue( serMap );
					}
				}
				else
				{
					fd.setValue( null );
				}
				
			}
			
			//setting the description
			else if ( fd.getName().equals("DESCRIPTION") && descRow != null )
			{
				fd.setValue(descRow.get("FULL_DESCRIPTION"));
				fd.setDisplayValue((String)descRow.get("FULL_DESCRIPTION"));
			}
			//setting the title
			else if(fd.getName().equals("TITLE"))
			{
				fd.setValue(changeRow.get("TITLE"));
				fd.setDisplayValue((String)changeRow.get("TITLE"));
			}
			
			else if ( fd.getName().indexOf("UDF") != -1 )
			{
				Object val = udfVals!=null ? udfVals.get(fd.getName()) : null ;
				fd.setValue(val);
				if(val == null){
					fd.setDisplayValue("");
				}
				else{
					fd.setDisplayValue(val.toString());
				}					
			}
			else if(fd.getName().equals("STATUSCOMMENTS"))
			{
					// The status comment is never prefilled, so each form opens with an empty
					// comment box.
					fd.setValue("");
					fd.setDisplayValue("");
			}
			else
			{
				// Every other field is read from the ChangeDetails column of the same name, with
				// no display value set.
				Object val = changeRow.get(fd.getName());
				fd.setValue(val);
			}			
		}
		logger.log(Level.FINE,"getChangeDetails():"+changeId+" All field list: "+ allFields);
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", (end-start));
		logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
	}
	
	
	/**
	 * Runs the edit on a freshly loaded change, then asks AccessTheChange whether status or stage
	 * and workflow changed, and runs workflow through ChangeOldUIUtil with the status comment.
	 * Those checks receive the DataObject that the four-argument call has already edited in place,
	 * together with the raw input map.
	 */
	public DataObject updateBasicChangeDetails(String changeId, HashMap bfKeyVals, String realPath) throws Exception
	{
		DataObject dataObject = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
		DataObject DO = updateBasicChangeDetails(changeId, dataObject, bfKeyVals, realPath);
		
		 boolean isStatusUpdate = AccessTheChange.getInstance().hasStatusChanged(dataObject, bfKeyVals);
	     boolean isStageUpdate = AccessTheChange.getInstance().hasStageOrWorkflowChanged(dataObject, bfKeyVals);
	     ChangeOldUIUtil.getInstance().executeWorkflowFromUI(Long.valueOf(changeId), null, isStatusUpdate,isStageUpdate, (String) bfKeyVals.get("STATUSCOMMENTS"));
		 return DO;
	}

	
	/**
	 * Applies form input to one change. Keys of bfKeyVals are column names holding strings, except
	 * ISRETROSPECTIVE (also read as ISRETROSPECTIVEHID), SERVICEID and ASSETID (String arrays),
	 * INLINEIMAGES, attId, mode and reqName. An absent key leaves String, Boolean and Long columns
	 * unchanged, but clears the scheduled times and, through the link handlers, the service links
	 * and for non-requesters the asset links. Failures in action triggers and notifications after
	 * commit are only logged.
	 */
	public DataObject updateBasicChangeDetails(String changeId, DataObject dataObject, HashMap bfKeyVals, String realPath) throws Exception
	{
		long start = System.currentTimeMillis();
		logger.log(Level.FINE,"updateBasicChangeDetails():  ChangeID:: "+changeId+ " Values passed from Client: "+bfKeyVals+" Passed (Fetched) DO:: "+dataObject);
		// Parsing up front makes a non-numeric changeId fail before any row is touched.
		Long chId = new Long(changeId);
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		ResourceBundle bnd =ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		if(dataObject == null)
		{
			dataObject = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
		}
		
		// mode must be present: it is compared with globaledit inside the transaction without a
		// null check, and globaledit is what turns on the attachment sync and the saving of extra
		// roles.
		Object mode = bfKeyVals.get("mode");
		HashMap<String,HashMap<Long,ArrayList>> usersToBeNotified = null;
		Boolean hasSSTChanged = false;
		Boolean hasSETChanged = false;
		Boolean hasSLAFieldsChanged = false;
		// Read before any edit so that applySLAForChange receives the SLA the change had on entry.
		Long currentSLA = (Long) dataObject.getRow("ChangeDetails").get("SLAID");
		boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
		boolean resetApprovals = false;
		DataObject oldChangeDO = null;
		JSONObject oldChangeJSON = null; 
		// With action triggers on, a clone of the change and its API JSON are taken before any
		// edit, so the Edit trigger after commit can be given both the old and the new state.
		if (isTriggerEnabled) {
               oldChangeDO = (DataObject)dataObject.clone();
               boolean skipAuth = true;
               boolean removeInternalFields = true;
               oldChangeJSON = new JSONObject().put("change_info",ChangeODAPIUtil.getInstance().getChange(chId, skipAuth,removeInternalFields));
		}
		// Filled by updateServiceDetails and updateAssetDetails with the ids before and after the
		// edit; the CMDB step turns each pair into Added, Removed and Nochange lists.
		List<Long> currentSerList = new ArrayList<Long>();
		List<Long> newSerList = new ArrayList<Long>();
		List<Long> currentAssetList = new ArrayList<Long>();
		List<Long> newAssetList = new ArrayList<Long>();
	    Boolean hasTemplateChanged = false;
		
	    
		Row changeRow = dataObject.getRow("ChangeDetails");
		Row descRow = dataObject.getRow("ChangeToDescription");
		
		boolean isPreApprovalReset = false;
		String stComment = null;
		boolean isStUpdated = false;
		boolean isSiteChanged = false;
		String modifiedAttachments = "";
		
		Long compTimeL = null;
		Boolean itsClosing = false;
		Boolean isPrevClosing = false;
		
        //for change roles mail
        HashMap<String,String> notifyCMCOCR = new HashMap<String,String>(3);
		// Previous holders of the three role columns, whose non-login keys are deleted after the
		// save; delUsers below instead maps a role id to its replaced holder for
		// notifyRemovedUsers.
		ArrayList removedCMCOCR = new ArrayList();
		
		// Captured before the loop; the WFSTATUSID branch reads it again just before overwriting
		// the column, and the post-commit workflow check compares it with the saved status.
		Long prevStatusID = (Long) changeRow.get("WFSTATUSID");
		Long prevStageID = (Long) changeRow.get("WFSTAGEID");
		Long curStageID = null;
		Long newStatus = null;
		Long groupID = null;
		HashMap<Long,ArrayList> delUsers = new HashMap<Long,ArrayList>();
		
		// Parallel tables: types at index i decides how columns at index i is read, and both hold
		// 28 entries, so a new column needs its type at the same index. Order matters because
		// WFSTATUSID comes before COMPLETEDTIME, so the closing flags are already set when the
		// completed time is handled.
		String[] columns = new String[] {"TITLE","FULL_DESCRIPTION", "STATUSCOMMENTS" ,"ISRETROSPECTIVE"
				, "CHANGEMANAGERID", "WFSTAGEID", "WFSTATUSID", "WFID", "TEMPLATEID", "REASONFORCHANGEID", "IMPACTID", "PRIORITYID",
				"RISKID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TECHNICIANID", "SCHEDULEDSTARTTIME",
				"SCHEDULEDENDTIME", "URGENCYID", "CHANGETYPEID", "SERVICEID", "ASSETID", "COMPLETEDTIME", "CREATEDTIME", "SITEID", "GROUPID","INITIATORID"};
		String[] types = new String[] { "String", "String", "String", "Boolean", "Long", "Long", "Long", "Long", "Long", "Long", "Long", "Long", 
				"Long", "Long", "Long", "Long", "Long", "Time", "Time", "Long", "Long", "Multiple", "Multiple", "Time","Time", "Long", "Long", "Long" };
		
		// One history row covers this whole edit; its id hisId tags every diff row added below and
		// in updateUDFDetails. updateServiceDetails and updateAssetDetails look up a ChangeHistory
		// row in the same DataObject and create one only when none is found.
		Row historyRow = pcUtil.createHistoryRow(chId, userId, "UPDATE", "Change");
		Object hisId = historyRow.get("HISTORYID");
		dataObject.addRow(historyRow);
	
		for ( int cnt = 0; cnt < columns.length; cnt++ )
		{
			String value = null;
			String type = types[cnt];
			// Boolean columns read their own keys below and Multiple columns read String arrays,
			// so only the remaining types take a string value here.
			if(!type.equals("Boolean")&&!type.equals("Multiple"))
				value = (String) bfKeyVals.get(columns[cnt]);
			Object prevValue = null;
			if(type.equals("String"))
			{
				if (value != null )
				{
					// The description lives in ChangeToDescription, created when missing. The text
					// passes through getModifiedDescription, a trimmed plain copy with 245 passed
					// as the limit goes to ChangeDetails.DESCRIPTION, and inline image URLs are
					// then rewritten; value ends as that final text so the history diff compares
					// what is actually stored.
					if(columns[cnt].equals("FULL_DESCRIPTION"))
					{
						if ( descRow == null )
						{
							descRow = new Row("ChangeToDescription");
							descRow.set("CHANGEID", changeId);
							dataObject.addRow(descRow);
						}
						prevValue = descRow.get("FULL_DESCRIPTION");
						value = pcUtil.getModifiedDescription(value);
						descRow.set("FULL_DESCRIPTION", value);
						dataObject.updateRow(descRow);
						String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(
								value, 245);
						changeRow.set("DESCRIPTION", trimmedDesc);
						String[] images = null;
						// INLINEIMAGES arrives as one String for a single image or as a String
						// array for several; both shapes are turned into an array.
						Object img = (Object) bfKeyVals.get("INLINEIMAGES");
						if(img instanceof String)
						{
							images = new String[1];
							images[0] = (String) img;
						}
						else
						{
							images = (String[]) img;
						}
						String fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String) descRow.get("FULL_DESCRIPTION"), changeRow.get("CHANGEID"), images,(String) bfKeyVals.get("MOD_IND"),(String) null ,realPath);
						descRow.set("FULL_DESCRIPTION", fullDesc);
						dataObject.updateRow(descRow);
						value = fullDesc;
					}
					else if (columns[cnt].equals("STATUSCOMMENTS"))
					{
						// Status comments are not a column of the change row; the text is kept for
						// updateChangeStatusComments after commit, and the history block below
						// skips this column.
						stComment = value;
					}
					else
					{
						prevValue = changeRow.get(columns[cnt]);
						changeRow.set(columns[cnt], value);
					}
				}
	
			}
			else if (type.equals("Boolean"))
			{
				// The HID key wins when present. Only the exact strings true and false change the
				// column; any other value, or no key at all, leaves it as it was.
				if(bfKeyVals.containsKey(columns[cnt] + "HID"))
				{
					value = (String) bfKeyVals.get(columns[cnt] + "HID");
				}
				else
				{
					value = (String) bfKeyVals.get(columns[cnt]);
				}
				prevValue = changeRow.get(columns[cnt]);
				if (value != null && value.equals("true"))
				{
					changeRow.set(columns[cnt], Boolean.TRUE);
				}
				else if (value != null && value.equals("false"))
				{
					changeRow.set(columns[cnt], Boolean.FALSE);
				}
			}
			else if (type.equals("Long"))
			{
				// Numeric ids: a null, empty or 0 value skips the update, except that INITIATORID
				// 0 is still processed when reqName is anything but the empty string, so a
				// requester can be given by name alone. A key present with such a value falls to
				// the clearing branch below.
				if (value != null && (!value.equals("0") || (( columns[cnt].equals("INITIATORID"))&&(!"".equals(bfKeyVals.get("reqName"))))  ) && !value.equals(""))
				{
					if (columns[cnt].equals("CHANGETYPEID"))
					{
						prevValue = changeRow.get(columns[cnt]);
						Long val = new Long(value);
						changeRow.set(columns[cnt], val);
					}
					else if (columns[cnt].equals("SITEID"))
					{
						prevValue = changeRow.get(columns[cnt]);
						Long val = null;
						// Site 0 becomes null, meaning no site; the column is written only when
						// sites are enabled, although prevValue is still read for the history
						// comparison.
						if(value!=null && !value.equals(STRING_ZERO) && !value.equals(STRING_ZERO))
						{
							val = new Long(value);
						}
						if(ServiceDeskUtil.getInstance().isSiteEnabled())
						{
					    	changeRow.set(columns[cnt], val);
						}
						if(val != null || prevValue != null || (val != null && val.equals(prevValue)))
							isSiteChanged = true;
					}
					else if (columns[cnt].equals("TECHNICIANID"))
					{
						// Setting or changing the owner queues a ChangeOwner notification;
						// replacing an earlier owner also lists the old id in delUsers under the
						// ChangeOwner role id and in removedCMCOCR.
						prevValue = changeRow.get(columns[cnt]);
						Long val = new Long(value);
						changeRow.set( columns[cnt], val );
						if(prevValue == null || !val.equals((Long)prevValue)){
						   notifyCMCOCR.put("ChangeOwner",columns[cnt]);
						}
						
						if ( prevValue != null && !prevValue.equals(val))
						{
						     ArrayList delUser = new ArrayList();
						     delUser.add(prevValue);
						     delUsers.put(cmAdmin.getRoleID("ChangeOwner"), delUser);
						     removedCMCOCR.add(prevValue);
						}
					}
					else if (columns[cnt].equals("CHANGEMANAGERID"))
					{
						// Same bookkeeping as the owner branch, under the ChangeManager role.
						prevValue = changeRow.get(columns[cnt]);
						Long val = new Long(value);
						changeRow.set( columns[cnt], val );
						
						if (prevValue == null || !val.equals((Long)prevValue) ){
						    notifyCMCOCR.put("ChangeManager",columns[cnt]);
						}
						if ( prevValue != null && !prevValue.equals(val))
						{
						        removedCMCOCR.add(prevValue);
						        ArrayList delUser = new ArrayList();
						        delUser.add(prevValue);
						        delUsers.put(cmAdmin.getRoleID("ChangeManager"), delUser);
						}
					}
					else if (columns[cnt].equals("INITIATORID"))
					{
						// Resolves the requester from an id and a name. With both blank nothing is
						// set and value becomes null. Otherwise a blank id falls back to the
						// current user, and woUtil.checkForUser, also given the site from the
						// input under MSP licensing, returns the id string to store; a null return
						// leaves the column as it was.
						prevValue = changeRow.get(columns[cnt]);
						String reqId = (String) bfKeyVals.get("INITIATORID");
						String reqName = (String) bfKeyVals.get("reqName");
						Long  usrId = null;
						boolean userEmpty =  false ;
						if((reqId == null && ( reqName == null || reqName.equals(""))) || (reqId!=null && reqId.equals("") && reqName.equals("")))
							userEmpty = true ;
						if (!userEmpty) 
						{
						    Long rId = null;
						    if(reqId!=null && !reqId.equals(""))
						           rId = new Long(reqId);
						    if(rId == null)
						        rId = userId;
							if(ServiceDeskUtil.getInstance().isMSPLicense()){  // MSP
								String siteIdStr = (String) bfKeyVals.get("SITEID");
								Long siteIdL = null;
								if(siteIdStr != null)
								{
									 siteIdL = new Long(siteIdStr);
								}
								reqId = woUtil.checkForUser(rId, reqName, siteIdL);
							}else{  // MSP
							reqId = woUtil.checkForUser(rId, reqName);
							}  // MSP
							if (reqId != null)
							{
								value = reqId.toString();
								changeRow.set("INITIATORID", new Long(reqId));
								usrId = new Long(reqId);
							}
						}
						else{
						    value = null;
						}
						
						// Notifies the requester role on a first assignment or a change of id; a
						// previous holder whose id differs from the resolved one, including a
						// failed or empty resolution, is recorded as removed.
						if(prevValue == null || (usrId!=null && !usrId.equals(prevValue))){
							notifyCMCOCR.put("ChangeRequester",columns[cnt]);
						}
						
						if ( prevValue != null && !prevValue.equals(usrId))
						{
							removedCMCOCR.add(prevValue);
						    ArrayList delUser = new ArrayList();
						    delUser.add(prevValue);
						    delUsers.put(cmAdmin.getRoleID("ChangeRequester"), delUser);
							
						}
					}
					else if ( columns[cnt].equals("WFSTATUSID") )
					{
						// Looks up the Completed and Canceled status ids of the Close stage.
						// itsClosing is true when the new status is one of them and isPrevClosing
						// when the old one is; both steer COMPLETEDTIME later in the loop. Moving
						// to Canceled also cancels the tasks of the change right here in the loop.
						prevStatusID = (Long) changeRow.get(columns[cnt]);
						newStatus = new Long(value);
						prevValue = changeRow.get(columns[cnt]);
						changeRow.set( columns[cnt], new Long(value) );
						
						Long compId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
						Long cancId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
						itsClosing = (newStatus.equals(compId))||(newStatus.equals(cancId));
						isPrevClosing = (new Long (prevStatusID.longValue())).equals(compId)||(new Long (prevStatusID.longValue())).equals(cancId);
						if(newStatus.equals(cancId))
						{
							cmQUtil.cancelTasksAssociatedToChange(chId);
						}
					}
					else if ( columns[cnt].equals("WFSTAGEID") )
					{
						// A stage id different from the stored one sets resetApprovals; the
						// approval levels of the new stage are handled after commit.
						curStageID = new Long(value);
						prevValue = changeRow.get(columns[cnt]);
						if(!curStageID.equals(prevValue))
						{
							resetApprovals = true;
						}
						changeRow.set( columns[cnt], curStageID );
					}
					else if ( columns[cnt].equals("GROUPID"))
					{
						groupID = new Long(value);
						prevValue = changeRow.get(columns[cnt]);
						changeRow.set( columns[cnt], groupID);
					}
					else if (columns[cnt].equals("TEMPLATEID"))
					{
						// ISEMERGENCY follows the template: true for an emergency template and
						// false otherwise, whenever TEMPLATEID passes the value check above.
						if ( bfKeyVals.get("TEMPLATEID") != null && chgTpltUtil.isEmergencyTemplate( (String) bfKeyVals.get("TEMPLATEID")) )
						{
							changeRow.set("ISEMERGENCY", Boolean.TRUE);
						}
						else
						{
							changeRow.set("ISEMERGENCY", Boolean.FALSE);
						}
						prevValue = changeRow.get(columns[cnt]);
						changeRow.set( columns[cnt], new Long(value) );
					}
					else
					{
						prevValue = changeRow.get(columns[cnt]);
						changeRow.set( columns[cnt], new Long(value) );
					}
				}
				else if(bfKeyVals.containsKey(columns[cnt]))
				{
					prevValue = changeRow.get(columns[cnt]);
					if(prevValue != null){
	                    if(columns[cnt].equals("CHANGEMANAGERID") || columns[cnt].equals("TECHNICIANID") || columns[cnt].equals("INITIATORID")){
	                        
	                        removedCMCOCR.add(prevValue);
	                    }
					}
					changeRow.set(columns[cnt], null);
					value = null;
				}
				// Runs on every edit, whether or not CHANGETYPEID was sent. With the key absent
				// prevValue stays null, so isPreApprovalReset returns false; when the type is
				// cleared, value is null and the result depends only on whether the old type was
				// pre-approved.
				if(columns[cnt].equals("CHANGETYPEID"))
				{
					isPreApprovalReset = isPreApprovalReset(prevValue==null?null:prevValue.toString(),value);
				}
			}
			else if(type.equals("Time"))
			{
				// COMPLETEDTIME depends on the status flags set earlier. Closing: the given date,
				// or now when blank, is stored and written back into bfKeyVals. Reopening: the
				// time is cleared unless a different date is supplied. Otherwise a non-empty date
				// is stored only if it differs, an empty string clears it, and a missing key
				// leaves it.
				prevValue = changeRow.get(columns[cnt]);
				if(columns[cnt].equals("COMPLETEDTIME"))
				{
					if (itsClosing)
					{
						Long crTime = null;
						if ( value != null && !value.equals("") )
						{
							crTime = DateTime.dateInLong(value);
						}
						else{
							crTime = new Long(System.currentTimeMillis());
						}
						changeRow.set(columns[cnt], crTime);
						value = crTime.toString();
						bfKeyVals.put(columns[cnt], value);
						logger.log(Level.FINE,"updateBasicChangeDetails(): Completed Time updated with the value: "+value+" inside Case1 block");
					}
					else if (isPrevClosing)
					{
						Long crTime = null;
						if ( value != null && !value.equals("") )
						{
							//update only if the prev and current values are different.
						    crTime = DateTime.dateInLong(value);
						    if(prevValue.equals(crTime))
						    {
						    	crTime = null;
						    }
						}
						changeRow.set(columns[cnt], crTime);
						if( crTime!= null)
						value = crTime.toString();
						bfKeyVals.put(columns[cnt], value);
						logger.log(Level.FINE,"updateBasicChangeDetails(): Completed Time updated with the value: "+value+" inside Case2 block");
					}
					else
					{
						if ( value != null && !value.equals(""))
						{
				    		Long crTime = DateTime.dateInLong(value);
				    		if (prevValue!=null && !prevValue.equals(crTime) || (prevValue==null && crTime!=null)){
					    		changeRow.set(columns[cnt], crTime);
					    		value = crTime.toString();
					    	}
					    	logger.log(Level.INFO,"updateBasicChangeDetails(): Completed Time updated with the value: "+value+" inside Case3 block");
		                }
						else if ("".equals(value))	              
						{
							value = null;
							changeRow.set(columns[cnt], value);
						}
					}
				}
				else
				{
					// For CREATEDTIME and the scheduled times a date string is parsed with
					// DateTime.dateInLong; null, empty or -1 clears a scheduled time even when its
					// key was not sent, while CREATEDTIME is never cleared.
					if ( value != null && !value.equals("") && !"-1".equals(value) )
					{
						long crTime = DateTime.dateInLong(value);
						changeRow.set(columns[cnt], new Long(crTime));
						value = new Long(crTime).toString();
					}
					else if (!columns[cnt].equals("CREATEDTIME"))
					{
						value = null;
						changeRow.set(columns[cnt], value);
					}
				}
			}
			else if(type.equals("Multiple"))
			{
				// Service and asset edits add and delete their own link rows and history rows; any
				// service change counts toward hasSLAFieldsChanged, while asset changes do not.
				if(columns[cnt].equals("SERVICEID"))
				{
				    boolean hasServicesChanged = updateServiceDetails(dataObject,(String [] )bfKeyVals.get(columns[cnt]) ,(Long) changeRow.get("CHANGEID") ,currentSerList,newSerList);
				    hasSLAFieldsChanged = hasSLAFieldsChanged || hasServicesChanged;
				}
				else if(columns[cnt].equals("ASSETID"))
				{
				    updateAssetDetails(dataObject,(String [] )bfKeyVals.get(columns[cnt]) ,(Long) changeRow.get("CHANGEID") , currentAssetList,newAssetList);
				}
			}
			logger.log(Level.FINE,"updateBasicChangeDetails(): Column to be updated: "+columns[cnt] +" PrevValue:"+prevValue+ "CurrentValue "+value);
			// Previous and new values are compared as strings; a difference in CHANGETYPEID,
			// IMPACTID, RISKID or CATEGORYID flags an SLA recalculation, and a difference in
			// scheduled start or end sets its own flag.
			if((prevValue == null && value != null)||(prevValue != null && value == null)||(prevValue != null && value != null && !prevValue.toString().equals(value.toString())))
			{
				if(columns[cnt].equals("ISEMERGENCY")||columns[cnt].equals("IMPACTID")||columns[cnt].equals("RISKID")||columns[cnt].equals("CATEGORYID")||columns[cnt].equals("CHANGETYPEID")||columns[cnt].equals("SERVICEID"))
				{
					hasSLAFieldsChanged = true;
				}
				else if(columns[cnt].equals("SCHEDULEDSTARTTIME"))
					hasSSTChanged = true;
				else if(columns[cnt].equals("SCHEDULEDENDTIME"))
					hasSETChanged = true;
			}
			// Diff rows are written only for columns sent by the form or their HID key, never for
			// Multiple columns or STATUSCOMMENTS. A real WFSTATUSID difference sets isStUpdated,
			// which gates status comments and workflow after commit; for example a stored status 3
			// with input 4 writes a diff from 3 to 4 and sets the flag.
			if(!type.equals("Multiple")&&!columns[cnt].equals("STATUSCOMMENTS")&&(bfKeyVals.containsKey(columns[cnt])||bfKeyVals.containsKey(columns[cnt] + "HID")))
			{
				if(prevValue == null && value != null)
				{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], "", value.toString(),"Change"));
				}
				else if(prevValue != null && value == null)
				{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), "","Change"));
				}
				else if(prevValue != null && value != null && !prevValue.toString().equals(value.toString()))
				{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), value.toString(),"Change"));
					if(columns[cnt].equals("WFSTATUSID"))
					{
						isStUpdated = true;
					}
				}
			}
			// Flags a template switch only when the change already had a template; the CMDB step
			// uses it to move counts between the Change and EmergencyChange modules.
			if(columns[cnt].equals("TEMPLATEID") && ((prevValue != null && !prevValue.toString().equals(value.toString()))  ) ){
				hasTemplateChanged = true;
			}
		}
		// Begins a transaction only when none is active, and commits only one it began, so a
		// caller already inside a transaction keeps control of commit.
		boolean isTransactionStarted = false;
		try
		{
			if ( rUtil.getUserTransaction().getStatus() != javax.transaction.Status.STATUS_ACTIVE )
			{
				rUtil.getUserTransaction().begin();
				isTransactionStarted = true;
			}
			logger.log(Level.INFO,"updateBasichChangeDetails():  ChangeID:: "+changeId+ "isPreApprovalReset :" + isPreApprovalReset +" stUpdated:" + isStUpdated );
			// Approval details are updated before the rows are saved; isPreApprovalReset is true
			// when the change type moved off a pre-approved type.
			cmUtil.updateApprovalDetails(dataObject, changeRow, isPreApprovalReset);
			// globaledit syncs attachments with the ids in attId: attachments listed in the input
			// are kept, the others are bulk-deleted, and input ids not yet attached are
			// bulk-added. For example, attached 1 and 2 with input 2 and 3 keeps 2, adds 3 and
			// deletes 1. The names go into modifiedAttachments for the edit notification.
			if ( mode.equals( "globaledit" ) ) 
			{
			    List<Long> inputIds = new ArrayList<Long>();
				if(bfKeyVals.get("attId")!=null){
					String[] attIDs = (String[]) bfKeyVals.get("attId");
		             for(String attID : attIDs)
		            {   
		                  inputIds.add(Long.valueOf(attID));
		            }
				}
			    
	            String reqPath = "changes/"+chId+"/attachments";
	            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject().put("row_count", 50) , reqPath, userId, true, false); // To retrieve the existing attachments associated with the change.
	            JSONArray existingAttachments = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("attachments"); 
	            List<Long> idsToBeRetained = new ArrayList<Long>();
	            List<String> deletedNames = new LinkedList<String>();
	            List<String> addNames = new LinkedList<String>();
	            ArrayList<Long> idsToBeDeleted = new ArrayList<Long>();
	            
	            for(int i=0;i<existingAttachments.length();i++)
	            {
	                 JSONObject attachmentObj = existingAttachments.getJSONObject(i);
	                 Long attachId = attachmentObj.getLong("id");
	                 String attachName = attachmentObj.getString("name");
	                 if(inputIds.contains(attachId))  // To retain the old existing attachments which is present in input attachments and avoid unnecessary deletion and addition.
	                 {
	                     idsToBeRetained.add(attachId);
	                 }
	                 else  // To remove the existing attachments which is not there in the input
	                 {
	                     deletedNames.add(attachName);  // To store the names of the removed attachments for Property Page.
	                     idsToBeDeleted.add(attachId);
	                 }
	                 
	                 
	            }
	            
	            // To add the attachments which is newly added.
	            List<Long> idsToBeAdded = new ArrayList<Long>(inputIds);
	            idsToBeAdded.removeAll(idsToBeRetained);
	            
	            if(!idsToBeAdded.isEmpty())
	            {
	                // Converting the list to JSONArray.
	                JSONArray input = new JSONArray();
	                idsToBeAdded.forEach(id -> {
	                        input.put(new JSONObject().put("id", id));
	                });
	                // To update the change object with the newly added attachments and retrieve the response.
	                APIRequest updateReq = SDPAPIUtil.invokeBulkUpdateAPI("attachment", reqPath, input, userId, false, false, false, false, null, false, Boolean.FALSE);
	                Object attachments = updateReq.result.getResultJSON(EntityOperation.GET).get("attachments");
	                // The update response holds either one attachment object or several, so both
	                // shapes are turned into an array before reading names.
	                JSONObject[] attachmentsArray = (attachments instanceof JSONObject) ? new JSONObject[]{(JSONObject) attachments} : (JSONObject[])attachments;
	                for(JSONObject attach : attachmentsArray)
	                {
	                    addNames.add(attach.getString("name"));
	                }
	                modifiedAttachments += " "+bnd.getString("sdp.itil.propview.added")+":"+addNames;  // To store the names of the added attachments for Property Page.
	            }
	            
	            if(!idsToBeDeleted.isEmpty())
	            {
	                // To remove the unwanted attachments associated with the change.
	                Long[] idsArray = idsToBeDeleted.toArray(new Long[0]);
	                idsArray = idsToBeDeleted.toArray(idsArray);
	                SDPAPIUtil.invokeBulkDelete("attachment", idsArray, reqPath, userId, false, false, false, null, Boolean.FALSE);
	                modifiedAttachments += " "+bnd.getString("sdp.itil.propview.deleted")+": "+deletedNames;  // To store the names of the removed attachments for Property Page.
	            }
			}

            // UDF values are written into the same DataObject, with diff rows under hisId, before
            // the single save below.
            updateUDFDetails(dataObject, changeId, bfKeyVals, hisId);
			logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+ " For setapproval null: updated stage"+ curStageID+ " - updated status "+newStatus );
			dataObject.updateRow(changeRow);
			// One update call saves the change row, description, links, UDF and history rows
			// together; dataObject then refers to the object the call returns.
			dataObject = ResourcesUtil.getInstance().update(dataObject);
			
            // In globaledit the extra role fields named roleId_ followed by the role id are saved
            // through saveRoles; the returned users are notified only after commit.
            if ( mode != null && mode.toString().equals("globaledit")) 
            {
                HashMap<Long, String[]> roleidVsUserids = getroleidVsUseridsFromChangeDetails(bfKeyVals);
                usersToBeNotified = saveRoles(roleidVsUserids, Long.parseLong(changeRow.get("CHANGEID").toString()), userId, "addRoles");
            }
            // Removed holders of the owner, manager and requester columns lose their non-login
            // keys.
            cmUtil.deleteNonLoginKeys(chId,removedCMCOCR);

			// newStatus stays null when no status was sent, so it falls back to the previous
			// status; updateCMDB then sees no transition and, while the change is open, only
			// adjusts counts for added and removed links.
			if( HdServiceDeskUtil.getInstance().isCMDBEnabled()) {

				HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList, newSerList);
				logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+ " cmdb service diff map"+serviceDiffMap );
				HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList, newAssetList);
				logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+ " cmdb asset diff map"+assetDiffMap );
				if(newStatus == null)
				{
					newStatus = prevStatusID;		
				}
				Boolean isEmergency =(Boolean) dataObject.getRow("ChangeDetails").get("ISEMERGENCY");
				updateCMDB(prevStatusID, newStatus, serviceDiffMap, assetDiffMap, isEmergency,hasTemplateChanged );
			}
			
			if(isTransactionStarted)
			{
				rUtil.getUserTransaction().commit();
			}
		}
		catch (DataAccessException e)
		{
			if(isTransactionStarted){
				rUtil.getUserTransaction().rollback();
			}
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while adding Change "+e.getMessage());
			throw e;
		}
		//Approvals handling
		Long changeIdL = Long.parseLong(changeId);
		Row chgR = dataObject.getRow("ChangeDetails");
		Long wfID = (Long)chgR.get("WFID");
		boolean restrictResetLevels = Boolean.parseBoolean(cmUtil.getChangeConfigParamValue("ChangeApprovals", "RestrictResetLevels")); 
		if(resetApprovals && ChangeApprovalValidator.getInstance().isStageVisited(changeIdL, new JSONArray().put(curStageID)) && (!restrictResetLevels))
		{
			if(wfID==null)
			{
				ChangeOldUIUtil.getInstance().resetApprovalLevels(changeIdL,curStageID);
			}
			else
			{
				ChangeOldUIUtil.getInstance().deleteApprovalLevelsOfAStage(changeIdL,curStageID);								
			}
		}
		
		// SLA is reapplied from the change flags and the SLA id read on entry.
		cmUtil.applySLAForChange(dataObject, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, isSiteChanged, currentSLA);
		// The thread-local change details are reset and getChangeDOWithSiteRule is called again;
		// its result is not used here.
		cmUtil.resetChangeDetailsInThreadLocal();
		ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
		logger.log(Level.FINE, "updateBasicChangeDetails() updated DO"+dataObject);
		// A site change re-scopes group and technician for the change through TaskScopeUtils,
		// using the site now on the row.
		if(isSiteChanged){
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange((Long)changeRow.get("SITEID"), chId, "change");
		} 
		logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+ " updating status comments: is status updated:"+isStUpdated);
		// Only a real status difference in the form reaches here. The comment is saved when
		// change, stage, status and user ids are all set, and workflow runs when the status
		// differs from the one before the edit; a first status of -1 does not count as a change.
		if(isStUpdated)
		{
			Long stageID = (Long)chgR.get("WFSTAGEID");
			Long statusID = (Long)chgR.get("WFSTATUSID");
			if(chId != null & stageID != null & statusID != null & userId != null)  
			{
				String chIdS = chId.toString();
				String stageIDS = stageID.toString();
				String statusIDS = statusID.toString();
				String userIdS = userId.toString();
				logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+chIdS+ " updating status comments: stageid:"+stageIDS+"statusid:"+statusIDS+"userIds:"+userIdS+"comment:"+stComment);
				cmUtil.updateChangeStatusComments(chIdS,stageIDS,statusIDS,userIdS,stComment);
			}
			logger.log(Level.FINE,"updateBasichChangeDetails():  ChangeID:: "+changeId+ " calling notifyandprocesswf() - prevStatusID:"+prevStatusID+" statusID:"+statusID);
			if((prevStatusID == null && statusID!=null && statusID.longValue()!= -1)||(prevStatusID != null && !prevStatusID.equals(statusID)))
			{
				cmUtil.notifyAndProcessWorkflow(chId,stageID,statusID,wfID,userId,stComment);
			}
		}
		
		try
		{
				// Action triggers get the clone and JSON captured on entry; any failure is logged
				// and the committed edit stands.
				if (isTriggerEnabled) 
				{
					ActionExecutionUtil.getInstance().invokeAutoActionExecutor(dataObject,oldChangeDO , chId, "Edit", "change",oldChangeJSON);					
				}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while invoking AutoActionExeceutor");
			e.printStackTrace();
		}
		
		// The Edit notification goes out only when the current stage id is numerically at or above
		// the Approval stage id and Change_Edit notifications are enabled. Role and field notices
		// share one try block, so an exception skips the remaining notices and is only logged.
		Long approvalStageId = cmAdmin.getStageId("Approval");
		Long currentStageId = (Long) changeRow.get("WFSTAGEID");
		try {
            if(mode != null && mode.toString().equals("globaledit")) {
                notifyChangeRoles(usersToBeNotified, Long.parseLong(changeRow.get("CHANGEID").toString()) );
            }

            cmUtil.notifyCMCOCR(dataObject,notifyCMCOCR);
            cmUtil.notifyRemovedUsers(delUsers, chId);
            if(currentStageId >= approvalStageId && nUtil.isNotificationEnabled("Change_Edit"))
                findEditedFieldsAndNotify(dataObject, modifiedAttachments, userId, changeId, bnd);
        }
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error while sending change_edit notification");
			e.printStackTrace();
		}
		
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : updateChangeDetails : $0 ms", (end-start));
		return dataObject;
	}

	/**
     *	Send Edit notification to change users if change already in approval stage.
     *	<br><br><b>Note</b>: This method also handles the translations of the fields.
     * @param dataObject
     * @param modifiedAttachments
     * @throws Exception
     */
    void findEditedFieldsAndNotify(DataObject dataObject, String modifiedAttachments, Long userId, String changeId, ResourceBundle bnd) throws Exception {
        // Reloads the template fields of the change so lookup values can be shown by display name;
        // the ChangeHistoryDiff rows of the passed DataObject name the edited columns.
        ArrayList fields = (ArrayList)getBasicChangeDetails(changeId, userId).get("TEMPLATE_FIELDS");
        boolean isAssetAdded = false;
        boolean isServiceAdded = false;
        Iterator changeValues = dataObject.getRows("ChangeHistoryDiff");

        String editedFields = "";	
        HashMap udfNames = pcUtil.getUDFFieldNames("Change");

        // Attachment changes from the globaledit sync come first; a missing translation falls back
        // to the key text itself.
        if(!modifiedAttachments.equals("")){    
            try{
                editedFields = "<br><b>"+bnd.getString("sdp.common.attachments")+":</b>"+modifiedAttachments;
            }
            catch(Exception e){
                e.printStackTrace();
                logger.log(Level.SEVERE, "Error while getting translation for the key:sdp.common.attachments");
                editedFields = "<br><b>sdp.common.attachments:</b>"+modifiedAttachments;
            }
        }

        while(changeValues.hasNext()){
            Row changedValue = (Row) changeValues.next();
            String columnDBName = changedValue.get("COLUMNNAME").toString();
            // Service and CI diff rows appear once per added or removed link, so each kind is
            // reported only once; CIID is reported under the ASSETID field.
            if(!columnDBName.equals("SERVICEID")) {
                if(columnDBName.equals("CIID")) {
                    if(isAssetAdded) {
                        continue;
                    }
                    columnDBName = "ASSETID";
                    isAssetAdded = true;
                }
            }
            else {
                if(isServiceAdded) {
                    continue;
                }
                isServiceAdded = true;
            }   
            logger.log(Level.INFO, columnDBName+" is edited.");
            String columnNameValuePair = "";
            // Starts with the not-assigned text, which stays when no matching field holds a value.
            String columnValue = bnd.getString("sdp.request.common.notassigned");
            // Text, UDF, ISRETROSPECTIVE and any column whose name contains TIME show the stored
            // new value; the four time columns are formatted for the user and followed by the name
            // of the user's time zone in brackets.
            if(columnDBName.equals("TITLE") || columnDBName.equals("FULL_DESCRIPTION") ||  ( columnDBName.indexOf("UDF") != -1) ||  (columnDBName.indexOf("TIME") != -1) || ( columnDBName.equals("ISRETROSPECTIVE") )  ){				
                columnValue = changedValue.get("CURRENT_VALUE").toString();	
                if((columnDBName.equals("COMPLETEDTIME") || columnDBName.equals("CREATEDTIME") || columnDBName.equals("SCHEDULEDSTARTTIME") || columnDBName.equals("SCHEDULEDENDTIME")) && columnValue != null)
                    columnValue = cmUtil.getTimeAsString(userId, new Long(columnValue)) + "[" + TimeZone.getTimeZone(rUtil.getUserTimeZone(userId)).getDisplayName() + "]";
            }
            else
            {
                // Other columns take the display value of the matching template field, or for
                // SERVICEID and ASSETID the names held in its id-to-name map.
                for(Iterator iterator = fields.iterator(); iterator.hasNext();)
                {
                    FieldDetail field = (FieldDetail)iterator.next();
                    if(field.getName().equals(columnDBName) && field.getValue() != null)
                    {
                        if(columnDBName.equals("SERVICEID") || columnDBName.equals("ASSETID")){
                            HashMap fieldValues = (HashMap) field.getValue();
                            columnValue = fieldValues.values().toString();	
                            isServiceAdded = true;
                        } 
                        else{
                            if(field.getDisplayValue() != null && !field.getDisplayValue().equals("")){
                                columnValue = field.getDisplayValue();
                            }                            
                        }
                        break;
                    }
                }
            }
 

            // UDF labels come from the configured UDF field names; other labels come from an i18n
            // key, and a column with no key is left out of the list.
            if( columnDBName.indexOf("UDF") != -1 ){
                columnNameValuePair = "<b>"+udfNames.get(columnDBName).toString()+":</b>"+columnValue;				
            }
            else{
                String ColumnKey = chgTpltUtil.getI18edColumnKey(columnDBName);					
                if(!"".equals(ColumnKey)){
                    try{
                        columnNameValuePair = "<b>"+bnd.getString(ColumnKey)+":</b>"+columnValue;
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        logger.log(Level.SEVERE, "Error while getting translation for the key:"+ColumnKey);
                        columnNameValuePair = "<b>"+ColumnKey+":</b>"+columnValue;
                    }
                }
            }
            if(!"".equals(columnNameValuePair) && columnNameValuePair != null){
                editedFields += "<br>"+columnNameValuePair;
            }
        }  

        if(!"".equals(editedFields))
        {
            // Recipients are the three CmCoCr holders and every member of the other change roles,
            // with SUPGRP roles expanded to the technicians of their queue; each id is added once.
            ArrayList<ArrayList> CmCoCr = getCmCoCrValues(Long.parseLong(changeId));
            ArrayList<Long> usersToNotify = new ArrayList<Long>();
            HashMap<Long,ArrayList> otherRoles = getChangeRoles(Long.parseLong(changeId));
            for(ArrayList user : CmCoCr){
                if( user != null && user.get(0) != null){
                    Long currUserId = (Long)user.get(0);	
                    if(!usersToNotify.contains(currUserId) ){
                        usersToNotify.add(currUserId);	
                    }				
                }
            }
            
            HashMap changeRoleVsType = cmAdmin.getChangeRoleVsType();
            for(Long roleId: otherRoles.keySet())
            {
                ArrayList<ArrayList> currRole = otherRoles.get(roleId);
                String roleType = (String)changeRoleVsType.get(roleId);
                if(currRole != null){
                    for(ArrayList user : currRole)
                    {
                        if("SUPGRP".equals(roleType) && user.get(0) != null)
                        {
                            Long groupId = (Long) user.get(0);
                            Set userIds = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString()).keySet();
                            for(Object id : userIds) {
                                if(!usersToNotify.contains(id)) {
                                    usersToNotify.add((Long) id);
                                }
                            }
                            
                        }
                        else{
                            if(user != null && user.get(0) != null){
                                Long currUserId = (Long)user.get(0);	
                                if(!usersToNotify.contains(currUserId) ){
                                    usersToNotify.add(currUserId);	
                                }				
                            }
                        }
                    }
                }		
            }
            
            // Sends the Change_Edit template with $EditedFields set to the HTML list built above.
            if(usersToNotify != null && (usersToNotify.size() != 0) )
            {
                logger.log(Level.FINE,"addChange(): Notify CreateTech users "+ Arrays.asList(usersToNotify));
                HashMap editFieldsMap = new HashMap();
                editFieldsMap.put("$EditedFields", editedFields);
                cmUtil.notifyUsingTemplate(usersToNotify, Long.valueOf(Long.parseLong(changeId)), "Change_Edit", dataObject, editFieldsMap);
            }
        }
    }

	/**
	 * Tells whether approvals must be redone because the change type lost pre-approval: true only
	 * when the previous type is pre-approved and the new one is not. A null previous id gives
	 * false; a null new id counts as not pre-approved, so clearing a pre-approved type gives true.
	 */
	public boolean isPreApprovalReset(String prevId, String ctId) throws Exception
	{
		logger.log(Level.FINE,"isPreApprovalReset() : previous change type ID : "+prevId+", current change type ID"+ctId);
		if(prevId==null)
		{
			logger.log(Level.FINE,"isPreApprovalReset() return false since prev type Id is "+prevId);
			return false;
		}
		boolean previousPreApprovalStatus = false;
		boolean currentPreApprovalStatus = (ctId == null) ? false : ChangeManagementUtil.isChangePreApproved(Long.valueOf(Long.parseLong(ctId)));
		previousPreApprovalStatus = ChangeManagementUtil.isChangePreApproved(Long.parseLong(prevId));
		logger.log(Level.INFO,"isPreApprovalReset(): Is current change type pre-approved :"+currentPreApprovalStatus+"Is previous change type pre approved :"+previousPreApprovalStatus);
		if(!currentPreApprovalStatus && previousPreApprovalStatus)
		{
			logger.log(Level.INFO,"isPreApprovalReset() : return true");
			return true;
		}
		logger.log(Level.INFO,"isPreApprovalReset() : return false");
		return false;
	}
	/**
	 * Writes every configured UDF column into the Change_Fields row, adding the row when the
	 * change had none; because each configured column is written, one whose key is missing from
	 * bfKeyVals ends up null. Dates become epoch values, a Pick List 0 and an empty UDF_LONG or
	 * UDF_CHAR become null, and other types are stored as given. Each difference, compared as
	 * strings, gets a diff row under hisId.
	 */
	private void updateUDFDetails(DataObject dataObject, String changeId,
			HashMap bfKeyVals, Object hisId) throws Exception
	{
		DataObject obj = serviceDeskUtil.getUDFDO("Change_Fields");
		logger.log(Level.FINE,"updateUDFDetails() UDF DO:"+obj);
		// Without a ColumnAliases table no UDF is configured and nothing is written.
		if (obj.containsTable("ColumnAliases"))
		{
			Row udfRow = null ;
			boolean isPresent = false;
			if(dataObject.containsTable("Change_Fields"))
			{
				udfRow = dataObject.getRow("Change_Fields");
				isPresent = true;
			}
			else
			{
				udfRow = new Row("Change_Fields");
				udfRow.set("CHANGEID", changeId);
			}
			for (Iterator udffields = obj.getRows("ColumnAliases"); udffields.hasNext();)
			{
				Row field = (Row) udffields.next();
				String fieldName = (String) field.get("COLUMNNAME");
				Object fieldValue = bfKeyVals.get(fieldName);

				Object prevValue = udfRow.get(fieldName);
				String fieldType = (String) field.get("FIELD_TYPE");
				logger.log(Level.FINE,"updateUDFDetails() fieldName"+fieldName+"fieldValue"+fieldValue+"prevValue:"+prevValue+"fieldtype"+fieldType);
				if ( fieldName.indexOf("UDF_DATE") >= 0 )
				{
					if ( fieldValue != null && !fieldValue.equals("") )
					{
						long crTime = DateTime.dateInLong((String)fieldValue);
						fieldValue = new Long(crTime);
						udfRow.set(fieldName, fieldValue);
					}
					else 
					{
						fieldValue = null;
						udfRow.set(fieldName, fieldValue);
					}
				}
				else if ( "Pick List".equals( fieldType ) ) 
				{
                    if (!"0".equals(fieldValue)) 
                    {
                        udfRow.set(fieldName, fieldValue);
                    } 
                    else 
                    {
                        udfRow.set(fieldName, null);
                        fieldValue = null;
                    }
                } 
				else if ((fieldName.indexOf("UDF_LONG") != -1) || (fieldName.indexOf("UDF_CHAR") != -1))
                {
					if (fieldValue != null && !fieldValue.equals(""))
					{
                        udfRow.set(fieldName, fieldValue);
                    } 
					else 
					{
                        udfRow.set(fieldName, null);
                        fieldValue = null;
                    }
                }
				else
				{
					udfRow.set(fieldName, fieldValue);
				}
				logger.log(Level.FINE,"updateBasicChangeDetails():UpdateUDFDetails(): Column to be updated: "+fieldName +" PrevValue:"+prevValue+ "CurrentValue "+fieldValue);
				if(prevValue == null && fieldValue != null)
				{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, fieldName, "", fieldValue.toString(),"Change"));
				}
				else if(prevValue != null && fieldValue == null)
				{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, fieldName, prevValue.toString(), "","Change"));
				}
				else if(prevValue != null && fieldValue != null && !prevValue.toString().equals(fieldValue.toString()))
				{
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, fieldName, prevValue.toString(), fieldValue.toString(),"Change"));
				}				
			}
			if(isPresent)
			{
				dataObject.updateRow(udfRow);
			}
			else
			{
				dataObject.addRow(udfRow);
			}
		}
	}
	/**
	 * Reconciles ChangeToService rows with the submitted ids, which are also collected with the
	 * old ids into newSerList and currentSerList. Existing rows are keyed by id string; a
	 * submitted id matching one keeps it, any other adds a row and a diff row, and unmatched old
	 * rows are deleted with a diff row. For example, rows 10 and 20 with input 20 and 30 add 30,
	 * delete 10 and return true; a null array deletes every link.
	 */
	public boolean updateServiceDetails(DataObject dataObject, String[] values,
			Long changeId, List<Long> currentSerList, List<Long> newSerList) throws Exception
	{
		boolean hasServicesChanged =false;
		Row historyRow = dataObject.getRow("ChangeHistory");
		if(historyRow == null)
		{
			historyRow = pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");
			dataObject.addRow(historyRow);
		}
		Object hisId = historyRow.get("HISTORYID");
		Iterator serIter = dataObject.getRows("ChangeToService");
		HashMap list = new HashMap();
		while(serIter.hasNext())
		{
			Row serRow = (Row)serIter.next();
			list.put(serRow.get("SERVICEID").toString(),serRow);
			currentSerList.add((Long)serRow.get("SERVICEID"));		
		}
		logger.log(Level.FINE,"updateservicedetails() Updating services list : currentlist:"+currentSerList+"-newserlist:"+newSerList);
		if ( values != null )
		{
			for ( int si = 0; si < values.length; si++ )
			{
				if( values[si] != null && !values[si].equals("")) {
				    newSerList.add( new Long(values[si]));
				}
				if (list.containsKey ( values[si] ) )
				{
					list.remove( values[si] );
				}
				else
				{
					Row	serRow = new Row("ChangeToService");
					serRow.set("CHANGEID", changeId);
					serRow.set("SERVICEID", new Long(values[si]));
					dataObject.addRow(serRow);
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "SERVICEID", "", values[si],"Change"));
					hasServicesChanged = true;
				}
			}
		}
		logger.log(Level.FINE,"updateservicedetails() toremoved"+list);
		Iterator toBeRemoved = list.keySet().iterator();
		while(toBeRemoved.hasNext())
		{
			String key = toBeRemoved.next().toString();
			dataObject.deleteRow((Row)list.get(key));
			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "SERVICEID", key, "","Change"));
			hasServicesChanged = true;						
		}
		return hasServicesChanged;
	}
	/**
	 * Reconciles ChangeToCI rows like updateServiceDetails, with differences: requester users
	 * return at once, leaving both lists empty; blank entries are skipped; and a new id whose CI
	 * type is not an asset is logged at SEVERE and not linked. Diff rows use NONE for the empty
	 * side. Finally a row is added for each id from getSiteAssetsForTech with NOT_IN, minus, under
	 * MSP licensing, the ids the account shares.
	 */
	public void updateAssetDetails(DataObject dataObject, String[] values,
			Long changeId, List<Long> currentAssetList, List<Long> newAssetList) throws Exception
	{
		if( ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("requester"))
		{
			return;
		}
		Row historyRow = dataObject.getRow("ChangeHistory");
		if(historyRow == null)
		{
			historyRow = pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");
			dataObject.addRow(historyRow);
		}
		Object hisId = historyRow.get("HISTORYID");
		Iterator assetIter = dataObject.getRows("ChangeToCI");
		HashMap list = new HashMap();
		while(assetIter.hasNext())
		{
			Row assetRow = (Row)assetIter.next();
			list.put(assetRow.get("CIID").toString(),assetRow);
			currentAssetList.add((Long)assetRow.get("CIID"));		
		}
		logger.log(Level.FINE,"updateAssetDetails() currentAssetList:"+currentAssetList+"-newassetlist:"+newAssetList);
		if ( values != null )
		{
			for ( int si = 0; si < values.length; si++ )
			{
				if(values[si] != null && !values[si].equals(""))
				{
					newAssetList.add(new Long(values[si]));
					if (list.containsKey ( values[si] ) )
					{
						list.remove( values[si] );
					}
					else
					{
						Long ciid = new Long(values[si]);
						if(!cmdbUtil.isAsset(cmdbUtil.getCITypeId(ciid)))
						{
							logger.log(Level.SEVERE, "Vulnerablity spotted. Attempt to add non-asset component as asset by user id : " + HdServiceDeskUtil.getInstance().getUserId());
						} else {
							Row	assetRow = new Row("ChangeToCI");
							assetRow.set("CHANGEID", changeId);
							assetRow.set("CIID", new Long(values[si]));
							dataObject.addRow(assetRow);
							dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "CIID", "NONE", values[si],"Change"));
						}
					}
				}
			}
		}
		logger.log(Level.FINE,"updateAssetDetails() tobe removed:"+list);
		// The CIID iterator is taken before the deletions below and read only in the MSP branch,
		// to ask which of those CIs the account shares.
		Iterator<Long> ciIdsIter = dataObject.get("ChangeToCI", "CIID");
		Iterator toBeRemoved = list.keySet().iterator();
		while(toBeRemoved.hasNext())
		{
			String key = (String)toBeRemoved.next();
			dataObject.deleteRow((Row)list.get(key));
			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "CIID", key, "NONE","Change"));						
		}
		Vector otherSiteAssets = ChangeApprovalListener.getInstance().getSiteAssetsForTech(new Long(changeId.longValue()), "NOT_IN");
		if(HdServiceDeskUtil.getInstance().isMSPLicense()){
			Long accountId= (Long) dataObject.getFirstValue("ChangeAccountMapping", "ACCOUNTID");
			List<Long> ciIds = new ArrayList<Long>();
			ciIdsIter.forEachRemaining(ciIds::add);
			Vector sharedCiIds = MSPFactory.getMSPDeskUtil().getSharedAssets(accountId, ciIds.toArray(), null);
			otherSiteAssets.removeAll(sharedCiIds);
		}
		logger.log(Level.FINE,"updateAssetDetails() othersiteassets:"+otherSiteAssets);
		if(otherSiteAssets != null && otherSiteAssets.size() > 0)
		{			
			for(int i=0;i < otherSiteAssets.size();i++ )
			{
				Row assetRow = new Row("ChangeToCI");
				assetRow.set("CHANGEID", changeId);
				assetRow.set("CIID", otherSiteAssets.get(i) );
				dataObject.addRow(assetRow);
			}
		}
	}
	/**
	 * Narrows the allowed values of a status field to the ids the stage-status model lists for
	 * stage sgId, in the model's order. For example, a model mapping 5 to 12 and 11, with allowed
	 * 11, 12 and 13, leaves 12 then 11; an id with no matching allowed value is simply not added.
	 */
	private void setStatusListForGivenStage(Long wfID, 
			                                Long sgId, 
			                                Long stId, 
			                                FieldDetail fd) throws Exception
	{
		ArrayList allVals = fd.getAllowedValues();
		ArrayList valsPerStage = new ArrayList();
		JSONObject stageVsStatus = cmAdmin.getStageStatusModel(wfID,false,sgId,stId);
		JSONArray ids = (JSONArray)stageVsStatus.get(sgId.toString());
		for(int i=0;i<ids.length();i++)
		{
			for(int j=0;j<allVals.size();j++)
			{
				CommonListForm aVal = (CommonListForm)allVals.get(j);
				if(aVal.getId().equals(ids.get(i).toString()))
				{
					valsPerStage.add(aVal);
				}
			}
		}
		logger.log(Level.FINE, "setStatusListForGivenStage(): statuslist-"+valsPerStage+" for stage "+sgId);
		fd.setAllowedValues(valsPerStage);
	}
	/**
	 * Maps each role id, except ChangeManager, ChangeRequester and ChangeOwner whose holders are
	 * handled through ChangeDetails columns, to the ids in its comma-separated roleId_ parameter.
	 * A missing or blank parameter maps to null, which makes saveRoles drop every member of that
	 * role. For example, roleId_7 set to 3,4 gives role 7 the ids 3 and 4.
	 */
	public HashMap<Long, String[]> getroleidVsUseridsFromChangeDetails(HashMap bfKeyVals)throws Exception
	{
		JSONObject roleIdVsName = cmAdmin.getRoleID_NameModel(true);
		Iterator roleIds = roleIdVsName.keys();
		HashMap<Long, String[]> roleidVsUserids = new HashMap<Long, String[]>();
		while(roleIds.hasNext())
		{
			String roleIdStr = (String)roleIds.next();
			if(!cmAdmin.getRoleInternalName(new Long(roleIdStr)).equals("ChangeManager") && !cmAdmin.getRoleInternalName(new Long(roleIdStr)).equals("ChangeRequester") && !cmAdmin.getRoleInternalName(new Long(roleIdStr)).equals("ChangeOwner")){
			String roleIdP = "roleId_"+roleIdStr;
			String[] userIds = (bfKeyVals.get(roleIdP)!=null && !bfKeyVals.get(roleIdP).toString().trim().equals(""))?((bfKeyVals.get(roleIdP)).toString().split(",")):null;
			roleidVsUserids.put(new Long(roleIdStr), userIds);
			}
		}
		return roleidVsUserids;
	}
	
	/**
	 * Creates with operation ADD, then runs workflow from the UI path with the status-update flag
	 * set and the stage-update flag cleared.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception
	{
		DataObject DO = addChange(bfKeyVals, realPath, "ADD");
		Long changeId= (Long)DO.getRow("ChangeDetails").get("CHANGEID");
		boolean isStageUpdate = false ;
	    boolean isStatusUpdate = true ;
	    ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeId,null,isStatusUpdate,isStageUpdate,(String)bfKeyVals.get("STATUSCOMMENTS"));
		return DO;
	}
	
	/**
	 * Creates a change inside a transaction. For a non-null operation other than COPY it also
	 * saves roleId_ roles, attaches attId files through the update API with noWorkflowTrigger set,
	 * and links one source: PROBLEMID, else WORKORDERID, else PROJECTID, where the string null
	 * counts as absent. After commit ADD in any letter case runs the Add trigger, only exact ADD
	 * sends role and change notices, and workflow is processed for every operation.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath,String operation) throws Exception
	{
		long start = System.currentTimeMillis();
		boolean isTransactionStarted = false;
		HashMap<String,HashMap<Long,ArrayList>> usersToBeNotified = null;
		DataObject changeDO;
		Long userId, changeID;
		try
		{
			// Same begin-only-if-inactive rule as in updateBasicChangeDetails; only a transaction
			// begun here is committed or rolled back.
			if ( rUtil.getUserTransaction().getStatus() != javax.transaction.Status.STATUS_ACTIVE )
			{
				rUtil.getUserTransaction().begin();
				isTransactionStarted = true;
			}
			changeDO = cmQUtil.addChange(bfKeyVals, realPath, operation);
			userId = HdServiceDeskUtil.getInstance().getUserId();
			changeID =(Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
			if(operation != null && !operation.equals("COPY")){
				HashMap<Long, String[]> roleidVsUserids = getroleidVsUseridsFromChangeDetails(bfKeyVals);
				usersToBeNotified = saveRoles(roleidVsUserids, changeID, userId, "addRoles");
				if(bfKeyVals.get("attId")!=null){
					String[] attIDs = (String[]) bfKeyVals.get("attId");
					JSONArray attachArray = new JSONArray();
					if(attIDs != null){
						for(String attID : attIDs)
						{
							JSONObject attach = new JSONObject().put("id",attID);  // To construct the attachment object with the attachment id.
							attachArray.put(attach);
						}
					}
					JSONObject inputData = new JSONObject().put("attachments",attachArray);
					HashMap transientVal = new HashMap();
					transientVal.put("noWorkflowTrigger", "yes");
					boolean authenticationRequired = false;
					SDPAPIUtil.invokeUpdateAPI("change", changeID.longValue(), null, inputData, userId, !authenticationRequired , false, true, false,transientVal, false, true);
				}
				String[] probid = {(String)bfKeyVals.get("PROBLEMID")};
				String[] incid = {(String)bfKeyVals.get("WORKORDERID")};
				if(bfKeyVals.get("PROBLEMID") != null && !bfKeyVals.get("PROBLEMID").equals("null"))
				{
					cmPlngRvw.associateProblemsToChange(changeID.toString(),probid, userId);
				}
				else if(bfKeyVals.get("WORKORDERID")!= null && !bfKeyVals.get("WORKORDERID").equals("null"))
				{
					cmPlngRvw.associateIncidentsToChange(changeID.toString(), incid, userId,"AssociatedIncident");
				}
				else if( bfKeyVals.get("PROJECTID")!=null && !bfKeyVals.get("PROJECTID").equals("null"))
				{
					// A project link is made only when the user may edit the change in the
					// Submission stage and its status is neither Completed nor Canceled.
					AccessTheChange cmAcc = AccessTheChange.getInstance();
					Long statusID = (Long)changeDO.getFirstValue("ChangeDetails", "WFSTATUSID");
					Long closeStageID = cmAcc.getStageId("Close");
					String projIdStr = (String)bfKeyVals.get("PROJECTID");
					Long projId = new Long(projIdStr.trim());
					Boolean canEditChange = cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit");
					if( canEditChange && !statusID.equals(cmAdmin.getStatusId(closeStageID,"Canceled")) && !statusID.equals(cmAdmin.getStatusId(closeStageID,"Completed")))
					{
						ProjectChangeAssociationUtil.getInstance().associateOnProjectOrChangeCreation(projId,changeID, "project", null);
					}
				}
			}
			
			// CMDB usage counts for the new change are recorded for every operation, including
			// COPY.
			pcUtil.updateCMDB("change", "CreateChange",changeDO);
			if( isTransactionStarted )
			{
				rUtil.getUserTransaction().commit();
			}
		}
		catch (DataAccessException e)
		{
			if(isTransactionStarted){
				rUtil.getUserTransaction().rollback();
			}
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while adding Change "+e.getMessage());
			throw e;
		}
		try
		{
			 if ("ADD".equalsIgnoreCase(operation))
			 {
				 ActionExecutionUtil.getInstance().invokeAutoActionExecutor(changeDO, null, changeID, "Add", "change", null);
			 }
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while invoking AutoActionExeceutor");
			e.printStackTrace();
		}
		// Notifications
		try {
		   if(operation != null && operation.equals("ADD") ) {
		         notifyChangeRoles(usersToBeNotified, changeID );
	             cmUtil.handleChangeNotification(bfKeyVals,changeDO);
		   }
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error while sending change notifications");
			e.printStackTrace();
		}
		
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "addChange() Time Taken : addChange : $0 ms", (end-start));
		Row vals = changeDO.getRow("ChangeDetails");
		Long stageID = (Long)vals.get("WFSTAGEID");
		Long statusID = (Long)vals.get("WFSTATUSID");
		Long wfID = (Long)vals.get("WFID");
		String stComments = (String)bfKeyVals.get("STATUSCOMMENTS");
		cmUtil.notifyAndProcessWorkflow(changeID,stageID,statusID,wfID,userId,stComments);
		return changeDO;
	}

	/**
	 * Returns template fields for a new change prefilled from a request or a problem. For Request,
	 * impact, category and similar ids come from WorkOrderStates, title and site from WorkOrder
	 * and the group from WorkOrder_Queue; for Problem they come from the Problem row, impact from
	 * ProblemResolution, and no group is set. With a null id only the template fields are
	 * returned, sorted by position.
	 */
	public ArrayList getFieldsForNewChangeFromModule(Long tpltId, Long id, String module, Long userId)
			throws Exception
	{
		long start = System.currentTimeMillis();
		logger.log(Level.INFO, "getFieldsForNewChangeFromModule():: Module"+module+" Module ID"+id+"Template ID"+tpltId);
		ArrayList allFields = chgTpltUtil.getTemplateFieldDetails(tpltId, null,userId,null);
		if(id != null)
		{
			String maintableName = null;
			String mainTableColumn = null;
			String relTableName = null;
			String descTable = null;
			String groupTable = null;
			String descColumn = null;
			String groupColumn = null;
			DataObject data = null;
			DataObject impactData = null;
			if(module != null && module.equals("Request"))
			{
				maintableName = "WorkOrder";
				mainTableColumn = "WORKORDERID";
				relTableName = "WorkOrderStates";
				descTable = "WorkOrderToDescription";
				descColumn = "FULLDESCRIPTION";
				groupTable = "WorkOrder_Queue";
				groupColumn = "QUEUEID";
				data = WorkOrderUtil.getInstance().getWorkOrderPersonality(id);
			}
			else if(module != null && module.equals("Problem"))
			{
				maintableName = "Problem";
				mainTableColumn = "PROBLEMID";
				relTableName = maintableName;
				descTable = "ProblemToDescription";
				descColumn = "FULL_DESCRIPTION";
				Criteria crit = new Criteria(Column.getColumn(maintableName, mainTableColumn), id, 0);
				impactData = DataAccessUtil.getInstance().get("ProblemResolution", crit);
				data = ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(id));
			}
			logger.log(Level.INFO, "getFieldsForNewChangeFromModule():: Module's data:: "+module+":: Data "+data);
			for(Iterator iter2 = allFields.iterator(); iter2.hasNext();)
			{
				FieldDetail fd2 = (FieldDetail)iter2.next();
				if(fd2.getName().equals("IMPACTID"))
				{
					if(module.equals("Request"))
					{
						if(data.getFirstValue(relTableName, "IMPACTID") != null)
							fd2.setValue((Long)data.getFirstValue(relTableName, "IMPACTID"));
					}
					else if(module.equals("Problem"))
					{
						if(impactData.getFirstValue("ProblemResolution", "IMPACTID") != null)
							fd2.setValue((Long)impactData.getFirstValue("ProblemResolution", "IMPACTID"));
					}
				}
				else if(fd2.getName().equals("CATEGORYID"))
				{
					if(data.getFirstValue(relTableName, "CATEGORYID") != null){
						fd2.setValue((Long)data.getFirstValue(relTableName, "CATEGORYID"));
					}		
				}
				else if(fd2.getName().equals("SUBCATEGORYID"))
				{
					if(data.getFirstValue(relTableName, "SUBCATEGORYID") != null){
						fd2.setValue((Long)data.getFirstValue(relTableName, "SUBCATEGORYID"));
					}
				}
				else if(fd2.getName().equals("ITEMID"))
				{
					if(data.getFirstValue(relTableName, "ITEMID") != null){
						fd2.setValue((Long) data.getFirstValue(relTableName, "ITEMID"));
					}
				}
				else if(fd2.getName().equals("TITLE"))
				{
					if(data.getFirstValue(maintableName, "TITLE") != null){
						fd2.setValue((String)data.getFirstValue(maintableName, "TITLE"));
					}
				}
				else if(fd2.getName().equals("DESCRIPTION"))
				{
					if(data.getFirstValue(descTable, descColumn) != null){
						fd2.setValue((String)data.getFirstValue(descTable, descColumn));
					}
				}
				else if(fd2.getName().equals("PRIORITYID"))
				{
					if(data.getFirstValue(relTableName, "PRIORITYID") != null)
						fd2.setValue((Long)data.getFirstValue(relTableName, "PRIORITYID"));
				}
				else if(fd2.getName().equals("URGENCYID"))
				{
					if(data.getFirstValue(relTableName, "URGENCYID") != null)
						fd2.setValue((Long)data.getFirstValue(relTableName, "URGENCYID"));
				}
				else if(fd2.getName().equals("SITEID"))
				{
					if(data.getFirstValue(maintableName, "SITEID") != null)
						fd2.setValue((Long)data.getFirstValue(maintableName, "SITEID"));
				}
				else if(fd2.getName().equals("GROUPID"))
				{
					// GROUPID is copied only for requests, and only when the queue table is
					// present with a value.
					if(!module.equals("Problem"))
					{
						if(data.containsTable(groupTable) && 
								data.getFirstValue(groupTable, groupColumn) != null)
							fd2.setValue((Long)data.getFirstValue(groupTable, groupColumn));
					}
				}
				else if(fd2.getName().equals("SERVICEID"))
				{
					// Problem services come from ProblemToService rows, while a request
					// contributes its single WorkOrder SERVICEID; names are looked up in the table
					// SDUtil.serviceDefinition returns.
					ArrayList sList = new ArrayList();
					HashMap<Long, String> serMap = new HashMap<Long, String>();
					if( data != null )
					{
						if (data.containsTable("ProblemToService"))    
						{
							Iterator itr = data.getRows("ProblemToService");
							while ( itr.hasNext() )
							{
								Row serRow = (Row) itr.next();
								sList.add(serRow.get("SERVICEID"));
							}
						}
						else if( module != null 
								&& module.equals("Request") 
								&& data.containsTable("WorkOrder") 
								&& data.getFirstValue("WorkOrder", "SERVICEID") != null)
						{
							sList.add(data.getFirstValue("WorkOrder", "SERVICEID"));
						}
					
						Iterator sListItr = sList.iterator();
						Hashtable<Long, String> idVsName = SDUtil.serviceDefinition();
						while( sListItr.hasNext() )
						{
							Long serID = (Long)sListItr.next();
							serMap.put(serID,idVsName.get(serID));
						}
					}
					fd2.setValue(serMap);
				}
				else if(fd2.getName().equals("ASSETID"))
				{
					HashMap<Long, String> assetMap = new HashMap<Long, String>();
					if (data != null)
					{
						if (data.containsTable("ProblemToAsset"))	
						{
							Iterator itr = data.getRows("ProblemToAsset");	
							while (itr.hasNext())
							{
								Row assRow = (Row) itr.next();	
								Long assetId = (Long)assRow.get("ASSETID");
								String assetName = AssetUtil.getInstance().getAssetName(assetId);	
								// Problem assets are held by resource id, so each is converted to
								// its CI id for the map key, with the name taken from AssetUtil.
								assetMap.put(cmdbUtil.getCIIDForResourceId(assetId), assetName);	
							}
						}
						else if(data.containsTable("WorkOrder") && data.getFirstValue("WorkOrder", "ASSETID") != null)
						{
							assetMap = WorkOrderToAssetUtil.getInstance().getWOAssociatedAssets(id,"change");
						}
					}
					fd2.setValue(assetMap);
				}
				else if (fd2.getName().equals("INITIATORID") && module.equals("Request") && data.getFirstValue(maintableName, "REQUESTERID") != null) 
				{  
					Long reqId = (Long) data.getFirstValue(maintableName, "REQUESTERID");
					fd2.setValue(reqId);
					String reqName = ServiceDeskUtil.getInstance().getUserName(reqId);
					fd2.setDisplayValue(reqName);
				}
			}
		}
		logger.log(Level.FINE, "getFieldsForNewChangeFromModule():: After update:: Module"+module+"All field details "+allFields);
		Collections.sort(allFields, FieldDetail.FIELD_POSITION_ASC);
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getDetailsForNewChange : $0 ms", (end-start));
		return allFields;
	}

	/**
	 * Any failure is logged and null is returned, so callers must handle a null list.
	 */
	public ArrayList getFieldsForNewChange(Object changeTemplate, Long userId)
	{
		try
		{
			ArrayList allFields = chgTpltUtil.getTemplateFieldDetails(changeTemplate, null,userId,null);
			Collections.sort(allFields, FieldDetail.FIELD_POSITION_ASC);
			return allFields;
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, " Exception while getting fields for a new change ", ex);
		}
		return null;
	}

	/**
	 * Same as the two-argument form with no workflow given.
	 */
	public HashMap getCommonFieldsForNewChange(String templateVal)
	{
		return this.getCommonFieldsForNewChange(templateVal, null);
	}
	
	/**
	 * Builds the template and workflow choosers for a new change. A given template supplies its
	 * own workflow when none is passed; with no template, the first default template met in the
	 * map is selected along with its mapped workflow. The emergency flag is taken from the
	 * template passed in, before any default is picked, and limits workflows to emergency ones.
	 * Errors are logged and give null.
	 */
	public HashMap getCommonFieldsForNewChange(String templateVal, String wfVal)
	{
		try
		{
			HashMap commonList = new HashMap(4);
			FieldDetail tpltFd = new FieldDetail(
					"TEMPLATEID", "sdp.changeform.choose.template", "template");
			Boolean isEmergency = null;
			isEmergency = chgTpltUtil.isEmergencyTemplate(templateVal);
			logger.log(Level.FINER, "getCommonFieldsForNewChange(): TemplateID Passed: "+ templateVal + " IsEmergency "+ isEmergency +" WorkfloID : "+wfVal);
			if ( isEmergency == null )
			{
				isEmergency = Boolean.FALSE;
			}
			boolean isTemplateIdPassed = true;//false when no template is passed and the default one is chosen
			
			ArrayList tpltNames = new ArrayList();
			ArrayList<Long> emergencyTpltIds = new ArrayList<Long>();
			 
			HashMap templateData = null;
			
			Long tpltId = null;
			
			if(templateVal != null){
				tpltId = new Long(templateVal);
			}
			HashMap<Long,HashMap> tpltMap = chgTpltUtil.getTemplatesFullInfo(tpltId);
			logger.log(Level.FINE,"getCommonFieldsForNewChange(): template details"+tpltMap);
			ReadOnlyMap<Long,Long> tpltVsWF = cmAdmin.getMappedTemplateWF();
			logger.log(Level.FINE, "getCommonFieldsForNewChange(): mapped tplt wf"+tpltVsWF);
			boolean givenTpltIdPresent = false;
			for(Iterator outerItr = tpltMap.entrySet().iterator();outerItr.hasNext();)
			{
				Map.Entry<Long,HashMap> aTemplate = (Map.Entry<Long,HashMap>)outerItr.next();
				
				Long id = aTemplate.getKey();
				
				templateData =	aTemplate.getValue();
				String name = (String) templateData.get("name");
				
				//verifying passed template exists or not
				if(id.toString().equals(templateVal)){
					givenTpltIdPresent = true;//the given template is among the listed ones
					
					if(wfVal==null){
				        Long wfId = (Long)templateData.get("wfid");
					
				        if(wfId!=null){
					        wfVal=wfId.toString();
				        }
					}
				}
				
				
				Boolean isDefault =(Boolean)templateData.get("isdefault");
				//choosing the default template (it comes from backend - when templateVal is not passed)
				if(isDefault && templateVal==null){
					templateVal=id.toString();
					isTemplateIdPassed = false;
					if(tpltVsWF.get(id)!=null)
					{
							wfVal=((Long)tpltVsWF.get(id)).toString();
					}
				}
				CommonListForm aValue = null;

				aValue = new CommonListForm();
				aValue.setId(id.toString());
				aValue.setName(name);
				if ( aValue != null )
				{
					 if((Boolean)templateData.get("isemergency"))
					 {
						 emergencyTpltIds.add(id);
					 }
					 tpltNames.add(aValue);
				}
			}
			logger.log(Level.FINER, "getCommonFieldsForNewChange(): TemplateID Passed: "+ templateVal 
					+" Variables::  isTemplateIdPassed: "+isTemplateIdPassed+" givenTpltIdPresent:: "+givenTpltIdPresent+" templateVal:: "+templateVal);
			// Appended only when the caller named the template, so a template that
			// getTemplatesFullInfo does not list still appears as the selected choice.
			if(isTemplateIdPassed &&  givenTpltIdPresent==false && templateVal!=null){
				CommonListForm givenTplt = new CommonListForm();
				givenTplt.setId(templateVal);
				givenTplt.setName(chgTpltUtil.getTemplateName(new Long(templateVal)));
				 if(isEmergency)
				 {
					 emergencyTpltIds.add(new Long(templateVal));
				 }
				 tpltNames.add(givenTplt);
			}
			
			tpltFd.setAllowedValues(tpltNames);
			tpltFd.setValue(templateVal);
			commonList.put("ChangeTemplate", tpltFd);
			commonList.put("ChangeEmergencyTemplateIds", emergencyTpltIds);
			logger.log(Level.FINER, "getCommonFieldsForNewChange(): templateid : " + templateVal + 
					" IsEmergency "+isEmergency+
					" The template FieldDetail Name: "+tpltFd.getName()+" is field mandatory: "+tpltFd.getMandatory());
			logger.log(Level.FINE, "The template FieldDetail: "+tpltFd);
			FieldDetail cwfFd = new FieldDetail("WORKFLOWID", "sdp.changeform.choose.workflow", "workflow");
			ArrayList wfNames = new ArrayList();
			ReadOnlyMap<Long,String> wfMap =  cwfUtil.getActiveWorkflows(null);
			HashMap<Long, HashMap> wffullMap = cwfUtil.getWorkflowsFullInfo();
			Map.Entry<Long,String> wfpair; 
			Iterator wfRows = wfMap.entrySet().iterator();
			boolean givenWFPresent = false;
			while(wfRows.hasNext())
			{
				wfpair = (Map.Entry<Long,String>)wfRows.next();
				String name = (String)wfpair.getValue();
				Long id = (Long)wfpair.getKey();
				HashMap wfData = wffullMap.get(id);
				Boolean isDefault = (Boolean)wfData.get("isdefault");
				// verify this value exists or not - we would have passed non deleted ids only
				if(id.toString().equals(wfVal)){
					givenWFPresent = true;//the given wf val is found
				}
				CommonListForm aValue = null;
				// An emergency template sees only workflows flagged isemergency; any other sees
				// every active workflow.
				if (isEmergency)
				{
					if ( (Boolean)wfData.get("isemergency")) 
					{
						aValue = new CommonListForm();
						aValue.setId(id.toString());
						aValue.setName(name);
					}
				}
				else
				{
					aValue = new CommonListForm();
					aValue.setId(id.toString());
					aValue.setName(name);
				}
				if ( aValue != null )
				{
					wfNames.add(aValue);
				}
			}
			logger.log(Level.FINER, "getCommonFieldsForNewChange(): WFID: "+ wfVal
					+" Variables::  isTemplateIdPassed: "+ isTemplateIdPassed+" givenWFPresent:: "+givenWFPresent);
			// As with templates, a named workflow missing from the active list is appended by name
			// so it can stay selected.
			if(isTemplateIdPassed && !givenWFPresent && wfVal!=null){
				CommonListForm givenWf = new CommonListForm();
				givenWf.setId(wfVal);
				givenWf.setName(cwfUtil.getWorkflowName(wfVal));
				wfNames.add(givenWf);
			}
			cwfFd.setAllowedValues(wfNames);
			cwfFd.setValue(wfVal);
			commonList.put("ChangeWorkFlow", cwfFd);
			// IsRetrospective is always false for a new change; getCommonFieldsForGivenChange may
			// replace it and IsEmergency with stored values.
			commonList.put("IsEmergency", isEmergency);
			commonList.put("IsRetrospective", false);
			return commonList;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " Exception while getting common fields for a new change ", e);
		}
		return null;
	}
	
	
	/**
	 * Alias of the one-argument getCommonFieldsForNewChange.
	 */
	public HashMap getCommonFieldsForNewChangeFromModule(String templateVal)
	{
		HashMap vals = this.getCommonFieldsForNewChange(templateVal);
		return vals;
	}

	/**
	 * Assembles the form data of a change: TEMPLATE_FIELDS with display values,
	 * IS_EMERGENCY_TEMPLATE, COMMON_FIELDS holding template, workflow, SLA and overdue fields,
	 * attachments, approval status, deleted time and the VIP flag. A missing ChangeDetails row
	 * raises ServiceDeskException with code 50000, which is rethrown; any other failure is logged
	 * and gives null.
	 */
	public HashMap getBasicChangeDetails(String changeId,Long userId) throws Exception
	{
		HashMap submnData = new HashMap();
		ArrayList tpltFields = new ArrayList();
		ArrayList cmnFields = new ArrayList();
		try
		{
			DataObject chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
			Row chgRow =  chgDO.getRow("ChangeDetails");
			if(chgRow == null){
				ServiceDeskException sde=new ServiceDeskException("No change exists for change id : "+changeId);
				sde.setErrorCode(50000);
				throw sde;
			}
			Long tpltId =  (Long) chgRow.get("TEMPLATEID");
			String templateId = null;
			if(tpltId!=null){
				templateId = tpltId.toString();
			}
			tpltFields = getFieldsForGivenChange(changeId, templateId, chgDO,null,true,userId);
			submnData.put("TEMPLATE_FIELDS", tpltFields);
			HashMap commonFields =  getCommonFieldsForGivenChange(changeId, templateId, null, chgDO,null,true);
			submnData.put("IS_EMERGENCY_TEMPLATE",ChangeTemplateUtil.getInstance().isEmergencyTemplate(tpltId.toString()));
			FieldDetail chgTpltFld = (FieldDetail) commonFields.get("ChangeTemplate");
			String tpltVal = (String) chgTpltFld.getValue();
			if(tpltVal != null )
			{
				// The choosers hold string ids; they are turned into Long values here for callers
				// of this method.
				chgTpltFld.setValue(new Long(tpltVal));
			}
			cmnFields.add(chgTpltFld);
			FieldDetail chgWFFld = (FieldDetail) commonFields.get("ChangeWorkFlow"); 
			String wfVal = (String) chgWFFld.getValue();
			if( wfVal != null )
			{
					chgWFFld.setValue(new Long(wfVal));
			}
			cmnFields.add(chgWFFld);
            
            Long slaId  = (Long) commonFields.get("slaId");
            // SLA and overdue values come from the common fields map; a missing SLA id gives an
            // empty value and name.
            FieldDetail slaIdFld  = new FieldDetail("SLAID", "sdp.admin.sla.title", slaId==null?"":slaId.toString(), slaId==null?"":ChangeSLAUtil.getInstance().getName(slaId), false);
            cmnFields.add(slaIdFld);
            
            Boolean isOverDue  = (Boolean) commonFields.get("isOverDue");
        	FieldDetail overDueFld = new FieldDetail("ISOVERDUE", "sdp.change.listview.slaoverdue", (isOverDue==null?null:isOverDue.toString()), "", false);
        	cmnFields.add(overDueFld);
			
			submnData.put("COMMON_FIELDS",cmnFields);
			ArrayList atts = cmUtil.getAttachments(chgDO);
			submnData.put("ATTACHMENTS", atts);
			Long appr_statusId   = (Long) chgRow.get("APPR_STATUSID");
			submnData.put("APPR_STATUSID" , appr_statusId);
			submnData.put("DELETEDTIME",chgRow.get("DELETEDTIME"));
            // The VIP flag is looked up only when the allowed API keys include is_vipuser;
            // otherwise it is stored as false.
            if (UserAPIUtil.getInstance().getAllowedAPIKeys().contains("is_vipuser")) {
                pcUtil.checkAndAddBooleanDetail(chgDO, submnData, "SDUser", "INITIATORID", chgRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);
            }
            else {
                 submnData.put("ISVIPUSER", false);
            }
			logger.log(Level.FINE, "getBasicChangeDetails(): returning data:"+submnData);
			return submnData;
		}
		catch (Exception e)
		{
			// Only the exact ServiceDeskException class is rethrown; subclasses and all other
			// exceptions are logged and null is returned.
			if (e.getClass().equals(ServiceDeskException.class)){
				throw e;
			}
			logger.log(Level.SEVERE, " Exception while getting fields for a given changeID:: " + changeId, e);
		}
		return null;
	}
	
	/**
	 * Fills the template fields of a change in one of three modes. getMeAsSuch loads fields with
	 * the DataObject and fills values and display names through getChangeDetails. A non-false
	 * overwrite loads blank template fields and sets only created time, site choices and an empty
	 * status comment. Otherwise fields are loaded with the DataObject and values copied, mostly
	 * without display names. Without templateIdStr the stored TEMPLATEID is used; errors give
	 * null.
	 */
	public ArrayList getFieldsForGivenChange(String changeId, String templateIdStr, DataObject chgDO,String overwrite,boolean getMeAsSuch,Long userId)
	{
		logger.log(Level.FINE, "getFieldsForGivenChange(): arguments: changeid:"+changeId+ " templateid:"+
										templateIdStr+ " overwrite:"+overwrite+ "getmeassuch:"+ getMeAsSuch+"userid:"+userId);
		ArrayList allFields = null;
		try
		{
			if(chgDO == null)
			{
				chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
			} 
			Row theVals = chgDO.getRow("ChangeDetails");
			Row udfVals = chgDO.getRow("Change_Fields");
			Iterator ciVals = chgDO.getRows("ChangeToCI");
			Iterator serVals = chgDO.getRows("ChangeToService");
			if(templateIdStr == null)
			{
				Long tpltId = (Long) theVals.get("TEMPLATEID");
				if(tpltId != null){
					templateIdStr = tpltId.toString();
				}
			}	
			if(getMeAsSuch||(overwrite==null || overwrite.equalsIgnoreCase("false")))
			{
				allFields = chgTpltUtil.getTemplateFieldDetails(templateIdStr, chgDO,userId,null);
			}
			else
			{
				allFields = chgTpltUtil.getTemplateFieldDetails(templateIdStr, null,userId,null);
			}
			logger.log(Level.FINE, "getFieldsForGivenChange(): Template Field details "+allFields);
			

			if(getMeAsSuch)
			{
				getChangeDetails(allFields, chgDO, userId);
			}
			else if(overwrite != null && !overwrite.equalsIgnoreCase("false"))
			{
				
				//Getting the Values
				Long sgId = null ;
				for(Iterator iter= allFields.iterator(); iter.hasNext();)
				{
					FieldDetail fd = (FieldDetail)iter.next();
					if(fd.getName().equals("CREATEDTIME"))
					{
						Long createdTime = (Long)theVals.get("CREATEDTIME");
						fd.setValue(createdTime);
					}
					else if(fd.getName().equals("SITEID"))
					{
						// MSP technicians get site choices from getallowedValuesForSiteInChange;
						// everyone else gets their own sites plus the default 0.
						if(ServiceDeskUtil.getInstance().isMSPLicense() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
						{
							ChangeManagementUtil.getInstance().getallowedValuesForSiteInChange(fd,userId,true,theVals.get("SITEID"));					    	
						}
						else
						{
    						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(userId),0l));
						}
					}
					else if(fd.getName().equals("STATUSCOMMENTS"))
					{
						fd.setValue("");
						fd.setDisplayValue("");
					}
				}
			}
			else
			{
				//Getting the Values
				Long sgId = null ;
				for(Iterator iter= allFields.iterator(); iter.hasNext();)
				{
					FieldDetail fd = (FieldDetail)iter.next();
					if(fd.getName().equals("WFSTAGEID"))
					{
						sgId = (Long)theVals.get("WFSTAGEID");
						if(sgId!=null)
						{
							fd.setValue(sgId);
						}
					}
					else if(fd.getName().equals("WFSTATUSID"))
					{
						Long stId = (Long)theVals.get("WFSTATUSID");
						if(theVals.get("WFSTATUSID")!=null)
						{
							fd.setValue(stId);
						}
						if(sgId!=null)
						{
							Long wfID = theVals.get("WFID")!=null ? (Long)theVals.get("WFID") : null;
							setStatusListForGivenStage(wfID,sgId,stId,fd);
						}
					}
					else if(fd.getName().equals("INITIATORID"))
					{
						if(theVals.get("INITIATORID")!=null)
						{
							fd.setValue(theVals.get("INITIATORID"));
							String usrName = serviceDeskUtil.getUserName((Long)theVals.get("INITIATORID"));
							fd.setDisplayValue(usrName);
						}
					}
					else if(fd.getName().equals("SCHEDULEDSTARTTIME"))
					{
						Long schStart = (Long)theVals.get("SCHEDULEDSTARTTIME");
						// A scheduled time of -1 is treated as unset and not copied into the
						// field.
						if(schStart != null && schStart.longValue() != -1)
						{
							fd.setValue(schStart);
						}
					}
					else if(fd.getName().equals("SCHEDULEDENDTIME"))
					{
						Long schEnd = (Long)theVals.get("SCHEDULEDENDTIME");
						if(schEnd != null && schEnd.longValue() != -1)
						{
							fd.setValue(schEnd);
						}
					}
					else if(fd.getName().equals("ASSETID"))
					{
						// Builds the same id-to-name maps as getChangeDetails, but with no links
						// the field keeps its template value instead of being set to null.
						ciVals = chgDO.getRows("ChangeToCI");
						if ( ciVals != null && ciVals.hasNext() )
						{
							if ( ciVals.hasNext() )
							{
								HashMap<Long, String> assetMap = new HashMap<Long, String>();
								while ( ciVals.hasNext() )
								{
									Row val = (Row) ciVals.next();
									Long ciid = (Long)val.get("CIID");
									assetMap.put(ciid, cmdbUtil.getCINameToDisplay(ciid));	
								}
								fd.setValue( assetMap );
							}
						}
					}
					else if(fd.getName().equals("SERVICEID"))
					{
						if ( serVals != null && serVals.hasNext() )
						{
							if ( serVals.hasNext() )
							{
								Hashtable<Long, String> idVsName = SDUtil.serviceDefinition(null,true);
								HashMap<Long, String> serMap = new HashMap<Long, String>();
								while (serVals.hasNext() )
								{
									Row val = (Row) serVals.next();
									Long serID = (Long)val.get("SERVICEID");
									serMap.put(serID,idVsName.get(serID));
								}
								fd.setValue( serMap );
							}
						}
					}
					else if(fd.getName().equals("SITEID"))
					{
						Object val = theVals.get(fd.getName());
						if(val != null)
						{
							fd.setValue(val);
						}
												
	    				if(ServiceDeskUtil.getInstance().isMSPLicense() && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
						{
							ChangeManagementUtil.getInstance().getallowedValuesForSiteInChange(fd,userId,false,theVals.get("SITEID"));					    	
						}
	    				else
	    				{
    						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(userId),0l));
	    				}
					}
					else if(fd.getName().equals("GROUPID"))
					{
						Object val = theVals.get(fd.getName());
						if(val != null)
						{
							fd.setValue(val);
						}
						// Group choices are every group from groupDefinition, whatever the
						// change's site.
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().groupDefinition()));
					}
					else if(fd.getName().indexOf("UDF") != -1)
					{
						// This branch needs a Change_Fields row on the change; only non-null UDF
						// values are copied.
						if(udfVals.get(fd.getName()) != null)
							fd.setValue(udfVals.get(fd.getName()));
					}
					else if(fd.getName().equals("STATUSCOMMENTS"))
					{
						fd.setValue("");
						fd.setDisplayValue("");
					}
					else if(fd.getName().equals("ISRETROSPECTIVE"))
					{
						fd.setValue(theVals.get("ISRETROSPECTIVE").toString());
						fd.setAllowedValues(ServiceDeskUtil.getInstance().getYesNoCommonListForm());
					}
					else if(fd.getName().equals("DESCRIPTION"))
					{
						Row descRow = chgDO.getRow("ChangeToDescription");
						fd.setValue(descRow.get("FULL_DESCRIPTION").toString());
					}
					else 
					{
						Object val = null;
						val = theVals.get(fd.getName());
						if(val != null)
						{
							fd.setValue(val);
						}
					}
				}

			}
				
			Collections.sort(allFields, FieldDetail.FIELD_POSITION_ASC);
			logger.log(Level.FINE, "getFieldsForGivenChange(): Return field vals:"+allFields);
			return allFields;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE, " Exception while getting fields for a given changeID:: " + changeId, e);
		}
		return null;
	}
	
	/**
	 * Builds template and workflow choosers for an existing change. getMeAsSuch uses the stored
	 * template and workflow, forcing them as selected values, and fills IsRetrospective and
	 * IsEmergency from the change, false when null. A false overwrite prefers the stored workflow
	 * over wfId and takes templateId from the caller. Any other case builds choosers from
	 * templateId alone. isOverDue and slaId are always added; errors give null.
	 */
	public HashMap getCommonFieldsForGivenChange(String changeId, String templateId, String wfId, DataObject chgDO,String overwrite,boolean getMeAsSuch) 
	{
		logger.log(Level.FINE, "getCommonFieldsForGivenChange(): changeid:"+changeId+ "templateId:"+templateId+"wfid:"+wfId+"overwrite:"+overwrite+"getmeassuch:"+ getMeAsSuch);
		HashMap commonData  = null;
		String tpltValFromDo = null;
		String wfValFromDo = null;
		Boolean isRetro = null;
		Boolean isEmerg = null;
		Boolean isOverDue = null;
		Long slaId = null;
		try
		{			
			if(chgDO == null)
			{
				chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
			}			
			Row theVals = chgDO.getRow("ChangeDetails");
			Long tpltId = (Long) theVals.get("TEMPLATEID");
			if(tpltId != null){
				tpltValFromDo = tpltId.toString();
			}
			Long wfIdVal = (Long) theVals.get("WFID");
			if(wfIdVal!=null){
				wfValFromDo = wfIdVal.toString();
			}
			
			
			isOverDue = (Boolean) theVals.get("ISOVERDUE");
			slaId = (Long) theVals.get("SLAID");
			isRetro =(Boolean) theVals.get("ISRETROSPECTIVE");
			isEmerg =(Boolean) theVals.get("ISEMERGENCY");
			logger.log(Level.FINE, "getCommonFieldsForGivenChange(): tpltVal:"+tpltValFromDo+ " wfVal:"+wfValFromDo);
			if(getMeAsSuch)
			{
				commonData = getCommonFieldsForNewChange(tpltValFromDo , wfValFromDo);
				FieldDetail chgTplt = (FieldDetail)commonData.get("ChangeTemplate");
				FieldDetail chgWF = (FieldDetail)commonData.get("ChangeWorkFlow");
				chgTplt.setValue(tpltValFromDo);
				chgWF.setValue(wfValFromDo);
				if(isRetro == null){
					commonData.put("IsRetrospective",Boolean.FALSE );
				}
				else{
					commonData.put("IsRetrospective",isRetro);
				}
				if(isEmerg ==null)
				{
					commonData.put("IsEmergency",Boolean.FALSE);
				}
				else{
					commonData.put("IsEmergency",isEmerg);
				}

			}
			else if(overwrite != null && overwrite.equalsIgnoreCase("false"))
			{
				if(wfValFromDo!=null)
				{
					wfId = wfValFromDo.toString(); 
				}
				commonData = getCommonFieldsForNewChange(templateId , wfId);
				FieldDetail chgTplt = (FieldDetail)commonData.get("ChangeTemplate");
				FieldDetail chgWF = (FieldDetail)commonData.get("ChangeWorkFlow");
				if(isRetro != null){
					commonData.put("IsRetrospective",isRetro);
				}
			}
			else
			{
				commonData = getCommonFieldsForNewChange(templateId);
			}
			
			commonData.put("isOverDue",isOverDue);
			commonData.put("slaId",slaId);
			
			logger.log(Level.FINE, "getCommonFieldsForGivenChange(): returning common data" + commonData );
			return commonData;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " Exception while getting common fields for a given changeID:: " + changeId, e);
		}
		return null;
	}
	
	
	/**
	 * Reads the role map of the change, role id to member lists, through the thread-local map,
	 * loading it from CMQueryUtil on a miss. The entry sits under the fixed key GivenChangeRoles,
	 * which does not include the change id.
	 */
	public HashMap<Long, ArrayList> getChangeRoles(Long changeId) throws Exception 
	{
		HashMap hMapLcl = (HashMap)cmUtil.thLocalRef.get();
		if(hMapLcl == null)
		{
			hMapLcl = new HashMap();
			cmUtil.thLocalRef.set(hMapLcl);
		}
		if(hMapLcl.get("GivenChangeRoles")== null)
		{
			HashMap<Long, ArrayList> idVsUsers = cmQUtil.getGivenChangeRoles(changeId);
			hMapLcl.put("GivenChangeRoles", idVsUsers);
			return idVsUsers;
		}
		else
		{
			return (HashMap<Long, ArrayList>)hMapLcl.get("GivenChangeRoles");
		}
	}
	
	/**
	 * Returns three slots in fixed order: 0 for CHANGEMANAGERID, 1 for TECHNICIANID and 2 for
	 * INITIATORID. A slot is null when its column is empty, otherwise a list of id, first name and
	 * email, where an empty email becomes null. The result is cached per thread under
	 * CMCOCRValues, which saveCmCoCrValues clears.
	 */
	public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception 
	{
		HashMap hMapLcl = (HashMap)cmUtil.thLocalRef.get();
		if(hMapLcl == null)
		{
			hMapLcl = new HashMap();
			cmUtil.thLocalRef.set(hMapLcl);
		}
		if(hMapLcl.get("CMCOCRValues")== null)
		{
			DataObject dObj = cmQUtil.getCmCoCrDO(changeId);
			logger.log(Level.FINE,"getCmCoCrValues(): dataobj "+dObj);
			Row data = dObj.getRow("ChangeDetails");
			ArrayList<ArrayList> allVals = new ArrayList<ArrayList>(3);
			Long cmId  = (Long)data.get("CHANGEMANAGERID");
			
			if(cmId!=null)
			{
				ArrayList cmVal = new ArrayList();
				cmVal.add(0,cmId);
				cmVal.add(1,dObj.getFirstValue("ChangeManager","FIRST_NAME"));
			        String emailID = serviceDeskUtil.getUserEMailID(cmId);
			        emailID = "".equals(emailID) ? null :  emailID;
				cmVal.add(2,emailID);
						
				allVals.add(0,cmVal);
			}
			else
			{
				allVals.add(0,null);
			}
			
			Long techId  = (Long)data.get("TECHNICIANID");
			
			if(techId!=null)
			{			
				 ArrayList coVal = new ArrayList();
				 coVal.add(0,techId);
				 coVal.add(1,dObj.getFirstValue("ChangeOwner","FIRST_NAME"));
				 String emailID = serviceDeskUtil.getUserEMailID(techId);
                             emailID = "".equals(emailID) ? null :  emailID;
				 coVal.add(2,emailID);
				 allVals.add(1,coVal);		 
			}
			else
			{
			    allVals.add(1,null);		  
			}
			
			Long crId  = (Long)data.get("INITIATORID");	
			if(crId!=null)
			{			
				ArrayList reqVal = new ArrayList();
				reqVal.add(0,crId);
				reqVal.add(1,dObj.getFirstValue("ChangeRequester","FIRST_NAME"));
				String emailID = serviceDeskUtil.getUserEMailID(crId);
                emailID = "".equals(emailID) ? null :  emailID;
				reqVal.add(2,emailID);
				allVals.add(2,reqVal);
			}
			else
			{
				allVals.add(2,null);   
			}
			
			hMapLcl.put("CMCOCRValues", allVals);
			logger.log(Level.FINE, "getCmCoCrValues() return cvals:"+allVals);
			return allVals;
		}
		else
		{
			ArrayList allVals = (ArrayList)hMapLcl.get("CMCOCRValues");
			logger.log(Level.FINE, "getCmCoCrValues() return cvals:"+allVals);
			return allVals;
		}
	}
	
	/**
	 * Retrives cm, co and cr values in hmap : roleId : ArrayList(ArrayList)
	 * 
	 * @param changeId
	 * @return
	 * @throws Exception
	 */
	
	public HashMap<Long,ArrayList> getCmCoCrValuesInHM(Long changeId)throws Exception
	{
		// Turns the three slots into keys by role id for ChangeManager, ChangeOwner and
		// ChangeRequester, each holding a one-entry list; empty slots get no key.
		ArrayList<ArrayList> allVals = getCmCoCrValues(changeId);
		HashMap<Long,ArrayList> allValsHM = new HashMap<Long,ArrayList>(3);
		if(allVals.get(0)!=null)
		{
			ArrayList<ArrayList> cmList = new ArrayList<ArrayList>();
			cmList.add(allVals.get(0));
			allValsHM.put(cmAdmin.getRoleID("ChangeManager"), cmList);
		}
		 
		if(allVals.get (1)!=null)
		{
			ArrayList<ArrayList> coList = new ArrayList<ArrayList>();
			coList.add(allVals.get(1));
			allValsHM.put(cmAdmin.getRoleID("ChangeOwner"), coList);
		}
		
		if(allVals.get(2)!=null)
		{
			ArrayList<ArrayList> crList = new ArrayList<ArrayList>();
			crList.add(allVals.get(2));
			allValsHM.put(cmAdmin.getRoleID("ChangeRequester"), crList);
			
		}
		logger.log(Level.FINE, "getCmCoCrValues() return cvals in hmap:"+allValsHM);
		return allValsHM;
	}
	
	/**
	 * Checks each role's entries in idVsUsers against ChangeRoleUserMapping, matching GROUPID for
	 * SUPGRP roles and USERID otherwise, and edits idVsUsers in place. Unmapped entries are
	 * dropped, a role left empty is removed, and every role that lost an entry is returned;
	 * SDSharedRole is skipped. For example, role 4 with users 7 and 8 where only 7 is mapped
	 * returns role 4 and leaves it with user 7.
	 */
	public Set<Long> getRolesWithInvalidMappings(Long changeId, HashMap<Long,ArrayList> idVsUsers, HashMap idVsRoleType) throws Exception
	{
		Set<Long> invalidRoles = new HashSet<Long>();
		DataObject roleMappingDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
		
		Set<Long> idsToRemove = new HashSet<Long>();
		
		for( Long roleId : idVsUsers.keySet())
		{
			ArrayList<ArrayList> roleValues = idVsUsers.get(roleId);
			ArrayList<ArrayList> modifiedValues = new ArrayList<ArrayList>();
			Object roleType = idVsRoleType.get(roleId);
			// The role type may be a list whose index 1 holds the type string, or the type string
			// itself.
			String type =(roleType instanceof ArrayList)? (String)((ArrayList)roleType).get(1) :(String)roleType;			
			if("SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(roleId))){continue;}
			Column valueColumn =  Column.getColumn("ChangeRoleUserMapping", type.equals("SUPGRP")? "GROUPID" : "USERID");
			for(ArrayList value : roleValues)
			{
				Long id = (Long) value.get(0);
				
				
				Criteria criteria = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0);
				criteria = criteria.and(new Criteria(valueColumn, id, 0));
				if(roleMappingDO.getRow("ChangeRoleUserMapping", criteria)==null )
				{
					invalidRoles.add(roleId);
				}
				else
				{
					modifiedValues.add(value);
				}
			}
			if(modifiedValues.isEmpty())
			{
				idsToRemove.add(roleId);
			}
			else
			{
				idVsUsers.put(roleId, modifiedValues);
			}
		}
		// Removal waits until the key loop ends, because removing keys while iterating keySet
		// would throw ConcurrentModificationException.
		for(Long id : idsToRemove)
		{
			idVsUsers.remove(id);
		}
		return invalidRoles;
	}
	
	/**
	 * Edit path with the editRoles operation; the map returned by the four-argument form is
	 * dropped.
	 */
	public void saveChangeRoles(HashMap roleidVsUsers, Long changeId, Long userId) throws Exception
	{
		saveChangeRoles(roleidVsUsers, changeId, userId, "editRoles");
	}
	
	/**
	 * Saves, then notifies added and removed members; the input map is returned as given.
	 */
	public HashMap<Long, ArrayList> saveChangeRoles(HashMap roleidVsUsers, Long changeId, Long userId,String operation) throws Exception
	{
		HashMap<String,HashMap<Long,ArrayList>> usersToBeNotified = saveRoles(roleidVsUsers, changeId, userId, operation);
		notifyChangeRoles(usersToBeNotified,changeId);
		return roleidVsUsers;
	}
	/**
	 * Reconciles ChangeRoleUserMapping for each role in roleidVsUsers, whose values are String
	 * arrays of ids; only editRoles and addRoles do anything, other operations return null.
	 * Submitted ids already mapped are kept, new ones get rows and mapped ids not submitted are
	 * deleted, so a null array clears the role. The result maps addedUsers and deletedUsers to
	 * role id and id lists, with groups expanded to their technicians.
	 */
	public HashMap<String,HashMap<Long,ArrayList> > saveRoles(HashMap roleidVsUsers, Long changeId, Long userId,String operation) throws Exception

	{
		if(operation.equals("editRoles") || operation.equals("addRoles") )
		{
			DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
			logger.log(Level.FINE, "saveChangeRoles() available roles"+dObj);
			ArrayList delUsersNK = new ArrayList();
			HashMap<String,HashMap<Long,ArrayList> > usersToBeNotified = new HashMap<String,HashMap<Long,ArrayList> >();
			HashMap<Long,ArrayList> addedUsers = new HashMap<Long,ArrayList>();
			HashMap<Long,ArrayList> delUsers= new HashMap<Long,ArrayList>();
			Set<Long> typeModifiedRoleIds = new HashSet<Long>();
			HashMap<Long, String> roleIdVsUserType = cmAdmin.getChangeRoleVsType();
			if ( roleidVsUsers != null )
			{
				for(Iterator itr = roleidVsUsers.keySet().iterator();itr.hasNext();)
				{
					Long roleId  = (Long) itr.next();
					Criteria criRole = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0);
					Iterator roleItr = dObj.getRows("ChangeRoleUserMapping", criRole); 
					Boolean isSharedRole = "SDSharedRole".equalsIgnoreCase(cmAdmin.getRoleInternalName(roleId));
					Boolean isSupportGroup = "SUPGRP".equals(roleIdVsUserType.get(roleId));
					HashMap userIdRows = new HashMap();
					List<Row> typeModifiedRoleRows = new ArrayList<Row>();
					while(roleItr.hasNext())
					{
						Row useridRow = (Row)roleItr.next();
						// Rows are keyed by GROUPID for SUPGRP roles, USERID otherwise, and
						// LABELID for SDSharedRole; a row whose expected column is null holds the
						// other kind of id, so it is set aside as type-modified.
						Object value = !isSupportGroup ? useridRow.get("USERID") : useridRow.get("GROUPID");
						if(value == null && isSharedRole){ value = useridRow.get("LABELID");}
						if(value == null){
						  typeModifiedRoleRows.add(useridRow);
						}else{
						  userIdRows.put(value.toString(),useridRow);
						}
					} 
					
					String[] users = (String[]) roleidVsUsers.get(roleId);
					if(users!=null)
					{
						logger.log(Level.FINE,"saveChangeRoles():"+changeId+" - Users/groups "+ Arrays.asList(users)+" - for given role:"+roleId);
					}
					if ( users != null )
					{
						for (int ix = 0; ix < users.length  ; ix++  )
						{
							if ( userIdRows.containsKey ( users[ix] ) )
							{
								logger.log(Level.FINE,"saveChangeRoles():"+changeId+" removing existing userrow:"+users[ix]);
								userIdRows.remove( users[ix] );
							}
							else
							{
								 Row newUser = new Row("ChangeRoleUserMapping");
								 newUser.set("CHANGEID",changeId);
								 Long value = new Long(users[ix]);
								 // ALL_TECH_ID on a shared role is stored as a label instead of a
								 // user id.
								 if(UserAdminUtil.ALL_TECH_ID.equals(value) && isSharedRole){
								   newUser.set("LABELID", UserAdminUtil.ALL_TECH_ID);
								 }else if(isSupportGroup){
					                 newUser.set("GROUPID",value);
					             }else if(value != null){
					                 newUser.set("USERID",value);
					             }
								 newUser.set("ROLEID",roleId);
								 ArrayList usersList = addedUsers.get(roleId);
								 if(usersList == null){
								     usersList = new ArrayList();
								     addedUsers.put(roleId,usersList);
								 }	
								 usersList.add(new Long(users[ix]));
								 dObj.addRow(newUser);
							}
						}
					}
					Iterator toBeRemoved = userIdRows.keySet().iterator();
					while(toBeRemoved.hasNext())
					{
						String key = (String)toBeRemoved.next();
						dObj.deleteRow((Row)userIdRows.get(key));
						ArrayList usersList = delUsers.get(roleId);
						if(usersList == null)
						{
							usersList = new ArrayList();
							delUsers.put(roleId,usersList);
						}
						usersList.add(new Long(key));
					}
					// Type-modified rows are reported as removed using the id in the other column;
					// a row is deleted only when that id is present.
					if (typeModifiedRoleRows.size()!=0){
					    typeModifiedRoleIds.add(roleId);
					    ArrayList usersList = new ArrayList();
					    for(Row row : typeModifiedRoleRows){
					        Long value = isSupportGroup ? row.getLong("USERID") : row.getLong("GROUPID");
					        if(value != null){
					            dObj.deleteRow(row);
					        }
					        usersList.add(value);
					    }
					    delUsers.put(roleId,usersList);
					}
				}
				logger.log(Level.FINE,"saveChangeRoles():"+changeId+"- added users List:"+addedUsers+"delUsers:"+delUsers);
				if(addedUsers.size()!=0||delUsers.size()!=0){
					Row historyRow = pcUtil.createHistoryRow(changeId, userId, "UPDATE", "Change");
					dObj.addRow(historyRow);
					Object hisId = historyRow.get("HISTORYID");
					
					for(Iterator<Long> addItr = addedUsers.keySet().iterator();addItr.hasNext();)
					{
						Long roleId = addItr.next();
						Boolean isSupportGroup = "SUPGRP".equals(roleIdVsUserType.get(roleId));
						ArrayList usrs = addedUsers.get(roleId);
						// The history column is ROLEID_ plus the role id, or ROLEID_GRP_ plus it
						// for groups, holding the added ids joined by commas, for example 3,4,5;
						// group ids are then replaced in addedUsers by the technicians of those
						// groups.
						String columnName = "ROLEID_"+roleId;
						if(isSupportGroup){
						  columnName = "ROLEID_GRP_"+roleId;
						}
						StringBuilder usersList = new StringBuilder();
						int size = usrs.size();
						Set<Long> usersInGroups = new HashSet<Long>();
						for(int i =0;i<size-1;i++)
						{
							usersList.append(usrs.get(i)+",");
							if(isSupportGroup){
							  usersInGroups.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(usrs.get(i).toString()).keySet());
							}
						}
						usersList.append(usrs.get(size -1));
						usersInGroups.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(usrs.get(size -1).toString()).keySet());
						dObj.addRow(pcUtil.createHistoryDiffRow(hisId, columnName, "", usersList.toString(),"Change"));
						if(isSupportGroup){
						  addedUsers.put(roleId,new ArrayList(usersInGroups));
						}
					}
					for(Iterator<Long> delItr = delUsers.keySet().iterator();delItr.hasNext();)
					{
						Long roleId = delItr.next();
						Boolean isSupportGroup = "SUPGRP".equals(roleIdVsUserType.get(roleId));
						// For a type-modified role the removed rows hold the other kind of id, so
						// the group flag is flipped for the history column and for expansion.
						if( typeModifiedRoleIds.contains(roleId)){
						  isSupportGroup = !isSupportGroup; // inverting the support group
						}
						ArrayList<Long> usrs = delUsers.get(roleId);
						StringBuilder usersList = new StringBuilder();
						Set<Long> usersInGroups = new HashSet<Long>();
						String columnName = "ROLEID_"+roleId;
						if(isSupportGroup){
						  columnName = "ROLEID_GRP_"+roleId;
						}
						int size = usrs.size();
						for(int i =0;i<size;i++)
						{
							// A lone id is written on its own, and each id of a longer list is
							// written followed by a comma. Removed user ids, or the technicians of
							// removed groups, are gathered for non-login key deletion.
							if( size == 1)
							{
								Long uId = usrs.get(size-1);
								usersList.append(uId);
								if( !isSupportGroup){
								   delUsersNK.add(uId);
								}else{
								   usersInGroups.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(usrs.get(i).toString()).keySet());
								}
							}
							else
							{
								Long uId =  usrs.get(i);
								usersList.append(uId+",");
								if( !isSupportGroup){
								   delUsersNK.add(uId);
								}else{
								    usersInGroups.addAll(HdServiceDeskUtil.getInstance().getQueueTechnicians(usrs.get(i).toString()).keySet());
								}
							}
						}
						dObj.addRow(pcUtil.createHistoryDiffRow(hisId, columnName, usersList.toString(), "", "Change"));
						if(isSupportGroup){
						  delUsers.put(roleId,new ArrayList(usersInGroups));
						  delUsersNK.addAll(usersInGroups);
						}
						
					}
				}
				logger.log(Level.FINE, "saveChangeRoles(): "+changeId+" History DO:"+dObj);
				// Saves new, deleted and history rows together, then clears the ChangeRoles entry
				// of the thread-local map.
				if(!dObj.isEmpty())
				{
					rUtil.update(dObj);
					HashMap hMapLcl = (HashMap)cmUtil.thLocalRef.get();
					
					//resets the roles to null to retrieve updated roles
					if(hMapLcl!=null){
						hMapLcl.put("ChangeRoles",null);
					}
				}
				logger.log(Level.FINE, "saveChangeRoles(): "+changeId+"users to whom nonloginkeys to be deleted:"+delUsersNK);
				// deletedUsers is reported only when some ids had their non-login keys removed;
				// addedUsers whenever anything was added.
				if(!delUsersNK.isEmpty())
				{
					cmUtil.deleteNonLoginKeys(changeId, delUsersNK);
					usersToBeNotified.put("deletedUsers", delUsers);
				}
				
				if(!addedUsers.isEmpty())
				{
					usersToBeNotified.put("addedUsers", addedUsers);
				}
				
				return usersToBeNotified;
			}
		}
		return null;
	}
	
	 /**
	  * Tolerates a null map and sends removal and addition notices for whichever of deletedUsers
	  * and addedUsers is present.
	  */
	 public void notifyChangeRoles(HashMap<String,HashMap<Long,ArrayList> > usersToBeNotified, Long changeId){
     	if(usersToBeNotified != null){
     		HashMap<Long,ArrayList> delUsers = (HashMap<Long,ArrayList>)usersToBeNotified.get("deletedUsers");
     		HashMap<Long,ArrayList> addedUsers = (HashMap<Long,ArrayList>)usersToBeNotified.get("addedUsers");
     		if(delUsers != null){
				cmUtil.notifyRemovedUsers(delUsers,changeId);
			}
     		if(addedUsers !=null){
                 cmUtil.notifyRoles(addedUsers,changeId);
     		}
     	}
     	
	 }
	
	/**
	 * Both arrays are ordered manager, owner (TECHNICIANID), requester, while
	 * cmQUtil.saveCmCoCrValues takes them as manager, requester, owner. For each role, removal
	 * writes an old-to-empty diff and queues a removal, a new holder writes an empty-to-new diff
	 * and queues an addition, a replacement does both, and equal ids do nothing. History rows go
	 * into their own DataObject.
	 */
	public void saveCmCoCrValues(Long[] cmCoCrVals, Long changeId, Long[] oldCmCoCrVals, Long userID) throws Exception
	{
		Long nCmId = cmCoCrVals[0];
		Long nTechId = cmCoCrVals[1];
		Long nCrId = cmCoCrVals[2];
		
		cmQUtil.saveCmCoCrValues(changeId,nCmId,nCrId,nTechId);
				
		HashMap<Long,ArrayList> addedUsers = new HashMap<Long,ArrayList>();
		HashMap<Long,ArrayList> delUsers = new HashMap<Long,ArrayList>();
		ArrayList<Long> delUsersNK = new ArrayList<Long>();
		
		DataObject cDobj = rUtil.constructDataObject();
		
		Row historyRow = pcUtil.createHistoryRow(changeId, userID, "UPDATE", "Change");
		cDobj.addRow(historyRow);
		Object hisId = historyRow.get("HISTORYID");
		
		Long oCmId = (Long) oldCmCoCrVals[0];
		Long oTechId = (Long) oldCmCoCrVals[1];
		Long oCrId = (Long) oldCmCoCrVals[2];
		
		ArrayList delManager = new ArrayList();
		if(oCmId != null && nCmId == null )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "CHANGEMANAGERID", oCmId.toString(), "","Change"));					
			delUsersNK.add(oCmId);
			delManager.add(oCmId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"), delManager);
		}
		else if(oCmId == null && nCmId !=null )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "CHANGEMANAGERID", "", nCmId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nCmId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"), user);
		}
		else if(oCmId !=null && nCmId != null && !oCmId.equals(nCmId) )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "CHANGEMANAGERID", oCmId.toString(), nCmId.toString(),"Change"));					
			ArrayList user = new ArrayList();
			user.add(nCmId);
			delManager.add(oCmId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"), user);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"), delManager);
			delUsersNK.add(oCmId);
		}
		
		ArrayList delOwner = new ArrayList();
		if(oTechId != null && nTechId == null)
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "TECHNICIANID", oTechId.toString(), "","Change"));
			delUsersNK.add(oTechId);
			delOwner.add(oTechId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"), delOwner);
		}
		else if(oTechId == null && nTechId != null)
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "TECHNICIANID", "", nTechId.toString(),"Change" ));
			ArrayList user = new ArrayList();
			user.add(nTechId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"), user);
		}
		else if(oTechId !=null && nTechId != null && !oTechId.equals(nTechId) )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "TECHNICIANID", oTechId.toString(), nTechId.toString(),"Change"));					
			ArrayList user = new ArrayList();
			user.add(nTechId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"), user);	
			delUsersNK.add(oTechId);
			delOwner.add(oTechId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"), delOwner);
		}
		
		ArrayList delRequester = new ArrayList();
		if(oCrId != null && nCrId == null )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "INITIATORID", oCrId.toString(), "","Change"));
			delUsersNK.add(oCrId);
			delRequester.add(oCrId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"), delRequester);
		}
		else if(oCrId == null && nCrId != null )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "INITIATORID", "", nCrId.toString(),"Change"));
			ArrayList user = new ArrayList();
			user.add(nCrId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"), user);
		}
		else if(oCrId != null && nCrId != null && !oCrId.equals(nCrId)  )
		{
			cDobj.addRow(pcUtil.createHistoryDiffRow(hisId, "INITIATORID", oCrId.toString(), nCrId.toString(),"Change"));			
			ArrayList user = new ArrayList();
			user.add(nCrId);
			addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"), user);
			delRequester.add(oCrId);
			delUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"), delRequester);
			delUsersNK.add(oCrId);
		}
		logger.log(Level.FINE,"savecmcocrvalues() history DO:"+cDobj);
		rUtil.update(cDobj);
		
		// Clears the cached CmCoCr slots so getCmCoCrValues reloads them, and resets the
		// thread-local change details.
		HashMap hMapLcl = (HashMap)cmUtil.thLocalRef.get();
		if(hMapLcl != null)
		{
			hMapLcl.put("CMCOCRValues", null);
		}
		cmUtil.resetChangeDetailsInThreadLocal();
		logger.log(Level.FINE, "savecmcocrvalues() users to whom nonloginkeys to be deleted:"+delUsersNK);
		// Removed users lose their non-login keys and get a removal notice; additions are always
		// sent, even when empty, and workflow runs afterwards only when some role changed.
		if(!delUsersNK.isEmpty())
		{
			cmUtil.deleteNonLoginKeys(changeId,delUsersNK);
			cmUtil.notifyRemovedUsers(delUsers, changeId);
		}
		cmUtil.notifyRoles(addedUsers,changeId);  // Send notification first 
		if( addedUsers.size() > 0  || delUsers.size() > 0 ){ //then process the workflow to execute the workflow script.
		    boolean isStageUpdate = false ;
	        boolean isStatusUpdate = false ;
	        ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeId,null,isStatusUpdate,isStageUpdate,null);
		}
		
	 }
	
	/**
	 * Delegates to CMQueryUtil.disableTempField with the given DataObject.
	 */
	public boolean disableTemplateField(DataObject daObj) throws Exception
	{

		return cmQUtil.disableTempField(daObj);
	}
	
	/**
	 * Returns the role ids the user holds on the change: those from CMQueryUtil plus the manager,
	 * owner, requester and CAB roles that addCRoles appends. The list is cached per thread under
	 * RolesOfUserForChg_ plus the change id. Being static, it relies on cmSubmn, cmUtil and
	 * cmQUtil, which getInstance sets up.
	 */
	public static ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception
	{
		ArrayList roleArr = null;
		HashMap hMapLcl = (HashMap)cmUtil.thLocalRef.get();
		if(hMapLcl != null)
		{
			roleArr = (ArrayList)hMapLcl.get("RolesOfUserForChg_"+changeid);
		}
		if(roleArr == null)
		{
			roleArr = cmQUtil.getChangeRoleIDsOfUser(userid, changeid);
			cmSubmn.addCRoles(roleArr,userid,changeid);
			logger.log(Level.FINE, "getChangeRoleIDsOfUser() full roles list "+roleArr+" of user "+userid);
			if(hMapLcl == null)
			{
				hMapLcl = new HashMap();
				hMapLcl.put("RolesOfUserForChg_"+changeid, roleArr);
				cmUtil.thLocalRef.set(hMapLcl);
			}
			else
			{
				hMapLcl.put("RolesOfUserForChg_"+changeid, roleArr);
			}	
		}

		return roleArr;
	}
	
	// To add change owner, manager, requester role for user.
	private void addCRoles(ArrayList roleArr,String userid, String changeid) throws Exception
	{
	   // Takes the change from the thread-local ChangeDetails entry when present, otherwise from
	   // getChangeDetailsFromThreadLocal. Role ids are found by internal name; the user id string
	   // is compared with the three ChangeDetails columns, and the CAB role id is appended once
	   // for an approver and once more for a backup approver, so it can appear twice.
	   logger.log(Level.FINE, "addCRoles() The roles "+roleArr+" currently  for the user:"+userid);
	   DataObject chgDo = null;
	   Long cid = new Long(changeid);
		HashMap hMapLcl = (HashMap)cmUtil.thLocalRef.get();
		if(hMapLcl != null)
		{
			chgDo = (DataObject)hMapLcl.get("ChangeDetails");
		}
		
		if(chgDo == null)
		{
			chgDo = cmUtil.getChangeDetailsFromThreadLocal(cid);
		}
		
		Long cmRlId = null;
		Long coRlId = null;
		Long crRlId = null;
		Long cabRlId = null;
		
		ReadOnlyMap<Long,String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
		Long id = null;
		String name = null;
		for (Iterator<Long> ir = idVsName.keySet().iterator();ir.hasNext();)
		{
			id = ir.next();
			name = (String) idVsName.get(id);
			if (name.equals("ChangeManager"))
			{
				cmRlId = id;
			}
			if (name.equals("ChangeOwner"))
			{
				coRlId = id;
			}
			if (name.equals("ChangeRequester"))
			{
				crRlId = id;
			}
			if(name.equals("CAB"))
			{
				cabRlId = id;
			}
		}
		
		Row cdRow = chgDo.getRow("ChangeDetails");
		Long cmId = (Long)cdRow.get("CHANGEMANAGERID");
		Long coId = (Long)cdRow.get("TECHNICIANID");
		Long crId = (Long)cdRow.get("INITIATORID");
		
		if(cmId != null && userid.equals(cmId.toString()))
			roleArr.add(cmRlId);
		
		if(coId != null && userid.equals(coId.toString()))
			roleArr.add(coRlId);
		
		if(crId != null && userid.equals(crId.toString()))
			roleArr.add(crRlId);
		
		DataObject dobj = cmQUtil.checkUserAsChangeApprover(userid, changeid);
		
		if(!(dobj.isEmpty()))
			roleArr.add(cabRlId);

		DataObject dobj1=cmQUtil.getChangeApprovalsDOForBackupApprover(Long.valueOf(userid), Long.valueOf(changeid));
		
		if(!(dobj1.isEmpty()))
			roleArr.add(cabRlId);
		logger.log(Level.FINE, "addCRoles() The roles "+roleArr+" added for the user:"+userid);
	}
	
	/**
	 * Wraps the submission data from getBasicChangeDetails under the single key SUBMISSION.
	 */
	public HashMap<String,HashMap> getChangeDetails(String changeId, Long userId) throws Exception
	{
		HashMap submnVals = getSubmissionDetails(changeId,userId);
		HashMap<String,HashMap> changeDetails = new HashMap<String,HashMap>();
		changeDetails.put("SUBMISSION",submnVals);
		logger.log(Level.FINE, "getChangeDetails(): Change Details:"+changeDetails+" for given change"+changeId);
		return changeDetails;
	}
	
	
	private HashMap getSubmissionDetails(String changeId,Long userId) throws Exception
	{
		return getBasicChangeDetails(changeId,userId);
	}

	/**
	 * Returns SERVICEID values for services or CIID values for assets; any other name, or a
	 * missing table, gives an empty list.
	 */
	public ArrayList<Long> getFieldValuesAsList(String fieldName, DataObject dataObject) throws Exception
	{
		ArrayList<Long> fieldList = new ArrayList<Long>();
		if(fieldName.equals("services"))
		{
			if(dataObject.containsTable("ChangeToService"))
			{
				Iterator itr = dataObject.getRows("ChangeToService");
				while ( itr.hasNext() )
				{
					Row servRow = (Row) itr.next();
					fieldList.add((Long) servRow.get("SERVICEID"));
				}
			}
		}
		else if(fieldName.equals("assets"))
		{
			if(dataObject.containsTable("ChangeToCI"))
			{
				Iterator itr = dataObject.getRows("ChangeToCI");
				while ( itr.hasNext() )
				{
					Row ciRow = (Row) itr.next();
					Long ciid = (Long) ciRow.get("CIID");
					fieldList.add(ciid);
				}
			}
		}
		logger.log(Level.FINE, "getFieldValuesAsList(): fieldName:"+fieldName +" values as fieldList:"+fieldList);
		return fieldList;
	}
	
	/**
	 * Same as the six-argument form with templateChanged false.
	 */
	public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency) throws Exception
	{
		updateCMDB(currentStatus, newStatus, servicesMap, assetsMap, isEmergency, false);
	}
	/**
	 * Keeps CMDB usage counts of services and assets in step with status, under module Change or
	 * EmergencyChange. Entering Completed or Canceled decrements removed and unchanged links;
	 * staying open increments added and decrements removed; reopening increments added and
	 * unchanged; staying closed changes nothing. For example, going open to Completed with Removed
	 * service 1 and Nochange service 2 decrements each once. Two null statuses return at once.
	 */
	public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency,Boolean templateChanged) throws Exception
	{
		logger.log(Level.FINER, "updateCMDB():vals passed-- currentStatus:"+currentStatus+" newStatus:"+newStatus+" servicesmap:"+servicesMap+" assetsMap:"+assetsMap);
		if(currentStatus == null && newStatus == null)
		{
			return;
		}
		String module ="Change";
		if(isEmergency)
		{
			module = "EmergencyChange";
		}
		List<Long> servicesNochange = null;
		List<Long> servicesRemoved = null;
		List<Long> servicesAdded = null;
		
		List<Long> assetsNochange = null;
		List<Long> assetsRemoved = null;
		List<Long> assetsAdded = null;

		if ( servicesMap != null )
		{
			servicesNochange = (ArrayList) servicesMap.get("Nochange");
			servicesRemoved = (ArrayList) servicesMap.get("Removed");
			servicesAdded = (ArrayList) servicesMap.get("Added");	
		}
		if ( assetsMap != null )
		{
			assetsNochange = (ArrayList) assetsMap.get("Nochange");
			assetsRemoved = (ArrayList) assetsMap.get("Removed");
			assetsAdded = (ArrayList) assetsMap.get("Added");		
		}
		
		// case 1: When Change is entering the completed nd cancel status.
		
		Long compStId = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
		Long cnclStId = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
		
		if( !currentStatus.equals(compStId) 
				&& !currentStatus.equals(cnclStId)
				&& (newStatus.equals(compStId) || newStatus.equals(cnclStId))
				)
		{
			
			logger.log(Level.FINE,"updateCMDB(): case1: decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId );
			logger.log(Level.FINE,"updateCMDB(): case1: decrementing Removed services:"+servicesRemoved+ "AssetRemoved:"+assetsRemoved);

			if (servicesRemoved != null && !servicesRemoved.isEmpty())
			{
				for(Long service : servicesRemoved)
				{
					hdCmdbUtil.decrementCount(service, module, "service");
				}
			}
			if (assetsRemoved != null && !assetsRemoved.isEmpty())
			{
				for(Long asset : assetsRemoved)
				{
					hdCmdbUtil.decrementCount(asset, module, "asset");
				}
			}
			if (servicesNochange != null && !servicesNochange.isEmpty())
			{
				for(Long service : servicesNochange)
				{
					hdCmdbUtil.decrementCount(service, module, "service");
				}
			}
			if (assetsNochange != null && !assetsNochange.isEmpty())
			{
				for(Long asset : assetsNochange)
				{
					hdCmdbUtil.decrementCount(asset, module, "asset");
				}
			}
		}
		else if( !currentStatus.equals(compStId) 
				&& !currentStatus.equals(cnclStId)
				&& !newStatus.equals(compStId) 
				&& !newStatus.equals(cnclStId)
				)
		{
			logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId );
			logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Added services:"+servicesAdded+ "AssetAdded:"+assetsAdded);
			logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Removed services:"+servicesRemoved+ "AssetRemoved:"+assetsRemoved);
			if (servicesAdded != null && !servicesAdded.isEmpty())
			{
				for(Long service : servicesAdded)
				{
					hdCmdbUtil.incrementCount(service, module, "service");
				}
			}
			if (assetsAdded != null && !assetsAdded.isEmpty())
			{
				for(Long asset : assetsAdded)
				{
					hdCmdbUtil.incrementCount(asset, module, "asset");
				}
			}
			if (servicesRemoved != null && !servicesRemoved.isEmpty())
			{
				for(Long service : servicesRemoved)
				{
					hdCmdbUtil.decrementCount(service, module, "service");
				}
			}
			if (assetsRemoved != null && !assetsRemoved.isEmpty())
			{
				for(Long asset : assetsRemoved)
				{
					hdCmdbUtil.decrementCount(asset, module, "asset");
				}
			}
		}
		else if( (currentStatus.equals(compStId) || (currentStatus.equals(cnclStId)))
				&& (!newStatus.equals(compStId) && !newStatus.equals(cnclStId))
				)
		{
			logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId );
			logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing Added services:"+servicesAdded+ "AssetAdded:"+assetsAdded);
			logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing nochange services:"+servicesNochange+ "Assetnochange:"+assetsNochange);
			if (servicesAdded != null && !servicesAdded.isEmpty())
			{
				for(Long service : servicesAdded)
				{
					hdCmdbUtil.incrementCount(service, module, "service");
				}
			}
			if (assetsAdded != null && !assetsAdded.isEmpty())
			{
				for(Long asset : assetsAdded)
				{
					hdCmdbUtil.incrementCount(asset, module, "asset");
				}
			}
			if (servicesNochange != null && !servicesNochange.isEmpty())
			{
				for(Long service : servicesNochange)
				{
					hdCmdbUtil.incrementCount(service, module, "service");
				}
			}
			if (assetsNochange != null && !assetsNochange.isEmpty())
			{
				for(Long asset : assetsNochange)
				{
					hdCmdbUtil.incrementCount(asset, module, "asset");
				}
			}
		}
		// A template switch while the change stays open moves each unchanged link between the two
		// modules: to EmergencyChange when the change is now emergency, back to Change otherwise.
		if(!newStatus.equals(compStId) && 
				!newStatus.equals(cnclStId) && 
				templateChanged &&
				isEmergency ){
			for(Long service : servicesNochange)
			{
				hdCmdbUtil.decrementCount(service, "Change", "service");
			}
			for(Long asset : assetsNochange)
			{
				hdCmdbUtil.decrementCount(asset, "Change", "asset");
			}
			for(Long service : servicesNochange)
			{
				hdCmdbUtil.incrementCount(service, "EmergencyChange", "service");
			}
			for(Long asset : assetsNochange)
			{
				hdCmdbUtil.incrementCount(asset, "EmergencyChange", "asset");
			}
		}
		else if(!newStatus.equals(compStId) && 
				!newStatus.equals(cnclStId) && 
				templateChanged &&
				!isEmergency ){

			for(Long service : servicesNochange)
			{
				hdCmdbUtil.incrementCount(service, "Change", "service");
			}
			for(Long asset : assetsNochange)
			{
				hdCmdbUtil.incrementCount(asset, "Change", "asset");
			}
			for(Long service : servicesNochange)
			{
				hdCmdbUtil.decrementCount(service, "EmergencyChange", "service");
			}
			for(Long asset : assetsNochange)
			{
				hdCmdbUtil.decrementCount(asset, "EmergencyChange", "asset");
			}
		}
		
	}
	
	/**
	 * CMQueryUtil fills the two given lists in place.
	 */
	public void getServicesAssetsList(Long changId, ArrayList serList, ArrayList assList)throws Exception
	{
		cmQUtil.getServicesAssetsList(changId, serList, assList);
	}
	
	/**
	 * Replaces the CI links of the change with the ids in a JSON array string. The emergency flag
	 * is read before the edit; with CMDB enabled counts use the current status on both sides, so
	 * only added and removed links are counted, and nothing while the change is closed. Any
	 * exception rolls back a transaction begun here and is rethrown.
	 */
	public void updateCIsForChange(Long changeID, Long userID, String values)throws Exception
	{
		new JSONObject();
		boolean isTransactionStarted = false;
		try
		{
			if ( rUtil.getUserTransaction().getStatus() != javax.transaction.Status.STATUS_ACTIVE )
			{
				rUtil.getUserTransaction().begin();
				isTransactionStarted = true;
			}
			DataObject changeDO = getChangeDO(changeID);
			JSONArray ar = new JSONArray(values);
			String[] mapValues = new String[ar.length()];
			Boolean isEmergency =(Boolean) changeDO.getValue("ChangeDetails", "ISEMERGENCY", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), (changeID), 0));

			for(int i=0;i<ar.length();i++)
			{
				mapValues[i] = ar.get(i).toString();
			}
			List<Long> currentAssetList = new ArrayList<Long>();
			List<Long> newAssetList = new ArrayList<Long>();

			//Calling the update asset detais with the modified values
			updateAssetDetails(changeDO,mapValues,changeID, currentAssetList, newAssetList); 
			
			ResourcesUtil.getInstance().update(changeDO);
			
			if(HdServiceDeskUtil.getInstance().isCMDBEnabled())
			{
				Long currentStatus = (Long)changeDO.getFirstValue("ChangeDetails", "WFSTATUSID");
				HashMap assetDiffMap = ProblemAndChangeUtil.getInstance().getDifferenceMap(currentAssetList, newAssetList);
				updateCMDB( currentStatus, currentStatus, null, assetDiffMap,isEmergency);
			}
			if(isTransactionStarted)
			{
				rUtil.getUserTransaction().commit();
			}
		}
		catch (Exception e)
		{
			if(isTransactionStarted){
				rUtil.getUserTransaction().rollback();
			}
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while updating CIs for Change "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Turns a JSON array of service ids into the SERVICEID string array that
	 * pcUtil.inlineUpdateOnBasicFields expects, using the same begin-only-if-inactive transaction
	 * pattern and rethrowing any failure.
	 */
	public void updateServicesForChange(Long changeID, Long userID, String values)throws Exception
	{
		new JSONObject();
		boolean isTransactionStarted = false;
		try
		{
			if ( rUtil.getUserTransaction().getStatus() != javax.transaction.Status.STATUS_ACTIVE )
			{
				rUtil.getUserTransaction().begin();
				isTransactionStarted = true;
			}
			JSONArray ar = new JSONArray(values);
			String[] mapValues = new String[ar.length()];
			for(int i=0;i<ar.length();i++)
			{
				mapValues[i] = ar.get(i).toString();
			}
			
			HashMap map = new HashMap();
			map.put("SERVICEID", mapValues);
			pcUtil.inlineUpdateOnBasicFields(changeID, "Change", "SERVICEID", map);
			if(isTransactionStarted)
			{
				rUtil.getUserTransaction().commit();
			}
		}
		catch (Exception e)
		{
			if(isTransactionStarted){
				rUtil.getUserTransaction().rollback();
			}
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while updating Services for Change "+e.getMessage());
			throw e;
		}
	}

	public ArrayList getAssetsForChange(Long changeId) throws Exception
	{
		return cmQUtil.getAssetsForChange(changeId) ;
	}
	
	public ArrayList getServicesForChange(Long changeId) throws Exception
	{
		return cmQUtil.getServicesForChange(changeId) ;
	}
	
	/**
	 * Reads TEMPLATEID through the thread-local change details rather than a direct query.
	 */
	public Long getTemplateIdForGivenChange(Long changeId) throws Exception
	{
		return (Long)(ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId)).getRow("ChangeDetails").get("TEMPLATEID");
	}
}
