/*
 * A bordered panel wrapping a month-and-days control whose two date strings go under paramName1
 * and paramName2. The three-argument constructor adds the control at its preferred size (no fill,
 * zero weight) and titles the border. The no-argument constructor only sets the names to "date1"
 * and "date2".
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGTitleBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JPanel;

public class RFMonthAndDays extends JPanel implements Params
{
    private BGControlPanelMonthAndDays panel = new BGControlPanelMonthAndDays();
    private String paramName1;
    private String paramName2;

    public RFMonthAndDays(String paramName1, String paramName2, String title)
    {
        this.paramName1 = paramName1;
        this.paramName2 = paramName2;

        setLayout(new GridBagLayout());
        this.add(panel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        this.setBorder(new BGTitleBorder(" " + title + " "));
    }

    public RFMonthAndDays()
    {
        this.paramName1 = "date1";
        this.paramName2 = "date2";
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, panel.getDateString1());
        params.put(this.paramName2, panel.getDateString2());
    }
}
