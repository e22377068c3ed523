package seltevo.billing.module.services.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.junit.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.JRViewer;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.reports.card.ReportParams_Card;
import seltevo.billing.module.services.reports.include.RFTextField;

public class BGReportsPanelTest extends ClientTestBase {
    private static BGReportsPanel start() throws Exception {
        edt(() -> assertTrue(BGClient.start(url, "admin", "admin", -1)));
        return (BGReportsPanel) BGClient.getTabs().getComponentAt(0);
    }

    /** chooses the module, then the report of that id */
    private static void choose(BGReportsPanel panel, String module, String report) throws Exception {
        JComboBox<?> modules = (JComboBox<?>) get(panel, "module_CB");
        for (int i = 0; i < modules.getItemCount(); i++) {
            if (module.equals(((ComboBoxItem) modules.getItemAt(i)).getObject())) {
                modules.setSelectedIndex(i);
            }
        }
        JComboBox<?> reports = (JComboBox<?>) get(panel, "reportsList");
        for (int i = 0; i < reports.getItemCount(); i++) {
            if (report.equals(((Report) ((ComboBoxItem) reports.getItemAt(i)).getObject()).id)) {
                reports.setSelectedIndex(i);
            }
        }
    }

    private static ReportParams card(BGReportsPanel panel) throws Exception {
        Method m = BGReportsPanel.class.getDeclaredMethod("getReportParams");
        m.setAccessible(true);
        return (ReportParams) m.invoke(panel);
    }

    private static void generate(BGReportsPanel panel) throws Exception {
        ((JButton) get(panel, "genButton")).doClick();
    }

    private static JasperPrint print(BGReportsPanel panel) throws Exception {
        Field f = net.sf.jasperreports.swing.JRViewer.class.getDeclaredField("viewerContext");
        f.setAccessible(true);
        return ((JRViewerController) f.get(get(panel, "viewer"))).getJasperPrint();
    }

    private static String texts(JasperPrint print) {
        StringBuilder result = new StringBuilder();
        for (JRPrintElement e : print.getPages().get(0).getElements()) {
            if (e instanceof JRPrintText) {
                result.append(((JRPrintText) e).getFullText()).append('\n');
            }
        }
        return result.toString();
    }

    @Test
    public void choosingModuleAndReportShowsItsCardDocAndChecksParams() throws Exception {
        BGReportsPanel panel = start();
        edt(() -> {
            JComboBox<?> modules = (JComboBox<?>) get(panel, "module_CB");
            assertEquals("Ядро", modules.getItemAt(1).toString());
            // the arrow keys step over the separator, one event a step
            int[] events = new int[1];
            modules.addActionListener(e -> events[0]++);
            modules.getActionMap().get("selectNext2").actionPerformed(new ActionEvent(modules, 0, null));
            assertEquals(modules.getItemAt(2), modules.getSelectedItem());
            modules.getActionMap().get("selectPrevious2").actionPerformed(new ActionEvent(modules, 0, null));
            assertEquals("---", modules.getSelectedItem().toString());
            assertEquals(2, events[0]);

            choose(panel, "kernel", "kernel_contract_payment");
            assertEquals(ReportParams_Payment.class, card(panel).getClass());
            assertFalse(((JButton) get(panel, "infoButton")).isEnabled());

            choose(panel, "custom", "custom_link");
            assertEquals(ReportParams_Default.class, card(panel).getClass());
            assertTrue(((JButton) get(panel, "infoButton")).isEnabled());
            Report report = (Report) ((ComboBoxItem) ((JComboBox<?>) get(panel, "reportsList")).getSelectedItem()).getObject();
            assertEquals("https://jasperreports.sourceforge.net/sample.reference/hyperlink/index.html", report.reportDocUrl);

            choose(panel, "card", "card_dealer_card");
            ReportParams card = card(panel);
            assertEquals(ReportParams_Card.class, card.getClass());
            assertEquals(2, card.getParams().get("report_mid"));
            find(card, BGControlPanelPeriod.class).setDateCalendar2(null);
            generate(panel);
        });
        assertEquals(Collections.singletonList("Не указана одна из дат!"), takeDialogs());
    }

    @Test
    public void generateShowsJasperTableOrErrorText() throws Exception {
        BGReportsPanel panel = start();
        String prefix = "G" + System.nanoTime();
        int first = 0;
        for (int i = 0; i < 27; i++) {
            int cid = sql("INSERT INTO contract (title) VALUES (?)", prefix + String.format("%02d", i));
            sql("INSERT INTO contract_payment (cid, dt, summa) VALUES (?, CURDATE(), 2.5)", cid);
            first = i == 0 ? cid : first;
        }
        int cid = first;
        File dir = Files.createTempDirectory("csv").toFile();
        edt(() -> {
            choose(panel, "custom", "custom_link");
            find(find(card(panel), RFTextField.class), BGTextField.class).setText(prefix);
            generate(panel);
            assertEquals("custom_link", print(panel).getName());
            assertTrue(texts(print(panel)).contains(prefix + "26"));

            choose(panel, "custom", "custom_csv");
            find(find(card(panel), RFTextField.class), BGTextField.class).setText(prefix);
            generate(panel);
            ViewReportPanel view = (ViewReportPanel) get(panel, "viewPanel");
            assertTrue(view.isVisible());
            BGTable table = view.table;
            assertEquals(25, table.getRowCount());
            assertEquals(0, table.getColumnModel().getColumn(0).getWidth());
            assertEquals(prefix + "00", table.getValueAt(0, 1));
            table.setRowSelectionInterval(0, 0);
            for (MouseListener l : table.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
            }
            assertEquals(BGClient.getTabs().indexOfTab("Договор " + cid), BGClient.getTabs().getSelectedIndex());
            find(view, JButton.class, b -> ">".equals(b.getText())).doClick();
            assertEquals(2, table.getRowCount());

            JButton save = find(view, JButton.class);
            for (String filter : new String[]{"CSV File", "CSV/ZIP", "CSV File(cp1251)"}) {
                fileChooser = chooser -> {
                    for (FileFilter f : chooser.getChoosableFileFilters()) {
                        if (filter.equals(f.getDescription())) {
                            chooser.setFileFilter(f);
                        }
                    }
                    chooser.setSelectedFile(new File(dir, String.valueOf(filter.length())));
                    chooser.approveSelection();
                };
                save.doClick();
            }
            String line = "\"" + cid + "\";\"" + prefix + "00\";\"2.50\"";
            assertEquals(line, Files.readAllLines(new File(dir, "8.csv").toPath()).get(1));
            assertEquals(line, Files.readAllLines(new File(dir, "16.csv").toPath(), Charset.forName("cp1251")).get(1));
            try (ZipFile zip = new ZipFile(new File(dir, "7.zip"))) {
                assertEquals("7.csv", zip.entries().nextElement().getName());
            }

            view.showReport(new ByteArrayInputStream("#cid;Договор##150;Сумма\n1;x;2\n".getBytes("UTF-8")));
            assertEquals(150, table.getColumnModel().getColumn(1).getPreferredWidth());

            choose(panel, "custom", "custom_bgbs");
            find(card(panel), BGControlPanelPeriod.class).setDateCalendar1(null);
            generate(panel);
            assertTrue(((TextReportPanel) get(panel, "textPanel")).getText().contains("Exception"));
        });
        fileChooser = null;
        List<String> dialogs = takeDialogs();
        assertEquals("[Файл сохранен, Файл сохранен, Файл сохранен, Ошибка формирования отчета]", dialogs.toString());
    }

    @Test
    public void hyperlinkRunsTheReportItNames() throws Exception {
        BGReportsPanel panel = start();
        String title = "H" + System.nanoTime();
        int cid = sql("INSERT INTO contract (title) VALUES (?)", title);
        sql("INSERT INTO contract_payment (cid, dt, summa) VALUES (?, CURDATE(), 4.5)", cid);
        edt(() -> {
            choose(panel, "custom", "custom_link");
            find(find(card(panel), RFTextField.class), BGTextField.class).setText(title);
            generate(panel);
            JRViewer viewer = (JRViewer) get(panel, "viewer");
            for (String target : new String[]{"ContractEditor", "BGReportsPanel"}) {
                for (JRPrintElement e : print(panel).getPages().get(0).getElements()) {
                    if (e instanceof JRPrintHyperlink && String.valueOf(((JRPrintHyperlink) e).getHyperlinkReference()).contains(target)) {
                        for (JRHyperlinkListener l : viewer.getViewerPanel().getHyperlinkListeners()) {
                            if (l != viewer.getViewerPanel()) {
                                l.gotoHyperlink((JRPrintHyperlink) e);
                            }
                        }
                        break;
                    }
                }
            }
            assertEquals("custom_sql", print(panel).getName());
            assertTrue(texts(print(panel)).contains(title + "\n4.50\n"));
            assertEquals(BGClient.getTabs().indexOfTab("Договор " + cid), BGClient.getTabs().getSelectedIndex());
        });
        assertEquals("[]", takeDialogs().toString());
    }
}
