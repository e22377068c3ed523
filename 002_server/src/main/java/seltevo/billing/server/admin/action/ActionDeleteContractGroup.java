/*
 * Clears one bit in the gr bitmask of every contract that has it set, once for each group number
 * in the "groups" parameter. An empty parameter raises an illegal-argument exception.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

@Deprecated
public class ActionDeleteContractGroup extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        String groups = getParameter( "groups" );

        if( Utils.isEmptyString( groups ) )
            throw new BGIllegalArgumentException();

        // XOR with 1<<gr flips the bit, and the WHERE limits it to rows where the bit is set, so
        // it can only clear it; e.g. gr=5 with group 2 gives 5^4=1.
        PreparedStatement ps = con
                .prepareStatement( "UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0" );

        for( Integer gr : Utils.toIntegerList( groups ) ) {
            ps.setInt( 1, gr );
            ps.setInt( 2, gr );

            ps.executeUpdate();
        }
        ps.close();
    }

}
