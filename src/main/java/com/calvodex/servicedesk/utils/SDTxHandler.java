package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Runs a unit of work in one transaction: it commits when the work returns and rolls back when it
 * throws. Inside a transaction already open, the work joins it and the outer owner commits.
 */
public class SDTxHandler {

    private static Logger logger = Logger.getLogger(SDTxHandler.class.getName());

    public interface Transaction {
        public void execute() throws Exception;
    }

    public static void runInTransaction(Transaction transaction) throws Exception {
        UserTransaction tx = DataAccess.getUserTransaction();
        boolean own = tx.getStatus() != Status.STATUS_ACTIVE;
        if (own) {
            tx.begin();
        }
        try {
            transaction.execute();
            if (own) {
                tx.commit();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Transaction rolled back", e);
            if (own) {
                tx.rollback();
            } else {
                tx.setRollbackOnly();
            }
            throw e;
        }
    }
}
