// Stand-in for the outside authentication framework's credential: the signed-in user's id, login and roles.
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

public class Credential {

    private Long userId;
    private String loginName;
    private List roles;

    public Credential(Long userId, String loginName, List roles) {
        this.userId = userId;
        this.loginName = loginName;
        this.roles = roles != null ? new ArrayList(roles) : new ArrayList();
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public List getRoles() {
        return roles;
    }

    public String toString() {
        return "Credential[" + userId + ", " + loginName + ", " + roles + "]";
    }
}
