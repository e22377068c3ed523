package seltevo.billing.server.contract.action.base;

/**
 * Base of the contract actions.
 */
public abstract class ActionBase extends seltevo.billing.server.ActionBase {
}
