/*
 * Maintains the contract_parameter_group table, which pairs a group id (gid) with parameter ids
 * (pid). Callers can clear a group, add parameters to it, or read its members. All work goes
 * through the connection given to the constructor, which these methods never close.
 */
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class ContractParameterGroupManager {
	public static final String TABLE_CONTRACT_PARAMETER_GROUP = "contract_parameter_group";

	protected Connection con = null;
	protected DefaultServerSetup setup = null;

	public ContractParameterGroupManager(Connection con) {
		this.con = con;
	}

	public ContractParameterGroupManager(Connection con, DefaultServerSetup setup) {
		this.con = con;
		this.setup = setup;
	}

	/**
	 * Удаляет все поля в группе полей
	 * 
	 * @param groupId	группы полей
	 */
	public void deleteAllParameterInGroup(int groupId) {
		// Errors are printed and swallowed, so the caller cannot tell whether the delete
		// succeeded.
		try {
			PreparedStatement ps = null;
			StringBuilder query = new StringBuilder();
			query.append("DELETE FROM ");
			query.append(TABLE_CONTRACT_PARAMETER_GROUP);
			query.append(" WHERE gid=?");
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, groupId);
			ps.executeUpdate();
			ps.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Добавляет поля в группу
	 * 
	 * @param groupId идентификатор группы полей
	 * @param pids идентификаторы полей
	 */
	public void addParameterInGroup(int groupId, List<Integer> pids) {
		try {
			PreparedStatement ps = null;
			StringBuilder query = new StringBuilder();

			query.append("INSERT INTO ");
			query.append(TABLE_CONTRACT_PARAMETER_GROUP);
			// The statement is prepared once with gid bound; each loop pass rebinds only pid and
			// runs its own insert, so an empty list inserts nothing.
			query.append(" SET gid=?, pid=?");
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, groupId);

			for (Integer pid : pids) {
				ps.setInt(2, pid);
				ps.executeUpdate();
			}
			ps.close();
		} catch(Exception ex) {
			// A failure midway only prints the error, and rows already inserted are not undone
			// here.
			ex.printStackTrace();
		}
	}

	/**
	 * Получить все поля определенной группы полей.
	 * @param groupId идентификатор группы полей
	 * @return все поля группы
	 * @throws BGException операция завершилась неудачей.
	 */
	public Set<Integer> getParameterSetInGroup (int groupId) throws BGException 
	{
		// Returning a set collapses duplicate pid rows; an unknown group yields an empty set, not
		// null.
		Set<Integer> parameterSet = new HashSet<Integer>();
		try
		{
			StringBuilder query = new StringBuilder();
			query.append("SELECT pid FROM ").append(TABLE_CONTRACT_PARAMETER_GROUP);
			query.append(" WHERE gid=").append(groupId);

			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(query.toString());
			
			while (rs.next())
			{
				parameterSet.add(rs.getInt(1));
			}
			
			rs.close();
			st.close();
		}
		catch (SQLException ex)
		{
			// Unlike the two methods above, SQL errors here reach the caller, wrapped in
			// BGException.
			throw new BGException(ex);
		}
	
		return parameterSet;
	}
}
