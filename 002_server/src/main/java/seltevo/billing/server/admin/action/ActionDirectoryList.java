/*
 * Builds an id/title list of payment or charge types for the directory named by the "dir"
 * parameter. Two names list all types through PaymentTypeDao or ChargeTypeDao. The two "unedit_"
 * names pass PaymentAndChargeTypeManager's not-editable flag and leaf type to narrow the list. Any
 * other name, including the empty default, leaves the list element empty.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

@Deprecated
public class ActionDirectoryList
    extends ActionBase
{

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String dir = getParameter( "dir", "" );

        Element list = createElement( rootNode, "list" );

        // Both DAOs return IdTitle items, so one list collects whichever was chosen and one loop
        // writes it.
        List<IdTitle> selectList = new ArrayList<IdTitle>();
        
        // A switch on a String compares with equals, so the name must match exactly, case
        // included.
        switch( dir )
        {
            case "contract_payment_types": 
            {
                selectList.addAll( new PaymentTypeDao( con ).list() );
                break;
            }
            case "contract_charge_types": 
            {
                selectList.addAll( new ChargeTypeDao( con ).list() );
                break;
            }
            case "unedit_contract_payment_types": 
            {
                selectList.addAll( new PaymentTypeDao( con ).list( PaymentAndChargeTypeManager.FLAG_NOTEDITABLE, PaymentAndChargeTypeManager.TYPE_LEAF ) );
                break;
            }
            case "unedit_contract_charge_types": 
            {
                selectList.addAll( new ChargeTypeDao( con ).list( PaymentAndChargeTypeManager.FLAG_NOTEDITABLE, PaymentAndChargeTypeManager.TYPE_LEAF, false ) );
                break;
            }
        }

        for( IdTitle entry : selectList)
        {
            addListItem( list, entry.getId(), entry.getTitle() );
        }
    }
}
