/*
 * Builds a report's parameter form from an XML description and collects the resulting input
 * widgets so their values can be written into the report request. setReportInfo runs the inner
 * FilterParserDoc over the first "report" element: each recognised child tag becomes a widget that
 * is appended to params and either laid out by GridBagLayout or gathered into a shared tab set.
 * FilterParserDoc.end must run after parsing, because it places the tab set, or a filler, in the
 * row below everything laid out so far. After that, panel widgets get init(module, mid), setData
 * lets data-loading widgets fill themselves, and putReportParams asks every widget to write its
 * value.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.reports.include.BGHidingPanel;
import seltevo.billing.module.services.reports.include.Params;
import seltevo.billing.module.services.reports.include.RFAddress;
import seltevo.billing.module.services.reports.include.RFCashcheckKkmList;
import seltevo.billing.module.services.reports.include.RFChargeTypes;
import seltevo.billing.module.services.reports.include.RFCheckedList;
import seltevo.billing.module.services.reports.include.RFCombo;
import seltevo.billing.module.services.reports.include.RFContract;
import seltevo.billing.module.services.reports.include.RFContractGroups;
import seltevo.billing.module.services.reports.include.RFDate;
import seltevo.billing.module.services.reports.include.RFDealers;
import seltevo.billing.module.services.reports.include.RFHours;
import seltevo.billing.module.services.reports.include.RFInetDevices;
import seltevo.billing.module.services.reports.include.RFList;
import seltevo.billing.module.services.reports.include.RFListParams;
import seltevo.billing.module.services.reports.include.RFModule;
import seltevo.billing.module.services.reports.include.RFMonth;
import seltevo.billing.module.services.reports.include.RFMonthAndDays;
import seltevo.billing.module.services.reports.include.RFNases;
import seltevo.billing.module.services.reports.include.RFPaymentTypes;
import seltevo.billing.module.services.reports.include.RFPeriod;
import seltevo.billing.module.services.reports.include.RFRegisterCategoryList;
import seltevo.billing.module.services.reports.include.RFRegisterExecutors;
import seltevo.billing.module.services.reports.include.RFRegisterGroups;
import seltevo.billing.module.services.reports.include.RFRegisterTaskType;
import seltevo.billing.module.services.reports.include.RFServices;
import seltevo.billing.module.services.reports.include.RFTariffGroups;
import seltevo.billing.module.services.reports.include.RFTariffOptions;
import seltevo.billing.module.services.reports.include.RFTariffPlan;
import seltevo.billing.module.services.reports.include.RFTextField;
import seltevo.billing.module.services.reports.include.RFUsers;
import seltevo.billing.module.services.reports.include.SetData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Default extends ReportParams
{			
    /**
     * Holds every widget built from the XML, in document order; putReportParams, setData and
     * setReportInfo all walk this list, so a widget not added here is shown but never contributes
     * a value.
     */
    private List<Params> params = new ArrayList<Params>();
	
	/**
	 * Each widget writes its own value into the shared _reportParams, one after another in the
	 * order the XML declared them.
	 */
	protected void putReportParams()
	{
		for(Params p : params)
			p.putParams(_reportParams);	
	}
	
	/**
	 * Only widgets implementing SetData take part; each receives this form so it can call back,
	 * for example into getItemElementsFromSql, to load its choices.
	 */
	public void setData()
	{
		for(Params p : params)
		{
			if( p instanceof SetData )
			{
				SetData s = (SetData) p;

				s.setData(this);
			}
		}
	}
	
	/**
	 * Adds nothing to the inherited behaviour and simply returns the superclass result.
	 */
	public Document getDocument(Request req)
	{		
		return super.getDocument(req);
	}
	
	public ReportParams_Default()
	{	
		// GridBagLayout is required because FilterParserDoc adds every direct child with
		// GridBagConstraints, including the scroll pane when scrolling is enabled.
		this.setLayout(new GridBagLayout());
	}
			
	/**
	 * Single-use layout state for one parse: it tracks the next free grid row, the lowest used row
	 * and the widest column span, and it collects the components meant for tabs. A new instance is
	 * created per setReportInfo call, so these counters start from zero each time.
	 */
	private class FilterParserDoc
	{		
		/**
		 * Next row used when an element has no explicit y; it is shared by the top panel and every
		 * nested hide panel, so widgets inside a hide block advance the outer row counter too.
		 */
		private int lastY = 0;
		/**
		 * One past the lowest row handed out so far; end places the tab area or filler in this
		 * row, below all laid-out widgets.
		 */
		private int maxY = 0;
		/**
		 * Column span for the bottom area, grown to the largest x + width seen; starts at 1 so the
		 * bottom area spans at least one column.
		 */
		private int maxWidth = 1;
			
		/**
		 * Stays null until a second tab-bound component arrives, so a lone tabbed widget is shown
		 * without a tab strip.
		 */
		private JTabbedPane tabbed = null;
		private Component firstTabPane = null;
		private String firstTabPaneTitle = null;
		/**
		 * Target of end(); it is the form itself unless the report asks for scrolling, in which
		 * case process swaps in the inner scrolled panel.
		 */
		private JComponent panel;
				
		public FilterParserDoc() { panel = ReportParams_Default.this; }
		
		/**
		 * Only the first "report" child is handled because of the break; any later ones are
		 * ignored. Its optional scroll attribute defaults to false and height to 400 pixels.
		 */
		public void process(Element e)
		{
			NodeList childs = e.getChildNodes();
			for(int i = 0; i < childs.getLength(); i++) {
				Node node = childs.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE && "report".equals(node.getNodeName())) {
					Element elem = (Element)node;
					boolean scroll = Utils.parseBoolean(XMLUtils.getAttribute(elem, "scroll", ""), false);
					int height = Utils.parseInt(XMLUtils.getAttribute(elem, "height", ""), 400);
					if( scroll ) {
						// Widgets then go into a fresh inner panel wrapped in a scroll pane that
						// fills cell 0,0 of the form; its width is the form's current getWidth(),
						// so a form not yet sized yields width 0.
						panel = new JPanel(new GridBagLayout());		
						JScrollPane pane = new JScrollPane(panel);
						pane.setMaximumSize(new Dimension(getWidth(), height));
						pane.setPreferredSize(new Dimension(getWidth(), height));
		                add(pane, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));

					}
					childs = elem.getChildNodes();
					execFilters(childs, panel);
					break;
				}
			}
		}
		/**
		 * Dispatches on each child element's tag name; unknown tags and non-element nodes such as
		 * text and comments are skipped silently. The panel parameter shadows the field, so
		 * widgets land in whatever container is being filled, while tab-bound widgets always join
		 * the single shared tab set.
		 */
		private void execFilters(NodeList childs, JComponent panel) {
			for(int j = 0; j< childs.getLength(); j++) {
				Node node = childs.item(j); 
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)node;
					String qName = element.getNodeName();
					
					if("hide".equals(qName)) {
						// Children of a hide block are built into the hiding panel first, and only
						// then is that panel placed, so its getConstraints call sees the row
						// counter already advanced by its children.
						BGHidingPanel hidePanel = new BGHidingPanel(element.getAttribute("title"));
						execFilters(element.getChildNodes(), hidePanel);
						panel.add(hidePanel, getConstraints(element));
					} else if("combo".equals(qName)) {				
						// The combo is registered and placed before its static item children are
						// appended to its model; each item carries an id and a displayed title.
						RFCombo combo = new RFCombo(element.getAttribute("name"),element.getAttribute("title"),element.getAttribute("textBefore"),element.getAttribute("textAfter"), element.getAttribute("sql"));
						params.add(combo);			
						panel.add(combo, getConstraints(element));
						NodeList items = element.getChildNodes();
	
						for(int k = 0; k < items.getLength(); k++)
						{
							Node n = items.item(k); 
							if(n.getNodeType() == Node.ELEMENT_NODE && "item".equals(n.getNodeName()))
							{
								Element it = (Element)n;
								ComboBoxItem item = new ComboBoxItem(
									it.getAttribute("id"), it.getAttribute("title")
								);			
								DefaultComboBoxModel<ComboBoxItem> model = (DefaultComboBoxModel) combo.getCombo().getModel();
								model.addElement(item);				
							}			
						}
					} else if("list".equals(qName)) {
						RFList list = new RFList(element.getAttribute("name"),element.getAttribute("title"), element.getAttribute("sql"));

						// With tabbed="true" the list goes into the tab set under its title
						// instead of the grid, and no grid row is consumed.
						boolean isTabbed = Utils.parseBoolean( element.getAttribute("tabbed"), false );

						params.add(list);

						if( !isTabbed )
							panel.add(list, getConstraints(element));
						else
							addToTabbed( list, element.getAttribute("title") );

						NodeList items = element.getChildNodes();
						
						for(int k = 0; k < items.getLength(); k++)
						{
							Node n = items.item(k); 
							if(n.getNodeType() == Node.ELEMENT_NODE && "item".equals(n.getNodeName()))
							{
								Element it = (Element)n;
								ListItem li = new ListItem(it.getAttribute("title"), false);
								li.setAttribute("id", it.getAttribute("id"));
								
								// The plain list model sits one level deeper (getList().getList())
								// than the checked list model further down; each item starts
								// unchecked and keeps its id as an attribute.
								DefaultListModel<ListItem> model = (DefaultListModel) list.getList().getList().getModel();
								model.addElement(li);
							}			
						}
					} else if("checkedList".equals(qName)) {
						RFCheckedList list = new RFCheckedList(element.getAttribute("name"),element.getAttribute("title"), element.getAttribute("sql"));

						boolean isTabbed = Utils.parseBoolean( element.getAttribute("tabbed"), false );

						params.add(list);

						if( !isTabbed )
							panel.add(list, getConstraints(element));
						else
							addToTabbed( list, element.getAttribute("title") );

						NodeList items = element.getChildNodes();

						for(int k = 0; k < items.getLength(); k++)
						{
							Node n = items.item(k);
                            if (n.getNodeType() == Node.ELEMENT_NODE && "item".equals(n.getNodeName())) {
								Element it = (Element)n;
								ListItem li = new ListItem(it.getAttribute("title"), false);
								li.setAttribute("id", it.getAttribute("id"));

								// Same item handling as the list case, except the model is reached
								// with a single getList() call on the checked list.
								DefaultListModel<ListItem> model = (DefaultListModel) list.getList().getModel();
								model.addElement(li);
							}
						}
					} else if("module".equals(qName)) {
						// The whole module element, children included, is serialised back to UTF-8
						// XML text and handed to RFModule; if decoding fails the exception is
						// reported through the context and folders stays null.
						ByteArrayOutputStream baos= new ByteArrayOutputStream();
						XMLUtils.serialize(element, baos, "UTF-8");
						String folders = null;
						try {
							folders = baos.toString("UTF-8");
						} catch (UnsupportedEncodingException e) {
							getContext().processException(e);
						}
						RFModule field = new RFModule(mid, element.getAttribute("name"),element.getAttribute("title"), folders);									
						params.add(field);			
						
						// Module and listParams widgets always go to the tab set; the XML cannot
						// place them in the grid.
						addToTabbed( field, element.getAttribute("title") );						
					} else if("listParams".equals(qName)) {							
							RFListParams list = new RFListParams(element.getAttribute("name"),element.getAttribute("title"));
							params.add(list);
							
							addToTabbed( list, element.getAttribute("title") );
					} else if("textField".equals(qName)) {
						RFTextField text = new RFTextField(element.getAttribute("name"),element.getAttribute("title"),element.getAttribute("textBefore"),element.getAttribute("textAfter"));
						params.add(text);			
						panel.add(text, getConstraints(element));
					} else if("contracts".equals(qName)) {
						RFContract field = new RFContract(element.getAttribute("name"));
						params.add(field);			
						panel.add(field, getConstraints(element));
					} else if("date".equals(qName)) {
						// The default attribute is a keyword resolved by getCalendar; any
						// unrecognised value gives a null default date.
						RFDate field = new RFDate(element.getAttribute("name"), element.getAttribute("title"), getCalendar(element.getAttribute("default")));
						params.add(field);			
						panel.add(field, getConstraints(element));
					} else if("hours".equals(qName)) {
						// Hours and monthAndDays widgets take two parameter names, name1 and
						// name2, so each writes two values.
						RFHours field = new RFHours(element.getAttribute("name1"),element.getAttribute("name2"));
						params.add(field);			
						panel.add(field, getConstraints(element));
					} else if("month".equals(qName)) {
						RFMonth field = new RFMonth(element.getAttribute("name"),element.getAttribute("title"));
						params.add(field);			
						panel.add(field, getConstraints(element));
					} else if("monthAndDays".equals(qName)) {
						RFMonthAndDays field = new RFMonthAndDays(element.getAttribute("name1"),element.getAttribute("name2"),element.getAttribute("title"));
						params.add(field);			
						panel.add(field, getConstraints(element));
					} else if("period".equals(qName)) {
						// Each period bound has its own keyword default, so
						// default1="first_day_of_month" with default2="today" pre-fills the
						// current month up to today.
						RFPeriod field = new RFPeriod(element.getAttribute("title"),
							element.getAttribute("name1"),
							element.getAttribute("name2"),
							getCalendar(element.getAttribute("default1")),
							getCalendar(element.getAttribute("default2")));
						params.add(field);			
						panel.add(field, getConstraints(element));
					} else if("contractGroups".equals(qName)) {						
						String title = element.getAttribute("title");
						// The list widgets from here to users differ only in class and constructor
						// arguments; each takes its name and title, and all except contractGroups
						// also get reportMid, and each is sent to the tab set rather than the
						// grid.
						RFContractGroups field = new RFContractGroups(
							element.getAttribute("name"),
							element.getAttribute("select_name"),
							title);
												
						params.add(field);
						addToTabbed( field, title );
					} else if("services".equals(qName)) {						
						String title = element.getAttribute("title");
						RFServices field = new RFServices(
							element.getAttribute("name"),
							title, reportMid);
						
						params.add(field);
						addToTabbed( field, title );					
					} else if("nases".equals(qName)) {						
						String title = element.getAttribute("title");
						RFNases field = new RFNases(
							element.getAttribute("name"),
							title, reportMid);
						
						params.add(field);
						addToTabbed( field, title );
					} else if("dealers".equals(qName)) {
						String title = element.getAttribute("title");
						RFDealers field = new RFDealers(
							element.getAttribute("name"),
							title, reportMid);

						params.add(field);
						addToTabbed( field, title );					
					} else if("paymentTypes".equals(qName)) {						
						String title = element.getAttribute("title");
						RFPaymentTypes field = new RFPaymentTypes(
							element.getAttribute("name"),
							title, reportMid);

						params.add(field);
						addToTabbed( field, title );					
					} else if("chargeTypes".equals(qName)) {							
							String title = element.getAttribute("title");
							RFChargeTypes field = new RFChargeTypes(
								element.getAttribute("name"),
								title, reportMid);

							params.add(field);
							addToTabbed( field, title );
					} else if("tariffs".equals(qName)) {									
							String title = element.getAttribute("title");
							RFTariffPlan field = new RFTariffPlan(
								element.getAttribute("name"),
								title, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("tariffOptions".equals(qName)) {									
							String title = element.getAttribute("title");
							RFTariffOptions field = new RFTariffOptions(
								element.getAttribute("name"),
								title, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("tariffGroups".equals(qName)) {									
							String title = element.getAttribute("title");
							RFTariffGroups field = new RFTariffGroups(
								element.getAttribute("name"),
								title, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("registerCategories".equals(qName)) {									
							String title = element.getAttribute("title");
							RFRegisterCategoryList field = new RFRegisterCategoryList(
								element.getAttribute("name"),
								title, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("registerExecutors".equals(qName)) {									
							String title = element.getAttribute("title");
							// Only the exact value "1" enables the blank entry; "true", "yes" or
							// an absent attribute leave it off.
							boolean needBlank = "1".equals(element.getAttribute("blank"));
							
							RFRegisterExecutors field = new RFRegisterExecutors(
								element.getAttribute("name"),
								title, needBlank, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("registerTaskType".equals(qName)) {									
							String title = element.getAttribute("title");
							
							RFRegisterTaskType field = new RFRegisterTaskType(
								element.getAttribute("name"),
								title, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("registerGroups".equals(qName)) {									
							String title = element.getAttribute("title");
							
							RFRegisterGroups field = new RFRegisterGroups(
								element.getAttribute("name"),
								title, reportMid);
							
							params.add(field);
							addToTabbed( field, title );
					} else if("users".equals(qName)) {
						String title = element.getAttribute("title");

						RFUsers field = new RFUsers(element.getAttribute("name"), title, reportMid);
						params.add(field);
						addToTabbed(field, title);
					} else if("address".equals(qName)) {
						String title = element.getAttribute("title");
						// The address widget takes a separate parameter name for each of its five
						// parts and, unlike most lookup widgets, sits in the grid.
						RFAddress part = new RFAddress(title, element.getAttribute("cityName"), element.getAttribute("streetName"), 
								element.getAttribute("areaName"), element.getAttribute("quarterName") , element.getAttribute("houseName"));															
						panel.add(part, getConstraints(element));
						params.add(part);
					} else if("cashcheckKKM".equals(qName)) {
						String title = element.getAttribute("title");

						RFCashcheckKkmList field = new RFCashcheckKkmList(
								element.getAttribute("name"),
								title, reportMid);

						params.add(field);
						panel.add(field, getConstraints(element));
					} else if("inetDevices".equals(qName)) {
						String title = element.getAttribute("title");
						// A positive mid attribute overrides the report's module id; an absent or
						// unparsable value parses to -1 and zero also falls back, so mid="7" uses
						// 7 while mid="0" uses reportMid.
						int inetMid = Utils.parseInt(element.getAttribute("mid"), -1);

						RFInetDevices devices = new RFInetDevices(
							element.getAttribute("name"),
							title, (inetMid > 0) ? inetMid : reportMid);

						params.add(devices);
						addToTabbed( devices, title );
					}
				}
			}
		}
		/**
		 * Each call builds a GregorianCalendar for the current moment and shifts or pins its day;
		 * the time of day is kept. On the 31st, first_day_of_month gives the 1st and
		 * last_day_of_month the 31st; for a 30-day month the latter gives the 30th.
		 */
		private Calendar getCalendar(String macros)
		{
			Calendar dateCalendar = new GregorianCalendar();
			
			if( macros.equals("today") )			
				return dateCalendar;			
			else if( macros.equals("yesterday") )	
			{
				dateCalendar.add(Calendar.DAY_OF_MONTH, -1 );
				return dateCalendar;
			}
			else if( macros.equals("tommorrow") )	
			{
				dateCalendar.add(Calendar.DAY_OF_MONTH, 1 );
				return dateCalendar;
			}
			else if( macros.equals("first_day_of_month") )
			{
				dateCalendar.set(Calendar.DAY_OF_MONTH, dateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				return dateCalendar;
			}
			else if( macros.equals("last_day_of_month") )
			{
				dateCalendar.set(Calendar.DAY_OF_MONTH, dateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				return dateCalendar;
			}
			
			// Any other keyword yields null, and that null is passed straight to the date widget
			// constructors.
			return null;
		}		
		/**
		 * The first component is only remembered; on the second call a JTabbedPane is created
		 * holding the first one, then the new one is added, so three tab-bound widgets give a
		 * three-tab pane.
		 */
		private void addToTabbed( Component c, String title )
		{
			if( firstTabPane==null )
			{
				firstTabPane = c;
				firstTabPaneTitle = title;
			}
			else
			{			
				if( tabbed==null )
				{
					tabbed = new JTabbedPane();
					tabbed.addTab( firstTabPaneTitle, firstTabPane );
				}
				tabbed.addTab( title, c );
			}
		}
		
		/**
		 * Elements without y are stacked one per row: two such elements get rows 0 and 1, then
		 * y="5" forces row 5 and the next unpositioned element takes row 6. maxY follows lastY, so
		 * after that sequence the bottom area lands in row 7.
		 */
		private GridBagConstraints getConstraints( Element a )
		{
			int x  = Utils.parseInt( a.getAttribute("x"), 0);
			int y  = Utils.parseInt( a.getAttribute("y"), -1);
			
			
			if( y<0 )
				y = lastY;
			lastY = y + 1;			
			maxY = Math.max(maxY, lastY);
			
			int width  = Utils.parseInt( a.getAttribute("width"), 1);
			int height = Utils.parseInt( a.getAttribute("height"), 1);
			
			// By default widgets stretch horizontally but take no extra height, leaving vertical
			// slack to the bottom area placed by end.
			float xweight  = Utils.parseFloat( a.getAttribute("xweight"), 1.0f);
			float yweight  = Utils.parseFloat( a.getAttribute("yweight"), 0.0f);
			
			// x="1" with width="2" reaches column 3, so the bottom area will span three columns.
			maxWidth = Math.max (maxWidth, x+width );

			int fill = getFill(a);
			int anchor = getAnchor(a);
			
			return new GridBagConstraints(x,y,width,height,xweight,yweight, anchor, fill, new Insets(2,2,2,2), 0,0);
		}
		
		/**
		 * Exactly one component fills the bottom row: the tab pane, the single tab-bound widget,
		 * or vertical glue when there is none. It has y weight 1.0 while grid rows default to 0,
		 * so it absorbs the extra height and keeps the other rows at the top.
		 */
		public void end()
		{
			if( tabbed!=null )				
				panel.add(tabbed, 
					new GridBagConstraints(0,maxY,maxWidth,1,1.0,1.0 ,
					GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0 ));
			else if( firstTabPane!=null )
				panel.add(firstTabPane, 
					new GridBagConstraints(0,maxY,maxWidth,1,1.0,1.0 ,
					GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0 ));
			else
				panel.add(Box.createVerticalGlue(), 
					new GridBagConstraints(0,maxY,maxWidth,1,1.0,1.0 ,
					GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0 ));
		}
	}
		
	/**
	 * The order matters: end needs the final row and width counts from process, and init is called
	 * only once every widget exists; only params that are also BGPanel instances are initialised.
	 */
	protected void setReportInfo( Element e )
	{
		FilterParserDoc parser = new FilterParserDoc();
		
		parser.process(e);
		parser.end();
		
		for(Params param : params){
			if(param instanceof BGPanel) {
				BGPanel panel = (BGPanel)param;
				panel.init(module, mid);
			}
		}
	}
	
	@Override
	public void init(String module, int mid) {
		super.init(module, mid);
	}
	
	public Iterable<Element> getItemElementsFromSql(String sql) {
		// Asks the server-side reports module, under this form's module id, to run the given SQL
		// and return its rows as list items.
		Request request = new Request();
		request.setModule("reports");
		request.setModuleId(getModuleId());
		request.setAction("GetListFromSql");
		request.setAttribute("sql", sql);
		Document doc = TransferManager.getDocument(request);
		
		// Callers get null instead of an empty sequence when the response status check fails, so
		// they must test for null before iterating.
		if(ClientUtils.checkStatus(doc))
			return XMLUtils.selectElements(doc, "/data/items/item");
		else
			return null;
	}
	
	/**
	 * Matching ignores case, so "east" and "EAST" both give EAST; an absent or unknown value falls
	 * back to NORTHWEST.
	 */
	private int getAnchor(Element a) {
        int anchor;
		String anchorString = a.getAttribute("anchor");
		switch(anchorString.toUpperCase()){
			case "CENTER":		anchor = GridBagConstraints.CENTER; break;
			case "NORTH":		anchor = GridBagConstraints.NORTH; break;
			case "NORTHEAST":	anchor = GridBagConstraints.NORTHEAST; break;
			case "EAST":		anchor = GridBagConstraints.EAST; break;
			case "SOUTHEAST":	anchor = GridBagConstraints.SOUTHEAST; break;
			case "SOUTH":		anchor = GridBagConstraints.SOUTH; break;
			case "SOUTHWEST":	anchor = GridBagConstraints.SOUTHWEST; break;
			case "WEST":		anchor = GridBagConstraints.WEST; break;
			case "NORTHWEST":	anchor = GridBagConstraints.NORTHWEST; break;
			
			default: anchor = GridBagConstraints.NORTHWEST; break;
		}
		return anchor;
	}
    /**
     * Case-insensitive like getAnchor; NONE is not among the cases, so an absent or unknown fill
     * value gives HORIZONTAL.
     */
    private int getFill(Element a) {
        int fill;
		String resizeString = a.getAttribute("fill");
		switch(resizeString.toUpperCase()){
			case "BOTH":			fill = GridBagConstraints.BOTH; break;
			case "HORIZONTAL":		fill = GridBagConstraints.HORIZONTAL; break;
			case "VERTICAL":		fill = GridBagConstraints.VERTICAL; break;
			
			default: fill = GridBagConstraints.HORIZONTAL; break;
		}
		return fill;
	}
}
