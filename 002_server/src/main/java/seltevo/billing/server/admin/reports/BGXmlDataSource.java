/*
 * Exposes a DOM tree to JasperReports as a rewindable row source. moveFirst picks the rows: the
 * XPath selectExpression evaluated from contextNode, or contextNode's direct children when there
 * is no expression. next walks them by index, and getFieldValue turns each report field into a
 * value for the current row. A field whose description is empty reads the attribute named after
 * the field from the row element. Otherwise the description is an XPath evaluated from the row
 * node, and the text of its first match is converted to the field's class. The select helpers run
 * the same XPath and conversion logic outside the row loop.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;

public final class BGXmlDataSource implements JRRewindableDataSource
{

    private abstract class Field
    {
        /**
         * Holds either an attribute name, for plain fields, or an XPath expression, for
         * ExpressionField.
         */
        protected final String expression;

        protected Field( String expression)
        {
            this.expression = expression;
        }

        public Object getValue( Element currentElement) throws JRException
        {
            // getAttribute returns an empty string for a missing attribute, so converters must
            // accept "" as input; a row that is no element reads "" too.
            return getValue( currentElement != null ? currentElement.getAttribute( expression) : "");
        }

        public abstract Object getValue( String val) throws JRException;
    }

    private abstract class ExpressionField extends Field
    {
        protected ExpressionField( String expression)
        {
            super( expression);
        }
        
        /**
         * Evaluates the expression from the data source's currentNode rather than from the element
         * argument, so relative paths resolve from the row and also work on rows that are not
         * elements; XPath errors surface as JRException.
         */
        public Object getValue( Element currentElement) throws JRException
        {
            Node node = null;
            try
            {
                node = xpathAPI.selectSingleNode(currentNode, expression);
            }
            catch( TransformerException e)
            {
                throw new JRException("XPath selection failed. Expression: " + expression, e);
            }

            if( node != null)
            {
                // this works for 'real' fields:
                return getValue( getText( node));
            }
            else
            {
                // With no match the converter still runs on "", so numeric fields get their parser
                // fallbacks instead of null.
                return getValue( "");
            }
        }
    }

    /**
     * Caches converters by field name only, so the first JRField seen for a name fixes its
     * expression and value class for the life of this data source; it survives moveFirst.
     */
    private Map<String, Field> fieldMap = new HashMap<String, Field>();

	/** 
	 * XMLDataSource should know the date format (from JRParameter?...).
	 */
	private final DateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy");

	/**
	 * Root for row selection and for select(String); it must be non-null, or moveFirst throws.
	 */
	private Node contextNode;

	/**
	 * Null means the rows are contextNode's direct child nodes, text nodes included.
	 */
	private String selectExpression;

	private NodeList nodeList;

	/**
	 * Index of the last row, or -1 when the selection is empty or failed, so next returns false at
	 * once.
	 */
	private int lastNode;
	/**
	 * Null before the first next and after each moveFirst, which makes getFieldValue return null.
	 */
	private Node currentNode;
	private Element currentElement;
	/**
	 * Starts at -1 so the first pre-increment in next reads item 0.
	 */
	private int currentNodeIndex = -1;
	/**
	 * One XPath evaluator reused for row selection, expression fields and the select helpers.
	 */
	private CachedXPathAPI xpathAPI = new CachedXPathAPI();

	public BGXmlDataSource(Node contextNode) throws JRException
	{
		// Delegates with no select expression, so every child node of contextNode becomes a row.
		this(contextNode, null, (JasperReport) null);
	}

	public BGXmlDataSource( Node contextNode, String selectExpression)
        throws JRException
	{
		this(contextNode, selectExpression, (JasperReport) null);
	}

	public BGXmlDataSource( Node contextNode, String selectExpression,
                            JasperReport report)
        throws JRException
	{
		// Runs moveFirst immediately, so a null context or a bad XPath fails at construction
		// rather than on the first next.
		this.contextNode = contextNode;
		this.selectExpression = selectExpression;
		moveFirst();
	}

	public BGXmlDataSource( Node contextNode, String selectExpression, JRField[] fields) throws JRException
	{
		// The field array is not read here; fields are resolved lazily in getFieldValue.
		this.contextNode = contextNode;
		this.selectExpression = selectExpression;
		moveFirst();
	}

	/**
	 * Rewinds by clearing the cursor and selecting the row list again, so each pass sees the nodes
	 * as they are at that moment.
	 */
	public void moveFirst() throws JRException
	{
		if( contextNode == null)
		{
			throw new JRException("document cannot be not null");
		}

		try
		{
            currentNode = null;
            currentElement = null;
			currentNodeIndex = -1;

			if (selectExpression != null)
			{
				nodeList = xpathAPI.selectNodeList( contextNode, selectExpression);
			}
			else
			{
				nodeList = contextNode.getChildNodes();
			}

			// An empty list gives -1, so next returns false on its first call; with three rows
			// lastNode is 2 and next succeeds for indexes 0, 1 and 2.
			lastNode = nodeList.getLength() - 1;
		}
		catch( TransformerException e)
		{
			// Reset before rethrowing so that a later next cannot walk a list left over from an
			// earlier pass.
			lastNode = -1;
			throw new JRException("XPath selection failed. Expression: " + selectExpression, e);
		}
	}

	public boolean next() throws JRException
	{
		// Once the last index is reached the cursor stays there, and further calls keep returning
		// false until moveFirst.
		if( currentNodeIndex >= lastNode)
		{
			return false;
		}

        currentNode = nodeList.item(++currentNodeIndex);
        // currentElement is null for a row that is no element (a text row), so attribute fields
        // on it read "".
        if( currentNode.getNodeType() == Node.ELEMENT_NODE)
        {
            currentElement = (Element)currentNode;
        }
        else
        {
            currentElement = null;
        }
		return true;
	}

	/**
	 * Builds the converter on a field's first request and then reuses it; the value comes from the
	 * row set by the latest next.
	 */
	public Object getFieldValue(final JRField jrField) throws JRException
	{
		if( currentNode == null)
		{
			return null;
		}

        Field f = fieldMap.get( jrField.getName());
        if( f == null)
        {
            fieldMap.put( jrField.getName(), f = newField( jrField));
        }

        return f.getValue( currentElement);
    }

    /**
     * Chooses the reader by the description (empty or null reads the attribute named by the field;
     * otherwise the description is an XPath) and the converter by exact class equality. Subclasses
     * and other types fall to the trimmed ConvertUtils branch. For example, a BigDecimal field
     * named sum with no description reads attribute sum="12.50" and parses it with BigDecimal.ZERO
     * as the fallback.
     */
    private Field newField( JRField f)
    {
        Field result=null;
        String desc = f.getDescription();
        final Class<?> clazz = f.getValueClass();
        boolean fromName = desc==null || desc.length()==0;

        if( fromName)
        {
            final String expression = f.getName();
            if( clazz.equals(String.class)) result = new Field(expression){
                public Object getValue( String val) throws JRException{ return val;}};
            else if( clazz.equals(BigDecimal.class)) result = new Field(expression){
                public BigDecimal getValue( String text) throws JRException {
                    return Utils.parseBigDecimal(text, BigDecimal.ZERO);
                }
            };
            else if( clazz.equals(Integer.class)) result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseInt(text);
                }
            };
            else if( clazz.equals(Long.class)) result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseLong(text);
                }
            };
            else if( clazz.equals(Float.class)) result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseFloat(text, 0);
                }
            };
            else if( clazz.equals(Double.class)) result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseDouble(text, 0);
                }
            };
            else if( clazz.equals(Date.class)) result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return TimeUtils.parseDate( text, dateFormat);
                }
            };
            else if( clazz.equals(Calendar.class)) result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return TimeUtils.parseCalendar( text, dateFormat);
                }
            };
            else result = new Field(expression){
                public Object getValue( String text) throws JRException{
                    return ConvertUtils.convert( text.trim(), clazz);
                }
            };
        }
        else
        {
            // The description is evaluated as XPath from the row, for example "@sum" or
            // "account/title", and the text of the first match is converted.
            final String expression = desc;
            if( clazz.equals(String.class)) result = new ExpressionField(expression){
                public Object getValue( String val) throws JRException{ return val;}};
            else if( clazz.equals(BigDecimal.class)) result = new ExpressionField(expression){
                public BigDecimal getValue( String text) throws JRException{
                    return Utils.parseBigDecimal(text, BigDecimal.ZERO);
                }
            };
            else if( clazz.equals(Integer.class)) result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseInt(text);
                }
            };
            else if( clazz.equals(Long.class)) result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseLong(text);
                }
            };
            else if( clazz.equals(Float.class)) result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseFloat(text, 0);
                }
            };
            else if( clazz.equals(Double.class)) result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return Utils.parseDouble(text, 0);
                }
            };
            else if( clazz.equals(Date.class)) result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return TimeUtils.parseDate( text, dateFormat);
                }
            };
            else if( clazz.equals(Calendar.class)) result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return TimeUtils.parseCalendar( text, dateFormat);
                }
            };
            else result = new ExpressionField(expression){
                public Object getValue( String text) throws JRException{
                    return ConvertUtils.convert( text.trim(), clazz);
                }
            };
        }

        return result;
    }

    /**
     * Concatenates only the direct text and CDATA children and recurses into entity references;
     * child elements are skipped, so for <a>x<b>y</b>z</a> the result is "xz".
     */
    public String getText( Node node)
	{
		if( !node.hasChildNodes())
		{
			// A childless element has no node value; its text is "".
			return node.getNodeValue() != null ? node.getNodeValue() : "";
		}
		else
		{
			StringBuilder result = new StringBuilder();
            NodeList list = node.getChildNodes();
            for( int i = 0; i < list.getLength(); i ++)
            {
                Node subnode = list.item(i);
				if( subnode.getNodeType() == Node.TEXT_NODE)
				{
					String value = subnode.getNodeValue();
					if( value != null)
					{
						result.append( value);
					}
				}
				else if( subnode.getNodeType() == Node.CDATA_SECTION_NODE)
				{
					String value = subnode.getNodeValue();
					if( value != null)
					{
						result.append( value);
					}
				}
				else if( subnode.getNodeType() == Node.ENTITY_REFERENCE_NODE)
				{
					String value = getText( subnode);
					if( value != null)
					{
						result.append(value);
					}
				}
			}
			return result.toString();
		}
	}

    /**
     * Unlike field evaluation, an XPath error here does not propagate: it is printed and yields
     * "", the same as no match.
     */
    protected final String select( Node node, String expression)
    {
        try
        {
            Node result = xpathAPI.selectSingleNode(node, expression);
            // A node with no match yields "" rather than null.
            return result != null ? getText( result) : "";
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Evaluates from the document context, independent of the current row.
     */
    public String select( String expression)
    {
        return select( contextNode, expression);
    }

    /**
     * Evaluates relative to the row selected by the latest next.
     */
    public String selectOnCurrent( String expression)
    {
        return select( currentNode, expression);
    }

    public Object selectObject( String expression, Class<?> clazz)
    {
        return convert( select( expression), clazz);
    }

    public Object selectObjectOnCurrent( String expression, Class<?> clazz)
    {
        return convert( selectOnCurrent( expression), clazz);
    }

    /**
     * Compares classes by identity: String and Object return the raw text, and the listed classes
     * use the same parsers as the field converters. Long and BigDecimal are not listed here, so
     * they go through ConvertUtils on the trimmed text.
     */
    protected final Object convert( String text, Class<?> clazz)
    {
        if( clazz==String.class || clazz==Object.class)
            return text;
        else if( clazz==Float.class)
            return Utils.parseFloat(text, 0);
        else if( clazz==Double.class)
            return Utils.parseDouble(text, 0);
        else if( clazz==Date.class)
            return TimeUtils.parseDate( text, dateFormat);
        else if( clazz==Calendar.class)
            return TimeUtils.parseCalendar( text, dateFormat);
        else if( clazz==Integer.class)
            return Utils.parseInt(text);
        else
            return ConvertUtils.convert( text.trim(), clazz);
    }
}
