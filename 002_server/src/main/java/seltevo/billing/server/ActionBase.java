/*
 * Gives each request handler typed access to the request parameters, plus helpers that build the
 * XML reply. Subclasses read parameters through these getters and query through con. They append
 * elements beneath rootNode with createElement and the list helpers, which keep children in call
 * order.
 */
package seltevo.billing.server;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

import seltevo.billing.common.TimeUtils;

/**
 * An action answers one request: the executer sets its fields, runs {@link #doAction()} and sends what it
 * built under {@link #rootNode}.
 */
public abstract class ActionBase {
    protected static final Logger log = Logger.getLogger(ActionBase.class);

    /** the master connection, autocommit off */
    protected Connection con;
    protected Connection conSlave;
    protected Setup setup;
    protected int mid;
    protected ModuleSetup moduleSetup;
    protected Integer userID;
    protected String userName;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    /** the reply's root, {@code <data status="ok">} */
    protected Element rootNode;
    protected ActionContext context;

    public abstract void doAction() throws Exception;

    /**
     * Runs once the executer has set the fields, before {@link #doAction()}.
     */
    protected void init() {
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    /**
     * Only an absent parameter gives def; an empty value is returned as the empty string.
     */
    public String getParameter(String name, String def) {
        String value = request.getParameter(name);
        return value != null ? value : def;
    }

    public int getIntParameter(String name, int def) {
        return Utils.parseInt(request.getParameter(name), def);
    }

    public long getLongParameter(String name, long def) {
        return Utils.parseLong(request.getParameter(name), def);
    }

    public boolean getBooleanParameter(String name, boolean def) {
        return Utils.parseBoolean(request.getParameter(name), def);
    }

    /**
     * null when the parameter is absent.
     */
    public Boolean getBooleanParameter(String name) {
        String value = request.getParameter(name);
        // A present value is parsed with false as its default, so only absence yields null.
        return value == null ? null : Utils.parseBoolean(value, false);
    }

    public Date getDateParameter(String name) {
        return getDateParameter(name, null);
    }

    public Date getDateParameter(String name, Date def) {
        // The value is read as dd.MM.yyyy; an absent, blank or unparseable value gives def.
        Date value = TimeUtils.convertStringToDate(request.getParameter(name));
        return value != null ? value : def;
    }

    /**
     * The page asked for by pageIndex (from 1) and pageSize.
     */
    public Page getPage() {
        // Without the parameters, the first page of 100 records is asked for.
        return new Page(getIntParameter("pageIndex", 1), getIntParameter("pageSize", 100));
    }

    /**
     * The period asked for by date1 and date2.
     */
    public Period getPeriod() {
        return new Period(getDateParameter("date1"), getDateParameter("date2"));
    }

    /**
     * Call it after the list query has run with this page, as in HouseDao.list, which passes the
     * page to processFoundRows.
     */
    public void setPageAttribute(Element element, Page page) {
        element.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
        element.setAttribute("pageSize", String.valueOf(page.getPageSize()));
        element.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        element.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
    }

    public Element createElement(Element parent, String name) {
        // The element is created in the parent's document and appended last, so siblings appear in
        // the order of the calls.
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        return element;
    }

    public Element addListItem(Element parent, String id, String title) {
        return addListItem(parent, "item", id, title);
    }

    public Element addListItem(Element parent, int id, String title) {
        return addListItem(parent, "item", String.valueOf(id), title);
    }

    public Element addListItem(Element parent, String elementName, String id, String title) {
        Element item = createElement(parent, elementName);
        item.setAttribute("id", id);
        item.setAttribute("title", title);
        return item;
    }

    /**
     * An {@code <item id title>} under parent for each row of the query: column 1 the id, column 2 the title.
     */
    public void addListItems(Element parent, String query, Object... params) throws SQLException {
        // Runs on the master connection. Params bind in order from index 1 through setObject, so
        // addListItems(list, "SELECT id, title FROM t WHERE cityid=?", 7) binds 7 as the first
        // parameter. Both columns are read as strings.
        try (PreparedStatement ps = con.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    addListItem(parent, rs.getString(1), rs.getString(2));
                }
            }
        }
    }

    /**
     * One {@code <row>} with the line's text for each line of the text.
     */
    public void stringToLines(Element parent, String text) {
        if (text != null) {
            // With \r and \n both as delimiters, a run of them counts as one. So "a\r\n\r\nb"
            // gives two rows and blank lines are dropped. A null text adds nothing.
            StringTokenizer st = new StringTokenizer(text, "\r\n");
            while (st.hasMoreTokens()) {
                XMLUtils.createTextNode(createElement(parent, "row"), st.nextToken());
            }
        }
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * ActionServiceBase writes its serialized result to this stream after setting the contentType
     * request attribute to binary.
     */
    public OutputStream getResponseOut() throws IOException {
        return response.getOutputStream();
    }
}
