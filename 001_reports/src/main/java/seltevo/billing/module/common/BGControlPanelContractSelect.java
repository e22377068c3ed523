/*
 * A titled panel holding one text field stretched across its width; the field's text is handed
 * back unchecked as the contract ids.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Contracts chosen by their ids, comma separated.
 */
public class BGControlPanelContractSelect extends JPanel
{
    private final BGTextField contracts = new BGTextField();

    public BGControlPanelContractSelect()
    {
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Договоры (id через запятую) "));
        add(contracts, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    }

    /**
     * The ids as typed, e.g. "12,15".
     */
    public String getContracts()
    {
        // The text is neither trimmed nor parsed, so spaces or non-numeric entries reach the
        // caller exactly as typed.
        return contracts.getText();
    }
}
