package seltevo.billing.module.services.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.client.device.DevicePanel;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.services.reports.include.RFCashcheckKkmList;
import seltevo.billing.module.services.reports.include.RFContractGroups;
import seltevo.billing.module.services.reports.include.RFInetDevices;
import seltevo.billing.module.services.reports.include.RFRegisterCategoryList;
import seltevo.billing.module.services.reports.include.RFRegisterExecutors;
import seltevo.billing.module.services.reports.include.RFRegisterGroups;
import seltevo.billing.module.services.reports.include.RFRegisterTaskType;
import seltevo.billing.module.services.reports.include.RFTariffGroups;
import seltevo.billing.module.services.reports.include.RFTariffOptions;
import seltevo.billing.module.services.reports.include.RFTariffPlan;
import seltevo.billing.module.services.reports.include.RFUsers;

/**
 * The tags of the ReportParams_Default form that fill their fields from the server.
 */
public class ReportFormFieldsTest extends ClientTestBase {
    private static ReportParams_Default form(int reportMid, String tags) throws Exception {
        ReportParams_Default panel = new ReportParams_Default();
        panel.init("reports", 1);
        panel.setReportMid(reportMid);
        panel.setReportInfo(XMLUtils.parseDocument(new ByteArrayInputStream(
            ("<item><report>" + tags + "</report></item>").getBytes("UTF-8"))).getDocumentElement());
        panel.setData();
        return panel;
    }

    /** checks the item of that title and returns its id; null when the list has none */
    private static String check(JList<ListItem> list, String title) {
        ListModel<ListItem> model = list.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            if (title.equals(model.getElementAt(i).getText())) {
                model.getElementAt(i).setChecked(true);
                return String.valueOf(model.getElementAt(i).getAttribute("id"));
            }
        }
        return null;
    }

    private static String check(BGControlPanelListSelect list, String title) {
        return check(list.getList(), title);
    }

    private static JButton button(java.awt.Container root, String text) {
        for (java.awt.Component c : root.getComponents()) {
            JButton result = c instanceof JButton && text.equals(((JButton) c).getText()) ? (JButton) c
                : c instanceof java.awt.Container ? button((java.awt.Container) c, text) : null;
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Test
    public void kernelListsFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        int group = 61;
        sql("DELETE FROM contract_group WHERE id IN (61, 62)");
        sql("INSERT INTO contract_group (id, title, enable) VALUES (61, ?, 1), (62, ?, 0)", "g" + t, "off" + t);
        String plan = String.valueOf(sql("INSERT INTO tariff_plan (title) VALUES (?)", "p" + t));
        String tariffGroup = String.valueOf(sql("INSERT INTO tariff_group (title) VALUES (?)", "tg" + t));
        String option = String.valueOf(sql("INSERT INTO tariff_option (title) VALUES (?)", "o" + t));
        String user = String.valueOf(sql("INSERT INTO user (login, name, status) VALUES (?, ?, 1)", "u" + t, "u" + t));
        try {
            edt(() -> {
                ReportParams_Default panel = form(7, "<contractGroups name='gr' select_name='mode' title='Группы'/>"
                    + "<tariffs name='tp' title='Тарифы'/><tariffGroups name='tg' title='Группы тарифов'/>"
                    + "<tariffOptions name='to' title='Опции'/><users name='us' title='Пользователи'/>");
                RFContractGroups groups = find(panel, RFContractGroups.class);
                assertEquals(String.valueOf(group), check(find(groups, BGControlPanelListSelect.class), "g" + t));
                assertEquals(null, check(find(groups, BGControlPanelListSelect.class), "off" + t));
                assertEquals(plan, check(find(panel, RFTariffPlan.class), "p" + t));
                assertEquals(tariffGroup, check(find(panel, RFTariffGroups.class), "tg" + t));
                assertEquals(option, check(find(panel, RFTariffOptions.class), "o" + t));
                RFUsers users = find(panel, RFUsers.class);
                assertEquals(user, check(find(users, BGControlPanelListSelect.class), "u" + t));
                find(users, JCheckBox.class).doClick();
                assertEquals(null, check(find(users, BGControlPanelListSelect.class), "u" + t));
                assertEquals("1", check(find(users, BGControlPanelListSelect.class), "Администратор"));

                Map<String, Object> p = panel.getParams();
                assertEquals(String.valueOf(group), p.get("report_gr"));
                assertEquals("or", p.get("report_mode"));
                assertEquals(plan, p.get("report_tp"));
                assertEquals(tariffGroup, p.get("report_tg"));
                assertEquals(option, p.get("report_to"));
                assertEquals("1", p.get("report_us"));
            });
        } finally {
            sql("DELETE FROM contract_group WHERE id IN (61, 62)");
        }
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void crmListsFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        String group = String.valueOf(sql("INSERT INTO register_group (title) VALUES (?)", "g" + t));
        String executor = String.valueOf(sql("INSERT INTO register_executor (title) VALUES (?)", "e" + t));
        String category = String.valueOf(sql("INSERT INTO register_category (title) VALUES (?)", "c" + t));
        String type = String.valueOf(sql("INSERT INTO register_task_type (title) VALUES (?)", "k" + t));
        edt(() -> {
            ReportParams_Default panel = form(7, "<registerGroups name='g' title='Группы'/>"
                + "<registerExecutors name='e' title='Исполнители' blank='1'/>"
                + "<registerCategories name='c' title='Категории'/><registerTaskType name='k' title='Типы'/>");
            assertEquals(group, check(find(panel, RFRegisterGroups.class), "g" + t));
            RFRegisterExecutors executors = find(panel, RFRegisterExecutors.class);
            assertEquals("Без исполнителя", executors.getList().getModel().getElementAt(0).getText());
            assertEquals("-1", check(executors, "Без исполнителя"));
            assertEquals(executor, check(executors, "e" + t));
            assertEquals(category, check(find(panel, RFRegisterCategoryList.class), "c" + t));
            assertEquals(type, check(find(panel, RFRegisterTaskType.class), "k" + t));
            Map<String, Object> p = panel.getParams();
            assertEquals(group, p.get("report_g"));
            assertEquals("-1," + executor, p.get("report_e"));
            assertEquals(category, p.get("report_c"));
            assertEquals(type, p.get("report_k"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void cashRegistratorsAndInetDevicesFillAndSend() throws Exception {
        String t = "t" + System.nanoTime();
        int kkm = sql("INSERT INTO cashcheck_registrator (title) VALUES (?)", "k" + t);
        int inetMid = (int) (System.nanoTime() % 100000) + 100000;
        sql("CREATE TABLE inet_device_" + inetMid + " (id INT AUTO_INCREMENT PRIMARY KEY, parentId INT NOT NULL DEFAULT 0, title VARCHAR(255))");
        try {
            int parent = sql("INSERT INTO inet_device_" + inetMid + " (title) VALUES ('switch')");
            int port1 = sql("INSERT INTO inet_device_" + inetMid + " (parentId, title) VALUES (?, 'port1')", parent);
            int port2 = sql("INSERT INTO inet_device_" + inetMid + " (parentId, title) VALUES (?, 'port2')", parent);
            dialogHandler = dialog -> {
                JTree tree = find(dialog, DevicePanel.class).getTree();
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath()));
                button(dialog, "Выбрать").doClick();
            };
            edt(() -> {
                ReportParams_Default panel = form(7, "<cashcheckKKM name='kkm' title='ККМ'/>"
                    + "<inetDevices name='dev' title='Устройства' mid='" + inetMid + "'/>");
                javax.swing.JFrame frame = new javax.swing.JFrame();
                frame.add(panel);
                frame.pack();
                JComboBox<?> combo = find(find(panel, RFCashcheckKkmList.class), JComboBox.class);
                assertEquals(0, ((IdTitle) combo.getSelectedItem()).getId());
                assertEquals(0, panel.getParams().get("report_kkm"));
                for (int i = 0; i < combo.getItemCount(); i++) {
                    if (("k" + t).equals(combo.getItemAt(i).toString())) {
                        combo.setSelectedIndex(i);
                    }
                }
                button(panel, "Выбрать устройства").doClick();
                Map<String, Object> p = panel.getParams();
                assertEquals(kkm, p.get("report_kkm"));
                assertEquals(port1 + "," + port2, p.get("report_dev"));
                frame.dispose();
            });
        } finally {
            dialogHandler = null;
            sql("DROP TABLE inet_device_" + inetMid);
        }
        assertEquals("[]", takeDialogs().toString());
    }
}
