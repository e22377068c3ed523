/*
 * Builds a table of one register's items for the client. Each row carries the item's contract,
 * unique id, operation type, amount, comment and date. A load_log element holds the register's
 * load log as CDATA. The register type decides how the operation is named: charge registers fill
 * charge_id from the charge type directory, and all other registers fill payment_id with the
 * payment type title.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItem;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;

public class ActionRegisterItemTable
    extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int registerId = getIntParameter("register_id", -1);
        if (registerId < 0)
            throw new BGIllegalArgumentException();

        ContractManager cm = new ContractManager(con);
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        RegisterManager rm = new RegisterManager(con);
        RegisterItemManager prim = new RegisterItemManager(con);
        // Both directories are fetched before the loop, although each register uses only one of
        // them.
        Directory<PaymentType> paymentTDirectory = context.getDirectory(PaymentType.class, 0);
        Directory<ChargeType> chargeTDirectory = context.getDirectory(ChargeType.class, 0);

        // An unknown register id ends in a message error, unlike the delete and process actions,
        // which ignore it.
        Register register = rm.getRegisterById(registerId);
        if (register == null)
            throw new BGMessageException("Реестр с данным кодом не найден");

        Element row = null;
        Contract contract = null;
        for (RegisterItem item : prim.getRegisterItems(register)) {
            row = createElement(data, "row");
            
            // The contract attribute is written only when the contract is found, in the form
            // "title (comment)". Otherwise the row has no contract attribute.
            contract = cm.getContractById(item.getContractId());
            if (contract != null)
                row.setAttribute("contract", contract.getTitle() + " (" + contract.getComment() + ")");
            
            row.setAttribute("id", item.getUniqueId());
            // в зависимости от типа регистра для него находим
            // соответствующий тип операции:
            // для начислений - тип начисления, для платежей - название типа платежа
            
            if (register.getRegisterType() == Register.CHARGE_REGISTER)
                row.setAttribute("charge_id", String.valueOf(chargeTDirectory.get(item.getBalanceItemTypeId())));
            else
                row.setAttribute("payment_id", String.valueOf(paymentTDirectory.get(item.getBalanceItemTypeId()).getTitle()));

            // toPlainString writes the amount without exponent notation, so a value of 1E+3
            // appears as 1000.
            row.setAttribute("summa", item.getSumma().toPlainString());
            row.setAttribute("comment", item.getBalanceItemComment());
            row.setAttribute("date", TimeUtils.formatDate(item.getDate()));
        }

        // The load_log element is always added, but it stays empty when the register has no load
        // log.
        Element loadLog = createElement(rootNode, "load_log");
        if (register.getLoadLog() != null) {
            // The regex matches control characters other than tab, carriage return and line feed,
            // and replaces each with "?". Those characters are not allowed in XML 1.0 text, so a
            // NUL in the log, for example, becomes "?".
            String log = register.getLoadLog().replaceAll("[^\\P{Cc}\\t\\r\\n]", "?");
            // The CDATA section is created by the root node's owner document, so that it belongs
            // to the same DOM tree it is appended to.
            loadLog.appendChild(rootNode.getOwnerDocument().createCDATASection(log));
        }
    }
}
