/*
 * A text field that adds nothing to the plain JTextField.
 */
package seltevo.billing.module.common;

import javax.swing.JTextField;

public class BGTextField extends JTextField
{
    public BGTextField()
    {
        super();
    }
}
