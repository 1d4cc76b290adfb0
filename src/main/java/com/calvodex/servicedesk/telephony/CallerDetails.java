/*
 * Carries what a technician's popup shows about one incoming call (the matched requester id and
 * name, the caller number and the Call_History id) and turns it into the JSON payload of telephony
 * notifications.
 */
package com.calvodex.servicedesk.telephony;

import org.json.JSONObject;

public class CallerDetails {

    private long callerid;
    private String callerName;
    /**
     * Set to the Call_History row id by TelephonyListenerImpl.incomingCall and read back through
     * getEventId.
     */
    private long callId;
    private String callerNumber;
    /**
     * Holds the caller name exactly as received from the telephony side, before any requester
     * lookup replaced callerName.
     */
    private String callerNumberStr;
    private boolean isPopupClosed;

    public CallerDetails(String callerNumber, long callerid, String callerName, long callId, String callerNumberStr) {
        this.callerid = callerid;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
        this.callId = callId;
        this.callerNumberStr = callerNumberStr;
        this.isPopupClosed = true;
    }

    public long getEventId() {
        return callId;
    }
    
    public void setPopupClosed(boolean popupClosed) {
        isPopupClosed = popupClosed;
     }

    public boolean getPopupClosed() {
        return isPopupClosed;
    }

    public String getCallerName() {
        return callerName;
    }

    public long getCallerId() {
        return callerid;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public String toString() {
        return "Event Details for eventid:" + callId + "Caller id :" + callerid + " callerName:" + callerName + " number:" + callerNumber;
    }

    public String getCallerNumberStr() {
        return callerNumberStr;
    }

    public JSONObject getCallerJSON(Long userId) {
        JSONObject callerObj = new JSONObject();
        try {
            // callId is sent as a string, while callerid stays numeric, and isAvaya is read from
            // the TelephonyServer singleton. The puts mutate the same object, so on an exception
            // the trace is printed and whatever was already put is returned.
            callerObj = callerObj.put("callerid", this.callerid).put("callerName", this.callerName).put("callerNumber", this.callerNumber).put("callId", String.valueOf(this.callId)).put("isAvaya", TelephonyServer.getInstance().isAvaya());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callerObj;
    }
}
