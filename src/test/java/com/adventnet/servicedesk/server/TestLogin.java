package com.adventnet.servicedesk.server;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * For tests that call server code directly: signs the test's thread in as a seeded login, as the
 * sign-in filter does for an HTTP request (credential, user, account, portal, locale).
 */
public final class TestLogin {

    private TestLogin() {
    }

    /** Starts the server if needed and signs the current thread in; returns the user id. */
    public static Long signIn(String login) throws Exception {
        TestServer.port();
        Long userId = null;
        Long accountId = null;
        List roles = new ArrayList();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT AaaLogin.USER_ID, AaaAccount.ACCOUNT_ID FROM AaaLogin INNER JOIN AaaAccount ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID WHERE AaaLogin.NAME = ?")) {
                ps.setString(1, login);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    userId = rs.getLong(1);
                    accountId = rs.getLong(2);
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT AaaRole.NAME FROM AaaAuthorizedRole INNER JOIN AaaRole ON AaaRole.ROLE_ID = AaaAuthorizedRole.ROLE_ID WHERE AaaAuthorizedRole.ACCOUNT_ID = ?")) {
                ps.setLong(1, accountId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        roles.add(rs.getString(1));
                    }
                }
            }
        }
        AuthUtil.setUserCredential(new Credential(userId, login, roles));
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setAccountId(accountId);
        MDHThreadLocal.setLocale(Locale.ENGLISH);
        return userId;
    }
}
