/*
 * Shows tariff plans for one module as a titled selectable list for a report form. setData sends
 * mid with the tariff plan request and fills the list from the "tariffPlans" node on a good
 * status; putParams stores the selection under paramName.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.util.Map;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class RFTariffPlan
        extends BGControlPanelListSelect
        implements Params, SetData
{
    private String paramName;

    private int mid;
    
    public RFTariffPlan( String paramName, String desc, int mid )
    {
        this.paramName = paramName;
        
        this.setBorder( new BGTitleBorder( " " + desc + " " ) );
        this.mid = mid;
    }
    
    /**
     * Uses the fixed key "tariffs"; desc gets one space on each side in the border title.
     */
    public RFTariffPlan( String desc, int mid )
    {
        this.paramName = "tariffs";
        
        this
            .setBorder( new BGTitleBorder( " " + desc + " " ) );
        this.mid = mid;
    }
    

    public void putParams( Map<String, Object> params )
    {
        params.put( paramName, getListValues() );
    }
    public void setData( ReportParams_Default d )
    {
        Request request = new Request();

        request.setModule( "tariff" );
        request.setAction( "ListTariffPlans" );
        // mid selects whose plans are listed.
        request.setAttribute( "mid", this.mid);
        
        Document doc = d.getDocument( request );
        
        // A failed status leaves the list as it was.
        if( ClientUtils.checkStatus( doc ))
            ClientUtils.buildList( this.getList(), XMLUtils.getNode( doc, "tariffPlans" ));
    }
}
