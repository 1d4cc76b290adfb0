/*
 * Concrete singleton listener that records calls for technicians. On ring it resolves the caller
 * extension to a requester and the receiver extension to a technician, writes a Call_History row,
 * indexes the call in maps keyed by technician, call-history id and caller number, then notifies
 * the technician. Pick-up and hang-up write further history rows and clean those maps, while
 * pickUpCall and hangUpCall let the signed-in technician act on the JTAPI connection of a call
 * assigned to them. After ring, the Call_History row id is the call id used everywhere.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

/**
 *
 * Implements methods in TelephonyListener class 
 */
public class TelephonyListenerImpl extends TelephonyListener {

    /**
     * One entry per technician, so a second ringing call to the same technician replaces the
     * first.
     */
    private Hashtable<Long, CallerDetails> incomingCalls = new Hashtable<>();
    private Hashtable<Long, CallerDetails> outgoingCalls = new Hashtable<>();
    /**
     * Maps call-history id to technician, and also serves as the ownership check in pickUpCall and
     * hangUpCall.
     */
    private Hashtable<Long, Long> callToTech = new Hashtable<>();
    private static TelephonyListenerImpl instance = null;
    private static Logger logger = Logger.getLogger(TelephonyListenerImpl.class.getName());
    /**
     * Appended to by callPickedUp and callHungUp, and removeCallDetails takes out one occurrence,
     * so an id can appear more than once.
     */
    private ArrayList<Long> callInProgress = new ArrayList<>();
    /**
     * A later call from the same number replaces the earlier id.
     */
    private Hashtable<String, Long> callerNumToCallId = new Hashtable<>();

    //singleton instance for the class
    public static TelephonyListenerImpl getInstance() {
        if (instance == null) {
            instance = new TelephonyListenerImpl();
        }
        return instance;
    }

    private TelephonyListenerImpl() {

    }

    //override method from listener parent class
    @Override
    public void incomingCall(String callerNumber, String callerName, String receiverNumber, long callId, TerminalConnection terminalconnection) 
	{
        Long requesterId = -1L;
        Long techId = null;
        String callerNumberStr;
        try {
            // callerNumberStr keeps the callerName passed in, before the user lookup below may
            // overwrite callerName with a first name.
            callerNumberStr = callerName;
        } catch (Exception e) {
            callerNumberStr = callerNumber.toString();
        }
        try{
             //Get User Object Value with respect to Extension Number //No I18N
            DataObject requesterDO = UserAdminUtil.getInstance().getUserDOForExtension(callerNumber);
            if(requesterDO.containsTable("AaaUser")) {
                Row aaaUserRow = requesterDO.getRow("AaaUser");
                requesterId = (Long) aaaUserRow.get("USER_ID");
                callerName = aaaUserRow.get("FIRST_NAME").toString();
            }
        }catch(Exception ee){
            logger.log(Level.INFO,"Exception while getting requesterDO: ",ee.getMessage());
        }
        HashMap extToTech = null;
            try {
                extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
                logger.log(Level.FINE,extToTech.toString()+"receiverNumber:"+receiverNumber);
            } catch (Exception ee) {
                logger.log(Level.INFO,"Exception while getting technicianDO: "+ee.getMessage());
            }
            
            if(extToTech != null)
            {
            // Without a technician for the receiver extension, the call is only logged and nothing
            // is stored.
            techId = (Long) extToTech.get(receiverNumber.toString());
            logger.log(Level.FINE,"Incoming call:::: Requester ID:"+requesterId+"\tCallerNumber:"+callerNumber+"\tReceiverNumber tech:"+receiverNumber);
            if(techId != null){	
                try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Integration", "Incoming call from " + callerNumber + " to " + receiverNumber, " ", 2, 0);
                String callID = Long.toString(callId); //Unique id of the call
                // The callId argument (0 from the base-class overloads) is written only as text
                // into the history row. The generated row ID read below keys every map.
                DataObject data = TelephonyUtil.getInstance().addCallHistory(callerNumber, receiverNumber, "incoming", "ringing", callID, requesterId, techId); //Adding initial call log to Call_History table
                Iterator iterate = data.getRows("Call_History");
                Row row = (Row) iterate.next();
                Long callHistoryId = row.getLong("ID");
                CallerDetails callerDetails = new CallerDetails(callerNumber, requesterId, callerName, callHistoryId, callerNumberStr); //Populate CallerDetails class
                incomingCalls.put(techId, callerDetails); //Stores callerDetails against techId
                callToTech.put(callHistoryId, techId); //Stores callHistoryId to techId
                callerNumToCallId.put(callerNumber, callHistoryId);
				Call call;
                if(terminalconnection!=null)
					 call = new Call(callerNumber, receiverNumber,terminalconnection);
				else
					 call = new Call(callerNumber, receiverNumber);
				callerMap.put(callHistoryId,call); //Create call Object and store it in callerMap 

                JSONObject callerObj = callerDetails.getCallerJSON(techId);   //Build JSON of the caller details
                Message callerMesg = new Message(callerObj.toString(), 5000L, "", "TelephonyNotifications", "new-call", ""); //Creating a notification message for showing details on UI
                // The new-call type marks a ringing call, and the base class later sends
                // ongoing-call or hangup-call for the same technician.
                NotificationServlet.sendUserMessage(techId.toString(),callerMesg); //Send notification to particular techId
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            }
        else {
            // Reached when the extension-to-technician map could not be loaded.
            logger.log(Level.FINE,"techId for {0} does not exist",new Object[]{receiverNumber});
        }

        logger.log(Level.FINE,"entered eventId:" + callId + " for techId:" + techId);
    }

    public CallerDetails getCallDetails(Long techId) { //Returns call details of callerDetails stored for the techId
        return incomingCalls.get(techId); 
    }
    public CallerDetails getCallDetails(String extension) throws Exception{ //Returns call details using extension stored for the techId
        // Throws NullPointerException when the extension has no technician. The map value is
        // parsed through its string form.
        Long techID = Long.parseLong(TelephonyUtil.getInstance().getExtensiontoTechIdMap().get(extension).toString());
        return incomingCalls.get(techID);
    }

    public CallerDetails removeCallDetails(long callId) { //Removes the callerDetails based on callId
        CallerDetails callerDetails = null;
        Long techId = callToTech.remove(callId);       
        if (techId != null) {
            logger.log(Level.FINE,"removing caller details for techId:{0} callId:{1}",new Object[]{techId,callId});
            // Details are removed by technician, so this drops whatever entry that technician
            // currently holds.
            callerDetails = incomingCalls.remove(techId);
            // callId is a long, which cannot narrow to int, so it is boxed and
            // ArrayList.remove(Object) drops one matching Long, not an index.
            callInProgress.remove(callId);
            if (callerDetails != null) {
                callerNumToCallId.remove(callerDetails.getCallerNumber());
            }
            if (callerDetails == null) {
                logger.log(Level.FINE,"no caller details exists for techId:"+techId);
            }
        } else {
            logger.log(Level.FINE,"techId entry for callId:" + callId + " doesn't exist");
        }
       
        return callerDetails;
    }
    
    public void pickUpCall(Long callID) throws Exception { //Picks up the call based on the callID
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        //to check whether the user is subscribed to the call
        Long callUserID = callToTech.get(callID);
        // An unknown call yields null here, so the check fails and a bare Exception is thrown.
        if(userID.equals(callUserID))
		{
		   Call call =	callerMap.get(callID);
		   TerminalConnection terminalConn = call.getTerminalConnection();
            terminalConn.answer();			
		}
        else {
            throw new Exception();
        }

    }
     public void hangUpCall(Long callID) throws Exception { //Cancels the call based on the callID
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        //to check whether the user is subscribed to the call
        Long callUserID = callToTech.get(callID);
        if(userID.equals(callUserID))
		{
		   Call call =	callerMap.get(callID);
		   TerminalConnection terminalConn = call.getTerminalConnection();
		   // To Disconnect a call using Javax Jtapi functions
            terminalConn.getConnection().disconnect();			
		}
        else {
            throw new Exception();
        }

    }

    @Override
    public void callHungUp(long callId, String callerNumber, String receiverNumber) //Logics to disconnect a call once they are hanged up
    {
      
	logger.log(Level.FINE,"inside callHungUp");
        try {
               TelephonyUtil.getInstance().addHangUpCallHistory(callerNumber, receiverNumber, "incoming", Long.toString(callId));;
               // Added before removeCallDetails removes one occurrence. Example: after a pick-up
               // the list holds [id] and this makes [id, id], removal leaves [id], so
               // isCallInProgress is true and the missed-call log runs. Without a pick-up, [id]
               // becomes [], which is false.
               callInProgress.add(callId);
               CallerDetails callerDetails = removeCallDetails(callId);
                if (isCallInProgress(callId)) {
                    if (callerDetails != null) {
                        updateMissedCallDetails(callerDetails);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCallInProgress(long callId) {
        return callInProgress.contains(callId);
    }

    private void updateMissedCallDetails(CallerDetails callerDetails) {
        logger.log(Level.INFO,"Call missed from " + callerDetails);
    }

    @Override
    public void callPickedUp(String callerNumber, String receiverNumber, long callId) {
        try {
                TelephonyUtil.getInstance().addPickUpCallHistory(callerNumber, receiverNumber, "incoming", "active", Long.toString(callId));
                // Lets a later hang-up see this id in callInProgress.
                callInProgress.add(callId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Hashtable callerNumToCallIdMap() {
        // Returns the live map itself, so changes through it affect the listener's state.
        return callerNumToCallId;
    }

    public long getCallId(String callerNumber) {
        // 0 marks a caller number with no registered call.
        return callerNumToCallId.getOrDefault(callerNumber, 0L);
    }


}
