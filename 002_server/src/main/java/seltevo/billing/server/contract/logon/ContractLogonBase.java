/*
 * Holds the fields shared by successful and failed logon records. LogonManager fills them from the
 * first four columns of its query, and subclasses add the columns of their own table.
 */
package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * A logon to the contract's web cabinet: when, from where, which contract.
 */
public class ContractLogonBase {
    private Date dateTime;
    private int contractId;
    /**
     * Filled from a left join on contract, so it is null when no contract row has the id.
     */
    private String contractTitle;
    private String remoteIP;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }
}
