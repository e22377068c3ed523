package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;

/**
 * A group of contract parameters, or the parameters it holds, was changed by the user.
 * The groups before and after are null when the change concerns more than one.
 */
public class ContractParameterGroupModifiedEvent {
    /**
     * Set once in the constructor; the event never changes afterwards.
     */
    private final int userId;
    private final ContractParameterGroup oldGroup;
    private final ContractParameterGroup newGroup;

    /**
     * Either group may be null when several groups changed at once, so handlers check both before
     * reading them.
     */
    public ContractParameterGroupModifiedEvent(int userId, ContractParameterGroup oldGroup, ContractParameterGroup newGroup) {
        this.userId = userId;
        this.oldGroup = oldGroup;
        this.newGroup = newGroup;
    }

    public int getUserId() {
        return userId;
    }

    public ContractParameterGroup getOldGroup() {
        return oldGroup;
    }

    public ContractParameterGroup getNewGroup() {
        return newGroup;
    }
}
