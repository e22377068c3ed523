package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Получение квартала по id
 */

public class ActionQuarterEditor extends ActionDirectoryBase
{
    /**
     * Returns one address item, a quarter, by id from the table chosen by mode. Its id and title
     * go into data/param, and further values are added by the inherited getComboBoxValue and
     * getTableValueI.
     */
    public void doAction() throws SQLException, BGException
    {
        int quarterId = getIntParameter("id", -1);
        int mode = getIntParameter( "mode", -1 );
        String addressType = getParameter("addressType", null);

        // mode selects the table through getTable. An unmapped mode fails with a message that
        // names it.
        String tableId = getTable(mode);
        if( tableId == null ) {
            throw new BGMessageException( "Not found table, mode=" + mode );
        }


        Element data = createElement( rootNode, "data" );

        Element param = createElement( data, "param" );

        AddressManager addressManager = new AddressManager( con, setup );
        // When the id is not positive, the response still carries the empty data and param
        // elements.
        if (quarterId > 0)
        {

            // квартал
            AddressItem addressQuarter = addressManager.getAddressItem( quarterId, tableId );

            param.setAttribute( "id",  String.valueOf( addressQuarter.getId() ) );
            param.setAttribute( "title", addressQuarter.getTitle() );

            // Combo values go under data, while table values go directly under the root node.
            getComboBoxValue(addressType, tableId, quarterId, data);
            getTableValueI(addressType, tableId, quarterId, rootNode);
        }


    }

}
