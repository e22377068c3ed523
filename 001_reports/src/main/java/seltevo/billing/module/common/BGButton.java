/*
 * A plain JButton, built either without text or with the given text.
 */
package seltevo.billing.module.common;

import javax.swing.JButton;

public class BGButton extends JButton
{
    public BGButton()
    {
        super();
    }

    public BGButton(String text)
    {
        super(text);
    }
}
