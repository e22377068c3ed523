/*
 * Computes one month's reward for an agent contract. Reward percentages per service are read from
 * the agent contract's parameters, as named by the "sid:pid;..." services setting. Every top-level
 * contract whose agent parameter holds the agent's id is then examined, its positive account
 * charges for the month are summed per service (sub-contracts included), and VAT, VAT-inclusive
 * sum and reward are derived for each row. The rows and running totals feed the Jasper data source
 * and parameters. The VAT percent and its mode, the fixed-price services and the agent parameter
 * id all come from moduleSetup. Exceptions are printed and swallowed.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class Report_Reward  extends BGJasperReport
{
	/**
	 * These split the services setting, e.g. "5:12;7:13": ";" separates entries, and ":" separates
	 * a service id from the parameter id that holds its percent.
	 */
	private static final Pattern colonPat = Pattern.compile(":");
	private static final Pattern semicolonPat = Pattern.compile(";");

	public Report_Reward()
	{
		super();

		id = "kernel_contract_reward";
	}

	@Override
	public void fillReportToStream(OutputStream out)
	{
		try
		{
			int agentCid = Utils.parseInt(getStringParam("cid"), -1);
			Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");
			// Type-8 parameter whose value on a client contract is the agent contract id; it is
			// used to select the client contracts.
			int agentParamId = moduleSetup.getInt("reports.reward.agent.pid", -1);

			// The setting is a whole percent, and its sign picks the VAT mode below.
			float ndsMultiplier = moduleSetup.getInt("reports.reward.nds", 0);
			HashSet<Integer> fixedPriceSet = new HashSet<>(Utils.toIntegerList(moduleSetup.get("reports.reward.services.fixed", "")));

			HashMap<Integer, Float> servicesRewards = new HashMap<>();

			// Setting 20 gives 0.2, and VAT is added on top of sums; setting -20 gives 1.2, and
			// sums are treated as already including VAT.
			ndsMultiplier /= 100.0f;
			boolean ndsInSumm;
			if(ndsMultiplier < 0)
			{
				ndsInSumm = true;
				ndsMultiplier = Math.abs(ndsMultiplier) + 1.0f;
			}
			else
				ndsInSumm = false;


			HashMap<String, String> params = new HashMap<>();
			// Calendar.MONTH is 0-based, which matches indexing into monthNames.
			params.put("date", TimeUtils.monthNames[date.get(Calendar.MONTH)]+" "+ date.get(Calendar.YEAR));

			Contract agentContract = new ContractManager(con).getContractById(agentCid);
			params.put("contractTitle", agentContract.getTitle());
			params.put("contractComment", agentContract.getComment());
			BGDataSource bds = new BGDataSource();

			float totalReward = 0;
			float totalSummNds = 0;
			float totalNds = 0;
			float totalSumm = 0;

			// найдем услуги, за которые будем считать вознаграждение, их проценты
			PreparedStatement ps = con.prepareStatement("SELECT val FROM contract_parameter_type_1 WHERE cid=? AND pid=?");
			ps.setInt(1, agentCid);

			// Entries without exactly one colon, or with a non-positive service id, are skipped.
			// If the query returns several rows, the last positive value wins, and a zero or
			// unparsable value leaves the service unrewarded.
			for(String par : semicolonPat.split(moduleSetup.get("reports.reward.services", "")))
			{
				String[] p = colonPat.split(par);

				if(p.length == 2)
				{
					int sid = Utils.parseInt(p[0], 0);
					if(sid > 0)
					{
						ps.setInt(2, Utils.parseInt(p[1], 0));
						ResultSet rs = ps.executeQuery();
						while(rs.next())
						{
							float val = Utils.parseFloat(rs.getString(1), 0.0f);
							if(val > 0)
								servicesRewards.put(sid, val);
						}
					}
				}
			}
			ps.close();

			// если сервисов для вознаграждения нет, то и искать не будем
			if(servicesRewards.size() > 0)
			{
				HashMap<Integer, String> serviceTitles = new HashMap<>();

				StringBuilder query = new StringBuilder(100);
				query.append("SELECT COUNT(sid), sid, SUM(summa) FROM contract_account");// 0 - количество, 1 - sid, 2 - summ
				// The placeholders are year and month; summa>0 leaves refunds and zero rows out of
				// the sums.
				query.append(" WHERE yy=? AND mm=? AND summa>0 AND sid IN (");
				for(Integer sid : servicesRewards.keySet())
				{
					query.append(sid);
					query.append(',');
				}
				// Drops the trailing comma; the map is non-empty here, so at least one id comes
				// before it.
				query.setLength(query.length()-1);
				query.append(')');

				PreparedStatement getServiceTitlePS = con.prepareStatement("SELECT title FROM service WHERE id=?");

				// scid<=0 keeps only top-level contracts; sub-contracts are reached through their
				// parent below.
				ps = con.prepareStatement("SELECT params.cid, contract.title, contract.comment, contract.scid, contract.sub_list FROM contract_parameter_type_8 as params LEFT JOIN contract ON contract.id=params.cid WHERE params.val=? AND params.pid=? AND contract.scid<=0");
				ps.setInt(1, agentCid);
				ps.setInt(2, agentParamId);

				ResultSet contractRS = ps.executeQuery();

				PreparedStatement getSubContract = con.prepareStatement("SELECT id FROM contract WHERE scid=?");
				ResultSet subRs;

				while(contractRS.next())
				{
					int cid = contractRS.getInt(1);
					String contract = String.valueOf(cid);
					String contractTitle = contractRS.getString(2);
					String contractComment = contractRS.getString(3);

					int scid = contractRS.getInt("scid");
					String cids;

					// scid -1 marks a parent, and its sub-contracts (scid equal to its id) are
					// summed under the parent's row: parent 10 with subs 11 and 12 gives
					// "10,11,12".
					if(scid == -1)
					{
						getSubContract.setInt(1, cid);
						subRs = getSubContract.executeQuery();

						StringBuilder subCids = new StringBuilder();

						while(subRs.next())
						{
							subCids.append(subRs.getInt(1));
							subCids.append(',');
						}
						subRs.close();

						if(subCids.length() > 0)
						{
							subCids.setLength(subCids.length() -1);
							cids = cid + "," + subCids.toString();
						}
						else
							cids = String.valueOf(cid);
					}
					else
						cids = String.valueOf(cid);

					// Prepared once per contract because the IN list changes, and closed after its
					// rows are read.
					PreparedStatement accountPS = con.prepareStatement(query.toString()+" AND cid IN ("+ cids +") GROUP BY sid");
					accountPS.setInt(1, date.get(Calendar.YEAR));
					// Adding 1 turns the 0-based Calendar.MONTH into 1 to 12.
					accountPS.setInt(2, date.get(Calendar.MONTH) + 1);

					ResultSet rs = accountPS.executeQuery();

					int num;
					int sid;
					float summ, summNds, nds, rewardPercent, reward;
					String service;

					while(rs.next())
					{
						num = rs.getInt(1);
						sid = rs.getInt(2);
						summ = rs.getFloat(3);

						// With VAT included, multiplier 1.2 and summ 120 give nds 20 and summNds
						// 120; with VAT added, multiplier 0.2 and summ 100 give nds 20 and summNds
						// 120.
						if(ndsInSumm)
						{
							summNds = summ;
							nds = summ - summ / ndsMultiplier;
						}
						else
						{
							nds = summ * ndsMultiplier;
							summNds = summ + nds;
						}

						rewardPercent = servicesRewards.get(sid);
						// The reward is taken from summ as read, e.g. 120 at 10 percent gives 12,
						// so in included mode it contains the VAT.
						reward = summ * rewardPercent / 100.0f;

						totalSumm += summ;
						totalNds += nds;
						totalSummNds += summNds;
						totalReward += reward;

						// найти название услуги и добавить в список, если еще нет
						service = serviceTitles.get(sid);
						// Titles are cached per service; if no title row exists, service stays
						// null and is queried again for the next row.
						if(service == null)
						{
							getServiceTitlePS.setInt(1, sid);
							ResultSet getServiceTitleRS = getServiceTitlePS.executeQuery();
							while(getServiceTitleRS.next())
							{
								service = getServiceTitleRS.getString(1);
								serviceTitles.put(sid, service);
							}
						}

						HashMap<String, Object> row = new HashMap<>();
						row.put("cid", contract);
						row.put("contract", contractTitle);
						row.put("contractComment", contractComment);
						row.put("service", service);
						row.put("summ", Utils.formatCost(summ));
						// Fixed-price services show a unit price and a count: summ 300 over 3
						// charges gives price 100 and num 3. Other services show one line carrying
						// the whole sum.
						if(fixedPriceSet.contains(sid))
						{
							row.put("price", Utils.formatCost(summ/num));
							row.put("num", String.valueOf(num));
						}
						else
						{
							row.put("price", Utils.formatCost(summ));
							row.put("num", "1");
						}
						row.put("nds", Utils.formatCost(nds));
						row.put("summnds", Utils.formatCost(summNds));
						row.put("percent", Utils.formatCost(rewardPercent));
						row.put("reward", Utils.formatCost(reward));

						bds.addRow(row);
					}
					accountPS.close();
				}
				ps.close();
				getSubContract.close();

				getServiceTitlePS.close();
			}

			// When no service has a reward configured, all totals stay zero and the report is
			// still filled with no rows.
			params.put("summ", Utils.formatCost(totalSumm));
			params.put("nds", Utils.formatCost(totalNds));
			params.put("summnds", Utils.formatCost(totalSummNds));
			params.put("reward", Utils.formatCost(totalReward));

			Calendar now = new GregorianCalendar();

			// Date the report is generated.
			params.put("now", TimeUtils.formatDate(now));

			// Adds a month, moves to its first day and steps back one day, giving the last day of
			// the report month: mid-February yields the end of February.
			now = (Calendar) date.clone();
			now.add(Calendar.MONTH, 1);
			now.set(Calendar.DAY_OF_MONTH, 1);
			now.add(Calendar.DAY_OF_MONTH, -1);

			params.put("month", TimeUtils.formatDate(now));

			fillReportToStream(id, out, params, bds);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
