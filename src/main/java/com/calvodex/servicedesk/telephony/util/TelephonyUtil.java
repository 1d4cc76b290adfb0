/*
 * Keeps the service desk's side of telephony: which technician owns which extension, and a log of
 * calls. Telephony counts as configured only when the Telephony ENABLED setting parses as true,
 * and only then are listener registration and extension release passed on to TelephonyServer.
 * Extensions are stored per user, and getExtForSIP turns a SIP address into an extension.
 * addCallHistory creates call log rows. The pick-up and hang-up methods later change them, finding
 * them by caller, receiver, call type and, when given, the call's reference.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.telephony.TelephonyServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Telephony on the service desk side: each technician's extension (TelephonyExtension: USERID,
 * EXTENSION, SIPUSER) and the call log (Call_History). The telephony server itself is reached
 * through TelephonyServer.
 */
public class TelephonyUtil {

    private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());

    private static TelephonyUtil instance = null;

    public static synchronized TelephonyUtil getInstance() {
        if (instance == null) {
            instance = new TelephonyUtil();
        }
        return instance;
    }

    private boolean isTelephonyConfigured() {
        try {
            // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
            // and a read failure also counts as not configured.
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "Telephony"));
        } catch (Exception e) {
            logger.log(Level.FINE, "Telephony settings not readable", e);
            return false;
        }
    }

    /** At start, the listener registers with the telephony server when telephony is set up. */
    public void registerService() throws Exception {
        if (isTelephonyConfigured()) {
            TelephonyServer.getInstance().registerListener();
        }
    }

    /** Telephony is on for a technician who has an extension. */
    public boolean isTelephonyEnabled(Long userId) throws Exception {
        // Short-circuits, so no database read happens when telephony is off or the user id is
        // null.
        return isTelephonyConfigured() && userId != null
                && !DataAccess.get("TelephonyExtension", new Criteria(Column.getColumn("TelephonyExtension", "USERID"), userId, QueryConstants.EQUAL)).isEmpty();
    }

    /** The current user takes the SIP user given as their extension. */
    public void registerExtension(String sipUser) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The current user's row is looked up first, so the call either inserts a new row or
        // overwrites SIPUSER and EXTENSION on the existing one.
        DataObject dobj = DataAccess.get("TelephonyExtension", new Criteria(Column.getColumn("TelephonyExtension", "USERID"), userId, QueryConstants.EQUAL));
        String extension = getExtForSIP(sipUser);
        if (dobj.isEmpty()) {
            Row row = new Row("TelephonyExtension");
            row.set("USERID", userId);
            row.set("SIPUSER", sipUser);
            row.set("EXTENSION", extension);
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            dobj.set("TelephonyExtension", "SIPUSER", sipUser);
            dobj.set("TelephonyExtension", "EXTENSION", extension);
            DataAccess.update(dobj);
        }
    }

    /** The user's extension is released, here and on the telephony server. */
    public void deregisterExtension(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("TelephonyExtension", "USERID"), userId, QueryConstants.EQUAL);
        DataObject dobj = DataAccess.get("TelephonyExtension", criteria);
        if (dobj.isEmpty()) {
            return;
        }
        // The extension is read before the delete, because the server must be told which extension
        // to release.
        String extension = (String) dobj.getFirstValue("TelephonyExtension", "EXTENSION");
        DataAccess.delete(criteria);
        // The local row is deleted even when telephony is off; the server is called only when
        // telephony is configured and an extension was stored.
        if (extension != null && isTelephonyConfigured()) {
            TelephonyServer.getInstance().deRegisterExtension(extension);
        }
    }

    /** The extension of a SIP address: "sip:1001@host" gives "1001". */
    public String getExtForSIP(String sip) {
        if (sip == null) {
            return null;
        }
        // "sip:" is stripped only as a lowercase prefix, and text with no "@" is returned whole,
        // so "1001" gives "1001".
        String ext = sip.startsWith("sip:") ? sip.substring(4) : sip;
        return ext.contains("@") ? ext.substring(0, ext.indexOf('@')) : ext;
    }

    /** Extension to technician id. */
    public HashMap getExtensiontoTechIdMap() throws Exception {
        HashMap map = new HashMap();
        // A null criteria reads every TelephonyExtension row.
        Iterator it = DataAccess.get("TelephonyExtension", (Criteria) null).getRows("TelephonyExtension");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Keys are text through String.valueOf, so a null extension becomes the key "null",
            // and a later row with the same extension replaces an earlier one.
            map.put(String.valueOf(row.get("EXTENSION")), row.get("USERID"));
        }
        return map;
    }

    /** A call log row; its ID is the call's id on the service desk. */
    public DataObject addCallHistory(String callerNumber, String receiverNumber, String callType, String status, String callRefId, Long requesterId, Long techId) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("Call_History");
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        row.set("CALLTYPE", callType);
        row.set("CALLSTATUS", status);
        row.set("CALLREFID", callRefId);
        row.set("CALLERID", requesterId);
        row.set("RECEIVERID", techId);
        // Start time is the server clock in epoch milliseconds when the row is built.
        row.set("STARTTIME", System.currentTimeMillis());
        dobj.addRow(row);
        dobj = DataAccess.add(dobj);
        // The row is read back from the object the add returns, and its CALLHISTORYID is copied
        // into ID and saved with a second write. This lets updateCall match a call reference that
        // is this number.
        Row added = dobj.getFirstRow("Call_History");
        added.set("ID", added.get("CALLHISTORYID"));
        dobj.updateRow(added);
        return DataAccess.update(dobj);
    }

    /**
     * Changes the status of the matching, not yet ended call log rows and, when end is set, stamps
     * ENDTIME; with no match it logs and writes nothing.
     */
    private void updateCall(String callerNumber, String receiverNumber, String callType, String callRefId, String status, boolean end) throws Exception {
        // Caller, receiver and call type must all match; a call reference, when given, narrows the
        // match further.
        Criteria criteria = new Criteria(Column.getColumn("Call_History", "CALLERNUMBER"), callerNumber, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Call_History", "RECEIVERNUMBER"), receiverNumber, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Call_History", "CALLTYPE"), callType, QueryConstants.EQUAL));
        if (callRefId != null) {
            // A reference matches either the CALLREFID text or, when it parses as a number, the
            // row's ID, so the id from addCallHistory also works. The OR is grouped inside the
            // AND.
            criteria = criteria.and(new Criteria(Column.getColumn("Call_History", "CALLREFID"), callRefId, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("Call_History", "ID"), parseLong(callRefId), QueryConstants.EQUAL)));
        }
        DataObject dobj = DataAccess.get("Call_History", criteria);
        if (dobj.isEmpty()) {
            logger.log(Level.INFO, "No call log for {0} to {1}", new Object[]{callerNumber, receiverNumber});
            return;
        }
        Iterator it = dobj.getRows("Call_History");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Rows already ended are left alone, so a repeated hang-up keeps the first status and
            // end time.
            if ("ended".equals(row.get("CALLSTATUS"))) {
                continue;
            }
            row.set("CALLSTATUS", status);
            if (end) {
                row.set("ENDTIME", System.currentTimeMillis());
            }
            dobj.updateRow(row);
        }
        // All changed rows are written in one update.
        DataAccess.update(dobj);
    }

    /**
     * Gives null for text that is not a whole number, such as "abc" or "12.5".
     */
    private Long parseLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Pick-up changes the status only, with no end time.
     */
    public void addPickUpCallHistory(String callerNumber, String receiverNumber, String callType, String status, String callId) throws Exception {
        updateCall(callerNumber, receiverNumber, callType, callId, status, false);
    }

    public void addHangUpCallHistory(String callerNumber, String receiverNumber, String callType, String callId) throws Exception {
        // Hang-up sets the status "ended" and stamps ENDTIME.
        updateCall(callerNumber, receiverNumber, callType, callId, "ended", true);
    }
}
