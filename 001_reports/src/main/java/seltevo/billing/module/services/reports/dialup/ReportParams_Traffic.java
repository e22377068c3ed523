/*
 * Builds the parameter panel for a traffic statistics report: an output-unit choice, a date
 * period, an hour range and two tabbed selection lists for services and contract groups. The
 * constructor lays out the components and sets the period to today. setData then fills both lists
 * from two server requests. putReportParams copies the current selections into the inherited
 * _reportParams map under short keys. Until setData has run, the lists hold nothing to select.
 */
package seltevo.billing.module.services.reports.dialup;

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
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 *  параметры отчета статистика траффика
 */
public class ReportParams_Traffic extends ReportParams
{
    /**
     * Date range; the constructor sets it to the current date, and putReportParams reads it as
     * date1 and date2.
     */
    private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays();
    private BGControlPanelHours hoursPanel = new BGControlPanelHours();
    private BGControlPanelListSelect groupsPanel = new BGControlPanelListSelect();
    private BGControlPanelListSelect servicePanel = new BGControlPanelListSelect();
    /**
     * The MB and hours buttons share a ButtonGroup, so exactly one is selected. MB starts selected
     * and maps to mode 1, hours to mode 2.
     */
    private JRadioButton mbRB = new JRadioButton("MB");
    private JRadioButton hourRB = new JRadioButton("часы");
    
    public ReportParams_Traffic()
    {
        // A failure while building the layout is only printed, so the panel is still created and
        // the period is still set to now.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();            
        }
        
        Calendar now = new GregorianCalendar();
        
        periodPanel.setDate(now);
    }
    
    private void jbInit()
    throws Exception
    {
        setLayout(new GridBagLayout());
        
        JTabbedPane jTabbedPane1 = new JTabbedPane();
        
        mbRB.setSelected(true);
        
        ButtonGroup buttonGroup = new ButtonGroup();
        
        buttonGroup.add(mbRB);
        buttonGroup.add(hourRB);
        
        JPanel modePanel = new JPanel();
        
        modePanel.add(new JLabel("Вывести в: "));
        modePanel.add(mbRB);
        modePanel.add(hourRB);
        
        // Services is added before groups, so it is the first tab shown.
        jTabbedPane1.add(servicePanel, "Услуги");
        
        // Rows 0 to 2 have zero weights and keep their preferred height; only the tabbed pane in
        // row 3 has weight 1.0 and takes all the extra space.
        this.add(modePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(periodPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(hoursPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jTabbedPane1, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        jTabbedPane1.add(groupsPanel, "Группы договоров");
        
        servicePanel.setBorder(new BGTitleBorder(" Услуги"));
        groupsPanel.setBorder(new BGTitleBorder(" Группы "));
    
        periodPanel.setBorder(new BGTitleBorder(" Период "));
        
        servicePanel.setMinimumSize(new Dimension(100, 100));
        servicePanel.setPreferredSize(new Dimension(100, 150));
    }
    
    public void setData()
    {
        Request request;
        Document doc;
        
        // One Request object serves both calls: module and action are overwritten for the second,
        // which also carries the report's module id as mid.
        request = new Request();
        request.setModule("contract");
        request.setAction("ListGroups");
        
        doc = getDocument(request);
        
        // A list is filled only when the reply passes the status check; otherwise it keeps
        // whatever it held.
        if (ClientUtils.checkStatus(doc))
        {
            ClientUtils.buildList(groupsPanel.getList(), XMLUtils.getNode(doc, "groups"));
        }
        
        request.setModule("service");
        request.setAction("GetServiceList");
        request.setAttribute("mid", reportMid);
       
        doc = getDocument(request);
        
        if (ClientUtils.checkStatus(doc))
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
        _reportParams.put("sids", servicePanel.getListValues());
        // Example: with hours selected, mode becomes "2", while gr and sids carry the values of
        // the group and service lists.
        _reportParams.put("mode", mbRB.isSelected()?"1":"2");
    }
}
