/*
 * Lists the contracts stored in one dump (dump_id) with address, fio value, phones, a date
 * parameter and a group title. The parameter ids to read come from the module setting
 * report.contract_base.options. Parsing that setting builds the phone join lists; the SQL then
 * gets one LEFT JOIN per parameter and an INNER JOIN to the dump values table, and the ids are
 * bound in the same order. Each row becomes a map keyed contract, street, house, frac, flat, room,
 * fio, phone, date and group, which is passed to the inherited fillReportToStream overload.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

public class Report_ContractBase extends BGJasperReport
{
    /**
     * TABLE_DUMP_VALUES links a dump id to its contracts through columns dump_id and cid, and the
     * INNER JOIN on it limits the result to one dump.
     */
    public static final String TABLE_DUMP = "report_contractbase_dumps",
            TABLE_DUMP_VALUES = "report_contractbase_dump_values";
    
    public Report_ContractBase()
    {
        id = "kernel_contract_contract_base";        
    }
    
    @Override
    public void fillReportToStream( OutputStream out ) throws Exception
    {
        try {
            int dumpId = Utils.parseInt( getStringParam( "dump_id" ) );
            
            // Parameter ids default to 0 when their option is missing; they are still bound, so
            // that join then looks for pid=0.
            int FIO_PID = 0;
            int ADDRS_PID = 0;
            List<Integer> PHONE_PID = new ArrayList<Integer>();
            int DATE_PID = 0;

            List<String> phoneParamTable = new ArrayList<String>();
            List<String> phoneColumn = new ArrayList<String>();
            
            Map<Long, String> groups = new HashMap<Long, String>();

            String options = moduleSetup.get( "report.contract_base.options", "" );

            // Options are semicolon-separated key:value pairs, for example
            // "fio_pid:5;phone_pid1:7;phone_pid2<phone>:8;groups:0=>A,3=>B". Keys not recognised
            // below are ignored.
            StringTokenizer st = new StringTokenizer( options, ";" );
            
            while( st.hasMoreTokens() ) {
                String[] key_value = st.nextToken().split( ":" );

                if( key_value[0].equals( "addrs_pid" ) ) {
                    ADDRS_PID = Utils.parseInt( key_value[1] );
                }
                else if( key_value[0].equals( "fio_pid" ) ) {
                    FIO_PID = Utils.parseInt( key_value[1] );
                }
                else if( key_value[0].startsWith( "phone_pid" ) ) {
                    if( key_value[0].endsWith( "<phone>" ) ) {
                        phoneParamTable.add( "contract_parameter_type_phone" );
                        phoneColumn.add( "value" );
                    }
                    else {
                        phoneParamTable.add( "contract_parameter_type_1" );
                        phoneColumn.add( "val" );
                    }

                    PHONE_PID.add( Utils.parseInt( key_value[1] ) );
                }
                else if( key_value[0].equals( "date_pid" ) ) {
                    DATE_PID = Utils.parseInt( key_value[1] );
                }
                else if( key_value[0].equals( "groups" ) ) {
                    StringTokenizer stGroups = new StringTokenizer( key_value[1], "," );

                    while( stGroups.hasMoreTokens() ) {
                        String[] id_title = stGroups.nextToken().split( "=>" );
                        // Group ids become single-bit masks, so "3=>B" maps 8 to title B.
                        groups.put( 1L << Utils.parseInt( id_title[0] ), id_title[1] );
                    }
                }
            }
            
            // Produces concat( '', IF( ISNULL( phone0.val ), '', phone0.val ), ' ', ... ). Each
            // phone is followed by a space and null phones become empty text; with no phone
            // options the result is concat( '' ).
            StringBuilder phoneSelect = new StringBuilder( 100 );
            phoneSelect.append( "concat( ''" );
            
            for( int i=0; i<phoneColumn.size(); i++ ) {
                phoneSelect.append( ", IF( ISNULL( " );
                phoneSelect.append( "phone" );
                phoneSelect.append( i );
                phoneSelect.append( "." );
                phoneSelect.append( phoneColumn.get( i ) );
                phoneSelect.append( " ), '', " );
                
                phoneSelect.append( "phone" );
                phoneSelect.append( i );
                phoneSelect.append( "." );
                phoneSelect.append( phoneColumn.get( i ) );
                
                phoneSelect.append( " ), ' '" );
            }
            
            phoneSelect.append( " )" );
            
            StringBuilder phoneJoins = new StringBuilder( 100 );
            
            // Joins are named phone0, phone1 and so on with the same index used in phoneSelect, so
            // each select term reads its own join.
            for( int i=0; i<phoneParamTable.size(); i++ ) {
                phoneJoins.append( "LEFT JOIN " );
                phoneJoins.append( phoneParamTable.get( i ) );
                phoneJoins.append( " AS phone" );
                phoneJoins.append( i );
                phoneJoins.append( " ON contract.id=phone" );
                phoneJoins.append( i );
                phoneJoins.append( ".cid AND phone" );
                phoneJoins.append( i );
                phoneJoins.append( ".pid=? " );
            }

            StringBuilder query = new StringBuilder( 200 );
            query.append ( "SELECT contract.gr, contract.title,  " );
            query.append( " street.title, house.house, house.frac, addr.flat, addr.room, " );
            query.append( " fio.val, " + phoneSelect.toString() + ", date.val " );
            query.append( " FROM contract " );

            query.append( " LEFT JOIN contract_parameter_type_2 AS addr ON contract.id=addr.cid AND addr.pid=? " );
            query.append( " LEFT JOIN address_house AS house ON addr.hid=house.id" );
            query.append( " LEFT JOIN address_street AS street ON house.streetid=street.id" );
            query.append( " LEFT JOIN contract_parameter_type_1 AS fio ON contract.id=fio.cid AND fio.pid=? " );
            query.append( phoneJoins.toString() );
            query.append( " LEFT JOIN contract_parameter_type_6 AS date ON contract.id=date.cid AND date.pid=? " );
            query.append( " INNER JOIN " ).append( TABLE_DUMP_VALUES );
            query.append( " AS dv ON dv.cid=contract.id AND dv.dump_id=?" );

            PreparedStatement ps = con.prepareStatement( query.toString() );

            // Bind order follows the placeholder order in the text: addr pid, fio pid, each phone
            // pid in join order, date pid, then dump id.
            int i = 1;

            ps.setInt( i++, ADDRS_PID );
            ps.setInt( i++, FIO_PID );

            for( int j=0; j<PHONE_PID.size(); j++ ) {
                ps.setInt( i++, PHONE_PID.get( j ) );
            }

            ps.setInt( i++, DATE_PID );
            ps.setInt( i++, dumpId );

            ResultSet rs = ps.executeQuery();

            BGDataSource bds = new BGDataSource();

            while( rs.next() ) {
                HashMap<String,Object> row = new HashMap<String,Object>();

                // Column 1 is gr, read after the others. From column 2 the fields follow the
                // select list, ending with the date at column 10.
                int pos = 2;
                row.put("contract",rs.getString(pos++));
                row.put("street",rs.getString(pos++));
                row.put("house",rs.getString(pos++));
                row.put("frac",rs.getString(pos++));
                row.put("flat",rs.getString(pos++));
                row.put("room",rs.getString(pos++));
                row.put("fio",rs.getString(pos++));
                row.put("phone",rs.getString(pos++));
                String date = TimeUtils.formatDate( rs.getDate( pos++ ) );

                row.put("date", date );
                row.put("group","");

                long group = rs.getLong(1);

                // The first group whose bit is set in gr supplies the title, and group stays ""
                // when none matches. HashMap order is unspecified, so when several groups match,
                // which title appears is not fixed.
                for (Map.Entry<Long, String> me : groups.entrySet()) {
                    if( (me.getKey()&group)>0 ) {
                        row.put( "group", me.getValue()  );
                        break;
                    }
                }

                bds.addRow(row);
            }
            rs.close();
            ps.close();

            Map<String, String> params = new HashMap<String, String>();

            fillReportToStream( id, out, params, bds );
        }
        catch( Exception ex ) {
            // Failures are rethrown unchanged to the caller.
            throw ex;
        }
    }
}
