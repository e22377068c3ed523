/*
 * Parameter panel for a month, a person type and a contract-group list. Its constructor builds the
 * layout, fills the person-type combo and starts the month picker on the current date. setData
 * fills the group list from the contract module's ListGroups reply. putReportParams reads the
 * month, the groups and the combo choice when a request is built.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_AccountDetail extends ReportParams
{
    private BGControlPanelMonth periodPanel = new BGControlPanelMonth();
    private BGControlPanelListSelect groupsPanel = new BGControlPanelListSelect();
    private BGComboBox fcCombo = new BGComboBox();

    public ReportParams_AccountDetail()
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
        Calendar now = new GregorianCalendar();

        // Defaults the period to the current month.
        periodPanel.setCalendar(now);
    }

    /**
     * The month picker spans both columns of row 0, the label and fcCombo share row 1, and the
     * group tabs span row 2 and take the spare space.
     */
    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        JTabbedPane jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.add(groupsPanel, "Группы");

        this.add(periodPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(5, 0, 0, 0), 0, 0));

        this.add(new JLabel("Лицо "), new GridBagConstraints(0, 1, 1, 1, 0.0, 
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
            new Insets(5, 5, 5, 0), 0, 0));

        this.add(fcCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
            new Insets(5, 5, 5, 5), 0, 0));

        this.add(jTabbedPane1, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, 
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(0, 5, 5, 5), 0, 0));

        // The item objects "-1", "0" and "1" go with the labels for no choice, natural person and
        // legal entity; "-1" is added first and so starts selected.
        fcCombo.addItem(new ComboBoxItem("-1", "----------"));
        fcCombo.addItem(new ComboBoxItem("0", "Физическое"));
        fcCombo.addItem(new ComboBoxItem("1", "Юридическое"));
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
     * Sent as report_gr, report_date and report_fc, where fc is whatever
     * ClientUtils.getIdFromComboBox reads from the selected fcCombo item; the repeated gr put
     * leaves one entry.
     */
    protected void putReportParams()
    {
        String groups = groupsPanel.getListValues();

        _reportParams.put("gr", groups);

        _reportParams.put("date", periodPanel.getDateString());

        _reportParams.put("gr", groupsPanel.getListValues());

        _reportParams.put("fc", ClientUtils.getIdFromComboBox(fcCombo));
    }
}
