/*
 * Shows the services of one module as a titled selectable list for a report form. The module id
 * given at construction is sent with the service list request in setData, and putParams stores the
 * selection as text under paramName.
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

public class RFServices
        extends BGControlPanelListSelect
        implements Params, SetData
{
    private String paramName;
    private int mid;

    public RFServices( String paramName, String desc, int mid )
    {
        this.paramName = paramName;
        
        this
            .setBorder( new BGTitleBorder( " " + desc + " " ) );
        this.mid = mid;
    }
    
    public RFServices( String desc, int mid )
    {
        this.paramName = "services";
        
        this
            .setBorder( new BGTitleBorder( " " + desc + " " ) );
        this.mid = mid;
    }
    

    public void putParams( Map<String, Object> params )
    {
        // Unlike the sibling lists, the value goes in as String.valueOf of the selection, so
        // readers of this key get a String.
        params.put( paramName, String.valueOf( getListValues() ));
    }
    public void setData( ReportParams_Default d )
    {
        Request request = new Request();
        
        request.setModule( "service" );
        request.setAction( "GetServiceList" );
        // mid picks whose services come back, and it is fixed for the object's life.
        request.setAttribute( "mid", mid );

        Document doc = d.getDocument( request );

        if( ClientUtils.checkStatus( doc ))
            ClientUtils.buildList( this.getList(), XMLUtils.getNode( doc, "services" ));
    }
}
