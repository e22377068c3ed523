/*
 * A free-text report parameter: a text field inside a titled border, optionally with labels before
 * and after it. putParams stores the field's current text under paramName.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class RFTextField
        extends JPanel
        implements Params
{
    private String paramName;
    private BGTextField text = new BGTextField();
    
    /**
     * Only records the key; no layout or components are added.
     */
    public RFTextField( String paramName )
    {
        this.paramName = paramName;
    }
    
    public RFTextField( String paramName, String desc, String textBefore, String textAfter )
    {
        this.paramName = paramName;
        
        setLayout( new GridBagLayout() );

        // A null desc means no border at all.
        if( desc != null )
            setBorder( new BGTitleBorder( " " + desc + " " ) );

        // i is the next free grid column, so parts sit left to right with no gaps: with both
        // labels the field is in column 1, and with no textBefore it is in column 0.
        int i = 0;
        {
            if( textBefore != null )
                add(
                        new JLabel( textBefore ),
                        new GridBagConstraints(
                                i++, 0, 1, 1, 0., 0.,
                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets( 0, 5, 5, 0 ), 0, 0 ) );
            
            // Weight x 1 and horizontal fill let the field take all spare width while the labels
            // keep their natural size.
            add(
                    this.text,
                    new GridBagConstraints(
                            i++, 0, 1, 1, 1., 0.,
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            
            if( textAfter != null )
                add(
                        new JLabel( textAfter ),
                        new GridBagConstraints(
                                i++, 0, 1, 1, 0., 0.,
                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets( 0, 0, 5, 5 ), 0, 0 ) );
        }
    }
    
    
    public void putParams( Map<String, Object> params )
    {
        params.put( paramName, this.text.getText() );
    }
}
