/*
 * Pairs the id of the user who saved a charge with that charge; of the two, only the user id has a
 * getter here.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;

/**
 * A charge was saved.
 */
public class ChargeEvent {
    private final int userId;
    private final Charge charge;

    public ChargeEvent(int userId, Charge charge) {
        this.userId = userId;
        this.charge = charge;
    }

    public int getUserId() {
        return userId;
    }
}
