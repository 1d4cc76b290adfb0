package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

/**
 * Gives the account, desk and billing utilities. Without an MSP licence these are the single
 * account's stand-ins: every site and technician belongs to the one account.
 */
public class MSPFactory {

    private static Logger logger = Logger.getLogger(MSPFactory.class.getName());

    private static AccountUtilStub accountUtil = new AccountUtilStub();
    private static MSPDeskUtilStub mspDeskUtil = new MSPDeskUtilStub();
    private static MSPBillingUtilStub mspBillingUtil = new MSPBillingUtilStub();

    public static AccountUtilStub getAccountUtil() {
        return accountUtil;
    }

    public static MSPDeskUtilStub getMSPDeskUtil() {
        return mspDeskUtil;
    }

    public static MSPBillingUtilStub getMSPBillingUtil() {
        return mspBillingUtil;
    }
}
