/*
 * Deletes a user group by the "id" request parameter: first its user_group row, then every
 * user_group_entry row where it is the group or the parent group. A ModulesChangedEvent for the
 * current user is published after commit even when an id of zero or less skipped both deletes.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

public class ActionDeleteGroup extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter( "id", -1 );
        if( id > 0 ) {
            PreparedStatement ps = con.prepareStatement( "DELETE FROM user_group WHERE gr_code=?" );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();

            String query = "DELETE FROM user_group_entry WHERE gr_code=? OR parent_gr_code=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.setInt( 2, id );
            ps.executeUpdate();
            ps.close();
        }

        context.publishAfterCommit( new ModulesChangedEvent( context.getUserId()) );
    }
}
