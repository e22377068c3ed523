package seltevo.billing.server.admin.integration.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ServerTestBase;

public class RegisterActionsTest extends ServerTestBase {
    private static final String M = "admin.integration";
    private static final List<ContractBalanceChangedEvent> events = new ArrayList<ContractBalanceChangedEvent>();
    private static String run;
    private static int paymentType, chargeType, cidA, cidB;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void prepare() throws Exception {
        run = String.valueOf(System.nanoTime());
        paymentType = insert("INSERT INTO contract_payment_types (title) VALUES ('нал " + run + "')");
        chargeType = insert("INSERT INTO contract_charge_types (title) VALUES ('услуга " + run + "')");
        cidA = insert("INSERT INTO contract (title, comment) VALUES ('A" + run + "', 'Иванов')");
        cidB = insert("INSERT INTO contract (title, comment) VALUES ('B" + run + "', 'Петров')");
        EventProcessor.getInstance().addListener(ContractBalanceChangedEvent.class, events::add);

        Field data = ParameterMap.class.getDeclaredField("data");
        data.setAccessible(true);
        Map<String, String> settings = (Map<String, String>) data.get(Setup.getSetup());
        String p = "payment.load.pattern.1", d = "payment.load.pattern.2", c = "charge.load.pattern.1";
        settings.put(p, "Платежи текстом");
        settings.put(p + ".payment_type", String.valueOf(paymentType));
        settings.put(p + ".regexp", "^([^;]*);([^;]*);([^;]*);([^;]*);([^;\\r]*)");
        settings.put(p + ".position_sum", "2");
        settings.put(p + ".summa.replace", ",=>.");
        settings.put(p + ".position_date", "3");
        settings.put(p + ".date_format", "dd.MM.yyyy");
        settings.put(p + ".position_comment", "4");
        settings.put(p + ".position_id", "5");
        settings.put(p + ".search.title", "1");
        settings.put(d, "Платежи DBF");
        settings.put(d + ".type", "2");
        settings.put(d + ".payment_type", String.valueOf(paymentType));
        settings.put(d + ".position_sum", "2");
        settings.put(d + ".position_date", "3");
        settings.put(d + ".date_format", "dd.MM.yyyy");
        settings.put(d + ".position_comment", "4");
        settings.put(d + ".encoding", "Cp866");
        settings.put(d + ".search.comment", "1");
        settings.put(c, "Расходы");
        settings.put(c + ".charge_type", String.valueOf(chargeType));
        settings.put(c + ".regexp", "^(\\S+)\\s+(\\S+)");
        settings.put(c + ".position_sum", "2");
        settings.put(c + ".search.title", "1");
    }

    private static int insert(String sql) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private static String select(String sql) throws Exception {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool();
             Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String load(String regtype, String patternId, byte[] file) throws Exception {
        Document doc = ok(call(M, "LoadRegister", "regtype", regtype, "pattern_id", patternId, "date", "01.03.2026",
            "title", "реестр " + run, "file", Base64.getMimeEncoder().encodeToString(file)));
        return doc.getDocumentElement().getAttribute("id");
    }

    private static String textRegister() throws Exception {
        String u = String.valueOf(System.nanoTime());
        String file = "# платежи\nA" + run + ";100,50;05.03.2026;за март;" + u + "1\n"
            + "B" + run + ";20;06.03.2026;;" + u + "2\r\n"
            + "нет" + run + ";5;06.03.2026;;" + u + "3\n"
            + "A" + run + ";abc;05.03.2026;;" + u + "4\n"
            + "A" + run + ";1;05.03.2026;;" + u + "1\n"
            + "мусор\n";
        return load("0", "1:enc", file.getBytes(StandardCharsets.UTF_8));
    }

    private static String balance(int cid, String month) throws Exception {
        return select("SELECT CONCAT(summa1, ' ', summa2, ' ', summa3, ' ', summa4) FROM contract_balance WHERE cid=" + cid
            + (month == null ? " ORDER BY yy DESC, mm DESC LIMIT 1" : " AND yy*100+mm=" + month));
    }

    private static int count(Document doc, String xpath) {
        return XMLUtils.selectElements(doc, xpath).size();
    }

    @Test
    public void loadPatternListListsThePatternsOfARegisterType() throws Exception {
        Document payments = ok(call(M, "LoadPatternList", "regtype", "0"));
        assertEquals("Платежи текстом", text(payments, "/data/list/item[@id='1:enc']/@title"));
        assertEquals("Платежи DBF", text(payments, "/data/list/item[@id='2:enc']/@title"));
        assertEquals("Расходы", text(ok(call(M, "LoadPatternList")), "/data/list/item[@id='1:enc']/@title"));
    }

    @Test
    public void loadRegisterParsesATextFileAndTheTablesShowIt() throws Exception {
        String id = textRegister();
        Document items = ok(call(M, "RegisterItemTable", "register_id", id));
        assertEquals(2, count(items, "/data/table/data/row"));
        String a = "/data/table/data/row[@summa='100.50']";
        assertEquals("A" + run + " (Иванов)", text(items, a + "/@contract"));
        assertEquals("100.50", text(items, a + "/@summa"));
        assertEquals("нал " + run, text(items, a + "/@payment_id"));
        assertEquals("за март", text(items, a + "/@comment"));
        assertEquals("05.03.2026", text(items, a + "/@date"));
        String log = text(items, "/data/load_log");
        assertTrue(log, log.contains("договор не найден") && log.contains("неверный формат суммы abc")
            && log.contains("запись с аналогичным id есть в реестре") && log.contains("строка не совпала с шаблоном")
            && log.contains("Обработано строк => 7; из них комментариев => 1, ошибочных => 3, загружено => 2"));

        Document table = ok(call(M, "RegisterTable", "regtype", "0", "date1", "01.03.2026", "date2", "01.03.2026"));
        String row = "/data/table/data/row[@id='" + id + "']";
        assertEquals("Платежи текстом|реестр " + run + "|не проведен|2|3|120.50", text(table, row + "/@pattern_title") + "|"
            + text(table, row + "/@title") + "|" + text(table, row + "/@status") + "|" + text(table, row + "/@count") + "|"
            + text(table, row + "/@errorCount") + "|" + text(table, row + "/@summa"));
        assertEquals(null, text(ok(call(M, "RegisterTable", "date1", "01.03.2026", "date2", "01.03.2026")), row + "/@id"));

        assertEquals("error", status(call(M, "LoadRegister", "regtype", "0", "pattern_id", "9:enc", "date", "01.03.2026", "file", "")));
    }

    @Test
    public void loadRegisterReadsADbfFile() throws Exception {
        DBFWriter writer = new DBFWriter(Charset.forName("Cp866"));
        writer.setFields(new DBFField[]{new DBFField("FIO", DBFDataType.CHARACTER, 40), new DBFField("SUMMA", DBFDataType.NUMERIC, 12, 2),
            new DBFField("DT", DBFDataType.DATE), new DBFField("NOTE", DBFDataType.CHARACTER, 40)});
        String comment = "Сидоров " + run;
        int cid = insert("INSERT INTO contract (title, comment) VALUES ('C" + run + "', '" + comment + "')");
        writer.addRecord(new Object[]{comment, new BigDecimal("150.25"), TimeUtils.convertStringToDate("07.03.2026"), "касса"});
        writer.addRecord(new Object[]{"никто " + run, new BigDecimal("3"), TimeUtils.convertStringToDate("07.03.2026"), "x"});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        writer.write(file);

        Document items = ok(call(M, "RegisterItemTable", "register_id", load("0", "2:enc", file.toByteArray())));
        assertEquals(1, count(items, "/data/table/data/row"));
        assertEquals("C" + run + " (" + comment + ")|150.25|касса|07.03.2026", text(items, "//row/@contract") + "|"
            + text(items, "//row/@summa") + "|" + text(items, "//row/@comment") + "|" + text(items, "//row/@date"));
        assertTrue(text(items, "/data/load_log"), text(items, "/data/load_log").contains("Обработано строк => 2; из них комментариев => 0, ошибочных => 1, загружено => 1"));
        assertEquals(null, select("SELECT 1 FROM contract_payment WHERE cid=" + cid));
    }

    @Test
    public void paymentRegisterIsPostedOnceRolledBackAndDeleted() throws Exception {
        String id = textRegister();
        ok(call(M, "ProcessRegister", "id", id));
        assertEquals("100.50", select("SELECT GROUP_CONCAT(summa) FROM contract_payment WHERE pt=" + paymentType + " AND cid=" + cidA));
        assertEquals("0.00 100.50 0.00 100.50", balance(cidA, "202603"));
        assertEquals("100.50 0.00 0.00 100.50", balance(cidA, null));
        assertEquals("20.00", balance(cidB, null).split(" ")[3]);
        assertTrue(events.stream().anyMatch(e -> e.getContractId() == cidA && e.getKind() == 3 && e.getDelta().compareTo(new BigDecimal("100.5")) == 0));
        assertEquals("проведен", text(ok(call(M, "RegisterTable", "regtype", "0")), "//row[@id='" + id + "']/@status"));

        assertEquals("message", status(call(M, "ProcessRegister", "id", id)));
        assertEquals("message", status(call(M, "DeleteRegister", "id", id)));

        ok(call(M, "RollBackRegister", "id", id));
        assertEquals(null, select("SELECT 1 FROM contract_payment WHERE cid IN (" + cidA + "," + cidB + ")"));
        assertEquals("0.00 0.00 0.00 0.00", balance(cidA, "202603"));
        assertTrue(events.stream().anyMatch(e -> e.getContractId() == cidB && e.getKind() == 3 && e.getDelta().compareTo(new BigDecimal("-20")) == 0));
        assertEquals("message", status(call(M, "RollBackRegister", "id", id)));

        ok(call(M, "DeleteRegister", "id", id));
        assertEquals("message", status(call(M, "RegisterItemTable", "register_id", id)));
    }

    @Test
    public void chargeRegisterIsPostedAndRolledBack() throws Exception {
        String id = load("1", "1:enc", ("A" + run + " 30.5\nB" + run + " 7\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("услуга " + run, text(ok(call(M, "RegisterItemTable", "register_id", id)), "//row[1]/@charge_id"));
        ok(call(M, "ProcessRegister", "id", id));
        assertEquals("30.50", select("SELECT GROUP_CONCAT(summa) FROM contract_charge WHERE pt=" + chargeType + " AND cid=" + cidA));
        assertEquals("-7.00", balance(cidB, null).split(" ")[3]);
        ok(call(M, "RollBackRegister", "id", id));
        assertEquals(null, select("SELECT 1 FROM contract_charge WHERE pt=" + chargeType));
        assertEquals("0.00", balance(cidB, null).split(" ")[3]);
    }
}
