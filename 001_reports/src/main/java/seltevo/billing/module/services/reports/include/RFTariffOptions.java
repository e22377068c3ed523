/*
 * Shows tariff options as a titled selectable list for a report form. setData fetches them from
 * the tariff option service and rebuilds the list model with one item per option; putParams stores
 * the selection under paramName.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;

public class RFTariffOptions
        extends BGControlPanelListSelect
        implements Params, SetData
{
    private String paramName;
    private int mid;
    
    public RFTariffOptions( String paramName, String desc, int mid )
    {
        this.paramName = paramName;
        
        this.setBorder( new BGTitleBorder( " " + desc + " " ));
        this.mid = mid;
    }
    
    
    /**
     * Uses the fixed key "tariffOptions"; desc gets one space on each side in the title.
     */
    public RFTariffOptions( String desc, int mid )
    {
        this.paramName = "tariffOptions";
        
        this.setBorder( new BGTitleBorder( " " + desc + " " ));
        this.mid = mid;
    }
    

    public void putParams( Map<String, Object> params )
    {
        params.put( paramName, getListValues() );
    }
    public void setData( ReportParams_Default d )
    {
        try
        {
			// Options come from the service port, not an XML request.
			List<TariffOption> options = 
						this.getContext().getPort( TariffOptionService.class, 0).tariffOptionList();
	        DefaultListModel model = (DefaultListModel)this.getList().getModel();
			// Clearing first means repeated setData calls replace the items instead of adding
			// duplicates. It runs after the fetch, so a failed fetch leaves the old items.
			model.removeAllElements();
			for(TariffOption tariffOption : options)
			{
				ListItem item = new ListItem();
				item.setText( tariffOption.getTitle() );
				// Each item shows the option title, and its id goes in the "id" attribute.
				item.setAttribute("id", tariffOption.getId());
				model.addElement(item);
			}
			this.getList().setModel(model);
		} catch (BGException e)
		{
			// A BGException is only printed, not passed on to the caller.
			e.printStackTrace();
		}
    }
}
