/*
 * Builds a monthly per-contract traffic report from one module's month table, then renders it with
 * the Jasper template named by id. Request parameters pick the month, module, display unit and an
 * optional service list. One query sums usage per contract and service, and a second sums it per
 * service. The totals rows go into the same data source after every detail row. When the month
 * table is absent, the template still gets the header parameters but no rows.
 */
package seltevo.billing.server.reports.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class Report_Telekey_1 extends BGJasperReport
{
	public Report_Telekey_1()
	{
		// Template id passed to fillReportToStream at the end of the report build.
		id = "ipn_contract_traffic_account";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
		try
		{
			//Параметры в запрос
			int unit = Utils.parseInt(getStringParam("unit"), 0);
			// Defaults to -1 when absent; it picks the module whose month table is read.
			int mid = Utils.parseInt(getStringParam("mid"), -1);
			String services = getStringParam("services");
			// Only the year and month of this date are used, for the header text and the table
			// name.
			Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");
			
			HashMap<String, Object> params = new HashMap<String, Object>();

			// Calendar.MONTH is zero-based, so it indexes monthNames directly.
			params.put("addInfo", " год: "+date.get(Calendar.YEAR)+" месяц: "+TimeUtils.monthNames[date.get(Calendar.MONTH)]);
			
			// Raw sums are divided by del, so unit 2 turns 3145728 into 3145728 / 1048576 = 3.
			// Unit 4 keeps del at 1 because it sums hours, and unknown units keep 1 and set no
			// "unit" label.
			int del = 1;
			switch(unit)
			{
				case 1: del = 1024; params.put("unit", "КБ"); break;
				case 2: del = 1024 * 1024; 	params.put("unit", "МБ"); break;
				case 3: del = 1024 * 1024 * 1024; params.put("unit", "ГБ"); break;
				case 4:	params.put("unit", "Часы"); break;
			}
			
			DecimalFormat df = new DecimalFormat("### ### ### ### ##0.00");
			BGDataSource bds = new BGDataSource();
			
			String table = ServerUtils.getModuleMonthTableName("ipn_contract_data", date.getTime(),mid);
 			// A missing table skips both queries, leaving bds empty.
 			if (ServerUtils.tableExists(con, table))
			{
 				StringBuffer query = new StringBuffer("SELECT contract.title, contract.comment, service.title, SUM(");
 				// Hours mode sums the hh column instead of amount, in this query and again in the
 				// totals query.
 				if(unit==4)
 					query.append("account.hh");
 				else
 					query.append("account.amount");
 					
				// The LEFT JOINs keep usage rows whose contract or service is absent, and those
				// titles come back null.
				query.append(") as amount FROM " + table + " AS account LEFT JOIN contract ON account.cid=contract.id LEFT JOIN service ON account.sid=service.id");
				//Запрос с фильтрами
				StringBuffer filterString = new StringBuffer();

				//фильтр по услугам (только список кодов через запятую)
				if(services != null && services.length() > 0 && services.matches("[\\d\\s,]+"))
				{
					// The list is spliced in only when it holds nothing but digits, whitespace and
					// commas, so "1, 3" gives IN (1, 3). Any other value drops the filter and
					// counts all services, and filterString is reused unchanged in the totals
					// query.
					filterString.append(" WHERE account.sid IN (");
					filterString.append(services);
					filterString.append(")");
				}
				query.append(filterString);
				query.append(" GROUP BY account.cid, account.sid");
								
				try
				{
					PreparedStatement ps = con.prepareStatement(query.toString());
					ResultSet trafficRS = ps.executeQuery();
					while (trafficRS.next())
					{
						// Column 4 is the SUM alias; it is read as a long and then scaled by del.
						double amount = (double) trafficRS.getLong(4) / del;
						Map<String, Object> row = new HashMap<String, Object>();
						row.put("contract", trafficRS.getString(1));
						row.put("comment", trafficRS.getString(2));
						row.put("service", trafficRS.getString(3));
						row.put("amount", df.format(amount));
						
						bds.addRow(row);
					}
					trafficRS.close();
					ps.close();
					
					//Запрос для итогов по услуге
					query = new StringBuffer("SELECT service.title, SUM(");
	 				if(unit==4)
	 					query.append("account.hh");
	 				else
	 					query.append("account.amount");
	 					
					query.append(") FROM " + table + " AS account LEFT JOIN contract ON account.cid=contract.id LEFT JOIN service ON account.sid=service.id ");
					query.append(filterString);
					// Grouping by service alone gives one total per service across all contracts.
					query.append(" GROUP BY account.sid");
					ps = con.prepareStatement(query.toString());
					trafficRS = ps.executeQuery();
					while (trafficRS.next())
					{
						double amount = (double) trafficRS.getLong(2) / del;
						Map<String, Object> row = new HashMap<String, Object>();
						
						// Totals rows are marked by this label in the contract column, with an
						// empty comment.
						row.put("contract", "\u00a0Итого:");
						row.put("comment", "");
						row.put("service", trafficRS.getString(1));
						row.put("amount", df.format(amount));
						bds.addRow(row);
					}
					
					trafficRS.close();
					ps.close();
				}
				catch (SQLException ex)
				{
					// The error is printed, and the report is still rendered with whatever rows
					// were already added.
					ex.printStackTrace();
				}
			}
			fillReportToStream(id, out, params, bds);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
