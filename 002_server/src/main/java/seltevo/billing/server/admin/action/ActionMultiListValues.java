/*
 * Returns the values of one list parameter, chosen by pid, as list items under values, with each
 * id converted to text.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.model.IdTitle;

public class ActionMultiListValues extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        Element values = createElement( rootNode, "values" );
        int pid = getIntParameter ("pid", -1);

        // A pid that is missing (-1), zero or negative is rejected before any query runs. The
        // values element has already been created by then.
        if(pid <= 0) {
            throw new BGIllegalArgumentException();
        }

        ContractParameterManager manager = new ContractParameterManager(con);
        List<IdTitle> list = manager.getMultiListValues(pid);

        for( IdTitle elem : list )
            addListItem( values, String.valueOf( elem.getId() ), elem.getTitle() );
    }
}
