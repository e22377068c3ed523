/*
 * Sums traffic per service over a date range from one module's month table and renders it with the
 * "ipn_traffic" template. Optional filters narrow it by contract group mask and by hour bounds.
 * Each service's byte sum becomes whole megabytes, and the "sum" parameter holds the total of
 * those values. Nothing is written to the stream unless date1, gr and a positive mid are all
 * given.
 */
package seltevo.billing.server.reports.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class Report_Traffic extends BGJasperReport
{
	public Report_Traffic()
	{
		id = "ipn_traffic";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
		try
		{
			Calendar date1 = TimeUtils.parseCalendar(getStringParam("date1"),"dd.MM.yyyy");
			Calendar date2 = TimeUtils.parseCalendar(getStringParam("date2"),"dd.MM.yyyy");
			// -1 means no bound; each hour condition is added only for values of 0 or more.
			int hour1= Utils.parseInt(getStringParam("hour1"),-1);
			int hour2= Utils.parseInt(getStringParam("hour2"),-1);
			String groups = getStringParam("gr");
			int mid = Utils.parseInt(getStringParam("mid"),-1);
			
			// Таблица для запроса статистики
			if (date1 != null && groups != null && mid>0)
			{
				// The table is chosen by date1's month alone; date2 only bounds the dt column.
				String tableName = ServerUtils.getModuleMonthTableName("ipn_contract_data", date1.getTime(), mid);

				BGDataSource data = new BGDataSource();
				Map<String, String> params = new HashMap<String, String>();

				if (ServerUtils.tableExists(con, tableName))
				{
					long groupMask = Utils.enumToMask(groups);
					
					StringBuffer query = new StringBuffer(350);
					query.append("SELECT t3.title AS c1, SUM( t1.amount ) AS c2");
					query.append(" FROM ");
					query.append(tableName);
					query.append(" AS t1, ");
					query.append(" contract AS t2, ");
					query.append(" service AS t3 ");
					query.append(" WHERE t1.cid=t2.id AND t1.sid=t3.id ");
					// A zero mask adds no group condition.
					if(groupMask != 0)
					{
						// A contract matches when its gr shares at least one bit with the mask.
						query.append(" AND t2.gr & ");
						query.append(groupMask);
						query.append(">0 ");
					}
					// Both date bounds are inclusive and use the yyyy-MM-dd text form.
					query.append(" AND dt>='");
					query.append(TimeUtils.format(date1, "yyyy-MM-dd"));
					query.append("' AND dt<='");
					query.append(TimeUtils.format(date2, "yyyy-MM-dd"));
					query.append("' ");
					if(hour1 >= 0)
					{
						query.append(" AND hh>=");
						query.append(hour1);
					}
					if(hour2 >= 0)
					{
						query.append(" AND hh<=");
						query.append(hour2);
					}
					query.append(" GROUP BY t1.sid");
					
					PreparedStatement ps = con.prepareStatement(query.toString());
					ResultSet rs = ps.executeQuery();

					Map<String, Object> row;
					DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,###,###");
					long itog = 0;

					while (rs.next())
					{
						row = new HashMap<String, Object>();
						
						row.put("col1", rs.getString(1));
						// Integer division truncates, so 3500000 bytes shows as 3 MB. itog adds
						// the truncated values, so the total equals the sum of the shown rows.
						long amount = rs.getLong(2) / (1024 * 1024);
						row.put("col2", df.format(amount));
						itog += amount;

						data.addRow(row);
					}

					rs.close();
					ps.close();

					// Set only when the table exists, so a missing table renders with no rows and
					// no "sum".
					params.put("sum", df.format(itog));
				}
				fillReportToStream("ipn_traffic", out, params, data);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
