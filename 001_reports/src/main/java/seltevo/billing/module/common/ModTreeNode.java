package seltevo.billing.module.common;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a check tree: id, title, type (1 is a folder) and whether it is checked.
 */
public class ModTreeNode extends DefaultMutableTreeNode
{
    private String id;
    private String type;
    private boolean checked;

    public ModTreeNode()
    {
        // A root: its id is null, so getCodes never lists it.
        this(null, "", null);
    }

    public ModTreeNode(String id, String title, String type)
    {
        super(title);
        this.id = id;
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public boolean isFolder()
    {
        // Only the exact string "1" is a folder; a null or empty type is a leaf.
        return "1".equals(type);
    }

    public boolean isChecked()
    {
        return checked;
    }

    /**
     * Checks or unchecks the node with all nodes below it.
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        // Every descendant must be a ModTreeNode, or the cast fails.
        for (int i = 0; i < getChildCount(); i++)
        {
            ((ModTreeNode)getChildAt(i)).setChecked(checked);
        }
    }
}
