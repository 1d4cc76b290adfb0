package com.calvodex.servicedesk.utils;

/**
 * The account the current thread works for. Callers save the value they find, set their own and put
 * the saved one back when done.
 */
public class AccountThreadLocal {

    private static final ThreadLocal<Long> ACCOUNT_ID = new ThreadLocal<Long>();

    public static Long getAccountId() {
        return ACCOUNT_ID.get();
    }

    public static void setAccountId(Long accountId) {
        if (accountId == null) {
            ACCOUNT_ID.remove();
        } else {
            ACCOUNT_ID.set(accountId);
        }
    }
}
