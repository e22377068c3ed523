/*
 * Rolls back a processed register. It removes the charges or payments linked to the register's
 * items, unlinks each item from its balance record, recalculates the affected contract balances
 * and publishes balance events, then clears the processed flag. Charge registers are undone item
 * by item, with a commit and a balance update after each item. Payment registers collect payment
 * ids, delete them in one batch, then recompute the balance once per payment. The connection is
 * committed at several points, so a failure partway leaves the earlier steps in place.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItem;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.Utils;

public class ActionRollBackRegister
    extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        // A missing or negative id is rejected. An unknown id returns without any change.
        int id = getIntParameter("id", -1);
        if (id < 0)
            throw new BGIllegalArgumentException();

        RegisterManager regm = new RegisterManager(con);
        Register pr = regm.getRegisterById(id);
        if (pr == null)
            return;

        // проверяем регистр на проведенность
        if (!pr.isProcessed())
            throw new BGMessageException("Невозможно откатить непроведенный реестр!");

        // The manager holds a ChargeDao for charge registers and a PaymentDao otherwise. The later
        // casts repeat the same type check.
        Object manager = null;
        // Collects the balance item ids of a payment register's items for the batch delete below.
        List<Integer> ids = new ArrayList<Integer>();
        if (pr.getRegisterType() == Register.CHARGE_REGISTER)
            manager = new ChargeDao(con);
        else
            manager = new PaymentDao(con);
        
        RegisterItemManager itemm = new RegisterItemManager(con);
        BalanceUtils bu = new BalanceUtils(con);
        
        // проходим по элементам проведенного реестра
        for (RegisterItem item : itemm.getRegisterItems(pr)) {
            // удаляем начисления, платежи собираем для удаления батчом
            if (pr.getRegisterType() == Register.CHARGE_REGISTER)
                ((ChargeDao) manager).delete(item.getBalanceItemId());
            else
                ids.add(item.getBalanceItemId());

            // убираем id платежа и начисления
            item.setBalanceItemId(0);
            // убираем связь эл. реестра и платежа (начисления)
            itemm.updateRegisterItem(pr, item);

            // если начисление, пересчитываем баланс,
            // иначе ждем удаления всех платежей
            if (pr.getRegisterType() == Register.CHARGE_REGISTER) {
                // Commits the charge deletion and the item unlink before the balance is recomputed
                // for the item's contract.
                con.commit();
                
                // When the item has no date, the register's own date is the starting point of the
                // balance update.
                Date date = item.getDate();
                bu.updateBalance(date != null ? date : pr.getDate(), item.getContractId());
                
                // The event carries the negated item sum, so an item of 150 gives -150.
                EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(item.getContractId(), 4, item.getSumma().negate()));
            }
        }

        // если платежный реестр, удаляем платежи и пересчитываем баланс
        if (pr.getRegisterType() == Register.PAYMENT_REGISTER) {
            // получаем список платежей которые подлежат удалению
            String idList = Utils.toString(ids);
            // Payments are read before the batch delete so that their contract, date and sum are
            // still available for the balance updates and events that follow.
            List<Payment> payments = ((PaymentDao) manager).getPaymentsById(idList);
            // удаляем платежи батчом
            ((PaymentDao) manager).deletePaymentsById(idList);

            ContractManager cm = new ContractManager(con);
            
            // Commits all item unlinks and the batch payment delete before any balance is
            // recomputed.
            con.commit();
            // Each payment gets its own balance update, a commit, then a deletion event and a
            // balance-changed event carrying the negated payment sum.
            for (Payment payment : payments) {
                // находим договор, на котором был создан платеж
                Contract contract = cm.getContractById(payment.getContractId());
                // пересчитываем баланс от даты платежа и вперед
                bu.updateBalance(payment.getDate(), contract);
                con.commit();
                
                EventProcessor.getInstance().publish(new PaymentDeletedEvent(0, payment));
                EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(contract.getId(), 3, payment.getSum().negate()));
            }
            cm.recycle();
        }
        
        // BalanceUtils is closed after both branches and before the register flag is reset.
        bu.close();
        // убираем проведенность с регистра
        pr.setProcessed(false);
        // ActionProcessRegister refuses processed registers, so saving the cleared flag here is
        // what lets the register be processed again.
        regm.updateRegister(pr);
    }
}
