/*
 * A contract-parameter filter used as a report parameter source. putParams writes two entries only
 * when a parameter is selected and the values string is non-empty. For name "p" the keys are
 * "p_pid", holding the selected item's object, and "p_values". setData loads the parameter list
 * and then runs the superclass setData.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.contract.ContractFilter_List;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.util.Map;

public class RFListParams extends ContractFilter_List implements Params, SetData
{
    public String title = null;
    private String name = null;

    public RFListParams(String name, String title)
    {
        super(true);
        this.name = name;
        this.title = title;
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        ComboBoxItem pidItem = (ComboBoxItem)paramsCombo.getSelectedItem();
        String values = valuesPanel.getListValues();

        if (pidItem != null && values.length() > 0)
        {
            params.put(name + "_pid", pidItem.getObject());
            params.put(name + "_values", values);
        }
    }

    @Override
    public void setData(ReportParams_Default d)
    {
        setParametersList();
        super.setData();
    }
}
