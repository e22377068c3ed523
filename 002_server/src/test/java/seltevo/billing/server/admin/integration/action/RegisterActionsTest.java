/*
 * Exercises the register actions of the integration module on a running server: listing load
 * patterns, loading text and DBF files, listing registers and their items, and posting, rolling
 * back and deleting them. Each test makes two fresh contracts and loads its own register, then
 * checks the results both through the actions and in the tables with SQL. Balance-change events
 * are collected by a listener registered once, and the tests look for the ones they expect.
 */
package seltevo.billing.server.admin.integration.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ServerTestBase;

public class RegisterActionsTest extends ServerTestBase {
    private static final String M = "admin.integration";
    /**
     * Filled by the listener for all the tests and never cleared; the contract ids are new in each
     * test, so matches do not cross tests.
     */
    private static final List<ContractBalanceChangedEvent> events = new ArrayList<ContractBalanceChangedEvent>();
    /** the payment and the charge type of the load patterns in test.properties */
    private static final int TYPE = 900001;
    /** this test's own contracts A..., B... */
    private String run;
    /**
     * Ids of the contracts titled A and B plus the run value, remade before each test.
     */
    private int cidA, cidB;

    @BeforeClass
    public static void prepare() throws Exception {
        startServer();
        // INSERT IGNORE keeps a second run from failing on the fixed type id.
        sql("INSERT IGNORE INTO contract_payment_types (id, title) VALUES (?, ?)", TYPE, "нал тест");
        sql("INSERT IGNORE INTO contract_charge_types (id, title) VALUES (?, ?)", TYPE, "услуга тест");
        // The events are only seen if the server publishes them through this JVM's EventProcessor.
        EventProcessor.getInstance().addListener(ContractBalanceChangedEvent.class, events::add);
    }

    @Before
    public void contracts() throws Exception {
        // Contract titles carry this value, so register lines can match only this test's
        // contracts.
        run = String.valueOf(System.nanoTime());
        cidA = sql("INSERT INTO contract (title, comment) VALUES (?, 'Иванов')", "A" + run);
        cidB = sql("INSERT INTO contract (title, comment) VALUES (?, 'Петров')", "B" + run);
    }

    /**
     * Sends the file as MIME Base64 and returns the new register's id from the document element.
     */
    private String load(String regtype, String patternId, String date, byte[] file) throws Exception {
        Document doc = ok(call(M, "LoadRegister", "regtype", regtype, "pattern_id", patternId, "date", date,
            "title", "реестр " + run, "file", Base64.getMimeEncoder().encodeToString(file)));
        return doc.getDocumentElement().getAttribute("id");
    }

    /** a payment register of March 2026: 100,50 to A and 20 to B, with four faulty lines and a comment */
    private String textRegister() throws Exception {
        // Per-register id prefix; the fifth line repeats the first line's id, u+"1", to make a
        // duplicate.
        String u = String.valueOf(System.nanoTime());
        // The lines are a comment, two good payments (the second ending in CRLF), an unknown
        // contract, the amount abc, the repeated id, and a line that does not match the pattern: 7
        // lines in all.
        String file = "# платежи\nA" + run + ";100,50;05.03.2026;за март;" + u + "1\n"
            + "B" + run + ";20;06.03.2026;;" + u + "2\r\n"
            + "нет" + run + ";5;06.03.2026;;" + u + "3\n"
            + "A" + run + ";abc;05.03.2026;;" + u + "4\n"
            + "A" + run + ";1;05.03.2026;;" + u + "1\n"
            + "мусор\n";
        // Register type 0 with pattern 1:enc, which is the text payment pattern listed in the
        // first test.
        return load("0", "1:enc", "01.03.2026", file.getBytes(StandardCharsets.UTF_8));
    }

    /** a charge register of 30.5 to A and 7 to B, dated next year: the rollback clears a month after the current one too */
    private String chargeRegister() throws Exception {
        // The year is the current one plus one, so the register's month lies after the current
        // month.
        return load("1", "1:enc", "01.03." + (Calendar.getInstance().get(Calendar.YEAR) + 1),
            ("A" + run + " 30.5\nB" + run + " 7\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String balance(int cid, String month) throws Exception {
        // With month null the newest row is taken; otherwise yy*100+mm must equal it, e.g.
        // 2026*100+3 = 202603.
        return select("SELECT CONCAT(summa1, ' ', summa2, ' ', summa3, ' ', summa4) FROM contract_balance WHERE cid=?"
            + " AND (? IS NULL OR yy*100+mm=?) ORDER BY yy DESC, mm DESC LIMIT 1", cid, month, month);
    }

    private static boolean published(int cid, String delta) {
        // Looks for kind 3 events; compareTo ignores scale, so a delta of 100.50 matches "100.5".
        return events.stream().anyMatch(e -> e.getContractId() == cid && e.getKind() == 3 && e.getDelta().compareTo(new BigDecimal(delta)) == 0);
    }

    @Test
    public void loadPatternListListsThePatternsOfARegisterType() throws Exception {
        Document payments = ok(call(M, "LoadPatternList", "regtype", "0"));
        assertEquals("Платежи текстом", text(payments, "/data/list/item[@id='1:enc']/@title"));
        assertEquals("Платежи DBF", text(payments, "/data/list/item[@id='2:enc']/@title"));
        assertEquals("Расходы", text(ok(call(M, "LoadPatternList")), "/data/list/item[@id='1:enc']/@title"));
    }

    @Test
    public void loadRegisterParsesATextFileAndLogsItsFaults() throws Exception {
        Document items = ok(call(M, "RegisterItemTable", "register_id", textRegister()));
        // Two items are stored from the seven lines, and the log counts 1 comment, 3 erroneous and
        // 2 loaded.
        assertEquals(2, size(items, "/data/table/data/row"));
        String a = "/data/table/data/row[@summa='100.50']";
        assertEquals("A" + run + " (Иванов)|нал тест|за март|05.03.2026", text(items, a + "/@contract") + "|"
            + text(items, a + "/@payment_id") + "|" + text(items, a + "/@comment") + "|" + text(items, a + "/@date"));
        String log = text(items, "/data/load_log");
        assertTrue(log, log.contains("договор не найден") && log.contains("неверный формат суммы abc")
            && log.contains("запись с аналогичным id есть в реестре") && log.contains("строка не совпала с шаблоном")
            && log.contains("Обработано строк => 7; из них комментариев => 1, ошибочных => 3, загружено => 2"));
        // An unknown pattern id with an empty file gives an error status.
        assertEquals("error", status(call(M, "LoadRegister", "regtype", "0", "pattern_id", "9:enc", "date", "01.03.2026", "file", "")));
    }

    @Test
    public void loadRegisterFailsWhenTheRegisterOrAnItemIsNotStored() throws Exception {
        // A 256-character title and a 201-character item comment must each make the load fail.
        for (String[] t : new String[][]{{"т".repeat(256), ""}, {"", "к".repeat(201)}}) {
            assertEquals("error", status(call(M, "LoadRegister", "regtype", "0", "pattern_id", "1:enc", "date", "01.03.2026", "title", t[0],
                "file", Base64.getMimeEncoder().encodeToString(("A" + run + ";1;05.03.2026;" + t[1] + ";\n").getBytes(StandardCharsets.UTF_8)))));
        }
    }

    @Test
    public void loadRegisterReadsADbfFile() throws Exception {
        DBFWriter writer = new DBFWriter(Charset.forName("Cp866"));
        // Cp866 records with four fields: name, amount, date and note.
        writer.setFields(new DBFField[]{new DBFField("FIO", DBFDataType.CHARACTER, 40), new DBFField("SUMMA", DBFDataType.NUMERIC, 12, 2),
            new DBFField("DT", DBFDataType.DATE), new DBFField("NOTE", DBFDataType.CHARACTER, 40)});
        String comment = "Сидоров " + run;
        // The contract comment equals the FIO value, so the first record is matched to this
        // contract through it.
        int cid = sql("INSERT INTO contract (title, comment) VALUES (?, ?)", "C" + run, comment);
        writer.addRecord(new Object[]{comment, new BigDecimal("150.25"), TimeUtils.convertStringToDate("07.03.2026"), "касса"});
        // A name that matches no contract, with no date: this is the one erroneous record of the
        // two.
        writer.addRecord(new Object[]{"никто " + run, new BigDecimal("3"), null, "x"});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writer.write(file);

        Document items = ok(call(M, "RegisterItemTable", "register_id", load("0", "2:enc", "01.03.2026", file.toByteArray())));
        assertEquals(1, size(items, "/data/table/data/row"));
        assertEquals("C" + run + " (" + comment + ")|150.25|касса|07.03.2026", text(items, "//row/@contract") + "|"
            + text(items, "//row/@summa") + "|" + text(items, "//row/@comment") + "|" + text(items, "//row/@date"));
        assertTrue(text(items, "/data/load_log"), text(items, "/data/load_log").contains("Обработано строк => 2; из них комментариев => 0, ошибочных => 1, загружено => 1"));
        // Loading alone posts no payment.
        assertEquals(null, select("SELECT 1 FROM contract_payment WHERE cid=?", cid));
        // On Linux, each entry under /proc/self/fd links to a file this process holds open; none
        // may point to a payment_load_tmp file after the load.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertTrue(!Files.readSymbolicLink(fd.toPath()).toString().contains("payment_load_tmp"));
            } catch (NoSuchFileException e) {
                // closed meanwhile
            }
        }
    }

    @Test
    public void loadRegisterReadsADbfDoubleWhateverTheLocale() throws Exception {
        String comment = "Орлов " + run;
        sql("INSERT INTO contract (title, comment) VALUES (?, ?)", "D" + run, comment);
        DBFWriter writer = new DBFWriter(Charset.forName("Cp866"));
        writer.setFields(new DBFField[]{new DBFField("FIO", DBFDataType.CHARACTER, 40), new DBFField("SUMMA", DBFDataType.CHARACTER, 8)});
        writer.addRecord(new Object[]{comment, ""});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writer.write(file);
        byte[] dbf = file.toByteArray();
        // 75 is the type byte of the second field descriptor: 32 header bytes, plus 32 for the
        // first descriptor, plus 11.
        dbf[75] = 'O'; // the sum becomes a dBASE double field, which the writer cannot write:
        // The SUMMA data starts at byte 138: a 97-byte header (32 + 2 × 32 + 1), then 1 deletion
        // flag byte, then 40 bytes of FIO.
        ByteBuffer.wrap(dbf, 138, 8).putDouble(-150.25); // 150.25 with its sign bit flipped
        Locale locale = Locale.getDefault();
        // ru_RU writes decimals with a comma, and the summa is still expected as 150.25; the old
        // locale is restored in finally for the other tests.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            assertEquals("150.25", text(ok(call(M, "RegisterItemTable", "register_id", load("0", "2:enc", "01.03.2026", dbf))), "//row/@summa"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void registerTableShowsTheRegistersOfATypeAndPeriod() throws Exception {
        String row = "/data/table/data/row[@id='" + textRegister() + "']";
        Document table = ok(call(M, "RegisterTable", "regtype", "0", "date1", "01.03.2026", "date2", "01.03.2026"));
        // Count 2 and errorCount 3 come from the text register, and 120.50 is 100.50 plus 20.
        assertEquals("Платежи текстом|реестр " + run + "|не проведен|2|3|120.50", text(table, row + "/@pattern_title") + "|"
            + text(table, row + "/@title") + "|" + text(table, row + "/@status") + "|" + text(table, row + "/@count") + "|"
            + text(table, row + "/@errorCount") + "|" + text(table, row + "/@summa"));
        // The row is missing without a register type and outside March.
        assertEquals(null, text(ok(call(M, "RegisterTable", "date1", "01.03.2026", "date2", "01.03.2026")), row + "/@id"));
        assertEquals(null, text(ok(call(M, "RegisterTable", "regtype", "0", "date1", "01.04.2026", "date2", "01.04.2026")), row + "/@id"));
    }

    @Test
    public void processRegisterPostsThePaymentsOnce() throws Exception {
        String id = textRegister();
        ok(call(M, "ProcessRegister", "id", id));
        assertEquals("100.50", select("SELECT GROUP_CONCAT(summa) FROM contract_payment WHERE pt=? AND cid=?", TYPE, cidA));
        // The March row for A holds 100.50 in its second and fourth columns, and the newest row
        // holds it in the first and fourth.
        assertEquals("0.00 100.50 0.00 100.50", balance(cidA, "202603"));
        assertEquals("100.50 0.00 0.00 100.50", balance(cidA, null));
        assertEquals("20.00", balance(cidB, null).split(" ")[3]);
        assertTrue(published(cidA, "100.5"));
        assertEquals("проведен", text(ok(call(M, "RegisterTable", "regtype", "0")), "//row[@id='" + id + "']/@status"));
        // Posting the same register again gives only a message status.
        assertEquals("message", status(call(M, "ProcessRegister", "id", id)));
    }

    @Test
    public void processRegisterPostsTheCharges() throws Exception {
        String id = chargeRegister();
        // An item shows the charge type's title.
        assertEquals("услуга тест", text(ok(call(M, "RegisterItemTable", "register_id", id)), "//row[1]/@charge_id"));
        ok(call(M, "ProcessRegister", "id", id));
        assertEquals("30.50", select("SELECT GROUP_CONCAT(summa) FROM contract_charge WHERE pt=? AND cid=?", TYPE, cidA));
        // The charge of 7 leaves -7.00 in B's newest fourth column.
        assertEquals("-7.00", balance(cidB, null).split(" ")[3]);
    }

    @Test
    public void rollBackRegisterUndoesThePostedPayments() throws Exception {
        String id = textRegister();
        // Rolling back a register that is not posted gives a message status.
        assertEquals("message", status(call(M, "RollBackRegister", "id", id)));
        ok(call(M, "ProcessRegister", "id", id));
        ok(call(M, "RollBackRegister", "id", id));
        assertEquals(null, select("SELECT 1 FROM contract_payment WHERE cid IN (?, ?)", cidA, cidB));
        assertEquals("0.00 0.00 0.00 0.00", balance(cidA, "202603"));
        // The rollback publishes a -20 change for B.
        assertTrue(published(cidB, "-20"));
        assertEquals("не проведен", text(ok(call(M, "RegisterTable", "regtype", "0")), "//row[@id='" + id + "']/@status"));
        assertEquals("message", status(call(M, "RollBackRegister", "id", id)));
    }

    @Test
    public void rollBackRegisterUndoesThePostedCharges() throws Exception {
        String id = chargeRegister();
        ok(call(M, "ProcessRegister", "id", id));
        ok(call(M, "RollBackRegister", "id", id));
        assertEquals(null, select("SELECT 1 FROM contract_charge WHERE cid IN (?, ?)", cidA, cidB));
        // B's newest row, the one for the month after the current one, is back to 0.00.
        assertEquals("0.00", balance(cidB, null).split(" ")[3]);
    }

    @Test
    public void deleteRegisterDeletesOnlyAnUnpostedOne() throws Exception {
        String posted = textRegister();
        ok(call(M, "ProcessRegister", "id", posted));
        // A posted register is not deleted, and its items can still be read.
        assertEquals("message", status(call(M, "DeleteRegister", "id", posted)));
        ok(call(M, "RegisterItemTable", "register_id", posted));

        String id = textRegister();
        ok(call(M, "DeleteRegister", "id", id));
        // After deletion, reading the items gives a message status.
        assertEquals("message", status(call(M, "RegisterItemTable", "register_id", id)));
    }
}
