/*
 * Lays out a form in the centre with a right-aligned row of two buttons below it, "ok" then
 * "close", each of which hands its click to the form's ActionMap entry of the same key.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows a form with the buttons "ok" and "close" running the actions of those keys in the form's ActionMap.
 */
public class BGEditor extends JPanel
{
    public BGEditor()
    {
        setLayout(new BorderLayout());
    }

    public void addForm(final JComponent form)
    {
        add(form, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (final String key : new String[]{"ok", "close"})
        {
            Action action = form.getActionMap().get(key);
            // The label is the action's NAME as it stands when addForm runs; with no action for
            // the key, the key itself is the label, e.g. "close".
            JButton button = new JButton(action != null ? String.valueOf(action.getValue(Action.NAME)) : key);
            button.setActionCommand(key);
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The action is looked up again on every click, so one put in the map after
                    // addForm still runs; a key with no action makes the click do nothing.
                    Action action = form.getActionMap().get(key);
                    if (action != null)
                    {
                        action.actionPerformed(e);
                    }
                }
            });
            buttons.add(button);
        }
        add(buttons, BorderLayout.SOUTH);
    }
}
