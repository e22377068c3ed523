/*
 * Stores and reads payment registers in the payment_register table over one JDBC connection given
 * at construction, and turns a register's items into balance entries. Every read maps rows through
 * loadRegisterFromRS, and updateRegister writes the same eleven columns whether it inserts or
 * updates. processRegister walks the register's items, creating a charge or a payment for each
 * one, recomputing the contract balance, committing, publishing events and linking the item to the
 * new entry. It then marks the register processed and saves it through updateRegister.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Менеджер реестров платежей
 */
public class RegisterManager
{
	/**
	 * Owned by the caller: no method here closes it, and every method and helper manager shares
	 * it.
	 */
	private Connection	con;

	public RegisterManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Поиск реестра по коду.
	 * @param id код искомого реестра
	 * @return если null, то реестр не найден
	 */
	public Register getRegisterById(int id)
	{
		// Stays null both when no row matches and when any exception is caught, because the
		// exception is only printed and not rethrown.
		Register result = null;

		try
		{
			final String query = "SELECT * FROM payment_register WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();

			if(rs.next())
			{
				result = new Register();
				loadRegisterFromRS(result, rs);
			}

			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Поиск реестра по коду.
	 * @param id код искомого реестра
	 * @return если null, то реестр не найден
	 */
	@Deprecated
	public Register getRegisterByID(int id)
	{
		return getRegisterById( id );
	}

	/**
	 * Обновление реестра. Если код реестра равен <=0, то создание нового.
	 * @param pr обновляемый реестр
	 */
	public void updateRegister(Register pr) throws BGException
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;

			// A zero or negative id selects INSERT. For example, a new Register with id 0 is
			// inserted, and the generated key then replaces that 0.
			if(pr.getId() <= 0)
			{
				query = "INSERT INTO payment_register ("
					+ " date, title, load_time, count, errorCount, summa, processed, process_time, load_log, ptitle, regtype )"
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);

			}
			else
			{
				query = "UPDATE payment_register SET date=?, title=?, load_time=?, count=?, errorCount=?, summa=?, processed=?, process_time=?, load_log=?, ptitle=?, regtype=?"
					+ " WHERE id=?";

				ps = con.prepareStatement(query);

				// JDBC parameters are addressed by index, so the id can be bound as the twelfth
				// before the eleven shared columns are bound below.
				ps.setInt(12, pr.getId());
			}

			ps.setDate(1, TimeUtils.convertDateToSqlDate(pr.getDate()));
			ps.setString(2, pr.getTitle());
			ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(pr.getLoadTime()));
			ps.setInt(4, pr.getStringsCount());
			ps.setInt(5, pr.getErrorCount());
			ps.setBigDecimal(6, pr.getSumm());
			// Stored as 1 or 0; loadRegisterFromRS reads any value above 0 back as true.
			ps.setInt(7, pr.isProcessed() ? 1 : 0);
			ps.setTimestamp(8, TimeUtils.convertCalendarToTimestamp(pr.getProcessTime()));
			ps.setString(9, pr.getLoadLog());
			ps.setString(10, pr.getPatternTitle());
			ps.setInt(11, pr.getRegisterType());

			ps.executeUpdate();

			// The generated id is read back only after the insert ran.
			if(pr.getId() <= 0)
			{
				// lastInsertId reads from ps, which is why the insert statement was prepared with
				// RETURN_GENERATED_KEYS.
				pr.setId( ServerUtils.lastInsertId( ps ) );
			}

			ps.close();
		}
		catch(SQLException ex)
		{
			// Unlike the read and delete methods, which print and swallow errors, save failures
			// reach the caller as BGException.
			throw new BGException(ex);
		}
	}

	/**
	 * Удаление реестра
	 * @param id код удаляемого реестра
	 */
	public void deleteRegister(int id)
	{
		try
		{
			String query = "DELETE FROM payment_register WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Поиск реестров с типом 0, дата которых попадает в указанный период. Если
	 * дата равна null, то соответствующая граница не проверяется.
	 * @param date1 первая дата
	 * @param date2 вторая дата
	 * @param limit максимальное количество реестров
	 * @return список найденных реестров
	 */
	public List<Register> getRegisterList(Calendar date1, Calendar date2, int limit)
	{
		return getRegisterList( date1 , date2 , limit , Register.PAYMENT_REGISTER );
	}

	public List<Register> getRegisterList(Calendar date1, Calendar date2, int limit, int regType)
	{
		List<Register> result = new ArrayList<Register>();

		try
		{
			// Each date is bound twice, so ISNULL(?) can switch off its own bound. With date1 null
			// and date2 set, only date<=date2 filters; rows come newest first, and there are at
			// most limit of them.
			final String query = "SELECT * FROM payment_register"
					+ " WHERE ( ISNULL(?) OR ?<=date ) AND ( ISNULL(?) OR ?>=date ) AND regtype=? ORDER BY date DESC LIMIT ?";

			PreparedStatement ps = con.prepareStatement(query);

			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));

			ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
			ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));

			ps.setInt(5, regType);
			ps.setInt(6, limit);

			ResultSet rs = ps.executeQuery();

			while(rs.next())
			{
				Register pr = new Register();
				loadRegisterFromRS(pr, rs);

				result.add(pr);
			}

			rs.close();
			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Загрузка реестра из result set
	 * @param result
	 * @param rs
	 * @throws SQLException
	 */
	private void loadRegisterFromRS(Register result, ResultSet rs) throws SQLException
	{
		// Timestamps become Calendar objects, while date is kept as the plain value returned by
		// getDate.
		result.setId(rs.getInt("id"));
		result.setDate(rs.getDate("date"));

		result.setRegisterType( rs.getInt( "regtype" ) );

		result.setLoadTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("load_time")));
		result.setStringsCount(rs.getInt("count"));
		result.setErrorCount(rs.getInt("errorCount"));
		result.setSumm(rs.getBigDecimal("summa"));
		result.setTitle(rs.getString("title"));
		result.setProcessed(rs.getInt("processed") > 0);
		result.setProcessTime(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("process_time")));
		result.setLoadLog(rs.getString("load_log"));
		result.setPatternTitle(rs.getString("ptitle"));
	}

	/**
	 * Обработка реестра
	 * @param userId
	 * @param pr
	 */
	public void processRegister(int userId, Register pr) throws BGException, SQLException
	{
		RegisterItemManager rim = new RegisterItemManager(con);

		BalanceUtils bu = new BalanceUtils( con );
		ContractManager cm = new ContractManager( con );

		// тип реестра 1 - расходы, иначе - платежи
		if(pr.getRegisterType() == Register.CHARGE_REGISTER)
		{
			ChargeDao chargeManager = new ChargeDao(con);

			for(RegisterItem item : rim.getRegisterItems(pr))
			{
				Charge charge = new Charge();
				charge.setDate( item.getDate() );
				charge.setContractId( item.getContractId() );
				charge.setComment( item.getBalanceItemComment() );
				charge.setTypeId( item.getBalanceItemTypeId() );
				charge.setSum( item.getSumma() );
				charge.setUserId( userId );

				// The contract is loaded before the entry is saved and supplies both the balance
				// recalculation and the contract id in the event.
				Contract contract = cm.getContractById( charge.getContractId() );

				chargeManager.update( charge );

				// The charge is committed on its own, and the balance update after it gets a
				// second commit. Each item is committed separately, so if an exception stops the
				// loop, earlier items stay saved and the register is not marked processed.
				con.commit();

				bu.updateBalance( charge.getDate() , contract );

				con.commit();

				EventProcessor.getInstance().publish( new ChargeEvent( userId , charge ) );
				EventProcessor.getInstance().publish( new ContractBalanceChangedEvent( contract.getId() , 4 , charge.getSum() ) );
				// The id held by the charge after the update is written onto the item, which links
				// the register line to its balance entry.
				item.setBalanceItemId( charge.getId() );
				rim.updateRegisterItem(pr, item);
			}
		}
		else
		{
			PaymentDao paymentManager = new PaymentDao(con);

			for(RegisterItem item : rim.getRegisterItems(pr))
			{
				Payment payment = new Payment();
				payment.setDate( item.getDate() );
				payment.setContractId( item.getContractId() );
				payment.setComment( item.getBalanceItemComment() );
				payment.setTypeId( item.getBalanceItemTypeId() );
				payment.setSum( item.getSumma() );
				payment.setUserId( userId );

				Contract contract = cm.getContractById( payment.getContractId() );

				paymentManager.update( payment );

				// In the payment branch, the payment and the balance update share one commit.
				bu.updateBalance( payment.getDate() , contract );

				con.commit();

				EventProcessor.getInstance().publish( new PaymentEvent( userId , payment ) );
				EventProcessor.getInstance().publish( new ContractBalanceChangedEvent( contract.getId() , 3, payment.getSum() ) );
				item.setBalanceItemId( payment.getId() );
				rim.updateRegisterItem(pr, item);
			}
		}

		// The helpers are released only after every item has been handled; an exception in the
		// loop skips this.
		cm.recycle();
		bu.close();
		pr.setProcessed(true);

		// Marking processed takes effect only through this update.
		updateRegister(pr);
	}
}
