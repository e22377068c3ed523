package seltevo.billing.module.common;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * The titled frame of the client's panels.
 */
public class BGTitleBorder extends TitledBorder
{
    public BGTitleBorder()
    {
        // An etched frame with an empty title.
        this("");
    }

    public BGTitleBorder(String title)
    {
        super(BorderFactory.createEtchedBorder(), title);
    }
}
