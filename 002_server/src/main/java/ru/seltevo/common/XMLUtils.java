/*
 * Wraps DOM and XPath work for request and reply documents. Each parse or new document uses a
 * fresh namespace-aware builder, and parse errors become BGException. The selectors return null,
 * the default or an empty list when the start node is null, and a bad expression throws
 * IllegalArgumentException. createListElement writes lists of beans or arrays as item elements,
 * reading bean values by JavaBeans introspection.
 */
package ru.seltevo.common;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;

/**
 * DOM helpers: parse, serialize, XPath lookups and lists of beans as elements.
 */
public class XMLUtils {

    public static DocumentBuilder newDocumentBuilder() {
        try {
            // A new factory and builder are made on each call, so no builder is shared between
            // calls.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document newDocument() {
        return newDocumentBuilder().newDocument();
    }

    public static Document parseDocument(InputStream in) throws BGException {
        return parseDocument(new InputSource(in));
    }

    public static Document parseDocument(InputSource in) throws BGException {
        try {
            return newDocumentBuilder().parse(in);
        } catch (Exception e) {
            // The parser's message is repeated in the BGException text, so it reaches whoever
            // reads the error.
            throw new BGException("XML parse error: " + e.getMessage(), e);
        }
    }

    public static void serialize(Node node, OutputStream out, String encoding) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The encoding is both declared in the XML header and used to write the bytes.
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.transform(new DOMSource(node), new StreamResult(out));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Node selectNode(Node node, String xpath) {
        try {
            // A null node gives null without evaluating the XPath; a new XPath object is made on
            // each call.
            return node == null ? null
                : (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
        } catch (Exception e) {
            throw new IllegalArgumentException(xpath, e);
        }
    }

    public static Element selectElement(Node node, String xpath) {
        Node result = selectNode(node, xpath);
        // A match that is an attribute or a text node gives null, not the node.
        return result instanceof Element ? (Element) result : null;
    }

    /**
     * The elements found, as a list that stays the same while the document changes.
     */
    public static List<Element> selectElements(Node node, String xpath) {
        List<Element> result = new ArrayList<Element>();
        try {
            if (node != null) {
                // The NodeSet is copied into a new list, and only Element nodes are kept.
                NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
                for (int i = 0; i < list.getLength(); i++) {
                    if (list.item(i) instanceof Element) {
                        result.add((Element) list.item(i));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(xpath, e);
        }
        return result;
    }

    public static String selectText(Node node, String xpath) {
        return selectText(node, xpath, null);
    }

    public static String selectText(Node node, String xpath, String def) {
        Node result = selectNode(node, xpath);
        // Only a missing node gives def; an empty element gives "", and an element's text includes
        // all of its descendants' text.
        return result == null ? def : result.getTextContent();
    }

    /**
     * The first element of that name below the node (a reply's list: getNode(doc, "groups")).
     */
    public static Node getNode(Node node, String name) {
        // The search covers every depth in document order, so the first match may be nested
        // deeply; node types other than Document and Element give null.
        NodeList list = node instanceof Document ? ((Document) node).getElementsByTagName(name)
            : node instanceof Element ? ((Element) node).getElementsByTagName(name) : null;
        return list != null && list.getLength() > 0 ? list.item(0) : null;
    }

    public static String getAttribute(Element element, String name, String def) {
        // A missing attribute gives def, while DOM getAttribute alone would give "".
        return element != null && element.hasAttribute(name) ? element.getAttribute(name) : def;
    }

    public static void createTextNode(Element parent, String text) {
        // A null text is appended as an empty text node.
        parent.appendChild(parent.getOwnerDocument().createTextNode(text == null ? "" : text));
    }

    public static Element createListElement(Element parent, String listName, List<?> list, Class<?> type, String[] fields) {
        return createListElement(parent, listName, "item", list, type, fields);
    }

    /**
     * parent/listName/itemName for each entry of the list; the attributes named by fields are read from the
     * bean's getters or, for String[] rows, from the row's cells in order.
     */
    public static Element createListElement(Element parent, String listName, String itemName, List<?> list, Class<?> type, String[] fields) {
        Document doc = parent.getOwnerDocument();
        // The list element is appended before the items are filled, so an exception leaves a
        // partly built list in the document.
        Element listElement = doc.createElement(listName);
        parent.appendChild(listElement);
        try {
            for (Object o : list) {
                Element item = doc.createElement(itemName);
                listElement.appendChild(item);
                for (int i = 0; i < fields.length; i++) {
                    Object value;
                    if (o instanceof Object[]) {
                        // Any Object[] row, String[] included, is read by position: cell i fills
                        // fields[i], and missing cells give empty attributes.
                        Object[] row = (Object[]) o;
                        value = i < row.length ? row[i] : null;
                    } else {
                        value = getProperty(o, fields[i]);
                    }
                    // Null values are written as empty attributes, so every item has every field.
                    item.setAttribute(fields[i], value == null ? "" : String.valueOf(value));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return listElement;
    }

    private static Object getProperty(Object bean, String name) throws Exception {
        // The property is found by its JavaBeans name, so getTitle answers "title". A field with
        // no getter gives null, which is written as "".
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            if (pd.getName().equals(name) && getter != null) {
                return getter.invoke(bean);
            }
        }
        return null;
    }
}
