package seltevo.billing.server.admin.plugincfg.testplugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnUpdateConfig;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A plugin for the tests: its plugin.xml names it for the three points and as a task; it notes each call.
 */
public class TestPlugin implements OnInitServer, OnDestroyServer, OnUpdateConfig {
    /**
     * static so the test can read calls made on whatever instance the server creates; nothing here
     * clears it
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    @Override
    public void onInitServer(Setup setup) {
        calls.add("init");
    }

    @Override
    public void onUpdateConfig(Setup setup) {
        calls.add("update");
    }

    @Override
    public void onDestroyServer() {
        calls.add("destroy");
    }
}
