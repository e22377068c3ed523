/*
 * Lists each contract with the tariff plan in force on a given date, optionally limited to listed
 * plan ids, and counts the distinct contracts per plan as totals. Two queries share the same
 * filter and date binding: the first yields the rows sorted by plan title, and the second counts
 * contracts grouped by plan into a map keyed by plan title. Exceptions are printed and swallowed.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class Report_Tariff extends BGJasperReport
{
	public Report_Tariff()
	{
		super();

		id = "kernel_contract_tariff";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
		try
		{
			String tariffs = getStringParam("tariffs");
			Date date = TimeUtils.convertDateToSqlDate(TimeUtils.parseDate(getStringParam("date"), "dd.MM.yyyy"));

			// An empty list, or one with characters other than digits, commas and whitespace,
			// becomes null, which removes the plan filter so all plans are reported.
			if(tariffs != null)
			{
				if(tariffs.length() == 0)
					tariffs = null;
				else if(!tariffs.matches("[\\d,\\s]*"))
					tariffs = null;
			}

			String query = "SELECT DISTINCT contract.id, contract.title, contract.comment, plan.id as plan_id, plan.title as plan_title FROM contract_tariff as tariff LEFT JOIN tariff_plan " +
					"as plan ON plan.id=tariff.tpid LEFT JOIN contract ON contract.id=tariff.cid WHERE ";
			if(tariffs != null)
				query += " tariff.tpid IN (" + tariffs + ") AND ";
			// A null start or end date counts as unbounded, and both bounds include the date.
			// Pairs with no matching plan or contract are excluded despite the LEFT JOINs.
			query += "((tariff.date1 IS NULL OR tariff.date1<=?) AND (tariff.date2 IS NULL OR tariff.date2>=?)) AND !(plan.id IS NULL) AND !(contract.id IS NULL) ORDER BY plan_title";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setDate(1, date);
			ps.setDate(2, date);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("addInfo", "За дату: " + TimeUtils.formatDate(date));

			ResultSet rs = ps.executeQuery();
			BGDataSource bds = new BGDataSource();
			while(rs.next())
			{
				HashMap<String, Object> row = new HashMap<String, Object>();
				// String concatenation prints a null comment as "null".
				row.put("contract", rs.getString("title") + " (" + rs.getString("comment") + ") ");
				row.put("plan", rs.getString("plan_title"));
				bds.addRow(row);
			}
			rs.close();
			ps.close();

			HashMap<String, String> total = new HashMap<String, String>();
			// Totals are keyed by plan title, so two plans sharing a title leave only the last
			// count in the map.
			query = "SELECT plan.id, plan.title as plan_title, COUNT(DISTINCT tariff.cid) FROM contract_tariff as tariff LEFT JOIN tariff_plan as plan ON plan.id=tariff.tpid " +
					"LEFT JOIN contract ON contract.id=tariff.cid WHERE ";
			if(tariffs != null)
				query += " tariff.tpid IN (" + tariffs + ") AND ";
			query += "((tariff.date1 IS NULL OR tariff.date1<=?) AND (tariff.date2 IS NULL OR tariff.date2>=?)) AND !(plan.id IS NULL) AND !(contract.id IS NULL) GROUP BY tariff.tpid";
			ps = con.prepareStatement(query);
			ps.setDate(1, date);
			ps.setDate(2, date);
			rs = ps.executeQuery();
			while(rs.next())
				total.put(rs.getString(2), String.valueOf(rs.getInt(3)));
			rs.close();
			ps.close();
			params.put("total", total);

			fillReportToStream(id, out, params, bds);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
