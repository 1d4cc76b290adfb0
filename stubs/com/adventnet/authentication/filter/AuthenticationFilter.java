// Stand-in for the outside sign-in service: signs the request's user in from HTTP Basic authentication against the seeded users.
package com.adventnet.authentication.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Takes the login name from the Authorization header (the password is not checked: the seed has
 * none), reads the user and roles of that login, and holds them on the request and the thread
 * while the request runs. No known user: 401.
 */
public class AuthenticationFilter implements Filter {

    private static Logger logger = Logger.getLogger(AuthenticationFilter.class.getName());

    private static final String REALM = "ServiceDesk";

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String loginName = getLoginName(request);
        Credential credential = null;
        Long accountId = null;
        if (loginName != null) {
            try {
                Long[] ids = getUserAndAccount(loginName);
                if (ids != null) {
                    accountId = ids[1];
                    credential = new Credential(ids[0], loginName, getRoles(accountId));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Cannot read the user of login " + loginName, e);
            }
        }
        if (credential == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\", charset=\"UTF-8\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            AuthUtil.setUserCredential(credential);
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(credential.getUserId());
            MDHThreadLocal.setAccountId(accountId);
            MDHThreadLocal.setLocale(request.getLocale());
            // Resource bundles read the request's locale from here.
            HashMap locals = new HashMap();
            locals.put("locale", request);
            SDPThreadLocal.set(locals);
            request.getSession().setAttribute("userID", credential.getUserId());
            chain.doFilter(new SignedInRequest(request, credential), response);
        } finally {
            SDPThreadLocal.remove();
            MDHThreadLocal.remove();
            AuthUtil.flushCredentials();
        }
    }

    // The login name of "Authorization: Basic base64(login:password)", else null.
    private String getLoginName(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            String loginName = colon >= 0 ? decoded.substring(0, colon) : decoded;
            return loginName.isEmpty() ? null : loginName;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // {USER_ID, ACCOUNT_ID} of the login, else null.
    private Long[] getUserAndAccount(String loginName) throws Exception {
        String sql = "SELECT AaaLogin.USER_ID, AaaAccount.ACCOUNT_ID FROM AaaLogin INNER JOIN AaaAccount ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID WHERE AaaLogin.NAME = ?";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Long[]{rs.getLong(1), rs.getLong(2)} : null;
            }
        }
    }

    private List getRoles(Long accountId) throws Exception {
        String sql = "SELECT AaaRole.NAME FROM AaaAuthorizedRole INNER JOIN AaaRole ON AaaRole.ROLE_ID = AaaAuthorizedRole.ROLE_ID WHERE AaaAuthorizedRole.ACCOUNT_ID = ?";
        List roles = new ArrayList();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        }
        return roles;
    }

    // The request as the signed-in user sees it: remote user, principal and roles.
    private static class SignedInRequest extends HttpServletRequestWrapper {

        private Credential credential;

        SignedInRequest(HttpServletRequest request, Credential credential) {
            super(request);
            this.credential = credential;
        }

        public String getRemoteUser() {
            return credential.getLoginName();
        }

        public Principal getUserPrincipal() {
            return credential::getLoginName;
        }

        public boolean isUserInRole(String role) {
            return credential.getRoles().contains(role);
        }

        public String getAuthType() {
            return HttpServletRequest.BASIC_AUTH;
        }
    }
}
