/*
 * Drives the reports tab of a freshly started client against the real server, on the event thread,
 * reaching private fields and methods by reflection. Helpers seed contracts with payments, pick
 * the module and report in the two combo boxes, type a title prefix into the report card and press
 * generate. Each test then reads the Jasper print in the viewer, the paged CSV table, the saved
 * files or the message texts the base class collected. Every test begins with start, so the dialog
 * texts it takes at the end were shown during that test only, and a System.nanoTime prefix keeps
 * each test's contracts out of the other reports.
 */
package seltevo.billing.module.services.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerController;

import org.junit.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.JRViewer;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.reports.card.ReportParams_Card;
import seltevo.billing.module.services.reports.include.RFTextField;

public class BGReportsPanelTest extends ClientTestBase {
    /**
     * The leftover dialog texts are dropped first, so a test's final takeDialogs sees only its own
     * messages; any frame of an earlier test is disposed before a new client starts, and the
     * reports panel is taken to be the first tab, the cast failing otherwise.
     */
    private static BGReportsPanel start() throws Exception {
        takeDialogs();
        edt(() -> {
            if (BGClient.getFrame() != null) {
                BGClient.getFrame().dispose();
            }
            assertTrue(BGClient.start(url, "admin", "admin", -1));
        });
        return (BGReportsPanel) BGClient.getTabs().getComponentAt(0);
    }

    /** contracts titled prefix00, prefix01, ... with a payment of 2.50 today; the id of the first */
    private static int payments(String prefix, int count) throws Exception {
        // Stays 0 when count is 0; otherwise it ends up holding the id returned by the first
        // contract insert.
        int first = 0;
        for (int i = 0; i < count; i++) {
            // %02d pads the index to two digits, so 27 contracts are titled prefix00 to prefix26
            // and sort in index order.
            int cid = sql("INSERT INTO contract (title) VALUES (?)", prefix + String.format("%02d", i));
            sql("INSERT INTO contract_payment (cid, dt, summa) VALUES (?, CURDATE(), 2.5)", cid);
            first = i == 0 ? cid : first;
        }
        return first;
    }

    /** the card's text field: the start of the contract titles */
    private static void mask(BGReportsPanel panel, String text) throws Exception {
        // Two searches: the first RFTextField inside the current card, then the BGTextField inside
        // it.
        find(find(card(panel), RFTextField.class), BGTextField.class).setText(text);
    }

    /** the table view of the CSV report over the contracts of that prefix */
    private static ViewReportPanel csv(BGReportsPanel panel, String prefix) throws Exception {
        // The report is chosen before the mask is typed because choosing a report can swap the
        // card (see the first test), and mask looks up whatever card is current.
        choose(panel, "custom", "custom_csv");
        mask(panel, prefix);
        generate(panel);
        // Read after generate, so the panel returned is the one that received this run's CSV data.
        return (ViewReportPanel) get(panel, "viewPanel");
    }

    /** chooses the module, then the report of that id */
    private static void choose(BGReportsPanel panel, String module, String report) throws Exception {
        // No loop breaks: when several items match the last one stays selected, and when none
        // matches the selection is left as it was.
        JComboBox<?> modules = (JComboBox<?>) get(panel, "module_CB");
        for (int i = 0; i < modules.getItemCount(); i++) {
            if (module.equals(((ComboBoxItem) modules.getItemAt(i)).getObject())) {
                modules.setSelectedIndex(i);
            }
        }
        // The report list is read only after the module is set, so the id is looked up among the
        // items present once the module has changed; every item is cast to a ComboBoxItem wrapping
        // a Report.
        JComboBox<?> reports = (JComboBox<?>) get(panel, "reportsList");
        for (int i = 0; i < reports.getItemCount(); i++) {
            if (report.equals(((Report) ((ComboBoxItem) reports.getItemAt(i)).getObject()).id)) {
                reports.setSelectedIndex(i);
            }
        }
    }

    /**
     * getReportParams is private, so it is called by reflection; it yields the card for the report
     * currently selected.
     */
    private static ReportParams card(BGReportsPanel panel) throws Exception {
        Method m = BGReportsPanel.class.getDeclaredMethod("getReportParams");
        m.setAccessible(true);
        return (ReportParams) m.invoke(panel);
    }

    private static void generate(BGReportsPanel panel) throws Exception {
        ((JButton) get(panel, "genButton")).doClick();
    }

    private static JasperPrint print(BGReportsPanel panel) throws Exception {
        // The field is looked up on the library's JRViewer class itself, because getDeclaredField
        // does not search superclasses and the panel's viewer is an instance of a subclass, which
        // the base helper get would search instead.
        Field f = net.sf.jasperreports.swing.JRViewer.class.getDeclaredField("viewerContext");
        f.setAccessible(true);
        return ((JRViewerController) f.get(get(panel, "viewer"))).getJasperPrint();
    }

    /**
     * Joins the full text of every text element on the first page only, each followed by a
     * newline, so a check such as prefix00 then 2.50 means the title element is immediately
     * followed by the amount element.
     */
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
    public void choosingModuleAndReportShowsTheCardOfItsClass() throws Exception {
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
            choose(panel, "card", "card_dealer_card");
            assertEquals(ReportParams_Card.class, card(panel).getClass());
            // The card module's cards send their module id under report_mid; here it is 2.
            assertEquals(2, card(panel).getParams().get("report_mid"));
        });
        assertEquals("[]", takeDialogs().toString());
    }

    /** no seam stands before java.awt.Desktop: the click is followed up to Desktop.browse, which refuses here */
    @Test
    public void infoButtonOpensTheReportsDocAddress() throws Exception {
        // Skipped wherever browsing works, so no real browser is opened; the expected refusal text
        // depends on whether Desktop is supported at all.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        BGReportsPanel panel = start();
        edt(() -> {
            JButton info = (JButton) get(panel, "infoButton");
            choose(panel, "kernel", "kernel_contract_payment");
            // The button is disabled for the payment report and enabled for custom_link, whose
            // descriptor carries a doc address.
            assertFalse(info.isEnabled());
            choose(panel, "custom", "custom_link");
            assertTrue(info.isEnabled());
            Report report = (Report) ((ComboBoxItem) ((JComboBox<?>) get(panel, "reportsList")).getSelectedItem()).getObject();
            assertEquals("https://jasperreports.sourceforge.net/sample.reference/hyperlink/index.html", report.reportDocUrl);
            // The click reaches Desktop.browse, whose refusal is shown as a message dialog and
            // recorded by the base listener.
            info.doClick();
        });
        assertEquals(Collections.singletonList(Desktop.isDesktopSupported()
            ? "The BROWSE action is not supported on the current platform!" : "Функция не поддерживается."), takeDialogs());
    }

    @Test
    public void emptyRequiredValueIsRefusedBeforeSending() throws Exception {
        BGReportsPanel panel = start();
        edt(() -> {
            choose(panel, "card", "card_dealer_card");
            // Clearing the second date makes generate stop with a message, so only that one text
            // is expected and no report runs.
            find(card(panel), BGControlPanelPeriod.class).setDateCalendar2(null);
            generate(panel);
        });
        assertEquals(Collections.singletonList("Не указана одна из дат!"), takeDialogs());
    }

    @Test
    public void jasperReportShowsInTheViewer() throws Exception {
        BGReportsPanel panel = start();
        // A time-based prefix keeps contracts seeded by other runs out of the report's mask.
        String prefix = "J" + System.nanoTime();
        payments(prefix, 1);
        edt(() -> {
            choose(panel, "custom", "custom_sql");
            mask(panel, prefix);
            generate(panel);
            assertTrue(((JPanel) get(panel, "printPanel")).isVisible());
            assertEquals("custom_sql", print(panel).getName());
            assertTrue(texts(print(panel)).contains(prefix + "00\n2.50\n"));
            // the page is drawn and the toolbar enabled
            JRViewer viewer = (JRViewer) get(panel, "viewer");
            // Besides the print object, the page panel must be visible and the viewer's zoom combo
            // enabled, showing the print was actually drawn.
            assertTrue(((JPanel) get(viewer.getViewerPanel(), "pnlPage")).isVisible());
            assertTrue(find(viewer, JComboBox.class).isEnabled());
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void monthAndDaysPeriodShowsItsLastDayInTheCard() throws Exception {
        BGReportsPanel panel = start();
        edt(() -> {
            choose(panel, "dialup", "dialup_traffic");
            // Validation lays the frame out first; without it the spinner and the period panel
            // could still have zero sizes and the bounds check would say nothing.
            BGClient.getFrame().validate();
            BGControlPanelMonthAndDays period = find(card(panel), BGControlPanelMonthAndDays.class);
            JSpinner day2 = (JSpinner) get(period, "day2");
            // day2 may sit inside nested panels, so its bounds are converted into the period
            // panel's coordinates before being compared with that panel's size.
            Rectangle bounds = SwingUtilities.convertRectangle(day2.getParent(), day2.getBounds(), period);
            assertTrue(bounds + " in " + period.getSize(), bounds.getMaxY() <= period.getHeight() && bounds.getMaxX() <= period.getWidth());
        });
    }

    @Test
    public void csvReportShowsAsPagedTable() throws Exception {
        BGReportsPanel panel = start();
        String prefix = "C" + System.nanoTime();
        // 27 rows with a 25-row page: the first page shows prefix00 to prefix24 and the second the
        // remaining two, prefix25 and prefix26, the latter at row 1.
        payments(prefix, 27);
        edt(() -> {
            ViewReportPanel view = csv(panel, prefix);
            assertTrue(view.isVisible());
            BGTable table = view.table;
            assertEquals(25, table.getRowCount());
            // Column 0 carries the contract id and is shown with zero width; column 1 holds the
            // title.
            assertEquals(0, table.getColumnModel().getColumn(0).getWidth());
            assertEquals(prefix + "00", table.getValueAt(0, 1));
            find(view, JButton.class, b -> ">".equals(b.getText())).doClick();
            assertEquals(2, table.getRowCount());
            assertEquals(prefix + "26", table.getValueAt(1, 1));

            // A header cell written as Договор##150 gives that column the title Договор and a
            // preferred width of 150, as the two checks after it confirm.
            view.showReport(new ByteArrayInputStream("#cid;Договор##150;Сумма\n1;x;2\n".getBytes("UTF-8")));
            assertEquals(150, table.getColumnModel().getColumn(1).getPreferredWidth());
            assertEquals("Договор", table.getColumnModel().getColumn(1).getHeaderValue());
        });
        assertEquals("[]", takeDialogs().toString());
    }

    @Test
    public void doubleClickOpensTheRowsContract() throws Exception {
        BGReportsPanel panel = start();
        String prefix = "D" + System.nanoTime();
        int cid = payments(prefix, 1);
        edt(() -> {
            BGTable table = csv(panel, prefix).table;
            // A row is selected first, then each mouse listener is called directly with a click
            // count of 2, bypassing the event queue.
            table.setRowSelectionInterval(0, 0);
            for (MouseListener l : table.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
            }
            // Opening the contract selects a tab titled Договор followed by the contract id.
            assertEquals(BGClient.getTabs().indexOfTab("Договор " + cid), BGClient.getTabs().getSelectedIndex());
        });
    }

    @Test
    public void saveWritesCsvZipAndCp1251() throws Exception {
        BGReportsPanel panel = start();
        String prefix = "S" + System.nanoTime();
        int cid = payments(prefix, 1);
        File dir = Files.createTempDirectory("csv").toFile();
        edt(() -> {
            JButton save = find(csv(panel, prefix), JButton.class);
            // Each pair is a filter description and a bare file name; the saved files gain the
            // extensions .csv, .zip and .csv, as the checks below read them.
            for (String[] saveAs : new String[][]{{"CSV File", "a"}, {"CSV/ZIP", "b"}, {"CSV File(cp1251)", "c"}}) {
                // Set before each click because the base listener reads it when the chooser dialog
                // opens and runs it from the event queue while that modal dialog is open.
                fileChooser = chooser -> {
                    for (FileFilter f : chooser.getChoosableFileFilters()) {
                        if (saveAs[0].equals(f.getDescription())) {
                            chooser.setFileFilter(f);
                        }
                    }
                    chooser.setSelectedFile(new File(dir, saveAs[1]));
                    chooser.approveSelection();
                };
                save.doClick();
            }
        });
        // Reset so that later tests do not answer their file dialogs with this handler.
        fileChooser = null;
        assertEquals("[Файл сохранен, Файл сохранен, Файл сохранен]", takeDialogs().toString());
        // Fields are quoted and separated by semicolons, the amount written with two decimals.
        String line = "\"" + cid + "\";\"" + prefix + "00\";\"2.50\"";
        assertEquals(line, Files.readAllLines(new File(dir, "a.csv").toPath(), Charset.defaultCharset()).get(1));
        try (ZipFile zip = new ZipFile(new File(dir, "b.zip"))) {
            ZipEntry entry = zip.entries().nextElement();
            assertEquals("b.csv", entry.getName());
            // The ZIP holds a single entry named after the file, b.csv, whose second line is the
            // same data row.
            BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), Charset.defaultCharset()));
            reader.readLine();
            assertEquals(line, reader.readLine());
        }
        // The cp1251 file is read whole: its header row keeps the #cid column name and is followed
        // by the one data row.
        assertEquals(Arrays.asList("\"#cid\";\"Договор\";\"Сумма\"", line),
            Files.readAllLines(new File(dir, "c.csv").toPath(), Charset.forName("cp1251")));
    }

    @Test
    public void failedReportShowsItsText() throws Exception {
        BGReportsPanel panel = start();
        edt(() -> {
            choose(panel, "custom", "custom_bgbs");
            // Unlike the card report, this report does not refuse the empty first date: the run
            // fails, the text panel shows the exception text and a single error message is shown.
            find(card(panel), BGControlPanelPeriod.class).setDateCalendar1(null);
            generate(panel);
            TextReportPanel text = (TextReportPanel) get(panel, "textPanel");
            assertTrue(text.isVisible());
            assertTrue(text.getText(), text.getText().contains("NullPointerException"));
        });
        assertEquals("[Ошибка формирования отчета]", takeDialogs().toString());
    }

    @Test
    public void hyperlinkRunsTheReportItNames() throws Exception {
        BGReportsPanel panel = start();
        String prefix = "H" + System.nanoTime();
        int cid = payments(prefix, 1);
        edt(() -> {
            choose(panel, "custom", "custom_link");
            mask(panel, prefix);
            generate(panel);
            JRViewer viewer = (JRViewer) get(panel, "viewer");
            // a click on the link the drawn page lays over the element
            for (String target : new String[]{"ContractEditor", "BGReportsPanel"}) {
                // Links are found by their tooltip, which holds the name of the target; clicking
                // the contract link first and then the report link leaves the report panel showing
                // custom_sql while the contract tab is selected, as asserted below.
                JPanel link = find(viewer, JPanel.class, p -> String.valueOf(p.getToolTipText()).contains(target));
                for (MouseListener l : link.getMouseListeners()) {
                    l.mouseClicked(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
                }
            }
            assertEquals("custom_sql", print(panel).getName());
            assertTrue(texts(print(panel)).contains(prefix + "00\n2.50\n"));
            assertEquals(BGClient.getTabs().indexOfTab("Договор " + cid), BGClient.getTabs().getSelectedIndex());
        });
        assertEquals("[]", takeDialogs().toString());
    }
}
