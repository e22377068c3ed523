/*
 * Manages named snapshots ("dumps") of contract ids in two tables, which it creates when they do
 * not exist: one row per dump and one row per contract in a dump. The command parameter selects
 * the work. "delete" removes a dump and its values. "create" records every contract not yet in any
 * dump, optionally filtered by a title LIKE mask. "list" writes all dumps, newest first, as list
 * items. Any other or empty command only makes sure the tables exist.
 */
package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionReportContractBase extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String query = null;

        PreparedStatement ps = null;
        // Used only for the table creation below and closed before the command runs.
        Statement st = con.createStatement();

        if( !ServerUtils.tableExists( con, "report_contractbase_dumps" ) )
        {
            // MySQL-style DDL; the values table gets non-unique indexes on dump_id and on cid.
            query = "CREATE TABLE report_contractbase_dumps (" + "id int NOT NULL AUTO_INCREMENT PRIMARY KEY," + "title varchar(100) NOT NULL " + ")";

            st.executeUpdate( query );
        }

        if( !ServerUtils.tableExists( con, "report_contractbase_dump_values" ) )
        {
            query = "CREATE TABLE report_contractbase_dump_values (" + "dump_id int NOT NULL," + "cid int NOT NULL," + "KEY dump_id(dump_id)," + "KEY cid(cid)" + " )";

            st.executeUpdate( query );
        }

        st.close();

        String command = getParameter( "command", "" );
        if( command.equals( "delete" ) )
        {
            // A missing id defaults to 0.
            int id = getIntParameter( "id", 0 );

            // Value rows are removed first, then the dump row itself.
            query = "DELETE FROM report_contractbase_dump_values WHERE dump_id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();

            query = "DELETE FROM report_contractbase_dumps WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();
        }
        else
        if( command.equals( "create" ) )
        {
            String title = getParameter( "title", "" );
            String mask = getParameter( "mask", "" );

            query = "INSERT INTO report_contractbase_dumps (title) VALUES (?)";

            ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
            ps.setString( 1, title );
            ps.executeUpdate();

            // The generated key is read before the statement is closed.
            int dumpId = ServerUtils.lastInsertId( ps );
            ps.close();

            // contracts not yet included in any dump
            query = "SELECT contract.id, dv.dump_id FROM contract LEFT JOIN report_contractbase_dump_values AS dv ON contract.id=dv.cid ";
            if( Utils.notBlankString( mask ) )
            {
                // The mask is passed unchanged to LIKE, so the caller supplies any % or _
                // wildcards; without wildcards only an exactly matching title is selected.
                query += " WHERE contract.title LIKE ?";
            }
            // After the LEFT JOIN, dv.dump_id is NULL only for contracts that have no row in any
            // dump, so contracts already taken by an earlier dump are left out of the new one.
            query += " HAVING dv.dump_id IS NULL";

            ps = con.prepareStatement( query );
            if( Utils.notBlankString( mask ) )
            {
                ps.setString( 1, mask );
            }

            query = "INSERT INTO report_contractbase_dump_values (dump_id, cid) VALUES (?, ?)";
            PreparedStatement psInsertRecord = con.prepareStatement( query );
            // The dump id is bound once and kept for every execution; only the contract id is
            // rebound for each row.
            psInsertRecord.setInt( 1, dumpId );
            int cnt = 0;
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                psInsertRecord.setInt( 2, rs.getInt( 1 ) );
                psInsertRecord.executeUpdate();
                cnt++;
            }
            rs.close();
            ps.close();
            psInsertRecord.close();

            // Appends the number of inserted contracts to the title; for example, title "base"
            // with 120 contracts becomes "base (120)".
            query = "UPDATE report_contractbase_dumps SET title=CONCAT(title, ' (',?, ')') WHERE id=?";
            ps = con.prepareStatement( query );
            ps.setInt( 1, cnt );
            ps.setInt( 2, dumpId );

            ps.executeUpdate();
            ps.close();

        }
        else
        if( command.equals( "list" ) )
        {
            // Rows arrive with the highest id first, so the most recently created dump is listed
            // first.
            Element list = createElement( rootNode, "list" );

            query = "SELECT id, title FROM report_contractbase_dumps ORDER BY id DESC";

            ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                addListItem( list, rs.getString( 1 ), rs.getString( 2 ) );
            }
            rs.close();
            ps.close();

        }

    }

}
