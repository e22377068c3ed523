/*
 * A panel listing contract groups, optionally with an AND/OR mode switch. setData asks the
 * contract module's ListGroups action for the groups and fills the list when checkStatus accepts
 * the reply. putParams writes the selected groups as a string under paramName1. Only when
 * paramName2 is non-empty does it also write the mode, "or" or "and", under paramName2. The
 * constructor uses the same paramName2 test to decide whether the mode row exists, so the two
 * methods stay in step.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class RFContractGroups extends JPanel implements Params, SetData
{
    private String paramName1;
    private String paramName2;

    protected JFrame parentFrame = null;
    private BGControlPanelListSelect groups = null;
    /**
     * Preselected in the constructor, so the mode reads "or" until the user switches it.
     */
    private JRadioButton or_RB = new JRadioButton("ИЛИ");
    private JRadioButton and_RB = new JRadioButton("И");

    public RFContractGroups(String paramName1, String paramName2, String desc)
    {
        groups = new BGControlPanelListSelect();

        this.paramName1 = paramName1;
        this.paramName2 = paramName2;

        groups.setBorder(new BGTitleBorder(" " + desc + " "));
        setLayout(new GridBagLayout());

        // With a mode parameter, the radio row takes grid row 0 and the group list row 1.
        // Otherwise the list sits alone at row 0 and fills the panel.
        if (!Utils.isEmptyString(paramName2))
        {
            JPanel groupModePanel = new JPanel();
            add(groupModePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            groupModePanel.add(new JLabel("Режим"));
            groupModePanel.add(and_RB);
            groupModePanel.add(or_RB);
            // The ButtonGroup keeps the two radio buttons mutually exclusive.
            ButtonGroup buttonGroup = new ButtonGroup();

            add(groups, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            buttonGroup.add(and_RB);
            buttonGroup.add(or_RB);
            or_RB.setSelected(true);
        }
        else
            add(groups, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        // String.valueOf ensures the map always receives a String, whatever type getValue returns.
        params.put(this.paramName1, String.valueOf(groups.getValue()));

        if (!Utils.isEmptyString(this.paramName2))
        {
            String groupMode = null;

            // OR is tested before AND. Because one button is preselected and they share a
            // ButtonGroup, one of the two branches matches.
            if (or_RB.isSelected())
                groupMode = "or";
            else if (and_RB.isSelected())
                groupMode = "and";

            params.put(this.paramName2, groupMode);
        }
    }

    /**
     * заполнение списка групп договоров
     *
     * @param d
     */
    @Override
    public void setData(ReportParams_Default d)
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ListGroups");
        Document doc = d.getDocument(request);

        // On a rejected reply the list is not rebuilt and keeps its previous entries.
        if (ClientUtils.checkStatus(doc))
            ClientUtils.buildList(groups.getList(), XMLUtils.getNode(doc, "groups"));
    }

}
