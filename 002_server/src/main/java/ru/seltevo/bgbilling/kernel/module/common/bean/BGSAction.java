package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * A permitted action: the module id (as text) and the action id of its catalogue.
 */
public class BGSAction {
    /**
     * Public and unchecked: an unset mid stays null and actionID 0.
     */
    public String mid;
    public int actionID;
}
