/*
 * Deprecated holder of one action: a string mid and an integer actionID.
 */
package seltevo.billing.server.admin.bgsecure.bean;

@Deprecated
public class BGSAction {
    public String mid;
    public int actionID;
}
