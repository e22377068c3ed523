/*
 * Builds the parameter form for the report on requests: a date period above tabs listing groups,
 * categories and executors. The constructor lays out the panels and presets the period to
 * yesterday through today. setData fills the three lists from crm plugin actions, each taken from
 * the response's "list" node. putReportParams then writes the period and the three selections into
 * _reportParams.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Параметры формирования отчета по Обращениям
 */
public class ReportParams_Problem extends ReportParams 
{
	private BGControlPanelPeriod periodPanel;
	private BGControlPanelListSelect groupsPanel;
	private BGControlPanelListSelect categoryPanel;
	private BGControlPanelListSelect executorPanel;
	
	
	public ReportParams_Problem()
	{
		periodPanel = new BGControlPanelPeriod();		
		groupsPanel = new BGControlPanelListSelect();
		categoryPanel = new BGControlPanelListSelect();
		executorPanel = new BGControlPanelListSelect();
		
		// A layout failure is only printed, and the constructor still goes on to set the dates.
		try 
		{
			jbInit();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Example: opened on the 10th, the period runs from the 9th to the 10th, because the end
		// date is set before the calendar moves back a day.
		Calendar cal = new GregorianCalendar();
		periodPanel.setDateCalendar2(cal);
		cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		periodPanel.setDateCalendar1(cal);
		
	}

	private void jbInit() throws Exception 
	{
		JTabbedPane tabPanel = new JTabbedPane();
		
		this.setLayout(new GridBagLayout());
		
		this.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The tabs sit in grid row 3 while rows 1 and 2 are empty; GridBagLayout gives empty rows
		// no height, so the tabs appear directly below the period.
		this.add(tabPanel, new GridBagConstraints(0, 3, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		tabPanel.add(groupsPanel, "Группы");
		tabPanel.add(categoryPanel, "Категории");
		tabPanel.add(executorPanel, "Исполнители");
	}

	@Override
	public void setData() 
	{	
		Request req = new Request();
		req.setModule("ru.seltevo.bgbilling.plugins.crm");
		req.setAction("RegisterGroupList");
		
		// A list is filled only when its request reports success; otherwise it stays empty and the
		// next request still runs.
		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(doc))
			ClientUtils.buildList(groupsPanel.getList(), XMLUtils.getNode(doc, "list"));
		
		// The request is cleared before each reuse so that only the new module and action are
		// sent.
		req.clear();
		req.setModule("ru.seltevo.bgbilling.plugins.crm");
		req.setAction("RegisterExecutorList");
		
		doc = getDocument(req);
		if(ClientUtils.checkStatus(doc))
			ClientUtils.buildList(executorPanel.getList(), XMLUtils.getNode(doc, "list"));
		
		
		req.clear();		
		req.setModule("ru.seltevo.bgbilling.plugins.crm");
		req.setAction("RegisterCategoryList");
		
		doc = getDocument(req);
		if(ClientUtils.checkStatus(doc))
			ClientUtils.buildList(categoryPanel.getList(), XMLUtils.getNode(doc, "list"));
	}

	@Override
	protected void putReportParams() 
	{
		_reportParams.put("date1", periodPanel.getDateString1());
		_reportParams.put("date2", periodPanel.getDateString2());
		
		// These keys are singular ("group", "executor", "category"), unlike "gr" in the payment
		// report.
		_reportParams.put("group", groupsPanel.getListValues());
		_reportParams.put("executor", executorPanel.getListValues());
		_reportParams.put("category", categoryPanel.getListValues());
	}
}
