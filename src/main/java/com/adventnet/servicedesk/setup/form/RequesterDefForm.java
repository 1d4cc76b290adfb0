/*
 * Holds one person's account fields between a Struts request and the code that reads them. Each
 * value sits in a private field behind a plain getter and setter, with no checks, defaults or
 * conversion. Every field starts null, so a property whose request parameter was absent reads back
 * as null rather than an empty string.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.UDFForm;
import java.util.logging.Logger;

/**
 * The form of a requester or technician: name, e-mail, login, site and where it was filled in.
 */
public class RequesterDefForm extends UDFForm {

    /**
     * Static, so one logger is shared by every instance; its name is the fully qualified class
     * name.
     */
    private static Logger logger = Logger.getLogger(RequesterDefForm.class.getName());

    /**
     * userId and projectRoleId are Long, so a value never supplied stays null rather than 0.
     */
    private Long userId = null;
    private String fullName = null;
    private String email = null;
    private String loginName = null;
    private String password = null;
    private String domainName = null;
    private String fromModule = null;
    private String site = null;
    private Long projectRoleId = null;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stores the given string unchanged; nothing here trims or validates it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getFromModule() {
        return fromModule;
    }

    public void setFromModule(String fromModule) {
        this.fromModule = fromModule;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Long getProjectRoleId() {
        return projectRoleId;
    }

    public void setProjectRoleId(Long projectRoleId) {
        this.projectRoleId = projectRoleId;
    }
}
