/*
 * Parameter panel with a month picker and a contract-group list. The constructor builds the layout
 * and starts the picker on the current date. setData then fills the group list from the contract
 * module's ListGroups reply, and putReportParams reads the chosen month and groups when a request
 * is built.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.Request;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Account extends ReportParams
{
    private BGControlPanelMonth periodPanel = new BGControlPanelMonth();
    private BGControlPanelListSelect groupsPanel = new BGControlPanelListSelect();

    public ReportParams_Account()
    {
        try
        {
            // An exception while building the layout is printed, and construction goes on with
            // whatever was added.
            jbInit();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Defaults the period to the current month, so a report can run without touching the
        // picker.
        periodPanel.setCalendar( new GregorianCalendar() );
    }
    
    /**
     * Three rows: month picker in row 0, an empty FlowLayout panel in row 1, and the tabbed group
     * list in row 2, the only row that takes spare height.
     */
    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        JTabbedPane jTabbedPane1 = new JTabbedPane();

        JPanel jPanel2 = new JPanel(new FlowLayout());

        this.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(0, 0, 0, 0), 0, 0));

        this.add(jTabbedPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(0, 0, 0, 0), 0, 0));

        this.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(0, 0, 0, 0), 0, 0));

        jTabbedPane1.add(groupsPanel, "Группы");
    }
    
    public void setData()
    {
    	Request request = new Request();
    	request.setModule("contract");
    	request.setAction("ListGroups");

    	Document doc = getDocument(request);
        // A failed status leaves the group list empty.
        if (ClientUtils.checkStatus(doc))
        {
	        ClientUtils.buildList(groupsPanel.getList(), 
	                XMLUtils.selectNode(doc, "//groups"));
        }
    }
   
    /**
     * Sent as report_gr and report_date; putting a key again replaces its value, so the map holds
     * one gr.
     */
    protected void putReportParams()
    {
        String groups = groupsPanel.getListValues();    
            
    	_reportParams.put("gr", groups);
        
        _reportParams.put("date", periodPanel.getDateString());
    	
        _reportParams.put("gr", groupsPanel.getListValues());
        

    } 
}
