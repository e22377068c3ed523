/*
 * Swing panel where a user picks a billing module, picks one of its reports, fills in that
 * report's parameter panel and sees the server's answer. setData loads the module list once.
 * Choosing a module calls moduleChanged, which fetches the module's reports and builds one
 * ReportParams card per report by reflection. Choosing a report switches to its card.
 * generateReport turns the visible card into a "Report" request, and showReport picks the
 * right-hand card by content type: the Jasper viewer, viewPanel or the text panel. Hyperlinks
 * inside a Jasper report can run another report or open a contract.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.JRViewer;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class BGReportsPanel extends ServiceConfigTabbedPanel
{
	/**
	 * Card names for rightPanel's CardLayout; showReport picks one from the response content type,
	 * and the Jasper card is shown at start.
	 */
	private static final String MODE_JASPER = "jasper";
	private static final String MODE_CSV = "csv";
	private static final String MODE_TEXT = "text";

	private JPanel rightPanel = null;
    private JPanel printPanel = null;
	/**
	 * Holds one ReportParams card per report of the selected module, keyed by report id; the card
	 * on show is the one getReportParams reads.
	 */
	private JPanel reportParams = null;
	/**
	 * Enabled only when the selected report has a non-empty documentation URL, as set in
	 * changeReport.
	 */
	private BGButton infoButton = new BGButton("i");
	private JButton genButton = new JButton("Сгенерировать");
	/**
	 * Each item's object is a Report; module_CB items instead carry the module name as object and
	 * its numeric id under the "id" key, with "none" as the placeholder.
	 */
	private JComboBox<ComboBoxItem> reportsList = new JComboBox<>();
	private BGComboBox<ComboBoxItem> module_CB = new BGComboBox<>();

	private ViewReportPanel viewPanel = new ViewReportPanel(this);
	private TextReportPanel textPanel = new TextReportPanel(this);

    private JRViewer viewer;

    /**
     * Makes setData fetch and append the module list only on its first call.
     */
    private boolean inited = false;

    public BGReportsPanel()
    {
    	JPanel settingPanel = createSettingsPanel();
        reportsList.setActionCommand("comboBoxChanged");

        printPanel = createPrintPanel();
        infoButton.setEnabled(false);
        infoButton.setToolTipText("Информация об отчете");
		rightPanel = new JPanel(new CardLayout());
        rightPanel.add(printPanel, MODE_JASPER);
        rightPanel.add(viewPanel, MODE_CSV);
        rightPanel.add(textPanel, MODE_TEXT);
		((CardLayout) rightPanel.getLayout()).show(rightPanel, MODE_JASPER);

		genButton.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                generateReport();
            }
        });
		infoButton.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                showDoc();
            }
        });
		reportsList.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
            	changeReport(e);
            }
        });
		module_CB.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
            	moduleChanged();
            }
        });

		module_CB.setMaximumRowCount(20);
        reportsList.setMaximumRowCount(20);

        setLayout(new GridBagLayout());
        // Settings column on the left and result cards on the right share one split pane that
        // fills this panel.
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, settingPanel, rightPanel, 300L),
        		new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    private JPanel createPrintPanel()
    {
        JPanel printPanel = new JPanel();
        printPanel.setLayout(new BorderLayout());

        try
        {
            viewer = new JRViewer(null);
            // Handles clicks on hyperlinks of type "Reference" whose target starts with
            // "bgbilling:"; other link types and targets are ignored.
            viewer.addHyperlinkListener(new JRHyperlinkListener()
            {
            	private final Pattern p = Pattern.compile("&");
                @Override
				public void gotoHyperlink(JRPrintHyperlink hyperlink) throws JRException
                {
                	if ("Reference".equals(hyperlink.getLinkType()))
                	{
                		try
						{
                			String reference = hyperlink.getHyperlinkReference();

                			if (reference.startsWith("bgbilling:"))
                			{
                				URI uri = new URI(reference.substring(10));
                				if ("reports".equals(uri.getScheme()) && "seltevo.billing.module.services.reports.BGReportsPanel".equals(uri.getHost()))
                				{
                					String[] query = null;
                					try
									{
										// The query is decoded before it is split on "&", so
										// "report_id=5&report_mid=2" yields the pairs
										// "report_id=5" and "report_mid=2"; if decoding throws,
										// the raw query is split instead.
										query = p.split(URLDecoder.decode(uri.getQuery(), "UTF-8"));
									} catch (UnsupportedEncodingException e)
									{
										query = p.split(uri.getQuery());
										e.printStackTrace();
									}
                					Map<String, String> params = new HashMap<String, String>();
                					for (String pair: query)
                					{
                						// Splits at the first "=", so "a=b=c" maps a to "b=c", and
                						// a pair without "=" such as "flag" maps to an empty
                						// string; a repeated key keeps its last value.
                						int pos = pair.indexOf('=');
                						if (pos != -1)
                						{
                							params.put(pair.substring(0, pos), pair.substring(pos + 1));
                						}
                						else
                						{
                							params.put(pair, "");
                						}
                					}

                					// Builds the same kind of request as createRequest, but the
                					// attributes come straight from the link, so the link must
                					// already use report_ keys such as report_id.
                					Request request = new Request();
                					request.setModule("reports");
                					request.setModuleId(mid);
                					request.setAction("Report");
                					request.setAttribute("contentType", "binary");
                					for (String key: params.keySet())
                					{
                						request.setAttribute(key, params.get(key));
                					}
                					showReport(request, null);
                				}
                				else if ("reports".equals(uri.getScheme()) && "seltevo.billing.module.contract.ContractEditor".equals(uri.getHost()))
                				{
                					// The whole query is the contract id, so
                					// "...ContractEditor?123" opens contract 123.
                					openContract(Utils.parseInt(uri.getQuery()));
                				}
                			}
                		} catch (URISyntaxException e)
						{
							e.printStackTrace();
						}
                	}
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        printPanel.add(viewer, BorderLayout.CENTER);

        return printPanel;
    }

    /**
     * Stacks the settings column by gridy whatever the order of the add calls: module chooser in
     * row 0, report chooser and info button in row 1, parameter cards in row 2 taking all spare
     * space, and the generate button in row 3.
     */
    private JPanel createSettingsPanel()
    {
    	// Отчет
		JPanel reportPanel = new JPanel(new GridBagLayout());
		reportPanel.setBorder(new BGTitleBorder("Отчет"));
		reportPanel.add(reportsList, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		reportPanel.add(infoButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

    	// Модуль
		JPanel modulePanel = new JPanel(new GridBagLayout());
		modulePanel.setBorder(new BGTitleBorder("Модуль"));
		modulePanel.add(module_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		// Параметры
		reportParams = new JPanel(new CardLayout());
		reportParams.setBorder(new BGTitleBorder("Параметры"));
		reportParams.setDebugGraphicsOptions(0);

		JPanel settingPanel = new JPanel(new GridBagLayout());
		settingPanel.setMaximumSize(new Dimension(400, 500));
		settingPanel.setPreferredSize(new Dimension(400, 500));
		settingPanel.add(reportPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		settingPanel.add(reportParams, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		settingPanel.add(genButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		settingPanel.add(modulePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		return settingPanel;
    }

    /**
     * Also hands the module and its id to viewPanel before any report is shown there.
     */
    @Override
    public void init(String module, int moduleId)
    {
        super.init(module, moduleId);
        viewPanel.init(module, moduleId);
    }

	/**
	 * The "---" placeholder with id -1 goes in first, so it becomes the selected item and
	 * moduleChanged sees "none" and sends no GetReports request. Children of /data/items are read
	 * in order: "separator" elements become BGComboBox separators, "item" elements become entries
	 * whose object is the module attribute and whose id is the mid attribute, and other names are
	 * skipped. A failed status leaves only the placeholder.
	 */
	public void setData()
	{
		if (!inited)
		{
			inited = true;
			{
				ComboBoxItem comboBoxItem = new ComboBoxItem("none", "---");
				comboBoxItem.put("id", "-1");
				module_CB.addItem(comboBoxItem);

				Request request = new Request();
				request.setModule("reports");
				request.setAction("GetModules");
				Document doc = getDocument(request);

				if (ClientUtils.checkStatus(doc))
				{
					for (Element element : XMLUtils.selectElements(doc, "/data/items/*"))
					{
						String title = element.getAttribute("title");
						if ("separator".equals(element.getLocalName()))
						{
							module_CB.addItem(new BGComboBox.Separator(title));
						}
						else if ("item".equals(element.getLocalName()))
						{
							ComboBoxItem item = new ComboBoxItem(element.getAttribute("module"), title);
							item.put("id", element.getAttribute("mid"));
							module_CB.addItem(item);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the report list, the parameter cards and the info button before asking for the new
	 * module's reports, so choosing "---" or a failed request leaves all of them empty. The item's
	 * id string goes through Integer.parseInt, so a non-numeric mid attribute throws
	 * NumberFormatException here.
	 */
	private void moduleChanged()
	{
		infoButton.setEnabled(false);
		reportsList.removeAllItems();
		reportParams.removeAll();
		reportParams.repaint();
		ComboBoxItem selected = (ComboBoxItem) module_CB.getSelectedItem();
		if (selected != null)
		{
			String object = (String) selected.getObject();
			if (!"none".equals(object))
			{
				Request request = new Request();
				request.setModule("reports");
				request.setAction("GetReports");
				request.setAttribute("report_module", object);
				{
					Document doc = getDocument(request);

					if (ClientUtils.checkStatus(doc))
					{
						loadModuleReports(doc, Integer.parseInt((String) selected.get("id")));
					}
				}
			}
		}
	}

	/**
	 * Walks the direct children of /data/reports and skips text and any node other than "item".
	 * The card class comes from params_class by reflection, so it must name a ReportParams
	 * subclass with a public no-arg constructor. The card gets this panel's module and mid, the
	 * report's module id and the item element, and then runs setData. If any of this throws, the
	 * stack trace is printed and the report is still listed, only without a card.
	 */
	private void loadModuleReports(Document doc, int moduleId)
	{
		Element reports = XMLUtils.selectElement(doc, "/data/reports");
		if (reports == null)
		{
			return;
		}
		NodeList items = reports.getChildNodes();

		for (int i = 0; i < items.getLength(); i++)
		{
			Node node = items.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && "item".equals(node.getNodeName()))
            {
            	Element item = (Element) items.item(i);

            	String id = item.getAttribute("id");
            	String type = item.getAttribute("type");
            	String paramsClassName = item.getAttribute("params_class");
            	String reportClassName = item.getAttribute("report_class");
            	String reportDocUrl = item.getAttribute("report_doc_url");
            	String title = item.getAttribute("title");

            	try
				{
            		ReportParams rp = (ReportParams) Class.forName(paramsClassName).newInstance();
            		rp.init(module, mid);
        			rp.setReportMid(moduleId);
        			rp.setReportInfo(item);
        			rp.setData();
            		// The card is added before the combo item, because adding the first item to
            		// the empty list selects it and fires changeReport, which then finds this card
            		// by id.
            		reportParams.add(rp, id);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

            	Report report = new Report();
            	report.id = id;
            	report.type = type;
            	report.reportClass = reportClassName;
            	report.reportDocUrl = reportDocUrl;

            	reportsList.addItem(new ComboBoxItem(report, title));
            }
		}
	}

	public void generateReport()
	{
		Report report = getReport();
		Request request = getRequest();
        showReport(request, report);
	}

	/**
	 * Returns null without contacting the server when no report is selected, no card is showing,
	 * the report has no id, or checkParams returns a message, which is first shown in an error
	 * dialog.
	 */
	public Request getRequest()
	{
		Report report = getReport();
		ReportParams params = getReportParams();

		Request request = null;
		
		if (report != null & params != null)
		{
			if (report.id != null)
			{
				String error = params.checkParams();
				if (error != null)
				{
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), error, "Ошибка", JOptionPane.ERROR_MESSAGE);
				}
				else
				{
		            request = createRequest(report, params);
				}
			}
		}
		return request;
	}

	private Report getReport()
	{
		ComboBoxItem item = (ComboBoxItem) reportsList.getSelectedItem();
        return item != null ? (Report) item.getObject() : null;
	}

	/**
	 * CardLayout keeps only the shown card visible, so the first visible child is the current
	 * report's card; with no cards the result is null.
	 */
	private ReportParams getReportParams()
	{
		ReportParams selected = null;
        Component[] paramsPanes = reportParams.getComponents();
        for(int i = 0; i < paramsPanes.length; i++)
        {
            if(paramsPanes[i].isVisible())
            {
                selected = (ReportParams) paramsPanes[i];
                break;
            }
        }
		return selected;
	}

	/**
	 * Sends action Report with contentType binary, report_id and every getParams key, which
	 * already has the report_ prefix. The params are set after report_id, so a card that puts the
	 * key "id" would replace the selected report_id.
	 */
	private Request createRequest(Report report, ReportParams params)
	{
		Request request = new Request();
        request.setModule("reports");
        request.setModuleId(mid);
        request.setAction("Report");
        request.setAttribute("contentType", "binary");
        request.setAttribute("report_id", report.id);
        Map<String, Object> paramsObj = params.getParams();
        for (String key: paramsObj.keySet())
        {
        	request.setAttribute(key, paramsObj.get(key));
        }
        return request;
	}

	/**
	 * Does nothing when getDataSource returns null or flags an error. Content type null or
	 * "jasper" is read as a serialised JasperPrint into the viewer, "error" shows the body as text
	 * along with a dialog, and any other type goes to viewPanel. An exception while reading shows
	 * a generic error dialog.
	 */
	private void showReport(Request request, Report report)
	{
		TransferData.HTTPDataSource source = getDataSource(request);
        if (source != null)
        {
        	if (!source.isError())
        	{
        		try
        		{
        			if (source.getContentType() != null && !source.getContentType().equals("jasper"))
        			{
	        			if (source.getContentType().equals("error"))
	        			{
	        				textPanel.showReport(source.getInputStream());
	        				((CardLayout)rightPanel.getLayout()).show(rightPanel, MODE_TEXT);
	        				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Ошибка формирования отчета", "Ошибка", JOptionPane.ERROR_MESSAGE);
	        			}
	        			else
	        			{
		        			viewPanel.showReport(source.getInputStream());
		        			((CardLayout)rightPanel.getLayout()).show(rightPanel, MODE_CSV);
	        			}
        			}
        			else
        			{
	        			viewer.setReport((JasperPrint) JRLoader.loadObject(source.getInputStream()));
	        			repaint();
	        			((CardLayout)rightPanel.getLayout()).show(rightPanel, MODE_JASPER);
        			}
        		} catch (Exception ex)
        		{
        			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Произошла ошибка", "Ошибка", JOptionPane.ERROR_MESSAGE);
        			ex.printStackTrace();
        		}
        	}
        }
	}

	/**
	 * Runs on every selection change, including the null selection during removeAllItems. It shows
	 * the card registered under the report id; if no card was added for that id, CardLayout keeps
	 * the current one.
	 */
	private void changeReport(ActionEvent e)
	{
		ComboBoxItem item = (ComboBoxItem) reportsList.getSelectedItem();
		if (item != null)
		{
			Report report = (Report) item.getObject();
			infoButton.setEnabled(Utils.notEmptyString(report.reportDocUrl));
			((CardLayout) reportParams.getLayout()).show(reportParams, report.id);
		}
	}

	/**
	 * Opens reportDocUrl in the system browser. A bad URI or a browse failure shows the exception
	 * message, and a platform without Desktop support gets a not-supported message.
	 */
	private void showDoc()
	{
		ComboBoxItem item = (ComboBoxItem) reportsList.getSelectedItem();
		if (item != null)
		{
			Report report = (Report) item.getObject();
			if(java.awt.Desktop.isDesktopSupported())
			{
				try
				{
					java.awt.Desktop.getDesktop().browse(new URI(report.reportDocUrl));
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(BGClient.getFrame(), e.getMessage());
				}
			}
			else
			{
				JOptionPane.showMessageDialog(BGClient.getFrame(), "Функция не поддерживается.");
			}
		}
	}
}
