/*
 * Builds the parameter form for a payment report: a date period, a contract mask, a person-type
 * filter, two sort keys, and tabs for payment types, users and contract groups with an AND/OR
 * group mode. The constructor creates the controls, lays them out in jbInit, presets the period to
 * yesterday through today and gives the tree a default root. setData fills the group list, the
 * payment-type tree and the user list from three server requests, so those lists stay empty until
 * it runs. putReportParams then reads every control back into _reportParams under short keys.
 */
package seltevo.billing.module.services.reports;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class ReportParams_Payment extends ReportParams 
{
	private BGControlPanelPeriod periodPanel;
	private BGControlPanelListSelect groupsPanel;
	private BGControlPanelListSelect usersPanel;
	private BGComboBox sortCombo1;
	private BGComboBox sortCombo2;
	/**
	 * Its ids are "-1", "0" and "1"; putReportParams sends the selected id as "fc".
	 */
	private BGComboBox fcCombo; // combo физическое / юридическое лицо
	/**
	 * Paired with and_RB in one ButtonGroup in jbInit, so selecting one clears the other; this one
	 * starts selected.
	 */
	private JRadioButton or_RB;
	private JRadioButton and_RB;
	/**
	 * Its text goes out unchanged as "mask", empty when nothing is typed.
	 */
	private JTextField mask_TF;
	
	private CheckTree tree;
	
	public ReportParams_Payment()
	{
		periodPanel = new BGControlPanelPeriod();
		groupsPanel = new BGControlPanelListSelect();
		usersPanel = new BGControlPanelListSelect(5);		
		sortCombo1 = new BGComboBox();
		sortCombo2 = new BGComboBox();
		fcCombo = new BGComboBox();
		or_RB = new JRadioButton("ИЛИ", true);
		and_RB = new JRadioButton("И");
		
		mask_TF = new JTextField();
		
		// Starts from an empty root node; the constructor then sets a default root, and setData
		// replaces the tree with server data when that request succeeds.
		tree = new CheckTree(new ModTreeNode());
		
		// A layout failure is only printed, so the form can still be built with some panels
		// missing.
		try 
		{
			jbInit();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// The end date is set first, and the same calendar is then moved back a day for the start
		// date; for example, opened on the 10th, the period is the 9th through the 10th.
		Calendar cal = new GregorianCalendar();
		periodPanel.setDateCalendar2(cal);
		cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
		periodPanel.setDateCalendar1(cal);
		
		tree.setDefaultTree("Все типы");
	}

	/**
	 * Stacks four rows in a GridBagLayout: period, filter, sort and tabs. Only the tab row has
	 * vertical weight, so it takes any extra height.
	 */
	private void jbInit() throws Exception 
	{
		this.setLayout(new GridBagLayout());
		
		JTabbedPane tabPanel = new JTabbedPane();
		
		JPanel sortPanel = new JPanel(new FlowLayout());
		JLabel maskLabel = new JLabel("Маска договора: ");
		
		JPanel groupListPanel = new JPanel(new GridBagLayout());
		JPanel groupModePanel = new JPanel();
		JPanel treePanel = new JPanel(new GridBagLayout());
		
		ButtonGroup bgModeGroup = new ButtonGroup();
		
		JPanel filterPanel = new JPanel(new GridBagLayout());
		filterPanel.setBorder(new BGTitleBorder(" Фильтр"));
		
		mask_TF.setPreferredSize(new Dimension(100, 24));
		
		sortPanel.setBorder(new BGTitleBorder(" Сортировать по "));
		
		this.add(periodPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		this.add(filterPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		this.add(sortPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		// weighty 1 here and 0 on the rows above, so resizing the window only grows the tab area.
		this.add(tabPanel, new GridBagConstraints(0, 3, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		// формируем данные на вкладках
		treePanel.add(new JScrollPane(tree), new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		// Tabs are added in this order: payment types, users, then groups.
		tabPanel.add(treePanel, "Типы платежа");
		tabPanel.add(usersPanel, "Пользователи");
		
		
		sortPanel.add(sortCombo1);
		sortPanel.add(sortCombo2);
		
		filterPanel.add(maskLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		filterPanel.add(mask_TF, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		filterPanel.add(new JLabel("Лицо"), new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		filterPanel.add(fcCombo, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		
		tabPanel.add(groupListPanel, "Группы");
		
		groupListPanel.add(groupModePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		groupModePanel.add(new JLabel("Режим"));
		groupModePanel.add(and_RB);
		groupModePanel.add(or_RB);
		
		groupListPanel.add(groupsPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		// Without this group both mode buttons could be selected at once, and putReportParams
		// would then always report "or".
		bgModeGroup.add(and_RB);
		bgModeGroup.add(or_RB);
		
		
		// Both sort combos get the same choices, so the user can pick a primary and a secondary
		// key from one list.
		initSortCombo(sortCombo1);
		initSortCombo(sortCombo2);
		
		// The dashed entry with id "-1" is listed first, ahead of the two real person types.
		fcCombo.addItem(new ComboBoxItem("-1", "----------"));
		fcCombo.addItem(new ComboBoxItem("0", "Физическое"));
		fcCombo.addItem(new ComboBoxItem("1", "Юридическое"));
	}

	/**
	 * The item ids are table-qualified column names that are sent unchanged as sort1 or sort2. The
	 * first item has an empty id and stands for no sorting.
	 */
	private void initSortCombo(BGComboBox sortCombo)
	{
		sortCombo.addItem(new ComboBoxItem("", "-- нет --"));
		sortCombo.addItem(new ComboBoxItem("t2.dt", "дата"));
		sortCombo.addItem(new ComboBoxItem("t2.summa", "сумма"));
		sortCombo.addItem(new ComboBoxItem("t1.title", "договор"));
		sortCombo.addItem(new ComboBoxItem("t2.comment", "комментарий"));
	}
	

	@Override
	public void setData() 
	{	
		// One Request is reused for all three calls and cleared between them, so the module,
		// action and attributes of one call do not carry into the next.
		Request req = new Request();
		req.setModule("contract");
		req.setAction("ListGroups");
		
		Document doc = getDocument(req);
		// Each response is applied only when its status check passes; a failed request leaves its
		// control as it was and does not stop the remaining requests.
		if(ClientUtils.checkStatus(doc))
			ClientUtils.buildList(groupsPanel.getList(), XMLUtils.selectNode(doc, "//groups"));
		
		req.clear();
		req.setModule("admin");
		req.setAction("ListDirectory");
		req.setAttribute("mode", 1);
		
		doc = getDocument(req);
		if(ClientUtils.checkStatus(doc))
			tree.setTreeFromDocument(doc, "//directory");
		
		req.clear();		
		req.setModule("admin");
		req.setAction("UserList");
		
		doc = getDocument(req);
		if(ClientUtils.checkStatus(doc))
			ClientUtils.buildList(usersPanel.getList(), XMLUtils.selectNode(doc, "//users"));
	}

	@Override
	protected void putReportParams() 
	{
		_reportParams.put("date1", periodPanel.getDateString1());
		_reportParams.put("date2", periodPanel.getDateString2());
		
		_reportParams.put("mask", mask_TF.getText());
		
		_reportParams.put("gr", groupsPanel.getListValues());
		
		// The payment types checked in the tree are sent as "pt".
		_reportParams.put("pt", tree.getCodes(true));
		
		_reportParams.put("users", usersPanel.getListValues());
		_reportParams.put("sort1", ClientUtils.getIdFromComboBox(sortCombo1));
		_reportParams.put("sort2", ClientUtils.getIdFromComboBox(sortCombo2));
		_reportParams.put("fc", ClientUtils.getIdFromComboBox(fcCombo));
		
		// or_RB starts selected and the ButtonGroup keeps one choice, so mode is normally "or" or
		// "and"; it stays null only if neither button is selected.
		String mode = null;
		
		if(or_RB.isSelected()) // ИЛИ
			mode = "or";
		else if(and_RB.isSelected()) // И
			mode = "and";
		
		_reportParams.put("group_mode", mode);
	}
}
