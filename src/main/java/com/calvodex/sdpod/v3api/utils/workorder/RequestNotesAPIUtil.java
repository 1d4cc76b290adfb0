/*
 * Keeps request notes consistent after they are added, edited or deleted through the v3 API, and
 * builds their mention checks and mail notices. The post-invoke methods run after the stored
 * change. They update the request's state and first-response time, sync attachments and inline
 * images, and write history rows through addNotesHistory. addNotesToLinkedRequests copies a
 * technician's new note to linked requests. validateMentions and validatePlaceHolderMentions check
 * each mention, drop or reject the ones that are not allowed, and record the users to mail.
 * addNotes builds a note bean and posts it through the same API call path, and notifyNotes mails
 * the technician.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A lazily created singleton. The WorkOrderUtil handle is kept in a static field shared by every
 * instance and call, and the methods that write history fill it before use.
 */
public class RequestNotesAPIUtil extends NotesAPIUtil {
	
	
	private static RequestNotesAPIUtil notesUtil=null;
	/**
	 * Shared by all callers. It is set in postInvokeNotesAddition and, when still null, in
	 * addNotesHistory. addNotesAttachmentHistory reads it without a null check, so one of those
	 * two must have run first.
	 */
	private static WorkOrderUtil woUtil = null;
	private static Logger logger = Logger.getLogger(RequestNotesAPIUtil.class.getName());
	
	/**
	 * Synchronized so that two threads making the first call do not each build an instance.
	 */
	public static synchronized RequestNotesAPIUtil getInstance()
    {
        if(notesUtil == null)
        {
            notesUtil = new RequestNotesAPIUtil();
        }
        return notesUtil;
    }
	
	/**
	 * Protected rather than private, so subclasses can still be made while other callers go
	 * through getInstance.
	 */
	protected RequestNotesAPIUtil()
    {
    }
	
	/**
	 * Each call builds a new list. validatePlaceHolderMentions binds a placeholder mention to one
	 * user id only when the placeholder is named here and resolves to exactly one user.
	 */
	public static ArrayList<String> getPlaceHoldersForSingleUser(){
		ArrayList<String> placeHolders = new ArrayList<>();
		
		placeHolders.add("ticket_owner");
		placeHolders.add("requester");
		placeHolders.add("on_behalf_of");
		placeHolders.add("editor");
		placeHolders.add("linked_to_request_owner");
		
		return placeHolders;
	}
	
	/**
	 * Each call builds a new list, so callers may change the one they get. It differs from
	 * getPlaceHoldersForSingleUser only by lacking linked_to_request_owner.
	 */
	public static ArrayList<String> supportedPlaceHolderList(){
		
		ArrayList<String> supportedPlaceHolders = new ArrayList<>();
		supportedPlaceHolders.add("ticket_owner");
		supportedPlaceHolders.add("requester");
		supportedPlaceHolders.add("on_behalf_of");
		supportedPlaceHolders.add("editor");
		
		return supportedPlaceHolders;
	}
	
	/**
	 * An exact, case-sensitive match against supportedPlaceHolderList.
	 */
	private Boolean isGivenPlaceHolderSupported(String placeholder) {
		return supportedPlaceHolderList().contains(placeholder);
	}
	
	 /**
	  * Order matters here. Request state is updated first. Attachments are stored next, so the
	  * note's attachment list holds stored entries with names. History is written after that, and
	  * only then is the note copied to linked requests, which reuses that stored list.
	  */
	 public void postInvokeNotesAddition(WorkOrder requestObj, NotesBean newBean, Boolean isTechnician, NotesTransientObject notesTransientObject) throws Exception {
		 Boolean addFRHistory = false;
		 Boolean hasNotes = requestObj.getHasNotes();
		 // Request state is touched only for a technician's note or for the first note on the
		 // request. A requester's later notes skip the first-response and has-notes updates.
		 if (isTechnician || !hasNotes) {
		 	Boolean markFirstResponse = newBean.optBoolean("mark_first_response");
			Long woID = requestObj.getWorkOrderID();
			woUtil = WorkOrderUtil.getInstance();
			// All three conditions must hold: the bean flag, a technician author, and
			// WorkOrderUtil allowing a response time to be set from notes for this request. Only
			// then are RESPONDEDTIME and RESPONSE_TIMESPENT written, and addFRHistory becomes true
			// so the history row records it.
			if (markFirstResponse && isTechnician && woUtil.canSupportRespondedDateThroNotes(woID)) {
		     	 UpdateQueryImpl updateQuery = new UpdateQueryImpl("WorkOrder");
		     	 updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
		     	 Long respondedTime = System.currentTimeMillis();
		     	 updateQuery.setUpdateColumn("RESPONDEDTIME", respondedTime);
		     	 Long createdTime = requestObj.getCreatedTime();
		     	 Long slaId = requestObj.getSLAId();
		     	 Long siteId = requestObj.getSiteID();
		     	 // The time spent is measured from the request's creation to now, using the
		     	 // request's site and SLA.
		     	 Long responseTimeSpent = woUtil.getTimeSpentOnReq(createdTime, respondedTime, woID, siteId,
		                 slaId);
		     	 updateQuery.setUpdateColumn("RESPONSE_TIMESPENT", responseTimeSpent);
		     	 DataAccessUtil.getInstance().update(updateQuery);
		     	 addFRHistory = true;
		 	}
		 	if(isTechnician){
		 		 woUtil.setLastUpdateTimeInDB(woID,WorkOrderUtil.WOAction.TECH_NOTES);
		 	}
		 	// The null check matters because a null hasNotes passes the outer test as a
		 	// technician's note, and the flag is set to true only when it was known to be false.
		 	if(hasNotes != null && !hasNotes){
		 		 setHasNotes(woID,Boolean.TRUE);
		 	}
		 }
		 // The attachments named in the note are added under it once it has its id, as its copies
		 // on linked requests get them, and the note then carries them as stored (with their names
		 // for its history).
		 if(newBean.has("attachments") && newBean.getAttachments() != null && newBean.getAttachments().length() > 0) {
			 newBean.setAttachments(addAttachmentsToNote(requestObj.getWorkOrderID(), newBean.getId(), newBean.getAttachments()));
		 }
		 // The history is written with a null old note and the user from the API context.
		 // addFRHistory is true only when the first response was just marked above.
		 addNotesHistory(requestObj.getWorkOrderID(),  newBean, null,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "CREATE", addFRHistory);
		 // The copy happens only when the author is a technician and the note asks for it with
		 // add_to_linked_requests.
		 if(isTechnician && newBean.optBoolean("add_to_linked_requests")) {
			 addNotesToLinkedRequests(requestObj.getWorkOrderID(), newBean,notesTransientObject);
		 }
		
	 }
	
	 // The attachments named are added under the note, as its copies on linked requests get them;
	 // the note's attachments as stored (with their names, for its history).
	 private JSONArray addAttachmentsToNote(Long woId, Long noteId, JSONArray attachments) throws Exception {
		 // The attachments are copied through the API under the note's own attachments path. The
		 // note is then read back so that the caller gets the stored entries. An empty array is
		 // returned when the note comes back without attachments.
		 String urlPath = "/requests/" + woId + "/notes";
		 AttachmentUtil.getInstance().copyAttachmentsUsingAPI(attachments, SDPAPIUtil.getNavigationInfo(urlPath + "/" + noteId + "/attachments"));
		 APIRequest noteRequest = SDPAPIUtil.invokeAPICall("request_note", noteId, EntityOperation.GET, null, SDPAPIUtil.getNavigationInfo(urlPath), true, null);
		 JSONArray storedAttachments = noteRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("note").optJSONArray("attachments");
		 return storedAttachments != null ? storedAttachments : new JSONArray();
	 }

	 /**
	  * Sets the SHOWNOTESTOTECH column of the request's WorkOrderStates row. Other code reads this
	  * flag to know whether the request has any notes.
	  */
	 private void setHasNotes(Long woId,Boolean hasNotes) throws Exception{
		 UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
		 Criteria c = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"),woId, 0);
		 uq.setCriteria(c);
		 uq.setUpdateColumn("SHOWNOTESTOTECH", hasNotes);
		 ResourcesUtil.getInstance().update(uq);
	 }

	 
	 /**
	  * History is written last, so it compares the old note with the attachments as stored after
	  * the sync below.
	  */
	 public void postInvokeNotesUpdate(WorkOrder requestObj, NotesBean inputObject, NotesBean oldNoteObj) throws Exception {
		 Boolean isTechnician=ServiceDeskUtil.getInstance().isTechnician();
		 if(isTechnician) {
			 WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestObj.getId(), WorkOrderUtil.WOAction.TECH_NOTES);
		 }
		 // The attachments named in an edit are the note's from then on: its copies no longer named
		 // are deleted with their link, the others are added under it as on the add, and the note
		 // then carries them as stored, so its history compares what is stored.
		 if(inputObject.has("attachments") && inputObject.getAttachments() != null) {
			 // A missing old list counts as empty. Every named attachment is then new, and there
			 // is nothing to delete.
			 JSONArray oldAttachments = oldNoteObj.getAttachments() != null ? oldNoteObj.getAttachments() : new JSONArray();
			 ArrayList<String> oldIds = new ArrayList<>();
			 ArrayList<String> namedIds = new ArrayList<>();
			 JSONArray newAttachments = new JSONArray();
			 for(int i=0;i<oldAttachments.length();i++) {
				 oldIds.add(oldAttachments.getJSONObject(i).optString("id"));
			 }
			 // Attachments are matched by id as strings. For example, old ids [1,2] and named ids
			 // [2,3] delete 1, keep 2 and add 3.
			 for(int i=0;i<inputObject.getAttachments().length();i++) {
				 String namedId = inputObject.getAttachments().getJSONObject(i).optString("id");
				 namedIds.add(namedId);
				 if(!oldIds.contains(namedId)) {
					 newAttachments.put(inputObject.getAttachments().getJSONObject(i));
				 }
			 }
			 for(String oldId : oldIds) {
				 if(!namedIds.contains(oldId)) {
					 // The link row between this note and the attachment is deleted first, and
					 // then the attachment itself is deleted.
					 DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("NotesAttachment", "NOTESID"), inputObject.getId(), 0).and(Column.getColumn("NotesAttachment", "ATTACHMENTID"), Long.valueOf(oldId), 0));
					 AttachmentUtil.getInstance().deleteAttachments(Long.valueOf(oldId));
				 }
			 }
			 // This is called even when no attachment is new, so the bean always ends up holding
			 // the note's stored list after an edit. An empty named list therefore clears every
			 // attachment.
			 inputObject.setAttachments(addAttachmentsToNote(requestObj.getWorkOrderID(), inputObject.getId(), newAttachments));
		 }
		 addNotesHistory(requestObj.getWorkOrderID(), inputObject, oldNoteObj,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "UPDATE", false);
	 }
	 
	 /**
	  * Runs after the note has been removed. The remaining notes are listed through the API, so an
	  * empty list means the request has no notes left.
	  */
	 public void postInvokeNotesDelete(Long workorderID, NotesBean notesObj) throws Exception {
		 	//if no notes are left for the request after deletion, the has-notes state is set to false
			String urlPath = "/requests/" + workorderID + "/notes";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.GET,null, navInfo, true, null);
			JSONArray notes = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("notes");
			if(notes.length() == 0){
				setHasNotes(workorderID,false);
			}
			// Inline images are removed before the history is written with a null old note and the
			// DELETE operation.
			deleteNotesinlineImages(notesObj.getId(),workorderID);
		 	addNotesHistory(workorderID, notesObj, null,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "DELETE", false);
	 }
	 
	 /**
	  * Posts a copy of the note to each linked request through the API as the given user, then
	  * copies the source note's attachments to each copy. The bean is changed in place: its
	  * description, images and flags stay changed after this method returns.
	  */
	 private void addNotesToLinkedRequests(Long woID, NotesBean newBean, NotesTransientObject noteTransient) throws Exception {
			ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(woID);
			ArrayList failedList = new ArrayList();
			Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			JSONArray attachmentArray = null;
			Boolean hasAttachments = false;
			// When there are no linked requests, the method returns before the bean is changed.
			if (al == null || al.size() == 0) {
				return;
			}
			
			if(newBean.has("attachments") && newBean.getAttachments().length() >0) {
				hasAttachments = true;
				attachmentArray = newBean.getAttachments();
			}
			String description = newBean.getDescription();
			String descFromInput = null;
			// When the raw input text is known, it replaces the stored description, so the copies
			// start from what the user sent.
			if(noteTransient.getInputNote() != null) {
				descFromInput = noteTransient.getInputNote();
				newBean.setDescription(descFromInput);
			}
			// Images are looked up in the stored description, which was captured before it was
			// replaced. The rewriting below happens only when some were found and raw input
			// exists.
			ArrayList inlineImgsList = HtmlParser.getInstance().getInlineImageUrls(description);
			if(inlineImgsList != null && inlineImgsList.size() > 0 ) {
				newBean.setImages(new JSONArray(inlineImgsList));
			
				if( descFromInput!= null)
				{
					String urlPath = "/requests/" + woID + "/notes";

					NavigationInfo info = SDPAPIUtil.getNavigationInfo(urlPath);
					// The folder path where the source note's inline images are stored, built from
					// the request's notes path and the note id.
					String filePath = InlineImageUtil.getInstance().constructFilePath(info, Entity.getByName("request_note"), newBean.getId(), "");
			
					Document descDoc = Jsoup.parse(descFromInput);
					Elements elements = descDoc.select("img[src]");
					for (Element element : elements)
					{
						String src = element.attr("src");
						// Only sources that contain both "inline" and "Notes" are rewritten. For
						// example, src "/inline/Notes/5/a.png" keeps its file name "a.png" and
						// becomes "/inlineimages" + filePath + "a.png", so each copy points at the
						// source note's stored file.
						if(src.contains("inline") && src.contains("Notes")){
							
							Path p = Paths.get(src);
							String fileName = p.getFileName().toString();
						
							String dest = "/inlineimages" + filePath +  fileName;
							// Where the platform separator is not "/", it is turned into "/" so
							// the rewritten src reads as a URL path.
							dest=File.separator.equals("/")?dest:dest.replace(File.separator,"/");
							descFromInput = descFromInput.replaceAll(JSUtil.getEscapedString(src),JSUtil.getEscapedString(dest));							
						}
					}
					newBean.setDescription(descFromInput);
				}
			}
		
			
			for (int i = 0; i < al.size(); i++) {
				Long linkedRequestId = (Long) al.get(i);
				String urlPath = "/requests/" + linkedRequestId + "/notes";
				NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
				// This clears the flag that postInvokeNotesAddition reads to spread a note, so a
				// copy added through the API is not copied on again.
				newBean.put("add_to_linked_requests", false);
				// The source request link and the attachment list are removed before posting.
				// Attachments are copied separately once the copy's id is known.
				newBean.remove("request");
				if(hasAttachments) {
					newBean.remove("attachments");
				}
				APIRequest newRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD,
						newBean, notesNavInfo, null, false, userId, false,null);
				if (SDPAPIUtil.isAPICallSuccessfull(newRequest)) {
					JSONObject resObj = newRequest.er.getResultJSON(EntityOperation.ADD);
					if (resObj.has("note") && !JSONObject.NULL.equals(resObj.get("note"))) {
						JSONObject noteOutput = resObj.getJSONObject("note");
						Long noteId = noteOutput.getLong("id");
						
						if(hasAttachments) {
							String urlPathFrAttachment = "/requests/" + linkedRequestId + "/notes/" + noteId + "/attachments";
							NavigationInfo attchNavInfo = SDPAPIUtil.getNavigationInfo(urlPathFrAttachment);
							
							// A failure to copy attachments is logged and does not stop the loop.
							// In that case the HASATTACHMENT flag and the attachment history for
							// that copy are not written either.
							try {
								AttachmentUtil.getInstance().copyAttachmentsUsingAPI(attachmentArray, attchNavInfo);
								
								//mark the note as having attachments
								UpdateQuery uquery = new UpdateQueryImpl("Notes");
								uquery.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), noteId, 0));
								uquery.setUpdateColumn("HASATTACHMENT", true);
								DataAccessUtil.getInstance().update(uquery);
								
								DataObject object1 = ResourcesUtil.getInstance().constructDataObject();
								addNotesAttachmentHistory(object1, attachmentArray, userId, linkedRequestId, noteId.toString(), "NOTES_ATT_ADD");    	
						    	ResourcesUtil.getInstance().add(object1);
							}catch(Exception e) {
								logger.log(Level.INFO,"Error occurred while copying attachments for notes in linked requests requestId: {0} noteId {1}",new Object[]{linkedRequestId,noteId});
								e.printStackTrace();
							}
						}
					}
				} else {
					// A failed API add is only collected here. All such request ids are logged
					// together after the loop, and the method does not throw for them.
					failedList.add(linkedRequestId);
				}
			}
			if (failedList.size() > 0) {
				logger.log(Level.SEVERE,
						"The technician does not have permission to access some of child requests.  Hence not adding notes to them : {0}",
						failedList);
			}
		}
	 
	 
	 /**
	  * Builds one DataObject of history rows and adds it. A note row is written when the
	  * description or the public/private state changed. Attachment rows are written for additions
	  * and removals. For CREATE the old state is always "-", which never equals Public or Private,
	  * so every create writes the note row and a NOTE_TYPE row.
	  */
	 public DataObject addNotesHistory(Long workorderID, NotesBean inputObject, NotesBean oldNoteObj, Long userID, String operation, boolean addFirstResponseHistory) throws Exception
	    {
	    	String newDesc = inputObject.getDescription();
	    	String oldDesc = "";
	    	DataObject historyObj  = DataAccessUtil.getInstance().constructDataObject();
	        
	    	if(woUtil == null) {
	    		woUtil = WorkOrderUtil.getInstance();
	    	}
	    	
	    	// For CREATE and DELETE the old description stays "". A DELETE therefore writes a NOTE
	    	// diff from "" to the note's text unless that text is empty.
	    	if("UPDATE".equals(operation)) {
	    		 oldDesc = (String) oldNoteObj.getDescription();
	    	}
	    	
	    	Boolean isDescSame = false;
	    	if(newDesc != null && oldDesc != null){
	    		if(newDesc.equals(oldDesc))
	    				isDescSame = true;
	    	}
	    	
	    	// "-" means there is no visibility to compare. It stays "-" on both sides for DELETE,
	    	// so a DELETE never logs a NOTE_TYPE change.
	    	String oldShowToReq = "-";
	    	String newShowToReq = "-";
	    	if("UPDATE".equals(operation)) {
	    		
	    		oldShowToReq = oldNoteObj.optBoolean("show_to_requester") ? "Public" : "Private";
	    		newShowToReq = inputObject.optBoolean("show_to_requester") ? "Public" : "Private";
	    	}else if("CREATE".equals(operation)) {
	    		newShowToReq = inputObject.optBoolean("show_to_requester") ? "Public" : "Private";
	    	}
	    	
	    	
	    	if(!isDescSame || !newShowToReq.equals(oldShowToReq)){
	    		Row historyRow = woUtil.createHistoryRow(workorderID, userID, operation);
			    historyObj.addRow(historyRow) ;
			    
			    historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", oldDesc,newDesc)); 
			    // The RESPONDEDTIME row uses the current time, not the value stored in
			    // postInvokeNotesAddition, so the two can differ by a few milliseconds.
			    if(addFirstResponseHistory && "CREATE".equals(operation) && inputObject.optBoolean("mark_first_response")){    	
			    	historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "RESPONDEDTIME", "-", System.currentTimeMillis()+"")); 
			    }
			    
			    if("CREATE".equals(operation)) {
					historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE_TYPE", oldShowToReq,newShowToReq)); 
				}
			    
			    if("UPDATE".equals(operation) && !newShowToReq.equals(oldShowToReq)) {
			    	historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE_TYPE", oldShowToReq,newShowToReq)); 
			    }
	    	}
	    	
	    	// For CREATE, every attachment on the note is logged as added. For UPDATE, only the
	    	// difference by id is logged when the old note had attachments, and otherwise all of
	    	// them are logged as added.
	    	if(inputObject.getAttachments() != null && inputObject.getAttachments().length() > 0 && !"DELETE".equalsIgnoreCase(operation)) {
				
	    		JSONArray addedAttachments = inputObject.getAttachments();
		    	JSONArray deletedAttachments = null;	
		    	
	    		// The diff helper blanks matched entries in place. The empty objects it leaves
	    		// have no name, so addNotesAttachmentHistory skips them.
	    		if("UPDATE".equals(operation)) {
	    			 if(oldNoteObj.getAttachments() !=null && oldNoteObj.getAttachments().length() > 0) {
	    				HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldNoteObj.getAttachments(), inputObject.getAttachments(), "id");
	    				deletedAttachments = (JSONArray)diffAttachments.get("deletedAttachments");
	    				addedAttachments = (JSONArray)diffAttachments.get("AddedAttachments");
	    			}
		    	}
	    		
	    		if(addedAttachments !=null && addedAttachments.length() > 0) {
	    			addNotesAttachmentHistory(historyObj, addedAttachments, userID, workorderID, (String)inputObject.opt("id"), "NOTES_ATT_ADD");
	    		}
	    		
	    		if(deletedAttachments !=null && deletedAttachments.length() > 0) {
	    			addNotesAttachmentHistory(historyObj, deletedAttachments, userID, workorderID, (String)inputObject.opt("id"), "NOTES_ATT_DELETE");
	    		}
			}else if("UPDATE".equals(operation)&& oldNoteObj != null && oldNoteObj.getAttachments() != null && oldNoteObj.getAttachments().length() >=0 && inputObject.getAttachments() !=null &&inputObject.getAttachments().length() == 0 ) {
				//case - when all the attachments are removed from the Notes 
				addNotesAttachmentHistory(historyObj, oldNoteObj.getAttachments(), userID, workorderID, (String)inputObject.opt("id"), "NOTES_ATT_DELETE");
			}
		    // The DataObject is added even when it has no rows, for example on an edit that
		    // changed nothing.
		    return ResourcesUtil.getInstance().add(historyObj);
		    
		}
	    
	    /**
	     * Writes at most one history row and one diff row for a batch of attachments. The row's
	     * DESCRIPTION holds the note id, and the diff lists the names joined by commas.
	     */
	    public void addNotesAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long workOrderID, String notesId, String operation) throws Exception {
	    	String fileNames="";
        	JSONObject attchObj = null;
    		for(int i=0;i<attachments.length();i++) {
    			attchObj = attachments.optJSONObject(i);
    			// Entries without a name, including blank objects left by the diff helper, are
    			// skipped. For example, [{name:a.txt},{},{name:b.pdf}] gives "a.txt,b.pdf".
    			if(attchObj == null || !attchObj.has("name")) {
    				continue;
    			}
    			fileNames = fileNames+attchObj.opt("name")+",";
    		}	        		
    		// If no entry had a name, no row is written at all.
    		if(!fileNames.equals(""))
    		{
    			Row notesHisRow = woUtil.createHistoryRow(workOrderID, userID, operation);
    			notesHisRow.set("DESCRIPTION", notesId);
    			historyObj.addRow(notesHisRow);
    			historyObj.addRow(woUtil.createHistoryDiffRow(notesHisRow.get("HISTORYID"), "NOTES_ATTACHMENT", "", fileNames.substring(0,fileNames.length()-1)));
    		}
	    }
	    
	    /**
	     * Each new entry is matched against the old ones on comparisonKey through JSONUtil. Both
	     * matching slots are replaced with empty objects in the caller's own arrays. For example,
	     * old [{id:1},{id:2}] and new [{id:2},{id:3}] give deleted [{id:1},{}] and added
	     * [{},{id:3}].
	     */
	    public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments, String comparisonKey) throws Exception
		{ 
			HashMap<String, JSONArray> diffObjects = new HashMap<String, JSONArray>();
			JSONArray oldArr = oldAttachments;
			JSONArray newArr = newAttachments;
			// If either array or the key is null, both arrays are returned unchanged.
			if(oldAttachments != null && newAttachments != null && comparisonKey != null){
				for(int i= 0 ; i<newAttachments.length() ; i++){
					JSONObject arr1Obj = newAttachments.getJSONObject(i);
					for(int j = 0 ; j<oldAttachments.length() ; j++){
						JSONObject arr2Obj = oldAttachments.getJSONObject(j);
						if(JSONUtil.getInstance().jsonObjectEquals(arr1Obj, arr2Obj, comparisonKey, null)){
							// The break stops at the first old match, so each new entry blanks at
							// most one old entry.
							oldArr.put(j, new JSONObject());
							newArr.put(i, new JSONObject());
							break;
						}
					}
				}
			}
			diffObjects.put("deletedAttachments", oldArr);
			diffObjects.put("AddedAttachments", newArr);
			return diffObjects;
		}
	    
	    /**
	     * Strips flags that only steer post-add processing, so they are not kept on the note
	     * object.
	     */
	    public void removeNoteStateEntries(EntityBeanObject noteObject) {
	 		noteObject.remove("notify_technician");
	 		noteObject.remove("mark_first_response");
	 		noteObject.remove("add_to_linked_requests");
	 	}
	    
	    /**
	     * A notice is sent only when the request has an assigned technician.
	     */
	    public void notifyTechnicianForNotes(WorkOrder requestObj,Long noteId) throws Exception{
	    	Long techId = requestObj.getTechnicianID();
	    	if(techId != null){
	    		notifyNotes(requestObj.getId(), techId, noteId);
	    	}
	    }
	    
	    /**
	     * Builds the navigation from the request entity's notes field rather than a URL path. The
	     * note is fetched as the current API user, and the handler's raw data is returned.
	     */
	    public JSONObject getNote(Long woId, Long noteId) throws Exception{
	    	Entity requestEntity = Entity.getByName("request");
	    	NavigationInfo navInfo = new NavigationInfo(requestEntity,woId,EntityFields.getFieldByName(requestEntity, "notes"),null);
	    	APIRequest apirequest = SDPAPIUtil.invokeAPICall("request_note", noteId, EntityOperation.GET, null, navInfo, null, false, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), null,null);
			JSONObject output = (JSONObject) apirequest.er.getData();
			return output;
	    }
	    
	    /**
	     * Writes fields_required into the caller's listInfo. The result is null when the response
	     * has no notes array.
	     */
	    public JSONArray getAllNotesUsingAPI(Long woId, JSONArray fieldsRequired, JSONObject listInfo) throws Exception {
	    	logger.log(Level.INFO,"Getting all notes for workorder id : {0} using v3 API",new Object[]{woId});
	    	String urlPath = "/requests/" + woId + "/notes";
			listInfo.put("fields_required", fieldsRequired);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_note", listInfo, urlPath, null, true, false);
			return apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("notes");
	    }
	    
	    /**
	     * Converts the API notes into maps keyed by the older column names, such as USERNAME,
	     * RECORDEDDATE, DESCRIPTION, NOTESID and SCOPE. Any failure is logged, and the rows built
	     * so far are returned, possibly none.
	     */
	    public List getAllNotes(Long woId) throws Exception {
	    	ArrayList list = new ArrayList();
	    	try {
	    		logger.log(Level.INFO,"Inside getAllNotes() method");
	    		
	    		JSONObject list_info = new JSONObject();
				// Only the first 100 notes are read, newest update first, so older notes are not
				// in the list.
				list_info.put("row_count", 100);
				list_info.put("sort_field", "last_updated_time"); 
				list_info.put("sort_order", "desc"); 
				
				JSONArray fieldsRequired=new JSONArray();
				fieldsRequired.put("description");
				fieldsRequired.put("last_updated_by");
				fieldsRequired.put("last_updated_time");
				fieldsRequired.put("show_to_requester");
				
				JSONArray notesOutput = getAllNotesUsingAPI(woId,fieldsRequired,list_info);
				if(notesOutput !=null && notesOutput.length() >0 ) {
					JSONObject note = null;
					for(int i=0;i<notesOutput.length();i++) {
						note = notesOutput.getJSONObject(i);
						HashMap map = new HashMap();
						if(note.has("last_updated_by") && note.optJSONObject("last_updated_by") != null){
							map.put("USERNAME",note.getJSONObject("last_updated_by").optString("name"));
						}
						// USERNAME and RECORDEDDATE are set only when the API returned them as
						// objects. A note without them simply lacks those keys.
						if(note.has("last_updated_time") && note.optJSONObject("last_updated_time") != null) {
							map.put("RECORDEDDATE", note.getJSONObject("last_updated_time").optString("display_value"));
						}
						map.put("DESCRIPTION", note.optString("description"));
						map.put("NOTESID", note.optString("id"));
						if(note.optBoolean("show_to_requester")) {
							map.put("SCOPE", "Public");
						}else {
							map.put("SCOPE", "Private");
						}
						list.add(map);
					}
				}
	    	}
	    	catch(Exception e){
	    		logger.log(Level.INFO,"Exception occurred while getting notes for WorkOrderId : {0}", new Object[]{woId});
	            e.printStackTrace();
	    	}
	    	
	    	return list;
	 	}
	    
	
	
		
		/**
		 * The given table must have WORKORDERID and NOTESID columns. Inline images are removed for
		 * each note id found for the request, and errors are logged rather than thrown.
		 */
		public void deleteWoNotesInlineImages(Long woId,String tableName) throws Exception
		{
			try
			{
			
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));//No i18N
				sql.addSelectColumn(Column.getColumn(tableName, "*"));//No i18N
				sql.setCriteria(new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0));//No i18N
				DataObject noteDO = DataAccessUtil.getInstance().get(sql);
				if(!noteDO.isEmpty() && noteDO.containsTable(tableName))
				{
					Iterator it = noteDO.get(tableName, "NOTESID");
					while(it.hasNext())
					{
						Long noteID = (Long) it.next();
						
						deleteNotesinlineImages(noteID,woId);
						
					}
				}
			} catch (Exception e) {
	            logger.log(Level.INFO,"Error occurred while deleting notes inline images");
	            e.printStackTrace();
	        }	
		}
		
		
		/**
		 * Removes the note's image folder under the server root when it exists. Otherwise it asks
		 * InlineImageUtil to delete the note's HTML content through the request notes path. A null
		 * note id does nothing, and errors are logged rather than thrown.
		 */
		public void deleteNotesinlineImages(Long noteID,Long woId) throws Exception
		{	
			try
			{
					if (noteID!= null)
					{
					String path = SDDataManager.getInstance().getRootDir() + File.separator + "inlineimages" + File.separator + "Notes";//No i18n
					String targetLocation = path + File.separator + noteID.toString();
					FileReaderUtil fr = new FileReaderUtil();
					File targetFolder = fr.getFile(targetLocation);
					 
					// Files are deleted one by one. The folder is removed only if nothing is left
					// in it afterwards.
					if(targetFolder.isDirectory())
					  {
					     String[] files = targetFolder.list();
					     for(String file: files)
					     {
					       	 File img =  new File(targetFolder, file);
					         if(img.exists())
					         {
					            img.delete();
					          }
					      }
					    //Deleting the folder once it is empty
						  if(targetFolder.list().length == 0)
						    {
						      targetFolder.delete();
						     }
					  }
					else
					{
						String urlPath =  "/requests/" + woId + "/notes"; 
						NavigationInfo info = SDPAPIUtil.getNavigationInfo(urlPath);
			
						InlineImageUtil.getInstance().deleteHTMLContent(info, Entity.getByName("request_note"),noteID);
					}
				}
			}
			
			catch(Exception e)
			{
				logger.log(Level.INFO,"Error occurred while deleting notes inline images");
	            e.printStackTrace();
		
			}
		}
		
	    
		/**
		 * Mentions for PlaceHolder --->
		 * This method is added to validate the supported placeHolder list for requests.
		 */
		public String validatePlaceHolderMentions(Long currentUser, Long woId,DataObject workOrderDO, NotesTransientObject transObj,NotesBean noteBean,ArrayList<String> placeholderList , ArrayList<String>invalidMentions,String note) throws Exception {
			
		
			// Each placeholder id is resolved to a name and checked. It is then either bound to
			// users to notify, removed from the note text, or added to invalidMentions, which
			// validateMentions turns into an error. The possibly rewritten note is returned.
			if(placeholderList != null) {
				
				String notesForOperation = transObj.getNotesKeyForParentOperation();
				for (String pId : placeholderList) {
					JSONObject notifyDetails = new JSONObject();

					// Ids that are null, the text "null" or empty are skipped without error. A
					// non-numeric id throws from Long.parseLong.
					Long placeHolderId = pId != null && !"null".equals(pId) && !pId.isEmpty() ? Long.parseLong(pId) : null;

					if(placeHolderId != null) {
					
						String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, "NAME");

						// When the note belongs to a parent operation, the error names the field
						// as that key plus ".description". Otherwise it names "description".
						if (placeHolder == null) {
							if(notesForOperation != null){
								String notesKey = notesForOperation;
								throw new SDPAPIException("invalid.placeholder.mention", 4001, notesKey+"."+"description");
				    		}
							throw new SDPAPIException("invalid.placeholder.mention", 4001, "description");
						}
	
						else if (!isGivenPlaceHolderSupported(placeHolder)) {
							if(notesForOperation != null){
								String notesKey = notesForOperation;
								throw new SDPAPIException("unsupported.placeholder",placeHolder,4001,notesKey+"."+"description");
				    		}
				    		throw new SDPAPIException("unsupported.placeholder",placeHolder,4001,"description");
						}
	
						else if ((!"ticket_owner".equals(placeHolder)) && ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(currentUser)))) {
							// placeholder mentions other than the ticket owner are removed from notes added by requesters
							note = NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder", placeHolderId, note);
							continue;
						}
	
						
						// Fills notifyDetails with the placeholder's resolved users under "users"
						// and their mail addresses under "toAddress".
						WorkOrderUtil.getInstance().appendPlaceHolderAddress(placeHolder, "E-Mail", notifyDetails, workOrderDO, "toAddress");
	
						if (notifyDetails.has("users")) {

							JSONArray userIds = notifyDetails.getJSONArray("users");
							// A placeholder that resolves to no users is removed from the text
							// rather than rejected.
							if(userIds.length() == 0) {
								note = NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder", placeHolderId, note);
							}
							else {
								for (int i = 0; i < userIds.length(); i++) {
		
		
									if (userIds.opt(i) != null) {
		
		
										// A requester can only be mentioned on a public note.
										// Otherwise the placeholder name is added once to
										// invalidMentions.
										if (("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(Long.valueOf(userIds.getLong(i)))))&& (noteBean.isPublic() == false)) {
		
		
											if (!invalidMentions.contains(placeHolder)) {
					
												invalidMentions.add(placeHolder);
				
											}
		
			    			
										} else if ((WorkOrderUtil.getInstance()
												.checkAccessPersmissionForUser(woId, workOrderDO, null, userIds.getLong(i)))
												&& (HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",
														Long.valueOf(userIds.getLong(i))))) {

											// For ticket_owner, requester, on_behalf_of or editor
											// resolving to exactly one user, the mention in the
											// text is bound to that user's id.
											if ((getPlaceHoldersForSingleUser().contains(placeHolder))
													&& userIds.length() == 1) {
													Long userIdForMention = userIds.optLong(i);
													if(userIdForMention != null){
														note = MentionsUtil.getInstance().setUserIdForMention(note, "placeholder", pId, userIdForMention.toString());
													}
											}
											// Each resolved user who may view the request and
											// holds the ViewRequests role is recorded as a
											// mention.
											transObj.addMention(userIds.getLong(i));
										}

										else {
											note = NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder", placeHolderId, note);
										}
									} else {
										note = NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder", placeHolderId, note);
									}
								}
							}
						}else if("cc_users".equals(placeHolder) && !noteBean.isPublic()) {
							// Here a private note makes cc_users invalid even when it resolved to
							// no users list.
							invalidMentions.add(placeHolder);
						}
						
						
						
						// The resolved addresses are added for mailing whenever they are not
						// blank, apart from the per-user checks above.
						if ((notifyDetails.has("toAddress")) && (!notifyDetails.getString("toAddress").trim().isEmpty())) {
							transObj.addToMentionsMailAddresses(notifyDetails.getString("toAddress"));
						}
				
					}
				}
			}
			return note;
		}
		
		/**
		 * Joins the request's notification base query to its notes and restricts it to the one
		 * note. The result is what notification strings are parsed against.
		 */
		public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
			SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request", parentEntityId);

			String[] joinCol1 = { "WORKORDERID" }; //No i18N
			String[] joinCol2 = { "WORKORDERID" }; //No i18N
			String[] joinCol3 = { "CREATEDBY" }; //No i18N
			String[] joinCol4 = { "USER_ID" }; //No i18N

			Join join1 = new Join("WorkOrder", "WorkOrderNotes", joinCol1, joinCol2, 1); //No i18N
			Join join3 = new Join("WorkOrderNotes", "Notes", new String[] { "NOTESID" },
					new String[] { "NOTESID" }, 2); //No i18N

			sql.addJoin(join1);
			sql.addJoin(join3);

			Criteria crit = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), parentEntityId, 0); //No i18N
			crit = crit.and(new Criteria(Column.getColumn("WorkOrderNotes", "NOTESID"), noteId, 0));

			sql.setCriteria(crit);
			sql.addSelectColumn(Column.getColumn("Notes", "*")); //No i18N
			sql.addSelectColumn(Column.getColumn("WorkOrderNotes", "*")); //No i18N
			SortColumn sc = new SortColumn(Column.getColumn("Notes", "CREATEDTIME"), false);

			sql.addSortColumn(sc);

			DataObject notesDO = DataAccessUtil.getInstance().get(sql);
			return notesDO;
		}
		
		/**
		 * Checks user mentions and then placeholder mentions against the request. Mentions that
		 * are not allowed are removed from the text. A requester mentioned on a private note is
		 * rejected with an error. The rewritten note is returned.
		 */
		@Override
		public String validateMentions(NotesBean noteBean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
			Long currentUser = APIContext.getAPIRequest().userId;

			ArrayList<String> invalidMentions = new ArrayList<>();
			// The request data is taken from the notes transient object first, then from the
			// request transient's personality data. It is loaded by id only when neither has it.
			WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(mentionsMap != null)
			{
				String notesForOperation = transObj.getNotesKeyForParentOperation();
				Long woId = transObj.getModuleId();
				
				DataObject workOrderDO = transObj.getWorkOrderDO();
				if(workOrderDO == null){
					if(woTrans != null && woTrans.getPersonalityDO() != null) {
						workOrderDO = woTrans.getPersonalityDO();
					}else{
						workOrderDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
					}
				}
				Boolean reqInMention = false;
				ArrayList<String> noScopeUserMentions = new ArrayList<>();
				
				ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
				if(userMentions != null && userMentions.size() > 0)
				{
					for(String userID : userMentions)
					{
						// Empty or "null" ids are skipped. An id with no user name stops the whole
						// call with an error.
						Long userIdLong = userID != null && !"null".equals(userID)  && !userID.isEmpty() ? Long.parseLong(userID) : null;
						if(userIdLong != null)
						{
								String userName = ServiceDeskUtil.getInstance().getUserName(userIdLong);
								if(userName == null)
								{
									if(notesForOperation != null){
										String notesKey = notesForOperation;
										throw new SDPAPIException("invalid.user.mention", 4001, notesKey+"."+"description");
						    		}
									throw new SDPAPIException("invalid.user.mention", 4001, "description");	
								}
								else if( "requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(currentUser)) )
								{
									// When the current user is a requester, every user mention is
									// dropped from the text and from the mention list.
									note = removeInvalidMention("user", userIdLong, note);
									noScopeUserMentions.add(userID.toString());
									continue;
								} else if("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong)) && noteBean.isPublic() == false){
									
									// The name is collected so that all such mentions are reported
									// together in one error after the loop.
									invalidMentions.add(userName);
									continue;
								}

								else if(WorkOrderUtil.getInstance().checkAccessPersmissionForUser(woId, workOrderDO, null, userIdLong) && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userIdLong)){
									
									// When a requester is mentioned, the mention notice is marked
									// as a request reply.
									if( "requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong)) && !reqInMention)
									{
										 JSONObject extraParams = new JSONObject();
										 extraParams.put("notificationType", "REQREPLY");
										 transObj.setExtraParamsForMentions(extraParams);
									}
									// the mentioned user is mailed once the note is stored
									transObj.addMention(userIdLong);
							
								}
								else {
									note = removeInvalidMention("user", userIdLong, note);
									noScopeUserMentions.add(userID.toString());
								}
						}
					}
				}
					
				
				// Placeholders are checked after users, so their invalid names join the same error
				// below.
				if(mentionsMap.containsKey("placeholder") && mentionsMap.get("placeholder") != null && mentionsMap.get("placeholder").size() > 0) {
					
					note = validatePlaceHolderMentions(currentUser,woId,workOrderDO,transObj,noteBean,(ArrayList)mentionsMap.get("placeholder"),invalidMentions,note);
				}
				
				// An error is thrown only after every mention has been checked. Its message lists
				// each name, user or placeholder, that cannot be mentioned on a private note.
				if(invalidMentions.size() > 0)
				{
					JSONObject msgObj = new JSONObject();
					JSONArray mentions = new JSONArray();
					for(int i=0;i<invalidMentions.size();i++)
					{
						mentions.put(invalidMentions.get(i));
					}
					msgObj.put("mentions", mentions);
					if(notesForOperation != null){
						String notesKey = notesForOperation;
						throw new SDPAPIException(4001, notesKey+"."+"description", msgObj);
		    		}
					throw new SDPAPIException(4001, "description", msgObj);	
				}
				// Removing the dropped ids from the caller's map means later steps that read the
				// map do not notify those users.
				if(noScopeUserMentions.size() > 0) {

		    		userMentions.removeAll(noScopeUserMentions);
		    	}
			}
			return note;
		}
		
		
		/**
		 * The same notification type is returned whatever parent entity is passed.
		 */
		@Override
		public String getNotifyTypeForDynamicNotification(String parentEntity) {
			return "request-notes-mention";
		}
		@Override
		public String getModuleNameForDynamicNotification(String parentEntity) {
			return "Request";
		}
		/**
		 * Sends the immediate mention notification and links it to the request.
		 */
		@Override
		public Long sendImmediateMentionNotification(String template,String toAddress,String notificationMode,DataObject notesDO,JSONObject extraParams, String parentEntity, Long parentEntityId,String baseTable, Entity entity) throws Exception
		{
			// The parent sends the notice. When it returns an id, the notice is linked to the
			// request under the Request_Notes_Mention type.
			Long notificationID = super.sendImmediateMentionNotification(template, toAddress, notificationMode, notesDO, extraParams, parentEntity, parentEntityId, baseTable, entity);			
			if(notificationID != null){
				HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, parentEntityId, "Request_Notes_Mention",false);
				logger.log(Level.FINE,"Notification tables updated for Request_Notes_Mention notification");
			}
			
			return notificationID;
		}
		
		/**
		 * The same name as the link type used in sendImmediateMentionNotification.
		 */
		public String getEmailNotificationTemplate() {
			return "Request_Notes_Mention";
		}
		
		/**
		 * Rejects a note with more attachments than the global Notes_Attachment_Count limit. There
		 * is no limit when the value is missing or empty. For example, a limit of 5 with 6
		 * attachments throws.
		 */
		@Override
		public void notesAttachmentValidations(NotesBean noteBean, NotesTransientObject transObj) throws Exception {
			if(noteBean.has("attachments") && noteBean.optJSONArray("attachments") !=null) {
				JSONArray attachments = noteBean.getAttachments();
				String paramValue = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Notes_Attachment_Count", "MAX_ALLOWED_COUNT");
				if(paramValue != null && !"".equals(paramValue)){
					Integer max_count = Integer.valueOf(paramValue);
					 if(attachments.length() > max_count.intValue()){
						 if(transObj.getNotesKeyForParentOperation() != null){
							  String notesKey = transObj.getNotesKeyForParentOperation();
							  throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001, notesKey+"."+"attachments");
						 }
						 throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001, "attachments");
					 }
				}
			}
		}
		
		/**
		 * Adds a note without marking the first response. The chain of overloads ends in the
		 * nine-argument form.
		 */
		public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician) throws Exception
		{
			return addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, Boolean.FALSE);
		}
		
		
		/**
		 * Passes FALSE for adding to linked requests and keeps the given first-response flag.
		 */
		public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean markFirstResponse) throws Exception
		{
			return addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, Boolean.FALSE,markFirstResponse);
		}
		
		/**
		 * Passes no inline images and no attachments.
		 */
		public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequests, Boolean markFirstResponse) throws Exception
		{
			return addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequests,markFirstResponse,(String[])null,(String[])null);
		}
		
		/**
		 * Builds a note bean from plain values and adds it through the API as the given user. It
		 * returns the new note id, or null when there is no request id or the response lacks the
		 * note or its id. A failed call throws with the API's message.
		 */
		public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequests, Boolean markFirstResponse,String[] inlineImgs, String[] attachments) throws Exception
		{
			
			if(workOrderID != null)
			{
				NotesBean noteBean = (NotesBean)EntityBeanObject.getNewBeanObject(Entity.getByName("request_note"));
				
				// Only "true" or "on" make the note public. Any other value, or null, makes it
				// private.
				if(isPublic!=null && (isPublic.equals("true")|| isPublic.equals("on")))
					noteBean.setIsPublic(true);
				else
					noteBean.setIsPublic(false);
				
				noteBean.setDescription(notesText);
				
				// With no user id given, the user of the current API context is used, and added-by
				// and updated-by are left unset if that is null too.
				if(userID == null)
				{
					userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
				}
				
				if(userID != null)
				{
					noteBean.setAddedBy(userID);
					noteBean.setLastUpdatedBy(userID);
				}
				noteBean.setMarkFirstResponse(markFirstResponse);
				// Each name is prefixed in the caller's own array. For example, user 5 and
				// "img.png" give "/inline/Notes/5/img.png".
				if(inlineImgs != null){
					for(int i=0;i<inlineImgs.length;i++){
						inlineImgs[i]= "/inline/Notes/"+userID+"/"+inlineImgs[i];
					}
					noteBean.setImages(new JSONArray(inlineImgs));
				}
				
				noteBean.setAddToLinkedRequests(addToLinkedRequests);
				
				if(attachments != null){
					noteBean.setAttachments(new JSONArray(attachments));
				}
				
				String urlPath = "/requests/" + workOrderID + "/notes";
				NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
				
				APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, noteBean, notesNavInfo, null, true, userID, true,null);
			
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){

					logger.log(Level.INFO, "Error occurred while adding notes for workorderid : {0}", new Object[]{workOrderID});
		            JSONObject errorMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
	        		if(errorMsg.has("message")){
	        		   throw new Exception("Error : "+errorMsg.optString("message"));
	        		}
	        		else{
	        			throw new Exception("Internal error");   	
	        		}
				}else{
		           	JSONObject resObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
		        		
		        	if(resObj.has("note") && !JSONObject.NULL.equals(resObj.get("note"))){
		        		
		        		JSONObject noteOutput = resObj.getJSONObject("note");
		        		
		        		if(noteOutput != null && noteOutput.has("id") && noteOutput.opt("id") != null){
		        			
		        			// The technician is mailed only when the value is exactly "on" and the
		        			// bean has a request parent set.
		        			if(notifyTechnician!=null && notifyTechnician.equals("on")){
		        				
		        				WorkOrder requestObj = (WorkOrder) noteBean.getParentObject("request");
		        				if(requestObj != null){
		        					
		        					notifyNotes(workOrderID, requestObj.getTechnicianID(), noteBean.getId());
		        				}
		        			}
		        			return Long.parseLong(noteOutput.opt("id").toString());
		        		}
		        			
		        	}	
				}
			}
			
			return null;
		}
		
		/**
		 * Mails the given user about one note using the AddedNotes_E-Mail subject and content
		 * templates, then records and links the notice when a message id comes back. Every failure
		 * is logged and swallowed.
		 */
		public void notifyNotes(Long workorderID, Long userID, Long noteID)
		{
			try	{
				
				String title = null;
				String content = null;
				
				SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request", workorderID);
				
				String [] joinCol1 = {"WORKORDERID"}; //No i18N
				String [] joinCol2 = {"WORKORDERID"}; //No i18N
				String [] joinCol3 = {"CREATEDBY"}; //No i18N
				String [] joinCol4 = {"USER_ID"}; //No i18N
				
				Join join1 = new Join("WorkOrder","WorkOrderNotes",joinCol1,joinCol2,1); //No i18N
				Join join3 = new Join("WorkOrderNotes","Notes",new String[]{"NOTESID"}, new String[]{"NOTESID"},2); //No i18N
				
				sql.addJoin(join1);
				sql.addJoin(join3);
				
				Criteria crit = new Criteria(Column.getColumn("WorkOrderNotes","WORKORDERID"),workorderID,0); 
				crit=crit.and(new Criteria(Column.getColumn("WorkOrderNotes","NOTESID"),noteID,0));
				
				sql.setCriteria(crit);
				sql.addSelectColumn(Column.getColumn("Notes", "*")); //No i18N
				sql.addSelectColumn(Column.getColumn("WorkOrderNotes", "*")); //No i18N
				
				SortColumn sc = new SortColumn(Column.getColumn("Notes", "CREATEDTIME"),false);
				sql.addSortColumn(sc);
				
				DataObject notesDO = DataAccessUtil.getInstance().get(sql);
				
				// When the request description is kept as an attachment, its text is loaded into
				// FULLDESCRIPTION so that the templates can show it.
				if(notesDO.containsTable("WorkOrderToDescription"))
				{
					Iterator tmpItr = notesDO.getRows("WorkOrderToDescription");
					Row tmpRow = (Row)tmpItr.next();
					Long attachID = (Long)tmpRow.get("ATTACHMENTID"); //No i18n
					if(attachID != null)
					{
						String desccontent = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
						if(desccontent.length() > 0){			
							tmpRow.set("FULLDESCRIPTION", desccontent);
							notesDO.updateRow(tmpRow);
						}
					}
				}
				
				String noteMadeBy = "";
				String noteTime = "";
				String noteDesc = "";
				
				if((!notesDO.isEmpty()) && notesDO.containsTable("Notes"))
				{
					noteDesc = (String)notesDO.getFirstValue("Notes", "NOTESTEXT"); //No i18N
					Long updatedTime=  (Long)notesDO.getFirstValue("Notes", "UPDATEDTIME"); //No i18N
					// The updated time and author are preferred, falling back to the created ones
					// for a note never edited.
					if(updatedTime == null)
						updatedTime=  (Long)notesDO.getFirstValue("Notes", "CREATEDTIME"); //No i18N
					
					ServiceDeskUtil.getInstance();
					noteTime = ServiceDeskUtil.getTimeAsString(new Long(1), updatedTime,"MMM d, yyyy hh:mm a"); //No i18N
					
					Long updatedBy = (Long)notesDO.getFirstValue("Notes", "UPDATEDBY"); //No i18N
					if(updatedBy == null)
						updatedBy = (Long)notesDO.getFirstValue("Notes", "CREATEDBY"); //No i18N
					
					
					noteMadeBy = HdServiceDeskUtil.getInstance().getUserName(updatedBy);
				}
				
				// The templates are parsed against the note data first. The $NoteMadeBy, $NoteTime
				// and $NoteDesc markers are then filled in by hand.
				title =(String)NotificationStringParser.getInstance().getSubjectConfiguration("AddedNotes_E-Mail");
				title = NotificationStringParser.getInstance().getNotificationString(notesDO,title);
				
				content = (String)NotificationStringParser.getInstance().getContentConfiguration("AddedNotes_E-Mail");
				content = NotificationStringParser.getInstance().getNotificationString(notesDO,content);
				
				content = content.replaceAll("\\$NoteMadeBy", noteMadeBy); //No i18N
				content = content.replaceAll("\\$NoteTime", noteTime); //No i18N
				
				ServiceDeskUtil.getInstance();
				if(ServiceDeskUtil.isMSPLicense()){					
					noteDesc = Matcher.quoteReplacement(noteDesc);
				}				
				content = content.replace("$NoteDesc", noteDesc); //No i18N
				title = title.replace("$NoteMadeBy", noteMadeBy); //No i18N
				title = title.replace("$NoteTime", noteTime); //No i18N
				title = title.replace("$NoteDesc", noteDesc); //No i18N
				
				String toAddress = NotificationFactory.getInstance().getNotifyToAddress(userID,"E-Mail"); //No i18N
				
				logger.log(Level.FINE, " toAddress :: "+toAddress+"\n content :: "+content+"\n title :: "+title); 
				
				String messageID = null;
				OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setToAddress(toAddress).setTitle(title).setSystemNotification(true);
				// When HTML mail is on, both CRLF and LF line ends become <br>, and CRLF is
				// replaced first so it does not become two breaks.
				if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
				{	
					content = content.replaceAll("\r\n", "<br>");
					content = content.replaceAll("\n", "<br>");
					mailBuilder.setContentType("text/html");
				}
				OutgoingMail mail = mailBuilder.setDescription(content).build();
				messageID = NotificationFactory.getInstance().sendMail(mail);
				
				logger.log(Level.FINE, " messageID :: {0}", messageID); 
				
				// The notice is stored and linked to the request as REQTECH only when the mail
				// returned a message id.
				if(messageID != null)
				{
					Long notificationID = NotificationFactory.getInstance().populateNotificationTable(userID, null, title, content, "REQTECH", messageID, toAddress, null, null, null, "Request");  //No i18n
					HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, workorderID,  "REQTECH",false);  //No i18n
				}
				
			} catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception while trying to notify for request addition. {0}",e);
				e.printStackTrace();
			}
		}

}
