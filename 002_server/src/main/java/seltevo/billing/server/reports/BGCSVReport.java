/*
 * Builds a semicolon-separated UTF-8 CSV report. fillReportToStream parses the XML config in cfg
 * and reads the column definitions from it. It then gets rows either from a BeanShell script
 * reports/<id>.java or from a dynamic class, calling either one through one of two filler
 * interfaces. When the config lists no columns, the filler supplies them through a map, and the
 * same fields list, changed in place, is passed on to writeCSV. Each row is a map from field id to
 * cell text, and writeCSV writes a header of titles and then one line per row in field order.
 */
package seltevo.billing.server.reports;

import com.opencsv.CSVWriter;

import seltevo.billing.server.admin.reports.BGReportFilter;

import bsh.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.CollectionConverter;

public class BGCSVReport extends BGReport {

    protected static final Logger log = Logger.getLogger(BGCSVReport.class);

    /**
     * Shadows BGReport.con: inside this class, this.con is the connection given to the
     * constructor, not the one set by BGReport.init.
     */
    private Connection con = null;

    /**
     * Holds the parsed config; it stays null if parsing fails, and getFields then yields no
     * columns.
     */
    private Document repxmldoc = null;

    public BGCSVReport(Connection con) {
        super();
        this.contentType = "cvs";
        this.con = con;
    }

    @Override
    public void fillReportToStream(OutputStream out) {
        try {
            // Parse errors are only printed, so the report goes on with whatever repxmldoc holds.
            this.repxmldoc = XMLUtils.parseDocument(new FileInputStream(this.cfg));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        List<Field> fields = getFields();

        String dyn_class = XMLUtils.selectText(this.repxmldoc, "/report/@dyn_class", null);
        // With no dyn_class attribute, a dynamic class config supplies the name as package plus
        // id; for example, package "a.b" and id "r1" give "a.b.r1".
        if (dyn_class == null && this.cfg_clazz != null)
            dyn_class = this.cfg_clazz.getResourcePackageName() + "." + this.id;

        // There is no try here, because getResult and getResultDyncode wrap their failures in
        // RuntimeException, which leaves this method; only errors while writing are logged.
        ReportResult result = (dyn_class == null) ? getResult(fields) : getResultDyncode(dyn_class, fields);

        try {
            writeCSV(fields, result, out);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Writes the field titles and the report data as csv to the output stream.
     */
    private static void writeCSV(List<Field> fields, ReportResult result, OutputStream out) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
        // The separator is ';', the quote is '"' and the escape is a backslash.
        CSVWriter writer = new CSVWriter(w, ';', '"', '\\');

        String[] fieldHeader = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            fieldHeader[i] = f.title;
        }
        // With false, header cells are quoted only when needed; data lines use the default
        // writeNext, which quotes every cell.
        writer.writeNext(fieldHeader, false);

        int count = result.getData().size();
        for (int j = 0; j < count; j++) {
            String[] fieldLine = new String[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                // Each cell is looked up by field id, so a row without that key gives null.
                fieldLine[i] = result.getData().get(j).get(f.id);
            }
            writer.writeNext(fieldLine);
        }
        writer.flush();
        // Closing the CSVWriter also closes the OutputStreamWriter, and with it the caller's out.
        writer.close();
    }

    /**
     * Each //fields/item element gives one Field, in document order; a missing title or id
     * attribute becomes an empty string.
     */
    private List<Field> getFields() {
        List<Field> fields = new ArrayList<Field>();
        if (this.repxmldoc != null) {
            List<Element> fieldsEl = XMLUtils.selectElements(this.repxmldoc, "//fields/item");
            for (Element fel : fieldsEl) {
                Field f = new Field();
                f.title = XMLUtils.getAttribute(fel, "title", "");
                f.id = XMLUtils.getAttribute(fel, "id", "");
                fields.add(f);
            }
        }
        return fields;
    }

    private ReportResult getResult(List<Field> fields) {
        ReportResult result = new ReportResult();

        // The path is relative to the process working directory.
        File file = new File("reports/" + this.id + ".java");

        long time = System.currentTimeMillis();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        try {
            String script = new String(Utils.readByBlock(new FileInputStream(file)), "UTF-8");

            Interpreter it = new Interpreter();
            // Commands under this resource path become callable from the script, and log is
            // exposed to it as a variable.
            it.getNameSpace().importCommands("/ru/seltevo/bgbilling/kernel/script/server/bsh/commands");
            log.info("Running script for csv report ");
            it.set("log", log);
            // Script stdout and stderr go to byte buffers that are logged after the run; if the
            // script fails, the exception is thrown before they are logged.
            it.setOut(new PrintStream(out));
            it.setErr(new PrintStream(err));
            it.eval(script);

            // An empty list means the config named no columns, so the filler must also put
            // id-to-title pairs into fieldsmap; LinkedHashMap keeps their insertion order, and
            // they are then appended to fields for writeCSV.
            if (fields.isEmpty()) {
                Map<String, String> fieldsmap = new LinkedHashMap<String, String>();
                // getInterface returns a proxy that calls the script's own fillReport, so the
                // script must define one with this signature.
                CSVFillerDataFields filler = (CSVFillerDataFields) it.getInterface(CSVFillerDataFields.class);
                filler.fillReport(this.con, new BGReportFilter(this._params, this.moduleSetup), result, fieldsmap);
                addFields(fields, fieldsmap);
            } else {
                CSVFillerData filler = (CSVFillerData) it.getInterface(CSVFillerData.class);
                filler.fillReport(this.con, new BGReportFilter(this._params, this.moduleSetup), result);
            }

        } catch (Exception ex) {
            log.error("Eval error: " + ex.getMessage(), ex);
            // The method declares no checked exception, so the error is wrapped to let it escape
            // fillReportToStream.
            throw new RuntimeException(ex);
        }

        long processTime = System.currentTimeMillis() - time;
        log.info("Process time => " + processTime);

        if (out.size() > 0) {
            log.info(out.toString());
        }
        if (err.size() > 0) {
            log.error(err.toString());
        }
        return result;
    }

    private ReportResult getResultDyncode(String dyn_class, List<Field> fields) {
        ReportResult result = new ReportResult();

        long time = System.currentTimeMillis();

        try {
            log.info("Running dyncode for csv report ");
            if (fields.isEmpty()) {
                Map<String, String> fieldsmap = new LinkedHashMap<String, String>();
                // This makes the same two-way choice as getResult, but the filler is an instance
                // of the class named dyn_class, obtained from DynamicClassManager.
                CSVFillerDataFields filler = DynamicClassManager.getInstance().newInstance(CSVFillerDataFields.class, dyn_class);
                filler.fillReport(this.con, new BGReportFilter(this._params, this.moduleSetup), result, fieldsmap);
                addFields(fields, fieldsmap);
            } else {
                CSVFillerData filler = DynamicClassManager.getInstance().newInstance(CSVFillerData.class, dyn_class);
                filler.fillReport(this.con, new BGReportFilter(this._params, this.moduleSetup), result);
            }
        } catch (Exception ex) {
            log.error("Eval error: " + ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }

        long processTime = System.currentTimeMillis() - time;
        log.info("Process time => " + processTime);
        return result;
    }

    /**
     * Each map entry becomes a Field, with the key as id and the value as title, appended after
     * any existing fields in the map's iteration order.
     */
    private static void addFields(List<Field> fields, Map<String, String> fieldsmap) {
        fields.addAll(new CollectionConverter<Map.Entry<String, String>, Field>() {
            @Override
            protected Field convert(Map.Entry<String, String> entry) {
                Field f = new Field();
                f.id = entry.getKey();
                f.title = entry.getValue();
                return f;
            }
        }.getList(fieldsmap.entrySet()));
    }

    /**
     * This filler variant is used when the columns come from the filler: it adds rows to result
     * and puts id-to-title pairs into fieldsmap.
     */
    public interface CSVFillerDataFields {
        public abstract void fillReport(Connection con, BGReportFilter filter, ReportResult result,
                                        Map<String, String> fieldsmap) throws Exception;
    }

    /**
     * This filler variant is used when the config defines the columns; it only adds rows to
     * result.
     */
    public interface CSVFillerData {
        public abstract void fillReport(Connection con, BGReportFilter filter, ReportResult result) throws Exception;
    }

    /**
     * id is the key into each row map, and title is the header text.
     */
    public static class Field {
        public String id;
        public String title;
    }

    /**
     * This is an inner, non-static class, so it is created from a BGCSVReport instance; fillers
     * add one map per row to data.
     */
    public class ReportResult {

        private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        /**
         * writeCSV takes the row count from data.size(), not from this field.
         */
        int count = 0;

        public ReportResult() {
        }

        public int getCount() {
            return this.count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<Map<String, String>> getData() {
            return this.data;
        }

        public void setData(List<Map<String, String>> data) {
            this.data = data;
        }
    }

}
