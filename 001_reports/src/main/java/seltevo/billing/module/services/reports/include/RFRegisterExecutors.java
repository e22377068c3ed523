/*
 * Shows CRM register executors as a titled selectable list for a report form. setData requests the
 * executor list from the CRM plugin and fills the list, optionally with a blank entry on top.
 * putParams later stores the current selection under paramName.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class RFRegisterExecutors
        extends BGControlPanelListSelect
        implements Params, SetData
{
    private String paramName;

    protected JFrame parentFrame = null;
    private boolean needBlank = false;
    
    
    /**
     * needBlank controls the extra top entry; desc is padded by one space on each side, so "Staff"
     * shows as " Staff ".
     */
    public RFRegisterExecutors( String paramName, String desc, boolean needBlank, int mid )
    {
        this.paramName = paramName;
        this.needBlank = needBlank;

    	this
        	.setBorder( new BGTitleBorder( " " + desc + " " ) );
    }
    
    /**
     * Uses the fixed key "registerExecutors", and needBlank stays false, so no top entry is added.
     */
    public RFRegisterExecutors( String desc, int mid, JFrame parentFrame )
    {
        this.paramName = "registerExecutors";
        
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
        request.setAction( "RegisterExecutorList" );

        Document doc = d.getDocument( request );
        
        // On a failed status the list keeps its old contents.
        if( ClientUtils.checkStatus( doc ))
        {
            ClientUtils.buildList( this.getList(), XMLUtils.getNode( doc, "list" ));
            
            if (needBlank)
            {
            	// Inserted after buildList so filling does not drop it; index 0 puts it first and
            	// id -1 is its value. The cast needs the list's model to be a DefaultListModel.
            	ListItem li = new ListItem( "Без исполнителя" );
            	li.setAttribute("id", -1);
            	((DefaultListModel)this.getList().getModel()).insertElementAt(li, 0);
            }
        }
    }
}
