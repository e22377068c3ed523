package ru.seltevo.bgbilling.kernel.task.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import seltevo.billing.server.admin.bean.CommentUpdater;

/**
 * The task classes that can be scheduled, with their descriptions: those of the kernel (module id "0") and
 * those the running plugins declare in their plugin.xml as {@code <extension point="task" class="..." title="..."/>}
 * (module id "p&lt;uid&gt;").
 */
public class TaskCache {
    private static final TaskCache instance = new TaskCache();

    /**
     * Filled once in the constructor and never changed afterwards, so reads need no locking.
     */
    private final Map<String, String> kernelTasks = new LinkedHashMap<String, String>();

    private TaskCache() {
        kernelTasks.put(CommentUpdater.class.getName(), "Обновление комментариев договоров по шаблону (параметр id - код шаблона)");
    }

    public static TaskCache getInstance() {
        return instance;
    }

    /**
     * The description of the task class, null for an unknown class.
     */
    public String getTaskDescription(String cls) {
        // A kernel task wins over a plugin that declares the same class.
        if (kernelTasks.containsKey(cls)) {
            return kernelTasks.get(cls);
        }
        // The first running plugin that declares the class gives the title.
        for (BGPlugInElement e : BGPluginManagerServer.getManager().getExtensions("task", true)) {
            if (e.getElement().getAttribute("class").equals(cls)) {
                return e.getElement().getAttribute("title");
            }
        }
        return null;
    }

    public boolean isKernelTask(String cls) {
        return kernelTasks.containsKey(cls);
    }

    /**
     * The module id "p&lt;uid&gt;" of the plugin that declares the task class, null when none does.
     */
    public String getPluginUid(String cls) {
        for (BGPlugInElement e : BGPluginManagerServer.getManager().getExtensions("task", true)) {
            if (e.getElement().getAttribute("class").equals(cls)) {
                // For example, installed module id 12 gives "p12".
                return "p" + ((BGPluginServer) e.getPlugin()).getInstalledModule().getId();
            }
        }
        return null;
    }

    /**
     * Class name → description of the tasks of a module id: "0" the kernel, "p&lt;uid&gt;" a plugin.
     */
    public Map<String, String> getModuleTasks(String mid) {
        if ("0".equals(mid)) {
            // Returns a copy, so callers cannot change the kernel list.
            return new LinkedHashMap<String, String>(kernelTasks);
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (BGPlugInElement e : BGPluginManagerServer.getManager().getExtensions("task", true)) {
            Element element = e.getElement();
            // Compared as text, so only "p12" selects plugin 12; "12" matches nothing.
            if (("p" + ((BGPluginServer) e.getPlugin()).getInstalledModule().getId()).equals(mid)) {
                result.put(element.getAttribute("class"), element.getAttribute("title"));
            }
        }
        return result;
    }
}
