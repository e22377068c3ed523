package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;

/**
 * The balance of a contract changed by delta; kind 3 is a payment, 4 a charge.
 */
public class ContractBalanceChangedEvent {
    private final int contractId;
    private final int kind;
    private final BigDecimal delta;

    /**
     * The kind is kept as passed, not checked against 3 and 4. Delta is the change, not the
     * resulting balance.
     */
    public ContractBalanceChangedEvent(int contractId, int kind, BigDecimal delta) {
        this.contractId = contractId;
        this.kind = kind;
        this.delta = delta;
    }

    public int getContractId() {
        return contractId;
    }

    public int getKind() {
        return kind;
    }

    public BigDecimal getDelta() {
        return delta;
    }
}
