/*
 * Shows a tree of ModTreeNode items with a check box for each node, builds it from the child
 * elements of an XML node, and gives the ids of the checked nodes as a comma list. The renderer
 * draws each node's check state, a mouse click toggles a node and its subtree through
 * ModTreeNode.setChecked, and getCodes walks the nodes in preorder. The root is kept across loads:
 * setDefaultTree and setTreeFromDocument change only its title or its children and then reload the
 * model.
 */
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

/**
 * A tree with check boxes; a click checks or unchecks a node with all nodes below it.
 */
public class CheckTree extends JTree
{
    private final ModTreeNode root;

    public CheckTree(ModTreeNode root)
    {
        super(root);
        this.root = root;
        setCellRenderer(new TreeCellRenderer()
        {
            // One check box is reused for every cell; each call resets its text and state before
            // the cell is drawn.
            private final JCheckBox box = new JCheckBox();

            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
                box.setText(String.valueOf(((ModTreeNode)value).getUserObject()));
                box.setSelected(((ModTreeNode)value).isChecked());
                // Not opaque, so the tree's own background shows through the box.
                box.setOpaque(false);
                return box;
            }
        });
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                // The path is null when the click falls outside every row.
                if (path != null)
                {
                    ModTreeNode node = (ModTreeNode)path.getLastPathComponent();
                    node.setChecked(!node.isChecked());
                    // The check state lives in the nodes and not in the model, so no model event
                    // redraws the tree.
                    repaint();
                }
            }
        });
    }

    public void setDefaultTree(String rootTitle)
    {
        root.setUserObject(rootTitle);
        root.removeAllChildren();
        ((DefaultTreeModel)getModel()).reload();
    }

    /**
     * The children of the node at xpath become the nodes below the root: attributes id, title and type,
     * nested elements below them.
     */
    public void setTreeFromDocument(Document doc, String xpath)
    {
        root.removeAllChildren();
        addChildren(root, XMLUtils.selectNode(doc, xpath));
        ((DefaultTreeModel)getModel()).reload();
        expandRow(0);
    }

    private void addChildren(ModTreeNode parent, Node node)
    {
        // A null node leaves the parent without children; text and comment nodes between the
        // elements are skipped.
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                Element e = (Element)child;
                // DOM getAttribute gives an empty string for a missing attribute, so an element
                // without an id gives a node with an empty id, which getCodes leaves out.
                ModTreeNode treeNode = new ModTreeNode(e.getAttribute("id"), e.getAttribute("title"), e.getAttribute("type"));
                parent.add(treeNode);
                addChildren(treeNode, e);
            }
        }
    }

    /**
     * The ids of the checked nodes, comma separated; without folders when leavesOnly.
     */
    public String getCodes(boolean leavesOnly)
    {
        StringBuilder result = new StringBuilder();
        for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();)
        {
            ModTreeNode node = (ModTreeNode)e.nextElement();
            // Example: folder 10 with leaves 11 and 12, all checked, gives "10,11,12", or "11,12"
            // when leavesOnly is set.
            if (node.isChecked() && node != root && !(leavesOnly && node.isFolder()) && node.getId() != null && node.getId().length() > 0)
            {
                result.append(result.length() > 0 ? "," : "").append(node.getId());
            }
        }
        return result.toString();
    }
}
