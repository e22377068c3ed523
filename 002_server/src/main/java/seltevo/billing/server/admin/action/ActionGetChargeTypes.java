/*
 * Lists charge types from ChargeTypeDao as el items with id and title under a chargeTypes element.
 * The flag parameter and the TYPE_LEAF constant are passed to the list call.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.admin.bean.PaymentAndChargeTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;

@Deprecated
public class ActionGetChargeTypes extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        ChargeTypeDao chargeTypeDao = new ChargeTypeDao(con);

        int flag = getIntParameter("flag", -1);

        Element ctNode = createElement(rootNode, "chargeTypes");

        // A flag of -1, the default, is passed as null.
        for (ChargeType type : chargeTypeDao.list(flag != -1 ? flag : null, PaymentAndChargeTypeManager.TYPE_LEAF, false)) {
            Element el = createElement(ctNode, "el");
            el.setAttribute("id", String.valueOf(type.getId()));
            el.setAttribute("title", type.getTitle());
        }
    }
}
