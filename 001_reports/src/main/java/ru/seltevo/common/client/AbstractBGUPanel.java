package ru.seltevo.common.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel whose commands are actions of its ActionMap.
 */
public abstract class AbstractBGUPanel extends JPanel
{
    /**
     * A command of a panel; an exception of actionPerformedImpl is shown to the user.
     */
    public static abstract class DefaultAction extends AbstractAction
    {
        private final JComponent owner;

        public DefaultAction(JComponent owner, String command, String title)
        {
            super(title);
            this.owner = owner;
            // The title is the action's NAME, which BGEditor uses as a button label.
            putValue(ACTION_COMMAND_KEY, command);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only Exceptions are caught; Errors pass on. A missing message is shown as "null".
            // The dialog opens over the owner.
            try
            {
                actionPerformedImpl(e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(owner, String.valueOf(ex.getMessage()), "Ошибка", JOptionPane.ERROR_MESSAGE);
            }
        }

        public abstract void actionPerformedImpl(ActionEvent e) throws Exception;
    }
}
