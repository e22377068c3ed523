/*
 * Deletes one directory entry chosen by the "mode" and "id" request parameters. Modes 3 and 4 are
 * contract parameter groups: the group name is deleted only if neither contracts nor contract
 * patterns use it, and mode 4 also removes the group's contract_parameter_group rows. Any other
 * mode is mapped to a table by the inherited getTable, and the row with that id is deleted there.
 * A mode that getTable does not know deletes nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;

@SuppressWarnings("deprecation")
public class ActionDeleteDirectoryItem extends ActionDirectoryBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter( "id", -1 );
        if( id < 0 ) {
            throw new BGIllegalArgumentException();
        }

        // Mode is not checked, so the default -1 falls through to getTable, gets null and deletes
        // nothing.
        int mode = getIntParameter( "mode", -1 );

        String table;
        // modes 3 and 4 are contract parameter groups
        if( mode == 3 || mode == 4 ) {
            ContractManager contractManager = new ContractManager( con );
            Map<Integer, Integer> contractMap = contractManager.getContractParameterGroupCountMap();
            ContractPatternManager contractPatternManager = new ContractPatternManager( con );
            Map<Integer, Integer> patternMap = contractPatternManager.getPatternParameterGroupCountMap();
            // Both maps are keyed by group id, and containsKey is checked first, so a group
            // missing from a map never unboxes a null count.
            if( contractMap.containsKey( id ) && contractMap.get( id ) > 0 ) {
                throw new BGMessageException( "Удаление не возможно, группа используется в договорах ("
                        + contractMap.get( id ) + ")" );
            }
            if( patternMap.containsKey( id ) && patternMap.get( id ) > 0 ) {
                throw new BGMessageException( "Удаление не возможно, группа используется в шаблонах ("
                        + patternMap.get( id ) + ")" );
            }

            final ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con );
            contractParameterGroupNameDao.delete( id );
            contractParameterGroupNameDao.recycle();
            // Only mode 4 also deletes the contract_parameter_group rows whose gid is this group;
            // mode 3 removes the name alone.
            if( mode == 4 ) {
                PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_parameter_group WHERE gid=?" );
                ps.setInt( 1, id );
                ps.executeUpdate();
                ps.close();
            }
        } else if( ( table = getTable( mode ) ) != null ) {
            // The table name is concatenated into the SQL and comes only from getTable's fixed
            // list of names.
            PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE id=?" );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();
        }
    }
}
