/*
 * A report parameter panel for picking billing users: a checkbox above a titled selectable list.
 * setData requests the user list from the admin module, drops some users from the response when
 * the checkbox is ticked, and fills the list. Ticking or unticking the box reloads the list
 * through the kept report params. putParams stores the selection under paramName.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.ReportParams_Default;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class RFUsers
        extends JPanel
        implements Params, SetData
{
    private String paramName;
    protected JFrame parentFrame = null;
    private BGControlPanelListSelect users = new BGControlPanelListSelect();
    private JCheckBox onlyActiveUsers = new JCheckBox("Только активные пользователи", false);
    /**
     * Set by the first setData call and never replaced, so checkbox reloads use those first
     * params.
     */
    private ReportParams_Default reportParamsDefault;
    
    /**
     * Defaults the parameter key to "users".
     */
    public RFUsers(String desc, int mid)
    {
        this("users", desc, mid);
    }
    
    public RFUsers(String paramName, String desc, int mid)
    {
        this.paramName = paramName;

        setLayout( new GridBagLayout() );
        // Reloads right away; before any setData call there are no kept params, so a click only
        // changes the box.
        onlyActiveUsers.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setData();
            }
        });
        // Row 0 holds the checkbox with no vertical weight; row 1 holds the list with weight 1
        // both ways, so the list takes all extra space.
        add(onlyActiveUsers, new GridBagConstraints(
                0, 0, 1, 1, 1., 0.,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        this.users.setBorder( new BGTitleBorder( " " + desc + " " ));
        add( this.users, new GridBagConstraints(
                0, 1, 1, 1, 1., 1.,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }


    public void putParams( Map<String, Object> params )
    {
        params.put( paramName, users.getListValues() );
    }
    
    // reloads the list with the last used report params
    private void setData() {
        if (reportParamsDefault != null) {
            setData(reportParamsDefault);
        }
    }
    
    public void setData( ReportParams_Default d )
    {
        if (reportParamsDefault == null) {
            reportParamsDefault = d;
        }
        Request request = new Request();
        request.setModule( "admin" );
        request.setAction( "UserList" );

        Document doc = d.getDocument( request );
        if( ClientUtils.checkStatus( doc ))
        {
            Node node = XMLUtils.getNode( doc, "users" );
            // Filtering edits the response DOM before buildList, so removed users never reach the
            // list; a missing or empty users node skips it.
            if (node != null && node.hasChildNodes() && onlyActiveUsers.isSelected()) {
                // drop users with status "1" when only active ones are wanted
                Iterable<Element> iterable = XMLUtils.selectElements(node, "user");
                for(Element item: iterable) {
                    if ("1".equals(item.getAttribute("status"))) {
                        node.removeChild(item);
                    }
                }
            }
            // Runs whether or not filtering happened, so an unticked box lists every user in the
            // response.
            ClientUtils.buildList( this.users.getList(), node );
        }
    }
}
