package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * A charge type (table contract_charge_types); payback marks a charge that returns money.
 */
public class ChargeType extends PaymentType {
    /**
     * True only when the payback column was read as 1.
     */
    private boolean payback;

    public void setPayback(boolean payback) {
        this.payback = payback;
    }
}
