/*
 * Stores a register's rows in monthly tables whose names are derived from "payment_register_item"
 * and the register's date, so every method starts by computing that name. Saving creates the table
 * if needed and adds the older missing columns before the insert or update; reading and deleting
 * return early when that month's table does not exist. checkItemsWithUniqueId joins the month
 * table with payment_register and contract to describe an earlier row carrying the same unique id.
 * One Connection is shared by all methods for the manager's lifetime.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Every method uses the connection passed in and never closes it. updateRegisterItem throws its
 * failures; the other methods print them and return normally: void methods return silently, and
 * lookups return an empty or partial list, or null.
 */
public class RegisterItemManager
{
	private Connection con;

	public RegisterItemManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * The column names here must match those in the insert, update and loadItemFromRS; the setup
	 * helper receives the connection, name and full definition to check for the table and create
	 * it.
	 */
	public void createTable(String tableName) throws SQLException
	{
		String query =
			"CREATE TABLE " +tableName+" ("
				+ "id int AUTO_INCREMENT PRIMARY KEY,"
				+ "unique_id varchar(60) NOT NULL,"
				+ "rid int default 0,"				//register id
				+ "cid int default 0,"				//contract id
				+ "dt date,"						//date
				+ "summa decimal(10,2) default 0,"	//summa
				+ "pid int default 0,"				//balance item id
				+ "ptid int default 0,"				//balance item type id - ид типа платежа в системе
				+ "comment varchar(200) default '',"// comment
				+ "KEY rid(rid),"
				+ "KEY unique_id(unique_id) "
			+ ")";
		Setup.getSetup().checkAndCreatePeriodicTableName(con, tableName, query);
	}

	public void updateRegisterItem(Register register, RegisterItem item) throws BGException
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;

			// The table comes from the register's date, not the item's, so all items of one
			// register land in one month table.
			String tableName = ServerUtils.getMonthTableName("payment_register_item" , register.getDate());
			// These three calls run on every save so that the statements below can name all eight
			// columns even in month tables created before unique_id or ptid existed.
			createTable(tableName);
			addUniqueIdColumn(tableName);
			addPtidColumn(tableName);

			// Zero or less means a new row: insert and request the generated key. Otherwise update
			// the row with that id, which is bound to the ninth parameter.
			if(item.getId() <=0)
			{
				query = "INSERT INTO "+tableName+" ( rid, cid, summa, pid, ptid, comment, dt, unique_id ) VALUES ( ?, ?, ?, ?, ?, ?, ? , ? )";
				ps = con.prepareStatement( query , Statement.RETURN_GENERATED_KEYS );
			}
			else
			{
				query = "UPDATE "+tableName+" SET rid=?, cid=?, summa=?, pid=?, ptid=?, comment=?, dt=?, unique_id=? WHERE id=?";
				ps = con.prepareStatement( query );
				ps.setInt(9, item.getId());
			}

			// Parameters 1 to 8 have the same column order in both statements, so one binding
			// block serves insert and update.
			ps.setInt(1, item.getRegisterId());
			ps.setInt(2, item.getContractId());
			ps.setBigDecimal(3, item.getSumma());
			ps.setInt(4, item.getBalanceItemId());
			ps.setInt(5, item.getBalanceItemTypeId());
			ps.setString(6, item.getBalanceItemComment());
			ps.setDate(7, TimeUtils.convertDateToSqlDate(item.getDate()));
			ps.setString(8, item.getUniqueId());

			ps.executeUpdate();

			// Writing the generated key back onto the item makes a later save of the same object
			// an update instead of a second insert.
			if(item.getId() <=0)
				item.setId(ServerUtils.lastInsertId(ps));

			ps.close();
		}
		catch(SQLException ex)
		{
			throw new BGException(ex);
		}
	}

	public void deleteRegisterItems(Register register)
	{
		try
		{
			String tableName = ServerUtils.getMonthTableName("payment_register_item" , register.getDate());
			// With no table for that month there are no items to delete.
			if( !ServerUtils.tableExists(con, tableName) )
			{
				return;
			}
			String query = "DELETE FROM " + tableName + " WHERE rid=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, register.getId());
			ps.executeUpdate();

			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public List<RegisterItem> getRegisterItems(Register register)
	{
		List<RegisterItem> result = new ArrayList<RegisterItem>();

		try
		{
			String tableName = ServerUtils.getMonthTableName("payment_register_item" , register.getDate());
			if( !ServerUtils.tableExists(con, tableName) )
			{
				return result;
			}
			// Adds and backfills ptid on older tables before the SELECT, since loadItemFromRS
			// reads that column by name.
			addPtidColumn(tableName);

			String query = "SELECT * FROM " + tableName + " WHERE rid=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, register.getId());

			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				RegisterItem item = new RegisterItem();
				loadItemFromRS(item, rs, register.getRegisterType());
				result.add(item);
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

	//если в таблице строк реестров за месяц уже есть строка с таким id, возвращает текст ошибки с реестром и договором, иначе null
	public String checkItemsWithUniqueId(Register register , String id)
	{
		try
		{
			if(Utils.isBlankString(id))
			{
				return null;
			}

			String tableName = ServerUtils.getMonthTableName("payment_register_item" , register.getDate());
			if( !ServerUtils.tableExists(con, tableName) )
			{
				return null;
			}

			String query = "SELECT item.id, register.date, register.title, contract.title"
				+ " FROM "+tableName+" AS item"
				+ " LEFT JOIN payment_register  AS register"
				+ " ON item.rid=register.id"
				+ " LEFT JOIN contract ON item.cid=contract.id"
				+ " WHERE unique_id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, id);

			ResultSet rs = ps.executeQuery();
			// Only the first match is reported; the LEFT JOINs keep the row even when no matching
			// register or contract exists, leaving those joined values null.
			if(rs.next())
			{
				String error = "запись с аналогичным id есть в реестре "+rs.getString(3)
					+" от "+TimeUtils.formatDate(rs.getDate(2));

				String contract = rs.getString(4);
				// The contract part is appended only when the joined contract title is present.
				if(Utils.notBlankString(contract))
				{
					error += " договор "+contract;
				}
				rs.close();
				ps.close();
				return error;
			}
			rs.close();

			ps.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	private void loadItemFromRS(RegisterItem item, ResultSet rs, int type) throws SQLException
	{
		item.setId(rs.getInt("id"));
		item.setBalanceItemId(rs.getInt("pid"));
		item.setBalanceItemTypeId(rs.getInt("ptid"));
		item.setRegisterId(rs.getInt("rid"));
		item.setSumma(rs.getBigDecimal("summa"));
		item.setContractId(rs.getInt("cid"));
		item.setBalanceItemComment(rs.getString("comment"));
		item.setDate(rs.getDate("dt"));
		// unique_id is read in its own try, so a missing column leaves the item's empty default
		// instead of failing the whole load.
		try {
			item.setUniqueId(rs.getString("unique_id"));
		} catch(Exception ex) {/*DO NOTHING*/}
	}

	@Deprecated
	private void addUniqueIdColumn(String tableName) throws SQLException
	{
		// Does its work only while the column is absent, so repeated calls on the same table do
		// nothing.
		if(!ServerUtils.columnExist(con, tableName, "unique_id"))
		{
			Statement st = con.createStatement();
			String query = "ALTER TABLE "+tableName+" ADD unique_id varchar(20) NOT NULL";
			st.executeUpdate(query);

			query = "ALTER TABLE "+tableName+" ADD KEY unique_id(unique_id)";
			st.executeUpdate(query);
		}
	}

	@Deprecated
	private void addPtidColumn(String tableName) throws SQLException
	{
		// Adds ptid, then backfills it per register: for each distinct rid it reads that
		// register's pt from payment_register and copies it into all of that register's rows when
		// pt is positive. Registers with no row there, or with pt of zero or less, keep the value
		// the ALTER gave them.
		if(!ServerUtils.columnExist(con, tableName, "ptid"))
		{
			Statement st = con.createStatement();
			String query = "ALTER TABLE "+tableName+" ADD ptid int NOT NULL";
			st.executeUpdate(query);

			//получение значений
			query = "SELECT DISTINCT rid FROM "+tableName;
			ResultSet rs = st.executeQuery(query);

			query = "SELECT pt FROM payment_register WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);

			while(rs.next())
			{
				int rid = rs.getInt(1);

				ps.setInt(1, rid);
				ResultSet ptrs = ps.executeQuery();

				if(ptrs.next())
				{
					int pt = ptrs.getInt(1);
					if(pt <= 0)
					{
						continue;
					}

					query = "UPDATE "+tableName+" SET ptid=? WHERE rid=?";
					PreparedStatement itemUpdatePs = con.prepareStatement(query);

					itemUpdatePs.setInt(1, pt);
					itemUpdatePs.setInt(2, rid);
					itemUpdatePs.executeUpdate();

					itemUpdatePs.close();

				}

				ptrs.close();
			}
			rs.close();
			ps.close();
			st.close();
		}
	}
}
