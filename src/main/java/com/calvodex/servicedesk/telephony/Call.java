/*
 * Holds the caller and receiver numbers of one call, plus an optional JTAPI TerminalConnection
 * that is later used to answer or disconnect it. Instances are stored in
 * TelephonyListener.callerMap, keyed by call-history id.
 */
package com.calvodex.servicedesk.telephony;

import java.util.Objects;

import javax.telephony.TerminalConnection;

public class Call {
	private String callerNumber;
	private String receiverNumber;
	/**
	 * Never assigned after its initializer, so hashCode() returns 0 for every Call. Equal calls
	 * therefore always share a hash.
	 */
	private long hashCode = 0;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private TerminalConnection terminalConn = null;

    /**
     * 
     * @param callerNumber - callerNumber for the call
     * @param receiverNumber - number receiving the call
     */
    public Call(String callerNumber, String receiverNumber) {
        this.callerNumber = callerNumber;
		this.receiverNumber = receiverNumber;
    }

	public Call(String callerNumber, String receiverNumber, TerminalConnection terminalConn) {
        this.callerNumber = callerNumber;
		this.receiverNumber = receiverNumber;
		this.terminalConn = terminalConn;	
    }

	public String getCallerNumber() {
        return callerNumber;
    }
    
    public String getReceiverNumber() {
        return receiverNumber;
    }

    @Override
    public String toString() {
		return "From call :" + callerNumber + ": to call :" + receiverNumber;
	}

    @Override
    public boolean equals(Object obj) {
        
        // Two calls are equal when both numbers match, with null matching null through
        // Objects.equals. The terminal connection is not compared.
        Call c = (Call) obj;
		
        if(Objects.equals(c.getCallerNumber(), callerNumber) && Objects.equals(c.getReceiverNumber(), receiverNumber) ) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
		return Long.valueOf(hashCode).intValue();
    }
	public TerminalConnection getTerminalConnection(){
		return terminalConn;
	}
}
