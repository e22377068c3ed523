/*
 * Pairs the id of the user who deleted a payment with that payment; both are fixed at construction
 * and read back through getters.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;

/**
 * A payment was deleted.
 */
public class PaymentDeletedEvent {
    private final int userId;
    private final Payment payment;

    public PaymentDeletedEvent(int userId, Payment payment) {
        this.userId = userId;
        this.payment = payment;
    }

    public int getUserId() {
        return userId;
    }

    public Payment getPayment() {
        return payment;
    }
}
