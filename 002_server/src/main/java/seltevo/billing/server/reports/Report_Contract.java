/*
 * Builds the contract list report in one of three modes chosen by "mode": contracts opened in the
 * date range (0), closed in it (1), or existing at some point in it (any other value). Optional
 * filters are appended as SQL for the group mask, fc, pfid, the del flag, a title regex, a
 * list-type parameter and a date-type parameter. Numeric values are written into the text, while
 * dates and the mask are bound in the order their placeholders appear. Each row maps to col1
 * (title with comment) and col2 (formatted date). The row count goes to the report as "sum1",
 * together with a mode-specific "addInfo" caption.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;

import ru.seltevo.common.Utils;

/**
 * Отчет по договорам: открытые, закрытые или существующие в период. 
 */
public class Report_Contract extends BGJasperReport
{
    public Report_Contract()
    {
        id = "kernel_contract_contract";        
    }
    
    @Override
    public void fillReportToStream( OutputStream out )
    {
        try {
            String gr = getStringParam( "gr" );
            String mask = getStringParam("mask");
            int listParameterPid = Utils.parseInt( getStringParam( "listParameter_pid" ), 0 );
            String listParameterValues = getStringParam( "listParameter_values" );
            Calendar dateParameterDate1 = TimeUtils.parseCalendar( getStringParam("dateParameter_date1"), "dd.MM.yyyy" );
            Calendar dateParameterDate2 = TimeUtils.parseCalendar( getStringParam( "dateParameter_date2" ), "dd.MM.yyyy" );
            String dateParameterParameters = getStringParam( "dateParameter_parameters" );
            int mode = Utils.parseInt( getStringParam( "mode" ), 0 );
            int hiddenFilter = Utils.parseInt( getStringParam( "hf" ), 0 );

            StringBuffer query = new StringBuffer( "SELECT title, " );
            
            // Modes 0 and 2 display the opening date and every other mode the closing date, while
            // the WHERE branch below treats every mode other than 0 and 1 the way it treats 2.
            if( mode == 0 || mode == 2 )
                query.append( " DATE_FORMAT( date1, '%d.%m.%Y' ) " );
            else
                query.append( " DATE_FORMAT( date2, '%d.%m.%Y' ) " );

            query.append( "AS date, gr, comment " );
            query.append( " FROM contract ");
            
            // This join is added only under the same condition as the list.val IN filter below, so
            // the list alias exists wherever it is referenced.
            if( listParameterPid > 0 && Utils.notBlankString( listParameterValues ) )
                query.append( "LEFT JOIN contract_parameter_type_7 as list ON list.cid=contract.id AND list.pid=" + listParameterPid + " " );
            
            // The date range for these parameter ids sits in the ON clause, so contracts without a
            // matching value get NULL date columns, and the later "date.cid IS NOT NULL" keeps
            // only contracts with a value in range. These four placeholders come before the WHERE
            // ones in the text, so they are bound first.
            if( Utils.notBlankString( dateParameterParameters ) ) {
                query.append( "LEFT JOIN contract_parameter_type_6 as date ON date.cid=contract.id AND date.pid IN (" + toIdList( dateParameterParameters ) +")" );
                query.append( " AND( ? IS NULL OR date.val>=?  ) " );
                query.append( " AND ( ? IS NULL OR date.val<=? )" );
            }

            Date date1 = TimeUtils.convertDateToSqlDate( TimeUtils.parseDate( getStringParam("date1"), "dd.MM.yyyy" ) );
            Date date2 = TimeUtils.convertDateToSqlDate( TimeUtils.parseDate( getStringParam("date2"), "dd.MM.yyyy" ) );
            
            if( mode == 0 ) {
                query.append( " WHERE NOT ( date1 IS NULL ) " );
                query.append( " AND( ? IS NULL OR date1>=?  ) " );
                query.append( " AND ( ? IS NULL OR date1<=? )" );
            }
            else if( mode == 1 ) {
                query.append( " WHERE NOT ( date2 IS NULL ) " );
                query.append( " AND( ? IS NULL OR date2>=? ) " );
                query.append( " AND ( ? IS NULL OR date2<=? )" );
            }
            else {
                query.append( " WHERE NOT ( date1 IS NULL ) " );
                query.append( " AND ( ? IS NULL OR date2 IS NULL OR date2>=? ) " );
                query.append( " AND ( ? IS NULL OR date1 IS NULL OR date1<=? ) " );
            }
                            
            long grMask = Utils.enumToMask( gr );
            String groupMode = getStringParam( "group_mode" );
            
            // grMask must be positive. "or" needs at least one shared bit; any other non-empty
            // group_mode needs every bit of grMask to be set in gr.
            if( grMask > 0 && Utils.notEmptyString( groupMode ) ) {
                if( groupMode.equals( "or" ) ) {
                    query.append( "AND gr&" );
                    query.append( grMask );
                    query.append( ">0" );
                }
                else {
                    query.append( "AND gr&" );
                    query.append( grMask );
                    query.append( "=" );
                    query.append( grMask );
                }
            }
            
            int face = Utils.parseInt( getStringParam("face"), 0 );
            
            // face is shifted by one so that 0 can mean no filter: face 1 selects fc=0 and face 2
            // selects fc=1.
            if( face != 0 ) {
                query.append( " AND fc=" );
                query.append( face - 1 );
            }
            
            int firm = Utils.parseInt( getStringParam("firm"), 0 );
            
            if( firm != 0 ) {
                query.append( " AND pfid=" );
                query.append( firm );
            }

            // hf 1 keeps rows with del=0 and hf 2 keeps rows with del=1; any other value adds no
            // condition.
            switch( hiddenFilter ) {
                case 1:
                    query.append( " AND del=0" );
                    break;
                case 2:
                    query.append( " AND del=1" );
                    break;
            }

            if( Utils.notEmptyString( mask ) ) {
                query.append( " AND title REGEXP ?" );
            }
            
            if( listParameterPid > 0 && Utils.notBlankString( listParameterValues ) )
                query.append( " AND list.val IN (" + toIdList( listParameterValues ) + ")" );
            
            if( Utils.notBlankString( dateParameterParameters ) )
                query.append( " AND date.cid IS NOT NULL" );
            
            query.append( " ORDER BY title " );

            PreparedStatement ps = con.prepareStatement( query.toString() );
            
            // i holds the next placeholder index. The bindings must follow the order in which the
            // placeholders were appended above, or values land on the wrong conditions.
            int i = 1;
            
            if( Utils.notBlankString( dateParameterParameters ) ) {
                ps.setDate( i++, TimeUtils.convertCalendarToSqlDate( dateParameterDate1 ) );
                ps.setDate( i++, TimeUtils.convertCalendarToSqlDate( dateParameterDate1 ) );
                ps.setDate( i++, TimeUtils.convertCalendarToSqlDate( dateParameterDate2 ) );
                ps.setDate( i++, TimeUtils.convertCalendarToSqlDate( dateParameterDate2 ) );
            }
            
            ps.setDate( i++, TimeUtils.convertDateToSqlDate(date1) );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate(date1) );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate(date2) );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate(date2) );

            if( Utils.notEmptyString( mask ) )
                ps.setString( i++, mask );

            HashMap<String,String> params = new HashMap<String,String>();

            if( mode == 0 )
                params.put( "addInfo", "Открытые за период: "+TimeUtils.formatPeriod( date1, date2 ) );
            else if( mode == 1 )
                params.put( "addInfo", "Закрытые за период: "+TimeUtils.formatPeriod( date1, date2 ) );
            else
                params.put( "addInfo", "Существующие в период: "+TimeUtils.formatPeriod( date1, date2 ) );

            ResultSet rs = ps.executeQuery();
            
            BGDataSource bds = new BGDataSource();
            HashMap<Integer, Integer> groupCount = new HashMap<Integer, Integer>();
            
            while( rs.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();
                row.put( "col1", rs.getString( "title" )+" ("+rs.getString( "comment" )+") " );
                row.put( "col2", rs.getString( "date" ) );
                bds.addRow( row );

                long groups = rs.getLong( "gr" );
                addGroupCounts( groupCount, groups );
            }
            rs.close();
            ps.close();

            // sum1 is the number of rows added, which is the count of matching contracts.
            params.put("sum1", String.valueOf( bds.rows() ) );
            
            fillReportToStream( id, out, params, bds );
        }
        catch( Exception ex ) {
            // Any failure, such as an unparsable id list, is only printed, and the method returns
            // normally.
            ex.printStackTrace();
        }
    }
    
    /**
     * Turns a comma list into comma-joined longs and skips blank items; a non-numeric item throws
     * NumberFormatException, which the caller's catch prints.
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
     * For each bit index from 0 to 31 that is set in group, increments counts under that index,
     * starting at 1 the first time. For example, group 5 (bits 0 and 2) adds one to keys 0 and 2.
     */
    private void addGroupCounts( HashMap<Integer, Integer> counts, long group )
    {
        for( int i=0; i<32; i++ ) {
            if( (group&(1<<i))>0 ) {
                Integer key = new Integer(i);
                Integer cnt = counts.get( key );
                int new_cnt = cnt==null ? 1 : cnt.intValue()+1;
                counts.put( key, new Integer( new_cnt ) );
            }
        }        
    }
}
