/*
 * Serves JSON answers for mobile report clients over HTTP. GET is passed to POST, which picks a
 * module setup from the request or a configured default, checks the access method that setup
 * names, optionally authenticates the user, and then dispatches on the action parameter. The
 * action "reportsList" builds grouped report descriptors from fixed report classes plus groups
 * listed in module settings, and "reportData" instantiates a named report class and returns its
 * data. init must run before requests, because it fills the shared setup and the login context
 * name that authentication uses. Results and error codes are written back as one JSON object.
 */
package seltevo.billing.server.reports;

import seltevo.billing.server.CommonExecutor;
import seltevo.billing.server.Server;
import seltevo.billing.server.admin.bgsecure.bean.UserLoginModule;
import seltevo.billing.server.reports.mobile.MobileReport;
import seltevo.billing.server.reports.mobile.MobileReportType;
import seltevo.billing.server.reports.mobile.reports.ContractsStructureByStatus;
import seltevo.billing.server.reports.mobile.reports.PaymentsByTypes;
import seltevo.billing.server.reports.mobile.reports.PaymentsMobileReport;
import seltevo.billing.server.reports.mobile.reports.PaymentsTableMobileReport;
import seltevo.billing.server.reports.mobile.reports.Test1;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class ReportsExecuter extends CommonExecutor
{

    /**
     * Name of the JAAS login context passed to UserLoginModule.auth; init sets it once from the
     * setup data.
     */
    private String                        loginContextName;

    public void init()
    {
        setup = Server.getSetupData();
        // The LDAP context is chosen only when bgsecure.jaas.ldap is exactly "1"; any other value
        // or a missing key selects the "executer" context.
        if ("1".equals(setup.get("bgsecure.jaas.ldap", null)))
        {
            loginContextName = "executer_ldap";
        }
        else
        {
            loginContextName = "executer";
        }
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
        throws ServletException,
            IOException
    {
        // GET and POST are handled the same way, so parameters may come in the query string or the
        // form body.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException,
            IOException
    {
        // Top-level JSON object; results and most errors are stored under the action name, so the
        // client reads its answer by the key it sent.
        Map<String, Object> map = new HashMap<String, Object>();
        String error = null;
        String action = request.getParameter("action");

        // The pooled slave connection is closed by try-with-resources before the response is
        // written.
        try (Connection con = setup.getDBSlaveConnectionFromPool())
        {
            // A missing, unparsable or non-positive mid falls back to
            // reports.defaultCodeModuleForMobileReports; for example mid=0 and mid=abc both use
            // the default, and if that key is absent too the module lookup gets -1.
            int mid = Utils.parseInt(request.getParameter("mid"), -1);
            mid = mid > 0 ? mid : setup.getInt("reports.defaultCodeModuleForMobileReports", -1);
            Preferences moduleSetup = setup.getModuleSetup(mid);
            if (moduleSetup == null)
            {
                error = "didNotSetCorrectModuleCode";
            }
            else
            {


                if (action == null)
                {
                    error = "didNotSetAction";
                }
                else
                {
                    // The module's access method decides the handling: 1 serves reports without
                    // login, 2 requires user and pswd, and any other value (including -1 when
                    // unset) is refused except for the loggingMode query.
                    int accessMethod = moduleSetup.getInt("reports.mobileLoggingMetod", -1);

                    // loggingMode is answered before the access check so a client can learn which
                    // method to use, e.g. {"loggingMode":{"reports.mobileLoggingMetod":"2"}}.
                    if (action.equals("loggingMode"))
                    {
                        Map<String, String> mapIn = new HashMap<String, String>();
                        mapIn.put("reports.mobileLoggingMetod", Integer.toString(accessMethod));
                        map.put(action, mapIn);
                    }
                    else if (accessMethod > 0 && accessMethod < 3)
                    {


                        if (accessMethod == 2)
                        {
                            try
                            {
                                String userName = request.getParameter("user");
                                String userPswd = request.getParameter("pswd");
                                Subject subject = UserLoginModule.auth(loginContextName, userName, userPswd);
                                User user = UserLoginModule.getUser(subject);
                                // The authenticated user's id is put on the request, which report
                                // classes receive in init.
                                request.setAttribute("user_id", user.getId());
                            }
                            catch (LoginException loginException)
                            {
                                // A failed login leaves error set, which skips the action switch
                                // below.
                                error = "loginException";
                            }
                        }

                        if (error == null)
                        {
                            switch (action)
                            {

                                case "reportsList":
                                    map.put(action, getReportsTypeList(con, moduleSetup));
                                    break;
                                case "reportData":
                                    map.put(action, getReportData(con, request));
                                    break;
                                default:
                                    // An unknown action puts its error at the top level rather
                                    // than under the action name.
                                    map.put("error", "incorrectAction");
                                    break;
                            }
                        }
                    }
                    else
                    {
                        error = "didNotSetAccessMethod";
                    }
                }
            }

        }
        catch (Exception e)
        {
            // Any exception, including one from opening the connection, is only logged; the client
            // then gets whatever map holds, which is an empty object if it came before any result
            // was stored.
            logger.error(e.getMessage(), e);
        }


        ObjectMapper mapper = new ObjectMapper();

        // Errors are nested under the action when one was sent, e.g.
        // {"reportData":{"error":"loginException"}}; without an action they go at the top level as
        // {"error":"didNotSetAction"}.
        if (error != null)
        {
            if (action != null)
            {
                HashMap<String, String> errorMap = new HashMap<String, String>();
                errorMap.put("error", error);
                map.put(action, errorMap);
            }
            else
            {
                map.put("error", error);
            }
        }

        response.setContentType("application/json; charset=UTF-8");
        PrintWriter out = response.getWriter();
        mapper.writeValue(out, map);
        out.flush();
        out.close();

    }

    /**
     * Builds two parallel lists where titles entry i names reports group i; the two fixed groups
     * come first, then dynamic groups from module settings. The LinkedHashMap keeps titles before
     * reports in the JSON.
     */
    private Map<String, Object> getReportsTypeList(Connection con, Preferences moduleSetup)
    {
        ArrayList<List<MobileReportType>> listReport = new ArrayList<List<MobileReportType>>();
        ArrayList<String> titleList = new ArrayList<String>();

        //*********//Платежи//*************//

        ArrayList<MobileReportType> listPaymentR = new ArrayList<MobileReportType>();

        // Each report is asked for its descriptor with the open connection; getRepType stamps its
        // class name so the client can later request data by it.
        listPaymentR.add(getRepType(new PaymentsMobileReport(), con));
        listPaymentR.add(getRepType(new PaymentsTableMobileReport(), con));
        listPaymentR.add(getRepType(new Test1(), con));
        listPaymentR.add(getRepType(new PaymentsByTypes(), con));

        listReport.add(listPaymentR);

        //*********//Договора//*************//

        ArrayList<MobileReportType> listContractR = new ArrayList<MobileReportType>();

        listContractR.add(getRepType(new ContractsStructureByStatus(), con));

        listReport.add(listContractR);

        // Titles are added in the same order as the two fixed groups above so the indexes line up.
        titleList.add("Приходы");
        titleList.add("Договоры");

        int id = 0;
        String prefix = "reports.mobile.dinamic.";
        String title;

        // Dynamic groups are read as reports.mobile.dinamic.1.title, .2.title and so on; the loop
        // stops at the first missing title, so with 1 and 3 defined but not 2, group 3 is not
        // read.
        while ((title = moduleSetup.get(prefix + (++id) + ".title")) != null)
        {
            // The .classes value is split by Utils.toList into class names that
            // DynamicClassManager loads.
            String listPar = moduleSetup.get(prefix + id + ".classes");
            List<String> list = Utils.toList(listPar);
            ArrayList<MobileReportType> listSubReportDin = new ArrayList<MobileReportType>();

            try
            {
                for (String className : list)
                {

                    Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
                    // Classes that do not implement MobileReport are skipped without an error.
                    if (MobileReport.class.isAssignableFrom(clazz))
                    {
                        MobileReport rep = (MobileReport) clazz.newInstance();
                        if (rep != null)
                        {
                            listSubReportDin.add(getRepType(rep, con));

                        }

                    }
                }

                // A group and its title are added only if at least one report loaded, keeping both
                // lists aligned; an exception on any class drops the whole group because this add
                // comes after the loop.
                if (listSubReportDin.size() > 0)
                {
                    listReport.add(listSubReportDin);
                    titleList.add(title);
                }


            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
            }
        }

        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("titles", titleList);
        map.put("reports", listReport);

        return map;
    }

    /**
     * Loads the class named by the id parameter (the className sent in the list), initialises it
     * with the connection and request, and returns dataList, typeGraf and options if present; on
     * failure only an error code.
     */
    private Map<String, Object> getReportData(Connection con, HttpServletRequest request)
    {
        String className = request.getParameter("id");
        String error = null;
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> options = null;
        Object data = null;
        Integer type = -1;

        try
        {
            Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
            if (MobileReport.class.isAssignableFrom(clazz))
            {
                MobileReport report = (MobileReport) clazz.newInstance();
                report.init(con, request);
                // withDefParams only needs to be present; its value is ignored.
                if (request.getParameter("withDefParams") != null)
                {
                    data = report.getDataWithDefaultParameters();
                }
                else
                {
                    data = report.getData();
                }
                type = report.getTypeGraf();
                options = report.getOptions();

                // Null data yields "dataNull" with neither typeGraf nor options.
                if (data != null)
                {
                    map.put("dataList", data);
                    map.put("typeGraf", type);
                    if (options != null)
                    {
                        map.put("options", options);
                    }
                }
                else
                {
                    error = "dataNull";
                }
            }
            else
            {
                error = "classFailType";
            }
        }
        catch (Exception e)
        {
            // Load, instantiation, init and data failures all become "classError"; the map then
            // holds only the error.
            error = "classError";
            logger.error(e.getMessage(), e);
        }
        if (error != null)
        {
            map.put("error", error);
        }
        return map;
    }

    private MobileReportType getRepType(MobileReport mobileReport, Connection con)
    {
        // className is overwritten with the runtime class name, which getReportData later loads by
        // that same name.
        MobileReportType reportType = mobileReport.getReportType(con);
        reportType.className = mobileReport.getClass().getName();

        return reportType;
    }


}
