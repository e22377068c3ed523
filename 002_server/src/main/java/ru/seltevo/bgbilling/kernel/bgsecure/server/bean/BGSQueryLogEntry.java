/*
 * Holds one row of the request log as getLogTable builds it. Every field is set from a result
 * column, with names already resolved from ids. A user or contract with no match in its joined
 * table leaves that name null.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.util.Date;

/**
 * A request in the query log: when, who, from where, on which contract, module and action, and its
 * parameters.
 */
public class BGSQueryLogEntry {
    private Date date;
    private String userName;
    private String remoteAddr;
    private String contractTitle;
    private String moduleName;
    /**
     * Holds the action's description from user_module_action, or the raw action value when no
     * description exists.
     */
    private String actionTitle;
    /**
     * The text of the logged query, the same text the parameter filter searched.
     */
    private String queryString;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
