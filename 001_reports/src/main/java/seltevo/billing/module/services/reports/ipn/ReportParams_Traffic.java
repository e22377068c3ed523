/*
 * Builds the parameter form for a traffic report over a date range, an hour range and contract
 * groups. The constructor lays out the period, hours and groups panels and sets the period to
 * today. setData fetches the contract group list and hands it to setDocument, which fills the
 * groups list only when the reply's status checks out. putReportParams copies the groups, both
 * dates and both hours into _reportParams.
 */
package seltevo.billing.module.services.reports.ipn;

import seltevo.billing.module.common.BGControlPanelHours;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Traffic extends ReportParams
{
    private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays();
    private BGControlPanelListSelect groupsPanel = new BGControlPanelListSelect();
    private BGControlPanelHours hoursPanel = new BGControlPanelHours();

    public ReportParams_Traffic()
    {
        super();
        try
        {
            // A layout failure is printed, and construction goes on to set the date.
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Calendar now = new GregorianCalendar();

        periodPanel.setDate(now);
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        periodPanel.setBorder(new BGTitleBorder(" Период "));
        groupsPanel.setBorder(new BGTitleBorder(" Группы "));

        this.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(hoursPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Only the groups panel has non-zero weights, so it takes any extra space.
        this.add(groupsPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void setData()
    {
        Request request = new Request();

        request.setModule("contract");
        request.setAction("ListGroups");
        setDocument(getDocument(request));
    }
    
    /**
     * Public, so a reply fetched elsewhere can fill the groups list without a new request; a
     * failed status leaves the list unchanged.
     */
    public void setDocument(Document doc)
    {
        if(ClientUtils.checkStatus(doc))
        {
            ClientUtils.buildList(groupsPanel.getList(), XMLUtils.getNode(doc, "groups"));
        }
    }

    protected void putReportParams()
    {
        String groups = groupsPanel.getListValues();

        // The keys gr, date1, date2, hour1 and hour2 name the parameters the report receives.
        _reportParams.put("gr", groups);
        _reportParams.put("date1", periodPanel.getDateString1());
        _reportParams.put("date2", periodPanel.getDateString2());
        _reportParams.put("hour1", hoursPanel.getHour1());
        _reportParams.put("hour2", hoursPanel.getHour2());
    }
}
