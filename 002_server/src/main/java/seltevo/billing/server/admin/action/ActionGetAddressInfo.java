/*
 * Fills the response with the address lists built by the inherited buildAddressesLists, using no
 * parameters of its own.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetAddressInfo extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

	buildAddressesLists();
    }
}
