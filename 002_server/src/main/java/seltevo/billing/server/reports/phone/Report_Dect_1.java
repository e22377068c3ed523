/*
 * Builds a Jasper report of IP telephony usage per service for one module. The constructor sets
 * the report id, and fillReportToStream reads the request parameters. It queries the module's
 * monthly session table, filtered by contract groups, service codes and hours, and groups the
 * sessions by service. Each group becomes a row of call count, minutes and cost, and running
 * totals of those columns go into the report parameters for the phone_dect_1 template. The session
 * table is chosen from the month of date1 alone.
 */
package seltevo.billing.server.reports.phone;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * IP телефония (контракты - прайс листы)
 * Аналитический отчёт по услугам IP телефонии.
 */
/**
 * @bgbilling.report public
 */
public class Report_Dect_1 extends BGJasperReport
{

	public Report_Dect_1()
	{
		id = "phone_dect_1";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
		try
		{
			Calendar date1 = TimeUtils.parseCalendar(getStringParam("date1"), "dd.MM.yyyy");
			Calendar date2 = TimeUtils.parseCalendar(getStringParam("date2"), "dd.MM.yyyy");
			int hour1 = Utils.parseInt(getStringParam("hour1"), -1);
			int hour2 = Utils.parseInt(getStringParam("hour2"), -1);
			String groups = getStringParam("gr");
			String sids = getStringParam("sids");
			// в запрос попадает только список кодов услуг
			if(sids != null)
				sids = sids.replaceAll("[^0-9,]", "");
			int mid = Utils.parseInt(getStringParam("mid"), -1);

			// If the start date or groups is missing, or mid is not above zero, the call ends
			// without writing anything to the stream.
			if(date1 == null || groups == null || mid <= 0)
			{

				return;
			}

			String tableName = ServerUtils.getModuleMonthTableName("log_session", date1.getTime(), mid);

			BGDataSource data = new BGDataSource();
			HashMap<String, String> params = new HashMap<String, String>();
			// monthNames is indexed with Calendar.MONTH, which counts January as zero.
			params.put("addInfo", " год: " + date1.get(Calendar.YEAR) + " месяц: " + TimeUtils.monthNames[date1.get(Calendar.MONTH)]);

			// If the month table doesn't exist, the report is still filled, with no rows and with
			// addInfo as its only parameter.
			if(ServerUtils.tableExists(con, tableName))
			{

				long groupMask = Utils.enumToMask(groups);
				StringBuilder query = new StringBuilder(300);
				// service is LEFT JOINed, but the log.hour conditions in WHERE still drop services
				// with no sessions in range, because comparisons with NULL fail.
				query.append("SELECT service.title, log.sid, COUNT(log.id), SUM(log.session_time), SUM(log.round_session_time), SUM(log.cost) FROM service LEFT JOIN ");
				query.append(tableName);
				query.append(" AS log ON service.id=log.sid");
				query.append(" LEFT JOIN contract ON contract.id=log.cid WHERE");
				query.append(" TO_DAYS(log.hour)>=TO_DAYS('");
				query.append(TimeUtils.format(date1, "yyyy-MM-dd"));
				query.append("') AND TO_DAYS(log.hour)<=TO_DAYS('");
				query.append(TimeUtils.format(date2, "yyyy-MM-dd"));
				query.append("')");

				// A zero mask adds no group filter. Otherwise a contract matches when its gr value
				// shares at least one bit with the mask.
				if(groupMask != 0)
				{
					query.append(" AND contract.gr&");
					query.append(groupMask);
					query.append(">0");
				}

				if(sids != null && sids.length() > 0)
				{
					query.append(" AND service.id IN (");
					query.append(sids);
					query.append(")");
				}

				// A bound of -1, the default when the parameter is absent or unreadable, switches
				// that bound off. Both bounds are inclusive, so hour1=9 and hour2=18 keep hours 9
				// through 18.
				if(hour1 >= 0)
				{
					query.append(" AND HOUR(log.hour)>=");
					query.append(hour1);
				}
				if(hour2 >= 0)
				{
					query.append(" AND HOUR(log.hour)<=");
					query.append(hour2);
				}

				query.append(" GROUP BY log.sid");

				PreparedStatement ps = con.prepareStatement(query.toString());
				ResultSet rs = ps.executeQuery();

				int count = 0;
				int amount = 0;
				int round_amount = 0;
				BigDecimal summa = new BigDecimal(0);

				while(rs.next())
				{

					HashMap<String, Object> row = new HashMap<String, Object>();
					row.put("title", rs.getString(1));
					row.put("sid", String.valueOf(rs.getInt(2)));

					int cnt = rs.getInt(3);
					count += cnt;
					row.put("count", String.valueOf(cnt));

					int amnt = rs.getInt(4);
					amount += amnt;
					// Session time is summed in seconds and shown as rounded minutes, so 150 s
					// gives 3. Each row is rounded separately from the totals: two rows of 90 s
					// show 2 each, while their 180 s total shows 3.
					row.put("amount", String.valueOf(Math.round(amnt / 60.0f)));

					amnt = rs.getInt(5);
					round_amount += amnt;
					row.put("round_amount", String.valueOf(Math.round(amnt / 60.0f)));

					BigDecimal cost = rs.getBigDecimal(6);
					summa = summa.add(cost);
					row.put("summa", Utils.formatCost(cost));

					data.addRow(row);

				}
				rs.close();
				ps.close();

				params.put("summa", Utils.formatCost(summa));
				params.put("amount", String.valueOf(Math.round(amount / 60.0f)));
				params.put("round_amount", String.valueOf(Math.round(round_amount / 60.0f)));
				params.put("count", String.valueOf(count));

			}
			// This runs whenever the checks above passed, whether or not any rows were found.
			fillReportToStream("phone_dect_1", out, params, data);

		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
