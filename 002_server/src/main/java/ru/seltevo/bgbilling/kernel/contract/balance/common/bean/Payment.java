/*
 * Holds one payment of a contract as plain fields that PaymentDao writes to contract_payment; an
 * id of 0 or less marks a payment that is not yet stored.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A payment of a contract (table contract_payment).
 */
public class Payment {
    private int id;
    private int contractId;
    /**
     * Has no default and stays null until set.
     */
    private Date date;
    /**
     * Starts at zero rather than null, so a payment saved without a sum binds 0 as summa.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private int typeId;
    private int userId;
    /**
     * Starts empty, so the comment column gets an empty string unless something else is set.
     */
    private String comment = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
