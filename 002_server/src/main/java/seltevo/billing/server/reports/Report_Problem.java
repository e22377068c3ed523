/*
 * Builds a report of problem-register entries opened within a period, optionally narrowed to
 * listed group, executor and category ids, and passes the rows and totals to the inherited Jasper
 * fill method. A single SQL query finds the problems. For each problem, a second prepared query
 * fetches that problem's executors, and a weight of one is split equally among them; these weights
 * are summed as a total. Opening and closing user ids are turned into names through a user map
 * that is loaded once per fill. Any exception is printed and swallowed, so the output stream may
 * receive nothing.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class Report_Problem extends BGJasperReport
{
	/**
	 * Prepared on the first getExecutors call and kept for the life of this report object, so
	 * later calls only rebind the problem id.
	 */
	private PreparedStatement psExecutors;

	public Report_Problem()
	{
		super();

		// Identifier handed to the base fill method at the end of fillReportToStream.
		id = "ru.seltevo.bgbilling.plugins.crm_register_problem";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
		try
		{
			// Loads every user once, so each row's open and close uid lookups are map reads rather
			// than queries.
			Map<Integer, User> usersMap = new UserManager(con).getUsersMap();

			Period period = getPeriod();
			// Each filter goes through onlyIds, so a value with any other character becomes null
			// and that filter is skipped as though it were absent.
			String groups = onlyIds(getStringParam("group"));
			String category = onlyIds(getStringParam("category"));
			String executors = onlyIds(getStringParam("executor"));

			// Both ends of the period are required; if either is null, nothing is written to out.
			if(period.getDateFrom() != null && period.getDateTo() != null)
			{
				StringBuffer query = new StringBuffer();

				query.append("SELECT register_problem.id,");
				query.append("register_problem.open_uid,");
				query.append("register_problem.open_dt,");
				query.append("register_problem.close_uid,");
				query.append("register_problem.close_dt,");
				query.append("register_category.title,");
				query.append("register_problem.comment, ");

				query.append("GROUP_CONCAT(DISTINCT contract.title SEPARATOR ', ') AS contracts ");

				query.append("FROM register_problem ");
				query.append("LEFT JOIN register_call ON register_call.rpid=register_problem.id ");
				query.append("LEFT JOIN contract ON register_call.cid=contract.id ");
				query.append("LEFT OUTER JOIN register_category ON register_problem.cat=register_category.id ");

				// Group and executor filters are inner joins, which keeps only problems linked to
				// at least one listed id.
				if(Utils.notEmptyString(groups))
				{
					query.append("INNER JOIN register_problem_group ON ");
					query.append("register_problem.id=register_problem_group.riid ");
					query.append(" AND register_problem_group.gid IN ( ");
					query.append(groups);
					query.append(" ) ");
				}
				if(Utils.notEmptyString(executors))
				{
					query.append("INNER JOIN register_problem_executor ON ");
					query.append("register_problem.id=register_problem_executor.rid ");
					query.append(" AND register_problem_executor.eid IN ( ");
					query.append(executors);
					query.append(" ) ");
				}

				// TO_DAYS compares whole days, so both ends are inclusive and time of day is
				// ignored: a problem opened late on the last day still matches.
				query.append("WHERE TO_DAYS(register_problem.open_dt)>=TO_DAYS('");
				query.append(TimeUtils.format(period.getDateFrom(), "yyyy-MM-dd"));
				query.append("') AND TO_DAYS(register_problem.open_dt)<=TO_DAYS('");
				query.append(TimeUtils.format(period.getDateTo(), "yyyy-MM-dd"));
				query.append("') ");
				if(Utils.notEmptyString(category))
				{
					query.append("AND register_problem.cat IN ( ");
					query.append(category);
					query.append(" ) ");
				}

				// Grouping by problem id collapses the rows multiplied by the call, contract, group
				// and executor joins, and DISTINCT lists every linked contract once per row.
				query.append("GROUP BY register_problem.id ");
				query.append("ORDER BY register_problem.open_dt");

				BGDataSource data = new BGDataSource();

				// Running total of per-problem executor weights, reported as sum2.
				float weightSum = 0;

				Map<String, Object> row;

				StringBuffer executorsSb = new StringBuffer(100);

				int problemID;
				float weight;

				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(query.toString());

				while(rs.next())
				{
					row = new HashMap<>();

					row.put("col1", rs.getString("contracts"));
					// The assignment inside valueOf keeps the id for the executor lookup on the
					// next line.
					row.put("col2", String.valueOf(problemID = rs.getInt(1)));

					List<String> executorsList = getExecutors(con, problemID);

					// With 4 executors each gets 0.25 and the problem adds 0.25 to the sum; with
					// no executors the weight is 0, and the zero check avoids dividing by zero.
					weight = executorsList.size() > 0 ? 1.0f / executorsList.size() : 0.0f;
					weightSum += weight;

					row.put("col4", Utils.formatCost(weight));

					// formatUser adds the user's name only when the uid is found in the map; the
					// columns used are the open uid and open time.
					row.put("col5", formatUser(usersMap, rs.getInt(2), TimeUtils.convertTimestampToCalendar(rs.getTimestamp(3))));
					row.put("col6", formatUser(usersMap, rs.getInt(4), TimeUtils.convertTimestampToCalendar(rs.getTimestamp(5))));

					row.put("col7", rs.getString(6));

					// The buffer is reused across rows and cleared here, so each row lists only
					// its own executors, joined as "A, B".
					executorsSb.setLength(0);
					for(String executor : executorsList)
					{
						if(executorsSb.length() > 0)
							executorsSb.append(", ");
						executorsSb.append(executor);
					}
					row.put("col8", executorsSb.toString());

					row.put("col9", rs.getString(7));

					data.addRow(row);
				}

				rs.close();
				st.close();

				Map<String, String> params = new HashMap<>();
				// After GROUP BY there is one row per problem, so sum1 is the number of problems
				// found.
				params.put("sum1", String.valueOf(data.rows()));
				params.put("sum2", Utils.formatCost(weightSum));

				fillReportToStream(id, out, params, data);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// accepts only comma-separated numeric id lists, anything else is dropped
	private static String onlyIds(String value)
	{
		// The empty string also matches, and the notEmptyString checks in the caller then skip it.
		return value != null && value.matches("[\\d,\\s]*") ? value : null;
	}

	private String formatUser(Map<Integer, User> users, int uid, Calendar date)
	{
		// Produces the time as dd.MM.yy HH:mm, followed by " (name)" when the uid maps to a known
		// user.
		StringBuffer result = new StringBuffer(100);

		result.append(TimeUtils.format(date, "dd.MM.yy HH:mm"));

		User user = users.get(new Integer(uid));
		if(user != null)
		{
			result.append(" (");
			result.append(user.getName());
			result.append(")");
		}

		return result.toString();
	}

	private List<String> getExecutors(Connection con, int problemID) throws SQLException
	{
		List<String> result = new ArrayList<>();

		// Prepared on first use; every later call reuses the same statement on the connection
		// passed that first time.
		if(psExecutors == null)
		{
			String query = "SELECT re.title FROM register_problem_executor AS rpe LEFT JOIN register_executor AS re " +
					"ON rpe.eid=re.id WHERE rpe.rid=?";
			psExecutors = con.prepareStatement(query);
		}
		psExecutors.setInt(1, problemID);

		// Because of the LEFT JOIN, an executor link with no register_executor row yields a null
		// title, and it still counts toward the weight.
		ResultSet rs = psExecutors.executeQuery();
		while(rs.next())
			result.add(rs.getString(1));
		rs.close();

		return result;
	}
}
