package seltevo.billing.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;

/**
 * Serves /executer: logs the user in, finds the action of the module and answers with its XML.
 */
public class CommonExecutor extends HttpServlet {
    protected Logger logger = Logger.getLogger(getClass());
    protected Setup setup;
    private String loginContextName;
    /** the month table of the query log known to exist */
    private volatile String queryLogTable;

    @Override
    public void init() {
        setup = Server.getSetupData();
        // The LDAP login context is used only when bgsecure.jaas.ldap is exactly "1".
        loginContextName = "1".equals(setup.get("bgsecure.jaas.ldap", null)) ? "executer_ldap" : "executer";
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        Document doc = XMLUtils.newDocument();
        Element rootNode = doc.createElement("data");
        doc.appendChild(rootNode);
        rootNode.setAttribute("status", "ok");

        Connection con = null;
        Connection conSlave = null;
        try {
            String module = request.getParameter("module");
            String action = request.getParameter("action");
            // Runs before action.startsWith below: newAction rejects a blank or missing action, so
            // that call never sees null.
            ActionBase actionObject = newAction(module, action);

            User user = null;
            // Actions named "pub.…" skip the login and run with user null, which becomes user id
            // 0.
            if (!action.startsWith("pub.")) {
                try {
                    // An absent pswd reaches auth as the text "null", since String.valueOf turns
                    // null into that text.
                    user = UserLoginModule.getUser(UserLoginModule.auth(loginContextName,
                        request.getParameter("user"), String.valueOf(request.getParameter("pswd"))));
                } catch (LoginException e) {
                    // Only the message is kept. Not being a BGMessageException, it ends with
                    // status "error" and is logged.
                    throw new LoginException("Ошибка авторизации: " + e.getMessage());
                }
            }

            actionObject.mid = Utils.parseInt(request.getParameter("mid"), 0);
            actionObject.moduleSetup = setup.getModuleSetup(actionObject.mid);
            con = setup.getDBConnectionFromPool();
            conSlave = setup.getDBSlaveConnectionFromPool();
            // Logged before autocommit is switched off, so the log row is not part of the action's
            // transaction that a failure rolls back.
            writeQueryLog(con, request, user, module, action);
            con.setAutoCommit(false);
            ActionContext context = new ActionContext(user == null ? 0 : user.getId(), new ConnectionSet(con, conSlave));

            actionObject.con = con;
            actionObject.conSlave = conSlave;
            actionObject.setup = setup;
            actionObject.userID = user == null ? 0 : user.getId();
            actionObject.userName = user == null ? null : user.getName();
            actionObject.request = request;
            actionObject.response = response;
            actionObject.rootNode = rootNode;
            actionObject.context = context;

            actionObject.init();
            actionObject.doAction();
            // Events are published only after this commit, so listeners never see changes that are
            // then rolled back.
            con.commit();
            for (Object event : context.getEvents()) {
                EventProcessor.getInstance().publish(event);
            }
        } catch (Throwable e) {
            rollback(con);
            // Drops whatever the action had built, so the reply holds only the error text.
            while (rootNode.getFirstChild() != null) {
                rootNode.removeChild(rootNode.getFirstChild());
            }
            // Without an xslt attribute an error always goes out as plain XML, not through the
            // action's stylesheet.
            rootNode.removeAttribute("xslt");
            // BGMessageException carries a message meant for the user. It is given status
            // "message" and is not logged as an error.
            if (e instanceof BGMessageException) {
                rootNode.setAttribute("status", "message");
            } else {
                rootNode.setAttribute("status", "error");
                logger.error(e.getMessage(), e);
            }
            XMLUtils.createTextNode(rootNode, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Resets autocommit before the connection goes back to the pool.
            close(con);
            ServerUtils.closeConnection(conSlave);
        }

        // The action has already written its own body, so no XML is added.
        if ("binary".equals(request.getParameter("contentType")) || "binary".equals(request.getAttribute("contentType"))) {
            return;
        }
        String xslt = rootNode.getAttribute("xslt");
        if (xslt.length() > 0) {
            response.setContentType("text/html; charset=UTF-8");
            // The stylesheet is read from the class path under /xsl/, named by the action's xslt
            // attribute.
            try (InputStream in = CommonExecutor.class.getResourceAsStream("/xsl/" + xslt)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(in));
                transformer.transform(new DOMSource(doc), new StreamResult(response.getOutputStream()));
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else {
            response.setContentType("text/xml; charset=UTF-8");
            OutputStream out = response.getOutputStream();
            XMLUtils.serialize(doc, out, "UTF-8");
        }
    }

    /**
     * Action A of module M: class Action&lt;A&gt; in the sub-package action of the module's packages, which
     * seltevo.billing.server.M.Module gives, else seltevo.billing.server.M, or M.server for a module named by
     * its own package.
     */
    protected ActionBase newAction(String module, String action) throws Exception {
        // Blank module or action is refused here, before any class lookup.
        if (Utils.isBlankString(module) || Utils.isBlankString(action)) {
            throw new IllegalArgumentException("Не указан модуль или действие");
        }
        String[] packages;
        // A module named by its package, such as "ru.x.y", is looked up only in ru.x.y.server.
        if (module.startsWith("ru.")) {
            packages = new String[]{module + ".server"};
        } else {
            try {
                packages = ((ModuleBase) Class.forName("seltevo.billing.server." + module + ".Module")
                    .getDeclaredConstructor().newInstance()).getServerPackages();
            } catch (ClassNotFoundException e) {
                packages = new String[]{"seltevo.billing.server." + module};
            }
        }
        int pos = action.lastIndexOf('.');
        // "contract.Info" gives ".action.contract.ActionInfo". With no dot, pos is -1 and "Info"
        // gives ".action.ActionInfo".
        String className = ".action." + action.substring(0, pos + 1) + "Action" + action.substring(pos + 1);
        for (String pack : packages) {
            try {
                Class<?> type = Class.forName(pack + className);
                // A class of the right name that is not an ActionBase is passed over, like a
                // missing one.
                if (ActionBase.class.isAssignableFrom(type)) {
                    return (ActionBase) type.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // look in the next package
            }
        }
        throw new ClassNotFoundException("Действие не найдено: module=" + module + ", action=" + action);
    }

    /**
     * Logs the request in query_log_&lt;yyyyMM&gt;: its parameters but the passwords (names with pswd) as name=value lines.
     */
    private void writeQueryLog(Connection con, HttpServletRequest request, User user, String module, String action) throws SQLException {
        String table = ServerUtils.getMonthTableName("query_log", new Date());
        // Caches the month table known to exist, so the CREATE runs about once a month. Two
        // threads racing only repeat CREATE TABLE IF NOT EXISTS.
        if (!table.equals(queryLogTable)) {
            setup.checkAndCreatePeriodicTableName(con, table, "CREATE TABLE IF NOT EXISTS " + table + " (user INT, ip VARCHAR(50),"
                + " dt DATETIME, query MEDIUMTEXT, cid INT, module VARCHAR(100), action VARCHAR(100))");
            queryLogTable = table;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            // Every parameter whose name contains "pswd" is left out with all its values. A
            // parameter with several values gives one name=value line per value.
            for (String value : param.getKey().contains("pswd") ? new String[0] : param.getValue()) {
                query.append(query.length() > 0 ? "\n" : "").append(param.getKey()).append('=').append(value);
            }
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (user, ip, dt, query, cid, module, action)"
            + " VALUES (?, ?, now(), ?, ?, ?, ?)")) {
            ps.setInt(1, user == null ? 0 : user.getId());
            ps.setString(2, request.getRemoteAddr());
            ps.setString(3, query.toString());
            ps.setInt(4, Utils.parseInt(request.getParameter("cid"), 0));
            ps.setString(5, module);
            ps.setString(6, action);
            ps.executeUpdate();
        }
    }

    private void rollback(Connection con) {
        try {
            if (con != null) {
                con.rollback();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void close(Connection con) {
        try {
            if (con != null) {
                // A pooled connection goes back with autocommit on, even when resetting failed and
                // was only logged.
                con.setAutoCommit(true);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        ServerUtils.closeConnection(con);
    }
}
