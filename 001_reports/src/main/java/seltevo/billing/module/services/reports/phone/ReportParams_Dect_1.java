/*
 * Builds the parameter form for a phone report over a date range, an hour range, services and
 * contract groups. The constructor lays out period and hours panels above a tabbed pane holding
 * the service and group lists, and sets the period to today. setData makes two requests with one
 * Request object, first for contract groups and then for the module's services. It fills each list
 * only when that reply's status checks out. putReportParams copies the selections, dates and hours
 * into _reportParams.
 */
package seltevo.billing.module.services.reports.phone;

import seltevo.billing.module.common.BGControlPanelHours;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Dect_1 extends ReportParams
{
	private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays();
	private BGControlPanelHours hoursPanel = new BGControlPanelHours();
	private BGControlPanelListSelect groupsPanel = new BGControlPanelListSelect();
	private BGControlPanelListSelect servicePanel = new BGControlPanelListSelect();

	public ReportParams_Dect_1()
	{
		super();
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		periodPanel.setDate(new GregorianCalendar());
	}

	private void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());
		JTabbedPane jTabbedPane1 = new JTabbedPane();
		// Added before the groups tab, so services is the first tab shown.
		jTabbedPane1.add(servicePanel, "Услуги");
		add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(hoursPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The tabbed pane alone has non-zero weights and takes any spare room.
		add(jTabbedPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		jTabbedPane1.add(groupsPanel, "Группы договоров");

		servicePanel.setBorder(new BGTitleBorder(" Услуги"));
		groupsPanel.setBorder(new BGTitleBorder(" Группы "));
		periodPanel.setBorder(new BGTitleBorder(" Период "));
		// Keeps the services list at least 100 pixels high, preferring 150, so the tab stays
		// usable when the window is small.
		servicePanel.setMinimumSize(new Dimension(100, 100));
		servicePanel.setPreferredSize(new Dimension(100, 150));

	}

	public void setData()
	{
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ListGroups");
		Document doc = getDocument(request);

		if(ClientUtils.checkStatus(doc))
		{
			ClientUtils.buildList(groupsPanel.getList(), XMLUtils.getNode(doc, "groups"));
		}

		// наполняем список услуг

		request.setModule("service");
		// The same Request is reused. Setting module and action here switches it to the service
		// list, and mid picks the report's module.
		request.setAction("GetServiceList");
		request.setAttribute("mid", reportMid);

		doc = getDocument(request);

		if(ClientUtils.checkStatus(doc))
		{
			ClientUtils.buildList(servicePanel.getList(), XMLUtils.getNode(doc, "services"));
		}

	}

	protected void putReportParams()
	{
		_reportParams.put("gr", groupsPanel.getListValues());
		_reportParams.put("date1", periodPanel.getDateString1());
		_reportParams.put("date2", periodPanel.getDateString2());
		_reportParams.put("hour1", hoursPanel.getHour1());
		_reportParams.put("hour2", hoursPanel.getHour2());
        // sids carries the chosen services, while gr carries the chosen contract groups.
        _reportParams.put("sids", servicePanel.getListValues());

	}
}
