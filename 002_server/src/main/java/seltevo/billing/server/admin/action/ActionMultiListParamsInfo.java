/*
 * Returns one list item per id and title under multiParams, taken from
 * ContractParameterPrefManager.getParamList called with 11.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

public class ActionMultiListParamsInfo extends ActionBase
{
    public void doAction() throws BGException
    {
        Element multiParams = createElement( rootNode, "multiParams" );
        // Items keep the order in which the manager returns them.
        for( IdTitle idTitle : new ContractParameterPrefManager( con ).getParamList( 11 ) )
        {
            addListItem( multiParams, idTitle.getId(), idTitle.getTitle() );
        }
    }
}
