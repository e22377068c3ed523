/*
 * Deletes one address_house row chosen by the "id" request parameter, after counting the
 * contract_parameter_type_2 rows whose hid equals that id. If any such row exists, a message
 * exception stops the method and the house is kept. A missing or negative id (the default is -1)
 * does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter( "id", -1 );
        if( id >= 0 ){
            String query = "SELECT count(*) FROM contract_parameter_type_2 WHERE hid=?";
            java.sql.PreparedStatement ps = con.prepareStatement( query );
            try {
                ps.setInt( 1, id );
                java.sql.ResultSet rs = ps.executeQuery();
                if( rs.next() ){
                    if( rs.getInt( 1 ) > 0 ){
                        // The throw leaves the method before the DELETE below runs, and the
                        // finally block still closes the count statement.
                        throw new BGMessageException( "Удаление невозможно, такой адрес используется" );
                    }
                }
                rs.close();
            } finally {
                ps.close();
            }

            ps = con.prepareStatement( "DELETE FROM address_house WHERE id=?" );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();
        }
    }

}
