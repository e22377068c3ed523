/*
 * Writes one extra key/value pair onto an address record, then calls getTableValueI to add that
 * record's data under rootNode. For addressType "house" the table is fixed to address_house and
 * mode is not needed. For every other addressType, mode picks the table through getTable. The key,
 * target table and recordId are all resolved before AddressManager.updateAddressParams runs.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionUpdateAddressExtraParams extends ActionDirectoryBase
{
	public void doAction() throws SQLException, BGException
	{
		String key = getParameter( "key", null );
		int mode = getIntParameter( "mode", -1 );
		int recordId = getIntParameter( "recordId", -1 );
		String flag = getParameter("flag", null);
		String addressType = getParameter("addressType", null);
		
		AddressManager addressManager = new AddressManager(con, setup);
		
		String tableId;
		
		// This branch also catches a missing addressType, so all three of key, mode and recordId
		// must then be given.
		if(!"house".equals(addressType))
		{
			if( key == null || mode == -1 || recordId == -1)
			{
				throw new BGIllegalArgumentException();
			}
			
			tableId = getTable( mode );				
			if( tableId == null )
			{				
				throw new BGMessageException( "Table not found, mode="+mode );
			}		
		}
		else
		{
			if(key == null || recordId == -1)
			{
				throw new BGIllegalArgumentException();
			}
			
			tableId = "address_house";
		}
		
		// With flag "new" the key is written with an empty string and the "value" parameter is
		// never read.
		if("new".equals(flag))
		{			
			addressManager.updateAddressParams(tableId, recordId, key, "");
		}
		else
		{
			// value keeps its null default when the request has no "value" parameter.
			String value = getParameter("value", null);
			addressManager.updateAddressParams(tableId, recordId, key, value);
		}
		
		getTableValueI( addressType, tableId, recordId, rootNode ); 		
	}
}
