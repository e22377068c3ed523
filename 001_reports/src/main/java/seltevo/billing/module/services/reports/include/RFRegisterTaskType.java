/*
 * Shows CRM task types as a titled selectable list for a report form. setData asks the CRM plugin
 * for the task type list and fills the list when the status is good; putParams writes the current
 * selection under paramName.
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

public class RFRegisterTaskType
extends BGControlPanelListSelect
implements Params, SetData
{
private String paramName;

/**
 * The caller picks the parameter key, and desc is wrapped in single spaces for the border title.
 */
public RFRegisterTaskType( String paramName, String desc, int mid )
{
    this.paramName = paramName;
    
    this
        .setBorder( new BGTitleBorder( " " + desc + " " ) );
}

/**
 * The default key here is "registerTaskType", apart from RFRegisterExecutors' "registerExecutors".
 */
public RFRegisterTaskType( String desc, int mid )
{
    this.paramName = "registerTaskType";
    
    this
        .setBorder( new BGTitleBorder( " " + desc + " " ) );
}


public void putParams( Map<String, Object> params )
{
    params.put( paramName, getListValues() );
}

public void setData( ReportParams_Default d )
{
    Request request = new Request();
    request.setModule( "ru.seltevo.bgbilling.plugins.crm" );
    request.setAction( "TaskTypeList" );

    Document doc = d.getDocument( request );
    
    // Only a good status refills the list; otherwise it keeps what it had.
    if( ClientUtils.checkStatus( doc ))
    {
        ClientUtils.buildList( this.getList(), XMLUtils.getNode( doc, "list" ));
    }
}
}
