/*
 * Base for directory actions. It maps numeric directory modes to table names and writes
 * setup-defined address parameters into the response XML. Subclasses call getTable to pick the
 * table to act on. getComboBoxValue lists every parameter key configured for an address type,
 * while getTableValueI lists only those keys that have a stored value for one record.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public abstract class ActionDirectoryBase extends ActionBase
{
    /**
     * Returns null for any mode not listed, such as 2, 3, 4 or -1, and ActionDeleteDirectoryItem
     * then deletes nothing. Modes 1 and 9 share contract_payment_types.
     */
    protected String getTable( int mode )
    {
        String table = null;

        switch( mode )
        {
            case 0:
                table = "contract_charge_types";
                break;
            case 1:
            case 9:
                table = "contract_payment_types";
                break;
            case 5:
                table = "address_city";
                break;
            case 6:
                table = "address_area";
                break;
            case 7:
                table = "address_street";
                break;
            case 8:
                table = "address_quarter";
                break;
            case 11:
                table = "contract_parameter_type_4_directory";
                break;
            case 15:
                table = "script";
                break;
            case 17:
                table = "contract_comment_patterns";
                break;
            case 20:
                table = "address_country";
                break;
            default:
                table = null;
        }
        return table;
    }

    /**
     * Emits one item per key listed in setup "address.<addressType>", with its title. tableId and
     * recordId are not used here.
     */
    protected void getComboBoxValue( String addressType, String tableId, int recordId, Element data )
    {

        String setupKey = "address." + addressType;

        // The key list comes from setup; e.g. for addressType "house" the keys are read from
        // "address.house" and each title from "address.house.<key>.title".
        List<String> paramList = Utils.toList( setup.get( setupKey, null ) );
        Element params = createElement( data, "params" );

        for( String name : paramList )
        {
            Element item = createElement( params, "item" );
            String titleParam = setup.get( setupKey + "." + name + ".title", null );
            item.setAttribute( "id", name );
            item.setAttribute( "title", titleParam );
        }
    }

    /**
     * Writes a table/data element with one row per configured key that has a non-null value in
     * AddressManager.getAddressParams for tableId and recordId. Rows keep the key order from
     * setup, and each row also carries the key's title and type from setup.
     */
    protected void getTableValueI( String addressType, String tableId, int recordId, Element rootNode )
    {

        String setupKey = "address." + addressType;

        List<String> paramList = Utils.toList( setup.get( setupKey, null ) );
        AddressManager addressManager = new AddressManager( con, setup );
        Map<String, String> paramMap = addressManager.getAddressParams( tableId, recordId );
        Element tableEl = createElement( rootNode, "table" );
        Element dataEl = createElement( tableEl, "data" );
        for( String name : paramList )
        {
            // Stored parameters whose keys are not configured in setup are never written, because
            // the loop runs over setup keys only.
            if( paramMap.get( name ) != null )
            {
                Element row = createElement( dataEl, "row" );
                row.setAttribute( "id", name );
                row.setAttribute( "param_title", setup.get( setupKey + "." + name + ".title", null ) );
                row.setAttribute( "param_value", paramMap.get( name ) );
                row.setAttribute( "type", setup.get( setupKey + "." + name + ".type", null ) );
            }

        }

    }

}
