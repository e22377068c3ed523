/*
 * Handles a request to move the resources listed in the ids parameter into the category given by
 * category_id. The actual change is delegated to whatever ResourceManager the subclass returns
 * from getResourceManager.
 */
package seltevo.billing.server.admin.resource.action.base;

import seltevo.billing.server.admin.resource.bean.ResourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public abstract class ActionResourceCategoryChange
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String ids = getParameter( "ids" );
		int categoryId = getIntParameter( "category_id", 0 );
		
		// A missing category_id defaults to 0 and passes this check. Only a negative category, a
		// blank ids string or a non-positive mid is rejected.
		if( mid <= 0 || categoryId < 0 || Utils.isBlankString( ids ) )
			throw new BGIllegalArgumentException();
			
		ResourceManager<?> resourceManager = getResourceManager();
		resourceManager.changeResourceCategory( ids, categoryId );
	}

	protected abstract ResourceManager<?> getResourceManager();
}
