/*
 * Builds a per-dealer card movement report for one card module and renders it with the Jasper
 * template "card_dealer_card". For each dealer it runs three counts on the module's card_data
 * table: cards on hand at the start of the period, cards handed over within it, and cards
 * activated within it. It derives the closing balance from those three counts. Amount and service
 * filters are built once as a shared WHERE tail that is appended to every count. Rows and column
 * totals go into a BGDataSource and a parameter map, which are passed to the four-argument
 * fillReportToStream.
 */
package seltevo.billing.server.reports.card;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

public class Report_Card extends BGJasperReport
{
    public Report_Card()
    {
        // The id is set at construction and matches the template name used when filling.
        id = "card_dealer_card";
    }

    @Override
    public void fillReportToStream(OutputStream out)
    {
        // mid selects the card_data_ and card_dealer_ tables by suffix; it is parsed as an int, so
        // only a number can become part of a table name.
        int mid = Utils.parseInt( getStringParam( "mid" ), -1 );
        String dealer = getStringParam( "dealer" );

        String services = getStringParam( "services" );

        Date date1 = TimeUtils.parseDate( getStringParam("date1"), "dd.MM.yyyy" );
        Date date2 = TimeUtils.parseDate( getStringParam("date2"), "dd.MM.yyyy" );

        // Absent or unparsable input gives -1, and any value not above zero turns that amount
        // bound off below.
        float summa1 = Utils.parseFloat( getStringParam( "summa_from" ) , -1 );
        float summa2 = Utils.parseFloat( getStringParam( "summa_to" ) , -1 );

        // Without a positive module id and both dates, nothing is written to the stream.
        if( mid <= 0 || date1 == null || date2 == null )
            return;

        try
        {
            java.sql.Date sqlDate1 = TimeUtils.convertDateToSqlDate( date1 );
            java.sql.Date sqlDate2 = TimeUtils.convertDateToSqlDate( date2 );

            BGDataSource bds = new BGDataSource();
            StringBuffer buf = new StringBuffer();

            buf.append( "SELECT count(*) FROM card_data_" );
            buf.append( mid ).append( " WHERE did=?" );
            // The head ends with did=?, so the dealer id is parameter 1 in each of the three
            // counts.
            String queryStart = buf.toString();

            buf = new StringBuffer();

            if( summa1 > 0 )
            {
                // Amount bounds are inlined as float text and add no placeholders, so each count
                // has exactly three bind parameters.
                buf.append( " AND summa>=" ).append( summa1 );
            }
            if( summa2 > 0 )
            {
                buf.append( " AND summa<=" ).append( summa2 );
            }


            // A card matches if either its activation service or its payment service is in the
            // list; the outer parentheses keep the OR inside the surrounding AND chain.
            if( services != null && services.length() > 0 )
            {
                // The list is inlined into the SQL, so it must first contain only digits,
                // whitespace and commas; otherwise IllegalArgumentException is thrown and ends up
                // in the catch below.
                checkIdList( services );
                buf.append( " AND ( sid_act IN ( " ).append( services );
                buf.append( " ) OR sid_pay IN ( " ).append( services );
                buf.append( " ) ) " );

            }
            String queryEnd = buf.toString();

            // _query is an inherited field; here it lists dealers, optionally limited to the given
            // ids, sorted by title.
            _query = "SELECT id, title FROM card_dealer_" + mid;

            if( dealer != null && dealer.length() > 0 )
            {
                checkIdList( dealer );
                _query += " WHERE id IN ( " + dealer + " ) ";
            }
            _query += " ORDER BY title";


            PreparedStatement dealersPs = con.prepareStatement( _query );
            ResultSet rs = dealersPs.executeQuery();

            // Totals across all dealers, later passed to the template as sum1 to sum4.
            int vhod_ost_sum = 0;
            int prihod_sum = 0;
            int activated_sum = 0;
            int ish_ost_sum = 0;

            while( rs.next() )
            {
                int vhod_ost = 0;
                int prihod = 0;
                int activated = 0;
                int ish_ost = 0;

                Map<String, Object> row = new HashMap<String, Object>();

                int dealer_id = rs.getInt( 1 );
                String dealer_title = rs.getString( 2 );

                // cards on hand at the start of the period
                buf = new StringBuffer( queryStart );
                // A card counts as on hand at the start if it was given to the dealer before date1
                // and either has no activation date or was activated on or after date1.
                buf.append( " AND d_date<?" ).append( " AND ( isNull( date ) OR date>=? )" );
                buf.append( queryEnd );

                int i = 1;
                PreparedStatement ps = con.prepareStatement( buf.toString() );
                ps.setInt( i++, dealer_id );
                ps.setDate( i++, sqlDate1 );
                // date1 is bound twice, once for d_date<? and once for date>=?.
                ps.setDate( i++, sqlDate1 );

                ResultSet rs1 = ps.executeQuery();
                if( rs1.next() )
                {
                    vhod_ost = rs1.getInt( 1 );
                }
                rs1.close();
                ps.close();


                // cards handed to the dealer within the period
                buf = new StringBuffer( queryStart );
                // Handovers are counted on d_date from date1 to date2, with both ends included.
                buf.append( " AND d_date>=?" ).append( " AND d_date<=?" );
                buf.append( queryEnd );


                i = 1;
                ps = con.prepareStatement( buf.toString() );
                ps.setInt( i++, dealer_id );
                ps.setDate( i++, sqlDate1 );
                ps.setDate( i++, sqlDate2 );

                rs1 = ps.executeQuery();
                if( rs1.next() )
                {
                    prihod = rs1.getInt( 1 );
                }
                rs1.close();
                ps.close();

                // cards activated within the period
                buf = new StringBuffer( queryStart );
                // The upper bound date2 + 1 day makes the whole of date2 count.
                buf.append( " AND status>1 AND date>=?" ).append( " AND date<DATE_ADD( ?, INTERVAL 1 DAY )" );

                buf.append( queryEnd );


                i = 1;
                ps = con.prepareStatement( buf.toString() );
                ps.setInt( i++, dealer_id );
                ps.setDate( i++, sqlDate1 );
                // date2 is the argument to DATE_ADD, so the upper bound becomes the start of the
                // following day.
                ps.setDate( i++, sqlDate2 );

                rs1 = ps.executeQuery();
                if( rs1.next() )
                {
                    activated = rs1.getInt( 1 );
                }
                rs1.close();
                ps.close();

                // Closing balance is opening plus received minus activated; for example, 10 on
                // hand, 5 received and 3 activated give 7.
                ish_ost = vhod_ost + prihod - activated;

                // The dealer title goes under col1 and the four counts, as strings, under col2 to
                // col5.
                row.put( "col1", dealer_title );
                row.put( "col2", String.valueOf( vhod_ost ) );
                row.put( "col3", String.valueOf( prihod ) );
                row.put( "col4", String.valueOf( activated ) );
                row.put( "col5", String.valueOf( ish_ost ) );

                bds.addRow( row );

                vhod_ost_sum += vhod_ost;
                prihod_sum += prihod;
                activated_sum += activated;
                ish_ost_sum += ish_ost;
            }
            rs.close();
            dealersPs.close();

            String reportTitle = "Отчет по карточкам";

            StringBuffer addInfo = new StringBuffer( "Период: " );
            addInfo.append( TimeUtils.format( date1, "dd.MM.yyy" ) ).append( " - " ).append( TimeUtils.format( date2, "dd.MM.yyy" ) );
            // The amount part is added only when at least one bound is set; an unset side is left
            // empty around the dash, so summa_from 100 alone gives "100.0 - ".
            if( summa1 > 0 || summa2 > 0 )
            {
                addInfo.append( " c\u0443\u043c\u043c\u0430 " );
                if( summa1 > 0 )
                {
                    addInfo.append( summa1 );
                }
                addInfo.append( " - " );
                if( summa2 > 0 )
                {
                    addInfo.append( summa2 );
                }

            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put( "reportTitle", reportTitle );
            params.put( "addInfo", addInfo.toString() );

            params.put( "sum1", String.valueOf( vhod_ost_sum ) );
            params.put( "sum2", String.valueOf( prihod_sum ) );
            params.put( "sum3", String.valueOf( activated_sum ) );
            params.put( "sum4", String.valueOf( ish_ost_sum ) );

            // This call is the four-argument overload, which takes the template name, stream,
            // parameters and rows; it is not the method it is called from.
            fillReportToStream( "card_dealer_card", out, params, bds );

        }
        catch( Exception ex )
        {
            // Any SQL, validation or rendering failure is only printed; the caller sees no
            // exception, and the stream may be left empty.
            ex.printStackTrace();
        }
    }

    // only comma-separated numeric ids may be put into an IN ( ... ) clause
    private static void checkIdList( String ids )
    {
        // matches requires the whole string to fit the pattern, so "1, 2,3" passes while "1;2"
        // fails; callers only call this for non-empty strings.
        if( !ids.matches( "[\\d\\s,]+" ) )
        {
            throw new IllegalArgumentException( "Invalid id list: " + ids );
        }
    }
}
