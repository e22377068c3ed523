package ru.seltevo.bgbilling.client.util;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.DefaultListModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.BGClient;

/**
 * Helpers of the client's panels: reply status, lists and combo boxes from reply nodes, icons.
 */
public class ClientUtils
{
    /**
     * True for a reply with status "ok"; any other reply's text is shown in a dialog.
     */
    public static boolean checkStatus(Document doc)
    {
        // A null document is false without a dialog.
        if (doc == null)
        {
            return false;
        }
        Element data = doc.getDocumentElement();
        String status = data.getAttribute("status");
        // Only "message" is shown as information. Any other status, including a missing one (""),
        // is shown as an error.
        if ("ok".equals(status))
        {
            return true;
        }
        JOptionPane.showMessageDialog(BGClient.getFrame(), data.getTextContent(),
            "message".equals(status) ? "Сообщение" : "Ошибка",
            "message".equals(status) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * One unchecked item per child element of the node: its "title" is the text, every attribute is kept.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void buildList(JList list, Node node)
    {
        DefaultListModel<ListItem> model = new DefaultListModel<ListItem>();
        // A null node gives an empty model. Text and other non-element children are skipped.
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                ListItem item = new ListItem(((Element)child).getAttribute("title"));
                NamedNodeMap attributes = child.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    // Every attribute is copied, so "id" is there for getListValues later.
                    item.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                model.addElement(item);
            }
        }
        list.setModel(model);
    }

    /**
     * Replaces the items with one per child element (object: the "id" attribute) and selects the item of
     * selectId when there is one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void buildComboBox(JComboBox combo, Node node, String selectId)
    {
        // The current items and selection are dropped first. With the default model, the first
        // item added becomes selected, so it stays selected when no id matches.
        combo.removeAllItems();
        for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                Element e = (Element)child;
                ComboBoxItem item = new ComboBoxItem(e.getAttribute("id"), e.getAttribute("title"));
                combo.addItem(item);
                // A missing attribute reads as "", so only a selectId of "" matches an element
                // without an id.
                if (e.getAttribute("id").equals(selectId))
                {
                    combo.setSelectedItem(item);
                }
            }
        }
    }

    /**
     * The object of the selected item, null when none is selected.
     */
    public static Object getIdFromComboBox(JComboBox<?> combo)
    {
        Object item = combo.getSelectedItem();
        // An item of any other type also gives null.
        return item instanceof ComboBoxItem ? ((ComboBoxItem)item).getObject() : null;
    }

    /**
     * An icon of the resources' img/ folder, null when there is none.
     */
    public static Icon getIcon(String name)
    {
        // The leading slash makes the path start at the class path root, not at this package.
        URL url = ClientUtils.class.getResource("/img/" + name);
        return url == null ? null : new ImageIcon(url);
    }
}
