/*
 * Lists houses as "street, number" items, filtered by optional city, quarter and street ids and by
 * a case-insensitive substring of the house number. The ids go into the SQL. The substring test
 * runs in Java on each row after the number and fraction are joined. Results come ordered by
 * street id, then house number.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionFilterHouse extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        Element list = createElement( rootNode, "list" );

        // получаем данные из запроса
        int city = getIntParameter( "city", 0 );
        int quarter = getIntParameter( "quarter", 0 );
        int street = getIntParameter( "street", 0 );
        String houseFrac = getParameter( "house_frac", "" ).toLowerCase();

        // запрос на отбор адресов домов
        StringBuffer query = new StringBuffer();
        query.append( "SELECT t1.*, t2.title FROM address_house AS t1 " );
        query.append( "LEFT JOIN address_street AS t2 ON t2.id=t1.streetid " );
        // This condition drops houses with no matching street, so the LEFT JOIN acts as an inner
        // join.
        query.append( "WHERE t1.streetid=t2.id " );
        if( city > 0 )
        { // если выбран город
            query.append( " AND t2.cityid=" );
            query.append( city );
        }
        if( quarter > 0 )
        { // если выбран квартал
            query.append( " AND t1.quarterid=" );
            query.append( quarter );
        }
        if( street > 0 )
        { // если выбрана улица
            query.append( " AND t1.streetid=" );
            query.append( street );
        }
        query.append( " ORDER BY t1.streetid, t1.house" );

        // Execute query
        PreparedStatement ps = con.prepareStatement( query.toString() );
        ResultSet rs = ps.executeQuery();

        String house = null;
        String frac = null;
        String streetTitle = null;
        while( rs.next() )
        {
            house = rs.getString( "t1.house" );
            frac = rs.getString( "t1.frac" );
            streetTitle = rs.getString( "t2.title" );
            if( Utils.notEmptyString( frac ) )
            {
                // A fraction that starts with a digit is joined with a slash, and any other
                // fraction is appended directly; e.g. 12 and "3" give "12/3", 12 and "a" give
                // "12a".
                if( Character.isDigit( frac.charAt( 0 ) ) )
                    house += "/";
                house += frac;
            }
            // An empty filter keeps every row; otherwise a row is skipped when its lower-cased
            // number does not contain the filter.
            if( !houseFrac.isEmpty() && house.toLowerCase().indexOf( houseFrac ) <= -1 )
            {
                continue;
            }
            addListItem( list, rs.getString( "id" ), streetTitle + ", " + house ).setAttribute( "house", house);
        }
        rs.close();
        ps.close();
    }
}
