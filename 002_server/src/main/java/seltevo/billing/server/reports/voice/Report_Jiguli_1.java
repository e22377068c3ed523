/*
 * Builds a Jasper report of incoming and outgoing call counts, durations and costs for a list of
 * contracts over a period, split by contract and destination, plus totals per contract. Both come
 * from the module's monthly log_session table, picked by date1's month, with destination titles
 * taken from phone_dest_<mid>. The main path runs two joined queries. If either throws
 * SQLException, a fallback runs simpler queries twice each, once per session type, and merges the
 * two passes in hash maps. Detail rows go to the data source, and per-contract totals go to the
 * total parameter, keyed by contract title.
 */
package seltevo.billing.server.reports.voice;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Телефония. Справка о фактическом потреблении по услугам. Пример.
 */
/**
 * @bgbilling.report public
 */
public class Report_Jiguli_1 extends BGJasperReport
{

	@Override
	public void fillReportToStream(OutputStream out)
	{

		int mid = Utils.parseInt(getStringParam("mid"), -1);
		Calendar date1 = null, date2 = null;
		String sdate1 = getStringParam("date1");
		String sdate2 = getStringParam("date2");
		if(sdate1 != null)
			date1 = TimeUtils.convertStringToCalendar(sdate1);
		if(sdate2 != null)
			date2 = TimeUtils.convertStringToCalendar(sdate2);
		// Only digits and commas survive the cleanup below, so "12, 15a" becomes "12,15". The
		// resulting list is pasted into every IN clause.
		String contracts = getStringParam("contracts");
		// в запрос попадает только список кодов договоров
		if(contracts != null)
			contracts = contracts.replaceAll("[^0-9,]", "");

		// Without a positive mid and both dates, the method returns before writing anything.
		if(mid <= 0 || date1 == null || date2 == null)
			return;

		try
		{
			// This stays null when the month table doesn't exist. The template is then filled with
			// a null data source and an empty parameter map.
			BGDataSource bds = null;
			HashMap<String, Object> params = new HashMap<String, Object>();

			String sessionTableName = ServerUtils.getModuleMonthTableName("log_session", date1.getTime(), mid);
			if(ServerUtils.tableExists(con, sessionTableName))
			{
				// For example, mid 3 reads destinations from phone_dest_3.
				String destTableName = "phone_dest_" + mid;
				// Keyed by contract title, so two contracts with the same title share one entry
				// and the later row replaces the earlier one.
				HashMap<String, HashMap<String, Object>> total = new HashMap<String, HashMap<String, Object>>();

				// Incoming (type 1) and outgoing (type 2) sessions are aggregated separately per
				// contract and destination, then joined onto each contract and destination pair
				// with traffic in at least one direction, so a row holds one contract's figures.
				String query = "SELECT contract.title as contract, contract.comment as contract_comment, dest.title, ins.num_in, outs.num_out, ins.time_in, outs.time_out, ins.cost_in, outs.cost_out "
						+ "FROM " + destTableName + " as dest "
						+ "INNER JOIN (SELECT DISTINCT cid, dest_code FROM " + sessionTableName + " WHERE type IN (1, 2) AND cid IN (" + contracts + ") AND TO_DAYS(session_start)>=TO_DAYS(?) AND TO_DAYS(session_start)<=TO_DAYS(?)) as pair ON dest.id=pair.dest_code "
						+ "LEFT JOIN (SELECT cid, dest_code, COUNT(id) as num_in, SUM(session_time) as time_in, SUM(session_cost) as cost_in "
						+ "FROM " + sessionTableName + " WHERE type=1 AND cid IN (" + contracts + ") AND TO_DAYS(session_start)>=TO_DAYS(?) AND TO_DAYS(session_start)<=TO_DAYS(?) "
						+ "GROUP BY cid, dest_code) as ins ON pair.cid=ins.cid AND pair.dest_code=ins.dest_code "
						+ "LEFT JOIN (SELECT cid, dest_code, COUNT(id) as num_out, SUM(session_time) as time_out, SUM(session_cost) as cost_out "
						+ "FROM " + sessionTableName + " WHERE type=2 AND cid IN (" + contracts + ") AND TO_DAYS(session_start)>=TO_DAYS(?) AND TO_DAYS(session_start)<=TO_DAYS(?) "
						+ "GROUP BY cid, dest_code) as outs ON pair.cid=outs.cid AND pair.dest_code=outs.dest_code "
						+ "LEFT JOIN contract ON pair.cid=contract.id";

				try
				{
					// Each derived table takes its own date pair, so parameters 1 to 6 are start,
					// end, start, end, start, end.
					PreparedStatement ps = con.prepareStatement(query);
					ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
					ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
					ps.setDate(5, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(6, TimeUtils.convertCalendarToSqlDate(date2));

					ResultSet rs = ps.executeQuery();
					// If the totals query below fails, the fallback assigns a new data source, so
					// the detail rows are rebuilt rather than added twice.
					bds = new BGDataSource();

					while(rs.next())
					{

						HashMap<String, Object> row = new HashMap<String, Object>(10);
						// Column names come from the aliases in the query, and title is the
						// destination title.
						row.put("contract", rs.getString("contract"));
						row.put("contract_comment", rs.getString("contract_comment"));
						row.put("dest", rs.getString("title"));

						// getInt gives 0 for SQL NULL. A pair with traffic in only one direction
						// therefore shows 0 calls and 0 time on the other side.
						row.put("num_in", String.valueOf(rs.getInt("num_in")));
						row.put("num_out", String.valueOf(rs.getInt("num_out")));
						row.put("time_in", Utils.formatSessionTime(rs.getInt("time_in")));
						row.put("time_out", Utils.formatSessionTime(rs.getInt("time_out")));
						row.put("cost_in", Utils.formatCost(rs.getBigDecimal("cost_in")));
						row.put("cost_out", Utils.formatCost(rs.getBigDecimal("cost_out")));

						bds.addRow(row);
					}

					ps.close();
					rs.close();

					// The totals reuse the two per-type derived tables without the destination
					// split, so only four date parameters are needed. The WHERE keeps only
					// contracts that have sessions of either type.
					query = "SELECT contract.title as contract, ins.num_in, outs.num_out, ins.time_in, outs.time_out, ins.cost_in, outs.cost_out "
							+ "FROM contract "
							+ "LEFT JOIN (SELECT cid, COUNT(id) as num_in, SUM(session_time) as time_in, SUM(session_cost) as cost_in "
							+ "FROM " + sessionTableName + " WHERE type=1 AND cid IN (" + contracts + ") AND TO_DAYS(session_start)>=TO_DAYS(?) AND TO_DAYS(session_start)<=TO_DAYS(?) "
							+ "GROUP BY cid) as ins ON ins.cid=contract.id "
							+ "LEFT JOIN (SELECT cid, COUNT(id) as num_out, SUM(session_time) as time_out, SUM(session_cost) as cost_out "
							+ "FROM " + sessionTableName + " WHERE type=2 AND cid IN (" + contracts + ") AND TO_DAYS(session_start)>=TO_DAYS(?) AND TO_DAYS(session_start)<=TO_DAYS(?) "
							+ "GROUP BY cid) as outs ON outs.cid=contract.id "
							+ "WHERE ins.cid=contract.id OR outs.cid=contract.id";

					ps = con.prepareStatement(query);
					ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
					ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));

					rs = ps.executeQuery();
					while(rs.next())
					{

						HashMap<String, Object> row = new HashMap<String, Object>(10);
						row.put("num_in", String.valueOf(rs.getInt("num_in")));
						row.put("num_out", String.valueOf(rs.getInt("num_out")));
						row.put("time_in", Utils.formatSessionTime(rs.getInt("time_in")));
						row.put("time_out", Utils.formatSessionTime(rs.getInt("time_out")));
						row.put("cost_in", Utils.formatCost(rs.getBigDecimal("cost_in")));
						row.put("cost_out", Utils.formatCost(rs.getBigDecimal("cost_out")));

						// Unlike the detail rows, total rows carry no contract or destination
						// fields; the contract title is the map key instead.
						total.put(rs.getString("contract"), row);
					}

				} catch(SQLException ex)
				{

					// Fallback path: one query filtered by session type is run first with type 1
					// for incoming calls and then with type 2 for outgoing calls. Parameters 2 and
					// 3 hold the dates.
					query = "SELECT sess.cid, dest.id, contract.title as contract, contract.comment as contract_comment, dest.title, COUNT(sess.id) as num, SUM(sess.session_time) as stime, SUM(sess.session_cost) as cost FROM " + destTableName + " as dest "
							+ "LEFT JOIN " + sessionTableName + " as sess ON (dest.id=sess.dest_code AND sess.type=? AND sess.cid IN (" + contracts + ") AND TO_DAYS(sess.session_start)>=TO_DAYS(?) AND TO_DAYS(sess.session_start)<=TO_DAYS(?)) "
							+ "LEFT JOIN contract ON sess.cid=contract.id "
							+ "WHERE dest.id=sess.dest_code " + "GROUP BY sess.cid, sess.dest_code";

					PreparedStatement ps = con.prepareStatement(query);
					ps.setInt(1, 1);
					ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
					ResultSet rs = ps.executeQuery();

					HashMap<String, HashMap<String, Object>> map = new HashMap<String, HashMap<String, Object>>(100);

					bds = new BGDataSource();
					while(rs.next())
					{

						HashMap<String, Object> row = new HashMap<String, Object>(10);
						bds.addRow(row);
						row.put("contract", rs.getString("contract"));
						row.put("contract_comment", rs.getString("contract_comment"));
						row.put("dest", rs.getString("title"));
						row.put("num_in", String.valueOf(rs.getInt("num")));
						row.put("num_out", String.valueOf(0));
						row.put("time_in", Utils.formatSessionTime(rs.getInt("stime")));
						row.put("time_out", Utils.formatSessionTime(0));
						row.put("cost_in", Utils.formatCost(rs.getBigDecimal("cost")));
						row.put("cost_out", Utils.formatCost(0.0f));

						// Each key joins the contract id and the destination id, so contract 15
						// and destination 7 give "15_7". This lets the outgoing pass find the
						// incoming row of the same pair.
						map.put(rs.getInt("cid") + "_" + rs.getInt("id"), row);
					}
					// Only the type parameter is replaced. The date parameters set earlier stay
					// bound, because JDBC keeps parameter values until they are set again or
					// cleared.
					ps.setInt(1, 2);
					rs = ps.executeQuery();
					HashMap<String, Object> row = null;
					while(rs.next())
					{
						String key = rs.getInt("cid") + "_" + rs.getInt("id");
						row = map.get(key);
						// A pair with outgoing calls only gets a new row with zero incoming
						// figures. That row is added to the data source after all rows of the
						// incoming pass.
						if(row == null)
						{
							row = new HashMap<String, Object>(10);
							row.put("contract", rs.getString("contract"));
							row.put("contract_comment", rs.getString("contract_comment"));
							row.put("dest", rs.getString("title"));
							row.put("num_in", String.valueOf(0));
							row.put("time_in", Utils.formatSessionTime(0));
							row.put("cost_in", Utils.formatCost(0.0f));
							bds.addRow(row);
						}

						row.put("num_out", String.valueOf(rs.getInt("num")));
						row.put("time_out", Utils.formatSessionTime(rs.getInt("stime")));
						row.put("cost_out", Utils.formatCost(rs.getBigDecimal("cost")));

					}

					// The per-contract totals follow the same two-pass merge. map2 indexes them by
					// contract id, so the outgoing pass finds its row even when titles repeat,
					// while total itself stays keyed by title.
					HashMap<Integer, HashMap<String, Object>> map2 = new HashMap<Integer, HashMap<String, Object>>(100);
					query = "SELECT contract.id, contract.title as contract, COUNT(sess.id) as num, SUM(sess.session_time) as stime, SUM(sess.session_cost) as cost FROM contract "
							+ "LEFT JOIN " + sessionTableName + " as sess ON (sess.cid=contract.id AND sess.type=? AND sess.cid IN (" + contracts + ") AND TO_DAYS(sess.session_start)>=TO_DAYS(?) AND TO_DAYS(sess.session_start)<=TO_DAYS(?)) "
							+ "WHERE sess.cid=contract.id " + "GROUP BY sess.cid;";

					ps = con.prepareStatement(query);
					ps.setInt(1, 1);
					ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
					ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
					rs = ps.executeQuery();
					while(rs.next())
					{
						row = new HashMap<String, Object>(10);
						row.put("num_in", String.valueOf(rs.getInt("num")));
						row.put("num_out", String.valueOf(0));
						row.put("time_in", Utils.formatSessionTime(rs.getInt("stime")));
						row.put("time_out", Utils.formatSessionTime(0));
						row.put("cost_in", Utils.formatCost(rs.getBigDecimal("cost")));
						row.put("cost_out", Utils.formatCost(0.0f));

						map2.put(rs.getInt("id"), row);
						total.put(rs.getString("contract"), row);
					}

					ps.setInt(1, 2);
					rs = ps.executeQuery();
					while(rs.next())
					{

						row = map2.get(rs.getInt("id"));
						if(row == null)
						{
							row = new HashMap<String, Object>(10);
							row.put("num_in", String.valueOf(0));
							row.put("time_in", Utils.formatSessionTime(0));
							row.put("cost_in", Utils.formatCost(0.0f));
							map2.put(rs.getInt("id"), row);
							total.put(rs.getString("contract"), row);
						}

						row.put("num_out", String.valueOf(rs.getInt("num")));
						row.put("time_out", Utils.formatSessionTime(rs.getInt("stime")));
						row.put("cost_out", Utils.formatCost(rs.getBigDecimal("cost")));
					}
				}
				// total and period are set only when the session table exists.
				params.put("total", total);
				params.put("period", TimeUtils.formatPeriod(date1, date2));
			}
			// Both query paths fill the same voice_jiguli_1 template with the same row and
			// parameter keys.
			fillReportToStream("voice_jiguli_1", out, params, bds);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}
}
