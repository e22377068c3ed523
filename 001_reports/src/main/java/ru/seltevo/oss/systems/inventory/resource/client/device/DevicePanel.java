/*
 * Shows a module's devices as a tree under a fixed root labelled "Устройства". The refresh action,
 * put in the ActionMap by the constructor, calls the subclass's loadDevices, builds a fresh tree
 * model from the beans recursively and expands every row. build must be called to place the tree
 * in a scroll pane, and performAction lets a host run any action by key. getSelectedDevices reads
 * back the beans held as user objects of the selected nodes.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * The device tree of a module; its action "refresh" loads the devices again, the selected ones are
 * returned as they are (a chosen parent with its children).
 */
public abstract class DevicePanel<D extends Device<?, ?>, T extends DeviceType> extends BGUPanel
{
    /**
     * Until refresh runs, the tree holds only the root node.
     */
    private final JTree tree = new JTree(new DefaultMutableTreeNode("Устройства"));

    public DevicePanel(ClientContext context)
    {
        super(new BorderLayout(), context);
        // An exception from loadDevices is caught by DefaultAction and shown in a dialog; since
        // setModel comes after it, the old tree stays in place.
        getActionMap().put("refresh", new DefaultAction(this, "refresh", "Обновить")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception
            {
                DefaultMutableTreeNode root = new DefaultMutableTreeNode("Устройства");
                addNodes(root, loadDevices());
                tree.setModel(new DefaultTreeModel(root));
                // getRowCount grows as rows expand, so the loop also reaches the rows just
                // revealed and the whole tree ends up open: root, then a device, then its
                // children.
                for (int i = 0; i < tree.getRowCount(); i++)
                {
                    tree.expandRow(i);
                }
            }
        });
    }

    /**
     * The devices of the top level, their children below them.
     */
    protected abstract List<D> loadDevices() throws Exception;

    /**
     * Each device becomes a node whose user object is the bean itself, with its children added
     * beneath it depth first.
     */
    private void addNodes(DefaultMutableTreeNode parent, List<? extends Device<?, ?>> devices)
    {
        for (Device<?, ?> device : devices)
        {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(device);
            parent.add(node);
            if (device.getChildren() != null)
            {
                addNodes(node, device.getChildren());
            }
        }
    }

    public void build()
    {
        // removeAll first, so calling build again does not add a second scroll pane.
        removeAll();
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    public void performAction(String key)
    {
        Action action = getActionMap().get(key);
        if (action != null)
        {
            // The event's source is this panel and its command is the key; a key with no action
            // does nothing.
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, key));
        }
    }

    public JTree getTree()
    {
        return tree;
    }

    @SuppressWarnings("unchecked")
    public List<D> getSelectedDevices()
    {
        List<D> result = new ArrayList<D>();
        TreePath[] paths = tree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            Object device = ((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
            // The root's user object is a String, so a selected root adds nothing to the result.
            if (device instanceof Device)
            {
                result.add((D)device);
            }
        }
        return result;
    }
}
