/*
 * Lets the user pick one contract list parameter in a combo and check its values in a list below
 * it. setParametersList fills the combo from the server; choosing a parameter then triggers
 * setData, which loads that parameter's values into the check list by its id. The loading flag is
 * shared by both and keeps the combo's listener from loading values while the combo is rebuilt. So
 * after setParametersList the values stay as they were until the selection changes or setData is
 * called.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * A contract filter by a list parameter: the parameter (admin/ListParamsInfo) and its checked values
 * (admin/ListValues).
 */
public class ContractFilter_List extends BGPanel
{
    protected BGComboBox<ComboBoxItem> paramsCombo = new BGComboBox<ComboBoxItem>();
    protected BGControlPanelListSelect valuesPanel = new BGControlPanelListSelect();
    private boolean loading;

    /**
     * titled: whether the filter has its own frame.
     */
    public ContractFilter_List(boolean titled)
    {
        setLayout(new GridBagLayout());
        if (titled)
        {
            setBorder(new BGTitleBorder(" Параметр договора "));
        }
        add(paramsCombo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        // Only the values list takes the extra height (weighty 1); the combo keeps its own height.
        add(valuesPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        paramsCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (!loading)
                {
                    setData();
                }
            }
        });
    }

    /**
     * Fills the parameter combo with the contract's list parameters.
     */
    public void setParametersList()
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("ListParamsInfo");
        Document doc = getDocument(request);
        // When checkStatus rejects the reply, the combo keeps its old items.
        if (ClientUtils.checkStatus(doc))
        {
            // Any action events the combo fires while it is rebuilt are ignored by the listener.
            loading = true;
            ClientUtils.buildComboBox(paramsCombo, XMLUtils.getNode(doc, "params"), null);
            loading = false;
        }
    }

    /**
     * Fills the values of the chosen parameter.
     */
    @Override
    public void setData()
    {
        ComboBoxItem item = (ComboBoxItem)paramsCombo.getSelectedItem();
        // When no parameter is chosen, the values list is left as it was.
        if (item == null)
        {
            return;
        }
        Request request = new Request();
        request.setModule("admin");
        request.setAction("ListValues");
        // The server gets the chosen item's object as pid; a null object sends no pid at all.
        request.setAttribute("pid", item.getObject());
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(doc))
        {
            ClientUtils.buildList(valuesPanel.getList(), XMLUtils.getNode(doc, "values"));
        }
    }
}
