/*
 * Saves one address directory record from request parameters. mode picks the table through
 * getTable, and branches 20, 5, 7, 6 and 8 write the country, city, street, area or quarter
 * columns. An id of -1 means INSERT, after which the new id is read back; any other id means an
 * UPDATE of that row. The id then keys the free-form "config" lines stored through AddressManager,
 * the connection is committed and, for the non-country branches, an AddressUtils change hook runs.
 * A mode whose table exists but has no branch writes nothing yet still commits.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressManager;
import seltevo.billing.server.admin.bean.AddressUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ActionUpdateAddressDirectory extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // The default -1 selects INSERT in every branch; any other value, including 0, is used as
        // the row id for UPDATE.
        int id = getIntParameter("id", -1);
        String title = getParameter("title");
        // flag defaults to "", and only the street branch checks it, for the value "new".
        String flag = getParameter("flag","");

        if( title == null )
        {
            throw new BGMessageException("Недостаточно параметров для выполнения запроса");
        }

        int mode = getIntParameter("mode", -1);

        AddressManager addressManager = new AddressManager(con, setup);

        // The table name is concatenated into the SQL text because JDBC cannot bind identifiers;
        // it comes from getTable(mode), not straight from the request.
        String table = getTable(mode);
        if( table == null )
        {
            throw new  BGMessageException("Not found table, mode="+mode);
        }

        if( mode == 20 )
        {
            // таблица стран
            String query;
            if (id != -1)
            {
                query = "UPDATE " + table + " SET title=?  WHERE id=?";
            }
            else
            {
                // INSERT ... SET is the MySQL single-row form, so no column list with VALUES is
                // needed.
                query = "INSERT INTO " + table + " SET title=?";
            }
            PreparedStatement ps = con.prepareStatement(query);
            // ind tracks the next placeholder, so the optional trailing id lands on the WHERE id=?
            // slot, which exists only in the UPDATE text.
            int ind = 1;
            ps.setString(ind++, title);
            if (id != -1)
            {
                ps.setInt(ind++, id);
            }
            ps.executeUpdate();
            if (id == -1)
            {
                // The id is read on the same connection right after the insert, so the new id
                // reaches the config params and the hook.
                id = ServerUtils.lastInsertId(con);
            }
            ps.close();

            updateAddressParams(id,flag,addressManager,"address_country");
        }
        else if( mode == 5 )
        {
            // таблица городов
            int pos = getIntParameter("pos", 1);
            int countryId = getIntParameter("countryId", -1);
            String query;
            if (id != -1)
                query = "UPDATE " + table + " SET title=?, pos=?, country_id=? WHERE id=?";
            else
                query = "INSERT INTO " + table + " SET title=?, pos=?, country_id=? ";
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setInt(ind++, pos);
            ps.setInt(ind++, countryId);
            if (id != -1)
                ps.setInt(ind++, id);
            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);
            ps.close();

            updateAddressParams(id,flag,addressManager,"address_city");
        }
        else if( mode == 7 )
        {
            // таблица улиц
            String index  = getParameter("index");
            String cityid = getParameter("cityid");
            String query;
            if (id != -1)
                query = "UPDATE " + table + " SET title=?, p_index=?, cityid=? WHERE id=?";
            else
                query = "INSERT INTO " + table + " SET title=?, p_index=?, cityid=? ";
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            // flag "new" blanks the index before it is bound, whatever the request sent.
            if(flag.equals("new"))index = "";
            ps.setString(ind++, index);
            // cityid is bound as the raw string parameter, not parsed to an int.
            ps.setString(ind++, cityid);
            if (id != -1)
                ps.setInt(ind++, id);
            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);
            ps.close();
            updateAddressParams(id,flag,addressManager,"address_street");
        }
        else if( mode == 6 )
        {
            // таблица районов
            String cityid = getParameter("cityid");
            String query;
            if (id != -1)
                query = "UPDATE " + table + " SET title=?, cityid=? WHERE id=?";
            else
                query = "INSERT INTO " + table + " SET title=?, cityid=? ";
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setString(ind++, cityid);
            if (id != -1)
                ps.setInt(ind++, id);
            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);
            ps.close();

            updateAddressParams(id,flag,addressManager,"address_area");
        }
        else if( mode == 8 )
        {
            // таблица квартала
            int gid = getIntParameter("gid", 0);
            String cityid = getParameter("cityid");
            String query;
            if (id != -1)
                query = "UPDATE " + table + " SET title=?, gid=?, cityid=? WHERE id=?";
            else
                query = "INSERT INTO " + table + " SET title=?, gid=?, cityid=?";
            PreparedStatement ps = con.prepareStatement(query);
            int ind = 1;
            ps.setString(ind++, title);
            ps.setInt(ind++, gid);
            ps.setString(ind++, cityid);
            if (id != -1)
                ps.setInt(ind++, id);
            ps.executeUpdate();
            if (id == -1)
                id = ServerUtils.lastInsertId(con);
            ps.close();

            updateAddressParams(id,flag,addressManager,"address_quarter");
        }

        // The change hooks run after the write, with the final id, and only for city, area, street
        // and quarter. Country (20) has no hook. They read on their own connection, so the write
        // is committed first.
        con.commit();
        switch (mode)
        {
            case (5): AddressUtils.onUpdateAddressCity(setup, id); break;
            case (6): AddressUtils.onUpdateAddressArea(setup, id); break;
            case (7): AddressUtils.onUpdateAddressStreet(setup, id); break;
            case (8): AddressUtils.onUpdateAddressQuarter(setup, id); break;
        }
    }

    /**
     * Stores every key=value line of the config parameter as an address parameter of row id in
     * tableName through AddressManager; an absent or empty config stores nothing.
     */
    private void updateAddressParams(int id,String flag,AddressManager addressManager, String tableName)
    {
        String config = getParameter("config");
        if(config != null && !config.isEmpty())
        {
            // Lines are split on CRLF only: "a=1\r\nb=2" gives two params, but "a=1\nb=2" stays
            // one line with key "a" and value "1\nb=2".
            String[] params = config.split("\r\n");
            for (int i = 0; i < params.length; i++)
            {
                // A line without "=" makes keyValue[1] go out of bounds. A value may be empty or
                // contain "=".
                String[] keyValue = params[i].split("=", 2);
                addressManager.updateAddressParams(tableName, id, keyValue[0], keyValue[1]);
            }
        }
    }
}
