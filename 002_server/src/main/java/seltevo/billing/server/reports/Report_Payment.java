/*
 * Builds the contract payment report from contract, contract_payment and contract_payment_types.
 * It follows the charge report's pattern, but adds up to three sort keys, a user filter, an fc
 * filter and the user's name on each row. All users are loaded first, so each payment's uid can be
 * resolved to a name without further queries. Rows go out as col1..col7, and the BigDecimal total
 * of the amounts goes out as param "sum".
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.common.Utils;

/**
 * Отчет с использованием jasper об оплатах по договору.
 */
public class Report_Payment extends BGJasperReport
{
    private static final Pattern ORDER_ITEM = Pattern.compile( "\\s*[\\w.]+(\\s+(?i:asc|desc))?\\s*" );

    public Report_Payment()
    {
        id = "kernel_contract_payment";        
    }
    
    @Override
    public void fillReportToStream( OutputStream out )
    {
        try {            
            // The user map is loaded before the params are checked, so it is fetched even when the
            // query is skipped.
            Map<Integer, User> usersMap = new UserManager( con ).getUsersMap();
            
            Date date1 = TimeUtils.convertDateToSqlDate( TimeUtils.parseDate( getStringParam("date1"), "dd.MM.yyyy" ) );
            Date date2 = TimeUtils.convertDateToSqlDate( TimeUtils.parseDate( getStringParam("date2"), "dd.MM.yyyy" ) );
            String types = getStringParam( "pt" );
            String groups = getStringParam( "gr" );
            String mask = getStringParam( "mask" );
            String groupMode = getStringParam( "group_mode" );
            String users = getStringParam( "users" );
            String sort1 = getStringParam( "sort1" );
            String sort2 = getStringParam( "sort2" );
            String sort3 = getStringParam( "sort3" );
            // fc must be numeric. A null or non-numeric value throws here; the catch prints it and
            // no report is produced.
            int fc = Integer.valueOf( getStringParam("fc") );
            
            // Blank sort params are skipped: sort1 "c4 desc", a blank sort2 and sort3 "c1" give "
            // ORDER BY c4 desc,c1". Each part is checked by checkOrder before the query is built.
            StringBuilder order = new StringBuilder();
            addOrder( order, sort1 );
            addOrder( order, sort2 );
            addOrder( order, sort3 );    
            
            // Unless both dates, the types and the groups are all present, nothing runs and
            // nothing is written.
            if( date1 != null && date2 != null && types != null && groups != null ) {
                long groupMask = Utils.enumToMask( groups );

                String query = "SELECT t1.title AS c1, " +
                        "t1.comment AS c2, " +
                        " t2.summa AS c3, " +
                        "t2.dt AS c4, " +
                        "t3.title AS c5, " +
                        "t2.comment AS c6, "+
                        "t2.uid AS c7 "+
                        "FROM "+
                        " contract AS t1, contract_payment AS t2, contract_payment_types AS t3 "+
                        " WHERE t1.id=t2.cid AND t3.id = t2.pt AND ( t2.dt >= ? OR ISNULL( ? ) ) "+
                        "AND ( t2.dt <= ? OR ISNULL( ? ) ) ";

                if( groupMask != 0 && Utils.notEmptyString( groupMode ) ) {
                    if( groupMode.equals( "or" ) )
                        query += " AND t1.gr & " + groupMask + " > 0 ";
                    else
                        query += " AND t1.gr & " + groupMask+"="+groupMask + " ";
                }
                if( Utils.notEmptyString( types ) )
                    query += "AND t2.pt IN ( " + toIdList( types ) + " ) ";

                if( Utils.notEmptyString( users ) )
                    query += "AND t2.uid IN ( " + toIdList( users ) + " ) ";

                if( Utils.notEmptyString( mask ) )
                    query += "AND t1.title REGEXP ? ";
                
                // A negative fc such as -1 adds no filter; 0 or above filters t1.fc by that value.
                if( fc > -1 ) {
                    query += "AND t1.fc=" + fc + " ";
                }

                if( order.length() > 0 )
                    query += order.toString();                

                // Types, users, the group mask, fc and the order are written into the text, so
                // after the four date bindings the mask, if given, is placeholder 5.
                try( PreparedStatement ps = con.prepareStatement( query ) ) {
                    ps.setDate( 1, date1 );
                    ps.setDate( 2, date1 );
                    ps.setDate( 3, date2 );
                    ps.setDate( 4, date2 );
                    if( Utils.notEmptyString( mask ) )
                        ps.setString( 5, mask );

                    ResultSet rs = ps.executeQuery();

                    BGDataSource data = new BGDataSource();
                    BigDecimal sum = BigDecimal.ZERO;
                
                    while( rs.next() ) {
                        Map<String, Object> row = new HashMap<String, Object>();
                    
                        String summa = rs.getString( 3 );
                        User user = usersMap.get( rs.getInt( 7 ) );

                        row.put( "col1", rs.getString( 1 ) );
                        row.put( "col2", rs.getString( 2 ) );
                        row.put( "col3", summa );
                        row.put( "col4", TimeUtils.format( rs.getDate( 4 ), "dd.MM.yyyy" ) );
                        row.put( "col5", rs.getString( 5 ) );
                        row.put( "col6", rs.getString( 6 ) );
                        // Payments whose uid is not in the user map show "???".
                        row.put( "col7", user != null ? user.getName() : "???" );

                        data.addRow( row );
                    
                        sum = sum.add( new BigDecimal( summa ) );
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put( "sum", sum.toPlainString() );

                    fillReportToStream( id, out, params, data );
                }
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Appends one validated sort item. The first non-blank item opens the ORDER BY clause, and
     * later ones are added after a comma.
     */
    private void addOrder( StringBuilder order, String sort )
    {   
        if( Utils.notBlankString( sort ) ) {
            if( order.length() == 0 ) {
                order.append( " ORDER BY " );
                order.append( checkOrder( sort ) );
            } else {
                order.append( "," );
                order.append( checkOrder( sort ) );
            }
        }
    }

    /**
     * Turns a comma list into comma-joined longs and skips blank items. It is used for both pt and
     * users; a non-numeric item aborts the report through NumberFormatException.
     */
    private static String toIdList( String values )
    {
        StringBuilder result = new StringBuilder();
        for( String value : values.split( "," ) ) {
            String token = value.trim();
            if( token.length() == 0 )
                continue;
            if( result.length() > 0 )
                result.append( "," );
            result.append( Long.parseLong( token ) );
        }
        return result.toString();
    }

    /**
     * Each comma-separated item must match ORDER_ITEM, and the -1 limit keeps trailing empty
     * items, so "c1," is rejected. On success the text is returned unchanged.
     */
    private static String checkOrder( String order )
    {
        for( String item : order.split( ",", -1 ) ) {
            if( !ORDER_ITEM.matcher( item ).matches() )
                throw new IllegalArgumentException( "Invalid sort column: " + order );
        }
        return order;
    }
}
