package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

/**
 * Billing contracts, an MSP feature: without its licence a contract id reads as itself.
 */
public class MSPBillingUtilStub {

    private static Logger logger = Logger.getLogger(MSPBillingUtilStub.class.getName());

    public String getContractNameFromContractId(Long contractId) {
        return contractId == null ? null : contractId.toString();
    }
}
