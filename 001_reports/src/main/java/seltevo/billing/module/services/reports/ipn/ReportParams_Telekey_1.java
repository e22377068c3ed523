/*
 * Builds the parameter form for a report over a month, a unit and a set of services, and turns the
 * user's choices into named report parameters. The constructor lays out the controls and sets the
 * month to the current date. setData fills the services list from the server for the report's
 * module. putReportParams then writes the unit code, the month string and the chosen service
 * values into _reportParams.
 */
package seltevo.billing.module.services.reports.ipn;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Telekey_1 extends ReportParams
{
    private BGControlPanelMonth periodPanel = new BGControlPanelMonth();
    private BGControlPanelListSelect servicesPanel = new BGControlPanelListSelect();
    /**
     * Groups the four unit buttons so that selecting one clears the others.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JTabbedPane jTabbedPane1 = new JTabbedPane();
    private JRadioButton kb = new JRadioButton();
    private JRadioButton mb = new JRadioButton();
    private JRadioButton gb = new JRadioButton();
    private JRadioButton hours = new JRadioButton();

    public ReportParams_Telekey_1()
    {
        super();
        try
        {
            // A layout failure is only printed; construction continues and the month is still set.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        periodPanel.setCalendar(new GregorianCalendar());
    }

    private void jbInit() throws Exception
    {
        setLayout(new GridBagLayout());

        JPanel serviceUnitPanel = new JPanel();

        serviceUnitPanel.setLayout(new GridBagLayout());
        serviceUnitPanel.setBorder(new BGTitleBorder(" Услуга в "));

        buttonGroup.add(kb);
        buttonGroup.add(mb);
        buttonGroup.add(gb);
        buttonGroup.add(hours);

        kb.setText("КБ");
        // KB is preselected, so a unit is chosen even if the user never touches the buttons.
        kb.setSelected(true);
        mb.setText("МБ");
        gb.setText("ГБ");
        hours.setText("Часы");

        serviceUnitPanel.add(kb, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        serviceUnitPanel.add(mb, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        serviceUnitPanel.add(gb, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        serviceUnitPanel.add(hours, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(serviceUnitPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(jTabbedPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jTabbedPane1.add(servicesPanel, "Услуги");
    }

    public void setData()
    {
        Request request = new Request();

        request.setModule("service");
        request.setAction("GetServiceList");
        // reportMid selects the module whose services are listed.
        request.setAttribute("mid", reportMid);
        Document doc = getDocument(request);
        // On a failed status the services list is left as it was.
        if(ClientUtils.checkStatus(doc))
        {
            ClientUtils.buildList(servicesPanel.getList(), XMLUtils.getNode(doc, "services"));
        }
        request.clear();

    }

    protected void putReportParams()
    {
        // Stays 0 only if no unit button is selected, which the default selection of KB otherwise
        // prevents.
        int unit = 0;

        // Maps the selected button to its code in button order: KB is 1, MB is 2, GB is 3 and
        // hours is 4; for example, selecting GB sends unit=3.
        if(kb.isSelected())
        {
            unit = 1;
        }
        else if(mb.isSelected())
        {
            unit = 2;
        }
        else if(gb.isSelected())
        {
            unit = 3;
        }
        else if(hours.isSelected())
        {
            unit = 4;
        }
        _reportParams.put("unit", String.valueOf(unit));
        _reportParams.put("date",  periodPanel.getDateString());
        _reportParams.put("services", servicesPanel.getListValues());
    }
}
