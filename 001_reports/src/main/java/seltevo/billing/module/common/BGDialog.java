/*
 * Builds dialogs owned by the client's main frame, and can place them in the middle of the screen.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;

import javax.swing.JDialog;

import ru.seltevo.bgbilling.client.BGClient;

/**
 * A dialog owned by the client's main frame.
 */
public class BGDialog extends JDialog
{
    public BGDialog()
    {
        super(BGClient.getFrame());
    }

    public void moveWindowToCenterScreen()
    {
        Dimension screen = getToolkit().getScreenSize();
        // Uses the dialog's current size, so call it after pack or setSize: a 400 wide dialog on a
        // 1920 wide screen gets x 760.
        setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
    }
}
