/*
 * Shows one combo box of cash registers for fiscal reports. setData loads the list from the
 * cashcheck service port and always puts a "---" entry with id 0 at the top. putParams sends the
 * selected entry's id under the caller's parameter name.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.cashcheck.common.CashcheckService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.IdTitle;

/**
 * Список принтеров для фискальных репортов.
 */
public class RFCashcheckKkmList extends BGUPanel implements Params, SetData
{
    private String paramName1;
    private BGUComboBox<IdTitle> registratorCB = new BGUComboBox<IdTitle>(IdTitle.class);

    /**
     * desc becomes the border title exactly as given, and the combo fills the whole panel.
     */
    public RFCashcheckKkmList(String paramName1, String desc, int mid)
    {
        super();
        
        this.paramName1 = paramName1;
        
        setLayout(new GridBagLayout());
        
        this.setBorder(new BGTitleBorder(desc));
        
        this.add(registratorCB, new GridBagConstraints(
                0,0,1,1, 1,1,
                GridBagConstraints.CENTER,GridBagConstraints.BOTH,
                new Insets(0,5,5,5),
                0,0));
    }

    protected void jbInit() throws Exception
    {
    
    }

	public void putParams(Map<String, Object> params)
    {
        // With the "---" entry selected, the id sent is 0.
        params.put(paramName1, ((IdTitle)this.registratorCB.getSelectedItem()).getId());
    }

    @SuppressWarnings("unchecked")
    public void setData(ReportParams_Default d)
    {
        try
        {
            // On a BGException only a message dialog is shown and the combo keeps its previous
            // items; the "---" entry is still inserted below.
            DataMap<String, Object> result = getContext().getPort(CashcheckService.class).registratorList();
            List<IdTitle> list = (List<IdTitle>)result.get("list");
            
            registratorCB.setData(list);
        }
        catch(BGException e)
        {
            JOptionPane.showMessageDialog(this, "Ошибка запроса списка регистраторов!");
        }

        this.registratorCB.insertItemAt(new IdTitle(0, "---"), 0);
        this.registratorCB.setSelectedIndex(0);
    }
    
}
