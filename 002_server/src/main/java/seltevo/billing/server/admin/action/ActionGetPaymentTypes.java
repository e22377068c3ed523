/*
 * Lists payment types as "el" elements with id and title under a "paymentTypes" element.
 * PaymentTypeDao.list receives the request's flag (default 0) and
 * PaymentAndChargeTypeManager.TYPE_LEAF.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;

@Deprecated
public class ActionGetPaymentTypes
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int flag = getIntParameter( "flag", 0 );
        PaymentTypeDao typeDao = new PaymentTypeDao( con );
        Element ptNode = createElement( rootNode, "paymentTypes" );
        // Each type returned by the DAO produces one element, in the order the list gives; an
        // empty list leaves paymentTypes with no children.
        for (PaymentType type : typeDao.list( flag, PaymentAndChargeTypeManager.TYPE_LEAF))
        {
            Element el = createElement( ptNode, "el" );
            el.setAttribute( "id", String.valueOf( type.getId() ) );
            el.setAttribute( "title", type.getTitle() );
        }
    }
}
