/*
 * Reacts to announcement saves and deletes. Before an add, it gives the announcement a from_date
 * in {value} form. After an add or update, it sends a websocket notice once from_date has passed,
 * sends mail through the job queue or directly, and queues another job when display_in_dc is set.
 * After a delete, it removes the announcement from DC by its id. sendAnnoucementNotification picks
 * the recipients: logged-in technicians with the ViewAnnouncements role, plus logged-in requesters
 * for public announcements, narrowed by user group or, under an MSP license, by account super
 * groups in getMSPUsers.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementListener implements EntityListener {

	private static Logger logger = Logger.getLogger(BroadCastMesgListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		// An announcement added without its start starts now, as afterDBEvent reads its from_date.
		if( event.getType().equals(EventType.ADD) && ( !event.new_beanobj.has("from_date") || event.new_beanobj.isNull("from_date") ) )
		{
			// The start is stored as a string of epoch milliseconds, which afterDBEvent reads back
			// with getLong.
			event.new_beanobj.put("from_date", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
		}
		else if( event.getType().equals(EventType.ADD) && event.new_beanobj.optJSONObject("from_date") == null )
		{
			// a start given as a plain value is read as {value}, as afterDBEvent reads it
			event.new_beanobj.put("from_date", new JSONObject().put("value", String.valueOf(event.new_beanobj.get("from_date"))));
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		if( event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE) )
		{
			EntityBeanObject announcementObj = (EntityBeanObject) event.new_beanobj;

			Long announcementId				 = (Long) announcementObj.getLong("id");

			try
			{

				logger.log(Level.INFO, "Inside AnnouncementListener afterDBEvent");

				if( announcementId != null )
				{

					// Only announcements that have already started get the live notice; for
					// example, a from_date one hour after now fails this test, while the mail and
					// DC steps below still run.
					if( announcementObj.getJSONObject("from_date").getLong("value") <= System.currentTimeMillis() )
					{
						// The type passed on is "Announcement_" followed by the event type, and it
						// reaches addDynamicNotifEntries.
						sendAnnoucementNotification(announcementObj, "Announcement_"+event.getType());
					}

					// While the scheduler runs, mail goes out as a one-time MAIL_NOTIFICATION_JOB
					// carrying the whole announcement object; otherwise it is sent in this thread
					// to the email_ids list.
					if( JobScheduler.isJobSchedulerRunning() )
					{
						JSONObject jobInputJson = new JSONObject();
						jobInputJson.put("ENTITY_NAME", "ANNOUNCEMENT");
						jobInputJson.put("ENTITY_ID", announcementId);
						jobInputJson.put("NOTIFY_TYPE", "MAIL");
						jobInputJson.put("NOTIFY_FROM", "ANNOUNCEMENT");
						jobInputJson.put("ANNOUNCEMENT_OBJ", announcementObj);
						JobInput jobInput = new JobInput(jobInputJson);
						JobQueue.addOneTimeJobToQueue(jobInput,null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
					}
					else
					{
						JSONArray emailID = announcementObj.optJSONArray("email_ids");

						AnnouncementUtil.getInstance().mailUser(emailID, announcementObj);
					}

					// optBoolean treats a missing display_in_dc as false, so only announcements
					// marked for DC queue this job, and the job carries just the id.
					if( announcementObj.optBoolean("display_in_dc") )
                    {
	                    JSONObject jobInputJson = new JSONObject();
						jobInputJson.put("ENTITY_NAME", "ANNOUNCEMENT");
						jobInputJson.put("ENTITY_ID", announcementId);
						jobInputJson.put("NOTIFY_FROM", "ANNOUNCEMENT");
						JobInput jobInput = new JobInput(jobInputJson);
						JobQueue.addOneTimeJobToQueue(jobInput,null, JobExecutorEnum.COMMON_ACTIONS_NOTIFICATION_JOB);
                    }
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
        else if( event.getType().equals(EventType.DELETE) )
        {
			EntityBeanObject AnnouncementObj = event.old_ro_beanobj;
			Long announcementId				 = AnnouncementObj.getLong("id");

			Criteria delCriteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announcementId, 0);

			DCUtil.getInstance().addAnnouncementToDC("DeleteAnnouncement", null, delCriteria);
       }
	}

	/**
	 * Builds one websocket Message from the announcement's websocket JSON, with the current user
	 * as sender, and sends it to the chosen logged-in users. Requester ids are held as strings and
	 * parsed to Long where they are compared.
	 */
	public static void sendAnnoucementNotification(EntityBeanObject announcementObj, String type) throws Exception
	{
		Long user = HdServiceDeskUtil.getInstance().getUserId();
		JSONObject obj = TechnicianSpaceUtil.getInstance().getEntityJSONforWebsocket(announcementObj, "ANNOUNCEMENT");
		Long announcementId = (Long) announcementObj.getLong("id");
		Message mesg = new Message(obj.toString(),0l,user.toString(),"GeneralNotifications","Announcement",announcementId.toString());
		ArrayList logged_in_requesters=new ArrayList();
		// A non-public announcement leaves the requester list empty, so only technicians receive
		// it.
		if(announcementObj.getBoolean("is_public"))
		{
			logged_in_requesters=NotificationUtil.getInstance().getLoggedInRequesters();
		}
		ArrayList users_to_notify=new ArrayList();
		logger.log(Level.INFO, "Inside AnnouncementListener announcementObj ");
		logger.log(Level.FINE, "announcementObj - >{0}", announcementObj);
		if(announcementObj.getBoolean("has_user_group"))
		{
			ArrayList filteredRequesters = new ArrayList();
			String userid = null;
			JSONArray groupIds = announcementObj.getJSONArray("user_groups");
			int groupCount = groupIds.length();
			Set from_group_ids = new TreeSet();
			for(int i = 0; i < groupCount; i++)
			{
				from_group_ids.add(groupIds.getJSONObject(i).getLong("id"));
			}

			for(int size = logged_in_requesters.size(),ittrator = 0;ittrator<size;ittrator++)
			{
				userid = (String)logged_in_requesters.get(ittrator);
				ArrayList groups = UserGroupUtil.getInstance().getUserGroupsForUser(Long.parseLong(userid));
				Set userGroupIds = new TreeSet(groups);
				userGroupIds.addAll(groups);
				// The retained set is the intersection: a requester in groups {5, 7} and an
				// announcement for {7} leaves {7}, so that requester is kept, while a requester
				// sharing no group is dropped.
				userGroupIds.retainAll(from_group_ids);
				if(userGroupIds.size()!=0)
				{
					filteredRequesters.add(userid);
				}
			}
			logged_in_requesters= filteredRequesters;
			// Under an MSP license, users_to_notify takes the same filtered list, and getMSPUsers
			// reads it to choose between replacing and appending.
			if(ServiceDeskUtil.getInstance().isMSPLicense())
			{
				users_to_notify=logged_in_requesters;
			}
		}

		// Account-based filtering runs only for public announcements without user groups, so it
		// and the group filter above never both run.
		if(ServiceDeskUtil.getInstance().isMSPLicense() && announcementId!=null && announcementObj.getBoolean("is_public") && !announcementObj.getBoolean("has_user_group"))
		{
			logged_in_requesters=getMSPUsers( announcementId, announcementObj, logged_in_requesters, users_to_notify);
		}

		// Only role holders that are also among the websocket's connected users get the live
		// message, so the role map's keys must compare equal to the parsed Long ids.
		ArrayList all_Technicians = new ArrayList(ServiceDeskUtil.getInstance().getTechsWithRole("ViewAnnouncements", "userid").keySet());
		String userid = null;
		ArrayList LoggedInTechnicians = new ArrayList();
		Object[] loggedInUsers = NotificationUtil.getInstance().getUsers();
		for(Object userid1 : loggedInUsers)
		{
			userid = userid1.toString();
			if(all_Technicians.contains(Long.parseLong(userid)))
			{
				LoggedInTechnicians.add(userid);
			}
		}
		// Technicians come first, then requesters; this combined list is the websocket audience,
		// while addDynamicNotifEntries gets all role holders and the connected ones separately.
		ArrayList all_loggedin_users = new ArrayList();
		all_loggedin_users.addAll(LoggedInTechnicians);
		all_loggedin_users.addAll(logged_in_requesters);
		NotificationServlet.sendUserMessage(all_loggedin_users, mesg, user.toString());
		TechnicianSpaceUtil.addDynamicNotifEntries(all_Technicians, LoggedInTechnicians, announcementObj, user, type, "ANNOUNCEMENT");
	}

    @Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * Keeps the logged-in requesters whose user groups meet the super groups of the announcement's
	 * associated_accounts. On any exception, the error is printed and the passed list is returned
	 * unchanged.
	 */
	protected static ArrayList getMSPUsers(Long announcementId, EntityBeanObject announcementObj, ArrayList logged_in_requesters, ArrayList users_to_notify)
	{
		try
		{
			logger.log(Level.INFO, "Inside MSP AnnouncementListener getMSPUsers");
			ArrayList filteredRequesters = new ArrayList();
			JSONArray accIDs = announcementObj.getJSONArray("associated_accounts");
			int groupCount = accIDs.length();
			ArrayList<Long> acc_IDs =new ArrayList<Long>();
			for(int i = 0; i < groupCount; i++)
			{
				acc_IDs.add(accIDs.getJSONObject(i).getLong("id"));
			}

			String ann_id = announcementId.toString();

			Set from_group_ids = UserGroupUtil.getInstance().getSuperGroup(acc_IDs).keySet();

			logger.log(Level.INFO, "Inside AnnouncementListener from_group_ids->"+from_group_ids);

			for(int size = logged_in_requesters.size(),ittrator = 0;ittrator<size;ittrator++)
			{
				String userid = (String)logged_in_requesters.get(ittrator);
				ArrayList groups = UserGroupUtil.getInstance().getUserGroupsForUser(Long.parseLong(userid));
				Set userGroupIds = new TreeSet(groups);
				userGroupIds.addAll(groups);
				userGroupIds.retainAll(from_group_ids);
				if(userGroupIds.size()!=0)
				{
					filteredRequesters.add(userid);
				}
			}
			logger.log(Level.INFO, "Inside AnnouncementListener logged_in_requesters before ->"+logged_in_requesters);
			// When users_to_notify is empty, the result is just the matched requesters; otherwise
			// the matches are appended to the passed list, which keeps all of its original
			// entries.
			if(users_to_notify.isEmpty())
			{
				logged_in_requesters= filteredRequesters;
			}
			else
			{
				logged_in_requesters.addAll(filteredRequesters);
			}
			logger.log(Level.INFO, "Inside AnnouncementListener logged_in_requesters after->"+logged_in_requesters);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return logged_in_requesters;
	}
	
}
