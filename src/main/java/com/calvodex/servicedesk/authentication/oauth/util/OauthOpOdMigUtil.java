package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.logging.Logger;

/**
 * OAuth credentials kept for the migration to the cloud edition (OAuthCredentials rows).
 */
public class OauthOpOdMigUtil
{
    private static Logger logger = Logger.getLogger(OauthOpOdMigUtil.class.getName());
    private static OauthOpOdMigUtil instance = null;

    private OauthOpOdMigUtil()
    {
    }

    public static synchronized OauthOpOdMigUtil getInstance()
    {
        if (instance == null) {
            instance = new OauthOpOdMigUtil();
        }
        return instance;
    }

    // The access token kept for the credential, or null.
    public String getAccessTokenValue(String credentialId) throws Exception
    {
        return (String) DBUtilities.getInstance().getResultObject("OAuthCredentials", new Criteria(Column.getColumn("OAuthCredentials", "CREDENTIALID"), Long.valueOf(credentialId), QueryConstants.EQUAL), "ACCESSTOKEN");
    }
}
