package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Shared note, notification and history helpers for the Problem and Change modules; a module value
 * equal to "Change" (case-insensitive) selects the Change tables, anything else the Problem
 * tables.
 */
public class ProblemAndChangeUtil
{
	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
	
	private ResourcesUtil rUtil = null;
	
	public void deleteNote(Long notesId, Long id, HttpServletRequest request, String module) throws Exception
	{
		deleteNote(notesId, id, request, module, null);
	}

	public void deleteNote(Long notesId, Long id, HttpServletRequest request, String module, Long userID) throws Exception
	{
		// A null userID means the note is deleted on behalf of the current user.
		if(userID == null) {
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		DataObject noteDO = getNote(notesId);
		Row notesRow = noteDO.getRow("SDPNotes");
		// Only the note's own author may delete it; for anyone else nothing is written and an
		// exception is thrown.
		if(!userID.equals(notesRow.get("USERID"))){
			logger.log(Level.SEVERE, "ECODE-007: Delete Note :User does not have permission to delete others' notes"+notesId);
			throw new Exception("ECODE-007: Delete Note :User does not have permission to delete others' notes");
		}
		String prevValue=(String)noteDO.getFirstValue("SDPNotes", "DESCRIPTION");
		Row historyRow = createHistoryRow(id, userID, "DELETE", module);

		// The history rows are added to the note's DataObject, so this update stores them before
		// the note itself is removed.
		noteDO.addRow(historyRow);
		noteDO.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Note",prevValue,"",module));

		ResourcesUtil.getInstance().update(noteDO);
		Criteria c=new Criteria(Column.getColumn("SDPNotes","NOTESID"),notesId,QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(c);

		String tableName = "Problem";
		String mappingTable = "ProblemToNotes";
		String columnName = "PROBLEMID";
		if("Change".equalsIgnoreCase(module))
		{
			tableName = "ChangeDetails";
			mappingTable = "ChangeToNotes";
			columnName = "CHANGEID";
		}
		// Setting "NOTESPRESENT" value of the problem or change.
		List list = getNotesFor(id, module);
		// NOTESPRESENT is cleared only when this delete removed the last remaining note; otherwise
		// the flag is left untouched.
		if(list.size() == 0)
		{
			UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
			Criteria ucrit = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
			uql.setCriteria(ucrit);
			uql.setUpdateColumn("NOTESPRESENT", new Boolean(false));
			ResourcesUtil.getInstance().update(uql);
		}
	}

	public List getNotificationDetails(Long problemId, String moduleName) throws Exception
	{
		return getNotificationDetails(problemId, moduleName, null);
	}

	/**
	 * Returns one map per notification of the given problem or change, holding title, description,
	 * formatted date, sender name and one key per recipient type such as "TO" or "CC".
	 */
	public List getNotificationDetails(Long problemId, String moduleName, Long userID) throws Exception
	{
		String notifRefTableName = "Notify_Problem";
		String joinCol = "PROBLEMID";
		if("Change".equalsIgnoreCase(moduleName))
		{
			notifRefTableName = "Notify_Change";
			joinCol = "CHANGEID";
		}
		SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("Notification"));
		sql.addSelectColumn(Column.getColumn("Notification","*"));
		sql.addSelectColumn(Column.getColumn("NotificationToDesc","*"));
		sql.addSelectColumn(Column.getColumn(notifRefTableName,"*"));
		sql.addSelectColumn(Column.getColumn("Notification_Recipients","*"));
		sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

		// The inner join keeps only notifications mapped to this entity; the other joins are left
		// joins so a notification with no recipients is still listed.
		Join prJoin=new Join("Notification",notifRefTableName,new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.INNER_JOIN);
		sql.addJoin(prJoin);

		Join reJoin=new Join("Notification","Notification_Recipients",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
		sql.addJoin(reJoin);


		Join userJoin =new Join("Notification","AaaUser",new String[]{"SENDERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
		sql.addJoin(userJoin);

		Join descJoin=new Join("Notification","NotificationToDesc",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},Join.LEFT_JOIN);
		sql.addJoin(descJoin);

		sql.addSortColumn(new SortColumn(Column.getColumn("Notification","NOTIFICATIONDATE"),true));
		sql.setCriteria(new Criteria(Column.getColumn(notifRefTableName,joinCol),problemId,QueryConstants.EQUAL));
		// This check is case-sensitive, unlike the Change checks, so mention notifications are
		// hidden only for the exact module name "Problem".
		if(moduleName.equals("Problem")) {
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("Notification","NOTIFICATIONTYPE"),"Problem_Notes_Mention",QueryConstants.NOT_EQUAL)));
		}

		DataObject dataObject=DataAccessUtil.getInstance().get(sql);

		ArrayList notList=new ArrayList();

		Iterator iter=dataObject.getRows("Notification");
		while(iter.hasNext())
		{
			Row currentRow= (Row) iter.next();
			Long notId=(Long)currentRow.get("NOTIFICATIONID");


			Criteria crit=new Criteria(Column.getColumn("Notification_Recipients","NOTIFICATIONID"),notId,QueryConstants.EQUAL);
			Criteria crit2=new Criteria(Column.getColumn("NotificationToDesc","NOTIFICATIONID"),notId,QueryConstants.EQUAL);
			Row descRow= dataObject.getRow("NotificationToDesc",crit2);

			HashMap notDetails= new HashMap();
			notDetails.put("NOTID", notId);
			notDetails.put("SENDERID",currentRow.get("SENDERID"));
			notDetails.put("NOTIFICATIONTITLE",currentRow.get("NOTIFICATIONTITLE"));
			String desc=descRow.get("DESCRIPTION")+"";
			notDetails.put("NOTIFICATIONDESCRIPTION",desc);
			// Change dates are formatted for the userID passed in, which may be null; Problem
			// dates always use the current user.
			if("Change".equalsIgnoreCase(moduleName))
			{
				notDetails.put("NOTIFICATIONDATE",ChangeManagementUtil.getInstance().getTimeAsString(userID,(Long)currentRow.get("NOTIFICATIONDATE")));
			}
			else
			{
				notDetails.put("NOTIFICATIONDATE",SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)currentRow.get("NOTIFICATIONDATE")," "));
			}
			Iterator reRows=dataObject.getRows("Notification_Recipients",crit);
			while(reRows.hasNext())
			{
				Row curRow=(Row) reRows.next();
				String type=(String) curRow.get("TO_CC_BCC");

				// For Change, several recipients of one type are joined with commas; for Problem a
				// later recipient of the same type replaces the earlier one.
				if(notDetails.containsKey(type) && "Change".equalsIgnoreCase(moduleName))
				{
					notDetails.put(type,notDetails.get(type)+","+curRow.get("RECIPIENT_EMAIL"));
				}
				else
					notDetails.put(type,curRow.get("RECIPIENT_EMAIL"));
			}

			Criteria crit1=new Criteria(Column.getColumn("AaaUser","USER_ID"),currentRow.get("SENDERID"),QueryConstants.EQUAL);
			Row userRow=dataObject.getRow("AaaUser",crit1);
			notDetails.put("SENDERNAME",userRow.get("FIRST_NAME"));
			notList.add(notDetails);
			
		}

		return notList;
	}

	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module) throws Exception {
		return sendNotification(problemID, toAddress, title, notDescr, sender, ccAddress, notType, module, "E-Mail");
	}
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module, boolean sync) throws Exception {
		return sendNotification(problemID, toAddress, title, notDescr, sender, ccAddress, notType, module, "E-Mail", Boolean.valueOf(sync));
	}
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module, String notifyType) throws Exception {
		return sendNotification(problemID, toAddress, title, notDescr, sender, ccAddress, notType, module, notifyType, Boolean.valueOf(false));
	}
	/**
	 * Any failure is logged and turned into a null return, as is a recipient list rejected by
	 * checkForIntelligentNotification.
	 */
	public Long sendNotification(Long problemID, String toAddress, String title, String notDescr, Long sender, String ccAddress, String notType, String module, String notifyType, Boolean sync) throws Exception
	{
		try{
			String topicName = "Notification";
			String colName = "NOTIFICATIONID";
			DataObject notifyDO=rUtil.constructDataObject();
			Row notifyRow = new Row(topicName);
			// Only the stored title is masked; the unmasked title is still what gets sent.
			if(module.equals("Change")) {
				// Replace the access key in the link with a placeholder before storing it
				String titleLnk = new String(title);
				int ix = titleLnk.indexOf("KEY=");
				if(ix != -1) {
					// Takes "KEY=" plus the next 37 characters, 41 in all, and stores "&KEY=$" in
					// its place; "\\$" yields a literal dollar sign.
					String key = titleLnk.substring(ix,ix+41);
					titleLnk = titleLnk.replaceAll(Pattern.quote(key),"&KEY=\\$");
				}
				notifyRow.set("NOTIFICATIONTITLE",titleLnk);
			} else {
				notifyRow.set("NOTIFICATIONTITLE",title);
			}
			notifyRow.set("SENDERID",sender);
			notifyRow.set("NOTIFICATIONTYPE",notType);
			notifyDO.addRow(notifyRow);
			Row notifyRow1 = new Row("NotificationToDesc");

			notifyRow1.set(colName, notifyRow.get(colName));
			if (module.equals("Change"))
			{
				String subLnk = new String(notDescr);
				int ix = subLnk.indexOf("KEY=");
				if(ix != -1) {
					String key = null;
					String check = null;
					try{
						// Characters 4 to 39 after the match, 36 in all, are read only to look for
						// a dash; if the text is too short this throws and the shorter
						// 19-character form is used.
						check = subLnk.substring(ix+4,ix+40);//older keys have only 19 characters
					}catch(Exception e){
						logger.log(Level.WARNING,"Its old Key and its current time millis!!"+e.getMessage());
					}
					// With a dash the key is 40 characters long, "KEY=" plus 36; without one it is
					// 19, "KEY=" plus 15.
					if(check != null && check.indexOf("-") != -1) {
						key = subLnk.substring(ix,ix+40);
					} else {
						key = subLnk.substring(ix,ix+19);
					}
					subLnk = subLnk.replaceAll(Pattern.quote(key),"KEY=\\$");
				}
				notifyRow1.set("DESCRIPTION",subLnk);
			}
			else
			{
				notifyRow1.set("DESCRIPTION",notDescr);
			}
			notifyDO.addRow(notifyRow1);
			topicName = "Notify_Problem";
			colName = "PROBLEMID";
			if("Change".equals(module)) {
				topicName = "Notify_Change";
				colName = "CHANGEID";
			}
			Row mapingRow = new Row(topicName);
			mapingRow.set(colName, problemID);
			// The mapping and recipient rows reuse the NOTIFICATIONID value of the notification
			// row so they stay linked when the DataObject is added.
			mapingRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			notifyDO.addRow(mapingRow);

			toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notType, notifyType);
			if (toAddress == null) {
				return null;
			}
			Row toRow = new Row("Notification_Recipients");
			toRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
			toRow.set("RECIPIENT_EMAIL", toAddress);
			toRow.set("TO_CC_BCC", "TO");
			notifyDO.addRow(toRow);
			// A CC row is added only when a CC address is given and differs from the TO address.
			if(ccAddress != null && !ccAddress.equals(toAddress))
			{
				Row ccRow = new Row("Notification_Recipients");
				ccRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
				ccRow.set("RECIPIENT_EMAIL", ccAddress);
				ccRow.set("TO_CC_BCC", "CC");
				notifyDO.addRow(ccRow);
			}
			// Partial sending is enabled only for Change mail; SMS carries no CC or content type
			// and uses the current user's id.
			if (!notifyType.equals("SMS")) {
				Boolean sendpartial = false;
				if ("Change".equalsIgnoreCase(module)) {
					sendpartial = true;
				}
				if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					return sendNotification("mail", module, problemID, toAddress, title, notDescr, ccAddress, "text/html",sendpartial,null,sync,notifyRow,notifyDO);
				} else {
					return sendNotification("mail", module, problemID, toAddress, title, notDescr, ccAddress, null,sendpartial,null,sync,notifyRow,notifyDO);
				}
			} else {
				Long userID = HdServiceDeskUtil.getInstance().getUserId();
				return sendNotification("sms", module, problemID, toAddress, title, notDescr, null, null,null,userID,sync,notifyRow,notifyDO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends now or queues a job; the Notification rows are written only when a send completes here
	 * with a message id.
	 */
	private Long sendNotification(String notifyType,String module,Long problemID, String toAddress, String title, String notDescr, String ccAddress, String contentType, Boolean sendpartial,Long userID,Boolean sync,Row notifyRow,DataObject notifyDO) throws Exception {
		String messageId = null;
		try{
			// Unless a synchronous send is requested, queue the notification as a job
			if(!sync && JobScheduler.isJobSchedulerRunning()) {
				JSONObject jobInputJson = new JSONObject();
				// ENTITY_NAME is always "Change", even when a Problem notification is queued.
				jobInputJson.put("ENTITY_NAME", "Change");
				jobInputJson.put("NOTIFY_FROM", "ProblemAndChangeUtil");

				JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
				HashMap data = new HashMap();
				data.put("module",module);
				data.put("entityID", problemID);
				data.put("toAddress",toAddress);
				data.put("title", title);
				data.put("subject", notDescr);
				data.put("notifyRow", notifyRow);
				data.put("notifyDO", notifyDO);

				if("mail".equals(notifyType)) {
					jobInputJson.put("NOTIFY_TYPE", notifyType);
					data.put("ccAddress", ccAddress);
					data.put("contentType", contentType);
					data.put("sendPartial", sendpartial);
				} else {
					jobInputJson.put("NOTIFY_TYPE", notifyType);
					data.put("userID", userID);
				}
				JobInput jobInput = new JobInput(jobInputJson);
				jobInputObjectStore.addObject("Data", data);
				JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.CHANGE_NOTIFICATION_JOB);				
				
				// A queued send returns null, so callers get no notification id unless sync is
				// true or the scheduler is not running.
				return null;
			}

			if("mail".equals(notifyType)) {
				messageId = NotificationFactory.getInstance().sendMailNotification(null, toAddress, title, notDescr, ccAddress, contentType, null,null,null,null, null, module, problemID, sendpartial.booleanValue());
			} else {
				messageId = NotificationFactory.getInstance().sendSMSNotification(module, problemID, toAddress, title, notDescr,userID);
			}
			// With no message id nothing is stored.
			if(messageId == null) {
				return null;
			}
			notifyRow.set("MESSAGEID", messageId);
			// The same timestamp is stored as NOTIFICATIONDATE and cached with the message id, so
			// the two stay in step.
			long currentTime = System.currentTimeMillis();
			notifyRow.set("NOTIFICATIONDATE", new Long(currentTime));
			notifyDO.updateRow(notifyRow);
			notifyDO = ResourcesUtil.getInstance().add(notifyDO);
			MailUtilities.getInstance().addToMessageIdCache(messageId,new Long(currentTime));
			return (Long) notifyDO.getFirstValue("Notification","NOTIFICATIONID");
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occured while sending notification");
			e.printStackTrace();
			return null;
		}
	}
	
	public ArrayList getHistory(String problemID, String module, HttpServletRequest request) throws Exception {		
		return getHistory(problemID, module, request, null);
	}

}
