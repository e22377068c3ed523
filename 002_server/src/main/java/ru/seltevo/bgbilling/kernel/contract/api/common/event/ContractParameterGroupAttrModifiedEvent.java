package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;

/**
 * The settings of contract parameters (title, flags, script) were changed by the user.
 * The groups before and after are null when the change concerns more than one.
 */
public class ContractParameterGroupAttrModifiedEvent {
    /**
     * All fields are set once in the constructor and never change.
     */
    private final int userId;
    private final ContractParameterGroup oldGroup;
    private final ContractParameterGroup newGroup;

    /**
     * Either group may be null when several groups changed at once, so readers check both before
     * use.
     */
    public ContractParameterGroupAttrModifiedEvent(int userId, ContractParameterGroup oldGroup, ContractParameterGroup newGroup) {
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
