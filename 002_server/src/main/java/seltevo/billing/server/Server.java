/*
 * Boots the billing server. It stores the settings in a static field, sets up JAAS, loads modules
 * and plugins, and registers reload listeners. It then starts the task scheduler, and the Jetty
 * HTTP server last. The static settings are read back through getSetupData and by loadModules,
 * which takes its pooled connection from them.
 */
package seltevo.billing.server;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.eclipse.jetty.servlet.ServletContextHandler;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ScheduledTaskReloadEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;
import seltevo.billing.server.reports.ReportsExecuter;
import seltevo.billing.server.task.TaskScheduler;

/**
 * The server: run in 002_server/, it reads data/data.properties and serves /executer and /mobile on server.host:server.port.
 */
public class Server {
    private static final Logger log = Logger.getLogger(Server.class);
    private static Setup setupData;

    public static Setup getSetupData() {
        return setupData;
    }

    public static void main(String[] args) throws Exception {
        // The settings path may be passed as the first argument. join blocks the main thread until
        // Jetty stops.
        start(new Setup(args.length > 0 ? args[0] : "data/data.properties")).join();
    }

    /**
     * Starts the server with these settings; server.port 0 takes a free port.
     */
    public static org.eclipse.jetty.server.Server start(Setup setup) throws Exception {
        // Must be set before loadModules, which takes its connection from setupData.
        setupData = setup;
        JAAS.init(setup);
        loadModules();
        // Later module changes rerun loadModules, so the module cache and plugins are reloaded in
        // the same order as at startup.
        EventProcessor.getInstance().addListener(ModulesChangedEvent.class, event -> loadModules());
        EventProcessor.getInstance().addListener(ScheduledTaskReloadEvent.class, event -> TaskScheduler.getInstance().reload());
        TaskScheduler.getInstance().start();

        org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(
            new java.net.InetSocketAddress(setup.get("server.host", "127.0.0.1"), setup.getInt("server.port", 8080)));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        handler.addServlet(CommonExecutor.class, "/executer");
        handler.addServlet(ReportsExecuter.class, "/mobile");
        server.setHandler(handler);
        server.start();
        log.info("Server started on " + server.getURI());
        return server;
    }

    private static void loadModules() throws Exception {
        ModuleCache.getInstance().reload();
        // This pooled connection serves only plugin initialization and is closed when that ends,
        // after ModuleCache has been reloaded.
        try (Connection con = setupData.getDBConnectionFromPool()) {
            BGPluginManagerServer.getManager().init(con);
        }
    }
}
