/*
 * Lists one module's sessions between two dates, each with its contract title, start time,
 * duration, cost, numbers, disconnect cause, and four attributes taken from the request text in
 * the linked server log row. The tables of each month are queried in turn with the same date
 * bounds and filter, and the rows are appended in month order to one data source, which is then
 * filled with a row count. Failures propagate to the caller.
 */
package seltevo.billing.server.reports.voiceip;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class Report_Session extends BGJasperReport
{
    public Report_Session()
    {
        id = "voiceip_session";
    }

    @Override
    public void fillReportToStream(OutputStream out) throws Exception
    {
        String dc = getStringParam( "dc" );
        int mid = Utils.parseInt( getStringParam( "mid" ), -1 );
        // Mode 2 turns the disconnect-cause filter into NOT IN; any other value, including the
        // default 1, keeps IN.
        int mode = Utils.parseInt( getStringParam( "mode" ), 1 );
        Date date1 = TimeUtils.parseDate( getStringParam( "date1" ), "dd.MM.yyyy" );
        Date date2 = TimeUtils.parseDate( getStringParam( "date2" ), "dd.MM.yyyy" );

        if(mid > 0 && date1 != null && date2 != null)
        {

        	try {

        		BGDataSource bds = new BGDataSource();

        		// The tables of each month from date1's to date2's are read in turn. Those of date1's
        		// month must exist, a missing one throws; a later month without them is skipped.
        		Calendar month = TimeUtils.convertDateToCalendar(date1);
        		// Starting on day 1 lets the loop reach date2's month even when date2's day is
        		// earlier than date1's; for example, 20.01 to 05.03 visits January, February and
        		// March, then stops at 01.04.
        		month.set(Calendar.DAY_OF_MONTH, 1);
        		for (; !month.getTime().after(date2); month.add(Calendar.MONTH, 1)) {
        			String sessionTableName = ServerUtils.getModuleMonthTableName("log_session", month.getTime(), mid);
        			String serverLogTableName = ServerUtils.getModuleMonthTableName("log_server", month.getTime(), mid);
        			if (month.getTime().after(date1) && !(ServerUtils.tableExists(con, sessionTableName) && ServerUtils.tableExists(con, serverLogTableName)))
        				continue;

        			StringBuffer buf = new StringBuffer();

        			buf.append("SELECT t4.title, t1.session_start, t1.session_time, ");
					buf.append("t1.session_cost, CONCAT( t1.from_number, '/', t1.to_number ), ");
					buf.append("t1.dc, t2.requests ");
					buf.append(" FROM ");
					buf.append(sessionTableName); buf.append(" AS t1, ");
					buf.append(serverLogTableName); buf.append(" AS t2, ");
					buf.append("user_login_"); buf.append(mid); buf.append(" AS t3, ");
					buf.append(" contract AS t4 ");
					buf.append(" WHERE t1.lr=t2.id AND t1.lid=t3.id AND t3.cid=t4.id AND ");
					// The full date1 to date2 range is bound in every month's query; each pass
					// differs only in its tables.
					buf.append(" t1.session_start>=? AND t1.session_start<DATE_ADD( ?, INTERVAL 1 DAY ) ");

					// comma separated disconnect causes, bound as parameters
					String[] dcCodes = null;
					if (dc != null && dc.length() != 0) {
						dcCodes = dc.split(",");
						buf.append(" AND t1.dc ");
						// With mode 2, sessions with any of the listed causes are excluded instead
						// of selected.
						if (mode == 2)
							buf.append(" NOT ");
						buf.append(" IN ( ");
						for (int i = 0; i < dcCodes.length; i++) {
							buf.append(i == 0 ? "?" : ", ?");
						}
						buf.append( " ) ");
					}

					buf.append(" ORDER BY t1.session_start");

					PreparedStatement ps = con.prepareStatement(buf.toString());
					// Dates take placeholders 1 and 2, and the cause codes take index 3 onward,
					// matching the order of the query text.
					ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
					ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
					if (dcCodes != null) {
						for (int i = 0; i < dcCodes.length; i++) {
							ps.setString(3 + i, dcCodes[i].trim());
						}
					}

					ResultSet rs = ps.executeQuery();

					while(rs.next()) {

						Map<String, Object> row = new HashMap<String, Object>(10);

						row.put("col1", rs.getString(1));
						row.put("col2", TimeUtils.format(TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2)), "dd.MM.yyyy HH:mm:ss"));
						row.put("col3", rs.getString(3));
						row.put("col4", rs.getString(4));
						row.put("col5", rs.getString(5));
						row.put("col6", rs.getString(6));

						// The raw request text of the server log row feeds the four attribute
						// columns below.
						String requests = rs.getString(7);

						// Attributes fill col7 to col10, after the six fixed columns.
						addAttr(row, requests, "NAS-IP-Address", 7);
						addAttr(row, requests, "h323-remote-address", 8);
						addAttr(row, requests, "h323-connect-time", 9);
						addAttr(row, requests, "h323-disconnect-time", 10);

						bds.addRow(row);
					}

					rs.close();
					ps.close();
        		}

				Map<String, String> params = new HashMap<String, String>();

				params.put("count", String.valueOf(bds.rows()));

				fillReportToStream("voiceip_session", out, params, bds);

        	} catch(Exception ex) {
        		// Rethrown unchanged, so a missing first-month table or an SQL error reaches the
        		// caller, and no report is filled.
        		throw ex;
        	}
        }

    }

    /**
     * Puts the text after the first "attrName=" in requests, up to the end of that line, since "."
     * stops at line breaks, into column colN, or " - " when there is no match; for example,
     * "h323-connect-time=10:00" gives "10:00". attrName is part of a regex, and the pattern is
     * compiled anew on each call.
     */
    private void addAttr(Map<String, Object> row, String requests, String attrName, int column) {

    	Pattern pattern =  Pattern.compile(attrName+"=(.+)");
    	Matcher m = pattern.matcher(requests);

    	if(m.find()) {
    		row.put("col"+column, m.group(1));
    	} else {
    		row.put("col"+column, " - ");
    	}

    }

}
