/*
 * Entry points a telephony server calls on call events, given either SIP strings or numbers. Each
 * final method resolves the receiver's extension and the call id, updates the shared callerMap,
 * pushes a websocket message to the technician owning that extension, then calls the abstract hook
 * a subclass implements. Call ids come from TelephonyListenerImpl's caller-number map, so hang-up
 * and pick-up find a call only after the ring has registered that caller number.
 */
package com.calvodex.servicedesk.telephony;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.TerminalConnection;

import org.json.JSONObject;

public abstract class TelephonyListener {
    
    /**
     * Shared by all listeners and maps a call-history id to its Call. The subclass fills it on
     * ring and callHungUp removes the entry. Hashtable keeps each single operation synchronized.
     */
    public static Hashtable<Long, Call> callerMap = new Hashtable<>();
    private static Logger logger = Logger.getLogger(TelephonyListener.class.getName());
    
    //abstract methods implemented by the concrete listener
    public abstract void incomingCall(String callerNumber, String callerName, String receiverNumber, long eventID, TerminalConnection terminalConn);
    public abstract void callHungUp(long callId, String callerNumber, String receiverNumber);
    public abstract void callPickedUp(String callerNumber, String receiverNumber, long callId);
    public abstract Hashtable callerNumToCallIdMap();

	/**
	 * Both shorter overloads pass call id 0, because no call id exists before the subclass writes
	 * the history row.
	 */
	public final void incomingCall(String callerNumber, String callerName, String receiverNumber) {
		long callId = 0;	
		incomingCall(callerNumber, callerName, receiverNumber, callId, null);
	}
	public final void incomingCall(String callerNumber, String callerName, String receiverNumber,TerminalConnection terminalConn) {
		long callId = 0;	
		incomingCall(callerNumber, callerName, receiverNumber, callId, terminalConn);
	}

    //handles an incoming call identified by callerSIP and receiverSIP
    public final void incomingCall(String callerSIP, String receiverSIP){
        
        logger.log(Level.FINE, "callerSIP :" + callerSIP + " receiverSIP: " + receiverSIP);
        try{
            String receiverNumber = null;
            Long caller = 0L;
            try {
                // A NullPointerException here means the SIP has no mapped extension, so the event
                // is dropped as not meant for a local user.
                receiverNumber = TelephonyUtil.getInstance().getExtForSIP(receiverSIP);
            } catch (NullPointerException e) {
                logger.log(Level.INFO, "shh!! The call is not for our user");
                return;
            }
            try {
                caller = Long.parseLong(callerSIP);
            } catch (NumberFormatException e) {
                logger.log(Level.FINE, "Received callerSIP alone");
                caller = -1L;
            }
            // The SIP string is passed as both caller number and caller name.
            incomingCall(callerSIP, callerSIP, receiverNumber);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //handles a hung up call identified by callerSIP and receiverSIP
    public final void callHungUp(String callerSIP, String receiverSIP){
        try {
            Long caller = null;
            try {
                caller = Long.parseLong(callerSIP);
            } catch (NumberFormatException e) {
                logger.log(Level.INFO, "Received callerSIP alone");
                caller = -1L;
            }
            String receiverNumber = TelephonyUtil.getInstance().getExtForSIP(receiverSIP);
            // Yields 0 when the caller number has no registered call.
            long callId = TelephonyListenerImpl.getInstance().getCallId(callerSIP);
            // The callerMap entry is removed before the hook runs, so callHungUp overrides cannot
            // read the Call.
            callerMap.remove(callId);
            logger.log(Level.FINE, "The map after hungup is:" +callerMap);
            sendPickUpOrHungUpMessageToTech(callId, receiverNumber, "hangup-call");
            callHungUp(callId, callerSIP, receiverNumber);
        } catch(NullPointerException e) {
            logger.log(Level.FINE, "NullPointerException in getExtForSip... Reason: we tried to get ext for a non-existant SIP");        
        } catch (Exception e) {
            e.printStackTrace();            
        }
    }

    //handles a picked up call identified by callerNumber and receiverNumber
    public final void callPickedUp(String callerNumber, String receiverNumber) {
        long callID = TelephonyListenerImpl.getInstance().getCallId(callerNumber);
        sendPickUpOrHungUpMessageToTech(callID, receiverNumber, "ongoing-call");
        callPickedUp(callerNumber, receiverNumber, callID);
    }

    //method to compose message for ongoing call and hangup call for the particular technician
    private void sendPickUpOrHungUpMessageToTech(Long callId, String receiverNumber, String type) {
        try{
            HashMap extToTech = TelephonyUtil.getInstance().getExtensiontoTechIdMap();
            if(extToTech != null){
                Long techId = (Long) extToTech.get(receiverNumber.toString());
                if(techId != null){
                    JSONObject callerObj = TelephonyListenerImpl.getInstance().getCallDetails(techId).getCallerJSON(techId);
                    Message callerMesg = new Message(callerObj.toString(), 5000L, "", "TelephonyNotifications", type, "");
                    NotificationServlet.sendUserMessage(techId.toString(), callerMesg);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }      
}
