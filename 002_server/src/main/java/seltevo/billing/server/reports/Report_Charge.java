/*
 * Builds the contract charge report. It reads a date range, a type list, a group filter, a title
 * mask and a sort order from string params, then runs one SQL query over contract, contract_charge
 * and contract_charge_types. Each result row becomes a map keyed col1..col6, and the amounts are
 * totalled along the way. The rows and the total, as param "sum", go to the inherited
 * fillReportToStream overload under the id set in the constructor. Numeric lists and the ORDER BY
 * text are put into the SQL text only after toIdList and checkOrder have validated them; the dates
 * and the mask are bound as parameters.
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

import ru.seltevo.common.Utils;

public class Report_Charge extends BGJasperReport
{
    /**
     * One ORDER BY item: a word or dotted name such as t1.title, optionally followed by asc or
     * desc in any case, with whitespace allowed around it.
     */
    private static final Pattern ORDER_ITEM = Pattern.compile( "\\s*[\\w.]+(\\s+(?i:asc|desc))?\\s*" );

    public Report_Charge()
    {
        id = "kernel_contract_charge";        
    }
    
    @Override
    public void fillReportToStream( OutputStream out )
    {
        try {            
            Date date1 = TimeUtils.convertDateToSqlDate( TimeUtils.parseDate( getStringParam("date1"), "dd.MM.yyyy" ) );
            Date date2 = TimeUtils.convertDateToSqlDate( TimeUtils.parseDate( getStringParam("date2"), "dd.MM.yyyy" ) );
            String types = getStringParam( "pt" );
            String groups = getStringParam( "gr" );
            String sortColumn = getStringParam( "sortCol" );
            String mask = getStringParam( "mask" );
            String groupMode = getStringParam( "group_mode" );
            
	    // If any of these three params is null, no query runs and nothing is written to out.
	    if( types != null && groups != null && sortColumn != null ) {
		long groupMask = Utils.enumToMask( groups );                    
                
                String query = "SELECT t1.title AS c1, " +
                           "t1.comment AS c2, "+
                           "t2.summa AS c3, " +
                           "t2.dt AS c4, "+
                           "t3.title AS c5, " +
                           "t2.comment AS c6 "+
                           "FROM "+
                           " contract AS t1, contract_charge AS t2, contract_charge_types AS t3 "+
                           " WHERE t1.id=t2.cid AND t3.id=t2.pt AND ( t2.dt >= ? OR ISNULL( ? ) ) "+
                           "  AND ( t2.dt <= ? OR ISNULL( ? ) ) ";
                
                // A zero mask or an empty group_mode adds no group filter. With mask 5, "or" keeps
                // contracts whose gr shares any bit with 5; any other mode requires gr & 5 = 5, so
                // all of those bits must be set.
                if( groupMask!=0 && Utils.notEmptyString( groupMode ) ) {
                    if( groupMode.equals("or") )
                        query += " AND t1.gr & "+groupMask+" > 0 ";
                    else
                        query += " AND t1.gr & "+groupMask+"="+groupMask + " ";
                }
                if( types != null && types.length() > 0 )
                    query += "AND t2.pt IN ( " + toIdList( types ) + " ) ";                

                if( Utils.notEmptyString( mask ) )
                    query += "AND t1.title REGEXP ? ";
                                        
                // checkOrder throws for an empty sortCol or for any item outside ORDER_ITEM; the
                // catch below prints the exception and nothing is written.
                query += "ORDER BY "+checkOrder( sortColumn );

                // Placeholders 1 to 4 are the two date pairs. The group mask, types and order are
                // written into the text rather than bound, so the mask, when present, is
                // placeholder 5. A null date makes its ISNULL( ? ) true, which leaves that end of
                // the range open.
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
                        HashMap<String,Object> row = new HashMap<String,Object>();
                        row.put("col1",rs.getString(1));
                        row.put("col2",rs.getString(2));
                    
                        String summa = rs.getString(3);
                        // Amounts are read as strings and summed as BigDecimal so the total keeps
                        // exact decimal digits; toPlainString below writes it without exponent
                        // notation.
                        sum = sum.add( new BigDecimal( summa ) );
                        row.put("col3", summa );
                    
                        row.put("col4",TimeUtils.format(rs.getDate(4),"dd.MM.yyyy"));
                        row.put("col5",rs.getString(5));
                        row.put("col6",rs.getString(6));
                    
                        data.addRow( row );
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
     * Turns a comma list into comma-joined longs: " 3, ,5" becomes "3,5". Blank items are skipped,
     * and a non-numeric item makes Long.parseLong throw.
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

    private static String checkOrder( String order )
    {
        // The -1 limit keeps trailing empty items, so "c1," fails the pattern instead of being
        // accepted.
        for( String item : order.split( ",", -1 ) ) {
            if( !ORDER_ITEM.matcher( item ).matches() )
                throw new IllegalArgumentException( "Invalid sort column: " + order );
        }
        return order;
    }
}
