package seltevo.billing.server.admin.action.base;

/**
 * Base of the administration actions.
 */
public abstract class ActionBase extends seltevo.billing.server.ActionBase {
    /** the text of the reply's {@code msg} attribute */
    protected void setMsg(String msg) {
        rootNode.setAttribute("msg", msg);
    }
}
