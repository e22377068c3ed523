package seltevo.billing.server.reports.action;

import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetListFromSql extends ActionBase
{
    @Override
    public void doAction() throws BGException
    {
        String sql = getParameter("sql", null);

        if ( Utils.isBlankString( sql ) )
            throw new BGIllegalArgumentException();

        try
        {
            Statement ps = con.createStatement();
            ResultSet rs = ps.executeQuery( sql );
            Element items = createElement( rootNode, "items" );
    
            while ( rs.next() )
            {
                Element item = createElement( items, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
            }
    
            rs.close();
            ps.close();
        } catch ( SQLException e )
        {
            throw new BGException( "Ошибка выполнения запроса", e );
        }
    }
}
