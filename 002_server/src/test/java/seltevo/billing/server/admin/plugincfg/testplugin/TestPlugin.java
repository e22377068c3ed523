package seltevo.billing.server.admin.plugincfg.testplugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnUpdateConfig;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A plugin for the tests: its plugin.xml names it for the three points; it notes each call with its instance.
 */
public class TestPlugin implements OnInitServer, OnDestroyServer, OnUpdateConfig {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    @Override
    public void onInitServer(Setup setup) {
        calls.add("init " + System.identityHashCode(this));
    }

    @Override
    public void onUpdateConfig(Setup setup) {
        calls.add("update " + System.identityHashCode(this));
    }

    @Override
    public void onDestroyServer() {
        calls.add("destroy " + System.identityHashCode(this));
    }
}
