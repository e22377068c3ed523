/*
 * Shows tariff groups for one module as a titled selectable list for a report form. setData sends
 * reportMid with the tariff group request and fills the list on a good status; putParams stores
 * the selection under paramName.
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

public class RFTariffGroups
extends BGControlPanelListSelect
implements Params, SetData
{
    private String paramName;

    private int mid;
    
    /**
     * This is the only constructor, so the caller always supplies the parameter key.
     */
    public RFTariffGroups(String paramName, String title, int reportMid)
    {
        this.paramName = paramName;
        
        setBorder( new BGTitleBorder( " " + title + " " ) );

        this.mid = reportMid;
    }
    
    @Override
    public void putParams( Map<String, Object> params )
    {
        params.put( paramName, getListValues() );
    }

    @Override
    public void setData( ReportParams_Default d )
    {
        Request request = new Request();

        request.setModule( "tariff" );
        request.setAction( "ListTariffGroups" );
        request.setAttribute( "mid", this.mid);
        
        Document doc = d.getDocument( request );
        
        if( ClientUtils.checkStatus( doc ))
            ClientUtils.buildList( getList(), XMLUtils.selectNode( doc, "//list" ));
    }
}
