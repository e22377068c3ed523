/*
 * Deletes one country from address_country. The delete is refused while any city still points to
 * it. With flag=new, the country's extra address parameters are removed through AddressManager
 * first.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressCountry
	extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		String flag = getParameter("flag");

		// Id 0 passes this check; only a missing or negative id is rejected.
		if (id < 0)
		{
			throw new BGIllegalArgumentException();
		}

		String query = "SELECT * FROM address_city WHERE country_id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		// A single city row is enough to refuse. Both the result set and the statement are closed
		// before throwing.
		if (rs.next())
		{
			rs.close();
			ps.close();

			throw new BGMessageException("Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.");
		}

		//before delete data from the others tables, we need their names
		//and then delete them
		if (flag != null && flag.equals("new"))
		{
			AddressManager addressManager = new AddressManager(con, setup);
			addressManager.deleteAddressParams("address_country", id);
		}

		// Closes the city query statement before ps is reused for the delete.
		ps.close();

		query = "DELETE FROM address_country WHERE id=?";
		ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();

		rs.close();
		ps.close();
	}
}
