/*
 * Builds the tariff report form: a single date and a list of tariff plans. The date defaults to
 * today, setData loads the plans through the tariff module's ListTariffPlans action, and
 * putReportParams sends the selected tariffs and the date.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Tariff extends ReportParams
{
	private BGControlPanelDate date;
	private BGControlPanelListSelect tariffs;
	
	public ReportParams_Tariff()
	{
		date = new BGControlPanelDate();
		tariffs = new BGControlPanelListSelect();
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Runs after jbInit, so the date panel is already placed when it is set to today.
		date.setDateCalendar(new GregorianCalendar());
	}
	
	private void jbInit() throws Exception
	{
		this.setLayout(new GridBagLayout());
		
		this.add(date, new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		tariffs.setBorder(new BGTitleBorder(" Тарифы "));
		// Only the tariff list has vertical weight, so it takes all extra height while the date
		// row stretches only in width.
		this.add(tariffs, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
	}
	
	@Override
	public void setData()
	{
		Request req = new Request();
		req.setModule("tariff");
		req.setAction("ListTariffPlans");
		
		Document doc = getDocument(req);
		
		// If the status check fails, the tariff list stays empty and nothing else is reported.
		if(ClientUtils.checkStatus(doc))
			ClientUtils.buildList(tariffs.getList(), XMLUtils.getNode(doc, "tariffPlans"));
	}

	@Override
	protected void putReportParams()
	{
		_reportParams.put("tariffs", tariffs.getListValues());
		_reportParams.put("date", date.getDateString());
	}
}
